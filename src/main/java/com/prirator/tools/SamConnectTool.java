/*
 * Drives one BLE peripheral through the Samsung GATT SDK as an IBleConnectTool. The constructor
 * requests a GATT client proxy for each instance and, while none exists, a GATT server proxy that
 * all instances share; both arrive asynchronously in the profile listeners. Once the client proxy
 * registers mGattCallbacks, onAppRegistered queues mAddress with addtoConnectList, and connect()
 * fails until then because mBluetoothGatt is still null. Connection callbacks move
 * mConnectionState from CONNECTING to CONNECTED, which starts service discovery, and then to
 * READY, which starts RSSI and battery reads. Battery read results turn on battery notifications
 * and, for bonded devices, can trigger a link-loss read whose alert level is rewritten to match
 * the stored alarm setting.
 */
package com.prirator.tools;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattServer;
import com.samsung.android.sdk.bt.gatt.BluetoothGattServerCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;
import com.samsung.android.sdk.bt.gatt.MutableBluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.MutableBluetoothGattService;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;

import java.lang.reflect.Method;

public class SamConnectTool extends IBleConnectTool {

	static final String TAG = "SamConnectTool";
	public BluetoothGatt mBluetoothGatt = null;
	/**
	 * Static, so every instance shares one server. The constructor creates it only when it is
	 * null, and CloseServer or a server disconnect clears it.
	 */
	public static BluetoothGattServer mBluetoothGattServer = null;
	/**
	 * Set only by connect(). Until then, most GATT operations below return without doing anything,
	 * and removeBond and createBond return false.
	 */
	private BluetoothDevice mBluetoothDevice;
	private SamConnectCallback mBleCallback;
	
