// Stand-in for the camera cloud SDK's callback of a call with no result.
package com.fenrofen.sdk.callback;

public interface IResultCallback {
    void onSuccess();

    void onError(int code, String msg);
}
