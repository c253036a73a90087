package com.fenrofen.camera_utils;

import android.util.Log;

import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;

/**
 * The camera player the app shares: FenrofenCameraMethod and the searches use its player, and the
 * settings calls check and open its link to a camera here.
 */
public class FenrofenCameraPlay {
    private static final String TAG = "FenrofenCameraPlay";
    private static FenrofenCameraPlay instance;
    public CameraPlayer mCameraPlayer = new CameraPlayer();

    public static synchronized FenrofenCameraPlay getInstance() {
        if (instance == null) {
            instance = new FenrofenCameraPlay();
        }
        return instance;
    }

    /**
     * True while the shared player has a link to a camera.
     */
    public boolean checkIPC2() {
        return mCameraPlayer.IsLogined();
    }

    public void connectIPC2(String cameraString, final CameraPlayConnectInterface callback) {
        mCameraPlayer.connectIPC2(cameraString, new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String response) {
                Log.i(TAG, "连接IPC成功:" + response);
                callback.connectIPCSuccess();
            }

            @Override
            public void PPFailureError(String response) {
                Log.i(TAG, "连接IPC失败:" + response);
                callback.connectIPCFailed();
            }
        });
    }
}
