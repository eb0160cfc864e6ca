package com.prirator.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A connected finder as the service's map holds it, recording what the app asks of it.
 */
public class RecordingTool extends IBleConnectTool {
	public final List<String> calls = new ArrayList<String>();
	public boolean bonded = true;

	/**
	 * Puts a new recording tool into BleMainService's connection map for the address.
	 */
	public static RecordingTool install(String address) {
		RecordingTool tool = new RecordingTool();
		BleMainService.mBleConnectMap.put(address, tool);
		return tool;
	}

	/**
	 * As install, with the services discovered: the service loop treats the finder as connected.
	 */
	public static RecordingTool installReady(String address) {
		RecordingTool tool = install(address);
		tool.mConnectionState = STATE_READY;
		return tool;
	}

	public static boolean isConnected(String address) {
		return BleMainService.mBleConnectMap.get(address) != null;
	}

	@Override public boolean initialize() { return true; }
	@Override public boolean connect(String address) { calls.add("connect"); return true; }
	@Override public void disconnect() { calls.add("disconnect"); }
	@Override public void close() { calls.add("close"); }
	@Override boolean createBond(String target) { return false; }
	@Override public boolean removeBond(String target) { calls.add("removeBond"); return true; }
	@Override public boolean isDeviceBond(String target) { return bonded; }
	@Override public boolean readRemoteRssi() { calls.add("readRemoteRssi"); return true; }
	@Override public void readLinkLoss() { calls.add("readLinkLoss"); }
	@Override public void writeLinkLoss(byte[] value) { calls.add("writeLinkLoss " + Arrays.toString(value)); }
	@Override public void readBatteryLevel() { calls.add("readBatteryLevel"); }
	@Override public void sendImmediateAlert(byte[] value) { calls.add("sendImmediateAlert " + Arrays.toString(value)); }
}
