// Stand-in for Umeng's common SDK (a cloud service): UMConfigure keeps the app key it was started
// with; nothing leaves the phone.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    static String sAppKey;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
