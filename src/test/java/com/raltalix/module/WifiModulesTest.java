/*
 * Runs AndroidReactModule's Wi-Fi calls against Robolectric's WifiManager, ConnectivityManager and
 * activity shadows, with the test setting scan results, saved networks, the current connection and
 * DHCP data. Several calls finish later on another thread. Callback and promise answers go into a
 * thread-safe list, and await polls until a condition holds. The checks look at what the module
 * did to the shadow, mostly the network last passed to enableNetwork and the configuration saved
 * for it, and at the values it answered.
 */
package com.raltalix.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * AndroidReactModule's Wi-Fi jobs, with Robolectric's WifiManager playing the phone's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiModulesTest {
    private TestApp app;
    private WifiManager wifi;
    private AndroidReactModule module;
    /**
     * Each element is the argument array of one answer. promise() sends both resolve and reject
     * here, so tests tell them apart by value only.
     */
    private final List<Object[]> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = TestApp.start();
        wifi = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        module = module();
    }

    /** The module the host created, looked up by the name JS uses. */
    private AndroidReactModule module() {
        return (AndroidReactModule) app.reactContext.getNativeModule("AndroidReactModule");
    }

    @Test
    public void apModeJoinsTheDeviceAccessPointAndAnswersItsGateway() throws Exception {
        shadowOf(wifi).setScanResults(List.of(scan("Home"), scan("ITEAD-1000012345")));
        module.startApModeTask(answers::add);
        // startApModeTask returns before it joins anything, so this waits until it has enabled a
        // network.
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        // The module chose the ITEAD-1000012345 scan result over "Home" and saved it with a quoted
        // SSID and a fixed key.
        assertEquals("\"ITEAD-1000012345\"", joined.SSID);
        assertEquals("\"12345678\"", joined.preSharedKey);

        // The phone is now on the device's network, but the module answers only after the
        // connectivity broadcast below.
        connectTo("ITEAD-1000012345");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0104A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNetwork()));
        // The broadcast is delivered on the main looper, which runs only when idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer: code 0 and a map with the gateway address and the SSID.
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0)[0]);
        ReadableMap map = (ReadableMap) answers.get(0)[1];
        assertEquals("192.168.4.1", map.getString("inetAddress"));
        assertEquals("ITEAD-1000012345", map.getString("ssid"));
    }

    @Test
    public void apModeWaitsOutEmptyScansUntilTheDeviceShows() {
        // Wi-Fi just turned on: the first scans are empty, and each round waits a second.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        module.startApModeTask(answers::add);
        // Waits for a module log line starting with that prefix while scans are still empty. By
        // then no answer may have been given.
        await(() -> ShadowLog.getLogsForTag("AndroidReactModule").stream().anyMatch(log -> log.msg.startsWith("第2次")));
        assertTrue(answers.isEmpty());
        // Once the device appears in the results, the running search finds and enables it without
        // being restarted.
        shadowOf(wifi).setScanResults(List.of(scan("ITEAD-1000012345")));
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
    }

    @Test
    public void apModeWithoutDeviceAnswersZeroAndStopEndsTheSearch() {
        // Other networks only: the search would go on for a minute, stopApModeTask ends it.
        shadowOf(wifi).setScanResults(List.of(scan("Home")));
        module.startApModeTask(answers::add);
        List<Object[]> stopped = new CopyOnWriteArrayList<>();
        // The stop answers synchronously, once. The search then answers 0 and null without having
        // enabled any network.
        module.stopApModeTask(stopped::add);
        assertEquals(1, stopped.size());
        await(() -> !answers.isEmpty());
        assertArrayEquals(new Object[]{0, null}, answers.get(0));
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void connectAssignWifiJoinsTheNetwork() throws Exception {
        shadowOf(wifi).setScanResults(List.of(scan("Office")));
        module.connectAssignWifi("Office", "secret99", promise());
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"secret99\"", config.preSharedKey);
        // Given a password, the saved configuration uses WPA_PSK with the password quoted.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The promise resolves "connect" only after the phone reports being on Office.
        connectTo("Office");
        await(() -> !answers.isEmpty());
        assertEquals("connect", answers.get(0)[0]);
    }

    @Test
    public void connectAssignWifiWithWrongPasswordAnswersUnConnect() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Office\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // A saved open Office entry exists before the module tries the wrong password.
        int savedId = wifi.addNetwork(saved);
        connectTo("Home");
        shadowOf(wifi).setScanResults(List.of(scan("Office")));
        // The phone never gets onto Office: six tries of three seconds each.
        module.connectAssignWifi("Office", "wrong-pass", promise());
        await(() -> !answers.isEmpty());
        assertEquals("unConnect", answers.get(0)[0]);
        // After the failure there is still exactly one configured network, and the last one
        // enabled is the saved entry.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals(savedId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        answers.clear();
        // An SSID missing from the scan results, with an empty password, also ends in "unConnect".
        module.connectAssignWifi("Elsewhere", "", promise());
        await(() -> !answers.isEmpty());
        assertEquals("unConnect", answers.get(0)[0]);
    }

    @Test
    public void connectHomeWiFiEnablesTheSavedHomeNetwork() throws Exception {
        int homeId = saveHome();
        connectTo("Other");
        // Called with a null promise, so the module must not need one to do its work.
        module.connectHomeWiFi("Home", null);
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        // The module enables the Home entry that saveHome stored, by its id.
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void connectHomeWiFiLeavesABareHomeSsidAlreadyJoined() throws Exception {
        saveHome();
        connectTo("Home");
        module.connectHomeWiFi("Home", null);
        await(() -> ShadowLog.getLogsForTag("AndroidReactModule").stream()
                .anyMatch(log -> log.msg.contains("has already connect to home ssid")));
        // Already on Home: the module only logs, and no network is enabled.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void currentSsidBandAndSwitchWifi() throws Exception {
        WifiInfo info = connectTo("Cafe");
        module.getCurrentWifiSSID(promise());
        ReadableMap current = (ReadableMap) answers.get(0)[0];
        // The current SSID comes back quoted, and the map also carries isHiddenSSID.
        assertEquals("\"Cafe\"", current.getString("SSID"));
        assertEquals(false, current.getBoolean("isHiddenSSID"));

        // The frequency changes on the same WifiInfo between calls: 5180 MHz answers true and 2437
        // MHz answers false.
        shadowOf(info).setFrequency(5180);
        module.isWifi5G("Cafe", answers::add);
        shadowOf(info).setFrequency(2437);
        module.isWifi5G("Cafe", answers::add);
        assertEquals(List.of(true, false), List.of(answers.get(1)[0], answers.get(2)[0]));

        // switchWifi opens the system settings for a result. Its answer comes when that result
        // arrives and carries the SSID current at that point, unquoted.
        module.switchWifi(answers::add);
        Intent settings = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        connectTo("Library");
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("Library", ((ReadableMap) answers.get(3)[0]).getString("ssid"));
    }

    @Test
    public void currentSsidWithoutAnActivity() throws Exception {
        connectTo("Cafe");
        // Destroys the activity, yet getCurrentWifiSSID still answers the SSID.
        app.controller.pause().stop().destroy();
        module.getCurrentWifiSSID(promise());
        assertEquals("\"Cafe\"", ((ReadableMap) answers.get(0)[0]).getString("SSID"));
    }

    private PromiseImpl promise() {
        // Resolve and reject both append their argument arrays to answers.
        return new PromiseImpl(answers::add, answers::add);
    }

    private int saveHome() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int id = wifi.addNetwork(home);
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as connected Wi-Fi, alongside the saved Home entry.
        shadowOf(cm).setActiveNetworkInfo(wifiNetwork());
        return id;
    }

    private static ScanResult scan(String ssid) {
        // Only the SSID is set; every other field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private static NetworkInfo wifiNetwork() {
        // A Wi-Fi network, subtype 0, available and connected.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    /** The phone is on this network, with an address. */
    private WifiInfo connectTo(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Every network gets the same address, so only the SSID tells them apart.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.20"));
        shadowOf(wifi).setConnectionInfo(info);
        return info;
    }

    private static void await(BooleanSupplier done) {
        // Polls through TestApp.waitFor under the label "answer", which sets how long a test may
        // wait.
        TestApp.waitFor("answer", done);
    }
}
