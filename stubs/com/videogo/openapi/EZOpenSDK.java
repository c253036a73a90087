// Stand-in for the Ezviz open SDK's entry point (EZOpenSDK). The Ezviz cloud and its cameras are
// hosts that can't be had here: the stand-in makes players for a camera, keeps the video level set
// for each camera, and refuses the requests the cloud could not carry out (no camera, no command,
// a level that does not exist) with a BaseException.
package com.videogo.openapi;

import android.text.TextUtils;

import com.videogo.exception.BaseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EZOpenSDK {
    public static final int ERROR_INVALID_PARAMETER = 1;

    private static final EZOpenSDK sInstance = new EZOpenSDK();

    private final Map<String, Integer> mVideoLevels = new ConcurrentHashMap<>();

    public static EZOpenSDK getInstance() {
        return sInstance;
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(deviceSerial, cameraNo);
    }

    /** videoLevel: 0 smooth, 1 balanced, 2 high definition. */
    public boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
        check(!TextUtils.isEmpty(deviceSerial) && videoLevel >= 0 && videoLevel <= 2, "video level " + videoLevel);
        mVideoLevels.put(deviceSerial + "/" + cameraNo, videoLevel);
        return true;
    }

    /** The level the camera streams at: balanced until one is set. */
    int getVideoLevel(String deviceSerial, int cameraNo) {
        Integer level = mVideoLevels.get(deviceSerial + "/" + cameraNo);
        return level == null ? 1 : level;
    }

    public boolean controlPTZ(String deviceSerial, int cameraNo, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        check(!TextUtils.isEmpty(deviceSerial) && command != null && action != null, "PTZ " + command + " " + action);
        return true;
    }

    private static void check(boolean valid, String request) throws BaseException {
        if (!valid) {
            throw new BaseException("invalid request: " + request, ERROR_INVALID_PARAMETER);
        }
    }
}
