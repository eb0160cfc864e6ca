/*
 * Handles the phone side of a device reported lost, keyed by device address. getAndSaveGPS caches
 * a phone position in a per-address preferences file. startLostProcess records the lost time and
 * the cached position on the device record, can show an alarm dialog, and sends a lost e-mail. A
 * fix that arrives later is still written to the record if it lands within 10 seconds after the
 * recorded lost time, and is e-mailed when e-mail is on. Two static maps hold in-memory done flags
 * per address.
 */
package com.prirator.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bellalix.widget.FMLocation;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.widget.CustomDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FinderLostTool {
	/**
	 * Pattern for stored lost times. startLostProcess writes with the same pattern, which
	 * checkShouldSaveLocation needs in order to parse them back.
	 */
	public static final String LostDateFormat = "yyyy/MM/dd HH:mm:ss";
	public static final String LostDateShowFormat = "yyyy/MM/dd HH:mm";
	private static final String TAG = "FinderLostTool";
	public static final int GET_GPS_TIME = 10;
	
	/**
	 * Singleton: the first context passed to getInstance is kept for every later call.
	 */
	private static FinderLostTool instance = null;
	private Context mContext;
	
	/**
	 * 判斷是否已取得GPS Hashmap
	 */
	private static HashMap<String, Boolean> gpsDone = new HashMap<String, Boolean>();
	
	/**
	 * 判斷是否已進行遺失回報 Hashmap
	 */
	private static HashMap<String, Boolean> lostDone = new HashMap<String, Boolean>();
	
	
	public static FinderLostTool getInstance(Context context){
		if (instance == null) {
			instance = new FinderLostTool(context);
		}
		return instance;
	}
	
	private FinderLostTool(Context context){
		this.mContext = context;
	}
	
	/**
	 * 取得並暫存gps
	 */

	public void getAndSaveGPS(final String address){
		
		// The preference file name is the address with colons replaced, e.g. "AA:BB" becomes
		// "AA_BB". getLatLngFromStorage derives the same name.
		final String filename = address.replace(":", "_");
		SharedPreferences settings = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		

		// The listener stores the fix as strings, or clears the file when no fix came. It commits,
		// then checks whether the fix still counts for the lost record. If GPS could not be
		// started, the file is cleared so no stale position is read later.
		boolean isGPSDone = FMLocation.startGetGPSLocation(mContext, GET_GPS_TIME, null, new FMLocation.FMLocationListener(){

			@Override
			public void onLocationGet(Location loc) {
				ML.e(TAG, "onLocationGet! "+loc);
				if (loc == null) {
					editor.clear();
				}else{
					
					editor.putString("lat", ""+loc.getLatitude());
					editor.putString("lng", ""+loc.getLongitude());
					
				}
				editor.commit();
				
				//判斷是否要回傳
				checkShouldSaveLocation(address, loc);
				
			}});
		ML.e(TAG, "is GPS open: "+ isGPSDone);	
		
		if (!isGPSDone) {
			//如果GPS沒有開啟則直接取消
			editor.clear();
			editor.commit();
		}
		
	}
	
	/**
	 * 如果在10秒內取得Lost獲得的location資訊 則存至local端
	 * @param address
	 * @param mLocation
	 */
	private void checkShouldSaveLocation(String address, Location mLocation){
		// Only a non-null fix is considered. The device record for the address supplies the name,
		// the lost time and the e-mail setting.
		if (mLocation != null) {
			LatLng lostLatLng = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
			FinderDBTool dbHelper = FinderDBTool.getInstance(mContext);
			PriraTor priraTor = dbHelper.getRowFromAddress(address);
			String name =priraTor.getNAME();
			
			/* 取得遺失時間 */
			String lostTimeStr = priraTor.getLOST_TIME();
			Date current = new Date();
			
			//取得兩者差異
			
			SimpleDateFormat fmt = new SimpleDateFormat(LostDateFormat);
			try {
				Date lostTime = fmt.parse(lostTimeStr);
			
				// The fix counts only if it comes after the lost time and at most 10 000 ms later.
				// For example, lost at 12:00:00 with a fix at 12:00:07 gives 7000 and is kept,
				// while a fix at 12:00:12 gives 12000 and is ignored. An unparseable lost time
				// skips everything.
				long diff = current.getTime()-lostTime.getTime();
				if (0 < diff && diff <= 10 * 1000) { //在遺失時間之10秒內獲得的GPS則可以使用
					priraTor.writeLostLat(mContext,""+ lostLatLng.latitude);
					priraTor.writeLostLng(mContext,""+ lostLatLng.longitude);
					
					//如果要寄送EMail則先寄送EMail
					if (priraTor.getEMAIL_SEND().equals("on")) {
						sendEmailProcess(name, address, lostLatLng);
					}
				}
			} catch (ParseException e) {
			}
		}
		
	}
	
	/**
	 * Tinyfinder遺失時執行
	 * 
	 */
	public void startLostProcess(PriraTor finder){
		// When the phone alarm is enabled, the cached position picks which of two dialogs is
		// shown: 4 without a position, 3 with one.
		String name = finder.getNAME();
		String address = finder.getADDRESS();
		
		LatLng lostLatLng = getLatLngFromStorage(address);
		
		if(finder.showPhoneAlarm()){
			if (lostLatLng == null) {
				CustomDialog.showDialog(mContext, 4, name);
			}else{
				CustomDialog.showDialog(mContext, 3, name);
			}
		}
		
		/* 寫入遺失時間 */
		Date current = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String current_str = fmt.format(current);
		// checkShouldSaveLocation measures later fixes against this stored value.
		finder.writeLostTime(mContext,current_str);
		
		if (lostLatLng != null) {
			finder.writeLostLat(mContext,""+ lostLatLng.latitude);
			finder.writeLostLng(mContext,""+ lostLatLng.longitude);
		}
		
		//如果要寄送EMail則先寄送EMail
		if (finder.getEMAIL_SEND().equals("on")) {
			// The e-mail goes out even without a position, with lostLatLng null, and in that case
			// a failure is not retried.
			sendEmailProcess(name, address, lostLatLng);
		}
	}
	
	/**
	 * 寄送遺失email, 失敗且有位置資訊時10秒後重試
	 * @param name : 遺失物名稱
	 * @param address : MAC
	 * @param lostLatLng
	 */
	private void sendEmailProcess(final String name,final String address, final LatLng lostLatLng){
		
		// Each attempt is an asynchronous request; success is only logged.
		ServerAPI.sendEmailApi(mContext, name, address, lostLatLng, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				ML.e(TAG, "onSuccess! "+ response);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				ML.e(TAG, "onFailure! "+ e +"," + response);
				// Retries happen only when a position exists. Each failure schedules another
				// attempt 10 s later on a new one-shot Timer, with no retry limit.
				if (lostLatLng != null) {
					final Timer t = new Timer();  
					t.schedule(new TimerTask() {  
					    @Override  
					    public void run() {
					    	t.cancel();
					    	sendEmailProcess(name, address, lostLatLng);
					    }  
					},  10*1000); 
					
				}
			}
		});
		
	}
	
	/**
	 * 向local端取得lostLatLng資訊
	 * @param address MAC
	 * @return LatLng of lost position
	 */
	private LatLng getLatLngFromStorage(String address){
		// A missing key returns the default, which fails to parse. So a file that was never
		// written or was cleared gives null, as does any non-numeric value.
		final String filename = address.replace(":", "_");
		
		SharedPreferences settings = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
		
		String lat_str = settings.getString("lat", "");
		String lng_str = settings.getString("lng", "");
		
		LatLng lostGPS = null;
		try {
			double lat = Double.parseDouble(lat_str);
			double lng = Double.parseDouble(lng_str);
			lostGPS = new LatLng(lat, lng);
		} catch (NumberFormatException e) {
			lostGPS = null;
		}
		
		return lostGPS;
	}
	
	
	/**
	 * Gps是否完成取得作業
	 * @param address
	 * @return
	 */
	public static boolean isGPSDone(String address){
		// The flags live only in memory and are shared by all instances; an address that was never
		// set reads as false.
		if (gpsDone.containsKey(address)) {
			return gpsDone.get(address).booleanValue();
		}
		return false;
	}
	
	public static void setGpsDone(String address, boolean done){
		gpsDone.put(address, done);
	}
	
	/**
	 * 遺失回報是否已完成
	 * @param address
	 * @return
	 */
	public static boolean isLostDone(String address){
		if (lostDone.containsKey(address)) {
			return lostDone.get(address).booleanValue();
		}
		return false;
	}
	
	public static void setLostDone(String address, boolean done){
		lostDone.put(address, done);
	}
	
}
