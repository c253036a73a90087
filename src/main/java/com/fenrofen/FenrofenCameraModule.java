/*
 * Exposes camera-device operations to React Native JavaScript under the name RNFenrofenKit, with
 * most methods passing their arguments to the FenrofenCameraMethod singleton obtained with this
 * module's React context. Results reach JS in one of two ways: through the caller's Promise, which
 * is settled either by the helper or by a callback here, or through device events such as
 * "findDevice". getAlarmList, loginWithUID and logout call initFenrofenSDK first so
 * MainApplication sets up the SDK before they run, while other calls such as
 * getDeviceSettingParams and loadAllDeviveByUser do not. The constructor also publishes the React
 * context to JPushReceiver so that notification taps can be forwarded to JS.
 */
package com.fenrofen;

import android.util.Log;

import com.galrenex.MainApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fenrofen.camera_push.JPushReceiver;
import com.fenrofen.camera_utils.FenrofenCameraMethod;
import com.fenrofen.camera_utils.SearchCameraCallBack;
import com.fenrofen.sdk_callback.LoginFenrofenCallBack;

import common.HLog;

@ReactModule(name = FenrofenCameraModule.MODULE_NAME)
public class FenrofenCameraModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "FenrofenCameraModule";
    public static final String TAG = FenrofenCameraModule.class.getSimpleName();
    private ReactApplicationContext mContext;
    private boolean hasInitFenrofen =false; //是否初始化sdk

    public FenrofenCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // The field is static, so every new module instance overwrites it and the receiver always
        // emits through the most recently built React context.
        JPushReceiver.mReactContext = mContext;
    }

    @Override
    public String getName() {
        // JS looks this module up as RNFenrofenKit, not by MODULE_NAME, so renaming either side
        // breaks access from NativeModules.
        return "RNFenrofenKit";
    }

    /**
     * 获取设备设置数据
     */
    @ReactMethod
    public void getDeviceSettingParams(String productId, Promise promise) {
        Log.i(TAG, "获取设备设置数据:" + productId);
        // The promise is handed straight to the helper; this method neither resolves nor rejects
        // it and, unlike getAlarmList, does not initialise the SDK first.
        FenrofenCameraMethod.getInstance(mContext).getDeviceSettingParams(productId, promise);
    }


    /**
     * 获取报警列表
     * @param productId
     * @param promise
     */
    @ReactMethod
    public void getAlarmList(String productId,Promise promise){
        Log.i(TAG, "获取报警历史记录接口:" + productId);
        // The SDK is initialised on every call before the alarm query, so this path does not
        // depend on JS having called initFenrofenSDK itself.
        initFenrofenSDK();
        FenrofenCameraMethod.getInstance(mContext).getDeviceAlarmList(productId, promise);
    }

    /**
     * 初始化sdk
     */
    @ReactMethod
    public void initFenrofenSDK(){
        // No guard here: every call, including the implicit ones from getAlarmList, loginWithUID
        // and logout, reaches initFenrofenCamera again.
        MainApplication.getInstance().initFenrofenCamera();
    }


    /**
     * 删除报警历史记录
     * @param msgIds
     * @param promise
     */
    @ReactMethod
    public void deleteAlarmMsg(ReadableArray msgIds,Promise promise){
        Log.i(TAG,"删除报警历史记录:" +msgIds);
         promise.resolve(null);
    }


    /**
     * 设置宝贝眼登录信息
     * @param uid
     * @param countryCode
     * @param phone
     */
    @ReactMethod
    public void setLoginMsg(String uid,String countryCode,String phone){

        Log.i(TAG,"保存登录信息到原生层 uid:"+uid +" ,countryCode:" + countryCode +" ,phoneCode:"+ phone);
        // loginWithUID receives no credentials from JS, and this is the only method here that
        // passes the uid, country code and phone to the helper.
        FenrofenCameraMethod.getInstance(mContext).saveLoginMsg(uid,countryCode,phone);
    }

    /**
     * 登录
     */
    @ReactMethod
    public void loginWithUID(Promise promise) {
        initFenrofenSDK();
        // Maps the callback's boolean onto the promise: success resolves a fixed message, and
        // failure rejects with code "1000000". The token argument is not passed to JS.
        FenrofenCameraMethod.getInstance(mContext).LoginWithUID(new LoginFenrofenCallBack() {
            @Override
            public void loginCallback(String token, boolean isSuccess) {
                if (isSuccess)
                    promise.resolve("登录成功");
                else
                    promise.reject("1000000", "登录失败");
            }
        });
    }


    /**
     * 退出
     * @param promise
     */
    @ReactMethod
    public void logout(Promise promise){
        initFenrofenSDK();
        // Like loginWithUID, this initialises the SDK first and then leaves settling the promise
        // to the helper.
        FenrofenCameraMethod.getInstance(mContext).logout(promise);
    }



    /**
     * 获取用户设备
     */
    @ReactMethod
    public void loadAllDeviveByUser(Promise promise) {
        Log.i(TAG, "获取设备列表");
        FenrofenCameraMethod.getInstance(mContext).getDeviceList(promise);
    }


    /**
     * 查找设备
     */
    @ReactMethod
    public void startSearchCamera(String ssid, String pwd) {
        Log.i(TAG, "原生调用查找设备");
        // Results arrive as events rather than through a promise: each callback invocation emits
        // its camera array as "findDevice". JS must therefore subscribe before calling, and it
        // receives one event per batch until the search stops.
        FenrofenCameraMethod.getInstance(mContext).startSearchCamera(ssid, pwd, 0, new SearchCameraCallBack() {
            @Override
            public void getCameraInfoList(WritableArray cameraArray) {
                Log.i(TAG,"回调获取设备数据传递到js："+cameraArray.toString());
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("findDevice", cameraArray);
            }
        });
    }

    /**
     * 获取二维码
     */

    @ReactMethod
    public void getQrCodeImage(String ssid, String password, ReadableMap readableMap,Promise promise){
        Log.i(TAG,"原生调用创建二维码 ssid:"+ssid +" ,size:"+readableMap);
        // Logs in again before every QR request and builds the code only after that login
        // succeeds. A failed login rejects with the same "1000000" code that loginWithUID uses.
        FenrofenCameraMethod.getInstance(mContext).LoginWithUID(new LoginFenrofenCallBack() {
            @Override
            public void loginCallback(String token, boolean isSuccess) {
                if (isSuccess){
                    Log.i(TAG,"登录成功,直接调用创建二维码图片");
                    FenrofenCameraMethod.getInstance(mContext).createQRCode(ssid,password, promise);
                }else {
                    Log.i(TAG,"登录失败,重新登录:");
                    promise.reject("1000000", "登录失败");
                }
            }
        });


    }

    /**
     * 开始查找二维码设备，添加状态为3时只回调一次
     * @param promise
     */
    @ReactMethod
    public void startSearchQrDevice(Promise promise){
        Log.i(TAG,"原生调用开始查找二维码设备");
        // A one-element array lets the anonymous callback change the flag, so the promise is
        // resolved at most once. For example, callbacks with addStatus 1, 3, 3 do nothing on the
        // first, resolve on the second and only log on the third. If status 3 never arrives, the
        // promise stays pending.
        final boolean[] hasDoPromise = {false};
        FenrofenCameraMethod.getInstance(mContext).startSearchQrDevice(new SearchCameraCallBack() {
            @Override
            public void getCameraInfoList(WritableArray cameraArray) {
                Log.i(TAG,"原生二维码设备:"+cameraArray);

                // Only the first entry's addStatus is checked; any other entries in the array are
                // passed along unexamined when the promise resolves.
                ReadableMap map = cameraArray.getMap(0);
                if (3 == map.getInt("addStatus")){
                    if (!hasDoPromise[0]){
                        promise.resolve(cameraArray);
                        hasDoPromise[0] = true;
                    }else {
                        HLog.i(TAG,"已经触发了回调");
                    }
                }
            }
        });
    }


    /**
     * 删除原生设备
     * @param deviceId
     * @param promise
     */
    @ReactMethod
    public void deleteFenrofenDevice(String deviceId,Promise promise){
        Log.i(TAG,"原生调用删除设备:"+deviceId);
        FenrofenCameraMethod.getInstance(mContext).deleteFenrofenDevice(deviceId,promise);
    }


    /**
     * 添加 原生方法
     */
    @ReactMethod
    public void addCamera(String reqBgData,Promise promise) {
        FenrofenCameraMethod.getInstance(mContext).addDevice(reqBgData,promise);
    }

    /**
     * 停止查找设备
     * @param promise
     */
    @ReactMethod
    public void stopSearchCamera(Promise promise){
        FenrofenCameraMethod.getInstance(mContext).stopSearchCamera(promise);
    }

    /**
     * 门铃 人体感应设置  开启 等级
     */
    @ReactMethod
    public void setBellPirStatus(String productId, boolean enable, int level, Promise promise) {
        Log.i(TAG,"原生设置门铃人体侦测 ，开启:"+ enable +" ,等级:"+level);
        FenrofenCameraMethod.getInstance(mContext).setBellPirStatus(productId,enable,level,promise);
    }

    /**
     * 设置云+摄像头侦测 开启 等级
     */
    @ReactMethod
    public void setCameraPirStatus(String deviceId, boolean enable, int level, String alarmType,Promise promise) {
        HLog.i(TAG, "原生设置摄像头侦测:" + deviceId +" ,enable:"+  enable +" ,level:"+level +" ,alarmType:"+alarmType);
        // alarmType arrives from JS as a string and is parsed here, so a non-numeric value throws
        // NumberFormatException before the helper is reached.
        FenrofenCameraMethod.getInstance(mContext).setCameraPirStatus(enable,level,Integer.valueOf(alarmType) ,promise);
    }


    /**
     * 关闭电池锁
     * @param productId 设备序列号
     */
    @ReactMethod
    public void closeBatteryLock(String productId,Promise promise){
        Log.i(TAG,"原生设置关闭电池锁");
        FenrofenCameraMethod.getInstance(mContext).closeBatteryUnlock(productId,promise);
    }

    /**
     * 设置摄像头镜像状态
     * @param deviceId
     * @param enable
     * @param promise
     */
    @ReactMethod
    public void setMirrorStatus(String deviceId,boolean enable,Promise promise){
        HLog.i(TAG,"native调用设置镜像状态");
        FenrofenCameraMethod.getInstance(mContext).setMirrorStatus(deviceId,enable,promise);
    }


    /**
     * 修改设备名称
     * @param productId
     * @param msg
     * @param promise
     */
    @ReactMethod
    public void changedFenrofenName(String productId,String msg,Promise promise){
        HLog.i(TAG,"Native调用修改设备名称:"+msg);
        FenrofenCameraMethod.getInstance(mContext).changedName(productId,msg,promise);
    }


    /**
     * 是否开启推送开关
     * @param isOpen 开启或者关闭
     * @param productId 设备序列号
     * @param promise
     */
    @ReactMethod
    public void setDefence(boolean isOpen,String productId,String sn,Promise promise){
        HLog.i(TAG,"native调用是否开启推送开关:"+isOpen +" ,设备id:"+productId);
        FenrofenCameraMethod.getInstance(mContext).setDeviceDefence(isOpen,productId,promise);
    }


    /**
     * 清除本地推送
     */
    @ReactMethod
    public void clearAndroidLocalJPush(){
        Log.i(TAG,"清除本地Jpush推送");
        // Clears the message that JPushReceiver saved when a notification was tapped while the app
        // was in the background.
        MainApplication.getInstance().preferencesUtil.clearJpushMessage();
    }

    /**
     * 获取本地推送数据
     */
    @ReactMethod
    public void getAndroidLocalJpush(Promise promise){
         // The stored string is returned as-is. This is how a notification tapped in the
         // background reaches JS, because in that case the receiver saves the message instead of
         // emitting an event.
         String  pushMsg = MainApplication.getInstance().preferencesUtil.getJpushMessage();
         Log.i(TAG,"android本地jpush数据:"+pushMsg);
         promise.resolve(pushMsg);
    }

    /**
     * 登录退出---》清除别名
     */
    @ReactMethod
    public void deleteJPushAlias(){
        Log.i(TAG,"原生清除JPush别名");
        // There is no promise, so JS gets no confirmation that the alias was removed.
        FenrofenCameraMethod.getInstance(mContext).deleteJPushAlias();
    }
}
