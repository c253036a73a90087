/*
 * Exposes push and analytics controls to React Native JavaScript under the name returned by
 * getName. The alias calls bind the device to a user key on the push SDK and update the static
 * state in UmPushHelper, including the React context that helper needs before it can emit events.
 * Two methods read and clear the push payload UmPushHelper saves while the app is in the
 * background. The statistics methods forward one key/value pair per call to the analytics SDK.
 */
package com.calnoto;

import android.text.TextUtils;
import android.util.Log;

import com.galrenex.MainApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.util.UmengPushUtils;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = UmengPushModule.MODULE_NAME)
public class UmengPushModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "UmengPushModule";
    private static final String TAG = UmengPushModule.class.getSimpleName();
    private static final String RTC_NAME = "UmengPush";
    /**
     * The same alias type is passed to both setAlias and deleteAlias.
     */
    private static final String ALIAS_TYPE = "galrenex_user";
    private ReactApplicationContext mReactContext;

    public UmengPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    @ReactMethod
    public void addUserAlias(boolean isLogin, final String apikey) {
        // Publishing this module's context here is what lets UmPushHelper.sendEvent deliver
        // events; isLogin is set before the alias result is known.
        UmPushHelper.isLogin = isLogin;
        UmPushHelper.reactContext = mReactContext;

        PushAgent.getInstance(MainApplication.getInstance()).setAlias(apikey, ALIAS_TYPE, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Log.i(TAG, "android原生设置别名成功:" + isSuccess + " ," + message);
                if (isSuccess) {
                    // apiKey changes only when the SDK reports success, so a failed alias leaves
                    // the previous key in place.
                    UmPushHelper.apiKey = apikey;
                }
            }
        });
    }

    @ReactMethod
    public void clearAlias(String oldApiKey) {
        // An empty key returns early without resetting isLogin.
        if (TextUtils.isEmpty(oldApiKey)) {
            Log.i(TAG, "清除alias但是apikey为空");
            return;
        }
        try {
            Log.i(TAG, "clear umeng alias,apiKey:" + oldApiKey);
            // isLogin drops to false before the delete request is sent, whatever its result turns
            // out to be.
            UmPushHelper.isLogin = false;
            PushAgent.getInstance(MainApplication.getInstance()).deleteAlias(oldApiKey, ALIAS_TYPE, new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                    Log.i(TAG, "清除alias：" + isSuccess + " ,s:" + message);
                    if (isSuccess) {
                        UmPushHelper.apiKey = "";
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    @ReactMethod
    public void getAndroidLocalPush(Promise promise) {
        // Returns to JavaScript the payload that UmPushHelper stored through
        // savePushMassegeToLocal, as the preferences helper gives it back.
        String massegStr = MainApplication.getInstance().preferencesUtil.getLocalPushMassege();
        Log.i(TAG, "android本地push数据:" + massegStr);
        promise.resolve(massegStr);
    }

    @ReactMethod
    public void clearAndroidLocalPush() {
        Log.i(TAG, "清除android本地push数据");

        // Removes the stored payload, so later getAndroidLocalPush calls no longer return it.
        MainApplication.getInstance().preferencesUtil.clearPushMassege();
    }

    @ReactMethod
    public void setLanguage(String language) {
        Log.i(TAG, "android原生收到js传递语言:" + language);
        UmengPushUtils.setInternationalLanguage(language);

        // The language is passed to UmengPushUtils even when preferencesUtil is null; only the
        // saving step is skipped then.
        if (MainApplication.getInstance().preferencesUtil != null) {
            MainApplication.getInstance().preferencesUtil.saveCurrentLanguage(language);
        } else {
            Log.i(TAG, "异常情况走此处");
        }
    }

    @ReactMethod
    public void setWsSocketStatus(boolean isOpen) {
        UmPushHelper.WsSocketIsOpen = isOpen;
    }


    /**
     * 友盟统计设备日志等
     */
    @ReactMethod
    public void onEventObjectStatistics(String eventId, String eventKey, String eventValue) {
        Log.i(TAG, "onEventObjectStatistics eventId :" + eventId + ", eventKey:" + eventKey + ", eventValue:" + eventValue);
        Map<String, Object> map = new HashMap();
        // Each call reports a single attribute; e.g. ("open", "page", "home") sends event open
        // with {page: "home"}.
        map.put(eventKey, eventValue);
        MobclickAgent.onEventObject(mReactContext, eventId, map);
    }

    @ReactMethod
    public void onEventTimeStampStatistics(String eventId, String eventKey, int duration) {
        Log.i(TAG, "onEventTimeStampStatistics eventId :" + eventId + ", eventKey:" + eventKey + ", duration:" + duration);
        Map<String, Object> map = new HashMap();
        // duration is boxed to an Integer, so this attribute is sent as a number rather than as
        // text.
        map.put(eventKey, duration);
        MobclickAgent.onEventObject(mReactContext, eventId, map);
    }

    /**
     * 上报事件，value 为 eventPrefix + "_" + eventValue
     */
    @ReactMethod
    public void onEventApTaskStatistics(String eventId, String eventKey, String eventValue, String eventPrefix) {
        Log.i(TAG, "onEventApTaskStatistics eventId :" + eventId + ", eventKey:" + eventKey + ", eventValue:" + eventValue);
        Map<String, Object> map = new HashMap();
        // Example: prefix "ap" and value "3" give {eventKey: "ap_3"}; a null part becomes the text
        // "null" in the concatenation.
        map.put(eventKey, eventPrefix + "_" + eventValue);
        MobclickAgent.onEventObject(mReactContext, eventId, map);
    }


    @Override
    public String getName() {
        // JavaScript reaches these methods under UmengPush, the name returned here.
        return RTC_NAME;
    }
}
