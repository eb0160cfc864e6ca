/*
 * Drives the app through its first start under Robolectric and saves a picture of each screen. It
 * switches on the Bluetooth LE feature and adapter, launches EntryActivity from a launcher intent,
 * then follows that activity's next started intent into MainActivity. From there it taps through
 * the tutorial and each tab, stores one finder row and visits the finder's detail screens. Every
 * stop calls screen, which prints the shown texts and writes the decor view as a PNG. Each click
 * is followed by idling the main looper, so posted work runs before the next view lookup.
 */
package com.prirator.app;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: the launcher intent on EntryActivity, on a device with Bluetooth
 * LE present and on, then each tab in turn. Prints each screen's visible texts and writes a PNG
 * of it under target/screens. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	/**
	 * The try/finally ties server.stop to the server started just above, so it runs even when a
	 * click or view lookup in run throws.
	 */
	@Test
	public void start() throws Exception {
		// the app's server: the replacement of stubs/ on 127.0.0.1
		StandInServer server = Host.server("1.0.0");
		try {
			run();
		} finally {
			server.stop();
		}
	}

	private void run() throws Exception {
		// The LE feature flag and the enabled adapter are both set before any activity is built,
		// so the launch below already runs against a device with LE present and switched on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// The intent carries ACTION_MAIN and the launcher category, so EntryActivity receives the
		// same kind of intent as on a start from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), EntryActivity.class);
		// setup() runs create, start, resume and visible, so the decor view is laid out and has a
		// size before the splash is captured.
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
		screen("splash", entry.getWindow().getDecorView());

		// One second of looper time lets EntryActivity's delayed work run. Robolectric records
		// started activities instead of launching them, so the next intent is read from the shadow
		// and MainActivity is built from it by hand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(entry).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		screen("main-tutorial", main.getWindow().getDecorView());
		// the first-run tutorial: four pages, the third asks for the email
		View page = main.findViewById(R.id.tutorial_container);
		// The first two taps move past two pages. button_pass answers the email page, and 400 ms
		// of looper time lets the work it posts run before the last tap.
		page.findViewById(R.id.layout).performClick();
		page.findViewById(R.id.layout).performClick();
		page.findViewById(R.id.button_pass).performClick();
		idleFor(400);
		page.findViewById(R.id.layout).performClick();
		idle();
		screen("all", main.getWindow().getDecorView());

		main.findViewById(R.id.tab_radar).performClick();
		idle();
		screen("radar", main.getWindow().getDecorView());
		// The Radar tab brings its own tutorial, which is tapped away only after the capture so
		// that the screenshot includes it.
		main.findViewById(R.id.tutorial_container).findViewById(R.id.layout).performClick();
		main.findViewById(R.id.tutorial_container).findViewById(R.id.layout).performClick();
		idle();

		main.findViewById(R.id.tab_camera).performClick();
		idle();
		// The Camera tab opens a dialog instead of changing the main window, so the capture comes
		// from the dialog's own decor view, and the dialog is dismissed before the next tab.
		Dialog unlock = ShadowDialog.getLatestDialog();
		screen("camera-unlock", unlock.getWindow().getDecorView());
		unlock.dismiss();

		main.findViewById(R.id.tab_info).performClick();
		idle();
		screen("info", main.getWindow().getDecorView());

		// a stored finder, lost once: the grid, its detail and the screens it opens
		FinderDBTool db = FinderDBTool.getInstance(main);
		// The row is read back by address to get the stored PriraTor, and the later writes go
		// through it. The All tab is entered only after all writes, so its grid is built from the
		// finished row.
		db.insertPriraTor(PriraTor.getDefaultTiny("CE:A5:C2:AD:F6:0A"));
		PriraTor finder = db.getRowFromAddress("CE:A5:C2:AD:F6:0A");
		finder.writeName(main, "Keys");
		finder.writeImage(main, "3");
		finder.writeLostTime(main, "2026/12/01 08:05:59");
		finder.writeLostLat(main, "25.0330");
		finder.writeLostLng(main, "121.5654");
		main.findViewById(R.id.tab_all).performClick();
		idle();
		screen("all-finder", main.getWindow().getDecorView());
		((GridView) main.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		idle();
		screen("detail-tutorial", main.getWindow().getDecorView());
		main.findViewById(R.id.tutorial_container).findViewById(R.id.layout).performClick();
		screen("detail", main.getWindow().getDecorView());
		// Each target is captured under its resource entry name, for example alert_button.
		// onBackPressed plus an idle returns to the detail screen before the next click, so every
		// click starts from the same screen.
		for (int id : new int[] { R.id.alert_button, R.id.delay_button, R.id.history_button, R.id.photo_image }) {
			main.findViewById(id).performClick();
			idle();
			screen(main.getResources().getResourceEntryName(id), main.getWindow().getDecorView());
			main.onBackPressed();
			idle();
		}
		main.findViewById(R.id.tab_radar).performClick();
		idle();
		screen("radar-finder", main.getWindow().getDecorView());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void screen(String name, View root) throws Exception {
		// Robolectric draws no frames, so view animations never reach their end in a picture:
		// removed views that still animate are dropped, as a display would have done by now.
		idleFor(500);
		endAnimations(root);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + name + ":" + texts);
		// Width and height are raised to at least 1 because Bitmap.createBitmap throws for a zero
		// size, as it would for a view that has not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Paths are relative to the test run's working directory. A false result from mkdirs when
		// the folder already exists is ignored.
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Walks depth first: it clears every view's animation, and it drops each group's disappearing
	 * children before visiting the rest, so views already removed are not drawn.
	 */
	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				endAnimations(group.getChildAt(i));
			}
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Returning here skips a hidden view together with all of its descendants. Empty TextViews
		// add nothing, and the rest are appended in tree order as " [text]".
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
