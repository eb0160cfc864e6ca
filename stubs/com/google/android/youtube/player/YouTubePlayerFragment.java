/*
 * Stand-in for the YouTube player fragment. A player is not rebuilt: once the fragment is
 * created it reports its player to the listener, shows the cued video's id, and a tap on it
 * switches fullscreen, which the fullscreen listener is told of.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
	private YouTubePlayer.OnInitializedListener mListener;
	private final Player mPlayer = new Player();
	private TextView mView;

	/**
	 * The developer key is ignored and nothing starts here, unlike the YouTube API; the listener
	 * is only kept for onActivityCreated to call.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new TextView(inflater.getContext());
		mView.setTextColor(0xFFFFFFFF);
		mView.setGravity(Gravity.CENTER);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.setFullscreen(!mPlayer.fullscreen);
			}
		});
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mListener != null) {
			// Success is always reported with wasRestored false, even after a restore, where the
			// YouTube API can report true.
			mListener.onInitializationSuccess(this, mPlayer, false);
		}
	}

	private class Player implements YouTubePlayer {
		private int flags;
		private boolean fullscreen;
		private String videoId = "";
		private OnFullscreenListener fullscreenListener;

		@Override
		public int getFullscreenControlFlags() {
			return flags;
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
			this.flags = flags;
		}

		@Override
		public void cueVideo(String videoId) {
			this.videoId = videoId;
			show();
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != fullscreen) {
				this.fullscreen = fullscreen;
				show();
				if (fullscreenListener != null) {
					fullscreenListener.onFullscreen(fullscreen);
				}
			}
		}

		private void show() {
			if (mView != null) {
				mView.setText("Video " + videoId + (fullscreen ? " (fullscreen)" : ""));
			}
		}
	}
}
