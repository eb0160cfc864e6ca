/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class MutableBluetoothGattCharacteristic extends BluetoothGattCharacteristic {
	public MutableBluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
		super(uuid, properties, permissions);
	}
}
