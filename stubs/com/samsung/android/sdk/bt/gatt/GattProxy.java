/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK's GATT client and server proxies share as platform profiles: no device is ever
 * connected through them.
 */
abstract class GattProxy implements BluetoothProfile {
	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		return new ArrayList<BluetoothDevice>();
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return STATE_DISCONNECTED;
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		return new ArrayList<BluetoothDevice>();
	}

	/*
	 * Hidden members of the platform's BluetoothProfile; the SDK's proxies bind to no service
	 * and have no adapter of their own.
	 */
	public void onServiceConnected(android.os.IBinder service) {
	}

	public void onServiceDisconnected() {
	}

	public android.bluetooth.BluetoothAdapter getAdapter() {
		return null;
	}
}
