/*
 * Keeps per-device lost and distance times in two static maps loaded from the private preference
 * files "lostTime" and "distanceTime". Devices without an entry get fixed defaults. Constructing a
 * TimeSetting fills the static context and maps, replacing any earlier ones, and must happen
 * before any getter or setter is called. Setters update a map and its preference file together.
 */
package com.prirator.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * 設定を保存するクラス
 * 
 */
public class TimeSetting {
	
	private static int DEFAULT_LOST_TIME = 45000;
	private static int DEFAULT_DISTANCE_TIME = 45000;
	private static int noRssiTime = 40000;
	private static int batteryWaitTime = 90000;
	
	
	private static final String PREF_LOST_TIME = "lostTime";
	private static final String PREF_DISTANCE_TIME = "distanceTime";
	
	private static HashMap<String, Integer> lostTimeMap;
	private static HashMap<String, Integer> distanceTimeMap;
	private static Context mContext;


	/**
	 * Updates the in-memory map first, then writes the same key to the file named mapName and
	 * commits synchronously, so a later construction reloads the value.
	 */
	private static void saveEntry(HashMap<String, Integer> map, String mapName, String key, int numValue) {
		map.put(key, numValue);
		SharedPreferences.Editor editor = getEditor(mapName);
		editor.putInt(key, numValue);
		editor.commit();
	}

	private static SharedPreferences.Editor getEditor(String mapName) {
		SharedPreferences pre = mContext.getSharedPreferences(mapName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  pre.edit();
		return editor;
	}

	/**
	 * getAll returns every stored entry. saveEntry writes with putInt, so its entries come back as
	 * Integer.
	 */
	private static HashMap<String, Integer> getSavedMap(Context context, String mapName) {
		SharedPreferences prefs = context.getSharedPreferences(mapName, Context.MODE_PRIVATE);
		return (HashMap<String, Integer>) prefs.getAll();
	}

	public TimeSetting(Context context) {
		mContext = context;
		lostTimeMap = getSavedMap(context, PREF_LOST_TIME);
		distanceTimeMap = getSavedMap(context, PREF_DISTANCE_TIME);
	}
	
	public int getLostTime(String deviceAddress) {
		// An address with no saved entry gets 45000.
		return lostTimeMap.containsKey(deviceAddress)?lostTimeMap.get(deviceAddress):DEFAULT_LOST_TIME;
	}
	
	public void setLostTime(String deviceAddress,int bleAlertRingTime){
		saveEntry(lostTimeMap, PREF_LOST_TIME, deviceAddress, bleAlertRingTime);
	}

	public int getDistanceTime(String deviceAddress) {
		return distanceTimeMap.containsKey(deviceAddress)?distanceTimeMap.get(deviceAddress):DEFAULT_DISTANCE_TIME;
	}

	public void setDistanceTime(String deviceAddress, int bleDeviceDistance) {
		saveEntry(distanceTimeMap, PREF_DISTANCE_TIME, deviceAddress, bleDeviceDistance);
	}

	/**
	 * The lost time minus 5000, so the default 45000 gives 40000. getGetGpsTime uses the same
	 * offset.
	 */
	public int getRadarLostTime(String deviceAddress) {
		return getLostTime(deviceAddress) -5000;
	}

	public int getGetGpsTime(String deviceAddress) {
		return getLostTime(deviceAddress) -5000;
	}
	
	public int getNoRssiTime(){
		return noRssiTime;
	}

	public int getBatteryWaitTime() {
		return batteryWaitTime;
	}



}
