/*
 * Runs BLE scans through the Samsung GATT SDK. The constructor requests a GATT client proxy, which
 * arrives asynchronously and registers mGattCallbacks, and scan() does nothing until that has
 * happened. Each scan result is parsed for its Flags field; advertisers whose flags carry neither
 * discoverable bit are dropped, and the rest go to the caller's LeScanCallback.
 */
package com.prirator.tools;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;

public class SamScanTool {
	private static final String TAG = "SamScanTool";
	
	/**
	 * Null until the proxy connects and again after it disconnects.
	 */
	public BluetoothGatt mBluetoothGatt = null;
	private LeScanCallback mLeScanCallback;
	
	public SamScanTool(Context context, LeScanCallback callback)
	{
		mLeScanCallback = callback;
		BluetoothGattAdapter.getProfileProxy(context,
				mProfileServiceListener, BluetoothProfile.GATT);
	}
	
	/**
	 * Interface definition for callback to be invoked when an advertisement payload is received during a scan operation.
	 */
	public interface LeScanCallback {
	    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
	}
	
	private BluetoothProfile.ServiceListener mProfileServiceListener = 
			new BluetoothProfile.ServiceListener() 
	{
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			ML.d(TAG, "onServiceConnected() - client. profile is" + profile);
			if (profile == BluetoothProfile.GATT) {
				ML.d(TAG,
						" Inside GATT onServiceConnected() - client. profile is"
								+ profile);
				mBluetoothGatt = (BluetoothGatt) proxy;
				mBluetoothGatt.registerApp(mGattCallbacks);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if ((profile == BluetoothProfile.GATT) && (mBluetoothGatt != null)) {
				mBluetoothGatt.unregisterApp();
				mBluetoothGatt = null;
			}
		}
	};

	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() 
	{
		/**
		 * called when a new application has been registered.
		 * 
		 * @param status
		 *            The result of the operation
		 **/
		@Override
		public void onAppRegistered(int status) 
		{
			ML.e(TAG, "onAppRegistered!");
		}

		@Override
		public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			ML.d(TAG, "onScanResult() - device=" + device + ", rssi=" + rssi);
			// Only advertisers that are not in broadcast mode reach the caller.
			if( !checkIfBroadcastMode(scanRecord))
			{
				if (mLeScanCallback != null)
					mLeScanCallback.onLeScan(device, rssi, scanRecord);
			}
			else
			{
				ML.i(TAG, "device =" + device + " is in Brodacast mode, hence not displaying");				
			}
		}					
	};

	//-----------------------------------------------------------------------------------------------------------------
	// checkIfBroadcastMode
	//
	// Function: To check if the device is in Brodcast Mode
	//-----------------------------------------------------------------------------------------------------------------
	public boolean checkIfBroadcastMode(byte[] scanRecord) {
		boolean status = false; 
		//Verify if the device is in Broadcast mode.
		int currentPosition = 0;
		// The loop stops two bytes before the end, so reading the length and type bytes stays
		// inside the array.
		while (currentPosition < (scanRecord.length - 2)) {
			int currentFieldLength = scanRecord[currentPosition++] & 0xFF;
			if (currentFieldLength == 0) {
				break;
			}
			/* valid size of field, thus the field is valid */
			int currentFieldType = scanRecord[currentPosition++] & 0xFF;
			switch (currentFieldType) 
			{
			case (0x01):
				if( currentFieldLength>=0x02 )
				{
					byte flags = scanRecord[currentPosition++] ;
					if( ( flags & 0x03 ) > 0 )
					{
						return status;
					}
					else
					{
						//Device is in Brodcast mode
						return true;
					}
				}
				else if ( currentFieldLength == 0x01 )
				{
					// A length of 1 covers only the type byte, which has already been read, so the
					// position is already at the next field.
					continue;
				}
				break;
				default:break;
			}
			// The length counts the type byte plus the data, so length - 1 data bytes remain to
			// skip. For example, a length of 5 skips 4 bytes.
			currentPosition += (currentFieldLength - 1);
		}
		return status;
	}
	/**
	 * Scan devices BLE
	 * @param enable
	 */
	public void scan(boolean enable)
	{
		if( mBluetoothGatt != null )
		{
			if( enable )
				mBluetoothGatt.startScan();
			else
				mBluetoothGatt.stopScan();
		}	
	}
	
	public void close()
	{
		ML.d(TAG, "close!");
		if( mBluetoothGatt != null )
		{
			BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT,
					mBluetoothGatt);
		}
	}
}
