/*
 * Binds the given camera to this view's surface as soon as the surface exists, and restarts the
 * preview when the surface changes. Each finger lift is divided by the view's width and height
 * before it goes to the listener. The camera object is passed in and is never opened or released
 * here.
 */
package com.prirator.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prirator.tools.ML;

import java.io.IOException;

/**
 * Shows the camera's preview and reports taps as 0..1 ratios of its size.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	public interface OnTouchRatioListener {
		void onTouch(float x, float y);
	}

	private final Camera mCamera;
	private OnTouchRatioListener mListener;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void setOnTouchRatioListener(OnTouchRatioListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lift is reported, and a zero size is skipped so that nothing divides by zero; a
		// lift at (200, 300) on a 400x600 view gives (0.5, 0.5).
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null
				&& getWidth() > 0 && getHeight() > 0) {
			mListener.onTouch(event.getX() / getWidth(), event.getY() / getHeight());
		}
		// Returning true claims the gesture from its start, which is needed to receive the later
		// ACTION_UP.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// With no camera, the surface stays blank.
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			ML.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null || mCamera == null) {
			return;
		}
		// The preview is stopped before the display is set again, and surfaceCreated then restarts
		// it on the changed surface.
		mCamera.stopPreview();
		surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released by CameraManager.
	}
}
