// Stand-in for the Baidu map SDK (a map host): keeps the app context the SDK is started with and the
// coordinate type its maps take. As with the real SDK, no MapView can be made before initialize.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context sContext;
    private static CoordType sCoordType = CoordType.BD09LL;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setCoordType(CoordType coordType) {
        sCoordType = coordType;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }
}
