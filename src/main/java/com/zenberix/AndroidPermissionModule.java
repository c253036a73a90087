/*
 * Lets JavaScript check and request Android runtime permissions and open the settings screen.
 * hasPermissions answers synchronously from PermissionChecker. requestPermissionts registers a
 * listener on MainActivity before asking the system, and the promise is settled later, when that
 * listener reports grant or denial.
 */
package com.zenberix;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.galrenex.MainActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.util.LogUtil;
import com.util.android_permission.PermissionListener;
import com.util.android_permission.PermissionsUtil;

@ReactModule(name = AndroidPermissionModule.MODULE_NAME)
public class AndroidPermissionModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "AndroidPermissionModule";
    private static final String RTC_NAME = "AndroidPermissionModule";
    private ReactApplicationContext mReactContext;

    public AndroidPermissionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    @NonNull
    public String getName() {
        return RTC_NAME;
    }

    @ReactMethod
    public void hasPermissions(ReadableArray permits, Promise promise) {
        LogUtil.log(RTC_NAME, " hasPermissions:" + permits);
        // Starts true, so an empty array resolves true.
        boolean hasPermit = true;
        for (int i = 0; i < permits.size(); i++) {
            String item = permits.getString(i);
            int result = PermissionChecker.checkSelfPermission(mReactContext, item);
            // There is no early exit, so every permission is checked even after one fails.
            if (result != PermissionChecker.PERMISSION_GRANTED) {
                hasPermit = false;
            }
        }
        LogUtil.log(RTC_NAME,"检查完所有权限，是否全部都有:"+ hasPermit);
          promise.resolve(hasPermit);
    }

    @ReactMethod
    public void requestPermissionts(ReadableArray permits, final Promise promise) {
        String[] permitString = new String[permits.size()];
        for (int i = 0; i < permits.size(); i++) {
            permitString[i] = permits.getString(i);
        }
        LogUtil.log(RTC_NAME, "permits String:" + permitString.toString());
        MainActivity activity = (MainActivity) getCurrentActivity();
        // The listener is registered before the request so that the activity's result callback has
        // something to deliver to; this promise resolves true or rejects with code "10086".
        MainActivity.registerPermissionListener(new PermissionListener() {

            @Override
            public void permissionGranted(@NonNull String[] permission) {
                LogUtil.log(RTC_NAME, "permissionGranted");
                promise.resolve(true);
            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {
                LogUtil.log(RTC_NAME, "permissionDenied");
                promise.reject("10086", "授权失败");
            }
        });
        // MainActivity.PERMISSION_REQUEST_CODE tags the request so the activity can match the
        // result.
        ActivityCompat.requestPermissions(activity, permitString, MainActivity.PERMISSION_REQUEST_CODE);
    }

    @ReactMethod
    public void openPermissionSetting(){
        // Returns nothing to JavaScript and takes no promise.
        PermissionsUtil.gotoSetting(mReactContext);
    }

}
