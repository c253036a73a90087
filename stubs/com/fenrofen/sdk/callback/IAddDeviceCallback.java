// Stand-in for the camera cloud SDK's add-device callback: the added camera's name.
package com.fenrofen.sdk.callback;

public interface IAddDeviceCallback {
    void onSuccess(String name);

    void onError(int code, String msg);
}
