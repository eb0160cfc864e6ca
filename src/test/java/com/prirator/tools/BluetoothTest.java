/*
 * Tests adding a finder over Bluetooth LE against Robolectric's adapter and GATT shadows. scanOne
 * opens the scan dialog from the All grid's last tile and feeds it scan results. The tests then
 * click the listed device and play the GATT callback events the app registered, checking the
 * connecting dialog's progress, the stored row, the written alert level and the dialog that
 * follows. Other cases cover a failed connect that leads to troubleshooting, cancelling the scan
 * or the connection, and the stored-finder limit that stops scanning. Dialogs are always read as
 * ShadowDialog's latest, so the order of clicks and idles decides which dialog is checked.
 */
package com.prirator.tools;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirator.app.Host;
import com.prirator.app.MainActivity;
import com.prirator.app.R;
import com.prirator.app.TroubleshootFragment;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.widget.CircleProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * The address the scanned finder reports; row() looks it up in the database to tell whether an
	 * add stored it.
	 */
	private static final String ADDRESS = "CE:A5:C2:AD:F6:0A";

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private static PriraTor row(String address) {
		return FinderDBTool.getInstance(RuntimeEnvironment.getApplication()).getRowFromAddress(address);
	}

	/**
	 * Advances 3000 ms before reading, so progress steps the app posted have run. The value is the
	 * CircleProgress field named progress, read through Host.getField.
	 */
	private static int progress(Dialog dialog) {
		Host.idleFor(3000);
		return (Integer) Host.getField(dialog.findViewById(R.id.circleProgress), "progress");
	}

	/**
	 * The finder's GATT services: immediate alert, link loss and battery.
	 */
	private static BluetoothGattCharacteristic addServices(BluetoothGatt gatt) {
		BluetoothGattCharacteristic alert = null;
		// Registers three discoverable primary services, each with one readable and writable
		// characteristic: BATTERY_LEVEL under the battery service and ALERT_LEVEL under the other
		// two. Only the link-loss characteristic is returned, because the tests answer its read to
		// finish pairing.
		for (java.util.UUID uuid : new java.util.UUID[] { GattAttributes.IMMEDIATE_ALERT, GattAttributes.LINK_LOSS, GattAttributes.BATTERY_SERVICE }) {
			BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
					uuid == GattAttributes.BATTERY_SERVICE ? GattAttributes.BATTERY_LEVEL : GattAttributes.ALERT_LEVEL,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			service.addCharacteristic(characteristic);
			shadowOf(gatt).addDiscoverableService(service);
			if (uuid == GattAttributes.LINK_LOSS) {
				alert = characteristic;
			}
		}
		return alert;
	}

	/**
	 * From the All tab's add tile to the scan dialog listing one priraTor.
	 */
	private static Dialog scanOne(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// The add tile is the grid's last item, so its position is count - 1. With no finders
		// stored, that is position 0.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Host.idle();
		Dialog scan = ShadowDialog.getLatestDialog();
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter()).getSingleLeScanCallback();
		// Three results arrive: a device named Other at -50, the finder at 0, then the finder at
		// -70. The assertion shows that the first two add no row to the list; the -70 result is
		// the one that appears.
		callback.onLeScan(device("11:22:33:44:55:66", "Other"), -50, new byte[0]);
		callback.onLeScan(device(ADDRESS, "priraTor"), 0, new byte[0]);
		Host.idle();
		assertEquals(0, ((LinearLayout) scan.findViewById(R.id.layout)).getChildCount());
		callback.onLeScan(device(ADDRESS, "priraTor"), -70, new byte[0]);
		Host.idle();
		return scan;
	}

	// J5
	@Test
	public void addingAFinderScansConnectsStoresAndAlertsIt() throws Exception {
		MainActivity main = Host.main();
		Dialog scan = scanOne(main);
		LinearLayout list = (LinearLayout) scan.findViewById(R.id.layout);
		assertEquals(1, list.getChildCount());
		ImageView signal = (ImageView) list.getChildAt(0).findViewById(R.id.image_1);
		// A signal of -70 is drawn with the all_signal_4 drawable.
		assertEquals(R.drawable.all_signal_4, shadowOf(signal.getBackground()).getCreatedFromResId());

		list.getChildAt(0).performClick();
		Host.idle();
		// Picking the device ends the scan, leaving no LE scan callback registered, and a
		// connecting dialog starts at 20.
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertNotNull(connecting.findViewById(R.id.circleProgress));
		assertEquals(20, progress(connecting));

		// The first GATT opened to the picked address. Its registered callback is what the test
		// calls below to act as the finder.
		BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// The services are registered before the connected event, so the discovery the app starts
		// on connect finds them.
		BluetoothGattCharacteristic alert = addServices(gatt);
		// connected (40), then the app's discovery finds the services (60)
		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(60, progress(connecting));
		assertEquals("Pairing…", ((TextView) connecting.findViewById(R.id.text_state)).getText().toString());
		// A one-byte read of 0 on the link-loss characteristic completes pairing. Progress reaches
		// 100, the row is stored with the scanned name and the phone alarm on, and the last byte
		// written to the GATT is 2.
		alert.setValue(new byte[] { 0 });
		callback.onCharacteristicRead(gatt, alert, BluetoothGatt.GATT_SUCCESS);
		assertEquals(100, progress(connecting));

		PriraTor stored = row(ADDRESS);
		assertEquals("priraTor", stored.getNAME());
		assertEquals("on", stored.getPHONE_ALARM());
		assertEquals(2, shadowOf(gatt).getLatestWrittenBytes()[0]);
		// The test waits 3.2 s of real time, not looper time, and then idles the looper; only
		// after both does the found dialog, with button_1 and no progress view, become the latest.
		Thread.sleep(3200);
		Host.idle();
		Dialog found = ShadowDialog.getLatestDialog();
		assertNotNull(found.findViewById(R.id.button_1));
		assertNull(found.findViewById(R.id.circleProgress));
		// Two grid items: the new finder and the add tile.
		assertEquals(2, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void aFailedConnectShowsTheErrorDialogWhichLeadsToTroubleshooting() {
		MainActivity main = Host.main();
		Dialog scan = scanOne(main);
		((LinearLayout) scan.findViewById(R.id.layout)).getChildAt(0).performClick();
		Host.idle();
		BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// A non-success status together with STATE_DISCONNECTED makes the app close the GATT and
		// show the error dialog.
		callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		Host.idle();
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(gatt).isClosed());
		// a stored finder's link-loss read, through the shared callback, ends no add
		Host.addFinder("F5:0D:CF:C1:75:00", "Keys", "");
		// The stored finder's GATT uses the same callback object, so its link-loss read reaches
		// the handler that the failed add used. ADDRESS must still have no row afterwards.
		BluetoothGatt stored = adapter().getRemoteDevice("F5:0D:CF:C1:75:00").connectGatt(main, false, callback);
		BluetoothGattCharacteristic alert = addServices(stored);
		alert.setValue(new byte[] { 0 });
		callback.onCharacteristicRead(stored, alert, BluetoothGatt.GATT_SUCCESS);
		Host.idle();
		assertNull(row(ADDRESS));
		// button_2 of the error dialog puts TroubleshootFragment into realtabcontent, and the
		// failed finder is still not stored.
		error.findViewById(R.id.button_2).performClick();
		Host.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.realtabcontent) instanceof TroubleshootFragment);
		assertNull(row(ADDRESS));
	}

	@Test
	public void cancelStopsTheScanOrClosesTheConnection() {
		MainActivity main = Host.main();
		Dialog scan = scanOne(main);
		// During the scan, button_1 stops it. The second run reaches the connecting dialog, where
		// the same button closes the GATT.
		scan.findViewById(R.id.button_1).performClick();
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

		scan = scanOne(main);
		((LinearLayout) scan.findViewById(R.id.layout)).getChildAt(0).performClick();
		Host.idle();
		BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_1).performClick();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void noScanStartsOnceTheGattLimitIsStored() {
		MainActivity main = Host.main();
		// Stores as many finders as DeviceInfo.getGattLimit() allows; each address ends in the
		// loop index.
		for (int i = 0; i < DeviceInfo.getGattLimit(); i++) {
			Host.addFinder("F5:0D:CF:C1:75:0" + i, "Finder " + i, "");
		}
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Host.idle();
		// At the limit, tapping the add tile still shows a dialog, but no LE scan is started.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}
}
