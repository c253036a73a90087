/*
 * Runs the BLE pairing flow as a singleton. startScan fills devices by name, connectBLE opens GATT
 * to one of them, and gattCallback finishes setup by discovering services and then enabling
 * notifications before resolving the connect promise. send keys each request by its cmd in
 * commands, and a reply, a timeout, a disconnect or stopAllCommodCB settles it. GATT callbacks and
 * JS calls may arrive on different threads, so shared connection fields are read and written under
 * the instance lock.
 */
package com.blePair.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wi-Fi setup of a device over Bluetooth LE. Scans for the devices whose name starts with a prefix,
 * connects to one of them by name and talks to it over GATT: a request is the JSON object
 * {"cmd": name, ...} written to WRITE_UUID; the device answers with a notification on NOTIFY_UUID
 * carrying a JSON object with the same "cmd", and that text settles the request's promise.
 */
public class BLEController {
    private static final String TAG = "BLEController";
    /**
     * Both characteristics are looked up in this service.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; writing it tells the device to send
     * notifications.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long a request waits for the device's reply, in ms. */
    public static final long REPLY_TIMEOUT = 20000;

    public interface ScanCallBack {
        void onDiscoverBLEDevice(ReadableArray devices);
    }

    private static BLEController instance;

    /**
     * Main-looper handler that runs the scan end and the reply timeouts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last scan's devices by name; a name seen again replaces the stored device but is
     * not listed twice.
     */
    private final Map<String, BluetoothDevice> devices = new ConcurrentHashMap<>();
    /**
     * A reply is matched by its cmd alone, so at most one promise waits per command name.
     */
    private final Map<String, Promise> commands = new ConcurrentHashMap<>();
    /**
     * Application context taken in startScan and later used by connectBLE, so a scan must come
     * before a connect.
     */
    private Context context;
    private ScanCallback scanCallback;
    private Runnable scanEnd;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Settled once: resolved in onDescriptorWrite or rejected in close.
     */
    private Promise connectPromise;
    private String connectName;

    public static synchronized BLEController getInstance() {
        if (instance == null) {
            instance = new BLEController();
        }
        return instance;
    }

