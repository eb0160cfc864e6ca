package com.prirator.tools;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCallback;

/**
 * Adds a hook for writes to the local GATT server; it does nothing unless overridden.
 */
@TargetApi(18)
public abstract class BleConnectCallback extends BluetoothGattCallback{
	
	
	//if you are server ,you should override this method
	public void onCharacteristicWriteRequest(String address){
		
	}
}
