package com.fenrofen.camera_utils;

import android.os.Environment;

public class FenrofenConstant {
    /**
     * 截图和录像的根目录: one folder per account goes under it. MainApplication.initFenrofenCamera
     * creates it.
     */
    public static final String DOCUMENT_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/FenrofenCamera/";
}
