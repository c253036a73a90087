/*
 * Tests sound-wave pairing through the CameraPairController singleton and the CustomCameraModule
 * bridge. Audio the controller plays is captured through ShadowAudioTrack into played. search
 * starts a voice search and waits until UDP port 8899 is bound, and reply sends the camera's text
 * so the callback or promise records an answer. The singleton keeps its state across tests, so
 * tearDown stops any search still running.
 */
package com.raltazo.ihomecare.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.PromiseImpl;
import com.galrenex.TestApp;
import com.raltazo.echo.EchoCancel;
import com.raltazo.ihomecare.CustomCameraModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sound-wave pairing: the camera's reply is played from loopback to the broadcast port the
 * controller listens on (a socket bound to 127.0.0.1 broadcasts through lo only).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPairControllerTest {
    /**
     * getInstance gives one shared controller, so every test here drives the same object.
     */
    private final CameraPairController pair = CameraPairController.getInstance();
    /**
     * Both callBack and the JS promise add here, with "failed" marking didFailed or a rejection.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final CameraPairController.CallBack callBack = new CameraPairController.CallBack() {
        public void didReceiveDid(String did) {
            answers.add(did);
        }

        public void didFailed() {
            answers.add("failed");
        }
    };
    private TestApp app;

    @Before
    public void setUp() {
        app = TestApp.start();
        // Every buffer written to an AudioTrack is appended to played, under its lock, because the
        // test thread reads it at the same time.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    @After
    public void tearDown() {
        pair.voiceSearchStop();
    }

    /** Starts the search on a daemon thread, and waits until the controller listens on UDP 8899. */
    private void search(Runnable start) throws Exception {
        Thread thread = new Thread(start);
        thread.setDaemon(true);
        thread.start();
        // join waits only for voiceSearch to return; the listening that follows is checked below.
        thread.join();
        TestApp.waitFor("listening", () -> {
            try {
                // /proc/net/udp lists local ports in hex, and 8899 is 0x22C3 (2*4096 + 2*256 +
                // 12*16 + 3); both the IPv4 and the IPv6 table are read since the socket may sit
                // in either.
                return Files.readString(Paths.get("/proc/net/udp")).contains(":22C3 ")
                        || Files.readString(Paths.get("/proc/net/udp6")).contains(":22C3 ");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private void reply(String text) throws Exception {
        try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Broadcast must be enabled on the socket before it can send to 255.255.255.255.
            camera.setBroadcast(true);
            byte[] data = text.getBytes();
            camera.send(new DatagramPacket(data, data.length, InetAddress.getByName("255.255.255.255"), 8899));
        }
        // Waits until either callback has recorded an answer.
        TestApp.waitFor("answer", () -> !answers.isEmpty());
    }

    @Test
    public void voiceSearchFromJsPlaysTheWifiAndAnswersTheDidTheCameraReplies() throws Exception {
        CustomCameraModule module = (CustomCameraModule) app.reactContext.getNativeModule("CustomCameraModule");
        search(() -> module.voiceSearch("home", "secret", new PromiseImpl(args -> answers.add((String) args[0]), args -> answers.add("failed"))));
        // The expected sound: S, the Wi-Fi name, a newline and the password, run through the same
        // encoder.
        byte[] voice = EchoCancel.voiceEncode("Shome\nsecret", 12);
        // Only the first voice.length bytes are compared, since played may hold more.
        TestApp.waitFor("played voice", () -> played.size() >= voice.length);
        synchronized (played) {
            assertArrayEquals(voice, Arrays.copyOf(played.toByteArray(), voice.length));
        }
        // A reply in the lan form, with the did between the bars, resolves the promise with that
        // did.
        reply("iotcare_lan|ABCD-123456-EFGHI|iotcare_lan");
        assertEquals(List.of("ABCD-123456-EFGHI"), answers);
    }

    @Test
    public void voiceSearchFailsOnAReplyOfAnotherFormAndWhenStopped() throws Exception {
        search(() -> pair.voiceSearch("home", "secret", app.reactContext, callBack));
        // A reply in the wan form counts as a failure, not as a did.
        reply("iotcare_wan|ABCD-123456-EFGHI|iotcare_wan");
        assertEquals(List.of("failed"), answers);
        pair.voiceSearchStop();

        answers.clear();
        search(() -> pair.voiceSearch("home", "secret", app.reactContext, callBack));
        ((CustomCameraModule) app.reactContext.getNativeModule("CustomCameraModule")).voiceSearchStop();
        TestApp.waitFor("answer", () -> !answers.isEmpty());
        assertEquals(List.of("failed"), answers);
    }

    @Test
    public void stopGivesBackTheVolumeBeforeTheSearch() throws Exception {
        AudioManager audio = (AudioManager) app.reactContext.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        search(() -> pair.voiceSearch("home", "secret", app.reactContext, callBack));
        // Starting the search raises the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pair.voiceSearchStop();
        // Stopping puts back the level 3 that was set before the search.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
