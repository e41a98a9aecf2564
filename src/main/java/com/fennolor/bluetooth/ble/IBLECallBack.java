/*
 * Callback interface that reports Bluetooth LE readiness, device discovery, connection changes and
 * the outcome of each send.
 */
package com.fennolor.bluetooth.ble;

import com.bde.parentcyTransport.ACSUtility.blePort;

import java.util.List;

public interface IBLECallBack {

	void onReadyForUse();
	void onFindDevice(blePort device);
	void onDiscoveryCompleted(List<blePort> devices);
	void onConnected(blePort device);
	void onConnectFail();
	void onDisConnect(blePort device);
	void onSended(boolean isSended);
}
