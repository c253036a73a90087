/*
 * Receives messages from the Umeng push SDK, decides whether to show or process them, and routes
 * their custom JSON payload. A payload goes either to React Native JavaScript as a device event,
 * or into local preferences followed by a relaunch of the main activity. init configures the SDK
 * and then installs a message handler and a click handler before registering the device. Incoming
 * custom messages and notification clicks both reach handleCustomContent, which dispatches on the
 * payload's msg_type field; shouldHandle gates custom messages and the display of system
 * notifications. UmengPushModule sets the static fields reactContext, isLogin and apiKey from
 * JavaScript, and events can be emitted only once reactContext is set.
 */
package com.calnoto;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.galrenex.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.util.LogUtil;
import com.util.UmengPushUtils;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class UmPushHelper {
    private static final String TAG = UmPushHelper.class.getSimpleName();
    /**
     * Written by UmengPushModule.setWsSocketStatus with the socket state reported from JavaScript.
     */
    public static boolean WsSocketIsOpen = false;
    /**
     * Set true by UmengPushModule.addUserAlias and false by clearAlias; in this class it is read
     * only by the notification log line.
     */
    public static boolean isLogin = false;
    /**
     * Assigned by UmengPushModule.addUserAlias; until then it stays null and sendEvent drops every
     * foreground event, logging it instead of emitting it.
     */
    public static ReactApplicationContext reactContext;

    /**
     * Holds the alias last confirmed by the SDK: set when setAlias succeeds and reset to empty
     * when deleteAlias succeeds, so a failed call leaves the previous value.
     */
    public static String apiKey = "";

    /**
     * The SDK is configured with the key and secret first, and only then is the push agent
     * obtained and registered; both steps need MainApplication.getInstance() to already return the
     * application.
     */
    public static void init(String appKey, String pushSecret) {
        //初始化友盟
        Log.i(TAG, "init UMConfigure appkey:" + appKey);
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(MainApplication.getInstance(), appKey, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, pushSecret);

        initUmengpush();
    }


    private static void initUmengpush() {
        Log.i(TAG, "initUmengpush");
        PushAgent mPushAgent = PushAgent.getInstance(MainApplication.getInstance());
        // 最多显示3条通知，可自定义设置
        mPushAgent.setDisplayNotificationNumber(3);
        // 获取消息信息
        UmengMessageHandler messageHandler = new UmengMessageHandler() {

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                Log.i(TAG, "getNotification:" + msg + " ," + msg.custom);
                // The built notification is returned unchanged; the override only adds a log of
                // the message and its custom payload.
                return super.getNotification(context, msg);
            }

            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                Log.i(TAG, "dealWithCustomMessage:" + msg + " ," + msg.custom);
                UMPushMessage umPushMessage = new UMPushMessage(msg);
                Log.d(TAG, "forUser:" + umPushMessage.getForUser());
                // The SDK's default handling runs first and unconditionally. The payload is then
                // filtered by shouldHandle and, if accepted, dispatched with isNotificatoin false,
                // so it takes the msg_type branches instead of being saved straight to local
                // storage.
                super.dealWithCustomMessage(context, msg);

                if (shouldHandle(context, umPushMessage.getBackgroundMessage())) {
                    Log.i(TAG, "handling custom content");
                    handleCustomContent(umPushMessage.getBackgroundMessage(), false);
                }
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                Log.i(TAG, "dealWithNotificationMessage:" + msg + " ," + msg.custom);
                UMPushMessage umPushMessage = new UMPushMessage(msg);
                Log.i(TAG, "forUser:" + umPushMessage.getForUser() + " ,apiKey:" + apiKey + " ,isLogin:" + isLogin);

                Log.i(TAG, "yes message");
                // The system notification is shown only when shouldHandle accepts the payload. For
                // example, a shareNotify payload arriving while the app is in the foreground gives
                // false, so super is skipped and no notification appears; an opsNotify payload
                // gives true in either state.
                if (shouldHandle(context, umPushMessage.getBackgroundMessage())) {
                    super.dealWithNotificationMessage(context, msg);
                }
            }

            // The large icon is decoded from ic_logo for each notification, while the small
            // status-bar icon below uses the separate resource ic_logo_large.
            @Override
            public Bitmap getLargeIcon(Context context, UMessage msg) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
            }

            @Override
            public int getSmallIconId(Context context, UMessage msg) {
                return R.drawable.ic_logo_large;
            }
        };

        // Clicks are dispatched to handleCustomContent after the SDK's default custom action,
        // without the shouldHandle filter used for incoming messages.
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                super.dealWithCustomAction(context, msg);
                LogUtil.log(TAG, "UmengPush msg onclick");
                UMPushMessage umPushMessage = new UMPushMessage(msg);
                handleCustomContent(umPushMessage.getBackgroundMessage(), false);
            }
        });

        mPushAgent.setMessageHandler(messageHandler);

        mPushAgent.setNotificationChannelName("GalreNex");

        //注册推送服务 每次调用register方法都会回调该接口
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i(TAG, "onSuccess:" + deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                Log.i(TAG, "onFailure:" + code + " ," + message);
            }
        });


    }


    /**
     * Parses customContent as JSON and, unless isNotificatoin is true, dispatches on msg_type. For
     * shareNotify, advNotify, opsNotify, alarmNotify, smartLife and pushNotify the payload goes to
     * JavaScript when the app is in the foreground; otherwise it is saved and MainActivity is
     * relaunched. upgradeNotify only relaunches, and only in the background. shareResult and
     * cancelShareNotify only log. updateShareNotify, videoNotify and unknown types do nothing.
     */
    public static void handleCustomContent(String customContent, boolean isNotificatoin) {
        Log.i("hiconkong", "handleCustomContent customContent:" + customContent);
        UmengPushUtils.isRunningForeground(MainApplication.getInstance());
        WritableMap pushParams = Arguments.createMap();


        JSONObject customJson = null;
        try {
            if (!TextUtils.isEmpty(customContent)) {
                customJson = new JSONObject(customContent);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        Log.i("hiconkong", "handleCustomContent customJson:" + customJson);

        // A null, empty or malformed payload leaves customJson null, so nothing is sent, saved or
        // launched.
        if (customJson == null) return;

        Log.i(TAG, "customJson:" + customJson.toString());

        if (isNotificatoin) {   //离线通道通过系统通道下发的push
            Log.i(TAG, "友盟推送 app离线通过系统通道下发的push");
            // Saved whatever its msg_type is, with no event and no relaunch.
            saveParamsToLocal(customJson);
            return;
        }

        // optString returns an empty string when msg_type is absent, so such a payload matches no
        // branch and is ignored.
        if ("shareResult".equals(customJson.optString("msg_type"))) {
            Log.i(TAG, "shareResult Msg_type");
        } else if ("cancelShareNotify".equals(customJson.optString("msg_type"))) {
            Log.i(TAG, "cancelShareNotify Msg_type");
        } else if ("shareNotify".equals(customJson.optString("msg_type"))) {
            //消息推送
            Log.i(TAG, "shareNotify Msg_type");
            if (MainApplication.getInstance().appForeceground) {
                pushParams = Arguments.createMap();
                Log.i(TAG, "shareNotify 在前台");

                pushParams.putString("pushMsg", customJson.toString());
                // JavaScript receives the whole payload as one string under pushMsg, e.g.
                // {pushMsg: "{\"msg_type\":\"shareNotify\",...}"}.
                sendEvent(reactContext, "ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE", pushParams);
            } else {
                Log.i(TAG, "shareNotify 在后台");
                // Saved before the relaunch so the JavaScript side can read it through
                // UmengPushModule.getAndroidLocalPush once it starts.
                saveParamsToLocal(customJson);
                //启动app 所以要分开存储
                startMainActivity();
            }
        } else if ("updateShareNotify".equals(customJson.optString("msg_type"))) {  //转让更新
        } else if ("advNotify".equals(customJson.optString("msg_type"))) {  //设备广告推送消息
            if (MainApplication.getInstance().appForeceground) {
                Log.i(TAG, "advNotify 在前台");

                pushParams.putString("pushMsg", customJson.toString());
                sendEvent(reactContext, "ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE", pushParams);
            } else {
                Log.i(TAG, "advNotify 在后台");

                saveParamsToLocal(customJson);

                startMainActivity();
            }
        } else if ("videoNotify".equals(customJson.optString("msg_type"))) { //截屏视频消息提醒
        } else if ("opsNotify".equals(customJson.optString("msg_type"))) {  //运维消息推送
            Log.i(TAG, "opsNotify Msg_type");
            if (MainApplication.getInstance().appForeceground) {
                Log.i(TAG, "opsNotify 在前台");

                pushParams.putString("pushMsg", customJson.toString());
                sendEvent(reactContext, "ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE", pushParams);
            } else {
                Log.i(TAG, "opsNotify 在后台");

                saveParamsToLocal(customJson);

                startMainActivity();
            }
        } else if ("alarmNotify".equals(customJson.optString("msg_type"))) {    //报警通知
            Log.i(TAG, "alarmNotify Msg_type");
            if (MainApplication.getInstance().appForeceground) {
                Log.i(TAG, "alarmNotify 在前台");
                pushParams.putString("pushMsg", customJson.toString());
                sendEvent(reactContext, "ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE", pushParams);
            } else {
                Log.i(TAG, "alarmNotify 在后台");

                saveParamsToLocal(customJson);

                startMainActivity();
            }
        } else if ("smartLife".equals(customJson.optString("msg_type"))) { //情景推送
            Log.i(TAG, "smartLife Msg_type");
            if (MainApplication.getInstance().appForeceground) {
                Log.i(TAG, "alarmNotify 在前台");
                pushParams.putString("pushMsg", customJson.toString());
                sendEvent(reactContext, "ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE", pushParams);
            } else {
                Log.i(TAG, "alarmNotify 在后台");

                saveParamsToLocal(customJson);

                startMainActivity();
            }
        } else if ("upgradeNotify".equals(customJson.optString("msg_type"))) {  //升级通知
            // Unlike the other relaunching types, this payload is never saved, so a later
            // getAndroidLocalPush returns whatever was stored earlier.
            if (MainApplication.getInstance().appForeceground) {
                LogUtil.log(TAG, " upgradeNotify app在前台");
            } else {
                LogUtil.log(TAG, " upgradeNotify app在后台");

                startMainActivity();
            }
        } else if ("pushNotify".equals(customJson.optString("msg_type"))) {
            //消息推送设备推送通知
            Log.i(TAG, "pushNotify Msg_type");
            if (MainApplication.getInstance().appForeceground) {
                Log.i(TAG, "pushNotify 在前台");
                pushParams.putString("pushMsg", customJson.toString());
                sendEvent(reactContext, "ANDROID_PUSH_MANAGER_RECEIVE_MESSAGE", pushParams);
            } else {
                Log.i(TAG, "pushNotify 在后台");

                saveParamsToLocal(customJson);

                startMainActivity();
            }
        }

    }

    /**
     * Writes to the application's preferences helper, the same store that UmengPushModule reads
     * and clears.
     */
    private static void saveParamsToLocal(JSONObject params) {
        MainApplication.getInstance().preferencesUtil.savePushMassegeToLocal(params);
    }

    private static void startMainActivity() {
        Intent intent = new Intent(MainApplication.getInstance(), MainActivity.class);
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity; CLEAR_TASK removes any existing task so MainActivity starts as its new root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainApplication.getInstance().startActivity(intent);
    }

    /**
     * app集合共享 相关消息 是否处理
     */
    private static boolean shouldHandle(Context context, String content) {
        // Returns false for a null, empty or non-JSON payload. The four sharing types shareResult,
        // cancelShareNotify, shareNotify and updateShareNotify pass only while the app is in the
        // background; every other msg_type, including a missing one, passes.
        JSONObject customJson = null;
        try {
            if (!TextUtils.isEmpty(content)) {
                customJson = new JSONObject(content);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        if (content == null || customJson == null) {
            Log.w(TAG, "content is null");
            return false;
        }
        Log.i(TAG, "customJson:" + customJson.toString());

        //处理sharenotify 消息
        switch (customJson.optString("msg_type")) {
            case "shareResult":
            case "cancelShareNotify":
            case "shareNotify":
            case "updateShareNotify":
                if (MainApplication.getInstance().appForeceground) {
                    Log.i(TAG, "app is running foreground");
                    return false;
                }
                Log.i(TAG, "app is running background");
                return true;
            default:
                Log.i(TAG, "handle default");
                return true;
        }

    }

    /**
     * 发送事件给rn
     */
    private static void sendEvent(ReactContext reactContext,
                                  String eventName,
                                  @Nullable WritableMap params) {
        Log.i(TAG, "sendEvent params:" + params);

        // With no context set, the event is dropped rather than queued, and the caller carries on
        // as if it had been sent.
        if (reactContext == null) {
            Log.i(TAG, "send event context is null");
        } else {
            Log.i(TAG, "send event context is not null");
            // Emits through the device event emitter, so JavaScript listeners subscribed to
            // eventName receive params.
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }

    }
}
