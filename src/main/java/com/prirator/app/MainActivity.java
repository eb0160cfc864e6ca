package com.prirator.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prirator.tools.Config;
import com.prirator.tools.ML;
import com.prirator.tools.ServerAPI;
import com.prirator.view.TutorialViews;
import com.prirator.widget.CustomDialog;

import java.io.IOException;

/**
 * Main screen: the action bar (text_title, button_left, button_right), the fragment frame
 * realtabcontent, the tabs All / Radar / Camera / Info and the tutorial overlay.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MainActivity";

	private static final int[] TabIds = { R.id.tab_all, R.id.tab_radar, R.id.tab_camera, R.id.tab_info };
	private static final int[] TabStrings = { R.string.tab_all, R.string.tab_radar, R.string.tab_camera, R.string.tab_info };

	/**
	 * The push token and whether the server has it are kept apart from the settings file.
	 */
	private static final String PushDataFile = "PushData";
	private static final String Data_Token = "RegistrationId";
	private static final String Data_TokenSent = "AlreadySendToken";

	private Runnable mBackKeyListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		for (int id : TabIds) {
			findViewById(id).setOnClickListener(this);
		}
		updateTabText();
		if (savedInstanceState == null) {
			selectTab(R.id.tab_all);
		}

		if (MyApplication.showMainTutorial()) {
			FrameLayout container = (FrameLayout) findViewById(R.id.tutorial_container);
			new TutorialViews(this, container, getLayoutInflater()).showTutorial(0);
		}
		registerPushToken();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tab_camera) {
			// The camera stays locked until the app has been shared.
			if (MyApplication.isCameraUnlock()) {
				startActivity(new Intent(this, CameraActivity.class));
			} else {
				CustomDialog.showFbUnlockDialog(this);
			}
		} else {
			selectTab(v.getId());
		}
	}

	/**
	 * Clears the back stack and shows the tab's fragment.
	 */
	private void selectTab(int tabId) {
		Fragment fragment;
		if (tabId == R.id.tab_radar) {
			fragment = new RadarFragment();
		} else if (tabId == R.id.tab_info) {
			fragment = new SettingFragment();
		} else {
			fragment = new AllFragment();
		}
		for (int id : TabIds) {
			findViewById(id).setSelected(id == tabId);
		}
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		BaseFragment.ChangeFragment(this, fragment, false, null);
	}

	/**
	 * Relabels the tabs from the current resources, e.g. after a language change.
	 */
	public void updateTabText() {
		for (int i = 0; i < TabIds.length; i++) {
			((TextView) findViewById(TabIds[i])).setText(getString(TabStrings[i]));
		}
	}

	/**
	 * A set listener runs instead of the normal back; null restores the normal back.
	 */
	public void setBackKeyListener(Runnable listener) {
		mBackKeyListener = listener;
	}

	@Override
	public void onBackPressed() {
		if (mBackKeyListener != null) {
			mBackKeyListener.run();
		} else if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The token is fetched once, off the UI thread, and sent while the server does not have it.
	 */
	private void registerPushToken() {
		final SharedPreferences prefs = getSharedPreferences(PushDataFile, Context.MODE_PRIVATE);
		if (!prefs.getString(Data_Token, "").equals("")) {
			if (!prefs.getBoolean(Data_TokenSent, false)) {
				sendRegistrationIdToBackend();
			}
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = gcm.register(Config.SENDER_ID);
					prefs.edit().putString(Data_Token, token).commit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sendRegistrationIdToBackend();
						}
					});
				} catch (IOException e) {
					ML.e(TAG, "GCM register failed: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Posts the stored token with the current locale; nothing is sent before a token exists.
	 */
	public void sendRegistrationIdToBackend() {
		String token = getSharedPreferences(PushDataFile, Context.MODE_PRIVATE).getString(Data_Token, "");
		if (!token.equals("")) {
			ServerAPI.sendNoticeApi(this, token);
		}
	}

	/**
	 * Called once the server has accepted the token.
	 */
	public static void storeAlreadySendToken(Context context) {
		context.getSharedPreferences(PushDataFile, Context.MODE_PRIVATE).edit()
				.putBoolean(Data_TokenSent, true).commit();
	}
}
