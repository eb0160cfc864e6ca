/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattServerCallback {
	public void onAppRegistered(int status) {
	}

	public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
			BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
			int offset, byte[] value) {
	}
}
