/*
 * Drives the camera native module, its live and playback view managers and the push alias through
 * the started app, with FenrofenSmartSdk's static device list as the cameras a search can see.
 * setUp nulls every singleton by reflection and clears that list before starting the app, so no
 * login, search or player carries over from another test. Promises are settled through call, which
 * idles the main looper. Events sent to JS are read back from TestApp by name. Token expiry,
 * search polling, bell wake-up and playback end are all driven by advancing the main looper's
 * clock.
 */
package com.fenrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.fenrofen.camera_utils.FenrofenCameraMethod;
import com.fenrofen.camera_utils.FenrofenCameraPlay;
import com.fenrofen.camera_utils.FenrofenErrorCode;
import com.fenrofen.camera_utils.SearchCameraUtils;
import com.fenrofen.camera_view.FenrofenCameraPlayBackView;
import com.fenrofen.camera_view.FenrofenCameraPlayBackViewManager;
import com.fenrofen.camera_view.FenrofenCameraView;
import com.fenrofen.camera_view.FenrofenCameraViewManager;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.galrenex.TestApp;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The Fenrofen camera module, its live view and JPush, through the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrofenCameraTest {
    private TestApp app;
    private FenrofenCameraModule module;
    private FenrofenCameraViewManager viewManager;
    private FenrofenCameraPlayBackViewManager playBackManager;
    /**
     * The two fixtures differ in the fifth constructor argument (1 and 4), and the module reports
     * only SN-BELL as a bell.
     */
    private final CameraInfo camera = new CameraInfo("SN-CAM", "Garden", "uuid-cam", "key-cam", 1, 0);
    private final CameraInfo bell = new CameraInfo("SN-BELL", "Door", "uuid-bell", "key-bell", 4, 0);

    /** A promise's answer: the value resolved, or the {code, message} rejected. */
    private static class Answer {
        Object value;
        Map<String, Object> error;
    }

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[]{FenrofenCameraMethod.class, FenrofenCameraPlay.class, SearchCameraUtils.class, FenrofenUser.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Picks only fields typed as their own declaring class, the instance holders;
                // set(null, …) works only on static fields and would throw on an instance field.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The device list is static, so cameras added by one test would otherwise stay visible in
        // the next.
        FenrofenSmartSdk.devices.clear();
        app = TestApp.start();
        createNatives();
    }

    /** The module and view manager the host created, looked up by the names JS uses. */
    private void createNatives() {
        module = (FenrofenCameraModule) app.reactContext.getNativeModule("RNFenrofenKit");
        viewManager = (FenrofenCameraViewManager) app.reactContext.getViewManager("FenrofenCameraView");
        playBackManager = (FenrofenCameraPlayBackViewManager) app.reactContext.getViewManager("FenrofenCameraPlayBackView");
    }

    private static Answer call(Consumer<Promise> method) {
        Answer answer = new Answer();
        // Resolve keeps the first argument; reject turns the error map into a HashMap, so tests
        // read its code key.
        method.accept(new PromiseImpl(args -> answer.value = args[0], args -> answer.error = ((ReadableMap) args[0]).toHashMap()));
        // Idling runs work the module posted to the main thread before the answer is read.
        idle();
        return answer;
    }

    private static void idle() {
        // Runs only the tasks already due and does not advance the clock; delayed work needs
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Answer login(String uid) {
        // Country code 86 and the phone number are stored with the uid before loginWithUID reads
        // them.
        module.setLoginMsg(uid, "86", "13800000000");
        return call(module::loginWithUID);
    }

    /** Logs in and binds the cameras to the account as a pairing code does, then lists them. */
    private void bind(CameraInfo... cameras) {
        login("uid-1");
        for (CameraInfo info : cameras) {
            // Pairs with the token saved at login, the same token the QR code carries; each paired
            // camera adds one to the count that loadAllDeviveByUser resolves.
            FenrofenSmartSdk.pairWithQrCode(info, MainApplication.getInstance().preferencesUtil.getFenrofenCameraToken());
        }
        assertEquals(cameras.length, call(module::loadAllDeviveByUser).value);
    }

    private static ReadableMap first(Object array) {
        // Takes the first map of an array that arrives as an Object from a promise or an event.
        return ((ReadableArray) array).getMap(0);
    }

    @Test
    public void loginSavesTokenAndAliasAndLogsOut() {
        assertEquals("登录成功", login("uid-1").value);
        String token = MainApplication.getInstance().preferencesUtil.getFenrofenCameraToken();
        // Login stores a 32-character token in preferences and sets the push alias to the uid.
        assertEquals(32, token.length());
        assertEquals("uid-1", JPushInterface.getAlias());
        assertTrue(FenrofenUser.getInstance().isLogin());

        assertEquals("native退出登录成功", call(module::logout).value);
        assertFalse(FenrofenUser.getInstance().isLogin());
        // Removing the alias also stops push for the activity.
        module.deleteJPushAlias();
        assertNull(JPushInterface.getAlias());
        assertTrue(JPushInterface.isPushStopped(app.activity));
    }

    @Test
    public void loginWithoutUidFails() {
        Answer answer = login("");
        // An empty uid is rejected with code 1000000 before any login takes place.
        assertEquals("1000000", answer.error.get("code"));
        assertFalse(FenrofenUser.getInstance().isLogin());
    }

    @Test
    public void searchFindsCamerasAndAddCameraBindsThem() {
        FenrofenSmartSdk.devices.add(camera);
        FenrofenSmartSdk.devices.add(bell);
        login("uid-1");
        // The search needs a login first; one idle delivers its first findDevice event, which
        // holds both devices.
        module.startSearchCamera("home", "secret");
        idle();
        List<TestApp.Event> found = app.events("findDevice");
        assertEquals(1, found.size());
        ReadableArray cameras = (ReadableArray) found.get(0).data;
        assertEquals(2, cameras.size());
        assertEquals("SN-CAM", cameras.getMap(0).getString("sn"));
        // addStatus is 1 for a camera that no account has bound, 3 once this account binds it, and
        // 2 when another account holds it (next test).
        assertEquals(1, cameras.getMap(0).getInt("addStatus"));

        // addCamera resolves an array whose first map describes the camera just bound, with the
        // device id taken from the fixture.
        ReadableMap added = first(call(p -> module.addCamera("SN-CAM", p)).value);
        assertEquals("uuid-cam", added.getString("uuid"));
        assertEquals("Garden", added.getString("nickname"));
        assertEquals(camera.getDeviceID(), added.getString("deviceId"));
        assertEquals(3, added.getInt("addStatus"));
        assertFalse(added.getBoolean("isBell"));
        assertTrue(first(call(p -> module.addCamera("SN-BELL", p)).value).getBoolean("isBell"));
        assertEquals(2, call(module::loadAllDeviveByUser).value);

        // the next answer tells of the changed add status; after stopping, nothing more comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, ((ReadableArray) app.events("findDevice").get(1).data).getMap(0).getInt("addStatus"));
        assertEquals("停止查找设备成功", call(module::stopSearchCamera).value);
        // Five seconds after stopping is well past the one-second gap between answers, so the
        // count must stay at two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, app.events("findDevice").size());
    }

    @Test
    public void cameraOfAnotherAccountOrUnknownSnIsRefused() {
        bind(camera);
        // The camera was bound under uid-1; logging in as uid-2 makes it another account's camera.
        login("uid-2");
        module.startSearchCamera("home", "secret");
        idle();
        assertEquals(2, first(app.events("findDevice").get(0).data).getInt("addStatus"));
        // Adding another account's camera is refused, and this account lists none.
        assertEquals(FenrofenErrorCode.ADD_CAMERA_FAILED, call(p -> module.addCamera("SN-CAM", p)).error.get("code"));
        assertEquals(0, call(module::loadAllDeviveByUser).value);

        // An unknown SN fails differently per method: add and rename reject CAMERA_IS_EMPTY,
        // delete rejects 100010, alarms resolve an empty list that echoes the SN, and settings
        // reject -6.
        assertEquals(FenrofenErrorCode.CAMERA_IS_EMPTY, call(p -> module.addCamera("SN-X", p)).error.get("code"));
        assertEquals("100010", call(p -> module.deleteFenrofenDevice("SN-X", p)).error.get("code"));
        assertEquals(FenrofenErrorCode.CAMERA_IS_EMPTY, call(p -> module.changedFenrofenName("SN-X", "Porch", p)).error.get("code"));
        ReadableMap alarms = (ReadableMap) call(p -> module.getAlarmList("SN-X", p)).value;
        assertEquals("SN-X", alarms.getString("sn"));
        assertEquals(0, alarms.getArray("alarmList").size());
        assertEquals("-6", call(p -> module.getDeviceSettingParams("SN-X", p)).error.get("code"));
    }

    @Test
    public void expiredTokenIsRenewedByLoggingInAgain() {
        bind(camera, bell);
        String token = MainApplication.getInstance().preferencesUtil.getFenrofenCameraToken();
        for (int i = 0; i < 2; i++) {
            // Three hours lapse the login; loadAllDeviveByUser must log in again by itself and
            // still count both devices.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
            assertFalse(FenrofenUser.getInstance().isLogin());
            assertEquals(2, call(module::loadAllDeviveByUser).value);
            assertTrue(FenrofenUser.getInstance().isLogin());
        }
        // The renewals replaced the token saved at bind time.
        assertFalse(token.equals(MainApplication.getInstance().preferencesUtil.getFenrofenCameraToken()));
    }

    @Test
    public void qrCodeImageIsWrittenAndPairedCameraResolvesTheSearch() throws Exception {
        module.setLoginMsg("uid-1", "86", "13800000000");
        // The SDK is started without logging in, which is enough for getQrCodeImage to resolve the
        // PNG file's path.
        module.initFenrofenSDK();
        String path = (String) call(p -> module.getQrCodeImage("home", "secret", Arguments.createMap(), p)).value;
        assertTrue(path, path.contains("/fenrofenCodePic/fenrofenQrCode") && path.endsWith(".png"));
        // the camera reads the picture
        Bitmap picture = BitmapFactory.decodeFile(path);
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        // The PNG's pixels go through a binarizer to the QR reader, and the decoded text is parsed
        // as JSON.
        RGBLuminanceSource source = new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels);
        JSONObject code = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        assertEquals("home", code.getString("s"));
        assertEquals("secret", code.getString("p"));
        // The code carries the two arguments under s and p, and the saved token under t.
        assertEquals(MainApplication.getInstance().preferencesUtil.getFenrofenCameraToken(), code.getString("t"));

        Answer answer = call(module::startSearchQrDevice);
        // startSearchQrDevice stays unsettled until a camera pairs with that token; one second
        // later it resolves with the bell at addStatus 3.
        assertNull(answer.value);
        FenrofenSmartSdk.pairWithQrCode(bell, code.getString("t"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SN-BELL", first(answer.value).getString("sn"));
        assertEquals(3, first(answer.value).getInt("addStatus"));
    }

    @Test
    public void boundCameraIsRenamedSwitchedAlarmedAndDeleted() {
        bind(camera);
        assertNull(call(p -> module.changedFenrofenName("SN-CAM", "Porch", p)).error);
        // Rename writes through to the same CameraInfo object that the SDK list holds.
        assertEquals("Porch", camera.getDeviceName());
        // Turning defence off resolves an empty string and sets closePush to 1; a device id that
        // doesn't match the SN's camera (404) rejects with code 1234.
        assertEquals("", call(p -> module.setDefence(false, camera.getDeviceID(), "SN-CAM", p)).value);
        assertEquals(1, camera.getClosePush());
        assertEquals("1234", call(p -> module.setDefence(true, "404", "SN-CAM", p)).error.get("code"));

        FenrofenSmartSdk.recordAlarm(camera, "2024-05-01 10:20:30", "a.jpg,b.jpg");
        ReadableMap alarms = (ReadableMap) call(p -> module.getAlarmList("SN-CAM", p)).value;
        ReadableMap alarm = alarms.getArray("alarmList").getMap(0);
        // The alarm time loses its separators ("2024-05-01 10:20:30" becomes "20240501102030"),
        // and only the first of the comma-separated images is given.
        assertEquals("20240501102030", alarm.getString("alarmTime"));
        assertEquals("a.jpg", alarm.getString("alarmImages"));
        assertEquals(String.valueOf(camera.alarms.get(0).getMsgID()), alarm.getString("msgID"));

        assertEquals("删除觅睿设备成功", call(p -> module.deleteFenrofenDevice("SN-CAM", p)).value);
        // After deletion the account lists no devices.
        assertEquals(0, call(module::loadAllDeviveByUser).value);
    }

    @Test
    public void settingsOfBellAndCameraAreReadAndWritten() {
        bind(camera, bell);
        ReadableMap settings = (ReadableMap) call(p -> module.getDeviceSettingParams("SN-BELL", p)).value;
        assertTrue(settings.getBoolean("isBell"));
        // Bell settings carry no pirEnable until PIR is set.
        assertFalse(settings.hasKey("pirEnable"));
        assertEquals(bell.getDeviceID(), settings.getString("deviceId"));
        assertNull(call(p -> module.setBellPirStatus("SN-BELL", true, 3, p)).error);
        // setMirrorStatus resolves a raw JSON string rather than a map, and a true mirror reads
        // back as isMirror 1.
        assertEquals("{\"code\":0}", call(p -> module.setMirrorStatus("SN-BELL", true, p)).value);
        assertEquals("关闭电池锁成功", call(p -> module.closeBatteryLock("SN-BELL", p)).value);
        settings = (ReadableMap) call(p -> module.getDeviceSettingParams("SN-BELL", p)).value;
        assertTrue(settings.getBoolean("pirEnable"));
        assertEquals(3, settings.getInt("pirLevel"));
        assertEquals(1, settings.getInt("isMirror"));

        settings = (ReadableMap) call(p -> module.getDeviceSettingParams("SN-CAM", p)).value;
        // The alarm type is passed as the string "2" and reads back as the int 2; mirror and push
        // stay at 0 because they were never set.
        assertNull(call(p -> module.setCameraPirStatus("SN-CAM", true, 1, "2", p)).error);
        settings = (ReadableMap) call(p -> module.getDeviceSettingParams("SN-CAM", p)).value;
        assertFalse(settings.getBoolean("isBell"));
        assertTrue(settings.getBoolean("pirEnable"));
        assertEquals(1, settings.getInt("pirLevel"));
        assertEquals(2, settings.getInt("alarmType"));
        assertEquals(0, settings.getInt("isMirror"));
        assertEquals(0, settings.getInt("pushStatus"));
    }

    @Test
    public void openedNotificationGoesToJsInForegroundAndIsSavedInBackground() {
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{\"sn\":\"SN-CAM\"}");
        // While the activity is in the foreground, the payload goes to JS as an event and nothing
        // is kept, so the stored message is an empty string.
        app.activity.sendBroadcast(opened);
        idle();
        assertEquals("{\"sn\":\"SN-CAM\"}", ((ReadableMap) app.events("ANDROID_JPUSH_MESSAGE").get(0).data).getString("jpushMessage"));
        assertEquals("", call(module::getAndroidLocalJpush).value);

        app.controller.pause().stop();
        // Clears earlier starts so that the next started activity is the one caused by this
        // broadcast.
        shadowOf(MainApplication.getInstance()).clearNextStartedActivities();
        app.activity.sendBroadcast(opened);
        idle();
        assertEquals(1, app.events("ANDROID_JPUSH_MESSAGE").size());
        // In the background no event is sent; the payload is stored for JS to fetch later, and
        // MainActivity is started.
        assertEquals("{\"sn\":\"SN-CAM\"}", call(module::getAndroidLocalJpush).value);
        Intent started = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        module.clearAndroidLocalJPush();
        assertEquals("", call(module::getAndroidLocalJpush).value);
    }

    private FenrofenCameraView view(String sn) {
        // Tag 21 is the view tag that messages() requires on every camera event.
        FenrofenCameraView view = viewManager.createView(21, new ThemedReactContext(app.reactContext, app.activity));
        WritableMap props = Arguments.createMap();
        props.putString("sn", sn);
        viewManager.updateProperties(view, props);
        // Every view gets sn and then resume before a test sends its own commands.
        command(view, "resume");
        return view;
    }

    private void command(FenrofenCameraView view, String name, Object... args) {
        WritableArray array = Arguments.createArray();
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                array.pushBoolean((Boolean) arg);
            } else {
                // Anything that isn't a Boolean is cast to Integer, so a String argument would
                // throw ClassCastException.
                array.pushInt((Integer) arg);
            }
        }
        // Command names are turned into the manager's command ids; the idle lets posted replies
        // arrive before the next command.
        viewManager.receiveCommand(view, viewManager.getCommandsMap().get(name), array);
        idle();
    }

    private List<String> messages() {
        List<String> types = new ArrayList<>();
        for (TestApp.Event event : app.events("onCameraMessage")) {
            assertEquals(21, event.viewTag);
            // Collects each event's type in the order it was sent, across every view with tag 21.
            types.add(((ReadableMap) event.data).getString("type"));
        }
        return types;
    }

    @Test
    public void liveViewPlaysSnapsRecordsTurnsAndStops() {
        bind(camera);
        FenrofenCameraView view = view("SN-CAM");
        command(view, "play");
        command(view, "getCapture");
        command(view, "setRecord", true);
        command(view, "setRecord", false);
        command(view, "setPtz", 1, true);
        command(view, "getBitrates");
        command(view, "stop");
        // Every step succeeds except PTZ, which reports control_ptz_failed; the sixth event,
        // rates, carries 120.0KB/s.
        assertEquals(List.of("playSuccess", "captureSuccess", "startRecordSuccess", "recordSuccess", "control_ptz_failed", "rates", "stopSuccess"), messages());
        assertEquals("120.0KB/s", ((ReadableMap) app.events("onCameraMessage").get(5).data).getString("rates"));
        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
        // The capture and the recording are each handed to the media scanner: a non-empty .jpg and
        // an existing .mp4.
        assertEquals(2, scanned.size());
        assertTrue(scanned.stream().anyMatch(path -> path.endsWith(".jpg") && new File(path).length() > 0));
        assertTrue(scanned.stream().anyMatch(path -> path.endsWith(".mp4") && new File(path).exists()));
        assertFalse(view.isPlaying);
    }

    @Test
    public void liveViewReportsFailuresOfAnOfflineCamera() {
        bind(camera);
        FenrofenCameraView view = view("SN-CAM");
        command(view, "play");
        // The camera goes offline after playing, so each later command fails; the two
        // setVideoLevel calls yield only one setVideoLevelFailed.
        camera.online = false;
        command(view, "setVideoLevel", false);
        command(view, "setVideoLevel", true);
        command(view, "setTalk", true);
        assertEquals(List.of("playSuccess", "setVideoLevelFailed", "startTalkingFailed"), messages());

        camera.online = true;
        // The camera is back online before the drop, and dropping the view releases its player.
        viewManager.onDropViewInstance(view);
        assertNull(view.mCameraPlayer);
    }

    @Test
    public void bellPlaysAfterWakeUpAndUnknownSnTimesOut() {
        bind(bell);
        FenrofenCameraView view = view("SN-BELL");
        command(view, "play");
        // A bell needs to wake first: nothing arrives at once, and playSuccess comes within 1200
        // ms.
        assertTrue(messages().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(List.of("playSuccess"), messages());

        // A second view also uses tag 21, so its playTimeOut joins the same list; for an unknown
        // SN it arrives without the clock being advanced.
        command(view("SN-X"), "play");
        assertEquals(List.of("playSuccess", "playTimeOut"), messages());
    }

    /** JS sets the playback view's span of SN-CAM, from startTime to delayTime seconds after it, and plays it. */
    private void playBack(FenrofenCameraPlayBackView view, String startTime, int delayTime) {
        WritableMap data = Arguments.createMap();
        data.putString("sn", "SN-CAM");
        data.putString("startTime", startTime);
        // preTime is 0, so the span starts at startTime itself.
        data.putInt("preTime", 0);
        data.putInt("delayTime", delayTime);
        WritableMap props = Arguments.createMap();
        props.putMap("playerData", data);
        playBackManager.updateProperties(view, props);
        command(view, "play");
    }

    private void command(FenrofenCameraPlayBackView view, String name) {
        playBackManager.receiveCommand(view, playBackManager.getCommandsMap().get(name), Arguments.createArray());
        idle();
    }

    private FenrofenCameraPlayBackView playBackView(String... recordings) throws Exception {
        bind(camera);
        for (String start : recordings) {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(start).getTime();
            // Each start becomes a 60-second span in epoch milliseconds, parsed in the default
            // time zone: 10:00:00 covers 10:00:00 to 10:01:00.
            camera.recordings.add(new long[]{time, time + 60000});
        }
        return playBackManager.createView(21, new ThemedReactContext(app.reactContext, app.activity));
    }

    @Test
    public void playBackViewPlaysEachRecordingToItsEnd() throws Exception {
        // Binds the camera and adds two recordings, at 10:00 and 11:00.
        FenrofenCameraPlayBackView view = playBackView("2024-05-01 10:00:00", "2024-05-01 11:00:00");
        playBack(view, "2024-05-01 10:00:00", 90);
        command(view, "getCapture");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Of the 90 seconds asked for, only 60 are recorded, so playFinish comes when the
        // recording ends.
        assertEquals(List.of("playSuccess", "captureSuccess", "playFinish"), messages());

        // Starting 30 seconds into the 11:00 recording leaves 30 seconds to play.
        playBack(view, "2024-05-01 11:00:30", 60);
        command(view, "pause");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        command(view, "resume");
        // The 60 seconds spent paused do not count: 29 seconds after resume there is no finish yet
        // (4 messages), and one more second brings playFinish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(4, messages().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("playSuccess", "captureSuccess", "playFinish", "playSuccess", "playFinish"), messages());
    }

    @Test
    public void playBackOfSpanWithNoRecordingFails() throws Exception {
        // The only recording ends at 10:01:00 exactly, so a span starting there finds nothing and
        // times out.
        playBack(playBackView("2024-05-01 10:00:00"), "2024-05-01 10:01:00", 60);
        assertEquals(List.of("playTimeOut"), messages());
    }
}
