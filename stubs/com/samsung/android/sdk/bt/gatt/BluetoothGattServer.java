/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BluetoothGattServer extends GattProxy {
	private final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();

	BluetoothGattServer() {
	}

	public boolean registerApp(final BluetoothGattServerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAppRegistered(BluetoothGatt.GATT_SUCCESS);
			}
		});
		return true;
	}

	public void unregisterApp() {
	}

	public boolean addService(BluetoothGattService service) {
		return mServices.add(service);
	}
}
