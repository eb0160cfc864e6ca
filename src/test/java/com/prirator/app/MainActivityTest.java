/*
 * Drives the launch path and the main screen's tabs under Robolectric. Each test first resets the
 * host through Host.bleDevice() or Host.main(), so static state left by an earlier test does not
 * carry over. The first three tests follow the launcher intent through EntryActivity to
 * MainActivity and the service it starts, then check what happens without Bluetooth LE and with
 * the adapter off. The last walks the tabs and the back-key listener. Looper time only moves when
 * Host.idle or Host.idleFor is called, so delayed work runs exactly where a test advances the
 * clock.
 */
package com.prirator.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.prirator.tools.BleMainService;
import com.prirator.tools.BleMainWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// J1
	@Test
	public void launcherShowsSplashThenMainActivityAndStartsTheService() {
		Host.bleDevice();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), EntryActivity.class);
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
		// The splash hand-off is timed: after 900 ms of looper time nothing has started, and the
		// further 100 ms below starts MainActivity, so the delay ends after 900 ms and no later
		// than 1000 ms.
		Host.idleFor(900);
		assertNull(shadowOf(entry).getNextStartedActivity());
		Host.idleFor(100);
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(entry.isFinishing());

		// Only setup runs here, not Host.main(), so the next started service read below is the one
		// MainActivity itself asked for on resume.
		Robolectric.buildActivity(MainActivity.class, next).setup();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BleMainService.class.getName(), service.getComponent().getClassName());
		// Starting MainActivity also fixes the BLE SDK type, the error reporter's session key and
		// the time setting, and applies the stored language and country to the resources'
		// configuration.
		assertEquals(BleMainWorker.TYPE_GOOGLE, BleMainWorker.SdkType);
		assertEquals("YOUR_BUGSENSE_API_KEY", BugSenseHandler.getSessionKey());
		assertNotNull(MyApplication.getTimeSetting());
		Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		assertEquals(new Locale(MyApplication.getLanguage(), MyApplication.getCountry()), config.locale);
	}

	@Test
	public void withoutBluetoothLeTheNotSupportedDialogShows() {
		// Host.bleDevice() is not called, so the package manager does not declare
		// FEATURE_BLUETOOTH_LE; EntryActivity then shows the not-supported alert and starts no
		// service.
		Robolectric.buildActivity(EntryActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
				shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void withBluetoothOffMainActivityAsksToTurnItOn() {
		Host.bleDevice();
		// The feature is declared but the adapter is off, so MainActivity asks for
		// ACTION_REQUEST_ENABLE through startActivityForResult.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		// declined: the prompt closes and MainActivity resumes without asking again
		controller.pause().resume();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	// J2
	@Test
	public void tabsShowTheirFragmentsAndBackRunsTheListenerFirst() {
		// Host.main() turns the tutorials off, so no overlay covers the tabs, and the All tab with
		// AllFragment is what opens first.
		MainActivity main = Host.main();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof AllFragment);
		assertEquals("All", ((TextView) main.findViewById(R.id.tab_all)).getText().toString());

		main.findViewById(R.id.tab_radar).performClick();
		Host.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof RadarFragment);
		main.findViewById(R.id.tab_info).performClick();
		Host.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SettingFragment);
		assertEquals("Info", ((TextView) main.findViewById(R.id.text_title)).getText().toString());

		// The help row is a compound view whose clickable part is its inner button_bg, the same
		// view ScreensTest's settingRow clicks.
		main.findViewById(R.id.helpButton).findViewById(R.id.button_bg).performClick();
		Host.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof HelpFragment);
		// A one-element array lets the anonymous Runnable count its runs through an effectively
		// final local.
		final int[] runs = { 0 };
		main.setBackKeyListener(new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		});
		// While a listener is set, back runs it once and leaves HelpFragment in place; after it is
		// cleared with null, back pops to SettingFragment.
		main.onBackPressed();
		Host.idle();
		assertEquals(1, runs[0]);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof HelpFragment);
		main.setBackKeyListener(null);
		main.onBackPressed();
		Host.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SettingFragment);
	}
}
