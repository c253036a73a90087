/*
 * Starts the whole app under Robolectric and checks the state it reaches on launch. The first test
 * prints what came up, then checks several things: the activity is registered both in
 * MainApplication and as the React context's current activity, a splash dialog is showing,
 * receivers for connectivity and locale changes exist, and two device-info lines were logged. The
 * second test pairs each JS name with the class it must resolve to. Because it also compares the
 * totals, adding or removing any module or view manager fails it until the tables below are
 * updated.
 */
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
        // TestApp.start runs MainActivity through setup(), so by the time it returns the React
        // context already exists and lists its modules and view managers.
        TestApp app = TestApp.start();
        System.out.println("Started: " + app.activity.getClass().getName());
        System.out.println("Current activity: " + app.reactContext.getCurrentActivity());
        for (NativeModule module : app.reactContext.getNativeModules()) {
            System.out.println("Native module: " + module.getName() + " (" + module.getClass().getName() + ")");
        }
        for (ViewManager manager : app.reactContext.getViewManagers()) {
            System.out.println("View manager: " + manager.getName() + " (" + manager.getClass().getName() + ")");
        }
        // ShadowDialog.getLatestDialog gives the most recently created dialog, or null when none
        // was made, which is why the print below checks for null before asking isShowing.
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Screen: splash " + (splash != null && splash.isShowing() ? "showing" : "not showing")
                + " over " + app.activity.getWindow().getDecorView());

        // The same activity object must be known to MainApplication and to the React context, so
        // native modules that reach for either one get the activity that is actually on screen.
        assertSame(app.activity, MainApplication.getInstance().mMainActivity);
        assertSame(app.activity, app.reactContext.getCurrentActivity());
        assertNotNull(splash);
        assertTrue(splash.isShowing());
        // Both flags are OR-ed across every registered receiver, so the test passes whether one
        // receiver handles both actions or two separate receivers do.
        boolean connectivity = false, locale = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app.activity.getApplication()).getRegisteredReceivers()) {
            connectivity |= receiver.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE");
            locale |= receiver.intentFilter.hasAction(Intent.ACTION_LOCALE_CHANGED);
        }
        assertTrue(connectivity && locale);
        // The expected first log line is built from whatever ANDROID_ID the emulated settings
        // hold, so the test never depends on that value.
        String deviceId = Settings.Secure.getString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        List<ShadowLog.LogItem> deviceInfo = ShadowLog.getLogsForTag("test device info ");
        // The tag must match exactly, trailing space included. The info 1 line must be the first
        // entry logged under it, because get(0) is read.
        assertEquals("info 1:" + deviceId, deviceInfo.get(0).msg);
        // The second line must be 17 characters of lowercase hex digits and colons after its
        // prefix; for example "info 2:0a:1b:2c:3d:4e:5f" matches.
        assertTrue(deviceInfo.get(1).msg.matches("info 2:[0-9a-f:]{17}"));
    }

    /** Every module and view manager the app's package lists is created and reachable by the name JS uses. */
    @Test
    public void everyModuleAndViewManagerIsReachableByName() {
        TestApp app = TestApp.start();
        // Each row is {name JS asks for, fully qualified class expected}. The row order carries no
        // meaning, since every lookup is by name.
        String[][] modules = {
                {"BLEReactModule", "com.raltalix.module.BLEReactModule"},
                {"AndroidReactModule", "com.raltalix.module.AndroidReactModule"},
                {"MEspTouchManager", "com.raltalix.module.MEspTouchManager"},
                {"XiaoEvdaVex", "com.evdavex.XiaomiUpgradeModule"},
                {"UmengPush", "com.calnoto.UmengPushModule"},
                {"BuglyLog", "com.jaltavio.BuglyUploadLog"},
                {"PowerStatisticAlarmModule", "com.raltalix.module.PowerStatisticAlarmModule"},
                {"RNFenrofenKit", "com.fenrofen.FenrofenCameraModule"},
                {"PaletteRGB", "com.zalbevia.PaletteRGB"},
                {"NativeLocalModule", "com.elteren.NativeLocalModule"},
                {"ZenDeskModel", "com.raltalix.module.ZenDeskModel"},
                {"AppKeyBackModule", "com.app_back.AppKeyBackModule"},
                {"NativeRfBridgeModule", "com.telteTra.NativeRfBridgeModule"},
                {"CameraFocusModule", "com.tormeza.CameraFocusModule"},
                {"DiagnoseModule", "com.raltalix.module.DiagnoseModule"},
                {"LogUtilModule", "com.raltalix.module.LogUtilModule"},
                {"CustomCameraModule", "com.raltazo.ihomecare.CustomCameraModule"},
                {"ZenveTixReactModule", "zenveTix.ZenveTixReactModule"},
                {"WXApiModule", "com.galrenex.wxapi.WXApiModule"},
                {"GoWxAppModule", "com.goWxMiniApp.GoWxAppModule"},
                {"AndroidPermissionModule", "com.zenberix.AndroidPermissionModule"},
                {"MapsPublicModule", "com.norvedex.MapsPublicModule"},
                {"EncourageModule", "com.raltalix.module.EncourageModule"},
                {"AppWidgetReactModule", "appwidget.AppWidgetReactModule"},
                {"RNReactNativeCkMdns", "com.dradelia.RNReactNativeCkMdnsModule"},
        };
        String[][] viewManagers = {
                {"FenrofenCameraView", "com.fenrofen.camera_view.FenrofenCameraViewManager"},
                {"FenrofenCameraPlayBackView", "com.fenrofen.camera_view.FenrofenCameraPlayBackViewManager"},
                {"CKReactWebView", "com.raltalix.module.CKReactWebViewManager"},
                {"RecordView", "com.raltazo.ihomecare.viewManager.RecordViewManager"},
                {"CameraView", "com.raltazo.ihomecare.viewManager.CustomCameraManager"},
                {"ScannerView", "com.belnelor.RCTCamera.QRScannerManager"},
                {"EzvizPlayBackView", "CustomView.EzvizPlayBackViewManager"},
                {"EzvizVideoView", "CustomView.EzvizVideoViewManager"},
        };
        for (String[] module : modules) {
            // The JS name is the assertion message, so a failure points at the row. A name the
            // context cannot resolve also makes this line fail rather than pass.
            assertEquals(module[0], module[1], app.reactContext.getNativeModule(module[0]).getClass().getName());
        }
        for (String[] manager : viewManagers) {
            assertEquals(manager[0], manager[1], app.reactContext.getViewManager(manager[0]).getClass().getName());
        }
        // Matching the counts makes the two tables exhaustive: an extra module or view manager
        // registered by the app package fails here even though every listed name resolved.
        assertEquals(modules.length, app.reactContext.getNativeModules().size());
        assertEquals(viewManagers.length, app.reactContext.getViewManagers().size());
    }
}
