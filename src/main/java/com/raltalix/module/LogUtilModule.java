/*
 * Forwards native log lines to JavaScript: the constructor hands this module to LogUtil, and
 * sendLog emits each string as a "sendLog" device event that JavaScript listeners can subscribe
 * to.
 */
package com.raltalix.module;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.util.LogUtil;

@ReactModule(name = LogUtilModule.MODULE_NAME)
public class LogUtilModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "LogUtilModule";


    public LogUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registration happens at construction, so LogUtil can forward through this module only
        // after the React package has created it.
        LogUtil.setLogModule(this);
        Log.i(MODULE_NAME,"init");
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    public void sendLog(String logStr) {
        sendEvent("sendLog", logStr);
    }

    private void sendEvent(String eventName, Object params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
