/*
 * Handles JPush broadcast intents; it acts only on notification taps and just logs every other
 * action. For a tap, the notification's extra JSON is parsed and then routed by MainApplication's
 * appForeceground flag. In the foreground the JSON is emitted to JS as ANDROID_JPUSH_MESSAGE
 * through the static React context set by FenrofenCameraModule. In the background it is saved
 * through the application's preferences and MainActivity is relaunched, leaving JS to fetch it
 * with getAndroidLocalJpush. For any one tap, exactly one of these two paths runs.
 */
package com.fenrofen.camera_push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = JPushReceiver.class.getSimpleName();
    /**
     * Set by the FenrofenCameraModule constructor. It stays null until that module is built, so every
     * use must check it first.
     */
    public static ReactApplicationContext mReactContext;          //可能会有空指针的问题

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive JPush");
        Bundle bundle = intent.getExtras();
        // Each comparison calls equals on the literal, so a null action falls through to the
        // unhandled branch instead of throwing.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.i(TAG, "[JPushReceiver] regId:" + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.i(TAG, "[JPushReceiver] 接收到推送下来的自定义消息:" + bundle.getString("cn.jpush.android.MESSAGE"));
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.i(TAG, "[JPushReceiver] 接收到推送下来的通知");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.i(TAG, "[JPushReceiver] 用户点击打开了通知:" + bundle.getString("cn.jpush.android.EXTRA"));
            String json = bundle.getString("cn.jpush.android.EXTRA");
            //用户点击打开了通知：应用在前台时通知js，在后台时保存消息并打开主界面
            try {
                JSONObject jsonObject ;
                // A missing or empty extra becomes an empty object, so JS still receives the
                // string "{}" rather than nothing.
                if (TextUtils.isEmpty(json)){
                    jsonObject = new JSONObject();
                }else {
                    jsonObject = new JSONObject(json);
                }
                WritableMap map  = Arguments.createMap();
                if (MainApplication.getInstance().appForeceground) {
                    Log.i(TAG, "Native app 在前台");
                    // The JSON is re-serialised into a single string field, so JS has to parse
                    // jpushMessage itself.
                    map.putString("jpushMessage",jsonObject.toString());  //通过前台 通知js接收
                    // The context is null if no module has been built in this process. The tap is
                    // then only logged, and because this is the foreground branch the message is
                    // not saved either.
                    if (null != mReactContext){
                        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ANDROID_JPUSH_MESSAGE",map);
                    }else {
                        Log.i(TAG,"点击推送了，但是mReactContext为空");
                    }

                } else {
                    Log.i(TAG, "Native app 在后台");
                    // The message is saved before the launch so it is already in preferences when
                    // the restarted app asks for it.
                    saveJpushParams(jsonObject);
                    JPushReceiver.startMainActivity();
                }

            } catch (JSONException e) {
                Log.i(TAG, e.getMessage());
            }
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.i(TAG, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            // This defaults to false when the extra is missing.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.i(TAG, "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.i(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
        }
    }


    //保存jpush参数
    private static void saveJpushParams(JSONObject json){
        MainApplication.getInstance().preferencesUtil.saveJpushMessage(json);
    }

    private static void startMainActivity() {
        Intent launchIntent = new Intent(MainApplication.getInstance(), MainActivity.class);
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // discards the existing task so that MainActivity starts fresh.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainApplication.getInstance().startActivity(launchIntent);
    }
}
