/*
 * Drives the React camera and record views against in-process P2P devices, and checks what the
 * views report through listener callbacks and JS events. Each test registers devices with
 * P2pDevice.add and gets a view from the host's view manager. It hooks a listener with watch, then
 * passes p2pInfo through updateProperties on a daemon thread. connected waits for JS's onConnect
 * report before the test feeds frames through the device's send, with frames built by live,
 * recorded or tutkFrame around an h264 unit. tearDown must detach views before unInitAll and clear
 * the device registry, so no connection or thread carries over into the next test.
 */
package com.raltazo.ihomecare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.galrenex.TestApp;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.P2pDevice;
import com.raltazo.ihomecare.view.CameraView;
import com.raltazo.ihomecare.view.CameraViewContainer;
import com.raltazo.ihomecare.view.RecordViewContainer;
import com.raltazo.ihomecare.viewManager.CustomCameraManager;
import com.raltazo.ihomecare.viewManager.RecordViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The camera and record views with a camera played through the P2P library's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class P2pCameraViewsTest {
    private static final String DID = "ABCD-123456-EFGHI";
    private static final String TUTK = "TUTK1234567890ABCDEF";
    /**
     * Flag values that open each frame head; the tests start a stream with a START frame carrying
     * the SPS and follow it with VIDEO frames.
     */
    private static final int START = AVStreamIOHead.HI_P2P_START_FRAME_FLAG;
    private static final int VIDEO = AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG;

    private TestApp app;
    /**
     * Synchronized because the view's listener adds entries while the test thread polls and
     * compares the list.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        // detached views let go of their threads
        ((ViewGroup) app.activity.findViewById(android.R.id.content)).removeAllViews();
        // unInitAll runs on a daemon thread for the same reason setP2pInfo does: any thread it
        // starts must not keep the JVM alive.
        onDaemon(IpCamManager.getInstance()::unInitAll);
        // Clears every registered device so the next test starts with none;
        // offlineCameraPlaysOnceItComesOnline relies on DID being absent at first.
        P2pDevice.removeAll();
    }

    /** A view made by the host's manager, shown on screen. */
    private <T extends View> T createView(ViewManager<T> manager) {
        // The tag 7 is only passed through; the themed context wraps the app's React context with
        // the host activity.
        T view = manager.createView(7, new ThemedReactContext(app.reactContext, app.activity));
        // Adding the view at 640x480 puts it in the content root, which tearDown empties.
        app.activity.addContentView(view, new ViewGroup.LayoutParams(640, 480));
        return view;
    }

    /** Sets p2pInfo as JS does, on a daemon thread, so the threads it starts can't keep the JVM alive. */
    private static <T extends View> void setP2pInfo(ViewManager<T> manager, T view, WritableMap p2pInfo) throws Exception {
        WritableMap props = Arguments.createMap();
        props.putMap("p2pInfo", p2pInfo);
        onDaemon(() -> manager.updateProperties(view, props));
    }

    private static WritableMap p2pInfo(String did) {
        WritableMap info = Arguments.createMap();
        info.putString("did", did);
        // The password the tests give P2pDevice.add, except where a wrong one is being checked.
        info.putString("pwd", "pw");
        return info;
    }

    private static void onDaemon(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        // join makes the call finish before the test goes on; threads started inside inherit the
        // daemon flag, so they may outlive the call without holding the JVM open.
        thread.join();
    }

    /** Follows GL as the GL thread would, and notes what the view reports in seen. */
    private static void watch(CameraView view, List<String> seen) {
        // The view gets its surface callbacks with null GL objects and a 640x480 size before the
        // listener is set.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 640, 480);
        view.setOpenGLCamraInterface(new CameraView.OpenGLCamraInterface() {
            public void onVideoSizeChanged(int width, int height) {
                // Size reports land as, for example, "1280x720" and decoded frames as "frame n",
                // so seen keeps both in arrival order.
                seen.add(width + "x" + height);
            }

            public void onFrameDecoded(int count) {
                seen.add("frame " + count);
            }
        });
    }

    private boolean reported(String did, int status) {
        // Matches an onConnect event on both did and status; events with other statuses don't
        // count, so waiting for DEV_CONNECTED passes only after that report.
        return app.events("onConnect").stream()
                .anyMatch(e -> ((ReadableMap) e.data).getString("did").equals(did) && ((ReadableMap) e.data).getInt("status") == status);
    }

    /** Once JS heard the camera is connected. */
    private P2pDevice connected(String did) {
        TestApp.waitFor("connect", () -> reported(did, IpCamManager.DEV_CONNECTED));
        // Returns the device registered under did so the test can send to it and read what the
        // view asked of it.
        return P2pDevice.find(did);
    }

    /** A TUTK video frame of the H.264 unit; flag 1 marks an I-frame. */
    private static P2pDevice.Msg tutkFrame(int no, int flag, byte[] data) {
        // The 16-byte head has 78 in byte 0 and the flag in byte 2, the rest zero; no is the frame
        // number and data the H.264 unit.
        return new P2pDevice.Msg(no, new byte[]{78, 0, (byte) flag, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, data);
    }

    /** An H.264 unit of the NAL type (7 is SPS). */
    private static byte[] h264(int nalType, int size) {
        byte[] unit = new byte[size];
        // Bytes 0 to 3 form the Annex B start code 00 00 00 01.
        unit[3] = 1;
        // The NAL header sets nal_ref_idc to 3 and puts the type in the low bits: h264(7, 80)
        // gives 0x67 at byte 4 and h264(1, 60) gives 0x61, with every other byte zero.
        unit[4] = (byte) (0x60 | nalType);
        return unit;
    }

    /** A live stream frame: the 32-byte head, then the body. */
    private static byte[] live(int flag, int count, byte[] body) {
        // Six little-endian ints and a long: flag, body length, count times 40, 1 only when count
        // is 1, count, 1, and a zero long, 6*4+8 = 32 bytes; live(START, 1, h264(7, 80)) is 112
        // bytes with 80 in its length field.
        return ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(flag).putInt(body.length)
                .putInt(count * 40).putInt(count == 1 ? 1 : 0).putInt(count).putInt(1).putLong(0).put(body).array();
    }

    /** A recorded stream frame: the 16-byte head, then the body. */
    private static byte[] recorded(int flag, byte[] body) {
        // Four little-endian ints: flag, body length and two zeros; recorded(START, h264(7, 90))
        // is 106 bytes.
        return ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(flag).putInt(body.length)
                .putInt(0).putInt(0).put(body).array();
    }

    @Test
    public void cameraViewShowsTheLiveVideoAndDroppingItReleasesIt() throws Exception {
        // The device's password matches the pwd in p2pInfo, so the connection succeeds.
        P2pDevice.add(DID, "pw");
        CustomCameraManager manager = (CustomCameraManager) app.reactContext.getViewManager("CameraView");
        CameraViewContainer view = createView(manager);
        watch(view.getCameraView(), seen);
        setP2pInfo(manager, view, p2pInfo(DID));
        P2pDevice camera = connected(DID);
        // Channel 2 carries the live stream: an SPS in a START frame, then a type-1 slice as frame
        // 2.
        camera.send(2, live(START, 1, h264(7, 80)));
        camera.send(2, live(VIDEO, 2, h264(1, 60)));
        // Three entries are expected: one size report and two frame reports.
        TestApp.waitFor("frames", () -> seen.size() == 3);
        assertEquals(List.of("1280x720", "frame 1", "frame 2"), seen);
        // Draws once with the decoded frames in place, as the GL thread would.
        view.getCameraView().onDrawFrame(null);

        ((ViewGroup) view.getParent()).removeView(view);
        // Detaching and then dropping the view the way React Native does; after this the view must
        // take no more frames.
        manager.onDropViewInstance(view);
        // The listener is set again so a frame decoded after the drop would still land in seen.
        watch(view.getCameraView(), seen);
        camera.send(2, live(VIDEO, 3, h264(1, 60)));
        // The half-second sleep gives a stray frame time to be decoded; seen staying at 3 shows
        // the drop stopped the stream.
        Thread.sleep(500);
        assertEquals(3, seen.size());
    }

    @Test
    public void recordViewPlaysTheRecordingTheCameraSends() throws Exception {
        P2pDevice.add(DID, "pw");
        RecordViewManager manager = (RecordViewManager) app.reactContext.getViewManager("RecordView");
        RecordViewContainer view = createView(manager);
        watch(view.getRecordView(), seen);
        setP2pInfo(manager, view, p2pInfo(DID));
        P2pDevice camera = connected(DID);
        // Recorded frames go on channel 3 with the 16-byte head.
        camera.send(3, recorded(START, h264(7, 90)));
        camera.send(3, recorded(VIDEO, h264(1, 40)));
        TestApp.waitFor("recorded frames", () -> seen.size() == 3);
        assertEquals(List.of("1280x720", "frame 1", "frame 2"), seen);
    }

    @Test
    public void recordViewAsksForTheRecordingAtItsTimeAndPlaysIt() throws Exception {
        P2pDevice.add(TUTK, "pw");
        RecordViewManager manager = (RecordViewManager) app.reactContext.getViewManager("RecordView");
        RecordViewContainer view = createView(manager);
        watch(view.getRecordView(), seen);
        WritableMap info = p2pInfo(TUTK);
        // quality and time join the did and pwd; the time, in milliseconds, has to reach the
        // camera inside the view's request.
        info.putInt("quality", 1);
        // 2024-05-03 03:10:30 GMT
        info.putDouble("time", 1714705830000d);
        setP2pInfo(manager, view, info);
        P2pDevice camera = connected(TUTK);
        // Waits up to 5000 ms for the view's request on the tutk(0, IOCTRL) channel.
        P2pDevice.Msg ask = (P2pDevice.Msg) camera.receive(P2pDevice.tutk(0, P2pDevice.IOCTRL), 5000);
        // 794 is the request type expected; bytes 12 to 19 of its data must hold the encoding of
        // the time set above.
        assertEquals(794, ask.type);
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x07, 5, 3, 5, 3, 10, 30}, Arrays.copyOfRange(ask.data, 12, 20));
        // The reply frames come on tutk(1, VIDEO), both flagged as I-frames: the SPS first, then a
        // type-5 slice.
        camera.send(P2pDevice.tutk(1, P2pDevice.VIDEO), tutkFrame(1, 1, h264(7, 30)));
        camera.send(P2pDevice.tutk(1, P2pDevice.VIDEO), tutkFrame(2, 1, h264(5, 100)));
        // Only frame 1 is required, not the size report or a later frame.
        TestApp.waitFor("recorded frame", () -> seen.contains("frame 1"));
    }

    @Test
    public void twoCameraViewsShowTheirOwnCameras() throws Exception {
        P2pDevice.add(DID, "pw");
        P2pDevice.add(TUTK, "pw");
        CustomCameraManager manager = (CustomCameraManager) app.reactContext.getViewManager("CameraView");
        CameraViewContainer first = createView(manager);
        CameraViewContainer second = createView(manager);
        // Each view gets its own list, so a frame routed to the wrong view would show up in the
        // other's.
        List<String> seen2 = Collections.synchronizedList(new ArrayList<>());
        watch(first.getCameraView(), seen);
        watch(second.getCameraView(), seen2);
        setP2pInfo(manager, first, p2pInfo(DID));
        setP2pInfo(manager, second, p2pInfo(TUTK));
        connected(DID).send(2, live(START, 1, h264(7, 80)));
        // The second camera's frame goes on tutk(0, VIDEO) with the TUTK head.
        connected(TUTK).send(P2pDevice.tutk(0, P2pDevice.VIDEO), tutkFrame(1, 1, h264(5, 90)));
        TestApp.waitFor("frames", () -> seen.contains("frame 1") && seen2.contains("frame 1"));
        assertEquals(List.of("1280x720", "frame 1"), seen);
        assertEquals(List.of("1280x720", "frame 1"), seen2);
        // onVideo events must come from both dids, counted as distinct did strings.
        TestApp.waitFor("video reports", () -> app.events("onVideo").stream().map(e -> ((ReadableMap) e.data).getString("did"))
                .distinct().count() == 2);
    }

    @Test
    public void wrongPpcsPasswordIsReportedToJs() throws Exception {
        // Registered with the password "secret" while p2pInfo sends "pw".
        P2pDevice camera = P2pDevice.add(DID, "secret");
        CustomCameraManager manager = (CustomCameraManager) app.reactContext.getViewManager("CameraView");
        setP2pInfo(manager, createView(manager), p2pInfo(DID));
        TestApp.waitFor("wrong password", () -> reported(DID, IpCamManager.DEV_WRONGPWD));
        // After the refused login the device must not count as connected.
        assertFalse(camera.isConnected());
    }

    @Test
    public void offlineCameraPlaysOnceItComesOnline() throws Exception {
        // No device is registered yet, so the first connect attempt fails.
        CustomCameraManager manager = (CustomCameraManager) app.reactContext.getViewManager("CameraView");
        CameraViewContainer view = createView(manager);
        watch(view.getCameraView(), seen);
        setP2pInfo(manager, view, p2pInfo(DID));
        TestApp.waitFor("failed connect", () -> IpCamManager.getInstance().getConnectStatus(DID) == IpCamManager.DEV_DISCONNECT);
        // The device appears only now; the view must connect again on its own, with no new
        // p2pInfo.
        P2pDevice.add(DID, "pw");
        P2pDevice camera = connected(DID);
        camera.send(2, live(START, 1, h264(7, 80)));
        TestApp.waitFor("frame", () -> seen.contains("frame 1"));
    }

    @Test
    public void p2pInfoWithoutADidIsRefused() throws Exception {
        CustomCameraManager manager = (CustomCameraManager) app.reactContext.getViewManager("CameraView");
        CameraViewContainer view = createView(manager);
        // Three bad inputs: a map with no did, an empty did and no map at all.
        setP2pInfo(manager, view, Arguments.createMap());
        setP2pInfo(manager, view, p2pInfo(""));
        setP2pInfo(manager, view, null);
        // Running pending main-looper work delivers the sendLog events before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Each bad input must log one p2pInfo error, three in all, and no P2P API may exist under
        // the empty did.
        assertEquals(3, app.events("sendLog").stream().filter(e -> e.data.toString().contains("p2pInfo error")).count());
        assertNull(IpCamManager.getInstance().getP2pApi(""));
    }
}
