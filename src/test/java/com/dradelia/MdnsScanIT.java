package com.dradelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrenex.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * mDNS scan against a service this test publishes. Multicast must not leave this machine, so this
 * class runs only in a network namespace that holds just loopback (README, .ci/run); its name keeps
 * it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class MdnsScanIT {
    private TestApp app;
    private RNReactNativeCkMdnsModule mdns;
    private JmDNS publisher;

    @Before
    public void setUp() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertTrue("run in a loopback-only namespace, not beside " + nif, nif.isLoopback() || !nif.isUp());
        }
        app = TestApp.start();
        mdns = mdnsModule();
        publisher = JmDNS.create(InetAddress.getLoopbackAddress());
        publisher.registerService(ServiceInfo.create("_galrenex._tcp.local.", "plug-1", 6668, 0, 0, Map.of("model", "p1")));
    }

    @After
    public void tearDown() throws Exception {
        mdns.stop();
        publisher.close();
    }

    private RNReactNativeCkMdnsModule mdnsModule() {
        return new RNReactNativeCkMdnsModule(app.reactContext);
    }

    private List<TestApp.Event> await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 300 && app.events(name).size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(name, count, app.events(name).size());
        return app.events(name);
    }

    @Test
    public void scanFindsAndResolvesThePublishedServiceAndStopEnds() throws Exception {
        mdns.scan("galrenex", "tcp", "local.");
        assertEquals("{\"name\":\"plug-1\"}", await("RNCKMdnsFound", 1).get(0).data.toString());
        Map<String, Object> resolved = ((com.facebook.react.bridge.ReadableMap) await("RNCKMdnsResolved", 1).get(0).data).toHashMap();
        assertEquals("plug-1", resolved.get("name"));
        assertEquals("plug-1_galrenex._tcp.local.", resolved.get("fullName"));
        assertEquals(6668.0, ((Number) resolved.get("port")).doubleValue(), 0);
        assertTrue(resolved.get("addresses").toString(), ((List<?>) resolved.get("addresses")).contains("127.0.0.1"));
        assertEquals(Map.of("model", "p1"), resolved.get("txt"));
        mdns.stop();
        assertEquals(null, await("RNCKMdnsStop", 1).get(0).data);
    }

    @Test
    public void scanRestartedWhileRunningFindsTheServiceAgain() throws Exception {
        mdns.scan("galrenex", "tcp", "local.");
        await("RNCKMdnsFound", 1);
        mdns.scan("galrenex", "tcp", "local.");
        await("RNCKMdnsFound", 2);
        await("RNCKMdnsResolved", 2);
        mdns.stop();
        await("RNCKMdnsStop", 1);
        assertTrue(app.events("RNCKMdnsError").isEmpty());
    }

    @Test
    public void stopWithoutScanSendsNothing() {
        mdns.stop();
        assertFalse(app.events.stream().anyMatch(e -> e.name.startsWith("RNCKMdns")));
    }
}
