package com.fenrofen.camera_utils;

import com.facebook.react.bridge.WritableArray;

/**
 * 查找到的设备: every camera a search has found, each as {sn, uuid, nickname, addStatus, isBell}.
 */
public interface SearchCameraCallBack {
    void getCameraInfoList(WritableArray cameraArray);
}
