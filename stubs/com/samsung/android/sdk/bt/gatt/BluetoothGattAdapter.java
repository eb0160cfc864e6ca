/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BluetoothGattAdapter {
	public static boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener, final int profile) {
		final BluetoothProfile proxy;
		if (profile == BluetoothProfile.GATT) {
			proxy = new BluetoothGatt();
		} else if (profile == BluetoothProfile.GATT_SERVER) {
			proxy = new BluetoothGattServer();
		} else {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onServiceConnected(profile, proxy);
			}
		});
		return true;
	}

	public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
	}
}
