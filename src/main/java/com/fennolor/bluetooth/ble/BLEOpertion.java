/*
 * Wraps an ACSUtility BLE port helper and passes its callbacks on to an IBLECallBack. It also
 * queues received packets so callers can read them like a blocking stream. Discovery can start
 * only after utilReadyForUse sets isReady. Ports found during a scan collect in bluetoothList and
 * are handed over when enumeration finishes. Incoming packets queue in readData, which read drains
 * into the caller's buffer.
 */
package com.fennolor.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bde.parentcyTransport.ACSUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class BLEOpertion implements ACSUtility.IACSUtilityCallback {

	public ACSUtility acsUtility;
	public Context context;

	/**
	 * Returns false below API level 18 (JELLY_BEAN_MR2) without querying the package manager;
	 * otherwise reports whether the device declares the BLE feature.
	 */
	public static boolean isCanUseBLE(Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;
		}
		return context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Rejects null arguments with a NullPointerException and unsupported hardware with a plain
	 * Exception, so a constructed instance always has both acsUtility and callBack set.
	 */
	public BLEOpertion(Context context, IBLECallBack _callBack) throws Exception {
		if (context == null || _callBack == null) {
			throw new NullPointerException("context or callBack is NULL");
		}
		this.context = context;
		if (isCanUseBLE(context)) {
			acsUtility = new ACSUtility(context, this);
			callBack = _callBack;
		} else {
			throw new Exception("Can't use BLE");
		}
	}

	private boolean discovering = false;
	private List<ACSUtility.blePort> bluetoothList = new ArrayList<ACSUtility.blePort>();

	public void startDiscover() {
		// Ignored until utilReadyForUse has run and while a scan is running; the previous results
		// are cleared only when a new scan actually starts.
		if (acsUtility != null && isReady && !discovering) {
			acsUtility.enumAllPorts(10);
			discovering = true;
			if (bluetoothList != null)
				bluetoothList.clear();
		}
	}

	public void stopDiscover() {
		if (discovering) {
			acsUtility.stopEnum();
			discovering = false;
		}
	}

	public void writeData(byte[] value) {
		if (acsUtility != null) {
			acsUtility.writePort(value);
		}
	}

	public void connect(ACSUtility.blePort device) {
		if (acsUtility != null && !acsUtility.isPortOpened(device)) {
			acsUtility.openPort(device);
		}
	}

	/**
	 * A malformed address is reported through onConnectFail at once, without calling into
	 * acsUtility.
	 */
	public void connect(String address) {

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			callBack.onConnectFail();
			return;
		}
		if (acsUtility != null) {
			acsUtility.openPort(address);
		}
	}

	public void disConnect() {
		if (acsUtility != null) {
			acsUtility.closePort();
		}
	}

	public void closeACSUtility() {
		if (acsUtility != null) {
			acsUtility.closeACSUtility();
		}
	}

	public boolean isConnect(ACSUtility.blePort device) {
		// Unlike the other port methods, this has no null check on acsUtility.
		return acsUtility.isPortOpened(device);
	}

	// IBLECallBack
	private IBLECallBack callBack;

	private boolean isReady = false;

	@Override
	public void didClosePort(ACSUtility.blePort port) {
		callBack.onDisConnect(port);
	}

	@Override
	public void didFinishedEnumPorts() {
		callBack.onDiscoveryCompleted(bluetoothList);
		// discovering is reset only after the callback has run, so a startDiscover call made from
		// inside onDiscoveryCompleted is ignored.
		discovering = false;
	}

	@Override
	public void didFoundPort(ACSUtility.blePort port) {
		bluetoothList.add(port);
		callBack.onFindDevice(port);
	}

	@Override
	public void didOpenPort(ACSUtility.blePort port, Boolean isOpened) {
		if (isOpened) {
			callBack.onConnected(port);
		} else {
			callBack.onConnectFail();
		}
	}

	public List<byte[]> readData = new Vector<byte[]>();

	@Override
	public void didPackageReceived(ACSUtility.blePort port, byte[] data) {
		readData.add(data);
	}

	@Override
	public void didPackageSended(boolean isSended) {
		callBack.onSended(isSended);
	}

	@Override
	public void heartbeatDebug() {
	}

	@Override
	public void utilReadyForUse() {
		isReady = true;
		callBack.onReadyForUse();
	}

	public void cleanData() {
		readData.clear();
	}

	/**
	 * Counts queued packets, not bytes.
	 */
	public int available() {
		if (readData != null) {
			return readData.size();
		}
		return 0;
	}

	public int read(byte[] buffer) throws IOException {

		// wait up to about 5 seconds for data to arrive
		int cnt = 0;
		while (readData.size() <= 0) {
			cnt++;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// 500 passes of a 10 ms sleep give the wait limit.
			if (readData.size() > 0 || cnt >= 500) {
				break;
			}
		}

		if (readData.size() > 0) {
			int i = 0;
			int j = 0;
			// Example with an 8-byte buffer and queued packets of 5 and 6 bytes: the first is
			// copied whole, so j is 5. The second is cut to 3 bytes and its last 3 bytes are
			// pushed back to the front of the queue. The method then returns 8.
			while (readData.size() > 0 && j < buffer.length) {
				byte[] buf = readData.remove(0);
				if (buf != null) {
					int len = Math.min(buf.length, buffer.length - j);
					for (i = j; i < j + len; i++)
						buffer[i] = buf[i - j];
					j = i;
					if (len < buf.length) {
						readData.add(0, Arrays.copyOfRange(buf, len, buf.length));
					}
				}
			}
			return i;
		} else {
			// Reached only when the wait ends with nothing queued.
			throw new IOException("there is no data to read");
		}
	}
}
