// Stand-in for the Ezviz SDK's SDCardUtil: whether the phone's external storage is mounted and
// how many bytes it has free, read from Android.
package com.videogo.util;

import android.os.Environment;
import android.os.StatFs;

public class SDCardUtil {
    public static boolean isSDCardUseable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes on the external storage; 0 when none is mounted. */
    public static long getSDCardRemainSize() {
        if (!isSDCardUseable()) {
            return 0;
        }
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
