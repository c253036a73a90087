// Stand-in for the camera cloud SDK's token callback: the token and the seconds it still lasts.
package com.fenrofen.sdk.callback;

public interface IGetTokenCallback {
    void onSuccess(String token, int seconds);

    void onError(int code, String msg);
}