    /**
     * Scans for timeout ms, then hands the devices found whose name starts with namePrefix
     * ({name, address, rssi}) to scanCallBack. False when Bluetooth can't scan.
     */
    public synchronized boolean startScan(Context context, final Promise promise, final String namePrefix, int timeout, final ScanCallBack scanCallBack) {
        // Cancels any running scan and its pending scanEnd, so only one scan runs and the old list
        // is never delivered.
        stopScan();
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No scanner when there is no adapter or Bluetooth is off.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Clearing lets connectBLE see only this scan's devices.
        devices.clear();
        final WritableArray found = Arguments.createArray();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // With prefix "Dev", "Dev-1" is listed and "Lamp" and unnamed devices are skipped;
                // put() returns null only for a new name.
                if (name != null && name.startsWith(namePrefix) && devices.put(name, device) == null) {
                    WritableMap map = Arguments.createMap();
                    map.putString("name", name);
                    map.putString("address", device.getAddress());
                    map.putInt("rssi", result.getRssi());
                    found.pushMap(map);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The promise is settled only here; stopScan removes scanEnd, so scanCallBack is
                // not called after a failure.
                stopScan();
                promise.reject("scan fail " + errorCode);
            }
        };
        scanEnd = new Runnable() {
            @Override
            public void run() {
                stopScan();
                scanCallBack.onDiscoverBLEDevice(found);
            }
        };
        scanner.startScan(scanCallback);
        // Results are delivered only once timeout ms have passed.
        handler.postDelayed(scanEnd, timeout);
        return true;
    }

    public synchronized void stopScan() {
        if (scanEnd != null) {
            handler.removeCallbacks(scanEnd);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner is looked up only when a scan is registered.
        BluetoothLeScanner scanner = adapter == null || scanCallback == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
        scanEnd = null;
    }

    /**
     * Connects to the device of the last scan with this name; the promise resolves with the name
     * once the device's notifications are on. False when no such device can be connected.
     */
    public synchronized boolean connectBLE(String name, Promise promise) {
        // The name must come from the last scan.
        BluetoothDevice device = devices.get(name);
        if (device == null) {
            return false;
        }
        stopScan();
        // Any earlier connection is closed first, and its waiting promises are rejected with
        // "disconnect".
        disConnect();
        // autoConnect false asks for a direct connection; the outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        // The promise is kept only once connectGatt has returned a connection.
        connectPromise = promise;
        connectName = name;
        return true;
    }

    public synchronized void disConnect() {
        close(null, "disconnect");
    }

    /** Closes the connection (only if it is still gatt's, when gatt is given) and rejects what waits. */
    private synchronized void close(BluetoothGatt of, String reason) {
        // Callbacks from a replaced connection are ignored, so they cannot close the current one.
        if (of != null && of != gatt) {
            return;
        }
        // Fields are cleared before the promises are rejected, so a new connect started from a
        // rejection finds no stale state.
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        Promise p = connectPromise;
        connectPromise = null;
        if (p != null) {
            p.reject(reason);
        }
        rejectCommands(reason);
    }

    public void scanWifi(Promise promise) {
        send("scanWifi", new JSONObject(), promise);
    }

    public void connectWifi(String ssid, String pwd, Promise promise) {
        send("connectWifi", wifi(ssid, pwd), promise);
    }

    public void connectWifiBySsid(String ssid, String pwd, Promise promise) {
        send("connectWifiBySsid", wifi(ssid, pwd), promise);
    }

    public void getDeviceInfo(Promise promise) {
        send("getDeviceInfo", new JSONObject(), promise);
    }

    public void postNetInfo(String type, Promise promise) {
        JSONObject request = new JSONObject();
        try {
            request.put("type", type);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        send("postNetInfo", request, promise);
    }

    /** Rejects every request still waiting for its reply; a later reply is dropped. */
    public void stopAllCommodCB() {
        rejectCommands("stop");
    }

    private void rejectCommands(String reason) {
        // Iterates a copy of the keys while removing entries; remove returns null if a reply or
        // timeout has already taken an entry.
        for (String cmd : new ArrayList<>(commands.keySet())) {
            Promise p = commands.remove(cmd);
            if (p != null) {
                p.reject(cmd + " " + reason);
            }
        }
    }

    private JSONObject wifi(String ssid, String pwd) {
        JSONObject request = new JSONObject();
        try {
            request.put("ssid", ssid);
            request.put("pwd", pwd);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return request;
    }

    private synchronized void send(final String cmd, JSONObject request, final Promise promise) {
        // writeCharacteristic is set during connect setup in onServicesDiscovered.
        if (gatt == null || writeCharacteristic == null) {
            promise.reject(cmd + " fail: not connected");
            return;
        }
        try {
            // connectWifi("home", "pw") writes a JSON object with ssid, pwd and cmd keys as UTF-8
            // bytes.
            request.put("cmd", cmd);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // Registered before the write so that a fast reply finds its promise.
        commands.put(cmd, promise);
        writeCharacteristic.setValue(request.toString().getBytes(StandardCharsets.UTF_8));
        // A false return means the write was not queued, so no reply will come.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            commands.remove(cmd);
            promise.reject(cmd + " fail: write");
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The two-argument remove takes the entry only if it is still this promise,
                // leaving an answered request or a newer one alone.
                if (commands.remove(cmd, promise)) {
                    promise.reject(cmd + " no reply");
                }
            }
        }, REPLY_TIMEOUT);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.i(TAG, "connection state " + newState + " status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics can be read only after service discovery, whose result arrives
                // in onServicesDiscovered.
                if (!g.discoverServices()) {
                    close(g, "connect fail");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop at any stage, including during setup, rejects the connect promise and all
                // waiting commands.
                close(g, "connect fail");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
            synchronized (BLEController.this) {
                // Assigned under the lock because send reads it.
                writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
            }
            // Setup fails unless both characteristics and the descriptor exist and local
            // notification is switched on.
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || cccd == null
                    || !g.setCharacteristicNotification(notify, true)) {
                close(g, "connect fail");
                return;
            }
            // Writing the descriptor turns notifications on at the device;
            // setCharacteristicNotification only affects the phone side.
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(cccd)) {
                close(g, "connect fail");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                close(g, "connect fail");
                return;
            }
            Promise p;
            synchronized (BLEController.this) {
                // A late callback from a replaced connection is ignored.
                if (g != gatt) {
                    return;
                }
                p = connectPromise;
                connectPromise = null;
            }
            if (p != null) {
                // Resolved with the name given to connectBLE.
                p.resolve(connectName);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Each notification is parsed on its own as one JSON object.
            String reply = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            Log.i(TAG, "reply " + reply);
            try {
                // A reply with no "cmd", or one no request is waiting for, is dropped; text that
                // is not JSON is logged and dropped.
                Promise p = commands.remove(new JSONObject(reply).optString("cmd"));
                if (p != null) {
                    p.resolve(reply);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad reply " + reply);
            }
        }
    };
}
