/*
 * Drives BLEReactModule through JS-style promises against Robolectric's Bluetooth shadows, with
 * each test acting as the peripheral. The test plants scan results, builds the GATT service once a
 * connection object exists, reads the JSON the module writes, and feeds JSON replies back through
 * the GATT callback. Time moves only when idle advances the main looper's clock, so scan windows
 * and reply timeouts are stepped explicitly. setUp turns the adapter on before each test. tearDown
 * disconnects the module and stops scanning on the controller that BLEController.getInstance
 * returns.
 */
package com.raltalix.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.blePair.controller.BLEController;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Wi-Fi setup over Bluetooth LE: the phone is Robolectric's Bluetooth, the test plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEModulesTest {
    /**
     * MAC of the OPL_1 peripheral. connect also passes it to notifyConnection, so it must match
     * the device the scan found.
     */
    private static final String ADDRESS = "11:22:33:44:55:66";

    /** A promise JS holds: what it resolved with, or the message it was rejected with. */
    private static class Answer {
        /**
         * Stays null until resolve runs, so assertNull(value) means the request has not been
         * answered yet.
         */
        Object value;
        String error;
        /**
         * PromiseImpl calls the first callback on resolve and the second on reject. Resolve keeps
         * the first argument as is. Reject expects a map and keeps only its "message", so tests
         * compare plain strings such as "connect fail".
         */
        final Promise promise = new PromiseImpl(a -> value = a[0], a -> error = ((ReadableMap) a[0]).getString("message"));
    }

    private TestApp app;
    private BLEReactModule module;
    private BluetoothAdapter adapter;

    private BLEReactModule module() {
        // Looks up the instance the host registered under its JS name, so the tests call the same
        // object React would.
        return (BLEReactModule) app.reactContext.getNativeModule("BLEReactModule");
    }

    @Before
    public void setUp() {
        app = TestApp.start();
        module = module();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, startScanBLE rejects at once, as scanRejectsWhenBluetoothIsOff
        // shows. A test that needs the radio off switches it off itself after this.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Disconnect first: it closes the GATT link and rejects any request still pending. Then
        // scanning is stopped through getInstance, so scan state held by the controller is reset
        // as well.
        module.disconnect();
        BLEController.getInstance().stopScan();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due. For example,
        // idle(3000) reaches the end of a 3000 ms scan window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BluetoothDevice nearby(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Registers the device as an LE scan result with RSSI -40 and no scan record, so only the
        // name on the device shadow identifies it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 0));
        return device;
    }

    private Answer scan() {
        Answer scan = new Answer();
        module.startScanBLE(3000, scan.promise);
        // Idles the full window so the scan ends and the module knows the device before connectBLE
        // looks it up by name.
        idle(3000);
        return scan;
    }

    /** Finds and connects the device OPL_1; the device offers its service once the link is up. */
    private BluetoothGatt connect(Answer connect) {
        BluetoothDevice device = nearby(ADDRESS, "OPL_1");
        scan();
        module.connectBLE("OPL_1", connect.promise);
        // The first GATT object on the device shadow is the one connectBLE opened, so the service
        // must be attached to it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Built only after connectBLE has run, from the UUIDs BLEController exposes: a notify
        // characteristic carrying the CCCD descriptor, and a write characteristic for requests.
        BluetoothGattService service = new BluetoothGattService(BLEController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEController.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BLEController.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEController.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept enabling notifications on this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Comes last, so the connection the module sees already has the service ready to discover.
        // connectResolvesOnceTheDeviceNotifies shows the promise is resolved by the time this
        // returns.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private static JSONObject request(BluetoothGatt gatt) throws Exception {
        // Reads only the latest write, so each call reads the request the module made just before
        // it.
        return new JSONObject(new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(BluetoothGatt gatt, String json) {
        BluetoothGattCharacteristic notify = gatt.getService(BLEController.SERVICE_UUID).getCharacteristic(BLEController.NOTIFY_UUID);
        byte[] value = json.getBytes(StandardCharsets.UTF_8);
        notify.setValue(value);
        // Calls the module's callback directly, as if the device had sent a notification carrying
        // this JSON.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    @Test
    public void scanResolvesTheOplDevicesWhenItEnds() {
        nearby(ADDRESS, "OPL_1");
        nearby("11:22:33:44:55:77", "Speaker");
        Answer scan = new Answer();
        module.startScanBLE(3000, scan.promise);
        // At 2000 of 3000 ms nothing has resolved yet: the answer waits for the window to end, not
        // for the first match.
        idle(2000);
        assertNull(scan.value);
        idle(1000);
        ReadableArray found = (ReadableArray) scan.value;
        // The "Speaker" result is left out; only OPL_1 comes back, as a map with its name and
        // address.
        assertEquals(1, found.size());
        assertEquals("OPL_1", found.getMap(0).getString("name"));
        assertEquals(ADDRESS, found.getMap(0).getString("address"));
    }

    @Test
    public void scanRejectsWhenBluetoothIsOff() {
        shadowOf(adapter).setEnabled(false);
        Answer scan = new Answer();
        module.startScanBLE(3000, scan.promise);
        // The rejection is synchronous, so no idle is needed before checking it.
        assertEquals("start scan fail", scan.error);
    }

    @Test
    public void connectResolvesOnceTheDeviceNotifies() {
        Answer connect = new Answer();
        BluetoothGatt gatt = connect(connect);
        assertEquals("OPL_1", connect.value);
        assertTrue(shadowOf(gatt).isConnected());
    }

    @Test
    public void connectRejectsAnUnknownDeviceOrALinkThatFails() {
        Answer unknown = new Answer();
        // No scan has run, so the name is unknown and connectBLE rejects immediately.
        module.connectBLE("OPL_9", unknown.promise);
        assertEquals("start connect fail", unknown.error);

        BluetoothDevice device = nearby(ADDRESS, "OPL_1");
        scan();
        Answer failed = new Answer();
        module.connectBLE("OPL_1", failed.promise);
        // Status 133 with STATE_DISCONNECTED is a failed link. The module rejects with "connect
        // fail" and closes that GATT object.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals("connect fail", failed.error);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void requestsAnswerWithTheDevicesReply() throws Exception {
        BluetoothGatt gatt = connect(new Answer());
        Answer wifiList = new Answer();
        // Two requests are in flight at once. Their replies arrive below in reverse order.
        module.scanWifiList(wifiList.promise);
        assertEquals("scanWifi", request(gatt).getString("cmd"));
        Answer info = new Answer();
        module.getDeviceInfo(info.promise);
        assertEquals("getDeviceInfo", request(gatt).getString("cmd"));
        // Replies are matched to requests by their "cmd" field, not by arrival order. This
        // getDeviceInfo reply resolves info even though scanWifi was sent first.
        reply(gatt, "{\"cmd\":\"getDeviceInfo\",\"mac\":\"A1\"}");
        reply(gatt, "{\"cmd\":\"scanWifi\",\"list\":[\"Home\"]}");
        // Each promise resolves with the reply's raw JSON string, unchanged.
        assertEquals("{\"cmd\":\"scanWifi\",\"list\":[\"Home\"]}", wifiList.value);
        assertEquals("{\"cmd\":\"getDeviceInfo\",\"mac\":\"A1\"}", info.value);

        Answer wifi = new Answer();
        module.connectWifi("Home", "secret", wifi.promise);
        JSONObject sent = request(gatt);
        assertEquals("connectWifi", sent.getString("cmd"));
        assertEquals("Home", sent.getString("ssid"));
        assertEquals("secret", sent.getString("pwd"));
        reply(gatt, "{\"cmd\":\"connectWifi\",\"result\":0}");
        assertEquals("{\"cmd\":\"connectWifi\",\"result\":0}", wifi.value);

        Answer bySsid = new Answer();
        module.connectWifiBySsid("Hidden", "pw", bySsid.promise);
        assertEquals("connectWifiBySsid", request(gatt).getString("cmd"));
        // request reads the same last write again, so the two checks examine one payload.
        assertEquals("Hidden", request(gatt).getString("ssid"));
        reply(gatt, "{\"cmd\":\"connectWifiBySsid\",\"result\":0}");
        assertEquals("{\"cmd\":\"connectWifiBySsid\",\"result\":0}", bySsid.value);

        Answer net = new Answer();
        module.postNetInfo("4g", net.promise);
        assertEquals("4g", request(gatt).getString("type"));
        reply(gatt, "{\"cmd\":\"postNetInfo\",\"result\":0}");
        assertEquals("{\"cmd\":\"postNetInfo\",\"result\":0}", net.value);
    }

    @Test
    public void requestRejectsWithoutALinkOrAReply() {
        Answer offline = new Answer();
        module.getDeviceInfo(offline.promise);
        // With no link the request rejects at once, as "<cmd> fail: not connected".
        assertEquals("getDeviceInfo fail: not connected", offline.error);

        connect(new Answer());
        Answer info = new Answer();
        module.getDeviceInfo(info.promise);
        // The two idles pin the timeout: there is no error at REPLY_TIMEOUT - 1 ms, and the
        // rejection comes exactly at REPLY_TIMEOUT.
        idle(BLEController.REPLY_TIMEOUT - 1);
        assertNull(info.error);
        idle(1);
        assertEquals("getDeviceInfo no reply", info.error);
    }

    @Test
    public void stopAllCommodAndDisconnectStopTheRequests() {
        BluetoothGatt gatt = connect(new Answer());
        Answer info = new Answer();
        module.getDeviceInfo(info.promise);
        // stopAllCommod rejects every pending request as "<cmd> stop". A later reply for that cmd
        // then resolves nothing.
        module.stopAllCommod();
        assertEquals("getDeviceInfo stop", info.error);
        reply(gatt, "{\"cmd\":\"getDeviceInfo\"}");
        assertNull(info.value);

        Answer wifiList = new Answer();
        module.scanWifiList(wifiList.promise);
        // disconnect rejects pending requests as "<cmd> disconnect" and closes the GATT object.
        module.disconnect();
        assertEquals("scanWifi disconnect", wifiList.error);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(gatt).isConnected());
    }
}
