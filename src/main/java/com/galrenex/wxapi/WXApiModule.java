/*
 * Bridges WeChat calls into React Native JavaScript. subscribeMsg sends a subscribe-message
 * request and only logs whether it was handed off. hasInstallWXApp resolves the JS promise with
 * whether WeChat is installed. The static sendEventToJs emits a "SubscribeWXMessage" event, so
 * some instance must have been constructed first to set the shared context it emits through.
 */
package com.galrenex.wxapi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.util.LogUtil;

@ReactModule(name = WXApiModule.MODULE_NAME)
public class WXApiModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "WXApiModule";
    private static final String RTC_NAME = "WXApiModule";

    /**
     * Static, so the last constructed module's context is the one sendEventToJs emits through; it
     * stays null until a module is constructed.
     */
    private static ReactApplicationContext mReactContext;

    public WXApiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void subscribeMsg() {
        LogUtil.log(RTC_NAME, "subscribeMsg");
        // A new IWXAPI is created on each call rather than kept in a field.
        final IWXAPI api = WXAPIFactory.createWXAPI(mReactContext.getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
        final SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = 1000;
        req.templateID = "YOUR_SUBSCRIBE_TEMPLATE_ID";
        req.reserved = "abcABC";
        // The boolean from sendReq is only logged; JS gets no return value, and the result arrives
        // later through sendEventToJs.
        boolean isSend = api.sendReq(req);
        LogUtil.log(RTC_NAME, "发送订阅消息成功:" + isSend);
    }

    @ReactMethod
    public void hasInstallWXApp(Promise promise) {
        IWXAPI api = WXAPIFactory.createWXAPI(mReactContext.getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
        // 判断是否安装了微信客户端
        final boolean res = api.isWXAppInstalled();
        LogUtil.log(RTC_NAME, "是否安装微信:" + res);
        promise.resolve(res);
    }

    /**
     * Static so callers outside React can report a subscribe result without holding a module
     * instance.
     */
    public static void sendEventToJs(String openId, int errCode, String template_id, String appid, int scene) {
        LogUtil.log(RTC_NAME, "sendEventToJs, openId:" + openId + " ,errCode:" + errCode + " ,template_id:" + template_id + " ,appid:" + appid + " ,scece:" + scene);
        WritableMap params = Arguments.createMap();
        params.putInt("errCode", errCode);
        params.putInt("scene", scene);
        params.putString("openId", openId);
        params.putString("appid", appid);
        // The key is spelled "templete_id" here, so JS listeners must read that exact key.
        params.putString("templete_id", template_id);
        // Throws a NullPointerException if no WXApiModule has been constructed, because
        // mReactContext is still null.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("SubscribeWXMessage", params);
    }
}
