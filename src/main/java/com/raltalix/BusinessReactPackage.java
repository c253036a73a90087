/*
 * Registers this app's native bridge for React Native: the runtime calls createViewManagers and
 * createNativeModules on this package and exposes each returned object to JavaScript under the
 * name that object reports. View managers back native UI components such as camera views, playback
 * views, the web view and a QR scanner. Native modules expose callable methods for Bluetooth
 * pairing, ESP touch provisioning, push, diagnostics, logging, permissions and more. Every module
 * is built with the same ReactApplicationContext passed in.
 */
package com.raltalix;

import com.app_back.AppKeyBackModule;
import com.belnelor.RCTCamera.QRScannerManager;
import com.dradelia.RNReactNativeCkMdnsModule;
import com.jaltavio.BuglyUploadLog;
import com.tormeza.CameraFocusModule;
import com.galrenex.wxapi.WXApiModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.goWxMiniApp.GoWxAppModule;
import com.raltazo.ihomecare.CustomCameraModule;
import com.raltazo.ihomecare.viewManager.CustomCameraManager;
import com.raltazo.ihomecare.viewManager.RecordViewManager;
import com.elteren.NativeLocalModule;
import com.norvedex.MapsPublicModule;
import com.fenrofen.FenrofenCameraModule;
import com.fenrofen.camera_view.FenrofenCameraPlayBackViewManager;
import com.fenrofen.camera_view.FenrofenCameraViewManager;
import com.evdavex.XiaomiUpgradeModule;
import com.zalbevia.PaletteRGB;
import com.zenberix.AndroidPermissionModule;
import com.raltalix.module.AndroidReactModule;
import com.raltalix.module.BLEReactModule;
import com.raltalix.module.CKReactWebViewManager;
import com.raltalix.module.DiagnoseModule;
import com.raltalix.module.EncourageModule;
import com.raltalix.module.LogUtilModule;
import com.raltalix.module.MEspTouchManager;
import com.raltalix.module.PowerStatisticAlarmModule;
import com.raltalix.module.ZenDeskModel;
import com.telteTra.NativeRfBridgeModule;
import com.calnoto.UmengPushModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import CustomView.EzvizPlayBackViewManager;
import CustomView.EzvizVideoViewManager;
import appwidget.AppWidgetReactModule;
import zenveTix.ZenveTixReactModule;

public class BusinessReactPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each manager is constructed here without a context; a manager such as
        // CKReactWebViewManager receives its ThemedReactContext later, through createViewInstance,
        // once per component placed on screen.
        return Arrays.<ViewManager>asList(
                new FenrofenCameraViewManager()
                , new FenrofenCameraPlayBackViewManager()
                , new CKReactWebViewManager()
                , new RecordViewManager()
                , new CustomCameraManager()
                , new QRScannerManager()
                , new EzvizPlayBackViewManager()
                , new EzvizVideoViewManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Modules are appended one by one to a growable list; JavaScript reaches them by the name
        // each getName returns, so those names must differ from one another.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new BLEReactModule(reactContext));
        modules.add(new AndroidReactModule(reactContext));
        modules.add(new MEspTouchManager(reactContext));
        modules.add(new XiaomiUpgradeModule(reactContext));
        modules.add(new UmengPushModule(reactContext));
        modules.add(new BuglyUploadLog(reactContext));
        modules.add(new PowerStatisticAlarmModule(reactContext));
        modules.add(new FenrofenCameraModule(reactContext));
        modules.add(new PaletteRGB(reactContext));
        modules.add(new NativeLocalModule(reactContext));
        modules.add(new ZenDeskModel(reactContext));
        modules.add(new AppKeyBackModule(reactContext));
        modules.add(new NativeRfBridgeModule(reactContext));
        modules.add(new CameraFocusModule(reactContext));
        modules.add(new DiagnoseModule(reactContext));
        // LogUtilModule registers itself with LogUtil in its constructor, so forwarding native log
        // lines to JavaScript can only start once this method has created it.
        modules.add(new LogUtilModule(reactContext));
        modules.add(new CustomCameraModule(reactContext));

        modules.add(new ZenveTixReactModule(reactContext));
        modules.add(new WXApiModule(reactContext));
        modules.add(new GoWxAppModule(reactContext));
        modules.add(new AndroidPermissionModule(reactContext));
        modules.add(new MapsPublicModule(reactContext));
        modules.add(new EncourageModule(reactContext));
        modules.add(new AppWidgetReactModule(reactContext));
        modules.add(new RNReactNativeCkMdnsModule(reactContext));
        // The list and every module in it are built anew on each call, bound to the context given
        // to that call.
        return modules;
    }
}
