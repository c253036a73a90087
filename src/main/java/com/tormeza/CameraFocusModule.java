/*
 * Opens the camera color picker from JavaScript and checks camera permission. launchCamera stores
 * the JS callback in a map keyed by MainActivity.REQUEST_CAMERA_COLOR, starts CameraShowActivity
 * for a result with that code and gives MainActivity a listener. When MainActivity calls that
 * listener with a color map and a request code, callBackInvoke fetches the matching callback and
 * passes it the map. checkPermission asks for the camera permission and resolves a promise with
 * whether it was granted.
 */
package com.tormeza;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.tormeza.camera_interface.CameraColorListener;
import com.tormeza.view.CameraShowActivity;
import com.galrenex.MainActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.util.android_permission.PermissionListener;
import com.util.android_permission.PermissionsUtil;

import java.util.HashMap;

@ReactModule(name = CameraFocusModule.MODULE_NAME)
public class CameraFocusModule extends ReactContextBaseJavaModule {

    //Module 名字
    public static final String MODULE_NAME = "CameraFocusModule";

    private static final String TAG = CameraFocusModule.MODULE_NAME;
    /**
     * Raw map from request code to JS callback; a new launch replaces the callback stored under
     * the same code.
     */
    HashMap hashMap = new HashMap();
    private ReactApplicationContext mContext;
    private Callback mCallBack;

    public CameraFocusModule(ReactApplicationContext context) {
        super(context);
        this.mContext = context;
    }

    @ReactMethod
    public void launchCamera(Callback callback) {
        // Stored before the activity starts, so the callback is already in place when the result
        // comes back.
        hashMap.put(MainActivity.REQUEST_CAMERA_COLOR, callback);
        Intent intent = new Intent(getReactApplicationContext(), CameraShowActivity.class);
        getReactApplicationContext().startActivityForResult(intent, MainActivity.REQUEST_CAMERA_COLOR, null);

        //设置回调
        MainActivity.setCameraColorListener(new CameraColorListener() {
            @Override
            public void listener(WritableMap map, int requestCode) {
                callBackInvoke(map, requestCode);
            }
        });
    }

    /**
     * 摄像头权限申请
     * @param title  title
     * @param notice notice
     * @param videoTitle videoTitle
     * @param promise  返回权限申请情况
     */
    @ReactMethod
    public void checkPermission(String title, String notice, String videoTitle, final Promise promise) {
        PermissionsUtil.TipInfo info = new PermissionsUtil.TipInfo("", videoTitle, title, notice);
        // The promise resolves true on grant and false on denial, so JS must test the value rather
        // than expect a rejection.
        PermissionsUtil.requestPermission(mContext, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {
                promise.resolve(true);

            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {
                promise.resolve(false);
            }
        }, new String[]{"android.permission.CAMERA"}, true, info);
    }

    /**
     * Module 名字
     */
    @Override
    public String getName() {
        return CameraFocusModule.MODULE_NAME;
    }


    private void callBackInvoke(WritableMap map, int requestCode) {
        // The callback is looked up but not removed, so it stays in the map until a later launch
        // replaces it.
        Callback callback = (Callback) hashMap.get(requestCode);
        callback.invoke(map);
    }
}
