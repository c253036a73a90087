/*
 * Covers the push module and the classes around it: launches that carry a vendor payload, the
 * offline-push screen, the message and click handlers registered on PushAgent, notification texts
 * per language, vibration, stored RF names, aliases, analytics and logging. The tests check where
 * each push ends up. It may become an event to JS while the app is in the foreground. It may
 * become a string saved for getAndroidLocalPush while the app is not. It may become a posted
 * system notification. A pause and stop on app.controller puts the app into the background.
 */
package com.calnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.galrenex.TestApp;
import com.melvirex.thirdparty.OfflinePushActivity;
import com.raltalix.module.AndroidReactModule;
import com.telteTra.NativeRfBridgeModule;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UmengPushTest {
    private TestApp app;
    private UmengPushModule module;
    /**
     * One-slot holder the promise writes into; a read that never resolves leaves the previous
     * value in place.
     */
    private final Object[] resolved = new Object[1];

    @Before
    public void setUp() {
        app = TestApp.start();
        module = (UmengPushModule) app.reactContext.getNativeModule("UmengPush");
    }

    /**
     * Title and text are fixed values, so tests can tell when a notification keeps what the
     * message arrived with.
     */
    private static UMessage message(String displayType, String custom) {
        UMessage msg = new UMessage();
        msg.display_type = displayType;
        msg.title = "title";
        msg.text = "text";
        msg.custom = custom;
        return msg;
    }

    private void receive(UMessage msg) {
        // Handed straight to the handler registered on PushAgent, as a delivered message would be.
        PushAgent.getInstance(app.activity).getMessageHandler().handleMessage(app.activity, msg);
    }

    private Object localPush() {
        // The reject side is null, so these tests expect every read to resolve.
        module.getAndroidLocalPush(new PromiseImpl(args -> resolved[0] = args[0], null));
        return resolved[0];
    }

    @Test
    public void launchWithVendorPushSavesItForJs() {
        // The custom JSON is nested as a string inside body; MainActivity passes it on to
        // OfflinePushActivity, which saves the unwrapped custom string and finishes.
        Intent launch = new Intent(app.activity, MainActivity.class)
                .putExtra("vivo_payload", "{\"body\":{\"custom\":\"{\\\"msg_type\\\":\\\"alarmNotify\\\",\\\"id\\\":7}\"}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflinePushActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(OfflinePushActivity.class, started).setup().get().isFinishing());
        assertEquals("{\"msg_type\":\"alarmNotify\",\"id\":7}", localPush());

        // A launch without that extra starts no other screen.
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void offlinePushIsSavedForJsUntilCleared() {
        Intent intent = new Intent(app.activity, OfflinePushActivity.class)
                .putExtra("body", "{\"body\":{\"custom\":\"{\\\"msg_type\\\":\\\"alarmNotify\\\",\\\"id\\\":7}\"}}");
        OfflinePushActivity activity = Robolectric.buildActivity(OfflinePushActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("{\"msg_type\":\"alarmNotify\",\"id\":7}", localPush());

        module.clearAndroidLocalPush();
        // Clearing leaves an empty string rather than null.
        assertEquals("", localPush());

        // A message without its "body" object saves nothing and closes the screen too.
        Intent noBody = new Intent(app.activity, OfflinePushActivity.class).putExtra("body", "{\"title\":\"x\"}");
        assertTrue(Robolectric.buildActivity(OfflinePushActivity.class, noBody).setup().get().isFinishing());
        assertEquals("", localPush());
    }

    @Test
    public void pushInForegroundGoesToJs() throws Exception {
        module.addUserAlias(true, "key1");
        receive(message("custom", "{\"msg_type\":\"alarmNotify\",\"deviceid\":\"100\"}"));
        assertEquals(1, app.events("ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE").size());
        // The event carries the custom JSON as a string under pushMsg, and nothing is saved for
        // later.
        Map<?, ?> params = ((com.facebook.react.bridge.ReadableMap) app.events("ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE").get(0).data).toHashMap();
        assertEquals("100", new JSONObject((String) params.get("pushMsg")).optString("deviceid"));
        assertEquals("", localPush());

        // An unknown type and empty content reach nobody.
        receive(message("custom", "{\"msg_type\":\"noSuchType\"}"));
        receive(message("custom", ""));
        // Still only the one event from the first message.
        assertEquals(1, app.events("ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE").size());
    }

    @Test
    public void pushInBackgroundIsSavedAndStartsTheApp() {
        module.addUserAlias(true, "key1");
        // Pause and stop clear the application's foreground flag, which moves handling to saving
        // the push and starting the app.
        app.controller.pause().stop();
        assertFalse(MainApplication.getInstance().appForeceground);
        // Earlier starts are cleared so that the next started activity is the one the push caused.
        shadowOf(MainApplication.getInstance()).clearNextStartedActivities();

        receive(message("custom", "{\"msg_type\":\"opsNotify\",\"deviceid\":\"100\"}"));
        assertEquals("{\"msg_type\":\"opsNotify\",\"deviceid\":\"100\"}", localPush());
        Intent started = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(app.events("ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE").isEmpty());

        // A tapped notification with a custom action is dispatched the same way.
        module.clearAndroidLocalPush();
        UMessage tapped = message("notification", "{\"msg_type\":\"pushNotify\"}");
        tapped.after_open = "go_custom";
        // Routed through the click handler rather than the message handler, and saved the same
        // way.
        PushAgent.getInstance(app.activity).getNotificationClickHandler().handleMessage(app.activity, tapped);
        assertEquals("{\"msg_type\":\"pushNotify\"}", localPush());
    }

    @Test
    public void shareNotificationIsShownOnlyInBackground() {
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String share = "{\"msg_type\":\"shareNotify\",\"params\":{\"userName\":\"Ann\"}}";
        receive(message("notification", share));
        // No notification while in the foreground; after pause and stop one is posted, with the
        // inviter's userName as its text.
        assertEquals(0, shadowOf(manager).size());

        app.controller.pause().stop();
        receive(message("notification", share));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Ann", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void notificationTextsFollowTheLanguageSet() {
        module.setLanguage("cn");
        // The language code goes into the application preferences, which UMPushMessage reads when
        // it builds texts.
        assertEquals("cn", MainApplication.getInstance().preferencesUtil.getCurrentLanguage());
        UMPushMessage single = new UMPushMessage(message("notification",
                "{\"msg_type\":\"opsNotify\",\"deviceName\":\"Lamp\",\"request\":\"{\\\"deviceid\\\":\\\"100\\\",\\\"params\\\":{\\\"switch\\\":\\\"on\\\"}}\"}"));
        assertEquals("状态变更", single.getNotificationTitle());
        // Single switch: the device name, then the turned-on text.
        assertEquals("Lamp 已打开", single.getNotificationText());

        module.setLanguage("en");
        UMPushMessage multi = new UMPushMessage(message("notification",
                "{\"msg_type\":\"opsNotify\",\"deviceName\":\"Strip\",\"request\":\"{\\\"deviceid\\\":\\\"100\\\",\\\"params\\\":{\\\"switches\\\":["
                        + "{\\\"switch\\\":\\\"on\\\",\\\"outlet\\\":0,\\\"changed\\\":true},{\\\"switch\\\":\\\"off\\\",\\\"outlet\\\":2,\\\"changed\\\":true},"
                        + "{\\\"switch\\\":\\\"on\\\",\\\"outlet\\\":1}]}}\"}"));
        assertEquals("【Strip】 Status changed", multi.getNotificationTitle());
        // Only entries with changed true are listed. Outlets are shown one-based, so outlets 0 and
        // 2 become Channel 1 and Channel 3, joined by a semicolon. Outlet 1 is unchanged and left
        // out.
        assertEquals("Channel 1  turned on;Channel 3  turned off", multi.getNotificationText());

        UMPushMessage share = new UMPushMessage(message("custom", "{\"msg_type\":\"shareNotify\",\"apikey\":\"u1\",\"params\":{\"userName\":\"Ann\"}}"));
        // A share message of custom type still yields the invitation texts, reports apikey as the
        // user it is for, and counts as background.
        assertEquals("You are invited to share a device", share.getNotificationTitle());
        assertEquals("Ann", share.getNotificationText());
        assertEquals("u1", share.getForUser());
        assertTrue(share.isBackground());
    }

    @Test
    public void shareWithoutParamsStillShowsTheInvitation() {
        module.setLanguage("en");
        UMPushMessage share = new UMPushMessage(message("notification", "{\"msg_type\":\"shareNotify\"}"));
        assertEquals("You are invited to share a device", share.getNotificationTitle());
        // Without params the title stays and the text is empty.
        assertEquals("", share.getNotificationText());
    }

    @Test
    public void traditionalChinesePushTexts() {
        module.setLanguage("tw");
        receive(message("notification", "{\"msg_type\":\"opsNotify\",\"deviceName\":\"Lamp\",\"request\":\"{\\\"deviceid\\\":\\\"100\\\",\\\"params\\\":{\\\"switch\\\":\\\"off\\\"}}\"}"));
        // tw is checked on the notification actually posted rather than on a UMPushMessage.
        Bundle shown = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).extras;
        assertEquals("狀態變更", shown.getString("android.title"));
        assertEquals("Lamp 已關閉", shown.getString("android.text"));
    }

    @Test
    public void alarmPushVibratesOnlyWithTheSwitchOn() {
        Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
        receive(message("notification", "{\"msg_type\":\"alarmNotify\"}"));
        // The shadow records the last vibration length: 0 until the switch is turned on through
        // AndroidReactModule, then 100 ms for an alarm.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        ((AndroidReactModule) app.reactContext.getNativeModule("AndroidReactModule")).initVibrateAble(true);
        receive(message("notification", "{\"msg_type\":\"alarmNotify\"}"));
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void alarmPushFromAStoredRfItemShowsItsNames() {
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ((NativeRfBridgeModule) app.reactContext.getNativeModule("NativeRfBridgeModule")).saveInfo(Arguments.makeNativeArray(List.of(Map.of("1000aa",
                List.of(Map.of("itemDeviceId", "rfTrig1", "mainDeviceName", "Bridge", "itemDeviceName", "Door"))))));
        // One RF item is stored under the bridge device id; the alarm's params key names that
        // item, so rfTrig1 gives the main and item names as title and text.
        receive(message("notification", "{\"msg_type\":\"alarmNotify\",\"deviceid\":\"1000aa\",\"params\":{\"rfTrig1\":\"2024-05-01\"}}"));
        assertEquals("Bridge", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("Door", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));

        // An item the store does not name keeps the title and text it arrived with.
        manager.cancelAll();
        // The list was emptied just before, so index 0 is this notification.
        receive(message("notification", "{\"msg_type\":\"alarmNotify\",\"deviceid\":\"1000aa\",\"params\":{\"rfTrig2\":\"2024-05-01\"}}"));
        assertEquals("title", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void aliasesSocketStatusAndStatistics() {
        module.addUserAlias(true, "key1");
        // Adding an alias records the key on UmPushHelper and registers it with PushAgent under
        // the galrenex_user alias type.
        assertEquals("key1", UmPushHelper.apiKey);
        assertEquals("key1", PushAgent.getInstance(app.activity).getAlias("galrenex_user"));

        module.clearAlias("");
        // An empty key leaves isLogin set; the stored key clears it and empties apiKey.
        assertTrue(UmPushHelper.isLogin);
        module.clearAlias("key1");
        assertFalse(UmPushHelper.isLogin);
        assertEquals("", UmPushHelper.apiKey);

        module.setWsSocketStatus(true);
        // Static socket flag, set back to false after the check.
        assertTrue(UmPushHelper.WsSocketIsOpen);
        module.setWsSocketStatus(false);

        module.onEventObjectStatistics("open", "page", "home");
        assertEquals("home", last().get("page"));
        module.onEventTimeStampStatistics("stay", "page", 30);
        assertEquals(30, last().get("page"));
        module.onEventApTaskStatistics("ap", "step", "ok", "ap");
        // Each statistics call adds one event, with the value under the given key; the AP variant
        // stores ap_ok under step and ap as eventId.
        assertEquals("ap_ok", last().get("step"));
        assertEquals("ap", last().get("eventId"));
    }

    private static Map<String, Object> last() {
        // The analytics agent's most recent event; fails on an empty list.
        return MobclickAgent.getEvents().get(MobclickAgent.getEvents().size() - 1);
    }

    @Test
    public void logReachesJs() {
        com.util.LogUtil.log("Tag", "hello");
        // The sendLog event's data is the tag in brackets, a space, then the message.
        assertEquals("[Tag] hello", app.events("sendLog").get(0).data);
    }
}
