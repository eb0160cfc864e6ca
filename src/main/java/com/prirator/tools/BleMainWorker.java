/*
 * Static front for Bluetooth LE work that hands every call to BleMainService. Scanning,
 * first-connect and shutdown go through the ServiceHelper instance that BleMainService.getHelper()
 * returns, while alerts, link-loss writes, the state maps and device removal call BleMainService's
 * static methods directly. No state is kept here except the public SdkType flag, which starts at
 * TYPE_NONE.
 */
package com.prirator.tools;

import android.app.Activity;

import com.prirator.widget.ScanDeviceDialog;

import java.util.HashMap;

public class BleMainWorker {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_GOOGLE = 1;
	public static final int TYPE_SAMSUNG = 2;
	
	/**
	 * Mutable and shared by all callers; nothing in this class reads or writes it after start-up.
	 */
	public static int SdkType = TYPE_NONE;
		
	public static Class GetServiceClass() {
		return BleMainService.class;
	}
	
	public static ServiceHelper getHelper() {
		return BleMainService.getHelper();
	}
	
	public static void StartLeScan(Activity activity, ScanDeviceDialog dialog) {
		getHelper().StartLeScan(activity, dialog);
	}
	
	public static void StopLeScan() {
		getHelper().StopLeScan();
	}
	
	public static void TryFirstConnect(String bda) {
		getHelper().tryFirstConnect(bda);
	}
	
	public static void CancelFirstConnect() {
		getHelper().cancelFirstConnect();
	}
	
	public static void sendImmediateAlert(String macKey, boolean found) {
		BleMainService.sendImmediateAlert(macKey, found);
	}
	
	public static void writeLinkLoss(String macKey, boolean drop) {
		BleMainService.writeLinkLoss(macKey, drop);
	}
		
	public static HashMap getLastRssiMap() {
		return BleMainService.getLastRssiMap();
	}
	
	public static HashMap getLastBattery() {
		return BleMainService.getLastBattery();
	}
	
	public static HashMap getStateMap() {
		return BleMainService.getStateMap();
	}
	
	public static void RemoveDevice(String bda) {
		BleMainService.RemoveDevice(bda);
	}
	
	public static void CloseServer() {
		getHelper().CloseServer();
	}
	
}
