/*
 * Base for a per-device BLE connection tool. Subclasses implement connecting, bonding and the
 * link-loss, battery and alert operations. This class keeps two static work lists that every tool
 * shares: addresses waiting to connect and addresses waiting to bond. Adding an address to either
 * list walks it at once, drops finished entries and starts work on the first unfinished one, so
 * devices are connected or bonded one at a time.
 */
package com.prirator.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class IBleConnectTool {
	Context mContext;
	
	/**
	 * 裝置的MAC Address
	 */
	String mAddress;

	final static String TAG = "IBleConnectTool";
	
	//A list for PriraTor that want to connect.
	static ConcurrentLinkedQueue<String> TodoConnectList = new ConcurrentLinkedQueue<String>();
	/**
	 * Addresses waiting to bond. The concurrent queue lets entries be removed while it is being
	 * iterated.
	 */
	static ConcurrentLinkedQueue<String> TodoBondList = new ConcurrentLinkedQueue<String>();
	
	/* BLE's related=======Start */
	static BluetoothAdapter mBluetoothAdapter;
	/* BLE's related=======End */
	
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_READY = 3;
	public static final int STATE_ERROR = 4;

	/* debug function */
	LogTool logTool;
	/* debug function */
	
	int mConnectionState = STATE_DISCONNECTED;
	
	public abstract boolean initialize();
	
	public int getConnectState(){
		return mConnectionState;
	}
	
	public abstract boolean connect(final String address);
	/**
	 * Disconnects an existing connection or cancel a pending connection.
	 */
	public abstract void disconnect();
	
	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public abstract void close();
	
	abstract boolean createBond(String target);
	public abstract boolean removeBond(String target);
	public abstract boolean isDeviceBond(String target);
	public abstract boolean readRemoteRssi();
	
	/**
	 * Stays -1 until updateLastDiscoverTime first runs; after that it holds wall-clock
	 * milliseconds.
	 */
	private long lastDiscoverTime = -1;
	
	void updateLastDiscoverTime(){
		lastDiscoverTime  = System.currentTimeMillis();
		ML.v(TAG,"updateLastDiscoverTime " + lastDiscoverTime);
	}
	
	public long getLastDiscoverTime(){
		return lastDiscoverTime;
	}

	/**
	 * Duplicates are not added, but the list is walked again either way.
	 */
	public void addtoConnectList(final String address){

		if(!TodoConnectList.contains(address))
			TodoConnectList.add(address);
		connectNextIfNeeded();
	}
	
	/**
	 * Removes this tool's own address, not one passed in.
	 */
	public void removeFromConnectList(){
		TodoConnectList.remove(mAddress);
	}
	
	/**
	 * Walks the list in order, using the tool registered for each address, or this tool when none
	 * is registered. A ready device is removed and the walk goes on. A connected device stops the
	 * walk. A connecting or disconnected device gets connect called and stops the walk.
	 * STATE_ERROR entries are passed over and stay queued. Returns true when some device is still
	 * being worked on, false when the walk ends.
	 */
	public boolean connectNextIfNeeded() {
		ML.e(TAG, "ConnectList: "+TodoConnectList);
		for(String target : TodoConnectList){
			
			IBleConnectTool cTool = BleMainService.getTfConnectTool(target);
			
			if (cTool == null) {
				ML.e(TAG, "tool is null!!");
				cTool = this;
			}

			int state = cTool.getConnectState();
			ML.e(TAG, "connect state: " + state);
			if(state == STATE_READY){
				TodoConnectList.remove(target);
			}else if(state == STATE_CONNECTED){
				return true;
			}else if(state == STATE_CONNECTING){
				cTool.connect(target);
				return true;
			}else if(state == STATE_DISCONNECTED){
				cTool.connect(target);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Addresses rejected by DeviceInfo.isNotSupportDevice return false and are not queued.
	 * Otherwise it returns true only for a newly added address.
	 */
	public boolean addtoBondList(final String address){
		
		boolean ret = false;
		
		if(DeviceInfo.isNotSupportDevice(address)){
			return false;
		}
		
		if(!TodoBondList.contains(address)){
			TodoBondList.add(address);
			ret = true;
		}
		
		bondNextIfNeeded();
		
		return ret;
	}
	
	/**
	 * Needs mBluetoothAdapter to be non-null. Bonded devices are removed, and a device already
	 * bonding stops the walk. For an unbonded device, its registered tool is connected if
	 * disconnected, then createBond is called and the walk stops. Returns false when the list is
	 * empty or every entry was bonded and removed.
	 */
	public boolean bondNextIfNeeded(){
		ML.e(TAG, "BondList: "+TodoBondList);
		for(String target : TodoBondList){
			BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(target);
			
			if(mDevice.getBondState() == BluetoothDevice.BOND_BONDED){
				TodoBondList.remove(target);
			}else if(mDevice.getBondState() == BluetoothDevice.BOND_BONDING){
				return true;
			}else if(mDevice.getBondState() == BluetoothDevice.BOND_NONE){
				IBleConnectTool cTool = BleMainService.getTfConnectTool(target);
				if(cTool != null && cTool.getConnectState() == STATE_DISCONNECTED){
					cTool.connect(target);
				}
				createBond(target);
				return true;
			}
		}
		return false;
	}
	
	public void removeFromBondList(){
		TodoBondList.remove(mAddress);
	}

	/* LinkLoss */
	/**
	 * Reads information from the Alert Level Char.
	 */
	public abstract void readLinkLoss();
	
	public abstract void writeLinkLoss(byte value[]);
	/* LinkLoss */
	
	/* BatteryLevel */
	/**
	 * Reads the battery level from the Battery Level Char
	 */
	public abstract void readBatteryLevel();
	/* BatteryLevel */
	
	/* ImmediateAlert */
	public abstract void sendImmediateAlert(byte value[]);
	/* ImmediateAlert */
}
