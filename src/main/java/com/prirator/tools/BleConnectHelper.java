/*
 * Drives BLE scanning and connection setup for the service, with one adapter and one
 * BleConnectCallback that every BleConnectTool it creates shares. A foreground scan feeds new
 * devices named priraTor to the scan dialog. tryFirstConnect then connects one chosen address
 * through the temporary tool, and the shared callback moves the dialog through connect, service
 * discovery and an alert level read before it registers the device with BleMainService. A
 * background scan only marks registered addresses as seen, and add builds a tool for a known
 * address and stores it in the service's connection map. onCreate must run before the scan methods
 * can reach the adapter, and initCallback before tools are built, or they get a null callback.
 */
package com.prirator.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.prirator.data.PriraTor;
import com.prirator.widget.ScanDeviceDialog;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(18)
public class BleConnectHelper extends ServiceHelper {
	static final String TAG = "BleConnectHelper";
	/**
	 * Static, so every instance and getInstance share the adapter and callbacks set by the latest
	 * onCreate and initCallback.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	private static BleConnectHelper mInstance;
	private static BleConnectCallback mBleConnectCallback;
	private static BluetoothAdapter.LeScanCallback mLeScanCallback;
	private static BluetoothAdapter.LeScanCallback mBgScanCallback;

	public BleConnectHelper(BleMainService service) {
		super(service);
	}
	
	/**
	 * Returns null until onCreate has run; after that it returns the most recently created
	 * instance.
	 */
	public static BleConnectHelper getInstance(){
		return mInstance;
	}

