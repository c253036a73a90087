package com.raltalix.module;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.util.LogUtil;

import javax.annotation.Nonnull;

/**
 * 鼓励评分
 */
public class EncourageModule extends ReactContextBaseJavaModule {

    private final String TAG = getName();

    public EncourageModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "EncourageModule";
    }

    @ReactMethod
    public void openAppStore() {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getReactApplicationContext().getPackageName()));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
        }catch (Exception e){
            LogUtil.log(TAG, Log.getStackTraceString(e));
        }
    }

}
