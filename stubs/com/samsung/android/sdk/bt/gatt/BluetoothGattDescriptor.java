/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

public class BluetoothGattDescriptor {
	public static final byte[] ENABLE_NOTIFICATION_VALUE = { 0x01, 0x00 };
	public static final byte[] DISABLE_NOTIFICATION_VALUE = { 0x00, 0x00 };

	private byte[] mValue;

	public boolean setValue(byte[] value) {
		mValue = value;
		return true;
	}
}
