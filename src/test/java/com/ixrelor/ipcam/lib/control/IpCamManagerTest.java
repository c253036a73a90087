/*
 * Exercises IpCamManager against P2pDevice, which plays a camera on the PPCS and TUTK protocols.
 * Each test follows the same order. It registers a device with P2pDevice.add, calls initP2PApi,
 * runs connect on a daemon thread, and spins the main looper through TestApp.waitFor until both
 * the manager's status and a report agree. The device then reads commands and sends frames on
 * numbered channels: PPCS uses 0 for commands, 1 for talk audio, 2 for live video, 3 for playback,
 * 4 for downloads and 5 for audio, while TUTK channels are built with P2pDevice.tutk. Results
 * arrive on library threads into synchronized lists, the frame listener, or the AudioTrack
 * listener feeding played. tearDown undoes shared state so the next test starts clean.
 */
package com.ixrelor.ipcam.lib.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;
import com.ixrelor.ipcam.lib.intface.DownloadRecodeInterface;
import com.ixrelor.ipcam.lib.util.Util;
import com.lib.icare.mp4.MP4Util;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.P2pDevice;
import com.raltazo.ihomecare.CustomCameraModule;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.IOTC.st_LanSearchInfo2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The P2P camera library through IpCamManager, with a device played through the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class IpCamManagerTest {
    /**
     * One id of each kind the tests connect to. getP2pApi returns a PpcsConnection for the PPCS
     * one, as later tests cast it.
     */
    private static final String PPCS = "ABCD-123456-EFGH";
    private static final String TUTK = "TUTK1234567890ABCDEF";
    /**
     * The stream flags live() and frame16() write as the first int of a frame head. START marks
     * the frame a stream may begin with; VIDEO marks the frames that follow.
     */
    private static final int VIDEO = AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG;
    private static final int START = AVStreamIOHead.HI_P2P_START_FRAME_FLAG;
    private static final int AUDIO = AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG;

    private TestApp app;
    private IpCamManager cam;
    /**
     * These lists are filled from library callback threads while the test thread reads them, so
     * each is synchronized; streaming over them still takes the list's lock, as reported() does.
     */
    private final List<P2p_Action_Response> connects = Collections.synchronizedList(new ArrayList<>());
    private final List<P2p_Action_Response> cmdIns = Collections.synchronizedList(new ArrayList<>());
    private final List<P2p_Action_Response> cmdOuts = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> found = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every PCM byte written to any AudioTrack, in order. Writes hold its lock; the size() and
     * toByteArray() reads are synchronized by ByteArrayOutputStream itself.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /** What the frame listener answers when told the stream's size. */
    private volatile boolean takesSize = true;

    @Before
    public void setUp() {
        app = TestApp.start();
        cam = camera();
        // Collecting every AudioTrack write lets the audio tests compare the exact PCM the app
        // played with the decoder's output.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // unInitAll runs on a daemon thread for the same reason as connect. removeAll clears the
        // registered devices, and isplaying is static, so it would otherwise carry into the next
        // test.
        onDaemon(cam::unInitAll);
        P2pDevice.removeAll();
        IpCamManager.isplaying = false;
    }

    /** The library's face as the app makes it, reporting to this test. */
    private IpCamManager camera() {
        // A fresh manager rather than the app's singleton reports only to this test's interface.
        // module() switches cam to the singleton when CustomCameraModule must see the connections.
        IpCamManager manager = new IpCamManager();
        manager.setContext(app.reactContext);
        manager.setIpCamInterFace(new IpCamInterFace() {
            public void onLanSearch(ArrayList list) {
                found.add(list);
            }

            public void onConnect(P2p_Action_Response r) {
                connects.add(r);
            }

            public void onCmdOut(P2p_Action_Response r) {
                cmdOuts.add(r);
            }

            public void onCmdIn(P2p_Action_Response r) {
                cmdIns.add(r);
            }

            // Video reports are ignored; frames are checked through the frame listener installed
            // by listenFrames instead.
            public void onVideo(P2p_Action_Response r) {
            }
        });
        return manager;
    }

    /** Runs a call on a daemon thread, so the threads it starts can't keep the JVM alive. */
    private static void onDaemon(Runnable call) throws InterruptedException {
        // join makes the call finish before the test goes on, so results it reported are visible
        // afterwards; plain lists such as the states list in the checkdidonline tests rely on
        // this.
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        thread.join();
    }

    /** Reported to this test, or to JS by the app's CustomCameraModule. */
    private boolean reported(String did, int status) {
        synchronized (connects) {
            // Checks both report paths, because the test's own manager calls the interface while
            // the singleton reports to JS as onConnect events carrying did and status. The lock is
            // needed because streaming over a synchronized list is not atomic.
            return connects.stream().anyMatch(r -> r.did.equals(did) && r.status == status) || app.events("onConnect").stream()
                    .anyMatch(e -> ((ReadableMap) e.data).getString("did").equals(did) && ((ReadableMap) e.data).getInt("status") == status);
        }
    }

    /** The host's CustomCameraModule, with the cameras connected through the IpCamManager it drives. */
    private CustomCameraModule module(String... dids) throws InterruptedException {
        // Must happen before connecting, so that the singleton the module drives holds the
        // sessions the module's calls look up.
        cam = IpCamManager.getInstance();
        for (String did : dids) {
            connected(did);
        }
        return (CustomCameraModule) app.reactContext.getNativeModule("CustomCameraModule");
    }

    private P2pDevice connected(String did) throws InterruptedException {
        // The device is registered with the same "pw" the connect below sends;
        // wrongPasswordIsReported uses a mismatch instead.
        P2pDevice device = P2pDevice.add(did, "pw");
        cam.initP2PApi(did);
        onDaemon(() -> cam.connect(did, "pw"));
        // Waiting for both the manager's status and a report with status 2 guarantees the connect
        // callbacks have landed before the test sends commands or frames.
        TestApp.waitFor("connect", () -> cam.getConnectStatus(did) == IpCamManager.DEV_CONNECTED && reported(did, 2));
        return device;
    }

    /** Frames reach this test through the frame listener, once the app decodes them. */
    private void listenFrames(String did) {
        cam.useHardWayDecode(did, 1);
        cam.initP2PApi(did).setFrameChangeInterface(new P2pApiListener() {
            public void refreshDid(String strDid) {
            }

            public void sendRawBuf(Base_P2P_Api api, RawFrame frame) {
                // Only frame.length bytes are copied, because the buffer can be longer than the
                // frame and its slot goes back to the pool to be refilled.
                frames.add(Arrays.copyOf(frame.buffer, frame.length));
            }

            public boolean onFrameChange(Base_P2P_Api api, int width, int height) {
                events.add("size " + width + "x" + height);
                // Returning false declines the frame that announced the size;
                // aFrameTheListenerDeclinesIsNotPassedOn shows the following frames still arrive.
                return takesSize;
            }
        });
    }

    /** An api's frame pool that counts the frames handed back to it while not handed out. */
    static class CountingPool extends SlotPool {
        /**
         * A release of a slot whose inUse flag is already false means it was handed back twice, or
         * was never handed out; tests expect zero.
         */
        final AtomicInteger strays = new AtomicInteger();

        CountingPool(Base_P2P_Api api) {
            super(0);
            // Field initializers run after super(0), so strays exists when init calls release. Any
            // releases init makes are then cleared by the set(0) that follows.
            init(30, 4096);
            strays.set(0);
            // Swapping the api's frameCache routes every later release from that api's readers
            // through the counting override.
            api.frameCache = this;
        }

        @Override
        public synchronized void release(RawFrame slot) {
            // Null slots are passed through uncounted.
            if (slot != null && !slot.inUse) {
                strays.incrementAndGet();
            }
            super.release(slot);
        }
    }

    /** A 600-byte A-law frame sent on the pipe plays whole, as 1200 bytes. */
    private void playsWhole(P2pDevice tutk, int pipe) {
        // A-law decodes each byte to a 16-bit sample, so the 600 bytes become 1200 PCM bytes. The
        // expected PCM comes from the same MP4Util decoder, and equality with everything played
        // shows the frame played neither cut short nor split with gaps.
        byte[] alaw = new byte[600];
        Arrays.fill(alaw, (byte) 0xAA);
        tutk.send(pipe, tutkFrame(1, 138, 2, alaw));
        byte[] pcm = new byte[1200];
        MP4Util.decodeG711A(pcm, 1200, alaw, 600);
        TestApp.waitFor("played audio", () -> played.size() >= 1200);
        assertArrayEquals(pcm, played.toByteArray());
    }

    /**
     * Every head the fake device sends or reads is little-endian, so all buffers are built through
     * this helper.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An H.264 unit of the given NAL type (7 is SPS). */
    private static byte[] h264(int nalType, int size) {
        byte[] unit = new byte[size];
        for (int i = 5; i < size; i++) {
            unit[i] = (byte) i;
        }
        unit[3] = 1;
        unit[4] = (byte) (0x60 | nalType);
        return unit;
    }

    /** A frame of the PPCS live stream: the 32-byte head, then the body. */
    private static byte[] live(int flag, int count, byte[] body) {
        // The head is six ints and one zero long: flag, body length, count times 40, 1 only when
        // count is 1, count, and 1. For example, count 2 with a 60-byte body gives a 92-byte frame
        // whose third int is 80.
        return le(32 + body.length).putInt(flag).putInt(body.length).putInt(count * 40).putInt(count == 1 ? 1 : 0)
                .putInt(count).putInt(1).putLong(0).put(body).array();
    }

    /** A frame with the 16-byte head (recorded stream and audio channels). */
    private static byte[] frame16(int flag, byte[] body) {
        // Flag, body length and two zero ints, then the body; a 160-byte audio body makes a
        // 176-byte frame.
        return le(16 + body.length).putInt(flag).putInt(body.length).putInt(0).putInt(0).put(body).array();
    }

    private static P2pDevice.Msg tutkFrame(int no, int codec, int flag, byte[] data) {
        // The 16-byte head holds only the codec as a short at offset 0 and the flag byte at offset
        // 2, with the rest zero. The frame number and data travel beside it in the Msg.
        return new P2pDevice.Msg(no, le(16).putShort((short) codec).put((byte) flag).array(), data);
    }

    /** The next command the device read on channel 0: {type, body...}. */
    private static int[] ppcsCommand(P2pDevice device) throws InterruptedException {
        // Layout read here: head flag at offset 0, body length at 4 (the packet length minus the
        // 24-byte head), command type at 8. Body bytes are returned as signed ints, so a sendCmd
        // with {1,2,3} yields a 27-byte packet and {type,1,2,3}, while 0xFF would come back as -1.
        byte[] packet = (byte[]) device.receive(0, 5000);
        ByteBuffer b = le(packet.length).put(packet);
        assertEquals(AVIOCtrlHead.HEAD_FLAG, b.getInt(0));
        assertEquals(packet.length - 24, b.getInt(4));
        int[] command = new int[1 + packet.length - 24];
        command[0] = b.getInt(8);
        for (int i = 24; i < packet.length; i++) {
            command[i - 23] = packet[i];
        }
        return command;
    }

    private static P2pDevice.Msg tutkCommand(P2pDevice device) throws InterruptedException {
        // TUTK commands arrive as Msg objects on the IOCTRL pipe of channel 0; their type and data
        // are compared directly.
        return (P2pDevice.Msg) device.receive(P2pDevice.tutk(0, P2pDevice.IOCTRL), 5000);
    }

    @Test
    public void connectsToPpcsAndTutkDevicesAndDisconnects() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        ppcs.ip = "127.0.0.9";
        // The first report for the PPCS connect carries status 1, ahead of the status 2 report
        // that connected() waited for.
        assertEquals(1, connects.get(0).status);
        DeviceInfo info = cam.getsessioninfo(PPCS);
        assertEquals("127.0.0.9", info.remoteip);
        assertEquals("127.0.0.1", info.localip);
        assertEquals(2, info.mode);
        assertEquals(0, info.error);
        ppcs.ip = "10.0.0.9";
        assertEquals(1, cam.getsessioninfo(PPCS).mode);

        P2pDevice tutk = connected(TUTK);
        assertEquals(0, cam.getConnMode(TUTK));
        assertTrue(cam.getDevInfo(TUTK).apiVersion > 0);

        // Disconnecting one did must end only that device's session; the TUTK device stays
        // connected.
        cam.disConnect(PPCS);
        TestApp.waitFor("disconnect report", () -> connects.stream().anyMatch(r -> r.action_Type == IpCamManager.Action_DisConnect));
        assertFalse(ppcs.isConnected());
        assertTrue(tutk.isConnected());
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        // Registered password and sent password differ, so the connect must end in DEV_WRONGPWD,
        // both as a report and as the manager's status.
        P2pDevice.add(TUTK, "secret");
        cam.initP2PApi(TUTK);
        onDaemon(() -> cam.connect(TUTK, "guess"));
        TestApp.waitFor("wrong password", () -> reported(TUTK, IpCamManager.DEV_WRONGPWD));
        assertEquals(IpCamManager.DEV_WRONGPWD, cam.getConnectStatus(TUTK));
    }

    @Test
    public void checkdidonlineReportsTheDeviceAndForgetsIt() throws Exception {
        P2pDevice device = P2pDevice.add(PPCS, "");
        List<Integer> states = new ArrayList<>();
        cam.setmCheckDidOnlineInterFace(states::add);
        // The PPCS device is registered and the TUTK one is not, giving one DEV_CONNECTED and one
        // DEV_DISCONNECT in call order. The check must leave no api behind and the device not
        // connected.
        onDaemon(() -> cam.checkdidonline(PPCS));
        onDaemon(() -> cam.checkdidonline(TUTK));
        assertEquals(Arrays.asList(IpCamManager.DEV_CONNECTED, IpCamManager.DEV_DISCONNECT), states);
        assertNull(cam.getP2pApi(PPCS));
        assertFalse(device.isConnected());
    }

    @Test
    public void checkdidonlineLeavesAConnectedCameraConnected() throws Exception {
        P2pDevice device = connected(PPCS);
        List<Integer> states = new ArrayList<>();
        cam.setmCheckDidOnlineInterFace(states::add);
        // On a did that is already connected, the check reports connected and must not tear the
        // existing session down.
        onDaemon(() -> cam.checkdidonline(PPCS));
        assertEquals(Collections.singletonList(IpCamManager.DEV_CONNECTED), states);
        assertEquals(IpCamManager.DEV_CONNECTED, cam.getConnectStatus(PPCS));
        assertTrue(device.isConnected());
    }

    @Test
    public void liveFramesReachTheFrameListener() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        listenFrames(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        byte[] sps = h264(7, 80);
        byte[] p = h264(1, 60);
        // A VIDEO frame before any START frame is dropped, so the first frame delivered is the SPS
        // sent with START and the second is p. The size is reported once, for the first frame
        // passed on.
        ppcs.send(2, live(VIDEO, 1, h264(1, 70)));
        ppcs.send(2, live(START, 1, sps));
        ppcs.send(2, live(VIDEO, 2, p));
        TestApp.waitFor("PPCS frames", () -> frames.size() == 2);
        assertArrayEquals(sps, frames.get(0));
        assertArrayEquals(p, frames.get(1));
        assertEquals(Collections.singletonList("size 1280x720"), events);

        P2pDevice tutk = connected(TUTK);
        listenFrames(TUTK);
        onDaemon(() -> cam.readVideo(TUTK, true, (byte) 0, (byte) 0));
        // On TUTK, readVideo must first send IOTYPE_USER_IPCAM_START on the command pipe; this
        // receive also waits until it has.
        assertEquals(P2PCamSession.IOTYPE_USER_IPCAM_START, tutkCommand(tutk).type);
        byte[] iframe = h264(5, 90);
        // A frame flagged 0 before any frame flagged 1 is dropped, so the I-frame is the only TUTK
        // frame added, making three in all.
        tutk.send(P2pDevice.tutk(0, P2pDevice.VIDEO), tutkFrame(1, 78, 0, h264(1, 40)));
        tutk.send(P2pDevice.tutk(0, P2pDevice.VIDEO), tutkFrame(2, 78, 1, iframe));
        TestApp.waitFor("TUTK frame", () -> frames.size() == 3);
        assertArrayEquals(iframe, frames.get(2));
    }

    @Test
    public void oversizeFrameIsSkippedAndTheStreamGoesOn() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        listenFrames(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        byte[] next = h264(7, 64);
        ppcs.send(2, live(START, 1, h264(7, 80)));
        // A body of 0x100001 bytes, one byte over 1 MiB, is skipped; the frame with count 3 after
        // it must still arrive as the second frame.
        ppcs.send(2, live(VIDEO, 2, new byte[0x100001]));
        ppcs.send(2, live(VIDEO, 3, next));
        TestApp.waitFor("frames", () -> frames.size() == 2);
        assertArrayEquals(next, frames.get(1));
    }

    @Test
    public void pFrameBeforeTheFirstIFrameGoesBackToThePoolOnce() throws Exception {
        P2pDevice tutk = connected(TUTK);
        // The pool replaces the api's frameCache before reading starts, so the release of the
        // dropped P-frame is counted.
        CountingPool tutkPool = new CountingPool(cam.getP2pApi(TUTK));
        listenFrames(TUTK);
        onDaemon(() -> cam.readVideo(TUTK, true, (byte) 0, (byte) 0));
        tutk.send(P2pDevice.tutk(0, P2pDevice.VIDEO), tutkFrame(1, 78, 0, h264(1, 40)));
        tutk.send(P2pDevice.tutk(0, P2pDevice.VIDEO), tutkFrame(2, 78, 1, h264(5, 90)));
        TestApp.waitFor("TUTK frame", () -> frames.size() == 1);

        P2pDevice ppcs = connected(PPCS);
        CountingPool ppcsPool = new CountingPool(cam.getP2pApi(PPCS));
        listenFrames(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        ppcs.send(2, live(START, 1, h264(1, 70)));
        ppcs.send(2, live(VIDEO, 2, h264(7, 80)));
        TestApp.waitFor("PPCS frame", () -> frames.size() == 2);
        // Each stream delivered exactly one frame and dropped one; the slot of each dropped frame
        // must have gone back to its pool exactly once.
        assertEquals(0, tutkPool.strays.get() + ppcsPool.strays.get());
    }

    @Test
    public void queuedFramesAreNotHandedBackAgainWhenTheSessionEnds() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        CountingPool pool = new CountingPool(cam.getP2pApi(PPCS));
        listenFrames(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        // Live and playback readers both run, so both hold queued slots when the device leaves.
        onDaemon(() -> cam.readPlaybackVideo(PPCS, true, 0));
        ppcs.send(2, live(START, 1, h264(7, 80)));
        ppcs.send(3, frame16(START, h264(7, 80)));
        TestApp.waitFor("frames", () -> frames.size() == 2);
        ppcs.leave();
        TestApp.waitFor("disconnect", () -> reported(PPCS, IpCamManager.DEV_DISCONNECT));
        // Gives the reader threads time to finish releasing after the disconnect report, before
        // strays is read.
        Thread.sleep(300);
        assertEquals(0, pool.strays.get());
    }

    @Test
    public void aFrameTheListenerDeclinesIsNotPassedOn() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        // Set before the listener is attached, so the very first size announcement is declined.
        takesSize = false;
        listenFrames(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        byte[] p = h264(1, 60);
        ppcs.send(2, live(START, 1, h264(7, 80)));
        ppcs.send(2, live(VIDEO, 2, p));
        TestApp.waitFor("frame", () -> !frames.isEmpty());
        assertArrayEquals(p, frames.get(0));
    }

    @Test
    public void framesNotDecodedGoBackToThePool() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        PpcsConnection api = (PpcsConnection) cam.getP2pApi(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        for (int count = 1; count <= 30; count++) {
            ppcs.send(2, live(count == 1 ? START : VIDEO, count, h264(count == 1 ? 7 : 1, 60)));
        }
        // All 30 frames were read and the queue emptied while no listener was attached; frame 31
        // must still reach the listener once it is added.
        TestApp.waitFor("frames read", () -> api.queuedVideoFrameCount == 30 && api.frameQueue.isEmpty());
        listenFrames(PPCS);
        byte[] p = h264(1, 60);
        ppcs.send(2, live(VIDEO, 31, p));
        TestApp.waitFor("frame", () -> !frames.isEmpty());
        assertArrayEquals(p, frames.get(0));
    }

    @Test
    public void deviceGoneMidStreamIsReportedAsDisconnected() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        ppcs.send(2, live(START, 1, h264(7, 80)));
        // Only reports made after the device leaves count toward the wait below.
        connects.clear();
        ppcs.leave();
        TestApp.waitFor("disconnect", () -> reported(PPCS, IpCamManager.DEV_DISCONNECT));
        // A negative error in the session info records the lost connection.
        assertTrue(cam.getsessioninfo(PPCS).error < 0);
    }

    @Test
    public void playbackCommandsReachTheDeviceAndItsFramesTheListener() throws Exception {
        P2pDevice tutk = connected(TUTK);
        listenFrames(TUTK);
        // The eight time bytes are copied after a 12-byte prefix of int 0, int 16 and four zero
        // bytes, as the next asserts check.
        byte[] time = {(byte) 0xE8, 0x07, 5, 1, 3, 10, 20, 30};
        cam.sendPlayBack(TUTK, time, true);
        P2pDevice.Msg play = tutkCommand(tutk);
        assertEquals(794, play.type);
        assertArrayEquals(Arrays.copyOf(le(12).putInt(0).putInt(16).array(), 12), Arrays.copyOf(play.data, 12));
        assertArrayEquals(time, Arrays.copyOfRange(play.data, 12, 20));
        cam.senEventListREQ(TUTK);
        assertEquals(792, tutkCommand(tutk).type);

        onDaemon(() -> cam.readPlaybackVideo(TUTK, true, 1));
        byte[] sps = h264(7, 30);
        byte[] idr = h264(5, 100);
        // Both frames are flagged 1; the SPS and the IDR arrive at the listener as one 130-byte
        // frame, 30 bytes plus 100.
        tutk.send(P2pDevice.tutk(1, P2pDevice.VIDEO), tutkFrame(1, 78, 1, sps));
        tutk.send(P2pDevice.tutk(1, P2pDevice.VIDEO), tutkFrame(2, 78, 1, idr));
        TestApp.waitFor("playback frame", () -> frames.size() == 1);
        byte[] joined = new byte[130];
        System.arraycopy(sps, 0, joined, 0, 30);
        System.arraycopy(idr, 0, joined, 30, 100);
        assertArrayEquals(joined, frames.get(0));
    }

    @Test
    public void commandsReachTheDeviceAndRepliesComeBack() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        cam.sendCmd(new CMD_Head(PPCS, 7, 0x0321, new byte[]{1, 2, 3}));
        assertArrayEquals(new int[]{0x0321, 1, 2, 3}, ppcsCommand(ppcs));
        cam.controlPTZ(PPCS, 2);
        // controlPTZ sends command 4097 with an 8-byte body of the direction, 8 and six zeros.
        assertArrayEquals(new int[]{4097, 2, 8, 0, 0, 0, 0, 0, 0}, ppcsCommand(ppcs));
        // setCamFpsBps emits five commands, each a single little-endian int, in the order of the
        // table, followed by a set-device-name command.
        cam.setCamFpsBps(PPCS, 15, 1, 60, 2, 3);
        int[][] settings = {{PpcsConnection.CMD_SET_FPS, 15}, {PpcsConnection.CMD_SET_MEDIA_TYPE, 1},
                {PpcsConnection.CMD_SET_AUDIO_VOLUME, 60}, {PpcsConnection.CMD_SET_PICTURE_QUALITY, 2},
                {PpcsConnection.CMD_SET_ZOOM_LEVEL, 3}};
        for (int[] setting : settings) {
            assertArrayEquals(new int[]{setting[0], setting[1], 0, 0, 0}, ppcsCommand(ppcs));
        }
        assertEquals(PpcsConnection.CMD_SET_DEVICE_NAME, ppcsCommand(ppcs)[0]);
        cam.setCamDevInfo(PPCS, "ab", 1, 0, 1, 0, 1);
        // The body is five little-endian ints, 1, 0, 1, 0, 1, then the name's bytes: 20 plus 2
        // makes the 22 bytes listed.
        assertArrayEquals(new int[]{PpcsConnection.CMD_SET_DEVICE_INFO, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
                1, 0, 0, 0, 'a', 'b'}, ppcsCommand(ppcs));
        AVIOCtrlHead head = new AVIOCtrlHead();
        head.cmdType = 0x0322;
        ppcs.send(0, head.pack(new byte[]{9, 8}));

        P2pDevice tutk = connected(TUTK);
        cam.controlPTZ(TUTK, 6);
        P2pDevice.Msg ptz = tutkCommand(tutk);
        assertEquals(4097, ptz.type);
        assertArrayEquals(new byte[]{6, 8, 0, 0, 0, 0, 0, 0}, ptz.data);
        tutk.send(P2pDevice.tutk(0, P2pDevice.IOCTRL), new P2pDevice.Msg(4098, null, new byte[]{5}));

        TestApp.waitFor("replies", () -> cmdIns.size() == 2);
        // The two replies come from different reader threads in no fixed order. Sorting by did
        // puts "ABCD-…" before "TUTK…", so index 0 holds the PPCS reply.
        cmdIns.sort((a, b) -> a.did.compareTo(b.did));
        assertEquals(0x0322, cmdIns.get(0).ret_Cmd.cmdtype);
        assertArrayEquals(new byte[]{9, 8}, cmdIns.get(0).ret_Cmd.data);
        assertEquals(4098, cmdIns.get(1).ret_Cmd.cmdtype);
        assertArrayEquals(new byte[]{5}, cmdIns.get(1).ret_Cmd.data);
        // Ten sent commands: on PPCS one raw command, one PTZ, five settings, one name and one
        // device info make nine, and the TUTK PTZ is the tenth.
        TestApp.waitFor("sent reports", () -> cmdOuts.size() == 10);
        assertTrue(cmdOuts.stream().allMatch(r -> r.result));
    }

    @Test
    public void replyReaderEndsWithTheConnectionAndComesBackWithTheNext() throws Exception {
        // A snapshot of threads alive before, so that only readers started by this test are
        // checked for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        P2pDevice ppcs = connected(PPCS);
        cam.disConnect(PPCS);
        // After the disconnect, no RetCmdReader started by this test may remain alive.
        TestApp.waitFor("reader ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof RetCmdReader && !before.contains(t)));
        connects.clear();
        onDaemon(() -> cam.connect(PPCS, "pw"));
        TestApp.waitFor("connect", () -> reported(PPCS, IpCamManager.DEV_CONNECTED));
        AVIOCtrlHead head = new AVIOCtrlHead();
        head.cmdType = 0x0322;
        // A reply after reconnecting reaches cmdIns, so the new connection started a new reader.
        ppcs.send(0, head.pack(new byte[]{7}));
        TestApp.waitFor("reply", () -> cmdIns.size() == 1);
    }

    @Test
    public void fullCommandQueueRefusesAndQueuedCommandsGoOutOnConnect() throws Exception {
        P2pDevice ppcs = P2pDevice.add(PPCS, "pw");
        cam.initP2PApi(PPCS);
        // Commands sent before any connect are queued: twenty are accepted and the twenty-first is
        // refused.
        for (int i = 0; i < 20; i++) {
            assertTrue(cam.sendCmd(new CMD_Head(PPCS, i, 0x0400 + i, new byte[0])));
        }
        assertFalse(cam.sendCmd(new CMD_Head(PPCS, 20, 0x0500, new byte[0])));
        onDaemon(() -> cam.connect(PPCS, "pw"));
        // On connect, the queued commands reach the device in the order they were sent.
        for (int i = 0; i < 20; i++) {
            assertEquals(0x0400 + i, ppcsCommand(ppcs)[0]);
        }
    }

    @Test
    public void listenPlaysTheDevicesG711Audio() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        byte[] alaw = new byte[160];
        Arrays.fill(alaw, (byte) 0xAA);
        onDaemon(() -> cam.listenPlayBack(PPCS, true));
        // 160 A-law bytes on PPCS channel 5 play as 320 PCM bytes.
        ppcs.send(5, frame16(AUDIO, alaw));
        TestApp.waitFor("played audio", () -> played.size() >= 320);

        P2pDevice tutk = connected(TUTK);
        onDaemon(() -> cam.listen(TUTK, true));
        // On TUTK, listen sends command 768 before any audio can play.
        assertEquals(768, tutkCommand(tutk).type);
        Arrays.fill(alaw, (byte) 0x2A);
        tutk.send(P2pDevice.tutk(0, P2pDevice.AUDIO), tutkFrame(1, 138, 2, alaw));
        TestApp.waitFor("played audio", () -> played.size() >= 640);
        byte[] pcm = played.toByteArray();
        // A-law 0xAA is +32256 (0x7E00), 0x2A is -32256 (0x8200)
        for (int i = 0; i < 320; i += 2) {
            // The first 320 bytes played come from the PPCS frame and the next 320 from the TUTK
            // frame, compared one sample of each at a time.
            assertArrayEquals(new byte[]{0x00, 0x7E, 0x00, (byte) 0x82}, new byte[]{pcm[i], pcm[i + 1], pcm[320 + i], pcm[321 + i]});
        }
    }

    @Test
    public void listenPlaysALongG711FrameWhole() throws Exception {
        P2pDevice tutk = connected(TUTK);
        onDaemon(() -> cam.listen(TUTK, true));
        // The same whole-frame check on the live audio pipe of channel 0.
        playsWhole(tutk, P2pDevice.tutk(0, P2pDevice.AUDIO));
    }

    @Test
    public void listenPlayBackPlaysALongG711FrameWhole() throws Exception {
        P2pDevice tutk = connected(TUTK);
        onDaemon(() -> cam.readPlaybackVideo(TUTK, true, 1));
        onDaemon(() -> cam.listenPlayBack(TUTK, true));
        // Playback audio arrives on channel 1, so playback reading is started before
        // listenPlayBack.
        playsWhole(tutk, P2pDevice.tutk(1, P2pDevice.AUDIO));
    }

    @Test
    public void audioTooLongToPlayIsSkippedAndTheNextFramePlays() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        onDaemon(() -> cam.listenPlayBack(PPCS, true));
        byte[] tooLong = new byte[1300];
        Arrays.fill(tooLong, (byte) 0x2A);
        byte[] alaw = new byte[160];
        Arrays.fill(alaw, (byte) 0xAA);
        // The 1300-byte frame is skipped entirely: played must equal exactly the 320 bytes decoded
        // from the frame after it.
        ppcs.send(5, frame16(AUDIO, tooLong));
        ppcs.send(5, frame16(AUDIO, alaw));
        byte[] pcm = new byte[320];
        MP4Util.decodeG711A(pcm, 320, alaw, 160);
        TestApp.waitFor("played audio", () -> played.size() >= 320);
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void speakSendsTheMicrophoneToTheDevice() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills each 16-bit sample with 0xFF then 0x7F, which is 0x7FFF little-endian and
                // encodes to A-law 0xAA, as the extremes check at the end of this class shows. The
                // 40 ms sleep paces the reads.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) 0xFF;
                    data[i + 1] = 0x7F;
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        P2pDevice ppcs = connected(PPCS);
        onDaemon(() -> cam.speak(PPCS, true));
        // Talk audio goes out on PPCS channel 1 as one frame16 packet with the AUDIO flag and 320
        // A-law bytes.
        byte[] sent = (byte[]) ppcs.receive(1, 5000);
        cam.speak(PPCS, false);
        byte[] alaw = new byte[320];
        Arrays.fill(alaw, (byte) 0xAA);
        assertArrayEquals(frame16(AUDIO, alaw), sent);
    }

    @Test
    public void startRecodeWritesLiveFramesToTheFile() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        List<Integer> results = Collections.synchronizedList(new ArrayList<>());
        cam.setRealLiveInfoInterface(PPCS, results::add);
        onDaemon(() -> cam.readVideo(PPCS, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) 0));
        File file = new File(app.activity.getCacheDir(), "live.mp4");
        onDaemon(() -> cam.startRecode(PPCS, true, file.getPath(), 1280, 720));
        byte[] sps = h264(7, 80);
        // Frames are sent every 100 ms until the record callback reports, so the recording starts
        // whenever it is ready; 99 sends is the cap.
        for (int count = 1; results.isEmpty(); count++) {
            assertTrue("the recording starts", count < 100);
            ppcs.send(2, live(count == 1 ? START : VIDEO, count, sps));
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList(1), results);
        TestApp.waitFor("recorded frame", () -> file.length() >= 80);
        // The first 80 bytes of the file must be the SPS exactly as it was received.
        assertArrayEquals(sps, Arrays.copyOf(Files.readAllBytes(file.toPath()), 80));
        onDaemon(() -> cam.startRecode(PPCS, false, file.getPath(), 1280, 720));
    }

    @Test
    public void startDownLoadSavesTheRecordingTheDeviceSends() throws Exception {
        P2pDevice ppcs = connected(PPCS);
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        cam.setDownloadRecodeInterface(PPCS, new DownloadRecodeInterface() {
            public void onDownloading(int size) {
                progress.add("" + size);
            }

            public void onDownloadEnd(int status, String path) {
                progress.add("end " + status + " " + path);
            }
        });
        File file = new File(app.activity.getCacheDir(), "rec.mp4");
        onDaemon(() -> cam.startDownLoad(PPCS, true, file.getPath()));
        byte[] info = h264(0, 20);
        byte[] part1 = h264(7, 300);
        byte[] part2 = h264(1, 200);
        // Download packets carry a 4-byte head: two marker bytes, then a little-endian short
        // giving the length. The 's','f' packet carries 20 info bytes.
        ppcs.send(4, le(24).put((byte) 's').put((byte) 'f').putShort((short) 20).put(info).array());
        ppcs.send(4, le(304).put((byte) 1).put((byte) 0).putShort((short) 300).put(part1).array());
        ppcs.send(4, le(204).put((byte) 2).put((byte) 0).putShort((short) 200).put(part2).array());
        // Each packet reports its size and the end follows the packet marked 2, giving 20, 300,
        // 200 and then "end 0" with the path. The file holds the 520 bytes joined in order.
        TestApp.waitFor("download end", () -> progress.size() == 4);
        assertEquals(Arrays.asList("20", "300", "200", "end 0 " + file.getPath()), progress);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(info);
        expected.write(part1);
        expected.write(part2);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void lanSearchReportsTheCamerasOnTheLan() throws Exception {
        // Only devices with onLan set answer the searches; FAR must not appear.
        P2pDevice.add("LAN1", "pw").onLan = true;
        P2pDevice lan2 = P2pDevice.add("LAN2", "pw");
        lan2.onLan = true;
        lan2.name = "door";
        P2pDevice.add("FAR", "pw");
        onDaemon(cam::lanSerch);
        onDaemon(cam::lanSerch2);
        TestApp.waitFor("search results", () -> found.size() == 2);
        List<String> names = new ArrayList<>();
        for (Object list : found) {
            for (Object info : (List<?>) list) {
                // Both searches report their own list, and each LAN device appears in both.
                // Entries from lanSerch2 are st_LanSearchInfo2 and add ":name", so LAN1, which has
                // no name, gives "LAN1:".
                String name = info instanceof st_LanSearchInfo2 ? ":" + new String(((st_LanSearchInfo2) info).DeviceName) : "";
                names.add(new String(((st_LanSearchInfo) info).UID) + name);
            }
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("LAN1", "LAN1:", "LAN2", "LAN2:door"), names);
    }

    @Test
    public void moduleCallsReachBothCamerasAndTheirReportsReachJs() throws Exception {
        CustomCameraModule module = module(PPCS, TUTK);
        P2pDevice ppcs = P2pDevice.find(PPCS);
        P2pDevice tutk = P2pDevice.find(TUTK);
        module.controlPTZ(PPCS, 2);
        module.controlPTZ(TUTK, 6);
        module.setCamFpsBps(PPCS, 15, 1, 60, 2, 3);
        module.setCamDevInfo(PPCS, "ab", 1, 0, 1, 0, 1);
        module.senEventListREQ(TUTK);
        assertEquals(4097, ppcsCommand(ppcs)[0]);
        // The loop relies on CMD_SET_FPS through CMD_SET_DEVICE_INFO being consecutive. It covers
        // the five settings, the name and the device info in the order the module sent them.
        for (int type = PpcsConnection.CMD_SET_FPS; type <= PpcsConnection.CMD_SET_DEVICE_INFO; type++) {
            assertEquals(type, ppcsCommand(ppcs)[0]);
        }
        assertEquals(4097, tutkCommand(tutk).type);
        assertEquals(792, tutkCommand(tutk).type);
        tutk.send(P2pDevice.tutk(0, P2pDevice.IOCTRL), new P2pDevice.Msg(793, null, new byte[]{1, 2}));
        TestApp.waitFor("event list", () -> !app.events("onCmdIn").isEmpty());
        ReadableMap eventList = (ReadableMap) app.events("onCmdIn").get(0).data;
        assertEquals(793, eventList.getInt("retCmdType"));
        // The reply's bytes {1,2} reach JS base64-encoded as "AQI=".
        assertEquals("AQI=", eventList.getString("retCmdData"));
        // Ten again: eight on PPCS (PTZ, five settings, name, device info) and two on TUTK (PTZ
        // and event list).
        TestApp.waitFor("sent reports", () -> app.events("onCmdOut").size() == 10);

        List<Object> info = new ArrayList<>();
        module.getDevInfo(TUTK, new PromiseImpl(args -> info.add(args[0]), null));
        assertTrue(((ReadableMap) info.get(0)).getInt("apiVersion") > 0);
        ppcs.onLan = true;
        onDaemon(module::lanSerch);
        TestApp.waitFor("search", () -> !app.events("onLanSearch").isEmpty());
        assertEquals(PPCS, ((ReadableArray) app.events("onLanSearch").get(0).data).getMap(0).getString("did"));
        module.disConnect(PPCS);
        TestApp.waitFor("disconnect", () -> reported(PPCS, IpCamManager.DEV_DISCONNECT));
        assertFalse(ppcs.isConnected());
    }

    @Test
    public void moduleRecordsTheListenedAudioTalksAndDownloads() throws Exception {
        CustomCameraModule module = module(PPCS, TUTK);
        P2pDevice ppcs = P2pDevice.find(PPCS);
        P2pDevice tutk = P2pDevice.find(TUTK);
        List<Object> paths = Collections.synchronizedList(new ArrayList<>());
        // The promise resolves with the path of the recording file, created under the external
        // files directory.
        onDaemon(() -> module.startRecode(TUTK, 1280, 720, new PromiseImpl(args -> paths.add(args[0]), null)));
        onDaemon(() -> module.listen(TUTK, true));
        assertEquals(768, tutkCommand(tutk).type);
        byte[] alaw = new byte[160];
        Arrays.fill(alaw, (byte) 0xAA);
        tutk.send(P2pDevice.tutk(0, P2pDevice.AUDIO), tutkFrame(1, 138, 2, alaw));
        File file = new File((String) paths.get(0));
        assertEquals(app.activity.getExternalFilesDir(null), file.getParentFile());
        TestApp.waitFor("recorded audio", () -> file.length() >= 320);
        onDaemon(() -> module.stopRecode(TUTK));
        byte[] pcm = new byte[320];
        MP4Util.decodeG711A(pcm, 320, alaw, 160);
        // The recording holds the listened audio as PCM: 160 A-law bytes give the 320 bytes
        // compared.
        assertArrayEquals(pcm, Arrays.copyOf(Files.readAllBytes(file.toPath()), 320));

        onDaemon(() -> module.speak(PPCS, true));
        assertNotNull(ppcs.receive(1, 5000));
        module.speak(PPCS, false);

        onDaemon(() -> module.startDownLoad(PPCS, true));
        ppcs.send(4, le(24).put((byte) 's').put((byte) 'f').putShort((short) 20).put(h264(0, 20)).array());
        ppcs.send(4, le(14).put((byte) 2).put((byte) 0).putShort((short) 10).put(h264(1, 10)).array());
        TestApp.waitFor("download end", () -> !app.events("onDownloadEnd").isEmpty());
        ReadableMap end = (ReadableMap) app.events("onDownloadEnd").get(0).data;
        assertEquals(0, end.getInt("status"));
        // Download file length is 20 info bytes plus a 10-byte part, which the packet marked 2
        // closes. That gives 30 bytes and two onDownloading events.
        assertEquals(30, new File(end.getString("path")).length());
        assertEquals(2, app.events("onDownloading").size());
    }

    @Test
    public void g711AndLittleEndianHelpersFollowTheStandard() {
        byte[] alaw = new byte[256];
        for (int i = 0; i < 256; i++) {
            alaw[i] = (byte) i;
        }
        byte[] pcm = new byte[512];
        // Both calls return the count of bytes written: 256 A-law codes decode to 512 PCM bytes,
        // and re-encoding gives back the same 256 codes.
        assertEquals(512, MP4Util.decodeG711A(pcm, 512, alaw, 256));
        byte[] again = new byte[256];
        assertEquals(256, MP4Util.encodeG711A(again, 256, pcm, 512));
        assertArrayEquals(alaw, again);
        byte[] extremes = {0, 0, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80, 0x08, 0x00};
        byte[] coded = new byte[4];
        MP4Util.encodeG711A(coded, 4, extremes, 8);
        // Little-endian samples 0x0000, 0x7FFF, 0x8000 and 0x0008 encode to 0xD5, 0xAA, 0x2A and
        // 0xD5.
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xAA, 0x2A, (byte) 0xD5}, coded);

        byte[] bytes = {8, 7, 6, 5, 4, 3, 2, (byte) 0x81};
        // The eight bytes are read little-endian, so the last byte, 0x81, becomes the top byte and
        // the result is negative.
        assertEquals(0x8102030405060708L, Util.byteArrayToLong_Little(bytes, 0));
    }

    @Test(timeout = 10000)
    public void translateStrGivesACharacterWiderThanTheLineALineOfItsOwn() {
        // With the width set to half of one character, each character must end up on its own line;
        // the timeout fails the test instead of letting it hang if the wrapping never advances.
        Paint paint = new Paint();
        assertEquals("a\nb", Util.translateStr("ab", paint, paint.measureText("a") / 2));
    }
}
