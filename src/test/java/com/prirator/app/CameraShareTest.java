/*
 * Robolectric tests of the camera tab: unlocking it through the share flow, and the camera
 * screen's single and multi shot modes, lens flip, tap to focus and release on leave. share drives
 * the locked tab's dialog into a real ShareActivity and returns the toast it ends with. camera
 * registers a back and a front camera, unlocks the camera and opens CameraActivity from the tab,
 * keeping it in the static activity field that text and currentCamera read. Photos are counted in
 * the priraTor folder under the public pictures directory, so each test compares against its own
 * starting count.
 */
package com.prirator.app;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.prirator.view.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraShareTest {

	/**
	 * The share flow from the locked Camera tab; returns the toast it ends with.
	 */
	private static String share(MainActivity main) {
		// The camera must still be locked here, so the click opens the unlock dialog instead of
		// the camera.
		main.findViewById(R.id.tab_camera).performClick();
		Dialog unlock = ShadowDialog.getLatestDialog();
		unlock.findViewById(R.id.button_share).performClick();
		assertFalse(unlock.isShowing());
		// The share button closes the dialog and starts ShareActivity, and that intent is replayed
		// into a built activity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// After idling, the share must already be over, because the activity is expected to be
		// finishing.
		Host.idle();
		assertTrue(share.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Set only by camera; text and currentCamera read it, so they work only after camera has run.
	 */
	private static CameraActivity activity;

	private static ActivityController<CameraActivity> camera() {
		// Id 0 is the back lens and id 1 the front one, each with its sensor orientation; the flip
		// test expects id 1 to be opened after a flip.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		MainActivity main = Host.main();
		// Unlocking first makes the tab click start CameraActivity instead of showing the share
		// dialog.
		MyApplication.setCameraUnlock(true);
		main.findViewById(R.id.tab_camera).performClick();
		ActivityController<CameraActivity> controller =
				Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		return controller;
	}

	private static Camera currentCamera() {
		// Reaches the camera held in the activity's cameraManager, so after a flip it returns the
		// newly opened camera.
		return (Camera) Host.getField(Host.getField(activity, "cameraManager"), "mCamera");
	}

	private static int photos() {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "priraTor").listFiles();
		// listFiles returns null when the folder does not exist yet, which counts as no photos.
		return files == null ? 0 : files.length;
	}

	// J13
	@Test
	public void aGrantedShareUnlocksTheCamera() {
		MainActivity main = Host.main();
		Session.setGrantedForTest(true, true);
		assertEquals("Shared! The camera is unlocked.", share(main));
		assertTrue(MyApplication.isCameraUnlock());

		// turned while the login is open: the share goes on and closes
		MyApplication.setCameraUnlock(false);
		ActivityController<ShareActivity> turned =
				Robolectric.buildActivity(ShareActivity.class, new Intent(main, ShareActivity.class)).create();
		turned.recreate();
		Host.idle();
		assertTrue(turned.get().isFinishing());
		assertTrue(MyApplication.isCameraUnlock());
	}

	@Test
	public void aRefusedLoginOrPermissionLeavesTheCameraLocked() {
		MainActivity main = Host.main();
		// With no grant set, the share ends with the permission toast and the camera stays locked.
		assertEquals("Permission was not granted.", share(main));
		assertFalse(MyApplication.isCameraUnlock());

		Session.setGrantedForTest(true, false);
		assertEquals("Permission was not granted.", share(main));
		assertFalse(MyApplication.isCameraUnlock());
	}

	@Test
	public void aCancelledOrFailedPostLeavesTheCameraLocked() {
		MainActivity main = Host.main();
		Session.setGrantedForTest(true, true);
		// An empty result bundle with no error counts as a cancel, and an exception counts as a
		// failure; neither one unlocks the camera.
		WebDialog.setNextResultForTest(new Bundle(), null);
		assertEquals("Cancelled", share(main));
		WebDialog.setNextResultForTest(null, new FacebookException("network"));
		assertEquals("Sharing failed. Please try again.", share(main));
		assertFalse(MyApplication.isCameraUnlock());
	}

	// J12
	@Test
	public void singleModeKeepsThePhotoUntilSaveOrRetake() {
		camera();
		// The preview frame's first child is the CameraPreview added by the activity.
		assertTrue(((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
		assertEquals("Single", text(R.id.buttonRight));
		int before = photos();
		// In single mode a shot stops the preview and waits: the left button turns to Retake and
		// no file is written yet.
		activity.findViewById(R.id.button_capture).performClick();
		assertEquals("Retake", text(R.id.buttonLeft));
		assertFalse(shadowOf(currentCamera()).isPreviewing());
		// Retake restarts the preview, and the unchanged count shows that the discarded shot was
		// never saved.
		activity.findViewById(R.id.buttonLeft).performClick();
		assertEquals("Cancel", text(R.id.buttonLeft));
		assertTrue(shadowOf(currentCamera()).isPreviewing());
		assertEquals(before, photos());

		activity.findViewById(R.id.button_capture).performClick();
		// The right button then saves the waiting shot as one more file, and the screen finishes.
		activity.findViewById(R.id.buttonRight).performClick();
		assertEquals(before + 1, photos());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void multiModeSavesEachShotAndTheFinderButtonShootsToo() {
		camera();
		int before = photos();
		// Tapping the mode button while previewing switches to Multi.
		activity.findViewById(R.id.buttonRight).performClick();
		assertEquals("Multi", text(R.id.buttonRight));
		activity.findViewById(R.id.button_capture).performClick();
		// The ACTION_TAKE_PHOTO broadcast takes a shot just as the capture button does; in multi
		// mode both shots are saved at once and the preview keeps running.
		activity.sendBroadcast(new Intent(CameraActivity.ACTION_TAKE_PHOTO));
		Host.idle();
		assertEquals(before + 2, photos());
		assertEquals("Cancel", text(R.id.buttonLeft));
		assertTrue(shadowOf(currentCamera()).isPreviewing());
	}

	@Test
	public void flipTapToFocusAndLeavingReleasesTheCamera() {
		ActivityController<CameraActivity> controller = camera();
		Camera back = currentCamera();
		activity.findViewById(R.id.buttonFlip).performClick();
		// Flipping releases the back camera and opens id 1, the front one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());

		View preview = ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
		// The view is given a 400x600 size by hand, so a tap at (200, 300) is the centre, ratio
		// (0.5, 0.5).
		preview.layout(0, 0, 400, 600);
		long now = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
		// The tap requests autofocus with exactly one focus area set.
		assertTrue(shadowOf(currentCamera()).hasRequestedAutoFocus());
		assertEquals(1, currentCamera().getParameters().getFocusAreas().size());

		Camera front = currentCamera();
		// Pausing and stopping release the open camera and clear the static isCameraOpened flag.
		controller.pause().stop();
		assertTrue(shadowOf(front).isReleased());
		assertFalse(CameraActivity.isCameraOpened);
	}
}
