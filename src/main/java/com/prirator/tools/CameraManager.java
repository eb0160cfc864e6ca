/*
 * Wraps the android.hardware.Camera API for one activity. The constructor finds the first front
 * and back camera IDs and selects the back one. resume() and useBackCamera() open the camera and
 * build a new CameraPreview, and pause() releases it. While opening, setCameraDisplayOrientation
 * sets the preview rotation and the JPEG rotation, and builds the matrix that focusAtPoint uses to
 * turn touch ratios into sensor focus areas. takePicture allows one capture at a time, and
 * saveFile writes the JPEG bytes under the public Pictures directory and asks the media scanner to
 * index them.
 */
package com.prirator.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.prirator.view.CameraPreview;
import com.prirator.view.CameraPreview.OnTouchRatioListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraManager {
	private static final String TAG = "CameraManager";
	private final Context mContext;
	private final Activity mActivity;
	/**
	 * ID handed to Camera.open; it starts as the back camera ID and can be -1 when no camera of
	 * the requested facing exists.
	 */
	private int mCameraId;
	private boolean mCameraBusy = false;

	private Camera mCamera;

	/**
	 * Both stay -1 until initCameraInfo finds a camera with that facing, and stay -1 if the device
	 * has none.
	 */
	private int mIdFrontCamera = -1;
	private int mIdBackCamera = -1;
	private CameraPreview mPreview;
	/**
	 * Built only in setCameraDisplayOrientation, so applyMatrix works only after a camera has been
	 * opened.
	 */
	private Matrix rotMatrix;
	private Runnable onFlashlightListener;

	public CameraManager(Activity context) {
		this.mContext = context;
		this.mActivity = context;
		// Must run before mCameraId is set, because it is what fills mIdBackCamera.
		initCameraInfo();

		mCameraId = mIdBackCamera;
	}

	private void initCamera() {
		// Releasing first means switching facing never holds two cameras; afterwards mCamera is
		// null, so the branch below is always taken.
		releaseCamera();
		if (mCamera == null) {
			mCamera = getCameraInstance();
			// A new preview object is made on every open, even when mCamera is null, so callers
			// must fetch getPreview() again after resume or a switch.
			mPreview = new CameraPreview(mContext, mCamera);
			// No camera (in use elsewhere, or none with this facing): the preview stays empty.
			if (mCamera == null)
				return;
			// Must come before the touch listener can fire, since it builds the rotMatrix that
			// focusAtPoint depends on.
			setCameraDisplayOrientation(mActivity);
			mPreview.setOnTouchRatioListener(new OnTouchRatioListener() {
				public void onTouch(float x, float y) {
					focusAtPoint(x, y);
				}
			});
			Parameters params = mCamera.getParameters();

			// pick the largest supported picture size
			Size maxPictureSize = null;
			// A size replaces the current pick only if it is at least as large in both dimensions,
			// so the result depends on list order: after 1600x1200, a 2048x1152 entry loses
			// because 1152 < 1200.
			for (Size size : params.getSupportedPictureSizes()) {
				if (maxPictureSize == null) {
					maxPictureSize = size;
					continue;
				}

				if (size.width >= maxPictureSize.width
						&& size.height >= maxPictureSize.height) {
					maxPictureSize = size;
				}
			}
			int width = maxPictureSize.width;
			int height = maxPictureSize.height;
			
			params.setPictureSize(width, height);
			mCamera.setParameters(params);
		}
	}

	/**
	 * x and y are touch ratios in 0..1 from the preview. The method sets one focus area of weight
	 * 1 and switches to auto focus mode, then starts autoFocus, whose callback only logs. It does
	 * nothing when the device supports no focus areas.
	 */
	private void focusAtPoint(float x, float y) {

		Parameters p = mCamera.getParameters();
		int max = p.getMaxNumFocusAreas();
		ML.v(TAG, "focusAtPoint max" + max);
		if (max > 0) {
			List<Area> areas = new ArrayList<Area>();
			Rect rect = getRect(x, y);
			rect = applyMatrix(rect);
			Area area = new Area(rect, 1);
			ML.v(TAG, "focusAtPoint " + rect);
			ML.v(TAG, "focusAtPoint area " + area);
			areas.add(area);
			p.setFocusAreas(areas);
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(p);
			mCamera.autoFocus(new AutoFocusCallback() {

				public void onAutoFocus(boolean success, Camera camera) {
					ML.v(TAG, "focusAtPoint onAutoFocus " + success);
					Parameters p = mCamera.getParameters();

					List<Area> areas = p.getFocusAreas();
					ML.v(TAG, "focusAtPoint " + areas.size());

				}
			});
		}

	}

	/**
	 * Rotation is about the origin, which is the centre of the camera's coordinate space, so a
	 * centred box stays centred; the float result is rounded back to integers.
	 */
	private Rect applyMatrix(Rect rect) {
		RectF rectF = new RectF(rect);
		rotMatrix.mapRect(rectF);
		Rect rect2 = new Rect();
		rectF.round(rect2);
		ML.v(TAG, "applyMatrix " + rect + " > " + rect2);
		return rect2;
	}

	// maps a touch ratio to a small area in the camera's -1000..1000 coordinate space
	private Rect getRect(float x, float y) {
		// d is the half-width in ratio units: 0.05 becomes 100 camera units each side. For x=0.5,
		// y=1.0 the box is about (-100, 900, 100, 1000), since the bottom edge is clamped at 0.5 *
		// 2000.
		float d = 0.05f;
		double tx = x - 0.5;
		double ty = y - 0.5;
		int l = (int) (Math.max(tx - d, -0.5) * 2000);
		int r = (int) (Math.min(tx + d, 0.5) * 2000);
		int t = (int) (Math.max(ty - d, -0.5) * 2000);
		int b = (int) (Math.min(ty + d, 0.5) * 2000);
		return new Rect(l, t, r, b);
	}

	/**
	 * Nulling the field lets initCamera and takePicture detect that no camera is open.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	public void pause() {
		releaseCamera();
	}

	/**
	 * Reopens the camera with the current mCameraId.
	 */
	public void resume() {
		initCamera();
	}

	/** Check if this device has a camera */
	public static boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * Keeps the first ID of each facing and stops early once both are known.
	 */
	private void initCameraInfo() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();

		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (mIdFrontCamera < 0
					&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mIdFrontCamera = camIdx;
			}
			if (mIdBackCamera < 0
					&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mIdBackCamera = camIdx;
			}

			if (mIdFrontCamera >= 0 && mIdBackCamera >= 0) {
				break;
			}
		}
		ML.d(TAG,
				String.format("initCameraInfo %d %d ", mIdFrontCamera,
						mIdBackCamera));
	}

	private Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(mCameraId); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	public boolean isUsingBackCamera() {
		return mCameraId == mIdBackCamera;
	}

	/**
	 * Takes effect immediately by reopening, which replaces the preview.
	 */
	public void useBackCamera(boolean isBack) {
		mCameraId = isBack ? mIdBackCamera : mIdFrontCamera;
		initCamera();
	}

	public CameraPreview getPreview() {
		return mPreview;
	}

	/**
	 * Input is the device angle in degrees. It is rounded to the nearest multiple of 90: 100 gives
	 * 145/90*90 = 90, and 330 gives 360. For a back camera with orientation 90 and input 330, the
	 * rotation is (90+360)%360 = 90. Only the JPEG rotation changes, and an open camera is
	 * required.
	 */
	public void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;

		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCameraId, info);
		orientation = (orientation + 45) / 90 * 90;

		int rotation;
		if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation - orientation + 360) % 360;
		} else { // back-facing camera
			rotation = (info.orientation + orientation) % 360;
		}
		setRotation(rotation);
	}

	public Camera getCamera() {
		return mCamera;
	}

	/**
	 * Parameters.setRotation affects captured pictures only, not the live preview.
	 */
	private void setRotation(int rotation) {

		Parameters parameters = mCamera.getParameters();

		parameters.setRotation(rotation);
		mCamera.setParameters(parameters);
	}

	/**
	 * For a back camera with orientation 90 on a display at ROTATION_90, the result is
	 * (90-90+360)%360 = 0. For a front camera with orientation 270 at ROTATION_0, the JPEG gets
	 * 270 and the mirrored preview gets (360-270)%360 = 90.
	 */
	public void setCameraDisplayOrientation(Activity activity) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		int resultJpg;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			resultJpg = result;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
			resultJpg = result;
		}
		mCamera.setDisplayOrientation(result);

		// The inverse preview rotation maps touch boxes from the screen's frame into the sensor's
		// frame.
		rotMatrix = new Matrix();
		rotMatrix.postRotate(-result);
		setRotation(resultJpg);
		ML.d(TAG, String.format("orientation %d %d %d %d", result, degrees,
				info.facing, info.orientation));

	}

	/**
	 * Each call gets a fresh file name. The stream is closed even if the write fails, the gallery
	 * is notified only after a successful write, and errors are logged rather than thrown.
	 */
	public void saveFile(byte[] data) {
		File pictureFile = getOutputMediaFile();
		if (pictureFile == null) {
			ML.d(TAG, "Error creating media file, check storage permissions: ");
			return;
		}

		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			addToSystemGallery(pictureFile);
			ML.v(TAG, "File successfully written " + pictureFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			ML.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			ML.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}

	public boolean takePicture(final PictureCallback pictureCallback) {

		// Only one capture may be in flight; further calls return false until the callback fires.
		// Without a camera there is nothing to capture.
		if (mCameraBusy || mCamera == null)
			return false;

		// Only logged; the JPEG rotation comes from setRotation.
		int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
		mCameraBusy = true;
		ML.d(TAG, "takePicture rot: " + rotation);
		// Shutter and raw callbacks are null, so only the JPEG data arrives.
		mCamera.takePicture(null, null, new PictureCallback() {

			public void onPictureTaken(byte[] data, Camera camera) {
				// The listener runs before the busy flag clears and before the caller's callback
				// gets the data.
				if(onFlashlightListener != null)
					onFlashlightListener.run();
				mCameraBusy = false;
				pictureCallback.onPictureTaken(data, camera);
			}
		});

		return true;
	}

	/**
	 * Returns null when the priraTor folder under Pictures cannot be created. Names follow
	 * IMG_yyyyMMdd_HHmmss.jpg, and a second shot in the same second becomes ..._1.jpg.
	 */
	private static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"priraTor");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				ML.d(TAG, "failed to create directory");
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// append a counter until the file name is unused
		for (int i = 0;; i++) {
			String timeStamp2 = timeStamp + (i > 0 ? "_" + i : "");
			File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp2 + ".jpg");
			if(!mediaFile.exists()){
				ML.v(TAG, "getOutputMediaFile "+ mediaFile);
				return mediaFile;
			}
		}
		
	}
	
	private void addToSystemGallery(File file){
		// The scan broadcast is what makes the new file show up in gallery apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		mContext.sendBroadcast(mediaScanIntent);
	}

	public void setOnFlashlightListener(Runnable r) {
		onFlashlightListener = r;
	}

	

}
