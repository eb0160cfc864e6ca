/*
 * Wraps one BLE GATT client link per instance and one GATT server shared by all instances.
 * initialize gets the adapter and, whenever no server is open, opens one with a local immediate
 * alert service whose alert level characteristic remote devices can write. connect opens a client
 * link whose events arrive in mGattCallback. That callback first forwards each event to the
 * BleConnectCallback given at construction, then updates mConnectionState and issues the follow-up
 * requests: discovery after connect, then RSSI, battery, bond marking, and for bonded devices the
 * link loss read and correction. close releases the client link, and CloseServer releases the
 * shared server.
 */
package com.prirator.tools;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;

import java.lang.reflect.Method;

@TargetApi(18)
public class BleConnectTool extends IBleConnectTool{
	private final static String TAG = BleConnectTool.class.getSimpleName();
	private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Static and shared by every instance; it is opened by whichever instance calls initialize
     * while none is open, and its write requests go to that instance's mBleCallback.
     */
    private static BluetoothGattServer mBluetoothGattServer;
    /**
     * May be null; every forward checks it before calling.
     */
    private BleConnectCallback mBleCallback;

    public BleConnectTool(Context context,BleConnectCallback connectCallback) {
        mContext = context;
        mBleCallback = connectCallback;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    @Override
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                ML.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on each call; the null guards in the other methods depend
        // on initialize having succeeded.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            ML.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        
        initAsServer();
        
        return true;
    }
    
    private void initAsServer(){
    	// Opened only when no server exists, so later instances reuse it and never add the service
    	// a second time.
    	if(mBluetoothGattServer == null){
    		mBluetoothGattServer = mBluetoothManager.openGattServer(mContext, mServiceCallback);

    		ML.e(TAG,"after initAsServer! " + (mBluetoothGattServer == null));
	        if(mBluetoothGattServer != null){
	        	// The service is added only when the server opened; write without response plus
	        	// write permission lets a remote device write the alert level but not read it.
	        	BluetoothGattService service = new BluetoothGattService(GattAttributes.IMMEDIATE_ALERT,
				        BluetoothGattService.SERVICE_TYPE_PRIMARY);
	        	if(service != null){
	        		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattAttributes.ALERT_LEVEL, 
	        				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	        		
	        		if(characteristic != null){
	        			service.addCharacteristic(characteristic);
	        			mBluetoothGattServer.addService(service);
	        		}
	        	}
	        }
    	}
    }
    
