// Stand-in for the camera cloud SDK's alarm push switch callback: the switch as now set.
package com.fenrofen.sdk.callback;

public interface IPushStatusCallback {
    void onSuccess(int closePush);

    void onError(int code, String msg);
}
