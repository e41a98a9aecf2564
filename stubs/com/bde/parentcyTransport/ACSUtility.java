// Stand-in for the vendor's BLE serial-port library, working through android.bluetooth.
package com.bde.parentcyTransport;

import static android.bluetooth.BluetoothGattCharacteristic.*;

import android.bluetooth.*;
import android.content.Context;
import android.os.*;

import java.util.*;

public class ACSUtility extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback, Runnable {

	public interface IACSUtilityCallback {
		void didClosePort(blePort port);
		void didFinishedEnumPorts();
		void didFoundPort(blePort port);
		void didOpenPort(blePort port, Boolean isOpened);
		void didPackageReceived(blePort port, byte[] data);
		void didPackageSended(boolean isSended);
		void heartbeatDebug();
		void utilReadyForUse();
	}

	public record blePort(BluetoothDevice device) {
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<BluetoothDevice> found = new HashSet<>();
	private final Context context;
	private final IACSUtilityCallback callback;
	private final BluetoothAdapter adapter;
	private blePort port;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writer;

	public ACSUtility(Context context, IACSUtilityCallback callback) {
		this.context = context;
		this.callback = callback;
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		handler.post(callback::utilReadyForUse);
	}

	public void enumAllPorts(float seconds) {
		found.clear();
		adapter.startLeScan(this);
		handler.postDelayed(this, (long) (seconds * 1000));
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
		if (found.add(device))
			callback.didFoundPort(new blePort(device));
	}

	@Override
	public void run() {
		stopEnum();
		callback.didFinishedEnumPorts();
	}

	public void stopEnum() {
		handler.removeCallbacks(this);
		adapter.stopLeScan(this);
	}

	public void openPort(blePort port) {
		this.port = port;
		gatt = port.device().connectGatt(context, false, this);
	}

	public void openPort(String address) {
		openPort(new blePort(adapter.getRemoteDevice(address)));
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			g.discoverServices();
			return;
		}
		g.close();
		if (writer == null) {
			callback.didOpenPort(port, false);
		} else {
			writer = null;
			callback.didClosePort(port);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		for (BluetoothGattService service : g.getServices())
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if ((c.getProperties() & (PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE)) != 0)
					writer = c;
				if ((c.getProperties() & PROPERTY_NOTIFY) != 0)
					g.setCharacteristicNotification(c, true);
			}
		if (writer == null)
			g.disconnect();
		else
			callback.didOpenPort(port, true);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
		callback.didPackageReceived(port, value);
	}

	public boolean isPortOpened(blePort port) {
		return writer != null && this.port.equals(port);
	}

	public void writePort(byte[] value) {
		callback.didPackageSended(writer != null && writer.setValue(value) && gatt.writeCharacteristic(writer));
	}

	public void closePort() {
		if (gatt != null)
			gatt.disconnect();
	}

	public void closeACSUtility() {
		stopEnum();
		closePort();
	}
}
