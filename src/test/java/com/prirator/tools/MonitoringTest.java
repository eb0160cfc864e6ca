/*
 * Tests the background monitoring in BleMainService. It covers connecting a stored finder through
 * its scan cycle, the battery reading shown, the states over time without a link, the bond limit,
 * the order of GATT requests, taking the link down, Bluetooth turning off, lost and out-of-range
 * alerts, the reconnect sound, the finder's button, and the route taken with the other SDK type.
 * Most tests start from Host.main and store a finder with Host.addFinder. readyFinder adds a
 * RecordingTool set to STATE_READY, whose calls list the tests inspect. The service's timers move
 * as Host.idleFor advances the looper, and dialogs and broadcasts are read back from Robolectric's
 * shadows.
 */
package com.prirator.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.widget.TextView;

import com.prirator.app.CameraActivity;
import com.prirator.app.Host;
import com.prirator.app.MyApplication;
import com.prirator.app.R;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
	private static final String ADDRESS = "CE:A5:C2:AD:F6:0A";

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static PriraTor row() {
		return FinderDBTool.getInstance(app()).getRowFromAddress(ADDRESS);
	}

	/**
	 * Counts every broadcast with this action sent since the test began, so callers compare counts
	 * taken before and after a wait.
	 */
	private static int count(String action) {
		int n = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) n++;
		}
		return n;
	}

	/**
	 * Reads the title view of the most recent dialog; it throws if no dialog has been shown.
	 */
	private static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
	}

	private static int ringVolume() {
		return ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
	}

	/**
	 * A stored finder whose connection is ready (services discovered).
	 */
	private static RecordingTool readyFinder() {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		// The state is set directly to STATE_READY, so no GATT connection has to be played before
		// the monitoring checks.
		RecordingTool tool = RecordingTool.install(ADDRESS);
		tool.mConnectionState = IBleConnectTool.STATE_READY;
		return tool;
	}

	/**
	 * Builds a primary service with one characteristic that can be read and written.
	 */
	private static BluetoothGattService service(java.util.UUID uuid, java.util.UUID characteristic) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		return service;
	}

	// J19
	@Test
	public void serviceConnectsAStoredFinderThroughTheScanCycleAndReadsItsSignal() {
		Host.main();
		// The service's foreground notification is titled priraTor.
		Notification notification = shadowOf(Host.service).getLastForegroundNotification();
		assertEquals("priraTor", shadowOf(notification).getContentTitle().toString());
		Host.addFinder(ADDRESS, "Keys", "3");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName("priraTor");

		// After 5 s the finder's scan state is SCAN_OUT and one LE scan callback is registered. A
		// result for the device at -60 leads, within a second, to a GATT connection.
		Host.idleFor(5000);
		assertEquals(BleMainService.SCAN_OUT, (int) BleMainService.mScanState.get(ADDRESS));
		BluetoothAdapter.LeScanCallback bgScan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		bgScan.onLeScan(device, -60, new byte[0]);
		Host.idleFor(1000);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Only the battery service is discoverable and the remote RSSI is fixed at -70. The
		// connected event alone brings the tool to STATE_READY.
		shadowOf(gatt).addDiscoverableService(service(GattAttributes.BATTERY_SERVICE, GattAttributes.BATTERY_LEVEL));
		shadowOf(gatt).setRssi(-70);
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(IBleConnectTool.STATE_READY, BleMainService.getTfConnectTool(ADDRESS).getConnectState());

		int refreshes = count(BleMainService.ACTION_REFRESH);
		Host.idleFor(10000);
		// After 10 s the finder is TF_CONNECTED, its scan state is back to SCAN_NONE, and the
		// stored RSSI matches the -70 that the shadow returns.
		assertEquals(BleMainService.TF_CONNECTED, (int) BleMainService.getStateMap().get(ADDRESS));
		assertEquals(BleMainService.SCAN_NONE, (int) BleMainService.mScanState.get(ADDRESS));
		// the reads, smoothed by TinyFormula, have settled on the finder's signal
		assertEquals(-70, (int) BleMainService.getLastRssiMap().get(ADDRESS));
		// sensitivity 5: one refresh each 5 s
		assertEquals(refreshes + 2, count(BleMainService.ACTION_REFRESH));
	}

	@Test
	public void batteryShowsFullUntilStableThenTheHighestRecentReading() {
		Host.main();
		RecordingTool tool = RecordingTool.install(ADDRESS);
		tool.updateLastDiscoverTime();
		// While the tool's discovery is fresh, a reading of 40 is shown as 100. The next reading,
		// 30, is shown as 40, the higher of the two. The second finder is read only after more
		// than getBatteryWaitTime has passed, so its first reading, 30, is kept as it is.
		Host.service.setAndBroadcastBatteryLevelOrLie(ADDRESS, 40);
		assertEquals(100, (int) BleMainService.getLastBattery().get(ADDRESS));
		Host.service.setAndBroadcastBatteryLevelOrLie(ADDRESS, 30);
		assertEquals(40, (int) BleMainService.getLastBattery().get(ADDRESS));

		String other = "F5:0D:CF:C1:75:04";
		RecordingTool.install(other).updateLastDiscoverTime();
		Host.idleFor(MyApplication.getTimeSetting().getBatteryWaitTime() + 1000);
		Host.service.setAndBroadcastBatteryLevelOrLie(other, 30);
		assertEquals(30, (int) BleMainService.getLastBattery().get(other));
	}

	@Test
	public void stateFollowsTheTimeWithoutALink() {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		// With a lost time of 10 s and no link, the state is TF_TRY_CONNECTING at 2 s,
		// TF_CONNECTING at 7 s and TF_DISCONNECTED at 12 s.
		MyApplication.getTimeSetting().setLostTime(ADDRESS, 10000);
		Host.idleFor(2000);
		assertEquals(BleMainService.TF_TRY_CONNECTING, (int) BleMainService.getStateMap().get(ADDRESS));
		Host.idleFor(5000);
		assertEquals(BleMainService.TF_CONNECTING, (int) BleMainService.getStateMap().get(ADDRESS));
		Host.idleFor(5000);
		assertEquals(BleMainService.TF_DISCONNECTED, (int) BleMainService.getStateMap().get(ADDRESS));
	}

	@Test
	public void pastTheBondLimitTheOthersWaitForTheLastAllowedFinder() {
		Host.main();
		IBleConnectTool.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		List<RecordingTool> tools = new ArrayList<RecordingTool>();
		// Stores getBondLimit() + 1 finders. Those up to index last get ready tools and the one
		// past it a plain tool. last is then marked unbonded, and a bond event for an unrelated
		// device makes the service toast that it is waiting for finder last, disconnect the finder
		// past the limit and park its address in mTempDisconnectList.
		int last = DeviceInfo.getBondLimit() - 1;
		for (int i = 0; i <= last + 1; i++) {
			Host.addFinder("F5:0D:CF:C1:75:0" + i, "Finder " + i, "");
			String address = "F5:0D:CF:C1:75:0" + i;
			tools.add(i <= last ? RecordingTool.installReady(address) : RecordingTool.install(address));
		}
		tools.get(last).bonded = false;
		BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
		Host.idle();
		assertEquals("Waiting for Finder " + last + " to pair…", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(tools.get(last + 1).calls.contains("disconnect"));
		assertFalse(tools.get(last - 1).calls.contains("disconnect"));
		assertTrue(BleMainService.mTempDisconnectList.contains("F5:0D:CF:C1:75:0" + (last + 1)));
		// the next tick drops the parked finder's tool; a second bond event passes it by
		Host.idleFor(2000);
		assertEquals(null, BleMainService.getTfConnectTool("F5:0D:CF:C1:75:0" + (last + 1)));
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
		Host.idle();
		assertTrue(BleMainService.mTempDisconnectList.contains("F5:0D:CF:C1:75:0" + (last + 1)));

		// the allowed finder bonds after a reconnect dropped its tool: 3 s on, the others come back
		BleMainService.mBleConnectMap.put("F5:0D:CF:C1:75:0" + last, null);
		BluetoothDevice allowed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F5:0D:CF:C1:75:0" + last);
		// This broadcast carries the allowed finder, now bonded, unlike the earlier events for the
		// stranger; 3 s after it, the parked list is empty.
		shadowOf(allowed).setBondState(BluetoothDevice.BOND_BONDED);
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, allowed));
		Host.idleFor(3000);
		assertTrue(BleMainService.mTempDisconnectList.isEmpty());
	}

	@Test
	public void aBatteryReadTurnsNotificationsOnBeforeTheLinkLossReadAndAFailedReadIsPassedBy() {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		// Bonding the device and adding it to the helper comes before connect. The services built
		// below give the battery level a client configuration descriptor and the value 80, and
		// give the link loss an alert level of 2.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		BleMainService.getHelper().add(ADDRESS);
		BleMainService.getTfConnectTool(ADDRESS).connect(ADDRESS);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService battery = service(GattAttributes.BATTERY_SERVICE, GattAttributes.BATTERY_LEVEL);
		BluetoothGattCharacteristic level = battery.getCharacteristic(GattAttributes.BATTERY_LEVEL);
		level.addDescriptor(new BluetoothGattDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		level.setValue(new byte[] { 80 });
		shadowOf(gatt).addDiscoverableService(battery);
		BluetoothGattService linkLoss = service(GattAttributes.LINK_LOSS, GattAttributes.ALERT_LEVEL);
		linkLoss.getCharacteristic(GattAttributes.ALERT_LEVEL).setValue(new byte[] { 2 });
		shadowOf(gatt).addDiscoverableService(linkLoss);
		// Lets the shadow accept turning on notifications for the battery level, which the
		// descriptor write below depends on.
		shadowOf(gatt).allowCharacteristicNotification(level);
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

		// one request at a time: the descriptor write is done before the link loss is read
		final List<String> requests = new ArrayList<String>();
		// The app's callback is wrapped, so every read and descriptor write is logged in arrival
		// order before being passed on.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				requests.add(c.getService().getUuid().equals(GattAttributes.LINK_LOSS) ? "link loss" : "battery");
				app.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				requests.add("notifications");
				app.onDescriptorWrite(g, d, status);
			}
		});
		BleMainService.getTfConnectTool(ADDRESS).readBatteryLevel();
		assertEquals("[battery, notifications, link loss]", requests.toString());

		// a failed read holds no value and is passed by: the link loss is still to be read
		BleMainService.SetDeviceBond(ADDRESS, false);
		BluetoothGattService empty = service(GattAttributes.LINK_LOSS, GattAttributes.ALERT_LEVEL);
		app.onCharacteristicRead(gatt, empty.getCharacteristic(GattAttributes.ALERT_LEVEL), BluetoothGatt.GATT_FAILURE);
		assertTrue(BleMainService.NeedReadLLS(ADDRESS));
	}

	@Test
	public void switchingTheLinkOffTearsTheConnectionDown() {
		RecordingTool tool = readyFinder();
		BleMainService.writeLinkEnable(ADDRESS, false);
		Host.idleFor(1000);
		// containsAll accepts the three calls in any order; the state ends as TF_DISCONNECT_SELF
		// with no connection left.
		assertTrue(tool.calls.containsAll(java.util.Arrays.asList("disconnect", "removeBond", "close")));
		assertFalse(RecordingTool.isConnected(ADDRESS));
		assertEquals(BleMainService.TF_DISCONNECT_SELF, (int) BleMainService.getStateMap().get(ADDRESS));
	}

	@Test
	public void bluetoothTurningOffAsksThenStopsTheService() {
		readyFinder();
		// STATE_TURNING_OFF brings up an AlertDialog, and its negative button makes the service
		// stop itself.
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(shadowOf(Host.service).isStoppedBySelf());
	}

	// J20
	@Test
	public void aFinderGoneForItsLostTimeIsReportedLostWithItsPosition() {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		MyApplication.getTimeSetting().setLostTime(ADDRESS, 10000);
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled and the ring volume is noted; a fix arrives 6 s in. By 11 s, past the 10
		// s lost time, the lost dialog shows, the ring volume is at its maximum and the row holds
		// the fix. button_ok then restores the noted volume.
		int quiet = ringVolume();

		Host.idleFor(6000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.033);
		fix.setLongitude(121.5654);
		shadowOf(locations).simulateLocation(fix);
		Host.idleFor(5000);

		assertEquals("Keys is missing!", dialogTitle());
		assertEquals(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_RING), ringVolume());
		PriraTor lost = row();
		assertFalse(lost.getLOST_TIME().isEmpty());
		assertEquals("25.033", lost.getLOST_LAT());
		assertEquals("121.5654", lost.getLOST_LNG());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		Host.idle();
		assertEquals(quiet, ringVolume());
	}

	@Test
	public void withoutAPositionTheLostDialogSaysSo() {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		MyApplication.getTimeSetting().setLostTime(ADDRESS, 10000);
		// 11 s pass with no location fix: the dialog says none was found, and the lost latitude
		// stays empty or null.
		Host.idleFor(11000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("No location could be found.", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
		assertEquals("", row().getLOST_LAT() == null ? "" : row().getLOST_LAT());
	}

	// J21
	@Test
	public void aWeakSignalPastTheDistanceDelayAlertsPhoneAndFinder() {
		RecordingTool tool = readyFinder();
		// Distance level 1 with the finder's alarm on and a 2 s distance delay. At -85 nothing is
		// sent by 2 s; by 3 s the out-of-range dialog shows and an immediate alert carrying byte 2
		// is recorded.
		row().writeDistance(app(), "1");
		row().writeTinyAlarm(app(), "on");
		MyApplication.getTimeSetting().setDistanceTime(ADDRESS, 2000);
		BleMainService.writeRssi(ADDRESS, -85);
		Host.idleFor(2000);
		assertFalse(tool.calls.contains("sendImmediateAlert [2]"));
		Host.idleFor(1000);
		assertEquals("Keys is out of range!", dialogTitle());
		assertTrue(tool.calls.contains("sendImmediateAlert [2]"));
	}

	@Test
	public void distanceLevelsHaveTheirOwnThresholds() {
		readyFinder();
		MyApplication.getTimeSetting().setDistanceTime(ADDRESS, 0);
		// With no delay, -88 raises no alert at distance level 3 and the distance timer stays 0,
		// while at level 2 it alerts within a second.
		BleMainService.writeRssi(ADDRESS, -88);
		row().writeDistance(app(), "3");
		Host.idleFor(1000);
		assertEquals(0, (int) BleMainService.mBleDistanceTime.get(ADDRESS));
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		row().writeDistance(app(), "2");
		Host.idleFor(1000);
		assertEquals("Keys is out of range!", dialogTitle());
	}

	@Test
	public void comingBackAfterTenMinutesWithTheReconnectAlarmPlaysDindonOnce() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every media player created, so the last one can be checked for
		// playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		readyFinder();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Music volume is set to 1 first, so its value can be compared after the sound ends.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		row().writeReconnectAlarm(app(), "on");
		// A connect time of 11 minutes with the reconnect alarm on shows the back-in-range dialog,
		// switches the row's alarm off so the sound is not repeated, and starts the last media
		// player.
		BleMainService.writeConnectTime(ADDRESS, 11 * 60 * 1000);
		Host.idleFor(1000);
		assertEquals("Keys is back in range.", dialogTitle());
		assertEquals("off", row().getRECONNECT_ALARM());
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
		// once the sound is over, the volume is the user's again
		Host.idleFor(2000);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// J22
	@Test
	public void theFinderButtonShowsLookingForOrTakesAPhoto() throws Exception {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		BleMainService.getHelper().add(ADDRESS);
		// The GATT server is read from BleConnectTool's static field through Host.getStatic. The
		// test writes to its immediate-alert level as the finder would.
		BluetoothGattServer server = (BluetoothGattServer) Host.getStatic(BleConnectTool.class, "mBluetoothGattServer");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		BluetoothGattCharacteristic level = server.getService(GattAttributes.IMMEDIATE_ALERT).getCharacteristic(GattAttributes.ALERT_LEVEL);

		// A write of 2 shows the looking-for dialog, and a second write of 2 closes it.
		shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, level, false, false, 0, new byte[] { 2 });
		Host.idle();
		Dialog lookfor = ShadowDialog.getLatestDialog();
		assertEquals("Keys is looking for you!", dialogTitle());
		shadowOf(server).notifyOnCharacteristicWriteRequest(device, 2, level, false, false, 0, new byte[] { 2 });
		Host.idle();
		assertFalse(lookfor.isShowing());

		// With isCameraOpened set, a write of 2 sends ACTION_TAKE_PHOTO once and shows no dialog.
		// The flag is static, so finally resets it for later tests.
		CameraActivity.isCameraOpened = true;
		try {
			shadowOf(server).notifyOnCharacteristicWriteRequest(device, 3, level, false, false, 0, new byte[] { 2 });
			Host.idle();
			assertEquals(1, count(CameraActivity.ACTION_TAKE_PHOTO));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			CameraActivity.isCameraOpened = false;
		}
	}

	// J26
	@Test
	public void theSamsungRouteScansAndConnectsThroughItsSdk() {
		Host.bleDevice();
		// SdkType is static and set before the service is built, so getHelper is a
		// SamConnectHelper. finally restores TYPE_GOOGLE for later tests.
		BleMainWorker.SdkType = BleMainWorker.TYPE_SAMSUNG;
		try {
			BleMainService service = Robolectric.buildService(BleMainService.class).create().get();
			assertTrue(BleMainService.getHelper() instanceof SamConnectHelper);
			Host.idle();
			// A scan and an add for ADDRESS give a SamConnectTool that holds a GATT and is in
			// STATE_CONNECTING. onDestroy is called directly on the service built here.
			BleMainService.getHelper().StartLeScan(null, null);
			BleMainService.getHelper().add(ADDRESS);
			Host.idle();
			SamConnectTool tool = (SamConnectTool) BleMainService.getTfConnectTool(ADDRESS);
			assertNotNull(tool.mBluetoothGatt);
			assertEquals(IBleConnectTool.STATE_CONNECTING, tool.getConnectState());
			service.onDestroy();
		} finally {
			BleMainWorker.SdkType = BleMainWorker.TYPE_GOOGLE;
		}
	}
}
