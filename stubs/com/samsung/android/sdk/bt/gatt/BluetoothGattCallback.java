/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {
	public void onAppRegistered(int status) {
	}

	public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}

	public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
	}

	public void onServicesDiscovered(BluetoothDevice device, int status) {
	}

	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
	}

	public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
	}

	public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
	}

	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
	}
}
