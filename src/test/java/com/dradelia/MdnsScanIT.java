/*
 * Publishes one service on loopback with JmDNS and drives the mDNS module's scan and stop, reading
 * the found, resolved, stop and error events it sends to JS. Discovery happens on other threads,
 * so await polls the recorded events until a condition holds. setUp fails if any non-loopback
 * interface is up. tearDown stops the scan and closes the publisher after every test.
 */
package com.dradelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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
    /**
     * Announces the test service; closed in tearDown.
     */
    private JmDNS publisher;

    @Before
    public void setUp() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Any interface that is up and not loopback fails setUp before anything is published.
            assertTrue("run in a loopback-only namespace, not beside " + nif, nif.isLoopback() || !nif.isUp());
        }
        app = TestApp.start();
        mdns = mdnsModule();
        publisher = JmDNS.create(InetAddress.getLoopbackAddress());
        // Type, name, port 6668 and one TXT entry, all of which the resolved event must reproduce.
        publisher.registerService(ServiceInfo.create("_galrenex._tcp.local.", "plug-1", 6668, 0, 0, Map.of("model", "p1")));
    }

    @After
    public void tearDown() throws Exception {
        mdns.stop();
        publisher.close();
    }

    private RNReactNativeCkMdnsModule mdnsModule() {
        return (RNReactNativeCkMdnsModule) app.reactContext.getNativeModule("RNReactNativeCkMdns");
    }

    /** What the events of that name carried, once done holds for it (jmdns resolves in steps: address and port, then TXT). */
    private List<Map<String, Object>> await(String name, Predicate<List<Map<String, Object>>> done) throws InterruptedException {
        List<Map<String, Object>> data = new ArrayList<>();
        // Polls every 100 ms for at most 300 rounds, about 30 seconds; the list is rebuilt each
        // round so it mirrors all events recorded so far.
        for (int i = 0; i < 300 && !done.test(data); i++) {
            Thread.sleep(100);
            data.clear();
            for (TestApp.Event event : app.events(name)) {
                data.add(((ReadableMap) event.data).toHashMap());
            }
        }
        // Fails, naming the event, if the condition never held.
        assertTrue(name, done.test(data));
        return data;
    }

    @Test
    public void scanFindsAndResolvesThePublishedServiceAndStopEnds() throws Exception {
        mdns.scan("galrenex", "tcp", "local.");
        // The found event carries only the service name.
        assertEquals(Map.of("name", "plug-1"), await("RNCKMdnsFound", found -> !found.isEmpty()).get(0));
        // Resolution can send several events, the earlier ones without TXT, so this waits until
        // the latest has a non-empty txt map and checks that one.
        List<Map<String, Object>> all = await("RNCKMdnsResolved", r -> !r.isEmpty() && !((Map<?, ?>) r.get(r.size() - 1).get("txt")).isEmpty());
        Map<String, Object> resolved = all.get(all.size() - 1);
        assertEquals("plug-1", resolved.get("name"));
        assertEquals("plug-1._galrenex._tcp.local.", resolved.get("fullName"));
        assertEquals(publisher.getHostName(), resolved.get("host"));
        // The port comes back as a Number, so it is compared as a double.
        assertEquals(6668.0, ((Number) resolved.get("port")).doubleValue(), 0);
        assertTrue(resolved.get("addresses").toString(), ((List<?>) resolved.get("addresses")).contains("127.0.0.1"));
        assertEquals(Map.of("model", "p1"), resolved.get("txt"));
        mdns.stop();
        // Stop sends exactly one event with no data.
        assertEquals(1, app.events("RNCKMdnsStop").size());
        assertEquals(null, app.events("RNCKMdnsStop").get(0).data);
    }

    @Test
    public void scanRestartedWhileRunningFindsTheServiceAgain() throws Exception {
        mdns.scan("galrenex", "tcp", "local.");
        int found = await("RNCKMdnsFound", f -> !f.isEmpty()).size();
        mdns.scan("galrenex", "tcp", "local.");
        // A second scan while the first runs must add found events beyond the count seen so far,
        // and afterwards there is one stop and no error.
        await("RNCKMdnsFound", f -> f.size() > found);
        mdns.stop();
        assertEquals(1, app.events("RNCKMdnsStop").size());
        assertTrue(app.events("RNCKMdnsError").isEmpty());
    }

    @Test
    public void twoQuickScansLeaveNothingRunningAfterStop() throws Exception {
        mdns.scan("galrenex", "tcp", "local.");
        mdns.scan("galrenex", "tcp", "local.");
        await("RNCKMdnsFound", f -> !f.isEmpty());
        Thread.sleep(1000);
        mdns.stop();
        // A new service is published after stop; three seconds without a plug-2 found event show
        // that neither scan kept browsing.
        publisher.registerService(ServiceInfo.create("_galrenex._tcp.local.", "plug-2", 6669, 0, 0, Map.of()));
        Thread.sleep(3000);
        assertFalse(app.events("RNCKMdnsFound").stream().anyMatch(e -> e.data.toString().contains("plug-2")));
    }

    @Test
    public void stopWithoutScanSendsNothing() {
        mdns.stop();
        // Stop before any scan sends no mDNS event at all.
        assertFalse(app.events.stream().anyMatch(e -> e.name.startsWith("RNCKMdns")));
    }
}
