/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BluetoothGatt extends GattProxy {
	public static final int GATT_SUCCESS = 0;

	private BluetoothGattCallback mCallback;

	BluetoothGatt() {
	}

	public boolean registerApp(final BluetoothGattCallback callback) {
		mCallback = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAppRegistered(GATT_SUCCESS);
			}
		});
		return true;
	}

	public void unregisterApp() {
		mCallback = null;
	}

	/**
	 * This only reports whether registerApp ran, and no onScanResult ever follows, whereas the SDK
	 * delivers devices it finds to the registered callback.
	 */
	public boolean startScan() {
		return mCallback != null;
	}

	public void stopScan() {
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		return mCallback != null;
	}

	public void cancelConnection(BluetoothDevice device) {
	}

	public boolean discoverServices(BluetoothDevice device) {
		return false;
	}

	public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
		return null;
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		return false;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		return false;
	}

	public boolean readRemoteRssi(BluetoothDevice device) {
		return false;
	}

	public boolean removeBond(BluetoothDevice device) {
		return false;
	}
}
