/*
 * Classifies the device by manufacturer, model name and API level, and from that class derives how
 * many bonded Bluetooth devices and how many GATT connections to allow. isNotSupportDevice checks
 * a device address against the order list from BleMainService and rejects it when its position
 * reaches the bond limit.
 */
package com.prirator.tools;

import android.os.Build;

import java.util.ArrayList;

public class DeviceInfo
{
	public static final int MODEL_SAMSUNG = 18;
	public static final int MODEL_HTC = 19;
	public static final int MODEL_NEXUS_HIGH = 20;
	public static final int MODEL_NEXUS_LOW = 21;
	public static final int MODEL_OTHERS = 22;
	
	public static final int NEXUS_LOW_LIMIT = 0;
	public static final int SAMSUNG_LIMIT = 2;
	public static final int HTC_LIMIT = 4;
	public static final int NEXUS_HIGH_LIMIT = 4;

	public static final int NEXUS_LOW_GATT_LIMIT = 4;
	public static final int SAMSUNG_GATT_LIMIT = 7;
	public static final int HTC_GATT_LIMIT = 4;
	public static final int NEXUS_HIGH_GATT_LIMIT = 4;
	
	public static int getModel()
	{
		// Checked in order, so a Samsung-made device whose model name contains "nexus" is classed
		// as Samsung; Nexus is split by API level.
		return (Build.MANUFACTURER.toLowerCase().contains("samsung")) ? MODEL_SAMSUNG : 
			   ((Build.MANUFACTURER.toLowerCase().contains("htc")) ? MODEL_HTC :
			   ((Build.MODEL.toLowerCase().contains("nexus"))?((isHighApiLevel()) ? MODEL_NEXUS_HIGH : MODEL_NEXUS_LOW) :
			        MODEL_OTHERS));
	}

	public static boolean isNotSupportDevice(String address)
	{
		boolean flag = false;
		if (getModel() == MODEL_NEXUS_LOW)
		{
			flag = true;
		}

		ArrayList<String> dataList = BleMainService.getTFOrder();
		int index = dataList.indexOf(address);
		// An address not in the list is treated as one more device after the end; with a limit of
		// 2 and two listed devices it gets index 2 and is rejected.
		if (index == -1)
			index = dataList.size();
		if (index >= getBondLimit())
		{
			flag = true;
		}
		return flag;
	}

	public static int getBondLimit()
	{
		int Limit = HTC_LIMIT;
		
		// On API levels above 18 every device gets the default of 4, so the per-model values below
		// apply only to older releases.
		if (isHighApiLevel())
		{
			return Limit;
		}
		switch (getModel())
		{
			case MODEL_SAMSUNG:
				Limit = SAMSUNG_LIMIT;
				break;
			case MODEL_NEXUS_LOW:
				Limit = NEXUS_LOW_LIMIT;
				break;
		}
		return Limit;
	}
	
	public static int getGattLimit()
	{
		int Limit = HTC_GATT_LIMIT;
		
		// Only Samsung gets a different GATT limit; every other class, including Nexus, uses 4.
		switch (getModel())
		{
			case MODEL_SAMSUNG:
				Limit = SAMSUNG_GATT_LIMIT;
				break;
		}
		return Limit;
	}

	public static boolean isHighApiLevel()
	{
		// True on API levels above JELLY_BEAN_MR2 (API 18).
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
}
