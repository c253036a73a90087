// Stand-in for the Gizwits device cloud SDK: the result codes its calls answer with.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS,
    GIZ_SDK_PARAM_INVALID,
    GIZ_SDK_USER_NOT_LOGIN,
    GIZ_SDK_DEVICE_DID_INVALID,
    GIZ_SDK_DEVICE_CONFIG_IS_RUNNING,
    GIZ_SDK_DEVICE_CONFIG_TIMEOUT
}
