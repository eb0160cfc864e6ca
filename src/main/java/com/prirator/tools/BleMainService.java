/*
 * Runs as a foreground Android service that keeps the Bluetooth LE finder tags listed in the
 * finder database connected, and raises alerts when a tag drifts out of range or stays lost. A
 * one-second loop in mRunnable walks every database row. Per address, it tears a disabled link
 * down, serves a ready one (RSSI, distance alerts, link-loss and battery reads) or advances its
 * reconnect clock, which drives scanning, GPS capture and the lost process. A second loop,
 * mScanRunnable, turns background scanning on and off from the scan states the first loop leaves.
 * Per-address state lives in static maps shared with the static methods other classes call,
 * several mirrored into private preference files so they survive a process restart, so onCreate
 * must run before those methods. Broadcast receivers react to adapter shutdown and to bond
 * changes, keeping concurrent links within the device's bond limit.
 */
package com.prirator.tools;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.prirator.app.CameraActivity;
import com.prirator.app.EntryActivity;
import com.prirator.app.MyApplication;
import com.prirator.app.R;
import com.prirator.data.FinderDBObserver;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.widget.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class BleMainService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	static final String TAG = "BleMainService";

	public static final String ACTION_STATE = "com.prirator.ACTION_STATE";	
	public static final String ACTION_READ_BATTERY = "com.prirator.ACTION_READ_BATTERY";
	public static final String ACTION_LOOKFOR = "com.prirator.ACTION_READ_LOOKFOR";	
	public static final String ACTION_REFRESH = "com.prirator.ACTION_REFRESH";
	public static final String EXTRA_DATA_INT = "com.prirator.EXTRA_DATA_INT";
	public static final String EXTRA_DATA_STRING = "com.prirator.EXTRA_DATA_STRING";
	public static final String DEBUG_RSSI_MSG = "com.prirator.DEBUG_RSSI_MSG";
	
	/**
	 * Link states published through ACTION_STATE; sendStateBroacast picks among the first four
	 * from the reconnect clock, and TF_DISCONNECT_SELF marks a link the user switched off.
	 */
	public static final int TF_DISCONNECTED = 0;
	public static final int TF_CONNECTING = 1;
	public static final int TF_CONNECTED = 2;	
	public static final int TF_TRY_CONNECTING = 3;
	public static final int TF_DISCONNECT_SELF = 4;
	
	/**
	 * Per-address scan states: SCAN_OUT asks mScanRunnable to scan, SCAN_IN lets reconnectProcess
	 * run its retry cycle, and SCAN_NONE is the idle state, restored whenever a link is ready or
	 * disabled.
	 */
	public static final int SCAN_NONE = 0;
	public static final int SCAN_OUT = 1;
	public static final int SCAN_IN = 2;
	
	//--- Preference Keys ---//
	public static final String PREF_CONNECT_TIME = "BleConnectTime";
	public static final String PREF_DISTANCE_TIME = "BleDistanceTime";
	public static final String PREF_RSSI = "BleRssi";
	public static final String PREF_BATTERY = "BleBattery";
	public static final String PREF_LINK_ENABLE = "LinkEnable";

	public static final int ONGOING_NOTIFICATION = 999;
	/**
	 * Period of mRunnable in ms; every per-address clock in this class grows by exactly this much
	 * per pass, which the exact-equality checks in reconnectProcess and readyStateProcess rely on.
	 */
	public static final int TaskDelayTime = 1000;
	/**
	 * Scanning runs for SCAN_INTERVAL (1 s) and then pauses for ScanDelayTime (5 s), so an active
	 * scan covers 1 s of every 6 s.
	 */
	private static final int ScanDelayTime = 5000;
	private static final int SCAN_INTERVAL = 1000;	
	private static final int MSG_CLOSE_ALL = 21;
	private static final int REBOND_TIME = 10*1000;
	private static final int WAIT_AUTO_CONNECT_TIME = 5*1000;	
	/**
	 * Ten minutes: a tag lost longer than this shows the reconnect dialog when it returns, and
	 * setTimeInSaveRange holds parked clocks near this value.
	 */
	private static final int RECONNECT_ALERT_TIME = 10*60*1000;
	private static final int FAKE_BATTERY_LEVEL = 100;	
	/**
	 * Chosen in onCreate from BleMainWorker.SdkType; the scan, add, bond-notify and battery calls
	 * in this class all go through it.
	 */
	protected static ServiceHelper mHelper = null;
	
	static Context mContext;
	private TimeSetting timeSetting;
	
	static LocationClient mLocationClient;
	static FinderDBTool mFinderDBTool;
	/**
	 * Tool per address. RemoveFromMap keeps the key with a null value, so containsKey still
	 * reports the address as known to the bond receiver while get returns null to the loop.
	 */
	static HashMap<String, IBleConnectTool> mBleConnectMap = new HashMap<String, IBleConnectTool>();
	/**
	 * Milliseconds since the link was last ready, restored from preferences; 0 while connected.
	 */
	static HashMap<String, Integer> mBleConnectTime = new HashMap<String, Integer>();//剩餘連線時間
	static HashMap<String, Integer> mBleDistanceTime = new HashMap<String, Integer>();//剩餘距離提醒時間
	static HashMap<String, Integer> mBleRssi = new HashMap<String, Integer>();//信賴強度
	static HashMap<String, Integer> mBleBattery = new HashMap<String, Integer>();//電池
	static HashMap<String, Boolean> mLinkEnable = new HashMap<String, Boolean>();
	static HashMap<String, Integer> mBleNoRssiTime = new HashMap<String, Integer>();//無信號
	static HashMap<String, Integer> mBleState = new HashMap<String, Integer>();//狀態
	/**
	 * -1 once marked bonded by SetDeviceBond(true); otherwise a counter readyStateProcess uses to
	 * re-read link loss.
	 */
	static HashMap<String, Integer> mBleBondTime = new HashMap<String, Integer>();//是否配對
	static HashMap<String, Integer> mScanState = new HashMap<String, Integer>();
	static HashMap<String, Integer> mScanTime = new HashMap<String, Integer>();//剩餘重連時間
	/**
	 * Database addresses in row order, rebuilt by setTFOrderFromDB; the position in this list
	 * decides which tags keep their link when the bond limit is reached.
	 */
	static ArrayList<String> mTFList = new ArrayList<String>();
	/**
	 * Addresses listed here skip the scan cycle in reconnectProcess until a bond chain ends and
	 * the list is cleared.
	 */
	static ArrayList<String> mTempDisconnectList = new ArrayList<String>();//同時連線數量過多後清除的連線，等待回連的Address	
	/**
	 * Read by mScanRunnable; only setShouldScan changes it, resetting scanTimer at the same time.
	 */
	private boolean shouldScan = false;
	private int scanTimer = 0;

	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		timeSetting = MyApplication.getTimeSetting();

		
		// SdkType must be TYPE_GOOGLE or TYPE_SAMSUNG before the service starts; any other value
		// leaves mHelper unset here.
		if (BleMainWorker.SdkType == BleMainWorker.TYPE_GOOGLE)
			mHelper = new BleConnectHelper(this);
		else if (BleMainWorker.SdkType == BleMainWorker.TYPE_SAMSUNG)
			mHelper = new SamConnectHelper(this);
		mHelper.onCreate();
		mHelper.initCallback();
		
		//--- Load saved Maps ---//
		mBleConnectTime = getSavedMap(PREF_CONNECT_TIME);
		mBleDistanceTime = getSavedMap(PREF_DISTANCE_TIME);
		mBleRssi = getSavedMap(PREF_RSSI);
		mBleBattery = getSavedMap(PREF_BATTERY);
		mLinkEnable = getSavedMapBoolean(PREF_LINK_ENABLE);
		
		mFinderDBTool = FinderDBTool.getInstance(this);
		mFinderDBTool.addObserver(BleMainService.class.getSimpleName(), new DBObserver());
		// Builds mTFList before the first pass so bond-limit handling has an order from the start.
		setTFOrderFromDB();

		// mRunnable starts at once and reschedules itself each second; scanning first runs after 5
		// s, by which time several passes have set scan states.
		mHandler.post(mRunnable);
		mScanHandler.postDelayed(mScanRunnable, ScanDelayTime);
		
		registerReceiver(mGattUpdateReceiver, new IntentFilter(ACTION_LOOKFOR));
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBluetoothReceiver, filter);

		//--- Location Service ---//
		mLocationClient = new LocationClient(this, this, this);
		mLocationClient.connect();
	}
	
	/** In case of Process Restart **/
	@SuppressWarnings("unchecked")
	private HashMap<String, Integer> getSavedMap(String mapName) {
		// Each preference file holds a single value type, written in this class only by the
		// matching saveEntry, so the unchecked cast of getAll matches its contents.
		SharedPreferences prefs = getSharedPreferences(mapName, Context.MODE_PRIVATE);		
		return (HashMap<String, Integer>) prefs.getAll();
	}
	
	@SuppressWarnings("unchecked")
	private HashMap<String, Boolean> getSavedMapBoolean(String mapName) {
		SharedPreferences prefs = getSharedPreferences(mapName, Context.MODE_PRIVATE);
		return (HashMap<String, Boolean>) prefs.getAll();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Promotes the service to foreground with a notification whose tap opens EntryActivity
		// with the EXTRAS_FROM extra set.
		String msg = getString(R.string.app_is_running);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(getString(R.string.app_name))
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		        .setContentText(msg)
		        .setAutoCancel(true);

		Intent mIntent = new Intent(this, EntryActivity.class);
		mIntent.putExtra("EXTRAS_FROM", true);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 
				0, 
				mIntent, 
				0);
		mBuilder.setContentIntent(contentIntent);
		startForeground(ONGOING_NOTIFICATION, mBuilder.build());

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Closes every link first, which gives each address a lost-level clock and broadcasts
	 * TF_DISCONNECTED, then unschedules both loops and unregisters the receivers.
	 */
	public void onDestroy() {
		closeAllConnection();
		BleMainWorker.CloseServer();
		mHandler.removeCallbacks(mRunnable);
		mScanHandler.removeCallbacks(mScanRunnable);
		mLocationClient.disconnect();
		mFinderDBTool.deleteObserver(BleMainService.class.getSimpleName());
		unregisterReceiver(mGattUpdateReceiver);
		unregisterReceiver(mBluetoothReceiver);
		this.stopForeground(true);
		super.onDestroy();
		
		mHelper.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Created on the service's main thread; it carries mRunnable, the staggered RSSI reads, the
	 * bond chain and MSG_CLOSE_ALL, which stops the service.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLOSE_ALL:
				stopSelf();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	// 定時檢查清單內的 Finder！
	private Handler mScanHandler = new Handler();
	/**
	 * One pass per second over every database row. A missing tool with the link enabled, or a tool
	 * that is not ready, advances the reconnect clock; a disabled link is torn down and reported
	 * as TF_DISCONNECT_SELF; a ready tool goes to readyStateProcess with its row index so RSSI
	 * reads are staggered.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			ArrayList<PriraTor> mDataList = mFinderDBTool.getAllData();
			int iFinder = 0;
			int nFinder = mDataList.size();
			for(PriraTor priraTor : mDataList) {
				String address = priraTor.getADDRESS();
				IBleConnectTool tool = mBleConnectMap.get(address);

				if (tool == null) {
					if (getLinkEnable(address)) {
						reconnectProcess(address);
					}
				} else {
					// Teardown also zeroes the clock and clears the GPS and lost flags, so
					// re-enabling the link starts from a fresh clock.
					if (getLinkEnable(address) == false) {
						tool.disconnect();
						tool.removeBond(address);
						tool.close();	
						RemoveFromMap(address);
						mScanState.put(address, SCAN_NONE);
						mScanTime.put(address, 0);
						writeConnectTime(address, 0);
						FinderLostTool.setGpsDone(address, false);
						FinderLostTool.setLostDone(address, false);
						mBleState.put(address, TF_DISCONNECT_SELF);
						
						Intent intent = new Intent(BleMainService.ACTION_STATE);
						intent.putExtra(BleMainService.EXTRA_DATA_STRING, address);
						intent.putExtra(BleMainService.EXTRA_DATA_INT, TF_DISCONNECT_SELF);
						mContext.sendBroadcast(intent);
						
						clearRssi(address);
					}
					else if (tool.getConnectState() == IBleConnectTool.STATE_READY) {
						readyStateProcess(address, nFinder, iFinder);
					} else {
						reconnectProcess(address);
					}
				}
				iFinder++;
			}
			
			// Scanning stays on while at least one address is in SCAN_OUT.
			boolean scan = false;
			for(String address : mScanState.keySet()) {				
				if (mScanState.get(address) == SCAN_OUT) {
					scan = true;
					break;
				}
			}
			setShouldScan(scan);

			// Sends ACTION_REFRESH on wall-clock seconds divisible by the configured frequency,
			// e.g. every 5 s with a frequency of 5.
			if((System.currentTimeMillis() / 1000) % MyApplication.getFrequency() == 0) {
				Intent intent = new Intent(ACTION_REFRESH);
				mContext.sendBroadcast(intent);
			}

			mHandler.postDelayed(mRunnable, TaskDelayTime);
		}
	};
	
	/**
	 * Advances one address's reconnect clock and acts on thresholds. The clock triggers a single
	 * GPS capture and a single lost process, each guarded by its FinderLostTool flag. Parked
	 * addresses only keep their clock in range; others move from SCAN_NONE to SCAN_OUT and, once
	 * in SCAN_IN, run a 10-second retry cycle. The new clock is saved, turned into a state
	 * broadcast, and the stale RSSI is dropped.
	 */
	private void reconnectProcess(String address) {
		boolean passConnect = mTempDisconnectList.contains(address);
		IBleConnectTool tool = mBleConnectMap.get(address);
		PriraTor priraTor = mFinderDBTool.getRowFromAddress(address);
		
		int time = 0;
		if (mBleConnectTime.containsKey(address))
			time = mBleConnectTime.get(address);

		if (FinderLostTool.isGPSDone(address) == false && time >= timeSetting.getGetGpsTime(address)) {
			FinderLostTool.getInstance(mContext).getAndSaveGPS(address);
			FinderLostTool.setGpsDone(address, true);
		}

		if (FinderLostTool.isLostDone(address) == false && time >= timeSetting.getLostTime(address)) {
			FinderLostTool.getInstance(mContext).startLostProcess(priraTor);
			FinderLostTool.setLostDone(address, true);
		}

		// A zero clock, left by readyStateProcess or addDevice, closes the tool and nulls its
		// entry before any retry.
		if (time == 0 && tool != null) {
			tool.close();
			RemoveFromMap(address);
		}

		int scanState = SCAN_NONE;
		if (mScanState.containsKey(address))
			scanState = mScanState.get(address);

		if (passConnect) {
			//Have been waiting another TF's connect/disconnect process.
			time = setTimeInSaveRange(time);			
		} else if (scanState == SCAN_NONE) {
			mScanState.put(address, SCAN_OUT);
		} else if (scanState == SCAN_IN) {
			// Retry cycle keyed on the clock: with scanTime 0 the device is handed to the helper
			// and scanTime marks the start; 5 s later the tool is queued to connect again; at 10 s
			// an errored tool is rebuilt. E.g. start at 7000: retry at 12000, rebuild check at
			// 17000, where scanTime moves to 17000 and the cycle repeats.
			int scanTime = 0;
			if (mScanTime.containsKey(address))
				scanTime = mScanTime.get(address);

			if (scanTime == 0) {
				if (tool == null) {
					ML.e(TAG, "掃到加入連線清單");
					mHelper.add(address);
				}
				scanTime = time;
			} else if (time - scanTime == 5000) {
				if (tool != null) {
					ML.e(TAG, "[5 sec] 再連一次");
					tool.addtoConnectList(address);
				}
			} else if (time - scanTime == 10000) {
				if (tool != null && tool.getConnectState() == IBleConnectTool.STATE_ERROR) {
					ML.e(TAG, "[10 sec] close再重new");
					tool.close();
					RemoveFromMap(address);
					mHelper.add(address);
				}
				// When the cycle began past the lost time, the clock is pulled back to scanTime
				// instead, so it swings between scanTime and scanTime + 10000 and never climbs
				// further.
				if (scanTime > timeSetting.getLostTime(address)) {
					time = scanTime;
				} else {
					scanTime = time;
				}
			}

			mScanTime.put(address, scanTime);
		} else {
			time = setTimeInSaveRange(time);
		}
		
		// The saved value is one tick ahead, so the next pass reads the advanced clock while this
		// broadcast uses the current one.
		writeConnectTime(address, time + TaskDelayTime);
		sendStateBroacast(address, time);
		clearRssi(address);
	}

	/**
	 * Holds a parked clock near ten minutes: at 610000 or more it drops to 600000, so with the
	 * tick added it cycles between 601000 and 610000.
	 */
	private int setTimeInSaveRange(int time) {
		if(time >= RECONNECT_ALERT_TIME + 10*1000) {
			time = RECONNECT_ALERT_TIME;
		}
		return time;
	}

	/**
	 * Handles a connected tag each pass: marks it connected, clears its scan state and reconnect
	 * clock, and runs the periodic RSSI, distance, link-loss and battery work.
	 */
	private void readyStateProcess(String address, int nFinder, int iFinder) {
		final IBleConnectTool tool = mBleConnectMap.get(address);
		mBleState.put(address, TF_CONNECTED);
		mScanState.put(address, SCAN_NONE);
		mScanTime.put(address, 0);

		int time = 0;
		if (mBleConnectTime.containsKey(address))
			time = mBleConnectTime.get(address);

		PriraTor priraTor = mFinderDBTool.getRowFromAddress(address);

		// Shows the reconnect dialog after more than ten minutes lost, then turns the row's alarm
		// off so it does not repeat.
		if(time > RECONNECT_ALERT_TIME && priraTor.showReconnectAlarm() == true) {
			CustomDialog.showReconnectDialog(mContext, priraTor.getNAME());
			priraTor.writeReconnectAlarm(mContext, "off");
		}

		//分散查詢RSSI時間
		int delayReadRssi = (nFinder == 0) ? 0 : (1000 / nFinder) * iFinder;
		ML.v(TAG, "XDDD schedule read rssi: " + iFinder + "\t" + delayReadRssi);
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				tool.readRemoteRssi();
			}
		}, delayReadRssi);

		writeConnectTime(address, 0);
		FinderLostTool.setGpsDone(address, false);
		FinderLostTool.setLostDone(address, false);
		showDistanceAlert(address);

		int bondTime = 0;
		if(mBleBondTime.containsKey(address)) {
			bondTime = mBleBondTime.get(address);
		}

		// The counter climbs 1000 per pass; at 10000 link loss is read and it restarts, so an
		// unbonded tag is re-read about every 10 passes, while -1 stops the counter.
		if (bondTime == REBOND_TIME) {
			ML.e(TAG, "每10秒讀LinkLoss");
			BleMainService.readLinkLoss(address);
			bondTime = 0;
		}

		if (bondTime != -1) {// -1 表已配對成功
			mBleBondTime.put(address, bondTime + TaskDelayTime);			
		}
		
		// Reads the battery on the single pass where whole seconds since discovery equal the wait
		// in seconds plus one; with a 5000 ms wait that is second 6.
		if((System.currentTimeMillis() - tool.getLastDiscoverTime()) / 1000 == timeSetting.getBatteryWaitTime() / 1000 + 1) {
			ML.v(TAG, "refresh BatteryLevel!!");
			tool.readBatteryLevel();
		}
	}

	/**
	 * Two-phase cycle while scanning is wanted: start a scan, stop it 1 s later, wait 5 s, repeat.
	 * When not wanted it keeps scanning stopped and rechecks every 5 s.
	 */
	private Runnable mScanRunnable = new Runnable() {
		public void run() {			
			if (shouldScan) {
				if(scanTimer == 0) {
					mHelper.startBgScan();
					scanTimer += SCAN_INTERVAL;
					mScanHandler.postDelayed(mScanRunnable, SCAN_INTERVAL);
				}
				else if(scanTimer == SCAN_INTERVAL) {
					mHelper.stopBgScan();
					scanTimer = 0;
					mScanHandler.postDelayed(mScanRunnable, ScanDelayTime);
				}
			}
			else {
				mHelper.stopBgScan();
				mScanHandler.postDelayed(mScanRunnable, ScanDelayTime);
			}
		}
	};
	
	/**
	 * Only a real change resets scanTimer, so the next run begins with a start phase; repeated
	 * calls with the same value leave the cycle alone.
	 */
	private void setShouldScan(boolean scan) {
		if (shouldScan != scan) {
			shouldScan = scan;
			scanTimer = 0;
		}
	}

	/**
	 * Runs on each ready pass. A no-RSSI counter climbs to the configured no-RSSI time and
	 * restarts. RSSI is then checked against the row's distance setting: 1, 2 and 3 pick the near,
	 * mid and far thresholds, and 0 disables alerts. Out-of-range time accumulates per pass; on
	 * reaching the distance time the dialog shows, the tag may sound, and the counter restarts.
	 */
	private void showDistanceAlert(String address) {
		// A missing reading counts as 0.
		int rssi = 0;
		if (mBleRssi.containsKey(address)) {
			rssi = mBleRssi.get(address);
		}
		
		if (rssi == 0) {
			int noRssiTime = 0;
			if (mBleNoRssiTime.containsKey(address)) {
				noRssiTime = mBleNoRssiTime.get(address);
			}

			if (noRssiTime == timeSetting.getNoRssiTime()) {
				mBleNoRssiTime.put(address, 0);
			} else if (noRssiTime < timeSetting.getNoRssiTime()){
				mBleNoRssiTime.put(address, noRssiTime + TaskDelayTime);
			}
		} else {
			mBleNoRssiTime.put(address, 0);
		}

		PriraTor priraTor = mFinderDBTool.getRowFromAddress(address);
		String name = priraTor.getNAME();
		String distance = priraTor.getDISTANCE();
		int type = 0;
		// A non-numeric setting keeps type 0 and returns below without touching the distance
		// clock.
		try {
			type = Integer.parseInt(distance);
		} catch(NumberFormatException e) {
			
		}
		
		int time = 0;
		if (mBleDistanceTime.containsKey(address)) {
			time = mBleDistanceTime.get(address);
		}
		
		boolean outofrange = false;
		// Values outside 0 to 3 leave outofrange false, which resets the distance clock.
		switch(type) {
		case 1:
			if(rssi < TinyFormula.RSSI_NEAR)
				outofrange = true;
			break;
		case 2:
			if(rssi < TinyFormula.RSSI_MID)
				outofrange = true;
			break;
		case 3:
			if(rssi < TinyFormula.RSSI_FAR)
				outofrange = true;
			break;
		case 0:
			return; // 不提醒
		}
		
		if (outofrange) {
			if(time >= timeSetting.getDistanceTime(address)) {
				CustomDialog.showOutOfRangeDialog(mContext, name);
				if (priraTor.showTinyAlarm()) {
					IBleConnectTool tool = mBleConnectMap.get(address);
					// 0x02 is the same alert level sendImmediateAlert(address, true) sends.
					tool.sendImmediateAlert(new byte[]{0x02});
				}
				writeDistanceTime(address, 0);
			} else {
				writeDistanceTime(address, time + TaskDelayTime);
			}
		} else {
			writeDistanceTime(address, 0);
		}
	}
	
	/**
	 * Rebuilds the tag order whenever rows are inserted or deleted, keeping mTFList in database
	 * order.
	 */
	private class DBObserver extends FinderDBObserver {
		@Override
		public void onDataInsert() {
			ML.e(TAG, "onDataInsert!");
			setTFOrderFromDB();
		}

		@Override
		public void onDataDelete() {
			ML.e(TAG, "onDataDelete!");
			setTFOrderFromDB();
		}
	}

	/**
	 * On ACTION_LOOKFOR: if the camera screen is open, a photo broadcast is sent in place of the
	 * look-for dialog.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_LOOKFOR.equals(action)) {
				if (CameraActivity.isCameraOpened == true) {
					Intent newIntent = new Intent("com.prirator.ACTION_TAKE_PHOTO");
					sendBroadcast(newIntent);
				} else {
					String name = intent.getStringExtra(EXTRA_DATA_STRING);
					CustomDialog.showLookforDialog(mContext,name);
				}
			}
		}
	};
	
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				final Message msg = new Message();
				switch (state) {				
				case BluetoothAdapter.STATE_OFF:
					ML.e(TAG, "藍牙關閉！");
					break;
				case BluetoothAdapter.STATE_ON:
					ML.e(TAG, "藍牙開啟！");					
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					ML.e(TAG, "藍牙關閉中...");
					// Only when tags exist: the dialog's action sends MSG_CLOSE_ALL, which stops
					// the service and so closes every link.
					if(mFinderDBTool.getDataCount() > 0) {
						CustomDialog.showBluetoothCloseDialog(mContext, new Runnable() {
							public void run() {
								msg.what = MSG_CLOSE_ALL;
								mHandler.sendMessage(msg);
							}
						});
					}					
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					ML.e(TAG, "藍牙開啟中...");
					break;
				}
			}
			else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String address = device.getAddress();
				 
				int bondState = device.getBondState();

				mHelper.notifyBondStateChange(address, bondState);				

				ML.e(TAG, Constant.getShortAddressName(address) + " Bond_State_Changed: " + bondState);

				if (mBleConnectMap.containsKey(address)) //已連線過的TF
				{
					if (bondState == BluetoothDevice.BOND_BONDED) {
						final IBleConnectTool tool = mBleConnectMap.get(address);						
						if (tool != null) {
							tool.readLinkLoss();							
							// Resets the bond counter to 0, so readyStateProcess resumes its
							// periodic link-loss reads.
							SetDeviceBond(address, false);
						}

						// A non-empty parked list means this bond is part of a limit-driven chain,
						// so the user is told it finished.
						if (mTempDisconnectList.size() > 0) {
							PriraTor priraTor = mFinderDBTool.getRowFromAddress(address);
							String msg = getString(R.string.bond_complete, priraTor.getNAME());
							Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
						}

						// 3 s after a bond completes, the next waiting bond is started. When none
						// is left, or the address has no tool to start it with, the parked
						// addresses are released so reconnectProcess treats them normally again.
						mHandler.postDelayed(new Runnable(){

						 	public void run() {							
						 		boolean status = tool != null && tool.bondNextIfNeeded();

						 		ML.e(TAG, "3秒後繼續配對: " + status);
						 		
						 		if (status == false) {
						 			ML.e(TAG, "全部連回來");
						 			mTempDisconnectList.clear();
						 		}
						 	}
						 }, 3000);

					}
				}
				else {
					// An address not in the map bonding triggers the bond limit. The tag at index
					// limit-1 in database order is queued for bonding, and every tag after it is
					// disconnected and parked. E.g. a limit of 3 and 5 tags: index 2 is bonded,
					// indexes 3 and 4 parked. With fewer tags than the limit nothing happens.
					int n = DeviceInfo.getBondLimit() - 1;
					if (n >= 0 && n < mTFList.size()) {
						String deviceAddress = mTFList.get(n);

						IBleConnectTool tool = mBleConnectMap.get(deviceAddress);
						if (tool != null && tool.isDeviceBond(deviceAddress) == false) {
							PriraTor priraTor = mFinderDBTool.getRowFromAddress(deviceAddress);
							String msg = getString(R.string.waiting_for_bond, priraTor.getNAME());
							Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

							// Disconnect the rest
							for(int i = n + 1; i < mTFList.size(); i++) {
								String addressTemp = mTFList.get(i);								
								IBleConnectTool toolTemp = mBleConnectMap.get(addressTemp);
								if (toolTemp != null) toolTemp.disconnect();

								// No duplicates, so one clear at the end of the chain releases
								// each address.
								if (mTempDisconnectList.contains(addressTemp) == false) {
									mTempDisconnectList.add(addressTemp);
								}
							}

							tool.addtoBondList(deviceAddress);
						}
					}
				}				
			}
		}
	};	
	
	/**
	 * Registers a tool and restarts the address's clock; an address without a database row gets a
	 * default row, and the device info is sent to the server. Needs onCreate to have run.
	 */
	public static boolean addDevice(String address, IBleConnectTool bleConnectTool) {
		writeConnectTime(address,0);
		mBleConnectMap.put(address,bleConnectTool);			
		
		if(mFinderDBTool.getRowFromAddress(address) == null) {
			mFinderDBTool.insertPriraTor(PriraTor.getDefaultTiny(address));
			ServerAPI.sendDeviceInfoApi(mContext);
		}
		
		return true;
	}
	
	/**
	 * true stores -1 (bonded, no re-reads); false stores 0, restarting the link-loss counter.
	 */
	public static void SetDeviceBond(String address, boolean bond) {
		if (bond) {
			mBleBondTime.put(address, -1);
		} else {
			mBleBondTime.put(address, 0);
		}
	}
	
	/**
	 * True unless the address is marked bonded; an unknown address counts as 0 and so needs a
	 * read.
	 */
	public static boolean NeedReadLLS(String address) {
		int time = 0;
		if(mBleBondTime.containsKey(address)) {
			time = mBleBondTime.get(address);
		}
		return (time != -1);
	}

	/**
	 * Sends level 0x02 for on and 0x00 for off; does nothing when the address has no tool.
	 */
	public static void sendImmediateAlert(String address, boolean on){
		IBleConnectTool tool = mBleConnectMap.get(address);
		if (tool != null) {
			tool.sendImmediateAlert(on ? new byte[] {0x02} : new byte[]{0x00});
		}
	}

	/**
	 * Same byte values as sendImmediateAlert, written to the link-loss setting.
	 */
	public static void writeLinkLoss(String address, boolean on) {
		IBleConnectTool tool = mBleConnectMap.get(address);
		if (tool != null) {
			tool.writeLinkLoss(on ? new byte[]{02} : new byte[]{00});
		}
	}
	
	public static void readLinkLoss(String address) {
		IBleConnectTool tool = mBleConnectMap.get(address);
		if (tool != null) {
			tool.readLinkLoss();
		}
	}

	/**
	 * Forgets a tag completely: unlike RemoveFromMap the key is dropped, the tool is pulled from
	 * the connect and bond lists, unbonded and closed, and every saved and in-memory value for the
	 * address is removed.
	 */
	public static void RemoveDevice(String address) {
		IBleConnectTool tool = mBleConnectMap.remove(address);		
		if (tool != null) {			
			tool.removeFromConnectList();
			tool.removeFromBondList();
			tool.disconnect();
			tool.removeBond(address);
			tool.close();
		}
		clearConnectTime(address);
		clearDistanceTime(address);
		clearRssi(address);
		clearBattery(address);
		clearLinkEnable(address);
		mBleNoRssiTime.remove(address);
		mBleState.remove(address);
		mBleBondTime.remove(address);
		
		mScanState.remove(address);
		mScanTime.remove(address);
	}

	/**
	 * Keeps the key but nulls the tool; an address not yet in the map is not added.
	 */
	public static void RemoveFromMap(String address) {
		if (mBleConnectMap.containsKey(address)) {
			mBleConnectMap.put(address, null);
		}
	}	

	/**
	 * Closes every tool and pushes each clock past its lost time, so the broadcast state is
	 * TF_DISCONNECTED and a restarted process loads clocks already past it. With a lost time of
	 * 60000, the broadcast uses 61000 and 62000 is saved.
	 */
	void closeAllConnection() {

		int time;
		ArrayList<String> addressArray = new ArrayList<String>();
		for(String address: mBleConnectMap.keySet()) {
			addressArray.add(address);
			IBleConnectTool tool = mBleConnectMap.get(address);
			// RemoveFromMap leaves null entries in the map
			if (tool != null) {
				tool.close();
			}
			time = timeSetting.getLostTime(address) + TaskDelayTime;
			writeConnectTime(address, time + TaskDelayTime);
			sendStateBroacast(address, time);
			clearRssi(address);
		}
		mBleConnectMap.clear();
	}

	/**
	 * Cleared first, so deleted rows drop out of the order.
	 */
	static void setTFOrderFromDB() {
		mTFList.clear();
		ArrayList<PriraTor> dataList = mFinderDBTool
				.getAllData();
		for (PriraTor priraTor : dataList) {
			String address = priraTor.getADDRESS();			
			mTFList.add(address);
		}
	}

	/**
	 * Returns the live list, which changes whenever the database does.
	 */
	public static ArrayList<String> getTFOrder() {
		return mTFList;
	}

	/**
	 * Each write updates the static map and commits the same key to that map's preference file
	 * synchronously.
	 */
	static void writeConnectTime(String address, int time) {
		saveEntry(mBleConnectTime, PREF_CONNECT_TIME, address, time);
	}
	
	static void writeDistanceTime(String address, int time) {
		saveEntry(mBleDistanceTime, PREF_DISTANCE_TIME, address, time);
	}
	
	static void writeRssi(String address, int rssi) {
		saveEntry(mBleRssi, PREF_RSSI, address, rssi);
	}
	
	static void writeBattery(String address, int battery) {
		saveEntry(mBleBattery, PREF_BATTERY, address, battery);
	}
	
	public static void writeLinkEnable(String address, boolean enable) {
		saveEntry(mLinkEnable, PREF_LINK_ENABLE, address, enable);
	}
	
	private static void saveEntry(HashMap<String, Integer> map, String mapName, String address, int battery) {
		map.put(address, battery);
		SharedPreferences.Editor editor = getEditor(mapName);
		editor.putInt(address, battery);
		editor.commit();
	}
	
	public static void saveEntry(HashMap<String, Boolean> map, String mapName, String address, boolean value) {
		map.put(address, value);
		SharedPreferences.Editor editor = getEditor(mapName);
		editor.putBoolean(address, value);
		editor.commit();
	}
	
	private static void clearConnectTime(String address) {
		removeSavedEntry(mBleConnectTime, PREF_CONNECT_TIME, address);
	}
	
	private static void clearDistanceTime(String address) {
		removeSavedEntry(mBleDistanceTime, PREF_DISTANCE_TIME, address);
	}
	
	protected static void clearRssi(String address) {
		removeSavedEntry(mBleRssi, PREF_RSSI, address);
	}
	
	private static void clearBattery(String address) {
		removeSavedEntry(mBleBattery, PREF_BATTERY, address);
	}
	
	private static void clearLinkEnable(String address) {
		removeSavedEntryBoolean(mLinkEnable, PREF_LINK_ENABLE, address);
	}
	
	private static void removeSavedEntry(HashMap<String, Integer> map, String mapName, String address) {
		map.remove(address);
		SharedPreferences.Editor editor = getEditor(mapName);
		editor.remove(address);
		editor.commit();
	}
	
	private static void removeSavedEntryBoolean(HashMap<String, Boolean> map, String mapName, String address) {
		map.remove(address);
		SharedPreferences.Editor editor = getEditor(mapName);
		editor.remove(address);
		editor.commit();
	}
	
	/**
	 * Uses mContext, so it must not be called before onCreate sets it.
	 */
	private static SharedPreferences.Editor getEditor(String name) {
		SharedPreferences prefs = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		return prefs.edit();		
	}

	/**
	 * Returns the live map, not a copy; callers see later updates.
	 */
	public static HashMap getLastRssiMap() {
		return mBleRssi;
	}
	
	public static HashMap getLastBattery() {
		return mBleBattery;
	}

	public static HashMap getStateMap() {
		return mBleState;
	}

	/**
	 * Links are enabled by default: an address with no saved setting returns true.
	 */
	public static boolean getLinkEnable(String address) {
		if (mLinkEnable.containsKey(address)) {
			return mLinkEnable.get(address);
		}
		return true;
	}

	/**
	 * Maps the clock to a state, records it and broadcasts it. With a radar-lost time of 30000 and
	 * a lost time of 60000: 0 gives TF_CONNECTED, 12000 TF_TRY_CONNECTING, 45000 TF_CONNECTING,
	 * and 60000 or more TF_DISCONNECTED.
	 */
	void sendStateBroacast(String address, int time) {
		int state = TF_CONNECTED;
		if (time >= timeSetting.getLostTime(address)) {
			state = TF_DISCONNECTED;
		} else if (time >= timeSetting.getRadarLostTime(address)) {
			state = TF_CONNECTING;
		} else if (time > 0) {
			state = TF_TRY_CONNECTING;
		}

		mBleState.put(address, state);

		Intent intent = new Intent(ACTION_STATE);
		intent.putExtra(EXTRA_DATA_STRING, address);
		intent.putExtra(EXTRA_DATA_INT, state);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Uses the reading once the tool has been discovered for longer than the battery wait time, or
	 * when the helper already has a record. Before that, the reading is stored with
	 * addBatteryLevel and FAKE_BATTERY_LEVEL (100) is broadcast. A missing tool counts as not yet
	 * stable.
	 */
	void setAndBroadcastBatteryLevelOrLie(String address, int value) {
		IBleConnectTool tool = mBleConnectMap.get(address);
		ML.e(TAG, "setAndBroadcastBatteryLevel time:" + (tool != null ? (System.currentTimeMillis() - tool.getLastDiscoverTime()) : -1));

		boolean isStable = (tool != null && (System.currentTimeMillis() - tool.getLastDiscoverTime() > timeSetting.getBatteryWaitTime()));
		if (isStable || mHelper.hasBatteryRecord(address)) {
			mHelper.setAndBroadcastBatteryLevel(address, value);
		} else {
			ML.e(TAG, "setAndBroadcastBatteryLevel raw, lie to the user!!!!" + address + " " + value);
			mHelper.addBatteryLevel(address, value);
			mHelper.setAndBroadcastBatteryLevelRaw(address, FAKE_BATTERY_LEVEL);
		}
	}
	
	public static IBleConnectTool getTfConnectTool(String address){
		return mBleConnectMap.get(address);
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		ML.e(TAG, "LocationClient onConnected!");		
	}
	
	@Override
	public void onDisconnected() {
		ML.e(TAG, "LocationClient onDisconnected!");		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		ML.e(TAG, "LocationClient onConnectionFailed!");		
	}


	/**
	 * Null until onCreate runs.
	 */
	public static ServiceHelper getHelper() {
		return mHelper;
	}
	
	public static LocationClient getLocationClient(){
		return mLocationClient;
	}
}
