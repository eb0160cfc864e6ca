/*
 * Runs Bluetooth LE scanning and connecting for the service through a GATT SDK. A foreground scan
 * lists nearby "priraTor" devices in a dialog, and a background scan marks known ones as in range.
 * One shared callback turns GATT events into dialog progress, battery levels and broadcasts. A
 * first connection is a chain: tryFirstConnect stores a temporary tool and address, connection and
 * discovery events advance the progress, and a successful alert-level read registers the device.
 * initCallback must run before the scan methods, which use the two scan tools it creates; these
 * and the callback are static and shared by every instance.
 */
package com.prirator.tools;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.prirator.data.PriraTor;
import com.prirator.widget.ScanDeviceDialog;

import java.util.Timer;
import java.util.TimerTask;

public class SamConnectHelper extends ServiceHelper{

    static final String TAG = "SamConnectHelper";
    private static SamConnectCallback mBleConnectCallback = null;
    private static SamScanTool samScanTool = null;
    private static SamScanTool bgScanTool = null;


    public SamConnectHelper(BleMainService mService) {
        super(mService);
    }

    @Override
    public void onCreate() {
        ML.e(TAG, "onCreate!");
    }

    @Override
    public void onDestroy() {
        ML.e(TAG, "onDestroy!");
        // Both tools are closed and set to null, so the scan methods need initCallback to run
        // again after this.
        if (samScanTool != null) {
            samScanTool.close();
            samScanTool = null;
        }
        if (bgScanTool != null) {
            bgScanTool.close();
            bgScanTool = null;
        }
    }

    @Override
    protected void initCallback() {
        mBleConnectCallback = new SamConnectCallback() {

            public void onReadRemoteRssi(BluetoothDevice device, int rssi,int status) {
                String address = device.getAddress();
                onNewRssi(address, rssi);
            }

            private void onBatteryLevel(BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
                String address = device.getAddress();
                // One unsigned byte at offset 0, so the level lies between 0 and 255.
                int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                mService.setAndBroadcastBatteryLevelOrLie(address,level);
            }

            public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                    int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (characteristic.getUuid().equals(GattAttributes.BATTERY_LEVEL)) {
                        onBatteryLevel(characteristic, device);

                    } else if (characteristic.getUuid().equals(GattAttributes.ALERT_LEVEL)) {
                        // Runs only while a first connect from tryFirstConnect is pending and a
                        // scan dialog exists.
                        if (tempConnectTool != null && scanDialog != null) {
                            updateProgressDialog(ScanDeviceDialog.PROGRESS_READLLS);
                            // The device is registered under the saved address before clearTemp
                            // empties the fields this step reads.
                            BleMainService.addDevice(tempConnectAddress, tempConnectTool);

                            tempConnectTool.sendImmediateAlert(new byte[]{(byte) 0x02});
                            clearTemp();

                            // Waits 3000 ms after the alert, then shows dialog 1; Timer runs its
                            // task off the UI thread, hence runOnUiThread.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // One shot: the timer's thread ends with it.
                                    timer.cancel();
                                    mRunningActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ScanDeviceDialog.showDialog(mRunningActivity, 1);
                                        }
                                    });
                                }
                            }, 3000);

                        }
                    }
                }
            }

            public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
                // Every change notification is handled as a battery level, whatever its UUID.
                onBatteryLevel(characteristic, device);
            }

            public void onCharacteristicWriteRequest(String address){
                ML.e(TAG,"onCharacteristicWriteRequest! "+address);
                // Looks up the stored row for the address and broadcasts its name with the
                // look-for action.
                PriraTor finder = BleMainService.mFinderDBTool.getRowFromAddress(address);
                String name = finder.getNAME();
                Intent i = new Intent("com.prirator.ACTION_READ_LOOKFOR");
                i.putExtra("com.prirator.EXTRA_DATA_STRING", name);
                mContext.sendBroadcast(i);
            }

            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                // Outside a first connect, state changes are ignored here; during one, anything
                // but a successful connect shows the error dialog.
                if (tempConnectTool != null && scanDialog != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        updateProgressDialog(ScanDeviceDialog.PROGRESS_CONNECT);
                    } else {
                        showConnectErrorDialog();
                    }
                }
            }

            public void onServicesDiscovered(BluetoothDevice device, int status) {
                if (tempConnectTool != null && scanDialog != null) {
                    // A failed discovery during a first connect shows the error dialog instead of
                    // advancing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        updateProgressDialog(ScanDeviceDialog.PROGRESS_READY);
                    } else {
                        showConnectErrorDialog();
                    }
                }
            }

        };

        // The foreground tool reports to LeScanCallback, the background tool to BgScanCallback.
        samScanTool = new SamScanTool(mService,new LeScanCallback());
        bgScanTool = new SamScanTool(mService,new BgScanCallback());
    }

    @Override
    public void StartLeScan(Activity activity,ScanDeviceDialog dialog) {
        super.StartLeScan(activity,dialog);
        samScanTool.scan(true);
    }

    @Override
    public void StopLeScan() {
        samScanTool.scan(false);
    }

    @Override
    protected void startBgScan() {
        bgScanTool.scan(true);
    }

    @Override
    protected void stopBgScan() {
        bgScanTool.scan(false);
    }

    @Override
    public void tryFirstConnect(String address) {
        // With no context nothing happens and the progress dialog does not move.
        if (mContext != null) {
            updateProgressDialog(ScanDeviceDialog.PROGRESS_START);
            // The tool stays in the temporary fields until the alert-level read registers it.
            tempConnectTool = new SamConnectTool(mContext, mBleConnectCallback, address);
            tempConnectAddress = address;
            ML.e(TAG, "TryFirstConnect! "+address);
        }
    }

    @Override
    protected boolean add(String address){
        if (mContext == null) {
            return false;
        } else {
            SamConnectTool tool = new SamConnectTool(mContext, mBleConnectCallback, address);
            BleMainService.mBleConnectMap.put(address, tool);
            return true;
        }
    }

    @Override
    public void CloseServer(){
        SamConnectTool.CloseServer();
    }

    public class LeScanCallback implements SamScanTool.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {


            // Only negative RSSI readings are handled; others are ignored.
            if (rssi < 0) {
                // address and rssi are final so the Runnable passed to runOnUiThread can use them.
                final String address = device.getAddress();
                String name = device.getName();
                // The name must match "priraTor" exactly. Addresses already in mScanState are
                // not offered in the dialog.
                if ("priraTor".equals(name) && !BleMainService.mScanState.containsKey(address)) {
                        /* run on UI Thread */
                    mRunningActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanDialog.addDevice(address);
                            scanDialog.updateRssiImage(address, rssi);
                        }
                    });

                }
            }
        }
    }

    public class BgScanCallback implements SamScanTool.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (rssi < 0) {
                String name = device.getName();
                String address = device.getAddress();
                if ("priraTor".equals(name)) {
                    // Only addresses already in mScanState are updated, to SCAN_IN; unknown
                    // devices are not added here.
                    if (BleMainService.mScanState.containsKey(address)) {
                        BleMainService.mScanState.put(address, BleMainService.SCAN_IN);
                    }
                }
            }

        }
    }
}
