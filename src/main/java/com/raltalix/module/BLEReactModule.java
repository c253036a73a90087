/*
 * Exposes Bluetooth LE device pairing to JavaScript as a thin bridge over the BLEController
 * singleton: scan for devices, connect by name, then list Wi-Fi networks, send credentials, read
 * device info or post network info. Each call answers through the Promise passed in, usually by
 * handing it straight to the controller. Every method uses the same shared controller instance, so
 * scan, connection and command state live there rather than in this module.
 */
package com.raltalix.module;

import com.blePair.controller.BLEController;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.util.LogUtil;

import javax.annotation.Nonnull;

@ReactModule(name = BLEReactModule.MODULE_NAME)
public class BLEReactModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "BLEReactModule";

    public BLEReactModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void startScanBLE(final int timeout, final Promise promise) {
        LogUtil.log(MODULE_NAME, "start scan ble ");
        // The "OPL_" string and the timeout go unchanged to the controller; the scan callback
        // resolves the same promise with the discovered devices.
        boolean startScan = BLEController.getInstance().startScan(getReactApplicationContext(), promise, "OPL_", timeout, new BLEController.ScanCallBack() {
            @Override
            public void onDiscoverBLEDevice(ReadableArray devices) {
                if (promise != null) {
                    promise.resolve(devices);
                }

            }
        });

        // A false return means the scan did not start; stopScan runs before the rejection so the
        // controller does not keep scanning for a promise that is rejected here.
        if (!startScan) {
            if (promise != null) {
                BLEController.getInstance().stopScan();
                promise.reject("start scan fail");
            }
        }
    }


    @ReactMethod
    public void connectBLE(String name, final Promise promise) {
        boolean isConnectting = BLEController.getInstance().connectBLE(name, promise);
        // When the connect attempt does not start, the controller is told to disconnect before the
        // promise is rejected, so no partial connection state is left behind.
        if (!isConnectting) {
            BLEController.getInstance().disConnect();
            promise.reject("start connect fail");
        }
    }

    @ReactMethod
    public void scanWifiList(final Promise promise) {
        BLEController.getInstance().scanWifi(promise);
    }

    @ReactMethod
    public void connectWifi(String ssid, String pwd, final Promise promise) {
        BLEController.getInstance().connectWifi(ssid, pwd, promise);
    }

    @ReactMethod
    public void connectWifiBySsid(String ssid, String pwd, final Promise promise) {
        BLEController.getInstance().connectWifiBySsid(ssid, pwd, promise);
    }

    @ReactMethod
    public void getDeviceInfo(final Promise promise) {
        BLEController.getInstance().getDeviceInfo(promise);
    }

    @ReactMethod
    public void postNetInfo(String type, Promise promise) {
        BLEController.getInstance().postNetInfo(type, promise);
    }


    /**
     * No promise is taken here, so JavaScript gets no confirmation that the disconnect happened.
     */
    @ReactMethod
    public void disconnect() {
        BLEController.getInstance().disConnect();
    }

    @ReactMethod
    public void stopAllCommod() {
        BLEController.getInstance().stopAllCommodCB();
    }


}
