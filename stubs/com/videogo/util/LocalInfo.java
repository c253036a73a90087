// Stand-in for the Ezviz SDK's LocalInfo, the SDK's local settings: the views only fetch the one
// instance; the stand-in keeps no settings.
package com.videogo.util;

public class LocalInfo {
    private static final LocalInfo sInstance = new LocalInfo();

    public static LocalInfo getInstance() {
        return sInstance;
    }
}