    /**
     * Reuses the existing BluetoothGatt for the same address; any other address gets a new
     * connection. mConnectionState becomes STATE_CONNECTING here, STATE_CONNECTED on connect,
     * STATE_READY after discovery, STATE_DISCONNECTED on disconnect and STATE_ERROR on a failed
     * status.
     */
    @Override
    public boolean connect(final String address) {
        // A null adapter means initialize has not run or has failed.
        if (mBluetoothAdapter == null || address == null) {
            ML.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mAddress != null && address.equals(mAddress)
                && mBluetoothGatt != null) {
            ML.e(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // If reconnecting is refused, false is returned and mConnectionState stays unchanged.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            ML.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        ML.d(TAG, "Trying to create a new connection.");
        // mAddress and the connecting state are set only for a new link; true means the attempt
        // started, and the outcome arrives in onConnectionStateChange.
        mAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }
    
    @Override
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            ML.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }
    
    @Override
    boolean createBond(String address){
    	boolean isSuccess = false;
    	
    	//in order not to pair the bond
    	if(DeviceInfo.isNotSupportDevice(address)){
    		ML.e(TAG,"DO NOT PAIR!!");
    		return isSuccess;
    	}
    	
    	BluetoothDevice device = 
        		mBluetoothAdapter.getRemoteDevice(address); 
    	
    	// High API levels call the public createBond; lower ones call it by reflection. Any
    	// exception, including unboxing a null Boolean, is caught and leaves the result false.
    	if(DeviceInfo.isHighApiLevel()){
    		isSuccess = createBondHigh(device);
    	}
    	else{
    		Method createBondMethod;
    		try {
				createBondMethod = device.getClass().getMethod("createBond");
				Boolean returnValue = (Boolean) createBondMethod.invoke(device);
				ML.e(TAG,Constant.getShortAddressName(address) + " 自己配對！ " + returnValue);
				isSuccess = returnValue.booleanValue();
			} catch (Exception e) {
				ML.e(TAG, e.getMessage());
			} 
    	}
    	
    	return isSuccess;
    }
    
    @TargetApi(19)
    private boolean createBondHigh(BluetoothDevice device){
    	return device.createBond();
    }
    
    @Override
	public boolean removeBond(String address) {
    	boolean result = false;
    	
    	BluetoothDevice device = 
        		mBluetoothAdapter.getRemoteDevice(address);
    	
    	try {
            // Always uses reflection; any failure is logged and false is returned.
            Method m = device.getClass()
                    .getMethod("removeBond");
            Boolean returnValue = (Boolean) m.invoke(device);
			ML.e(TAG,Constant.getShortAddressName(address) + " 取消配對！ " + returnValue);
            result = returnValue.booleanValue();
        } catch (Exception e) {
              ML.e(TAG, e.getMessage());
        }

    	return result;
	}
	
	@Override
	public boolean isDeviceBond(String address) {
		boolean result = false;
		
		BluetoothDevice device = 
        		mBluetoothAdapter.getRemoteDevice(address); 

        int bondState = device.getBondState();  
        
        
        // Both bonding and bonded count as bonded; only BOND_NONE gives false.
        result = (bondState != BluetoothDevice.BOND_NONE)?true:false;
        
        return result;
	}

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    @Override
    public void close() {
        // Nulling the handle makes the guarded methods return early, and it makes a later connect
        // to the same address open a new link instead of reusing the old one.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
    
    public static void CloseServer(){
    	// Static, so it closes the server for all instances; the next initialize on any instance
    	// opens a new one.
    	if(mBluetoothGattServer != null){
    		mBluetoothGattServer.close();
    		mBluetoothGattServer = null;
    	}
    }

    /**
     * read Battery Level
     */
    @Override
    public void readBatteryLevel() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            ML.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Services exist only after discovery; before that getService returns null and nothing is
        // read. The result comes back in onCharacteristicRead.
        BluetoothGattService batteryService = mBluetoothGatt.getService(GattAttributes.BATTERY_SERVICE);
        if (batteryService != null) {
            BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(GattAttributes.BATTERY_LEVEL);
            if (batteryLevel != null) {
                mBluetoothGatt.readCharacteristic(batteryLevel);
            }
        }
    }
    
    public boolean enableBatteryNotification(boolean enabled) {
        // True only if notifications were enabled locally, the config descriptor exists and its
        // write was queued; onCharacteristicRead uses this to decide whether to read link loss at
        // once.
        boolean isSuccess = false;
        
        BluetoothGattService batteryService = mBluetoothGatt.getService(GattAttributes.BATTERY_SERVICE);
        if (batteryService != null) {
            BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(GattAttributes.BATTERY_LEVEL);
            if (batteryLevel != null && mBluetoothGatt != null
                    && mBluetoothGatt.setCharacteristicNotification(batteryLevel, enabled)) {
                BluetoothGattDescriptor descriptor = batteryLevel.getDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                if(descriptor != null){
	                if(enabled)
	                	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	                else
	                	descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	                
	                isSuccess = mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
        
        return isSuccess;
    }

    @Override
    public void sendImmediateAlert(byte[] val) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            ML.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Writes to the remote device's alert level; the helper sends {0x02} after a first
        // connect. Here the result is only logged.
        BluetoothGattService alertService = mBluetoothGatt.getService(GattAttributes.IMMEDIATE_ALERT);
        if (alertService != null) {
            BluetoothGattCharacteristic alertLevel = alertService.getCharacteristic(GattAttributes.ALERT_LEVEL);
            if (alertLevel != null) {
                alertLevel.setValue(val);
                boolean isSuccess = mBluetoothGatt.writeCharacteristic(alertLevel);
                ML.e(TAG,"writeCharacteristic: " + isSuccess);
            }
        }
    }
    
    @Override
    public void writeLinkLoss(byte[] val){
    	if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            ML.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Link loss reuses the ALERT_LEVEL UUID, but inside the LINK_LOSS service, so it is a
        // different characteristic from the immediate alert one.
        BluetoothGattService alertService = mBluetoothGatt.getService(GattAttributes.LINK_LOSS);
        if (alertService != null) {
            BluetoothGattCharacteristic alertLevel = alertService.getCharacteristic(GattAttributes.ALERT_LEVEL);
            if (alertLevel != null) {
                alertLevel.setValue(val);
                
                //if we are in black list, do not pair
            	if(DeviceInfo.isNotSupportDevice(mAddress)){
            		ML.e(TAG,"DO NOT PAIR!!");
            		return;
            	}
            	
                // A successful write later leads onCharacteristicWrite to mark the device as
                // bonded.
                boolean isSuccess = mBluetoothGatt.writeCharacteristic(alertLevel);
                ML.e(TAG,"writeLinkLoss: " + isSuccess);
            }
        }
    }
    
    @Override
    public void readLinkLoss(){
    	if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            ML.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService linkLossService = mBluetoothGatt.getService(GattAttributes.LINK_LOSS);
        if (linkLossService != null) {
            BluetoothGattCharacteristic alertLevel = linkLossService.getCharacteristic(GattAttributes.ALERT_LEVEL);
            if (alertLevel != null) {
                //if we are in black list, do not pair
            	if(DeviceInfo.isNotSupportDevice(mAddress)){
            		ML.e(TAG,"DO NOT PAIR!!");
            		return;
            	}
            	
                // The value arrives in the alert level branch of onCharacteristicRead, which may
                // write it back corrected.
                boolean isSuccess = mBluetoothGatt.readCharacteristic(alertLevel);
                ML.e(TAG,"readLinkLoss: " + isSuccess);
            }
        }
    }
    
    @Override
    public boolean readRemoteRssi(){
    	// False when there is no link or the request is refused; the reading arrives through
    	// onReadRemoteRssi.
    	boolean isSuccess = false;
    	
    	if(mBluetoothGatt != null)
    		isSuccess = mBluetoothGatt.readRemoteRssi();
    	
    	return isSuccess;
    }

	private final BluetoothGattCallback mGattCallback =
	        new BluetoothGattCallback() {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status,
	            int newState) {
	    	ML.e(TAG,"onConnectionStateChange: " + status);
	    	
	    	// Each event goes to mBleCallback before this class updates its own state.
	    	if(mBleCallback != null){
	    		mBleCallback.onConnectionStateChange(gatt,status,newState);
	    	}
	    	
	    	String address = gatt.getDevice().getAddress();
	    	
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
	                // Discovery is started on the stored mBluetoothGatt, and its result arrives in
	                // onServicesDiscovered.
	                mConnectionState = STATE_CONNECTED;

	                ML.e(TAG,Constant.getShortAddressName(address) + " 連線！");

		            // Attempts to discover services after successful connection.
		            ML.i(TAG, "Attempting to start service discovery:" +
		                    mBluetoothGatt.discoverServices());
	                
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                mConnectionState = STATE_DISCONNECTED;
	                ML.e(TAG, Constant.getShortAddressName(address) + " 斷線！");
	            }
	        } else {
	            // Any non-success status sets STATE_ERROR, whatever newState is.
	            mConnectionState = STATE_ERROR;
	        }
	    }

	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	if(mBleCallback != null){
	    		mBleCallback.onServicesDiscovered(gatt, status);
	    	}
	    	
	    	BluetoothDevice device = gatt.getDevice();
        	String address = device.getAddress();

	        // On success the link is ready, the next queued connect is triggered, and the RSSI,
	        // battery and bond steps follow in the order marked.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	ML.e(TAG,"搜尋Service成功！");
	        	
	        	mConnectionState = STATE_READY;
	            
	            // got to call connect next device
    			connectNextIfNeeded();
	            
	            // Only devices with no bond at all are queued for bonding.
	            if(device.getBondState() == BluetoothDevice.BOND_NONE){
	            	//if not bond, try to bond to finder
	            	addtoBondList(address);
	            }
	            
	            //step:1 head into onReadRemoteRssi
	            readRemoteRssi();
	            
	            //step:2 head into onCharacteristicRead
	            readBatteryLevel();
             
	            //step:3 check if need to pair
	            boolean notSupportPrivacy = DeviceInfo.isNotSupportDevice(address);
	    		// Seeds the bond flag from the device list; a later successful alert level read or
	    		// link loss write sets it to true.
	    		BleMainService.SetDeviceBond(address,notSupportPrivacy);
	            
	            //update as first discover this device
	            updateLastDiscoverTime();
	            
	        } else {
	        	// On failure the device leaves the service map and its link is dropped and
	        	// released; after close, mBluetoothGatt is null.
	        	ML.e(TAG,"搜尋Service失敗！,status:" + status);

	        	//remove from connect list
	        	BleMainService.RemoveFromMap(address);

	            disconnect();
	            close();
	        }
	    }

	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt,
	            BluetoothGattCharacteristic characteristic,
	            int status) {
	    	if(mBleCallback != null){
	    		mBleCallback.onCharacteristicRead(gatt, characteristic, status);
	    	}
	    	
	    	// This is read for every characteristic, as the first byte unsigned; only the alert
	    	// level branch uses it. A failed read may hold no value, and then it stays null.
	    	final Integer value = characteristic.getValue() == null ? null
	    			: characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();

			ML.e(TAG,"onCharacteristicRead: " + status + ", value: " + value);
	        // Only alert level and battery reads are acted on; any other read is only forwarded
	        // and logged.
	        if(characteristic.getUuid().equals(GattAttributes.ALERT_LEVEL)){
	        	if (status == BluetoothGatt.GATT_SUCCESS) {
	        		BleMainService.SetDeviceBond(address,true);
	        		
	        		FinderDBTool finderDB = FinderDBTool.getInstance(mContext);
	        		final PriraTor tn2Data=
		                   	   finderDB.getRowFromAddress(address);
	        		
	        		// The address must already have a database row to get its alarm setting.
	        		boolean isTinyAlarm = tn2Data.showTinyAlarm();
	        		
	        		//if on and get 0 or off and get 2, update the link loss alert
	        		if((isTinyAlarm == true && value == 0) || (isTinyAlarm == false && value == 2)){
						// Example: alarm on and the device reports 0, so {2} is written; alarm off
						// and it reports 2, so {0} is written, from the array's default zero. Any
						// other value writes nothing.
						byte[] writeValue = new byte[1];
						if(isTinyAlarm){
							writeValue[0] = 2;
						}
						
		            	writeLinkLoss(writeValue);
	            	}
	        	}
	        }
	        else if(characteristic.getUuid().equals(GattAttributes.BATTERY_LEVEL)){
	        	// Notifications are re-enabled after every battery read. The stack takes one request
	        	// at a time, so link loss (read only for bonded devices that still need it) follows
	        	// in onDescriptorWrite, or at once when no descriptor write was queued.
	        	if(!enableBatteryNotification(true)
	        			&& device.getBondState() == BluetoothDevice.BOND_BONDED && BleMainService.NeedReadLLS(address)){
	        		//then need to read low link low
	            	readLinkLoss();
	            }
	        }
	    }

	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	    	// Runs after any descriptor write, whatever its status, and reads link loss only for a
	    	// bonded device that still needs it.
	    	BluetoothDevice device = gatt.getDevice();
	    	if(device.getBondState() == BluetoothDevice.BOND_BONDED && BleMainService.NeedReadLLS(device.getAddress())){
	    		readLinkLoss();
	    	}
	    }

	    @Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
	    	ML.e(TAG,"onCharacteristicWrite: " + status + "," + characteristic.getUuid());
	    	
	    	// Only link loss writes count here; immediate alert writes are just logged.
	    	BluetoothGattService service = characteristic.getService();
	    	if(service.getUuid().equals(GattAttributes.LINK_LOSS)){
		    	
		    	String address = gatt.getDevice().getAddress();
	    		if (status == BluetoothGatt.GATT_SUCCESS) {
		    		BleMainService.SetDeviceBond(address,true);
	    		}
	    	}
		}
	    
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// RSSI is only forwarded; the helper passes it on as a new reading.
			if(mBleCallback != null){
	    		mBleCallback.onReadRemoteRssi(gatt, rssi, status);
	    	}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			final int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			ML.e(TAG,"onCharacteristicChanged: " + value);
			
			// Forwarded so the helper can store the notified value as the battery level.
			if(mBleCallback != null){
	    		mBleCallback.onCharacteristicChanged(gatt,characteristic);
	    	}
			
			String address = gatt.getDevice().getAddress();

	    	int bat = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
	};
	
	// Server callback: a remote device writes to the local alert level characteristic.
    private BluetoothGattServerCallback mServiceCallback = new BluetoothGattServerCallback() {

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device,
				int requestId, BluetoothGattCharacteristic characteristic,
				boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			ML.e("[server]","onCharacteristicWriteRequest! " + device.getAddress() + "," + value.length);
			// Only the writer's address is passed on; the request id, offset and written bytes are
			// not.
			if(mBleCallback != null){
				mBleCallback.onCharacteristicWriteRequest(device.getAddress());
			}
			else
				ML.e("[server]","callback null!");
		}
    };
}
