/*
 * Drives the Ezviz live and playback views under Robolectric the way JS would. Each view is made
 * by the view manager that is registered in the test app's React context. Props go in through
 * updateProperties and commands through receiveCommand. Events the views send to JS are collected
 * by TestApp and checked in order by their type field. The main looper is idled after each
 * command, and by virtual time for timed events. await also sleeps in real time for work done off
 * the main thread. External storage and its free space are faked with ShadowEnvironment and
 * ShadowStatFs.
 */
package CustomView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.galrenex.TestApp;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.EZPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Ezviz playback and live views, through their managers as JS reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class EzvizViewsTest {
    /**
     * The React tag of every view made here; types asserts that each event carries it.
     */
    private static final int TAG = 7;
    private TestApp app;
    /**
     * The manager of the view made last. command sends through it, so the commands for a view must
     * come before the next view is made, as noPlayerSet does.
     */
    private ViewManager manager;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /** Makes the view JS names, through the manager the host created, with its playerData. */
    private View view(String name, Object... playerData) {
        manager = app.reactContext.getViewManager(name);
        View view = manager.createView(TAG, new ThemedReactContext(app.reactContext, app.activity));
        Map<String, Object> data = new HashMap<>();
        // playerData comes as name, value pairs: view("X", "deviceSerial", "C1", "cameraNo", 1)
        // gives {deviceSerial=C1, cameraNo=1}, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < playerData.length; i += 2) {
            data.put((String) playerData[i], playerData[i + 1]);
        }
        // With no pairs no props are set at all, which noPlayerSet uses for a live view with no
        // player data.
        if (!data.isEmpty()) {
            Map<String, Object> props = new HashMap<>();
            props.put("playerData", data);
            manager.updateProperties(view, Arguments.makeNativeMap(props));
        }
        return view;
    }

    private View liveView() {
        return view("EzvizVideoView", "deviceSerial", "C1", "cameraNo", 1);
    }

    private void command(View view, String name, Object... args) {
        // The command id is looked up by name in the manager's commands map, and the arguments are
        // passed as a native array.
        manager.receiveCommand(view, (Integer) manager.getCommandsMap().get(name), Arguments.makeNativeArray(Arrays.asList(args)));
        // idle runs only what is already due on the main looper; delayed messages need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> types(String event) {
        List<Object> types = new ArrayList<>();
        for (TestApp.Event e : app.events(event)) {
            // Every event must come from the view with tag TAG.
            assertEquals(TAG, e.viewTag);
            // Only the type entry of each event's data is kept, and it is null where there is
            // none.
            types.add(((ReadableMap) e.data).toHashMap().get("type"));
        }
        return types;
    }

    /** Lets the views' worker threads finish and their messages run until JS has count events. */
    private List<Object> await(String event, int count) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s of real time. On timeout it returns whatever has
        // come, and the caller's assertion catches the shortfall.
        for (int i = 0; i < 300 && app.events(event).size() < count; i++) {
            // The real sleep lets background threads post their results, and idle then runs those
            // results on the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return types(event);
    }

    /** The surface Android hands a SurfaceView on screen (Robolectric's has no frame). */
    private static SurfaceHolder surface() {
        // Only getSurfaceFrame answers, with a 64 by 36 frame. Every other method returns null, so
        // a method with a primitive return type would throw if it were called.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 64, 36) : null);
    }

    private static void sdCard(int freeBlocks) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks in all, with freeBlocks both free and available. The tests expect
        // recording to work with 10000 free blocks and to fail with 2559.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
    }

    private static File[] files(String dir) {
        File[] files = new File(Environment.getExternalStorageDirectory(), dir).listFiles();
        // listFiles gives null when the folder does not exist, and that is read here as no files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void playbackCommandsGiveTheirEvents() throws Exception {
        EzvizPlayBackView view = (EzvizPlayBackView) view("EzvizPlayBackView", "deviceSerial", "C1", "cameraNo", 1,
                "startTime", "2024-05-01 10:00:00", "delayTime", 30, "preTime", 10, "isEncrypt", 0);
        view.surfaceCreated(surface());
        command(view, "play");
        command(view, "setVideoSound", false);
        command(view, "pause");
        command(view, "resume");
        command(view, "getCapture");
        // Waits for the five events of the commands so far before stop is sent.
        await("onPlayerMessage", 5);
        command(view, "stop");
        // resume after stop is expected to fail, and play then starts again.
        command(view, "resume");
        command(view, "play");
        // 20 s into the span of 40 s: it ends 20 s later.
        command(view, "setSeek", 20);
        // Nineteen virtual seconds is one second short of the end, so no playFinish yet; the next
        // 2 s pass the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(types("onPlayerMessage").contains("playFinish"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("playSuccess", "soundClosed", "pauseSuccess", "resumeSuccess", "captureSuccess",
                "stopSuccess", "resumeFailed", "playSuccess", "seekSuccess", "playFinish"), types("onPlayerMessage"));
        // getCapture wrote exactly one picture under the faked external storage.
        assertEquals(1, files("EZOpenSDK/CapturePicture").length);
        // 50 s lies past the 40 s span, so the seek is expected to fail.
        command(view, "setSeek", 50);
        // Index 10 is the event right after the ten checked above.
        assertEquals("seekFailed", types("onPlayerMessage").get(10));
    }

    @Test
    public void liveViewPlaysCountsTheStreamAndStops() throws Exception {
        View view = liveView();
        command(view, "play");
        // playSuccess comes at once, before any virtual time passes.
        assertEquals(Arrays.asList("playSuccess"), types("onCameraMessage"));
        // Four virtual seconds are expected to give exactly two rates events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<Object> types = types("onCameraMessage");
        assertEquals(Arrays.asList("playSuccess", "rates", "rates"), types);
        List<TestApp.Event> events = app.events("onCameraMessage");
        String rates = ((ReadableMap) events.get(1).data).getString("rates");
        // The rate arrives as a string holding a positive number, and the second report is
        // expected to equal the first.
        assertTrue(Long.parseLong(rates) > 0);
        assertEquals(rates, ((ReadableMap) events.get(2).data).getString("rates"));
        command(view, "stop");
        // Four more seconds after stop bring no further rates events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("playSuccess", "rates", "rates", "stopSuccess"), types("onCameraMessage"));
    }

    @Test
    public void liveViewSoundAndTalk() throws Exception {
        View view = liveView();
        command(view, "play");
        // mEzPlayer is read by reflection so that its sound state can be checked directly.
        Field field = EzvizVideoView.class.getDeclaredField("mEzPlayer");
        field.setAccessible(true);
        EZPlayer player = (EZPlayer) field.get(view);
        assertTrue(player.isSoundOpen());
        command(view, "setSound", false);
        assertFalse(player.isSoundOpen());
        command(view, "checkTalking", true);
        command(view, "isTalking", true);
        command(view, "isTalking", false);
        assertFalse(player.isSoundOpen());
        // Sound stays off through isTalking true and false, and talking false turns it back on.
        command(view, "talking", false);
        assertTrue(player.isSoundOpen());
        command(view, "stop");
        // After stop, talking can no longer start.
        command(view, "checkTalking", true);
        assertEquals(Arrays.asList("playSuccess", "startTalking", "stopSuccess", "startTalkingFailed"), types("onCameraMessage"));
    }

    @Test
    public void liveViewVideoLevelAndVerifyCode() throws Exception {
        View view = liveView();
        // Before play, a level change succeeds with no stop and no replay.
        command(view, "setVideoLevel", 2);
        await("onCameraMessage", 1);
        command(view, "play");
        // Playing: a new level restarts the play.
        command(view, "setVideoLevel", 0);
        // Five events: the first level success and playSuccess, plus setVideoLevelSuccess,
        // stopSuccess and playSuccess from the change made while playing.
        await("onCameraMessage", 5);
        command(view, "setVideoLevelToServer");
        // setVideoLevelToServer gives the same three events again, eight in all.
        await("onCameraMessage", 8);
        // Level 5 is expected to fail, which is the ninth event.
        command(view, "setVideoLevel", 5);
        await("onCameraMessage", 9);
        // The tenth event is checked without await, so it must already be there after command's
        // idle.
        command(view, "setVerifyCode", "ABCDEF");
        assertEquals(Arrays.asList("setVideoLevelSuccess", "playSuccess", "setVideoLevelSuccess", "stopSuccess", "playSuccess",
                "setVideoLevelSuccess", "stopSuccess", "playSuccess", "setVideoLevelFailed", "playSuccess"), types("onCameraMessage"));
    }

    @Test
    public void liveViewPtzFailure() throws Exception {
        View view = liveView();
        command(view, "controlPTZ", 1, true);
        command(view, "controlPTZ", 3, false);
        command(view, "controlPTZ", 9, true);
        // The sleep gives any further failures time to arrive, so the single event shows that the
        // three commands gave only one failure.
        Thread.sleep(100);
        assertEquals(Arrays.asList("control_ptz_failed"), await("onCameraMessage", 1));
    }

    @Test
    public void liveViewRecordsAndCaptures() throws Exception {
        sdCard(10000);
        View view = liveView();
        ((EzvizVideoView) view).surfaceCreated(surface());
        // Recording before play is expected to give recordFail.
        command(view, "record", true);
        command(view, "play");
        command(view, "record", true);
        command(view, "record", false);
        command(view, "capture");
        assertEquals(Arrays.asList("recordFail", "playSuccess", "startRecordSuccess", "recordSuccess", "captureSuccess"),
                await("onCameraMessage", 5));
        File[] days = files("EZOpenSDK/Records");
        assertEquals(1, days.length);
        // A recording lands in a folder whose name is eight digits and is a file named by nine
        // digits with .mp4.
        assertTrue(days[0].listFiles()[0].getPath().matches(".*/Records/\\d{8}/\\d{9}\\.mp4"));
        assertTrue(files("EZOpenSDK/CapturePicture")[0].getName().endsWith(".png"));
    }

    @Test
    public void noSdCardOrTooLittleSpace() throws Exception {
        // sdCard has not been called yet, and the record and capture below are expected to fail.
        View view = liveView();
        command(view, "play");
        command(view, "record", true);
        command(view, "capture");
        // 2559 free blocks out of 100000 is still too little to record.
        sdCard(2559);
        command(view, "record", true);
        assertEquals(Arrays.asList("playSuccess", "startRecordFail", "captureFail", "startRecordFail"), types("onCameraMessage"));
        // None of the failed attempts leaves anything under EZOpenSDK.
        assertEquals(0, files("EZOpenSDK").length);
    }

    @Test
    public void playerErrorsGiveTheirTypes() {
        EzvizVideoView view = (EzvizVideoView) liveView();
        // Each code is expected to give the type at the same place in the list below; 400902 gives
        // no type.
        int[] codes = {400035, 400901, 400902, 390038, 390001, 395405, 391009};
        for (int code : codes) {
            ErrorInfo info = new ErrorInfo();
            info.errorCode = code;
            // Messages go straight to the view's UI handler with the ErrorInfo as obj; the single
            // idle below runs them all together.
            view.mUiHandler.obtainMessage(103, info).sendToTarget();
        }
        view.mUiHandler.obtainMessage(103).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // No ErrorInfo: code 103, another error.
        assertEquals(Arrays.asList("needVerifyCode", "deviceOffline", null, "keepFlowFailed",
                "playFailedBecauseNetError", "playTimeOut", "connect_vtm_timeout", null), types("onCameraMessage"));
    }

    @Test
    public void noPlayerSet() throws Exception {
        sdCard(10000);
        // This startTime is not in the yyyy-MM-dd HH:mm:ss form that the first test uses.
        View playBack = view("EzvizPlayBackView", "deviceSerial", "C1", "cameraNo", 1,
                "startTime", "1 May 2024", "delayTime", 30, "preTime", 10, "isEncrypt", 0);
        for (String name : new String[]{"play", "pause", "resume", "getCapture", "stop"}) {
            command(playBack, name);
        }
        command(playBack, "setSeek", 5);
        command(playBack, "setVideoSound", true);
        // A live view with no playerData at all.
        View live = view("EzvizVideoView");
        for (String name : new String[]{"play", "stop", "capture", "setVideoLevelToServer"}) {
            command(live, name);
        }
        command(live, "record", true);
        command(live, "checkTalking", true);
        command(live, "isTalking", true);
        command(live, "setSound", false);
        command(live, "setVerifyCode", "ABCDEF");
        // The sleep and the idle give background work time to post any event, so the empty list
        // shows that none was sent.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.events.isEmpty());
    }
}