	@Override
	public void onCreate() {
		ML.e(TAG, "onCreate!");
		mInstance = this;
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	
	@Override
	protected void initCallback(){
		// One callback object goes to every tool, so the tempConnectTool and scanDialog checks
		// inside it decide whether an event belongs to the pending first connect.
		mBleConnectCallback = new BleConnectCallback() {
			
			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				String deviceAddress = gatt.getDevice().getAddress();

				onNewRssi(deviceAddress,rssi);
			}
			
			private void onBatteryLevel(BluetoothGatt gatt,
					final BluetoothGattCharacteristic characteristic){
				String deviceAddress = gatt.getDevice().getAddress();

				// Reads the first byte as unsigned, so a byte 0x64 gives 100 and 0xFF gives 255,
				// never a negative level.
				final int bat = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

				mService.setAndBroadcastBatteryLevelOrLie(deviceAddress,bat);
			}
			
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					final BluetoothGattCharacteristic characteristic, int status) {
				// Failed reads are ignored; a battery read goes to the service, and an alert level
				// read finishes the first-connect flow.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if(characteristic.getUuid().equals(GattAttributes.BATTERY_LEVEL)){
						onBatteryLevel(gatt,characteristic);
					}
					else if(characteristic.getUuid().equals(GattAttributes.ALERT_LEVEL)){
						if(tempConnectTool != null && scanDialog != null){
							updateProgressDialog(ScanDeviceDialog.PROGRESS_READLLS);
							
							// The temporary tool and address are registered and alerted before
							// clearTemp is called, since both are needed for those two steps.
							BleMainService.addDevice(tempConnectAddress,tempConnectTool);

							tempConnectTool.sendImmediateAlert(new byte[]{0x02});

							clearTemp();
							
							final Timer timer=new Timer();
				           	TimerTask task=new TimerTask(){
								public void run() { 
									// One shot: the timer's thread ends with it.
									timer.cancel();
									// The TimerTask runs on the timer's own thread, so the dialog
									// is posted to the UI thread; mRunningActivity is read when
									// the task fires, 3000 ms later, not when it was scheduled.
									mRunningActivity.runOnUiThread(new Runnable() {
					        			@Override
					        			public void run() {
					        				//after 3 seconds, show the final dialog
					        				ScanDeviceDialog.showDialog(mRunningActivity,1);
					        			}
					        		 });
				           		} 
				           	};
				           	timer.schedule(task, 3000);
						}
					}
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				// Every notification is handled as a battery level, whichever characteristic sent
				// it.
				onBatteryLevel(gatt,characteristic);
			}

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				
				// Any non-success status or a state other than connected, such as a disconnect
				// during setup, ends the flow with the error dialog.
				if(tempConnectTool != null && scanDialog != null){
					//just call by this module, either add or update target
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						updateProgressDialog(ScanDeviceDialog.PROGRESS_CONNECT);
					}
					else{
						showConnectErrorDialog();
					}
				}
				
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				
				if(tempConnectTool != null && scanDialog != null){
					//just call by this module, either add or update target
					if (status == BluetoothGatt.GATT_SUCCESS) {
						updateProgressDialog(ScanDeviceDialog.PROGRESS_READY);
					}
					else{
						showConnectErrorDialog();
					}
				}
			}

			@Override
			public void onCharacteristicWriteRequest(String address) {
				ML.e(TAG,"onCharacteristicWriteRequest! " + address);

				//主動尋找的裝置
	        	final PriraTor tn2Data=
	        			BleMainService.mFinderDBTool.getRowFromAddress(address);

	        	// The address must already have a row in the finder database; only its stored name
	        	// is broadcast.
	        	String devicename = tn2Data.getNAME();
	        	 
	        	//通知UI
	        	final Intent intent = new Intent("com.prirator.ACTION_READ_LOOKFOR");
	        	intent.putExtra("com.prirator.EXTRA_DATA_STRING", devicename);
	        	mContext.sendBroadcast(intent);
			}
		};
		
		mLeScanCallback = new LeScanCallback();
		mBgScanCallback = new BgScanCallback();
	}

	public class LeScanCallback implements BluetoothAdapter.LeScanCallback {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// Only negative RSSI readings pass: -60 is kept, while 0 or any positive value is
			// dropped.
			if(rssi >= 0 )
				return;
			String brand = device.getName();
			if(brand == null)
				return;
			if("priraTor".equals(brand) == false)
				return;
			final String address = device.getAddress();
			
			// Addresses already in mScanState are known devices, so the dialog lists only new
			// ones; every report of a new address, even a repeat, posts another add and RSSI
			// update.
			if(BleMainService.mScanState.containsKey(address) == false){
				mRunningActivity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				scanDialog.addDevice(address);
	    				scanDialog.updateRssiImage(address,rssi);
	    			}
	    		 });
				
			}
		}
	}
	
	/**
	 * Only marks already known priraTor devices as seen, with state 2; unknown devices and null
	 * names are ignored.
	 */
	public class BgScanCallback implements BluetoothAdapter.LeScanCallback {

		// when any device found, will enter this function
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			if(rssi >= 0 )
				return;
			String brand = device.getName();
			final String address = device.getAddress();
			if("priraTor".equals(brand) && BleMainService.mScanState.containsKey(address)){
				BleMainService.mScanState.put(address,BleMainService.SCAN_IN);
			}
		}
	}

	@Override
	public void StartLeScan(Activity runningActivity,ScanDeviceDialog scanDialog) {
		super.StartLeScan(runningActivity,scanDialog);
		
		// With a null adapter, because onCreate has not run, the scan start and stop calls do
		// nothing.
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	
	@Override
	public void StopLeScan() {
		// Stopping must pass the same callback object that started the scan, so foreground and
		// background scans are started and stopped independently.
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	protected void startBgScan() {
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.startLeScan(mBgScanCallback);
	}
	
	@Override
	protected void stopBgScan() {
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mBgScanCallback);
	}

	@Override
	public void onDestroy() {
		ML.e(TAG, "onDestroy!");

	}

	@Override
	public void tryFirstConnect(String address) {
		
		if(mContext == null)
			return;
		
		// Progress is shown before initialize; if initialization fails, the error dialog follows.
		updateProgressDialog(ScanDeviceDialog.PROGRESS_START);
			
		// A fresh tool is made on each call, and it replaces any earlier tempConnectTool.
		tempConnectTool = new BleConnectTool(mContext,mBleConnectCallback);
		
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (tempConnectTool.initialize() == false) {
			ML.e(TAG, "Unable to initialize Bluetooth");
			showConnectErrorDialog();
		}
		else{
			ML.e(TAG,"TryFirstConnect! " + address);

			// Set only after initialize succeeds; the alert level read later uses it to register
			// the device.
			tempConnectAddress = address;

    		tempConnectTool.addtoConnectList(address);
		}
	}
	
	@Override
	protected boolean add(String address) {
		
		// Returns true once the tool is queued and mapped. The map entry exists before any
		// connection result, and a failed service discovery later removes it.
		if(mContext == null)
			return false;
		
		boolean isSuccess = false;
		
		BleConnectTool tempMgr = new BleConnectTool(mContext,mBleConnectCallback);
		
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (tempMgr.initialize() == false) {
			ML.e(TAG, "Unable to initialize Bluetooth");
		}
		else{
    		tempMgr.addtoConnectList(address);

    		// put replaces any tool already mapped to this address.
    		BleMainService.mBleConnectMap.put(address, tempMgr);

    		isSuccess = true;
		}
		
		return isSuccess;
	}

	@Override
	public void CloseServer() {
		// Closes the one GATT server that all tools share.
		BleConnectTool.CloseServer();
	}
}
