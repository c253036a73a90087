/*
 * Callback with one method for each outcome of a camera link attempt; neither method carries any
 * data.
 */
package com.fenrofen.camera_utils;

/**
 * IPC连接结果 of FenrofenCameraPlay.connectIPC2.
 */
public interface CameraPlayConnectInterface {
    void connectIPCSuccess();

    void connectIPCFailed();
}
