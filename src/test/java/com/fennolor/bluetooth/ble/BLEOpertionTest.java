/*
 * Robolectric tests drive BLEOpertion against shadowed Android Bluetooth classes and check the
 * order of the IBLECallBack events it reports. A reflection proxy implements the callback: it
 * appends each invoked method's name to calls and keeps its first argument in arg. Assertions
 * therefore compare call-order strings and inspect the latest argument. Helpers simulate a device
 * advertisement and a peripheral that accepts a GATT connection and offers one writable, notifying
 * characteristic.
 */
package com.fennolor.bluetooth.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.os.Looper;

import com.bde.parentcyTransport.ACSUtility.blePort;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BLEOpertionTest {

	private static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final List<String> calls = new ArrayList<>();
	private Object arg;
	private final IBLECallBack callBack = (IBLECallBack) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IBLECallBack.class }, (proxy, method, args) -> {
				// Callbacks without parameters, such as onReadyForUse and onConnectFail, set arg
				// back to null.
				arg = args == null ? null : args[0];
				// Every interface method is void, so the proxy discards this boolean.
				return calls.add(method.getName());
			});
	private BLEOpertion ble;
	private BluetoothGatt gatt;

	@Before
	public void open() throws Exception {
		ble = create(true);
		// Idling runs work posted to the main looper during construction, so each test starts with
		// onReadyForUse already recorded.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BLEOpertion create(boolean canUseBLE) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, canUseBLE);
		return new BLEOpertion(RuntimeEnvironment.getApplication(), callBack);
	}

	private void advertise(String address) {
		// getSingleLeScanCallback requires exactly one registered scan callback; the advertisement
		// is delivered with rssi 0 and no scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), 0, null);
	}

	private void accept() {
		// Takes the GATT client that the connect call opened on device A.
		gatt = shadowOf(adapter.getRemoteDevice(A)).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(null, 0);
		service.addCharacteristic(new BluetoothGattCharacteristic(null, 8 | 16, 0)); // write, notify
		shadowOf(gatt).addDiscoverableService(service);
		// Reporting the connection lets service discovery find the writable characteristic, which
		// leads to onConnected.
		shadowOf(gatt).notifyConnection(A);
	}

	@Test
	public void supportCheck() {
		assertEquals("[onReadyForUse]", calls.toString());
		assertEquals("Can't use BLE", assertThrows(Exception.class, () -> create(false)).getMessage());
	}

	@Test
	public void discovery() {
		ble.startDiscover();
		advertise(A);
		// The repeated advertisement from A must not produce a second onFindDevice; only A and B
		// count.
		advertise(A);
		advertise(B);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertEquals("[onReadyForUse, onFindDevice, onFindDevice, onDiscoveryCompleted]", calls.toString());
		assertEquals(2, ((List<?>) arg).size());
		// Restarting and then stopping the scan must unregister every scan callback.
		ble.startDiscover();
		ble.stopDiscover();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connect() {
		// An unparseable address is expected to end in onConnectFail rather than an exception.
		ble.connect("not-an-address");
		ble.startDiscover();
		advertise(A);
		// arg holds the blePort delivered by onFindDevice for A.
		ble.connect((blePort) arg);
		accept();
		assertEquals("[onReadyForUse, onConnectFail, onFindDevice, onConnected]", calls.toString());
		assertTrue(ble.isConnect((blePort) arg));
		assertFalse(ble.isConnect(new blePort(adapter.getRemoteDevice(B))));
	}

	@Test
	public void send() {
		ble.connect(A);
		accept();
		ble.writeData(new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, shadowOf(gatt).getLatestWrittenBytes());
		// Index 2 follows onReadyForUse and onConnected.
		assertEquals("onSended", calls.get(2));
		assertEquals(true, arg);
	}

	@Test
	public void receive() throws Exception {
		ble.connect(A);
		accept();
		for (byte[] value : new byte[][] { { 1, 2, 3, 4, 5 }, { 6, 7 } })
			ble.acsUtility.onCharacteristicChanged(gatt, null, value);
		byte[] buffer = new byte[4];
		// The two packets queue 7 bytes; this read fills all 4 slots with 1, 2, 3, 4.
		assertEquals(4, ble.read(buffer));
		assertEquals(3, ble.read(buffer));
		// The second read wrote only 5, 6, 7 at the front, so the 4 from the first read remains in
		// the last slot.
		assertArrayEquals(new byte[] { 5, 6, 7, 4 }, buffer);
		// With the queue drained, read is expected to throw instead of returning 0.
		assertThrows(java.io.IOException.class, () -> ble.read(buffer));
	}

	@Test
	public void disconnect() {
		ble.connect(A);
		accept();
		ble.disConnect();
		assertEquals("onDisConnect", calls.get(2));
		// arg is the port passed to onDisConnect, which must no longer count as connected.
		assertFalse(ble.isConnect((blePort) arg));
	}
}
