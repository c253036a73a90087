package com.galrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as README's start command runs it: prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void appStarts() {
        TestApp app = TestApp.start();
        System.out.println("Started: " + app.activity.getClass().getName());
        System.out.println("Current activity: " + app.reactContext.getCurrentActivity());
        for (NativeModule module : app.reactContext.getNativeModules()) {
            System.out.println("Native module: " + module.getName() + " (" + module.getClass().getName() + ")");
        }
        for (ViewManager manager : app.reactContext.getViewManagers()) {
            System.out.println("View manager: " + manager.getName() + " (" + manager.getClass().getName() + ")");
        }
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Screen: splash " + (splash != null && splash.isShowing() ? "showing" : "not showing")
                + " over " + app.activity.getWindow().getDecorView());

        assertSame(app.activity, MainApplication.getInstance().mMainActivity);
        assertSame(app.activity, app.reactContext.getCurrentActivity());
        assertNotNull(splash);
        assertTrue(splash.isShowing());
        boolean connectivity = false, locale = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app.activity.getApplication()).getRegisteredReceivers()) {
            connectivity |= receiver.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE");
            locale |= receiver.intentFilter.hasAction(Intent.ACTION_LOCALE_CHANGED);
        }
        assertTrue(connectivity && locale);
        String deviceId = Settings.Secure.getString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        List<ShadowLog.LogItem> deviceInfo = ShadowLog.getLogsForTag("test device info ");
        assertEquals("info 1:" + deviceId, deviceInfo.get(0).msg);
        assertTrue(deviceInfo.get(1).msg.matches("info 2:[0-9a-f:]{17}"));
    }
}
