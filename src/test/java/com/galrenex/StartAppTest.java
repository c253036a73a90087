package com.galrenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
    }
}
