/*
 * Drives the Android-only React modules through the started app. Permission, location and
 * Bluetooth prompts come back through MainActivity's result handlers, alongside toasts,
 * preferences, package lookup, gzip, traceroute, the kWh CSV export, the store intent, the locale
 * and the RF device list. Callbacks and promises all append to one answers list, resolutions as
 * their value and rejections as their code, so each test asserts the whole sequence in call order.
 * The answer helper plays the user at a system prompt. tearDown clears MainActivity's static
 * permission listener before the next test.
 */
package com.galrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.elteren.NativeLocalModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.raltalix.module.AndroidReactModule;
import com.raltalix.module.DiagnoseModule;
import com.raltalix.module.EncourageModule;
import com.raltalix.module.PowerStatisticAlarmModule;
import com.telteTra.NativeRfBridgeModule;
import com.zenberix.AndroidPermissionModule;

import common.PreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android-only modules besides Wi-Fi: permissions, location service and Bluetooth through
 * MainActivity, toasts, settings, installed apps, files, traceroute, the kWh history CSV, the app
 * store, the locale and the RF bridge's alarm devices. Robolectric plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private TestApp app;
    private AndroidReactModule module;
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Callbacks record only their first argument.
     */
    private final Callback cb = args -> answers.add(args[0]);

    @Before
    public void setUp() {
        app = TestApp.start();
        module = module(AndroidReactModule.class);
    }

    @After
    public void tearDown() {
        MainActivity.registerPermissionListener(null);
    }

    /** The module the host created, looked up by the name JS uses (each of these is named as its class). */
    private <T> T module(Class<T> type) {
        // Each module is registered under its class's simple name, so the class alone finds it.
        return type.cast(app.reactContext.getNativeModule(type.getSimpleName()));
    }

    @Test
    public void locationPermissionIsAskedAndAnswered() {
        module.hasLocationPermission(cb);
        module.getLocationPermission(cb);
        PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_LOCATION_PERMISSION, request.requestCode);
        assertArrayEquals(new String[]{LOCATION}, request.requestedPermissions);
        answer(request, true);
        module.hasLocationPermission(cb);
        // Not yet granted (false); the request is granted and its callback answers true; a fresh
        // check then answers true.
        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void deniedPermissionAnswersFalseAndGrantedOneAnswersAtOnce() {
        module.getPermission(CAMERA, cb);
        PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_PERMISSION, request.requestCode);
        // A denial answers false, and a later check also answers false.
        answer(request, false);
        module.hasPermission(CAMERA, cb);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.getPermission(Manifest.permission.RECORD_AUDIO, cb);
        // A permission already granted answers true at once without a prompt, so the last request
        // is still the CAMERA one.
        assertEquals(List.of(false, false, true), answers);
        assertEquals(request, shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    public void androidPermissionModuleChecksRequestsAndOpensSettings() {
        AndroidPermissionModule permissions = module(AndroidPermissionModule.class);
        permissions.hasPermissions(array(LOCATION, CAMERA), promise());
        permissions.requestPermissionts(array(LOCATION, CAMERA), promise());
        answer(shadowOf(app.activity).getLastRequestedPermission(), true);
        permissions.hasPermissions(array(LOCATION, CAMERA), promise());
        permissions.requestPermissionts(array(Manifest.permission.READ_CONTACTS), promise());
        PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE, request.requestCode);
        answer(request, false);
        // Two unchecked permissions give false; once granted, both the request and the check
        // resolve true; the denied READ_CONTACTS request rejects with code 10086.
        assertEquals(List.of(false, true, true, "10086"), answers);

        permissions.openPermissionSetting();
        Intent settings = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings open on this package's details page.
        assertEquals(Uri.parse("package:com.galrenex"), settings.getData());
    }

    @Test
    public void locationServiceIsOpenedFromSettings() {
        LocationManager locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        // With the providers in their default state, the location service answers true at once and
        // no settings screen is needed.
        module.getLocationService(cb);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        module.hasLocationService(cb);
        module.getLocationService(cb);
        // With both providers off, the check answers false and the module opens the location
        // settings for a result.
        Intent settings = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider is back on when the result arrives, and that alone is enough
        // for true.
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(List.of(true, false, true), answers);
    }

    @Test
    public void bluetoothIsTurnedOnThroughTheSystemPrompt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        module.openBlueTooth(cb);
        // A disabled adapter makes the module start the system's enable prompt for a result.
        Intent prompt = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.activity).receiveResult(prompt, Activity.RESULT_OK, null);
        module.openBlueTooth(cb);
        // Once the adapter is on, the callback answers true and no prompt is started.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());

        shadowOf(adapter).setEnabled(false);
        module.openBlueTooth(cb);
        // A cancelled prompt answers false; the earlier prompt intent is reused to deliver this
        // result.
        shadowOf(app.activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true, true, false), answers);
    }

    @Test
    public void toastsVibrationAndInstalledApps() {
        module.showToastShort("saved");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        module.showToastLong("device offline");
        assertEquals("device offline", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        module.initVibrateAble(true);
        // The flag is written to preferences, where a fresh PreferencesUtil reads it.
        assertTrue(new PreferencesUtil(app.activity).getVibrateAble());

        PackageInfo camera = new PackageInfo();
        camera.packageName = "com.example.camera";
        shadowOf(app.activity.getPackageManager()).installPackage(camera);
        module.hasEwelinkCamera("COM.EXAMPLE.CAMERA", promise());
        module.hasEwelinkCamera("com.example.missing", promise());
        // The lookup ignores case, so the upper-case name finds the installed package; a missing
        // package rejects with code EUNSPECIFIED.
        assertEquals(List.of("exist", "EUNSPECIFIED"), answers);
    }

    @Test
    public void compressFilesGzipsTheFilesBytes() throws Exception {
        File dir = app.activity.getCacheDir();
        Files.write(new File(dir, "a.log").toPath(), "first ".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.log").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        File gz = new File(dir, "logs.gz");
        module.compressFiles(array(dir + "/a.log", dir + "/missing.log", dir + "/b.log"), gz.getPath());
        try (InputStream in = new GZIPInputStream(new FileInputStream(gz))) {
            // Files that exist are joined in the given order into one gzip stream, and the missing
            // one is skipped: "first " + "second" = "first second".
            assertEquals("first second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Nothing to read: no archive.
        File none = new File(dir, "none.gz");
        module.compressFiles(array(dir + "/missing.log"), none.getPath());
        assertFalse(none.exists());
    }

    @Test
    public void traceRouteToLocalhost() {
        // Traceroute runs off the calling thread, so its answer is awaited.
        module(DiagnoseModule.class).startTraceRoute("127.0.0.1", promise());
        await();
        ReadableMap result = (ReadableMap) answers.get(0);
        assertEquals(1, result.getInt("isSuccess"));
        assertEquals("127.0.0.1", result.getString("ip"));
        // Reaching localhost takes one hop, logged as a single line: name, address in brackets,
        // time in ms.
        assertTrue(result.getString("logStr"), result.getString("logStr").matches("\\S+ \\(127\\.0\\.0\\.1\\) [0-9.]+ ms\n"));
    }

    @Test
    public void hundredDaysOfKwhBecomeMonthlyCsvBlocks() throws Exception {
        // Newest day first: today used 2.0550 kWh (bytes 2, 05, 50), every other day 1.0000.
        String data = "020532" + "010000".repeat(99);
        module(PowerStatisticAlarmModule.class).writeHundredDaysKwhDataToCsv(data, "0.4", cb);
        await();
        ReadableMap result = (ReadableMap) answers.get(0);
        assertEquals(0, result.getInt("error"));
        assertTrue(result.getString("msg").endsWith("/history.csv"));
        List<String> lines = Files.readAllLines(new File(result.getString("msg")).toPath());

        Calendar today = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DATE, -99);
        int months = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH)
                - first.get(Calendar.YEAR) * 12 - first.get(Calendar.MONTH) + 1;
        List<String> rows = new ArrayList<>();
        double total = 0;
        for (String line : lines) {
            if (line.matches("\\d{4}\\.\\d{2}\\.\\d{2},.*")) {
                rows.add(line);
            } else if (line.startsWith("total,")) {
                total += Double.parseDouble(line.split(",")[1]);
            }
        }
        assertEquals(months, Collections.frequency(lines, "date,kw/h,cost"));
        // Each month block has one header line and one label line, such as an empty quoted field
        // followed by a three-letter month and year.
        assertEquals(months, lines.stream().filter(l -> l.matches("\"\",[A-Z][a-z]{2}\\.\\d{4},")).count());
        assertEquals(100, rows.size());
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(today.getTime()) + ",2.0550,0.82", rows.get(99));
        // Rows run oldest first, and cost is kWh times the price: 2.0550 × 0.4 = 0.822 shows as
        // 0.82, and 1.0000 × 0.4 as 0.40.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(first.getTime()) + ",1.0000,0.40", rows.get(0));
        // The days add up to 99 + 2.055 = 101.055, yet the monthly totals sum to 101.06, so each
        // total is printed to two decimals.
        assertEquals(101.06, total, 0.001);

        answers.clear();
        module(PowerStatisticAlarmModule.class).writeHundredDaysKwhDataToCsv("", "0.4", cb);
        await();
        // Empty data answers false instead of a result map.
        assertEquals(false, answers.get(0));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void appStoreAndLocalCountry() {
        module(EncourageModule.class).openAppStore();
        Intent market = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store is opened with a VIEW intent on the market URI for this package.
        assertEquals(Uri.parse("market://details?id=com.galrenex"), market.getData());

        module(NativeLocalModule.class).getLocalCountry(promise());
        // The country comes from the de-rDE locale set by the test's qualifiers.
        assertEquals("DE", ((ReadableMap) answers.get(0)).getString("countryCode"));
    }

    @Test
    public void rfBridgeKeepsTheAlarmDevices() throws Exception {
        NativeRfBridgeModule rf = module(NativeRfBridgeModule.class);
        WritableArray devices = Arguments.createArray();
        devices.pushMap(device("rf1", "Door"));
        devices.pushMap(device("rf2", "Window"));
        rf.saveInfo(devices);
        rf.addChangeDeleteInfo(device("rf2", "Back window"), "rf2");
        rf.deleteDevice("rf1");
        // The save stores both devices, the add with an existing id renames rf2, and the delete
        // removes rf1.
        assertEquals("[rf2 Back window]", stored());

        // A device added and deleted again leaves the others as they were.
        rf.addChangeDeleteInfo(device("rf9", "Garage"), "rf9");
        rf.deleteDevice("rf9");
        assertEquals("[rf2 Back window]", stored());
    }

    @Test
    public void rfBridgeAddsANewDeviceAndMatchesWholeIds() throws Exception {
        NativeRfBridgeModule rf = module(NativeRfBridgeModule.class);
        rf.addChangeDeleteInfo(device("rf10", "Door"), "rf10");
        rf.addChangeDeleteInfo(device("rf1", "Hall"), "rf1");
        // rf1 is a prefix of rf10 but not a match, so adding it appends a new device instead of
        // replacing rf10.
        assertEquals("[rf10 Door, rf1 Hall]", stored());
        rf.addChangeDeleteInfo(device("rf1", "Porch"), "rf1");
        // Renaming or deleting rf1 leaves rf10 untouched.
        assertEquals("[rf10 Door, rf1 Porch]", stored());
        rf.deleteDevice("rf1");
        assertEquals("[rf10 Door]", stored());
    }

    @Test
    public void firstRfItemOnAFreshInstallIsStored() throws Exception {
        // With no list stored yet, the first add still creates one.
        module(NativeRfBridgeModule.class).addChangeDeleteInfo(device("rf1", "Door"), "rf1");
        assertEquals("[rf1 Door]", stored());
    }

    /** The user's choice in the system's permission prompt. */
    private void answer(PermissionsRequest request, boolean grant) {
        int[] results = new int[request.requestedPermissions.length];
        // A grant leaves every result at 0, which is PERMISSION_GRANTED, and grants in the shadow
        // so that later checks pass too; a denial fills PERMISSION_DENIED and grants nothing.
        if (grant) {
            shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private String stored() throws Exception {
        // Reads the stored JSON array and renders each device as "id name" in stored order.
        JSONArray devices = new JSONArray(MainApplication.getInstance().preferencesUtil.getAlarmDeviceInfo());
        List<String> found = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            found.add(devices.getJSONObject(i).getString("id") + " " + devices.getJSONObject(i).getString("name"));
        }
        return found.toString();
    }

    private static WritableMap device(String id, String name) {
        WritableMap map = Arguments.createMap();
        map.putString("id", id);
        map.putString("name", name);
        return map;
    }

    private static WritableArray array(String... values) {
        WritableArray array = Arguments.createArray();
        for (String value : values) {
            array.pushString(value);
        }
        return array;
    }

    private PromiseImpl promise() {
        // Resolutions add their value; rejections add only the error map's code.
        return new PromiseImpl(cb, args -> answers.add(((ReadableMap) args[0]).getString("code")));
    }

    private void await() {
        // Blocks until the first answer arrives, for modules that reply from another thread.
        TestApp.waitFor("answer", () -> !answers.isEmpty());
    }
}
