/*
 * Forwards a log string from JavaScript to Bugly's info-level log under the tag "BuglyLog", which
 * is also the module name returned to JavaScript.
 */
package com.jaltavio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.tencent.bugly.crashreport.BuglyLog;

@ReactModule(name = BuglyUploadLog.MODULE_NAME)
public class BuglyUploadLog extends ReactContextBaseJavaModule {

    public static final String MODULE_NAME = "BuglyUploadLog";
    private static final String RTC_NAME = "BuglyLog";

    public BuglyUploadLog(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void buglyLog(String log) {
        // Each call writes one info line; the text is passed on unchanged.
        BuglyLog.i(RTC_NAME, log);
    }

    @Override
    public String getName() {
        return RTC_NAME;
    }
}
