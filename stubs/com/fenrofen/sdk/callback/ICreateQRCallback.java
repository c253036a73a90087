// Stand-in for the camera cloud SDK's pairing QR code callback: the code's image.
package com.fenrofen.sdk.callback;

import android.graphics.Bitmap;

public interface ICreateQRCallback {
    void onSuccess(Bitmap bitmap);
}
