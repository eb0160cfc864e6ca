/*
 * Shared base for helpers built around a BleMainService. Subclasses supply scanning, connecting
 * and lifecycle. This class smooths battery and RSSI readings per device address, stores them
 * through BleMainService and broadcasts battery levels as intents. A pending first connection is
 * held in tempConnectAddress and tempConnectTool: bond-state changes for that address move the
 * scan dialog's progress, and cancelling or an error tears the tool down. The activity and dialog
 * used for progress are static and come from StartLeScan, so StartLeScan must run before any
 * progress update.
 */
package com.prirator.tools;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.prirator.widget.ScanDeviceDialog;

import java.util.HashMap;

/**
 * Helper class for BleMainService
 * Scan and connect will be created in this class.
 */

public abstract class ServiceHelper  {
	static final String TAG = "ServiceHelper";

	abstract protected void initCallback();
	abstract public void onCreate();
	abstract public void onDestroy();

	protected abstract void startBgScan();
	protected abstract void stopBgScan();
	protected abstract boolean add(String device);
	
    public void StartLeScan(Activity activity, ScanDeviceDialog dialog) {
      mRunningActivity = activity;
      scanDialog = dialog;
    }
    public abstract void StopLeScan();

  public abstract void CloseServer();
	

  Context mContext;
	BleMainService mService;


	/**
	 * The service serves both as the Context for broadcasts and as mService.
	 */
	public ServiceHelper(BleMainService fake) {
      mContext = fake;
      mService = fake;
      mBatteryMap = new RotatingListMap<Integer>(5);
	}
	
	private RotatingListMap<Integer>mBatteryMap;
	public void setAndBroadcastBatteryLevelRaw(String deviceAddress,int batteryRaw) {
		BleMainService.writeBattery(deviceAddress,batteryRaw);
		broadcastAddressAndValue("com.prirator.ACTION_READ_BATTERY",deviceAddress,batteryRaw);
	}
	
	/**
	 * Sends one intent through the service context. Its extras hold the address as a string and
	 * the value as an int.
	 */
	public void broadcastAddressAndValue(String action,String deviceAddress,int value){
		final Intent intent = new Intent(action);
		intent.putExtra("com.prirator.EXTRA_DATA_STRING", deviceAddress);
		intent.putExtra("com.prirator.EXTRA_DATA_INT", value);
		mContext.sendBroadcast(intent);
	}

	public boolean hasBatteryRecord(String deviceAddress){
		return mBatteryMap.hasRecord(deviceAddress);
		
	}
	
	/**
	 * add battery level and return max
	 */
	public int addBatteryLevel(String deviceAddress, int batteryRaw){
	  mBatteryMap.add(deviceAddress,batteryRaw);
	  int ret = mBatteryMap.getList(deviceAddress).getMax();
	  return ret;
	}
	
  /**
   * Broadcasts the largest value in the address's list after the new reading is added, not the raw
   * reading. If the list holds 80, 75 and 78, then 80 is sent.
   */
  public void setAndBroadcastBatteryLevel(String deviceAddress,int batteryRaw) {
    ML.e(TAG,"setAndBroadcastBatteryLevel" + deviceAddress+" "+batteryRaw);
      batteryRaw = addBatteryLevel(deviceAddress,  batteryRaw);
    setAndBroadcastBatteryLevelRaw(deviceAddress, batteryRaw);
	}

  public boolean filterDevice(String deviceAddress){
    return false;
  }
	
	protected void onNewRssi(String deviceAddress,int rssi){
	  convAndSaveRssi(deviceAddress,rssi);
	}

  private static int mRssiCounter = 0;
  /**
   * These buffers are static, so every ServiceHelper instance shares them, keyed only by address.
   */
  private static RotatingListMap<Integer>mRssiBufferMap = new RotatingListMap<Integer>(5);

	/**
	 * Averages the address's buffered readings, including this one, and runs the average through
	 * that address's TinyFormula, which is created on first use and then kept. The result is
	 * stored cast to int, which truncates toward zero, so -67.6 becomes -67.
	 */
	private float convAndSaveRssi(String deviceAddress, int rssi) {
    TinyFormula tinyFormula = mRssiConvert.get(deviceAddress);
    if(tinyFormula == null){
      tinyFormula = new TinyFormula();
      mRssiConvert.put(deviceAddress, tinyFormula);
    }
		mRssiBufferMap.add(deviceAddress, rssi);
		RotatingList<Integer> buffer = mRssiBufferMap.getList(deviceAddress);
		float rssiAvg = (float)buffer.getAverage();
		rssiAvg = tinyFormula.setAndConvertRssiRu(rssiAvg);
      ML.d(TAG,"convAndSaveRssi "+deviceAddress+" "+rssiAvg);
      BleMainService.writeRssi(deviceAddress,(int)rssiAvg);
      BleMainService.mBleRssi.put(deviceAddress,(int)rssiAvg);
      return rssiAvg;
  }

  private static HashMap<String, TinyFormula> mRssiConvert = new HashMap<String, TinyFormula>();

  abstract public void tryFirstConnect(String deviceAddress);

  String tempConnectAddress;
  IBleConnectTool tempConnectTool;
  /**
   * Acts only for the pending address. Bonding sets progress to 80; bonded sets 100 and then asks
   * the tool to read link loss. Other states and addresses are ignored.
   */
  public void notifyBondStateChange(String deviceAddress,int bondState) {
    if(tempConnectAddress != null && tempConnectAddress.equals(deviceAddress)){
      if(bondState == BluetoothDevice.BOND_BONDING){
          updateProgressDialog(80);
      }else if(bondState == BluetoothDevice.BOND_BONDED){
        updateProgressDialog(100);//ペアリング完了！
        tempConnectTool.readLinkLoss();
      }
    }
  }

  /**
   * Disconnects before closing, removes the tool from the connect list, then clears the address,
   * the tool and the scan dialog. With no pending tool it does nothing.
   */
  public void cancelFirstConnect() {
    if(tempConnectTool != null){
      ML.e(TAG,"取消連線！Close Connect Tool!");
      tempConnectTool.disconnect();
      tempConnectTool.close();
      tempConnectTool.removeFromConnectList();
      clearTemp();
    }
  }

  static Activity mRunningActivity;
  static ScanDeviceDialog scanDialog;
  /**
   * Runs on mRunningActivity's UI thread. scanDialog is checked there because it may be cleared
   * between posting and running.
   */
  void updateProgressDialog(final int value){
    mRunningActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if(scanDialog!=null){
          scanDialog.setStateProgress(value);
        }
      }
    });
  }

  /**
   * Does nothing once scanDialog is null, so each scan dialog triggers the error dialog and the
   * cancel at most once.
   */
  void showConnectErrorDialog(){
    mRunningActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if(scanDialog!=null){
          ScanDeviceDialog.showDialog(mRunningActivity,2);
          // Cleared first: the disconnect below may report back here, and must show nothing.
          scanDialog = null;
          cancelFirstConnect();
        }
      }
    });

  }

  void clearTemp(){
    tempConnectTool = null;
    tempConnectAddress = null;
    scanDialog = null;
  }


}
