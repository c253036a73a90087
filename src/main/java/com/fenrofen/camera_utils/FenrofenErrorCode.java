package com.fenrofen.camera_utils;

/**
 * The codes the camera calls reject with, beside the SDK's own.
 */
public class FenrofenErrorCode {
    public static final String CAMERA_IS_EMPTY = "200001";
    public static final String ADD_CAMERA_FAILED = "200002";
    public static final String GET_SETTING_PARAMS_FAILED = "200003";
    public static final String SET_BELL_PIR_FAILED = "200004";
    public static final String SET_BATTERYUNLOCK_FAILED = "200005";
}
