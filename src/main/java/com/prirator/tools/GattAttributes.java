/*
 * Builds each UUID by putting a 16-bit assigned number into the Bluetooth base UUID; for example,
 * 0x180F becomes 0000180f-0000-1000-8000-00805f9b34fb.
 */
package com.prirator.tools;

import java.util.UUID;

/**
 * Bluetooth SIG assigned numbers used by the finder, as full 128-bit UUIDs.
 */
public class GattAttributes {
	public static final UUID IMMEDIATE_ALERT = fromShort(0x1802);
	public static final UUID LINK_LOSS = fromShort(0x1803);
	public static final UUID BATTERY_SERVICE = fromShort(0x180F);
	public static final UUID ALERT_LEVEL = fromShort(0x2A06);
	public static final UUID BATTERY_LEVEL = fromShort(0x2A19);
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = fromShort(0x2902);

	/**
	 * %08x pads the value to the eight hex digits of the first group.
	 */
	private static UUID fromShort(int value) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
	}
}
