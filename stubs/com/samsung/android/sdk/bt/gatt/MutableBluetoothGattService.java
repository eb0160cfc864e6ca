/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class MutableBluetoothGattService extends BluetoothGattService {
	public MutableBluetoothGattService(UUID uuid, int serviceType) {
		super(uuid, serviceType);
	}

	public boolean addCharacteristic(BluetoothGattCharacteristic characteristic) {
		characteristic.mService = this;
		return mCharacteristics.add(characteristic);
	}
}
