/* Stand-in for the Samsung BLE SDK (a device SDK that can't be had here): plain, no radio behind it. */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattCharacteristic {
	public static final int FORMAT_UINT8 = 17;
	public static final int PROPERTY_WRITE_NO_RESPONSE = 4;
	public static final int PERMISSION_WRITE = 16;
	public static final int WRITE_TYPE_NO_RESPONSE = 1;

	private final UUID mUuid;
	private byte[] mValue;
	private int mWriteType;
	BluetoothGattService mService;

	public BluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
		mUuid = uuid;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public BluetoothGattService getService() {
		return mService;
	}

	public BluetoothGattDescriptor getDescriptor(UUID uuid) {
		return null;
	}

	public boolean setValue(byte[] value) {
		mValue = value;
		return true;
	}

	public void setWriteType(int writeType) {
		mWriteType = writeType;
	}

	/**
	 * Only FORMAT_UINT8 is read; null when the value is too short.
	 */
	public Integer getIntValue(int formatType, int offset) {
		if (mValue == null || offset >= mValue.length) {
			return null;
		}
		return mValue[offset] & 0xFF;
	}
}
