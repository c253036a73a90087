// Stand-in for the camera cloud SDK's device list callback.
package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.FenrofenDevice;

public interface IDevListCallback {
    void onSuccess(FenrofenDevice device);

    void onError(int code, String msg);
}
