/*
 * Turns camera and permission status messages into view changes and React Native events. Each
 * message's what code picks a branch that sets the scanner surface's background. The
 * permission-denied and init-success branches also send an onBarCodeRead event to the scanner
 * view, with a status code in its data field. Processing runs on the thread whose looper the
 * handler is bound to.
 */
package com.zxing.scanner.result;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.zxing.scanner.ScannerView;

/**
 * 权限申请的Handler。用于权限申请之后，在主线程进行权限是否授权的处理
 */

public class CommonHandler extends Handler {
    private static final String TAG = CommonHandler.class.getSimpleName();
    public static final int MSG_PERMISSION_DINED = 0; //申请失败，android6.0以下禁用了权限
    public static final int MSG_CAMERA_INIT_FAILED = 1; //相机初始化失败
    public static final int MSG_CAMERA_INIT_SUCCESS  = 2; //相机初始化成功
    private ReactContext reactContext;
    private ScannerView mScannerView;

    /**
     * context must be a ReactContext or the cast throws ClassCastException; events are sent
     * through it to the view held here.
     */
    public CommonHandler(Context context, ScannerView mScannerView) {
        this.reactContext = (ReactContext) context;
        this.mScannerView = mScannerView;
    }

    @Override
    public void handleMessage(Message msg) {
        // A fresh map is built for every message, but only the denied and success branches fill
        // and send it.
        WritableMap data = Arguments.createMap();
        switch (msg.what) {
            case MSG_PERMISSION_DINED:
                Log.i(TAG, "android6.0以下禁用了权限");
                // The white background covers the surface while the camera cannot be used.
                mScannerView.mSurfaceView.setBackgroundResource(android.R.color.white);
                data.putString("data", "40031"); // 40031 权限错误 40032 摄像头初始化成功
                // The status uses the onBarCodeRead event name, targeted by the view's id, so
                // JavaScript tells it apart only by the data value.
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(mScannerView.getId(), "onBarCodeRead", data);
                break;
            case MSG_CAMERA_INIT_FAILED:
                Log.i(TAG, "相机初始化失败");
                // Init failure only changes the background; no event reaches JavaScript.
                mScannerView.mSurfaceView.setBackgroundResource(android.R.color.white);
                break;
            case MSG_CAMERA_INIT_SUCCESS:
                // A transparent background lets the camera preview show through.
                mScannerView.mSurfaceView.setBackgroundResource(android.R.color.transparent);
                data.putString("data", "40032"); // 40031 权限错误 40032 摄像头初始化成功
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(mScannerView.getId(), "onBarCodeRead", data);
            default:
                break;
        }
    }
}
