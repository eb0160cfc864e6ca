package com.prirator.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.prirator.data.FinderDBTool;
import com.prirator.server.StandInServer;
import com.prirator.data.FinderImageTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.BleConnectTool;
import com.prirator.tools.BleMainService;
import com.prirator.tools.FinderLostTool;
import com.prirator.tools.IBleConnectTool;
import com.prirator.tools.ServiceHelper;
import com.prirator.widget.CustomDialog;
import com.prirator.tools.LogTool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host device for the tests: Bluetooth LE present and on, the app started from its launcher
 * activity. Robolectric gives each test a new application but keeps static fields, so the app's
 * singletons are dropped before each test.
 */
public class Host {
	/**
	 * The monitoring service that main() started.
	 */
	public static BleMainService service;

	public static void bleDevice() {
		for (Class<?> type : new Class<?>[] { FinderDBTool.class, FinderImageTool.class, LogTool.class }) {
			setStatic(type, "instance", null);
		}
		setStatic(FinderLostTool.class, "instance", null);
		setStatic(CustomDialog.class, "lookforDialog", null);
		Session.setActiveSession(null);
		Session.setGrantedForTest(false, false);
		setStatic(WebDialog.class, "sNextSet", false);
		setStatic(CustomDialog.class, "outofrangeDialog", null);
		// the device plays whatever sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		setStatic(BleConnectTool.class, "mBluetoothGattServer", null);
		for (Class<?> type : new Class<?>[] { BleMainService.class, FinderLostTool.class, IBleConnectTool.class,
				ServiceHelper.class }) {
			clearStatics(type);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * MainActivity as the splash opens it, with the first-run tutorials already seen.
	 */
	public static MainActivity main() {
		bleDevice();
		MyApplication.setShowMainTutorial(false);
		MyApplication.setShowDetailTutorial(false);
		MyApplication.setShowRadarTutorial(false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
				.putExtra(EntryActivity.EXTRAS_FROM, true);
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
		Intent next = shadowOf(entry).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// the system runs the service that the resumed activity asked for
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Host.service = Robolectric.buildService(BleMainService.class, service).create().startCommand(0, 1).get();
		idle();
		return main;
	}

	/**
	 * A finder stored the app's own way, as the add flow stores a new one, with its name and
	 * picture changed; returns the row as read back.
	 */
	public static PriraTor addFinder(String address, String name, String image) {
		FinderDBTool db = FinderDBTool.getInstance(RuntimeEnvironment.getApplication());
		db.insertPriraTor(PriraTor.getDefaultTiny(address));
		PriraTor finder = db.getRowFromAddress(address);
		finder.writeName(RuntimeEnvironment.getApplication(), name);
		finder.writeImage(RuntimeEnvironment.getApplication(), image);
		idle();
		return finder;
	}

	/**
	 * Runs the main looper until the condition holds, for answers that come over the network;
	 * fails after 15 s of waiting.
	 */
	public static void await(java.util.function.BooleanSupplier condition) {
		// counted in sleeps: the instrumented clock stands still between looper tasks
		for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
			if (waited > 15000) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// an answer waiting for the looper outlives a collection
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				System.gc();
			}
			idle();
		}
	}

	/**
	 * The server replacement on the port the app is pointed at.
	 */
	public static StandInServer server(String newestVersion) {
		try {
			int port = Uri.parse(System.getProperty("prirator.server.url")).getPort();
			return new StandInServer(port, newestVersion).start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Empties the class's static maps and collections.
	 */
	private static void clearStatics(Class<?> type) {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				try {
					Object value = field.get(null);
					if (value instanceof Map) ((Map<?, ?>) value).clear();
					if (value instanceof Collection) ((Collection<?>) value).clear();
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	public static Object getField(Object target, String name) {
		try {
			Class<?> type = target.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(target);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) throw e;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
