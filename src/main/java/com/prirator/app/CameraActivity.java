/*
 * Provides a camera screen driven by two state fields: the stage (taking or reviewing a photo) and
 * the mode (single or multiple). In single mode, a shot freezes the preview and keeps the bytes
 * until the user saves or retakes. In multiple mode, each shot is saved at once and the preview
 * restarts. Captures come from the capture button or from an ACTION_TAKE_PHOTO broadcast, which is
 * registered from onResume until onStop. CameraManager owns the camera, its preview view and file
 * saving; this class swaps the preview view in and out and rewires the bottom buttons for each
 * stage.
 */
package com.prirator.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirator.tools.CameraManager;
import com.prirator.tools.ML;
import com.prirator.tools.ViewLib;

public class CameraActivity extends Activity {
	private static final String TAG = "CameraActivity";
	
    /**
     * While this activity is resumed, a broadcast with this action takes a picture exactly as the
     * capture button does.
     */
    public static final String ACTION_TAKE_PHOTO = "com.prirator.ACTION_TAKE_PHOTO";
    private FrameLayout previewWrapView;
    private View btnCapture;
    private View btnFlipCamera;
    private TextView btnLeft;
    private TextView btnRight;
    private View flashView;
    private AlphaAnimation fadeOut;
    private CameraManager cameraManager;

    /**
     * Holds the last picture's bytes in single mode until Save passes them to
     * cameraManager.saveFile; retake resets it to null.
     */
    private byte[] mLastData = null;
	private Stage mStage;

	private View.OnClickListener mCallbackCancel;
	private View.OnClickListener mCallbackRetake;
	private View.OnClickListener mCallbackSave;
	private View.OnClickListener mCallbackToggleSingle;
	private View.OnClickListener mCallbackCapture;

