/*
 * Gives three callback methods empty bodies, so a subclass, such as the one SamConnectHelper
 * builds, overrides only the ones it needs.
 */
package com.prirator.tools;

import android.bluetooth.BluetoothDevice;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;

public class SamConnectCallback extends BluetoothGattCallback {
        public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                int status) {

        }

        public void onCharacteristicWriteRequest(String address){
        }

        public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

        }
}