	/**
	 * Returns early when the device has no Bluetooth adapter. In that case the callback and
	 * address are never stored, so every forward to mBleCallback is skipped and onAppRegistered
	 * queues nothing.
	 */
	public SamConnectTool(Context context, SamConnectCallback callback, String address)
	{
		ML.d(TAG, "onCreate()");

		mContext = context;

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				return;
			}
		}
		mBleCallback = callback;
		mAddress = address;
		   
		// Each instance asks for its own client proxy. The proxy is delivered later to
		// mProfileServiceListener, not returned here.
		BluetoothGattAdapter.getProfileProxy(context,
				mProfileServiceListener, BluetoothProfile.GATT);
		
		// Only an instance created while no shared server exists asks for one.
		if( mBluetoothGattServer == null)
		{
			ML.d(TAG, "get GATT_SERVER proxy");
			BluetoothGattAdapter.getProfileProxy(context,
					mServerProfileServiceListener, BluetoothProfile.GATT_SERVER);	
		}
	}
	
	@Override
	public boolean initialize() {
		return true;
	}
	
	@Override
	public boolean connect(String address)
	{
		boolean result = true;
		BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
		// This returns false until the GATT proxy has connected, because mBluetoothGatt is
		// assigned asynchronously in mProfileServiceListener.
		if (mBluetoothGatt != null && bluetoothDevice != null)
		{
			mBluetoothGatt.connect(bluetoothDevice, false);
			// Kept so that later reads, writes, disconnect and bond calls target this device.
			mBluetoothDevice = bluetoothDevice;
			// connecting
			mConnectionState = STATE_CONNECTING;
		}
		else
			result = false;
		
		return result;
	}

	@Override
	public void disconnect()
	{
		if (mBluetoothGatt != null && mBluetoothDevice != null)
		{
			// mConnectionState is not changed here. It becomes STATE_DISCONNECTED only when
			// onConnectionStateChange reports the disconnect.
			mBluetoothGatt.cancelConnection(mBluetoothDevice);
		}
	}
	
	/**
	 * Calls createBond by reflection on the device stored by connect(). The address argument is
	 * used only for the unsupported-device check and the log. Returns false for unsupported
	 * devices, before connect(), or when the reflective call throws.
	 */
	@Override
	boolean createBond(String address)
	{
		boolean result = false;
		
		if( DeviceInfo.isNotSupportDevice(address) )
		{
			ML.e(TAG, "DO NOT PAIR!!");
		}
		else if (mBluetoothDevice != null)
		{
			try {
				Method createBondMethod;
				createBondMethod = mBluetoothDevice.getClass().getMethod(
						"createBond", new Class[] {});
				Boolean returnValue = (Boolean) createBondMethod.invoke(
						mBluetoothDevice, new Object[] {});

				ML.e(TAG, Constant.getShortAddressName(address)+" 自己配對！ " + returnValue);
				result = returnValue.booleanValue();
			} catch (Exception e) {
				ML.e(TAG, e.getMessage());
			}
		}
		return result;
	}
	
	@Override
	public boolean removeBond(String address)
	{
		// The address argument is ignored, and the bond removed is the one on the device stored by
		// connect().
		boolean result = false;
		if (mBluetoothGatt != null && mBluetoothDevice != null)
		{
			result = mBluetoothGatt.removeBond(mBluetoothDevice);
			ML.e(TAG, "取消配對！ " + result);
		}
		return result;
	}
	
	@Override
	public boolean isDeviceBond(String address)
	{
		// Looks the address up directly, so this works before connect() has stored a device.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}
	
	@Override
	public void close()
	{
		ML.d(TAG, "close!");
		// Only this instance's client proxy is closed. The shared server proxy stays open until
		// CloseServer is called.
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
			return;
		BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT,
				mBluetoothGatt);
	}
	
	/**
	 * Static because the server is shared. Nulling the field lets the next constructor request a
	 * new server proxy.
	 */
	public static void CloseServer()
	{
		ML.d(TAG, "closeServer!");
		if (mBluetoothGattServer != null)
		{
			BluetoothGattAdapter.closeProfileProxy(
					BluetoothProfile.GATT_SERVER, mBluetoothGattServer);
			mBluetoothGattServer = null;
		}
	}
	
	@Override
	public boolean readRemoteRssi()
	{
		boolean result = false;
		if( mBluetoothGatt != null && mBluetoothDevice != null)
			result = mBluetoothGatt.readRemoteRssi(mBluetoothDevice);
		return result;
	}
	
	@Override
	public void readBatteryLevel() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| mBluetoothDevice == null) {
			ML.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
	    BluetoothGattService gattService = mBluetoothGatt.getService(mBluetoothDevice, GattAttributes.BATTERY_SERVICE);
		
		if( gattService != null )
		{
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GattAttributes.BATTERY_LEVEL);
			if( characteristic != null )
			{
				mBluetoothGatt.readCharacteristic(characteristic);
			}
		}
	}
	
    /**
     * Takes two steps: it registers for notifications locally, then writes the Client
     * Characteristic Configuration descriptor so the peripheral starts or stops sending them.
     * Returns true only when that descriptor write was issued.
     */
    public boolean enableBatteryNotification(BluetoothDevice device, boolean enabled) 
    {
    	boolean result = false;
    	BluetoothGattService gattService = mBluetoothGatt.getService(device, GattAttributes.BATTERY_SERVICE);
    	if( gattService != null )
    	{
    		BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GattAttributes.BATTERY_LEVEL);
    		if( characteristic != null && mBluetoothGatt != null)
    		{
    			// The descriptor is written only when local registration succeeded, so the two
    			// sides never disagree in that direction.
    			if( mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
    			{
    				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
    				if( descriptor != null)
    				{
    					if (enabled)
    						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    					else
    						descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    					result = mBluetoothGatt.writeDescriptor(descriptor);
    				}
    			}				
    		}
    	}
    	return result;
    }
    
	@Override
	public void sendImmediateAlert(byte[] value) 
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| mBluetoothDevice == null) 
		{
			ML.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService gattService = mBluetoothGatt.getService(mBluetoothDevice, GattAttributes.IMMEDIATE_ALERT);

		if( gattService != null )
		{
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GattAttributes.ALERT_LEVEL);
			if( characteristic != null )
			{
				characteristic.setValue(value);
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
				ML.e(TAG, "writeCharacteristic: "+result);
			}
		}
	}
	
	@Override
	public void writeLinkLoss(byte[] value) 
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| mBluetoothDevice == null) 
		{
			ML.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService gattService = mBluetoothGatt.getService(mBluetoothDevice, GattAttributes.LINK_LOSS);
		if( gattService != null )
		{
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GattAttributes.ALERT_LEVEL);
			if( characteristic != null )
			{
				characteristic.setValue(value);
				if( DeviceInfo.isNotSupportDevice(mAddress))
				{
					ML.e(TAG, "DO NOT PAIR!!");
				}
				else
				{
					boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
					ML.e(TAG, "writeLinkLoss: "+result);
				}
			}
		}
	}
	
	@Override
	public void readLinkLoss() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| mBluetoothDevice == null) 
		{
			ML.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		
		BluetoothGattService gattService = mBluetoothGatt.getService(mBluetoothDevice, GattAttributes.LINK_LOSS);
		if( gattService != null )
		{
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GattAttributes.ALERT_LEVEL);
			if( characteristic != null )
			{
				if( DeviceInfo.isNotSupportDevice(mAddress))
				{
					ML.e(TAG, "DO NOT PAIR!!");
				}
				else
				{
					boolean result = mBluetoothGatt.readCharacteristic(characteristic);
					ML.e(TAG, mAddress + ", readLinkLoss: "+result);
				}
			}
		}
	}
	
	/**
	 * Completes the setup the constructor started. It keeps the client proxy and registers
	 * mGattCallbacks, and onAppRegistered then reports that registration has finished.
	 */
	private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {
		@SuppressLint("NewApi")
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			ML.d(TAG, "onServiceConnected() - client. profile is" + profile);
			if (profile == BluetoothProfile.GATT) {
				ML.d(TAG," Inside GATT onServiceConnected() - client. profile is"+profile);
				mBluetoothGatt = (BluetoothGatt) proxy;
				mBluetoothGatt.registerApp(mGattCallbacks);
			} 
		}

		@Override
		public void onServiceDisconnected(int profile) {
			// Nulling the field makes connect() return false and the GATT methods do nothing until
			// a new proxy arrives.
			if ((profile == BluetoothProfile.GATT) && (mBluetoothGatt != null)) {
				mBluetoothGatt.unregisterApp();
				mBluetoothGatt = null;
			}
		}
	};

	/**
	 * Assigns the static server field, so the proxy it receives serves every instance.
	 */
	private BluetoothProfile.ServiceListener mServerProfileServiceListener = new BluetoothProfile.ServiceListener() 
	{
		@SuppressLint("NewApi")
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) 
		{
			ML.d(TAG, "[server] onServiceConnected() - server. profile is" + profile);
			if (profile == BluetoothProfile.GATT_SERVER) 
			{
				mBluetoothGattServer = (BluetoothGattServer) proxy;

				mBluetoothGattServer.registerApp(mGattServerCallbacks);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) 
		{
			ML.d(TAG, "[server] onServiceDisconnected() - server. profile is" + profile);
			if (profile == BluetoothProfile.GATT_SERVER)
			{
				if( mBluetoothGattServer != null )
				{
					mBluetoothGattServer.unregisterApp();
				}
				// Cleared unconditionally, so the next constructor requests a fresh server proxy.
				mBluetoothGattServer = null;
			}
		}
	};
	
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback()
	{
		/**
		 * called when a new application has been registered.
		 *
		 * @param status
		 * The result of the operation
		 **/
		@Override
		public void onAppRegistered(int status)
		{
			ML.e(TAG, "onAppRegistered!");
			
			// The address is queued whatever the registration status was, and the inherited
			// connect list decides when connect() runs.
			if( mAddress != null)
			{
				addtoConnectList(mAddress);
			}
		}


		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
		{
			ML.e(TAG, "onConnectionStateChange: " + status);
			if (mBleCallback != null)
			{
				mBleCallback.onConnectionStateChange(device, status, newState);
			}
			
			String address = device.getAddress();
			
			// Any non-success status is recorded as STATE_ERROR, whatever newState says. The
			// external callback has already received the raw values.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null)
				{
					// connected
					mConnectionState = STATE_CONNECTED;
					ML.e(TAG, address + " 連線！");
					// Discovery starts only on a successful connect, and its outcome arrives in
					// onServicesDiscovered.
					mBluetoothGatt.discoverServices(device);
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGatt != null)
				{
					// disconnected
					mConnectionState = STATE_DISCONNECTED;
					ML.e(TAG, address + " 斷線！");
				}
			}
			else
			{
				// failed
				mConnectionState = STATE_ERROR;
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status)
		{
			if (mBleCallback != null)
			{
				mBleCallback.onServicesDiscovered(device, status);
			}
			String address = device.getAddress();
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				ML.e(TAG, "搜尋Service成功！");
				// services discovered
				mConnectionState = STATE_READY;
				connectNextIfNeeded();
				
				if( device.getBondState() == BluetoothDevice.BOND_NONE)
				{
					addtoBondList(address);
				}
				
				readRemoteRssi();
				readBatteryLevel();
				boolean notSupport = DeviceInfo.isNotSupportDevice(address);
				// The bond flag passed is the unsupported-device result, so here it is true only
				// for unsupported devices. Supported ones get true later, from a successful
				// link-loss read or write.
				BleMainService.SetDeviceBond(address, notSupport);
				
				updateLastDiscoverTime();
			}
			else {
				ML.e(TAG, "搜尋Service失敗！,status:" + status);
				BleMainService.RemoveFromMap(address);
				disconnect();
				close();
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status)
		{
			if (mBleCallback != null)
			{
				mBleCallback.onCharacteristicRead(
						mBluetoothDevice, characteristic, status);
			}
			// The first byte is read as uint8 for every characteristic, before the UUID is
			// checked. A failed read holds no value, and then it is null.
			Integer value = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			
			ML.e(TAG, "onCharacteristicRead: "+status+", value: "+value);
			if( characteristic.getUuid().equals(GattAttributes.ALERT_LEVEL) )
			{
				if( status == BluetoothGatt.GATT_SUCCESS )
				{
					//若讀取成功表示有配對成功
					BleMainService.SetDeviceBond(mAddress, true);
					FinderDBTool dbTool = FinderDBTool.getInstance(mContext);
					PriraTor finder = dbTool.getRowFromAddress(mAddress);
					boolean isTinyAlarm = finder.showTinyAlarm();
					// && binds tighter than ||. For example, if the stored tiny-alarm setting is
					// true and the device reports 0, the code writes 2. If the setting is false
					// and the device reports 2, it writes 0, because new byte[1] holds a zero. A
					// reported 1, or a value already matching the setting, is left unchanged.
					if( isTinyAlarm && value == 0 || !isTinyAlarm && value == 2)
					{
						byte[] data = null;
						if( isTinyAlarm )
							data = new byte[]{(byte) 2};
						else 
							data = new byte[1];

						writeLinkLoss(data);
					}
				}
			}
			else if( characteristic.getUuid().equals(GattAttributes.BATTERY_LEVEL) )
			{
				// The link-loss level is re-read only for a bonded device when NeedReadLLS asks
				// for it. Battery notifications are enabled either way.
				if( mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED )
				{
					if( BleMainService.NeedReadLLS(mAddress))
					{
						// re-read the link loss alert level to confirm the bond
						readLinkLoss();
					}
				}
				
				enableBatteryNotification(mBluetoothDevice, true);
			}
		}

		@Override
		public void onCharacteristicWrite(
				BluetoothGattCharacteristic characteristic, int status)
		{
			ML.e(TAG, "onCharacteristicWrite: "+status+","+ characteristic.getUuid());
			
			if( characteristic.getService().getUuid().equals(GattAttributes.LINK_LOSS) )
			{
				if( status == BluetoothGatt.GATT_SUCCESS )
				{
					//若寫入成功表示有配對成功
					BleMainService.SetDeviceBond(mAddress, true);
				}
			}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status)
		{
			if (mBleCallback != null)
			{
				mBleCallback.onReadRemoteRssi(device, rssi, status);
			}
		}
		
		@Override
		public void onCharacteristicChanged(
				BluetoothGattCharacteristic characteristic) {
			ML.e(TAG, "onCharacteristicChanged: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			if (mBleCallback != null) {
				mBleCallback.onCharacteristicChanged(mBluetoothDevice, characteristic);
			}
			
			characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
		}
		
	};	
	
	/**
	 * After the server registers successfully, it publishes an Immediate Alert service with one
	 * writable Alert Level characteristic, with an initial value of 2, that the peripheral can
	 * write to.
	 */
	private BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback()
	{
		@Override
		public void onAppRegistered(int status)
		{
			ML.d(TAG, "[server] onAppRegistered() - status="+status);
			if( status == BluetoothGatt.GATT_SUCCESS )
			{
				byte[] alertLevel = new byte[]{2};
				MutableBluetoothGattCharacteristic linkAlertLevel = 
						new MutableBluetoothGattCharacteristic(GattAttributes.ALERT_LEVEL, 
								BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 
								BluetoothGattCharacteristic.PERMISSION_WRITE);
				linkAlertLevel.setValue(alertLevel);
				
				MutableBluetoothGattService alertService = 
						new MutableBluetoothGattService(GattAttributes.IMMEDIATE_ALERT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				alertService.addCharacteristic(linkAlertLevel);
				
				mBluetoothGattServer.addService(alertService);
			}
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
		{
			if( mBleCallback != null)
				mBleCallback.onCharacteristicWriteRequest(device.getAddress());
		}
	};
}