	private Mode mMode;
	/**
	 * This flag is true from onResume until onStop, so other code can tell whether this camera
	 * screen is showing.
	 */
	public static boolean isCameraOpened = false;
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_TAKE_PHOTO)) {
				capture();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_camera);

	    previewWrapView = (FrameLayout) findViewById(R.id.camera_preview);
	    btnCapture = findViewById(R.id.button_capture);
	    btnFlipCamera = findViewById(R.id.buttonFlip);
	    btnLeft = (TextView) findViewById(R.id.buttonLeft);
	    btnRight = (TextView) findViewById(R.id.buttonRight);
	    flashView = findViewById(R.id.flashView);
	    // The flash overlay starts fully transparent and is made visible only by flashLight.
	    flashView.setAlpha(0);

	    setGreyOnPress(btnCapture);
	    setGreyOnPress(btnFlipCamera);

	    initAnimation();
	    cameraManager = new CameraManager(this);
	    cameraManager.setOnFlashlightListener(new Runnable() {
	        @Override
	        public void run() {
	            flashLight();
	        }
	    });

	    mMode = Mode.SINGLE_PHOTO;

	    initOnClickCallback();
	    btnCapture.setOnClickListener(mCallbackCapture);
	    btnFlipCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preview view is tied to the camera in use, so after switching cameras a new
				// preview replaces the old one.
				cameraManager.useBackCamera(!cameraManager.isUsingBackCamera());
				useNewPreview();
			}
		});
	    setStage(Stage.TAKING_PHOTO);
	}
	@Override
	public void onStop(){
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
		isCameraOpened = false;
	}
	//点击灰化
	private void setGreyOnPress(final View view) {
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ViewLib.setGrey(v, true);
					break;
				case MotionEvent.ACTION_UP:
					ViewLib.setGrey(v, false);
					break;
				default:
					break;
				}
				// Returning false leaves the touch unconsumed, so the button's click listener
				// still fires after the grey feedback.
				return false;
			}
		});

	}
	//拍照闪烁
	private void initAnimation() {
		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(250);
		// fillAfter keeps the overlay at alpha 0 once the 250 ms fade ends, instead of snapping
		// back to the alpha set before it.
		fadeOut.setFillAfter(true);
	}
	enum Mode {SINGLE_PHOTO, MULTIPLE_PHOTO};
	enum Stage {TAKING_PHOTO, TAKEN_PHOTO};

	//点击相关函数
	private void initOnClickCallback() {
		mCallbackCancel = new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		};

		mCallbackRetake = new View.OnClickListener() {
			@Override public void onClick(View v) {
				retake();
			}
		};

		mCallbackSave = new View.OnClickListener() {
			@Override public void onClick(View v) {
				cameraManager.saveFile(mLastData);
				finish();
			}
		};

		mCallbackToggleSingle = new View.OnClickListener() {
			@Override public void onClick(View v) {
				toggleMode();
			}
		};
		mCallbackCapture = new View.OnClickListener() {
			@Override public void onClick(View v) {
				capture();
			}
		};
	}

	/**
	 * In the taking stage, capture and flip are enabled, Left cancels the activity and Right
	 * toggles the mode. In the taken stage, both are disabled, Left retakes and Right saves and
	 * closes.
	 */
	private void setStage(Stage stage) {
		mStage = stage;

		boolean isTaking = (mStage == Stage.TAKING_PHOTO);

		ViewLib.setEnable(btnCapture, isTaking);
		ViewLib.setEnable(btnFlipCamera, isTaking);

		if (isTaking) {
			btnLeft.setText(getString(R.string.cancel));
			refreshSingleButton();
			btnLeft.setOnClickListener(mCallbackCancel);
			btnRight.setOnClickListener(mCallbackToggleSingle);
		} else {
			btnLeft.setText(getString(R.string.retake));
			btnRight.setText(getString(R.string.save));
			btnLeft.setOnClickListener(mCallbackRetake);
			btnRight.setOnClickListener(mCallbackSave);
		}
	}

	private void flashLight() {
		ML.v(TAG, "flashlight");
		flashView.setAlpha(1);
		flashView.startAnimation(fadeOut);
	}

	private void capture() {
		ML.v(TAG, "capture" + mStage + " " + mMode);
		// Captures are ignored in the taken stage, so a broadcast during review cannot replace
		// mLastData.
		if (mStage == Stage.TAKING_PHOTO) {
			cameraManager.takePicture(new Camera.PictureCallback() {
				@Override public void onPictureTaken(byte[] data, Camera camera) {
					ML.v(TAG, "onPictureTaken" + mStage + " " + mMode);
					// Stopping the preview freezes the shown frame for review. retake restarts it.
					cameraManager.getCamera().stopPreview();
					if (mMode == Mode.SINGLE_PHOTO) {
						mLastData = data;
						setStage(Stage.TAKEN_PHOTO);
					} else {
						// In multiple mode the stage stays at taking: the picture is saved
						// immediately and retake restarts the preview for the next shot.
						cameraManager.saveFile(data);
						retake();
					}
				}
			});
		}
	}

	private void retake() {
		ML.v(TAG, "retake" + mStage + " " + mMode);
		setStage(Stage.TAKING_PHOTO);
		cameraManager.getCamera().startPreview();
		mLastData = null;
	}

	private void toggleMode()  {
		mMode = (mMode == Mode.SINGLE_PHOTO)? Mode.MULTIPLE_PHOTO : Mode.SINGLE_PHOTO;
		refreshSingleButton();
	}

	private void refreshSingleButton() {
		btnRight.setText(getString(mMode == Mode.SINGLE_PHOTO ? R.string.single_mode : R.string.multi_mode));
	}

	@Override protected void onResume() {
		super.onResume();

		// The camera is resumed before its preview view is requested, and the stage is reset so a
		// resumed activity always starts ready to shoot.
		cameraManager.resume();
		useNewPreview();
		setStage(Stage.TAKING_PHOTO);
		registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_TAKE_PHOTO));
		isCameraOpened = true;
	}

	private void useNewPreview() {
		previewWrapView.removeAllViews();
		View preview = cameraManager.getPreview();
		previewWrapView.addView(preview);
	}

	@Override protected void onPause() {
		super.onPause();
		cameraManager.pause();
	}

}
