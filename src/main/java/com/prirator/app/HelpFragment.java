/*
 * Help screen with two setting rows and an embedded YouTube player. The player lives in a child
 * fragment and is initialised with this fragment as its listener; on success it cues a video and
 * watches for fullscreen changes. While fullscreen is on, mBackKeyListener is registered with
 * MainActivity, so the back key leaves fullscreen instead of the screen. The fullscreen callback
 * and the runnable set and clear that override through setBackListenerOverride.
 */
package com.prirator.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.prirator.tools.ML;
import com.prirator.view.SettingButtonTool;

public class HelpFragment extends BaseFragment implements YouTubePlayer.OnInitializedListener {
	private String TAG = "HelpFragment";

	private SettingButtonTool troubleshootButton;
	private SettingButtonTool manualButton;
	/**
	 * Set only on a fresh, non-restored initialisation, so the back key runnable checks it for
	 * null.
	 */
	private YouTubePlayer mLastPlayer;
	private Runnable mBackKeyListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View settingView = inflater.inflate(R.layout.fragment_help, container, false);

		initActionBar();
		setupViewComponent(settingView);
		setText();
		
		YouTubePlayerFragment youTubePlayerFragment = new YouTubePlayerFragment();
	    // The child fragment manager nests the player inside this fragment's youtube_view
	    // container.
	    getChildFragmentManager().beginTransaction().replace(R.id.youtube_view, youTubePlayerFragment).commit();
		youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
		
		// Registered only while fullscreen is on: it drops fullscreen and then unregisters itself,
		// so the next back press acts normally.
		mBackKeyListener = new Runnable() {
			@Override
			public void run() {
				ML.v(TAG, "mBackKeyListener! " + mLastPlayer);
				if (mLastPlayer != null) {
					mLastPlayer.setFullscreen(false);
				}
				setBackListenerOverride(false);
			}
		};
		
		return settingView;
	}
	
	private void setBackListenerOverride(boolean enable) {
		ML.v(TAG, "setBackKeyListener " + enable);
		// Assumes the host activity is MainActivity; passing null removes the override.
		MainActivity a = (MainActivity)getActivity();
		a.setBackKeyListener(enable ? mBackKeyListener : null);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
		// A restored player keeps its earlier state, so setup and cueing happen only on first
		// initialisation.
		if (!restored) {
			mLastPlayer = player;
			int flags = player.getFullscreenControlFlags();
            ML.e(TAG, "XDDDD youtube player flags: " + flags);
            
			// The current flags are only logged and then replaced, leaving
			// FULLSCREEN_FLAG_CONTROL_ORIENTATION as the sole flag.
			flags = 0;
			flags |= YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION;
			
			player.setFullscreenControlFlags(flags);
			// cueVideo loads the video without starting playback.
			player.cueVideo("CQKYzhzr9z0");
			player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
				@Override
				public void onFullscreen(boolean isFullscreen) {
					ML.v(TAG, "onFullscreen " + isFullscreen);
					// Entering fullscreen installs the back override, and leaving fullscreen
					// removes it.
					setBackListenerOverride(isFullscreen);
				}
			});
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {}

	private View.OnClickListener troubleshootLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changeFragment(new TroubleshootFragment(), true, null);
		}
	};

	private View.OnClickListener manualLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent =new Intent();
			intent.setClass(getActivity(), TutorialActivity.class);
			startActivity(intent);
		}
	};

	private void initActionBar() {
		((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.help);
		
		// INVISIBLE rather than GONE keeps the button's space in the action bar layout.
		getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
		
		getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_back);	
		
		getActivity().findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPress();
			}
		});
	}

	private void setupViewComponent(View v) {
		troubleshootButton = new SettingButtonTool(v, R.id.troubleshootButton);
		manualButton = new SettingButtonTool(v, R.id.manualButton);
		
		troubleshootButton.setImage(R.drawable.selector_info_about);
		manualButton.setImage(R.drawable.selector_info_help);
		
		troubleshootButton.setOnClickListener(troubleshootLis);
		manualButton.setOnClickListener(manualLis);
	}
	
	/**
	 * The content lines are set empty, so each row shows only its title.
	 */
	private void setText() {
		troubleshootButton.setText(R.id.title, getString(R.string.troubleshoot));
		troubleshootButton.setText(R.id.content, "");
		
		manualButton.setText(R.id.title, getString(R.string.manual));
		manualButton.setText(R.id.content, "");
	}
}
