package com.util;

import com.espressif.iot.esptouch.util.PathUtil;

public class StorageUtil {
    /**
     * The path of the shared storage folder of this type, e.g. Environment.DIRECTORY_DOWNLOADS.
     */
    public static String getSDCardPublicDir(String type) {
        return PathUtil.getExStoragePublicDir(type);
    }
}
