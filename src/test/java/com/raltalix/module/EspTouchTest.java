/*
 * Exercises MEspTouchManager's callback API against Robolectric's WifiManager, which setUp puts on
 * "Home" with a loopback DHCP address. A UDP socket bound to EsptouchTask.DEVICE_PORT on loopback
 * plays the device. Callbacks may arrive on another thread, so Answer blocks on a latch. A start
 * test first receives the packet the manager sends, which proves the task is running, then replies
 * or waits. tearDown stops any task, closes the socket so the next setUp can bind the port again,
 * and clears the timeout property.
 */
package com.raltalix.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.espressif.iot.esptouch.EsptouchTask;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ESPTouch setup: the phone's Wi-Fi is Robolectric's, on a loopback network where the test plays
 * the device on UDP.
 */
@RunWith(RobolectricTestRunner.class)
public class EspTouchTest {
    /** A JS callback: the arguments of its one call. */
    private static class Answer implements Callback {
        /**
         * Counts down once: the first invoke releases await, and a later invoke only overwrites
         * args.
         */
        final CountDownLatch called = new CountDownLatch(1);
        /**
         * Written on whichever thread calls back and read by the test thread.
         */
        volatile Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
            called.countDown();
        }

        Object[] await() throws InterruptedException {
            // Fails after 10 seconds instead of hanging when no callback comes.
            assertTrue(called.await(10, TimeUnit.SECONDS));
            return args;
        }
    }

    private TestApp app;
    private MEspTouchManager manager;
    private DatagramSocket device;

    private MEspTouchManager module() {
        return (MEspTouchManager) app.reactContext.getNativeModule("MEspTouchManager");
    }

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        WifiManager wifi = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1
        dhcp.netmask = 0xffffffff; // 255.255.255.255
        shadowOf(wifi).setDhcpInfo(dhcp);
        manager = module();
        // The port is taken for each test and released in tearDown. The receive timeout makes a
        // missing packet fail after 5 seconds instead of blocking.
        device = new DatagramSocket(EsptouchTask.DEVICE_PORT, InetAddress.getLoopbackAddress());
        device.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        // Passes a null callback, so stopping has to work without one and also when nothing is
        // running.
        manager.stopEspTouch(null);
        device.close();
        // Only the no-answer test sets this property, but clearing it always keeps later tests on
        // the default timeout.
        System.clearProperty("esptouch.timeout");
    }

    @Test
    public void getWiFiInfoAnswersTheConnectedNetwork() throws Exception {
        Answer answer = new Answer();
        manager.getWiFiInfo(answer);
        Object[] args = answer.await();
        // 0 in the first argument marks success; the second is a map with the SSID and BSSID.
        assertEquals(0, args[0]);
        assertEquals("Home", ((ReadableMap) args[1]).getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", ((ReadableMap) args[1]).getString("bssid"));
    }

    @Test
    public void startEspTouchSendsTheCredentialsAndAnswersTheDevice() throws Exception {
        Answer answer = new Answer();
        manager.startEspTouchWithSsid("Home", "abc", "aa:bb:cc:dd:ee:ff", answer);
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        device.receive(packet);
        // Trims the 64-byte buffer to what was actually received.
        byte[] sent = Arrays.copyOf(packet.getData(), packet.getLength());
        byte[] expected = ("\4\3Home" + "hdj" + "aa:bb:cc:dd:ee:ff").getBytes("UTF-8");
        // Compares the whole datagram byte for byte, so any change in field order or encoding
        // fails here.
        assertArrayEquals(expected, sent);
        // Any one-byte reply sent back to the sender's address counts as the device answering. The
        // callback then reports the reply's source, 127.0.0.1.
        device.send(new DatagramPacket(new byte[]{1}, 1, packet.getSocketAddress()));

        Object[] args = answer.await();
        assertEquals(0, args[0]);
        assertEquals("127.0.0.1", ((ReadableMap) args[1]).getString("inetAddress"));
    }

    @Test
    public void startEspTouchAnswersNullWhenNoDeviceAnswers() throws Exception {
        // Shortens the wait for a device answer to 500 ms.
        System.setProperty("esptouch.timeout", "500");
        Answer answer = new Answer();
        manager.startEspTouchWithSsid("Home", "abc", "aa:bb:cc:dd:ee:ff", answer);
        device.receive(new DatagramPacket(new byte[64], 64));
        // A timeout still reports code 0, with null in place of the device map.
        assertArrayEquals(new Object[]{0, null}, answer.await());
    }

    @Test
    public void stopEspTouchStopsTheRunningTask() throws Exception {
        Answer started = new Answer();
        manager.startEspTouchWithSsid("Home", "abc", "aa:bb:cc:dd:ee:ff", started);
        device.receive(new DatagramPacket(new byte[64], 64));
        Answer stopped = new Answer();
        // The stop callback is invoked with no arguments.
        manager.stopEspTouch(stopped);
        assertEquals(0, stopped.await().length);
        // Joins every live EspTaskManager thread for up to 5 seconds each, so the stop must really
        // end the worker, not just report success.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MEspTouchManager.EspTaskManager) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        // A stopped task never calls its start callback.
        assertNull(started.args);
    }
}
