/*
 * Connects React Native calls to the Fenrofen SDK account, device, alarm and QR-code services, and
 * to the CameraPlayer that talks to one camera at a time. Most public methods take a Promise and
 * settle it from an asynchronous SDK or player callback. When a token or device-list call fails
 * with code 1023 or -1, the method logs in again from the details stored by saveLoginMsg and then
 * retries. The camerainfos list is refreshed from the server's ipcs and bells lists, and the
 * lookups by sn search it. Calls that need a camera connection reuse the current one or build a
 * JSON connection string with getCameraString and connect first.
 */
package com.fenrofen.camera_utils;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.galrenex.MainApplication;
import com.galrenex.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;
import com.fenrofen.sdk.bean.FenrofenDevice;
import com.fenrofen.sdk.bean.UserInfo;
import com.fenrofen.sdk.callback.IAddDeviceCallback;
import com.fenrofen.sdk.callback.ICreateQRCallback;
import com.fenrofen.sdk.callback.IDevListCallback;
import com.fenrofen.sdk.callback.IGetAlarmMessagesCallback;
import com.fenrofen.sdk.callback.IGetTokenCallback;
import com.fenrofen.sdk.callback.ILoginCallback;
import com.fenrofen.sdk.callback.IPushStatusCallback;
import com.fenrofen.sdk.callback.IResultCallback;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.fenrofen.sdk_callback.LoginFenrofenCallBack;
import com.ppstrong.ppsplayer.BaseDeviceInfo;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;
import com.util.LogUtil;

import common.HLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges React Native calls to the Fenrofen SDK and the shared CameraPlayer, and reports each result
 * back through the Promise passed in. It also holds the login details used to log in again, and a
 * cached device list that lookups by sn search.
 */
public class FenrofenCameraMethod {

    private static final String TAG = "FenrofenCameraMethod";

    /**
     * Login details used by LoginWithUID. They stay empty strings until saveLoginMsg runs, so a
     * re-login before that sends empty values.
     */
    private String tempUID = "";
    private String tempCountryCode = "";
    private String tempPhoneNumber = "";

    /**
     * Last token returned by getToken. The same value is also written to the app preferences.
     */
    private String mToken = "";
    /**
     * Cached device list searched by checkIsCurrentCamera. Device-list callbacks replace it with
     * the SDK's ipcs list, with bells appended, or clear it and refill it.
     */
    public List<CameraInfo> camerainfos = new ArrayList<>();
    private SearchCameraUtils searchCameraUtils;

    private Context mContext;

    /**
     * Player captured once in the constructor. The IPC setting, battery and mirror calls all go
     * through this reference.
     */
    private CameraPlayer mCameraPlayer;
    /**
     * Reset to "defaultOperate" after a device-list load and when a search stops. No method here
     * reads it.
     */
    private String operateType = "defaultOperate";
    /**
     * Shared instance created lazily by getInstance.
     */
    private static FenrofenCameraMethod Instance;
    /**
     * Re-login attempts made by the current getDeviceList chain. It caps the retry at one and is
     * reset to 0 on success or on final failure.
     */
    private int getDevCount = 0;

    /**
     * The player reference is read once here, so later replacements of FenrofenCameraPlay's player
     * are not seen by this instance.
     */
    public FenrofenCameraMethod(Context context) {
        this.mContext = context;
        mCameraPlayer = FenrofenCameraPlay.getInstance().mCameraPlayer;
    }

    /**
     * The first caller's context is the one kept. Later calls return the same instance and ignore
     * the context they pass.
     */
    public static FenrofenCameraMethod getInstance(Context context) {
        if (Instance == null) {
            Instance = new FenrofenCameraMethod(context);
        }
        return Instance;
    }

    /**
     * Must run before any path that reaches LoginWithUID, because the re-login reads only these
     * three fields.
     */
    public void saveLoginMsg(String uid, String countryCode, String phone) {
        Log.i(TAG, "countryCode:" + countryCode + " ,phoneNumber:" + phone);
        tempUID = uid;
        tempCountryCode = countryCode;
        tempPhoneNumber = phone;
    }

    /**
     * Hands the Wi-Fi details and callback to SearchCameraUtils, then fetches a token. The search
     * starts only once a token is set, either from the first token call or from a successful
     * re-login.
     */
    public void startSearchCamera(String ssid, String psw, int SSIDIndex, final SearchCameraCallBack searchCameraCallBack) {
        Log.i(TAG, "ssid:" + ssid + " ,wifiMode:" + SSIDIndex);
        searchCameraUtils = SearchCameraUtils.getInstance();
        searchCameraUtils.setWifiInfo(ssid, psw, SSIDIndex, 35, true, searchCameraCallBack);
        FenrofenUser.getInstance().getToken(2, this, new IGetTokenCallback() {
            @Override
            public void onSuccess(String token, int seconds) {
                Log.i(TAG, "获取Token成功");
                setTokenAndStart(token, -1);
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "获取Token失败:" + msg + " ,i:" + code);
                // Only codes 1023 and -1 lead to a re-login. Any other error code is just logged,
                // and the search is not started.
                if (code == 1023 || code == -1) {
                    LoginWithUID(new LoginFenrofenCallBack() {
                        @Override
                        public void loginCallback(String token, boolean login) {
                            if (login) {
                                Log.i(TAG, "查找设备需要登录,登录成功获取token并开始查找");
                                setTokenAndStart(token, -1);
                            } else {
                                Log.i(TAG, "开始查找失败");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The token must be set on SearchCameraUtils before start is called. Both callers pass mode
     * -1.
     */
    private void setTokenAndStart(String token, int mode) {
        searchCameraUtils.setToken(token);
        searchCameraUtils.start(mode);
    }

    /**
     * Loads the account's devices and caches them. The promise resolves with the device count,
     * cameras and doorbells together.
     */
    public void getDeviceList(Promise promise) {
        FenrofenUser.getInstance().getDevList(mContext, new IDevListCallback() {
            @Override
            public void onSuccess(FenrofenDevice fenrofenDevice) {
                Log.i(TAG, "获取觅睿摄像头列表成功:" + fenrofenDevice);
                operateType = "defaultOperate";
                getDevCount = 0;
                camerainfos.clear();
                // The cache now holds the SDK's ipcs list itself, and the bells are appended to
                // it. Cameras therefore come first, then doorbells.
                camerainfos = fenrofenDevice.getIpcs();
                camerainfos.addAll(fenrofenDevice.getBells());
                Log.i(TAG, "获取摄像头个数:" + fenrofenDevice.getIpcs().size() + " ,门铃个数:" + fenrofenDevice.getBells());
                promise.resolve(camerainfos.size());
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "获取觅睿摄像头列表失败 i:" + code + " ,s:" + msg);
                // Allows one re-login and retry. Example: the first error is 1023 with getDevCount
                // 0, so the count becomes 1, login runs and getDeviceList is called again. If that
                // call also fails, 1 < 1 is false, so the count resets to 0 and the promise is
                // rejected.
                if ((code == 1023 || code == -1) && getDevCount < 1) {
                    getDevCount++;
                    LoginWithUID(new LoginFenrofenCallBack() {
                        @Override
                        public void loginCallback(String token, boolean login) {
                            if (login) {
                                getDeviceList(promise);
                            } else {
                                promise.reject("400001", "getDevList Failed");
                            }
                        }
                    });
                } else {
                    getDevCount = 0;
                    promise.reject("400001", "getDevList Failed");
                }
            }
        });
    }

    /**
     * Static counter passed to each JPush alias call and post-incremented. Successive set and
     * delete requests therefore carry different sequence numbers.
     */
    public static int sequence = 1;

    /**
     * Kept after createQRCode so that startSearchQrDevice can reuse the same token for the QR
     * search.
     */
    private String mQRCodeSSID;
    private String mQRCodePWD;
    private String mQRCodeToken;

    /**
     * 生成二维码
     *
     * @param ssid
     * @param psw
     * @param promise
     */
    public void createQRCode(String ssid, String psw, Promise promise) {
        // Gets a token, saves the Wi-Fi details and token in the mQRCode fields, then asks the SDK
        // for the QR bitmap. On error codes 1023 or -1 it logs in again first. Any other failure
        // rejects with "10000".
        FenrofenUser.getInstance().getToken(2, this, new IGetTokenCallback() {
            @Override
            public void onSuccess(String token, int seconds) {
                Log.i(TAG, "获取Token成功");
                // The player's static search URL is derived from the SDK API server. It is set
                // only on this direct-token path, before the QR is created.
                CameraPlayer.mSearchUrl = FenrofenSmartSdk.apiServer + "/ppstrongs/";
                mQRCodeSSID = ssid;
                mQRCodePWD = psw;
                mQRCodeToken = token;
                startCreateQR(mQRCodeSSID, mQRCodePWD, mQRCodeToken, promise);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.log(TAG, "获取Token失败:" + code + " s:" + msg);
                if (code == 1023 || code == -1) {
                    LoginWithUID(new LoginFenrofenCallBack() {
                        @Override
                        public void loginCallback(String token, boolean login) {
                            if (login) {
                                mQRCodeSSID = ssid;
                                mQRCodePWD = psw;
                                mQRCodeToken = token;
                                startCreateQR(mQRCodeSSID, mQRCodePWD, mQRCodeToken, promise);
                            } else {
                                promise.reject("10000", "创建二维码失败");
                            }
                        }
                    });
                } else {
                    promise.reject("10000", "创建二维码失败");
                }
            }
        });
    }

    /**
     * Makes sure the fenrofenCodePic folder exists at the root of external storage and returns its
     * absolute path. If the folder already exists, every direct child is deleted first, so only
     * the QR image written next remains. The mount state is only logged. The method does not stop
     * when storage is unmounted.
     */
    private String createFileDirectory() {
        String status = Environment.getExternalStorageState();
        boolean ismount = status.equals(Environment.MEDIA_MOUNTED);
        LogUtil.log(TAG, "是否挂载内存卡:" + ismount);
        //创建文件夹
        File filePath = new File(Environment.getExternalStorageDirectory(), "fenrofenCodePic");
        if (!filePath.exists()) {
            // mkdir creates just this one level, which works because the external storage root
            // already exists. The result is only logged.
            boolean mkdir = filePath.mkdir();
            LogUtil.log(TAG, "创建文件夹1:" + filePath.getAbsolutePath() + " ,结果:" + mkdir);
        } else {
            File[] files = filePath.listFiles();
            if (null != files && files.length > 0) {
                LogUtil.log(TAG, "files.length:" + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // Each delete result is only logged. A file that cannot be removed stays and
                    // does not stop the loop.
                    boolean delete = file.delete();
                    LogUtil.log(TAG, "子文件路径:" + file.getAbsolutePath() + " ,删除结果:" + delete);
                }
            } else {
                LogUtil.log(TAG, "files is null or length is 0 ");
            }
        }
        return filePath.getAbsolutePath();
    }

    /**
     * 创建二维码
     */
    private void startCreateQR(String ssid, String psw, String token, Promise promise) {
        FenrofenUser.getInstance().createQR(ssid, psw, token, this, new ICreateQRCallback() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                try {
                    Log.i(TAG, "创建二维码成功:" + bitmap.hashCode());
                    String filePath = createFileDirectory();
                    // The file name carries the current time in milliseconds, as
                    // fenrofenQrCode<millis>.png, so each QR image gets a new path.
                    String itemFile = filePath + "/fenrofenQrCode" + System.currentTimeMillis() + ".png";
                    HLog.i(TAG, "filePath:" + filePath + " ,itemFile:" + itemFile);
                    File file = new File(itemFile);
                    Log.i(TAG, "新建子文件路径:" + file.getAbsolutePath() + " ,文件是否存在:" + file.exists());
                    // A fresh time-stamped name normally does not exist yet, so the file is
                    // created empty before the stream opens it.
                    if (!file.exists()) {
                        HLog.i(TAG, "文件不存在重新创建");
                        boolean newFile = file.createNewFile();
                        HLog.i(TAG, "文件不存在重新创建结果" + newFile);
                    }
                    // false opens the file for overwrite rather than append. PNG is lossless, so
                    // the quality value 100 passed next has no effect.
                    FileOutputStream fos = new FileOutputStream(file, false);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    Log.i(TAG, "native 存储路径成功:" + file.getAbsolutePath());
                    promise.resolve(file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    HLog.i(TAG, "创建二维码失败1");
                    promise.reject("0000", "创建二维码失败" + "1");
                } catch (IOException e) {
                    HLog.i(TAG, "创建二维码失败2" + e.getMessage());
                    promise.reject("0000", "创建二维码失败" + "2");
                } catch (Exception e) {
                    HLog.i(TAG, "创建二维码失败1");
                    promise.reject("0000", "创建二维码失败" + "3");
                }
            }

        });
    }

    /**
     * 原生UID登录
     */
    public void LoginWithUID(final LoginFenrofenCallBack callback) {
        // Logs in with the stored country code, phone and UID. On success it starts JPush and sets
        // the alias, then fetches a token through getToken. That fetched token, not the login
        // result, is what reaches the callback. On failure the callback receives the error message
        // in place of a token, with false.
        Log.i(TAG, "原生调用UID登录");
        FenrofenUser.getInstance().loginWithUid(tempCountryCode, tempPhoneNumber, tempUID, mContext, new ILoginCallback() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                Log.i(TAG, "原生UID登录成功");
                MainApplication.getInstance().initJPush();
                setJPushAlias();
                getToken(callback);
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "原生登录失败 i:" + code + " ,s:" + msg);
                callback.loginCallback(msg, false);
            }
        });
    }

    /**
     * 移除极光别名
     */
    public void deleteJPushAlias() {
        // Removes the alias under a new sequence number, then stops push delivery for this
        // context.
        JPushInterface.deleteAlias(mContext, sequence++);
        JPushInterface.stopPush(mContext);
    }

    /**
     * 设置别名
     */
    public void setJPushAlias() {
        // Reads the alias from the SDK's current user info. It is called only after a successful
        // login in this class, so that user info is filled.
        UserInfo userInfo = FenrofenUser.getInstance().getUserInfo();
        String jpushAlias = userInfo.getJpushAlias();
        HLog.i(TAG, "设置极光推送的Alias:" + jpushAlias);
        JPushInterface.setAlias(mContext, sequence++, jpushAlias);
        // Keeps at most three of this app's notifications in the status bar. resumePush re-enables
        // delivery after a stopPush from deleteJPushAlias.
        JPushInterface.setLatestNotificationNumber(mContext, 3);
        JPushInterface.resumePush(mContext);
        // 设置极光消息通知样式
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(mContext);
        builder.statusBarDrawable = R.drawable.jpush_notification_icon;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND //设置为铃声和震动
                | Notification.DEFAULT_VIBRATE;

        // Registers the style under builder id 1. Pushes that request builder 1 get the icon,
        // auto-cancel, sound and vibration set above.
        JPushInterface.setPushNotificationBuilder(1, builder);
    }

    /**
     * 退出登录
     *
     * @param promise
     */
    public void logout(Promise promise) {
        // Resolves or rejects once the SDK logout finishes. It does not touch the cached list, the
        // stored login details or the JPush alias.
        FenrofenUser.getInstance().logout(this, new IResultCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "退出登录成功");
                promise.resolve("native退出登录成功");
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "退出登录失败:" + msg + " ,i:" + code);
                promise.reject("100000120", "native退出登录失败");
            }
        });
    }

    /**
     * On success it stores the token in mToken and the app preferences, then reports true. On
     * failure it reports false with the fixed string "0000000" in place of a token.
     */
    public void getToken(LoginFenrofenCallBack callback) {
        FenrofenUser.getInstance().getToken(2, mContext, new IGetTokenCallback() {
            @Override
            public void onSuccess(String token, int time) {
                Log.i(TAG, "获取token成功");
                mToken = token;
                MainApplication.getInstance().preferencesUtil.setFenrofenCameraToken(mToken);
                callback.loginCallback(token, true);
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "获取token失败: ,s:" + msg + ", i:" + code);
                callback.loginCallback("0000000", false);
            }
        });
    }

    /**
     * Looks up the sn in the application's cameraInfoMap and asks the SDK to add that device. It
     * then reloads the device list and resolves with a one-element array describing the added
     * device. An sn missing from the map rejects with CAMERA_IS_EMPTY, and a failed add rejects
     * with ADD_CAMERA_FAILED.
     */
    public void addDevice(String mSN, Promise promise) {
        Log.i(TAG, "addDevice sn:" + mSN + " ,All SearchDeviceMap:" + MainApplication.getInstance().cameraInfoMap);
        CameraInfo cameraInfo = MainApplication.getInstance().cameraInfoMap.get(mSN);//查找到的摄像头
        if (cameraInfo != null) {
            FenrofenUser.getInstance().addDevice(cameraInfo, 1, this, new IAddDeviceCallback() {

                @Override
                public void onSuccess(String name) {
                    LogUtil.log(TAG, "native 层添加觅睿摄像头成功");
                    FenrofenUser.getInstance().getDevList(mContext, new IDevListCallback() {
                        @Override
                        public void onSuccess(FenrofenDevice fenrofenDevice) {
                            LogUtil.log(TAG, "native 层添加完觅睿摄像头获取觅睿设备成功");
                            List<CameraInfo> bells = fenrofenDevice.getBells();
                            List<CameraInfo> ipcs = fenrofenDevice.getIpcs();
                            // This list puts doorbells before cameras, the reverse of the order
                            // getDeviceList uses, and it replaces the cache's contents.
                            List<CameraInfo> CameraInfoList = new ArrayList<>();
                            CameraInfoList.addAll(bells);
                            CameraInfoList.addAll(ipcs);
                            camerainfos.clear();
                            camerainfos.addAll(CameraInfoList);
                            Log.i(TAG, "获取到的设备个数:" + CameraInfoList.size());
                            CameraInfo currentCamera = null;
                            // The loop does not stop at a match, so if two entries share the sn,
                            // the last one is used.
                            for (CameraInfo info : CameraInfoList) {
                                String dsn = info.getSnNum();
                                if (mSN.equals(dsn)) {
                                    currentCamera = info;
                                }
                            }

                            if (currentCamera != null) {
                                String sn = currentCamera.getSnNum();
                                String DeviceUUID = currentCamera.getDeviceUUID();
                                String deviceName = currentCamera.getDeviceName();
                                String deviceID = currentCamera.getDeviceID();
                                int addStatus = currentCamera.getAddStatus();
                                // Device type ID 4 is treated as a doorbell here, as it is in
                                // getSettingParams and getDeviceType.
                                boolean isBell = 4 == currentCamera.getDevTypeID();
                                Log.i(TAG, "DeviceTypeID:" + currentCamera.getDevTypeID() + " ,PZT:" + currentCamera.getPtz());
                                WritableArray writableArray = Arguments.createArray();
                                WritableMap createMap = Arguments.createMap();
                                createMap.putString("sn", sn);
                                createMap.putString("uuid", DeviceUUID);
                                createMap.putString("nickname", deviceName);
                                createMap.putString("deviceId", deviceID);
                                createMap.putInt("addStatus", addStatus);
                                createMap.putBoolean("isBell", isBell);
                                Log.i(TAG, "native添加设备成功后的数据:" + createMap);
                                writableArray.pushMap(createMap);
                                promise.resolve(writableArray);
                            } else {
                                // Also resolves null when the add succeeded but the new device is
                                // not in the reloaded list. A failed reload resolves null as well
                                // rather than rejecting.
                                promise.resolve(null);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.i(TAG, "native 层添加完觅睿摄像头获取觅睿设备失败");
                            promise.resolve(null);
                        }
                    });
                }

                @Override
                public void onError(int code, String msg) {
                    Log.i(TAG, "native 层添加觅睿摄像头失败: error:" + msg + " ,code:" + code);
                    promise.reject(FenrofenErrorCode.ADD_CAMERA_FAILED, "add FenrofenCamera failed");
                }
            });
        } else {
            promise.reject(FenrofenErrorCode.CAMERA_IS_EMPTY, "FenrofenCamera is null");
        }
    }

    /**
     * searchCameraUtils is assigned only by startSearchCamera or startSearchQrDevice, so one of
     * them must have run before this call.
     */
    public void stopSearchCamera(Promise promise) {
        Log.i(TAG, "停止搜索设备");
        operateType = "defaultOperate";
        searchCameraUtils.stopSearchIPC(promise);
    }

    /**
     * 获取觅睿摄像头报警历史记录
     */
    public void getDeviceAlarmList(final String sn, final Promise promise) {
        // Always resolves, never rejects. The result is {alarmList, sn}. alarmList is empty when
        // the sn is not cached or the SDK call fails.
        CameraInfo cameraInfo = checkIsCurrentCamera(sn);
        final WritableMap finalMap = Arguments.createMap();
        final WritableArray array = Arguments.createArray();
        if (cameraInfo != null) {
            // Long.valueOf throws NumberFormatException if the cached device ID is not a decimal
            // number. Nothing here catches it.
            long deviceID = Long.valueOf(cameraInfo.getDeviceID());
            FenrofenUser.getInstance().getAlarmMessagesForDev(deviceID, this, new IGetAlarmMessagesCallback() {
                @Override
                public void onSuccess(List<DeviceAlarmMessage> list, CameraInfo cameraInfo, boolean hasMore) {
                    Log.i(TAG, "获取报警历史记录成功:" + list.size());
                    for (DeviceAlarmMessage deviceAlarmMessage : list) {
                        WritableMap createMap = Arguments.createMap();
                        // Every '-', ':' and space is removed from createDate, so a value like
                        // "a-b c:d" is sent as "abcd".
                        createMap.putString("alarmTime", deviceAlarmMessage.getCreateDate().replace("-", "").replace(":", "").replace(" ", ""));
                        // imgUrl may list several URLs separated by commas. Only the first one is
                        // sent. A value with no comma is sent whole.
                        createMap.putString("alarmImages", deviceAlarmMessage.getImgUrl().split(",")[0]);
                        createMap.putString("msgID", String.valueOf(deviceAlarmMessage.getMsgID()));
                        array.pushMap(createMap);
                    }
                    finalMap.putArray("alarmList", array);
                    finalMap.putString("sn", sn);
                    promise.resolve(finalMap);
                }

                @Override
                public void onError(int code, String msg) {
                    finalMap.putArray("alarmList", array);
                    finalMap.putString("sn", sn);
                    promise.resolve(finalMap);
                    Log.i(TAG, "获取报警历史记录失败");
                }
            });
        } else {
            Log.i(TAG, "cameraInfo is null");
            finalMap.putArray("alarmList", array);
            finalMap.putString("sn", sn);
            promise.resolve(finalMap);
        }
    }

    /**
     * 检测sn所对应的CameraInfo
     */
    public CameraInfo checkIsCurrentCamera(final String snDate) {
        // Linear scan of the cache that returns the first entry whose sn equals the argument. It
        // returns null when there is no match or the cache is empty. An entry with a null sn would
        // throw at the equals call.
        Log.i(TAG, " checkCurrentCamera sn:" + snDate);
        for (CameraInfo everyCameraInfo : camerainfos) {
            Log.i(TAG, "every camera info sn :" + everyCameraInfo.getSnNum());
            String snNum = everyCameraInfo.getSnNum();
            if (snNum.equals(snDate)) {
                return everyCameraInfo;
            }
        }
        return null;
    }

    /**
     * Builds the JSON connection string handed to connectIPC2. For factory 9 it adds retry, port,
     * did, init-string and delay fields. Otherwise it sends only uuid. All cases then add
     * username, password, factory and mode 5. A null device gives an empty uuid, the password
     * "123456" and factory as the string "0".
     */
    public String getCameraString(BaseDeviceInfo cameraInfo) {
        HLog.i(TAG, "getCameraString：" + (cameraInfo == null));
        JSONObject object = new JSONObject();
        if (cameraInfo != null && cameraInfo.getFactory() == 9) {
            try {
                // Each put has its own try, so a failure in one field does not skip the fields
                // that follow.
                object.put("trytimes", 3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("udpport", 12305);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("did", cameraInfo.getDeviceUUID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Falls back to this fixed init string when the device reports an empty or null
                // one.
                String code = TextUtils.isEmpty(cameraInfo.getInitstring()) ? "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM" : cameraInfo.getInitstring();
                object.put("initstring", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("factory", cameraInfo.getFactory());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("delaysec", 5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            HLog.i(TAG, "cameraInfo is null or not 9");
            try {
                object.put("uuid", cameraInfo != null ? cameraInfo.getDeviceUUID() : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            object.put("username", "admin");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("password", cameraInfo != null ? cameraInfo.getHostKey() : "123456");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // For factory 9 this replaces the factory value written above with the same number.
            object.put("factory", cameraInfo != null ? cameraInfo.getFactory() : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("mode", 5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Runs a chain of steps: read the player's device settings, reload the device list, find the
     * sn, build a map of version, ID, push status, bell flag and motion settings, then read
     * parameter group 0 for the mirror flag and resolve. A failure at any step rejects with
     * GET_SETTING_PARAMS_FAILED.
     */
    private void getSettingParams(final String sn, final Promise promise) {
        Log.i(TAG, "Native getSettingParams");
        mCameraPlayer.getDeviceSettingParams(new CameraPlayerListener() {

            @Override
            public void PPSuccessHandler(String response) {
                Log.i(TAG, "PPSuccessHandler DeviceSettingParams:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject deviceObject = jsonObject.optJSONObject("device");
                    JSONObject bellObject = jsonObject.optJSONObject("bell");
                    JSONObject motionDetectObject = jsonObject.optJSONObject("motion_detect");
                    // Empty string when the response has no device object.
                    final String currentVersion = deviceObject != null ? deviceObject.optString("software_version", "") : "";
                    FenrofenUser.getInstance().getDevList(this, new IDevListCallback() {
                        @Override
                        public void onSuccess(FenrofenDevice fenrofenDevice) {
                            // Replaces the cache with the fresh ipcs list plus bells before the sn
                            // lookup below.
                            camerainfos = fenrofenDevice.getIpcs();
                            camerainfos.addAll(fenrofenDevice.getBells());
                            CameraInfo cameraInfo = checkIsCurrentCamera(sn);
                            if (cameraInfo != null) {
                                int closePush = cameraInfo.getClosePush();
                                String deviceID = cameraInfo.getDeviceID();
                                final String deviceuuid = cameraInfo.getDeviceUUID();
                                int DevTypeID = cameraInfo.getDevTypeID();
                                boolean isBell = false;
                                if (4 == DevTypeID) {
                                    isBell = true;
                                }
                                final WritableMap map = Arguments.createMap();
                                map.putString("currentVersion", currentVersion);
                                map.putString("deviceId", deviceID);
                                map.putInt("pushStatus", closePush);
                                map.putBoolean("isBell", isBell);
                                // A "bell" object containing "pir" is read as a doorbell with its
                                // own enable and level. Otherwise the motion_detect block is used.
                                // If neither is present, the map has no pir keys.
                                if (bellObject != null && bellObject.has("pir")) {
                                    Log.i(TAG, "获取设备设置,此设备为门铃");
                                    JSONObject pirObject = bellObject.optJSONObject("pir");
                                    try {
                                        // getInt throws when enable or level is missing. The catch
                                        // below then leaves pirEnable and pirLevel out of the map,
                                        // and the chain still continues.
                                        boolean pirEnable = pirObject.getInt("enable") == 1;
                                        int pirLevel = pirObject.getInt("level");
                                        map.putBoolean("pirEnable", pirEnable);
                                        map.putInt("pirLevel", pirLevel);
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                } else if (null != motionDetectObject) {
                                    int cameraEnable = motionDetectObject.optInt("enable");
                                    int cameraSensitivity = motionDetectObject.optInt("sensitivity");
                                    int alarmType = motionDetectObject.optInt("alarmtype");
                                    boolean pirEnable = cameraEnable == 1;
                                    // Maps sensitivity back to the level scale used by
                                    // setCameraPirStatus: 6 gives 1, 4 gives 2 and 2 gives 3. Any
                                    // other value keeps the default 2. Example: sensitivity 5
                                    // gives level 2.
                                    int pirLevel = 2;
                                    if (cameraSensitivity == 6) {
                                        pirLevel = 1;
                                    } else if (cameraSensitivity == 4) {
                                        pirLevel = 2;
                                    } else if (cameraSensitivity == 2) {
                                        pirLevel = 3;
                                    }
                                    HLog.i(TAG, "获取到的门铃设备数据："
                                            + " ,cameraEnable:" + cameraEnable
                                            + " ,cameraSensitivity:" + cameraSensitivity
                                            + " ,alarmType:" + alarmType);
                                    map.putBoolean("pirEnable", pirEnable);
                                    map.putInt("pirLevel", pirLevel);
                                    map.putInt("alarmType", alarmType);
                                }
                                // Parameter group 0 is the same one setMirrorStatus writes
                                // "mirror" into.
                                mCameraPlayer.getdeviceparams(0, new CameraPlayerListener() {
                                    @Override
                                    public void PPSuccessHandler(String response) {
                                        Log.i(TAG, "获取数据成功:" + map + " ,deviceuuid:" + deviceuuid);
                                        int mirror = 0;
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // mirror stays 0 when the response is not JSON or
                                            // lacks the key, and the promise still resolves.
                                            mirror = jsonObject.getInt("mirror");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        map.putInt("isMirror", mirror);
                                        promise.resolve(map);
                                    }

                                    @Override
                                    public void PPFailureError(String s) {
                                        promise.reject(FenrofenErrorCode.GET_SETTING_PARAMS_FAILED, "获取设备设置相关数据失败");
                                    }
                                });
                            } else {
                                Log.i(TAG, "获取数据失败");
                                promise.reject(FenrofenErrorCode.GET_SETTING_PARAMS_FAILED, "获取设备设置相关数据失败");
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.i(TAG, "获取数据失败:" + msg);
                            promise.reject(FenrofenErrorCode.GET_SETTING_PARAMS_FAILED, "获取设备设置相关数据失败");
                        }
                    });

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    promise.reject(FenrofenErrorCode.GET_SETTING_PARAMS_FAILED, "获取设备设置相关数据失败");
                }
            }

            @Override
            public void PPFailureError(String response) {
                Log.i(TAG, "PPFailureError DeviceSettingParams:" + response);
                promise.reject(FenrofenErrorCode.GET_SETTING_PARAMS_FAILED, "获取设备设置相关数据失败");
            }
        });
    }

    /**
     * Ensures a fresh connection to this sn's device before reading settings. If the player is
     * already logged in, it disconnects first and then reconnects. The flag array is shared with
     * the connect callbacks so that a late failure cannot reject a promise that is already in use.
     */
    public void getDeviceSettingParams(final String sn, final Promise promise) {
        Log.i(TAG, "getDeviceSettingParams");
        final boolean[] hasCallBack = {false};
        if (null != mCameraPlayer && mCameraPlayer.IsLogined()) {
            Log.i(TAG, "有IPC链接直接调用方法");
            mCameraPlayer.disconnectIPC(new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String response) {
                    Log.i(TAG, "断开链接成功,重新获取");
                    connectAndGetSetting(sn, promise, hasCallBack);
                }

                @Override
                public void PPFailureError(String s) {
                    Log.i(TAG, "断开链接失败");
                    promise.reject(FenrofenErrorCode.GET_SETTING_PARAMS_FAILED, "获取设备设置相关数据失败");
                }
            });
        } else {
            Log.i(TAG, "没有IPC链接需要先创建链接");
            connectAndGetSetting(sn, promise, hasCallBack);
        }
    }

    /**
     * Connects using the shared instance's connection string for the cached device. On success it
     * marks the flag and reads the settings. A failure before any success rejects with the numeric
     * code from the response JSON, defaulting to 0, or with "0000" when the response is not JSON.
     */
    private void connectAndGetSetting(final String sn, final Promise promise, final boolean[] hasCallBack) {
        mCameraPlayer.connectIPC2(FenrofenCameraMethod.getInstance(mContext).getCameraString(checkIsCurrentCamera(sn)), new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String response) {
                Log.i(TAG, "获取设备设置时IPC链接成功:" + response);
                hasCallBack[0] = true;
                getSettingParams(sn, promise);
            }

            @Override
            public void PPFailureError(String response) {
                Log.i(TAG, "获取设备设置时IPC链接失败:" + response);
                if (!hasCallBack[0]) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code", 0);
                        promise.reject(String.valueOf(code), "操作失败");
                    } catch (JSONException e) {
                        HLog.e(TAG, e.getMessage());
                        promise.reject("0000", "操作失败");
                    }
                }
            }
        });
    }

    /**
     * 设置布防
     *
     * @param enable
     * @param sn
     */
    public void setDeviceDefence(boolean enable, String sn, final Promise promise) {
        // enable maps to closePush 0 and disable maps to 1. The promise resolves with an empty
        // string.
        FenrofenUser.getInstance().closeDeviceAlarmPush(sn, enable ? 0 : 1, this, new IPushStatusCallback() {
            @Override
            public void onSuccess(int closePush) {
                Log.i(TAG, "设置报警消息成功:" + closePush);
                promise.resolve("");
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "设置报警消息失败:" + msg);
                promise.reject("1234", "设置报警消息失败");
            }
        });
    }

    /**
     * Reuses the token saved by the last createQRCode. It is null if no QR code has been created
     * yet.
     */
    public void startSearchQrDevice(SearchCameraCallBack callback) {
        searchCameraUtils = SearchCameraUtils.getInstance();
        searchCameraUtils.setQRSearchParams(mQRCodeToken, -1, callback);
    }

    /**
     * Device type ID 4 becomes SDK type 2. Every other ID becomes 1. Example: an ID of 1 or 5
     * gives 1.
     */
    private int getDeviceType(CameraInfo cameraInfo) {
        return 4 == cameraInfo.getDevTypeID() ? 2 : 1;
    }

    /**
     * Rejects with "100010" when the sn is not in the cache. Otherwise it removes the device by ID
     * and type, and a removal error is appended to the message.
     */
    public void deleteFenrofenDevice(String sn, final Promise promise) {
        CameraInfo cameraInfo = checkIsCurrentCamera(sn);
        if (cameraInfo == null) {
            promise.reject("100010", "删除觅睿失败");
            return;
        }
        int deviceType = getDeviceType(cameraInfo);
        Log.i(TAG, "cameraInfo ID:" + cameraInfo.getDeviceID() + ", deviceType:" + deviceType + " ,是否登录:" + FenrofenUser.getInstance().isLogin());
        FenrofenUser.getInstance().removeDevice(cameraInfo.getDeviceID(), deviceType, this, new IResultCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "原生删除设备成功！");
                promise.resolve("删除觅睿设备成功");
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "原生删除设备失败！");
                promise.reject("0000", "删除觅睿设备失败" + ":" + code + " ,s:" + msg);
            }
        });
    }

    /**
     * Sends {"action":"POST","deviceurl":...,"bell":{"pir":{"enable":0|1,"level":n}}} through the
     * IPC command channel. It connects first when FenrofenCameraPlay reports no usable connection.
     * The flag ensures only the first connect callback acts on the promise.
     */
    public void setBellPirStatus(String sn, boolean isOpen, final int level, final Promise promise) {
        Log.i(TAG, "setBellPirStatus");
        final boolean[] hasCallBack = {false};
        final BaseJSONObject json = new BaseJSONObject();
        BaseJSONObject value = new BaseJSONObject();
        BaseJSONObject pir = new BaseJSONObject();
        pir.put("enable", isOpen ? 1 : 0);
        pir.put("level", level);
        value.put("pir", pir);
        json.put("action", "POST");
        json.put("deviceurl", "http://127.0.0.1/devices/settings");
        json.put("bell", value);
        // Connection state is checked on FenrofenCameraPlay, while setBell sends through the
        // player this instance captured at construction.
        if (FenrofenCameraPlay.getInstance().checkIPC2()) {
            Log.i(TAG, "IPC链接畅通,直接链接");
            setBell(json.toString(), promise);
        } else {
            Log.i(TAG, "IPC链接不畅通创建IPC");
            FenrofenCameraPlay.getInstance().connectIPC2(FenrofenCameraMethod.getInstance(mContext).getCameraString(checkIsCurrentCamera(sn)), new CameraPlayConnectInterface() {
                @Override
                public void connectIPCSuccess() {
                    if (!hasCallBack[0]) {
                        setBell(json.toString(), promise);
                        hasCallBack[0] = true;
                    }
                }

                @Override
                public void connectIPCFailed() {
                    if (!hasCallBack[0]) {
                        promise.reject(FenrofenErrorCode.SET_BELL_PIR_FAILED, "connect IPC failed");
                        hasCallBack[0] = true;
                    }
                }
            });
        }
    }

    public void closeBatteryUnlock(String sn, final Promise promise) {
        final boolean[] hasCallBack = {false};
        // This method checks login state on the captured player itself, unlike setBellPirStatus.
        // The flag allows only the first connect callback to settle the promise.
        if (mCameraPlayer.IsLogined()) {
            Log.i(TAG, "IPC链接畅通,直接调用设置电池锁");
            setBatteryUnlock(promise);
        } else {
            Log.i(TAG, "IPC链接断开,重新创建链接后在设置电池锁");
            FenrofenCameraPlay.getInstance().connectIPC2(FenrofenCameraMethod.getInstance(mContext).getCameraString(checkIsCurrentCamera(sn)), new CameraPlayConnectInterface() {
                @Override
                public void connectIPCSuccess() {
                    Log.i(TAG, "创建连接成功");
                    if (!hasCallBack[0]) {
                        hasCallBack[0] = true;
                        setBatteryUnlock(promise);
                    }
                }

                @Override
                public void connectIPCFailed() {
                    Log.i(TAG, "创建链接失败");
                    if (!hasCallBack[0]) {
                        hasCallBack[0] = true;
                        promise.reject(FenrofenErrorCode.SET_BATTERYUNLOCK_FAILED, "关闭电池锁失败1");
                    }
                }
            });
        }
    }

    private void setBatteryUnlock(final Promise promise) {
        mCameraPlayer.setBatteryUnlock(new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String response) {
                promise.resolve("关闭电池锁成功");
            }

            @Override
            public void PPFailureError(String response) {
                promise.reject(FenrofenErrorCode.SET_BATTERYUNLOCK_FAILED, "关闭电池锁失败2");
            }
        });
    }

    /**
     * Resolves with the device's raw response. On failure the reject message is the response text
     * itself.
     */
    public void setBell(String json, final Promise promise) {
        mCameraPlayer.commondeviceparams2(json, new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String response) {
                Log.i(TAG, "设置门铃移动侦测成功:" + response);
                promise.resolve(response);
            }

            @Override
            public void PPFailureError(String response) {
                Log.i(TAG, "设置门铃移动侦测失败:" + response);
                promise.reject(FenrofenErrorCode.SET_BELL_PIR_FAILED, response);
            }
        });
    }

    /**
     * 设置设备移动检测
     *
     * @param enable
     * @param level   1、2、3 分别对应灵敏度 6、4、2
     * @param promise
     */
    public void setCameraPirStatus(boolean enable, int level, int alarmType, final Promise promise) {
        HLog.i(TAG, "enable:" + enable + " ,alarmType:" + alarmType + " ,sensitivity:" + level);
        BaseJSONObject value = new BaseJSONObject();
        int pirLevel = 6;
        switch (level) {
            case 1:
                pirLevel = 6;
                break;
            case 2:
                pirLevel = 4;
                break;
            case 3:
                pirLevel = 2;
                break;
        }
        value.put("enable", enable ? 1 : 0);
        value.put("alarmtype", alarmType);
        value.put("sensitivity", pirLevel);
        HLog.i(TAG, "发送摄像头移动侦测数据:" + value);
        mCameraPlayer.setdeviceparams(1, value.toString(), new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String response) {
                Log.i(TAG, "native设置摄像头移动侦测成功:" + response);
                promise.resolve(response);
            }

            @Override
            public void PPFailureError(String response) {
                Log.i(TAG, "native设置设摄像头移动侦测失败:" + response);
                promise.reject("00000", "设置摄像头移动检测失败");
            }
        });
    }

    /**
     * Rejects with CAMERA_IS_EMPTY when the sn is not cached. Otherwise it renames by device ID,
     * with type 2 for doorbells and 1 for others, and resolves null. SDK errors reject with their
     * own code and message.
     */
    public void changedName(String sn, String nickName, final Promise promise) {
        final CameraInfo cameraInfo = checkIsCurrentCamera(sn);
        if (cameraInfo == null) {
            promise.reject(FenrofenErrorCode.CAMERA_IS_EMPTY, "FenrofenCamera is null");
            return;
        }
        int deviceType = getDeviceType(cameraInfo);
        FenrofenUser.getInstance().renameDeviceNickname(cameraInfo.getDeviceID(), deviceType, nickName, this, new IResultCallback() {
            @Override
            public void onSuccess() {
                HLog.i(TAG, "修改设备名称成功");
                promise.resolve(null);
            }

            @Override
            public void onError(int code, String msg) {
                HLog.i(TAG, "修改设备名称失败:" + msg + " ,i:" + code);
                promise.reject(String.valueOf(code), msg);
            }
        });
    }

    /**
     * Runs the callback's success directly when a connection exists, or connects first and
     * forwards the result. It checks only that some connection exists, not which device it belongs
     * to.
     */
    private void checkConnectIPC(String sn, final CameraPlayConnectInterface callback) {
        if (!FenrofenCameraPlay.getInstance().checkIPC2()) {
            FenrofenCameraPlay.getInstance().connectIPC2(FenrofenCameraMethod.getInstance(mContext).getCameraString(checkIsCurrentCamera(sn)), new CameraPlayConnectInterface() {
                @Override
                public void connectIPCSuccess() {
                    callback.connectIPCSuccess();
                }

                @Override
                public void connectIPCFailed() {
                    callback.connectIPCFailed();
                }
            });

        } else {
            callback.connectIPCSuccess();
        }
    }

    public void getMirrorStatus(String sn, Promise promise) {
        checkConnectIPC(sn, new CameraPlayConnectInterface() {
            @Override
            public void connectIPCSuccess() {

            }

            @Override
            public void connectIPCFailed() {
                promise.reject("-2", "cant connect ipc");
            }
        });
    }

    /**
     * Writes {"mirror":1} or {"mirror":0} to parameter group 0 once connected. That is the group
     * getSettingParams reads isMirror from. Player failures reject with "-1", and connect failures
     * reject with "-2".
     */
    public void setMirrorStatus(String sn, boolean enable, final Promise promise) {
        Map<String, Integer> data = new HashMap<>();
        data.put("mirror", enable ? 1 : 0);
        checkConnectIPC(sn, new CameraPlayConnectInterface() {
            @Override
            public void connectIPCSuccess() {
                mCameraPlayer.setdeviceparams(0, new JSONObject(data).toString(), new CameraPlayerListener() {
                    @Override
                    public void PPSuccessHandler(String s) {
                        promise.resolve(s);
                    }

                    @Override
                    public void PPFailureError(String s) {
                        promise.reject("-1", s);
                    }
                });
            }

            @Override
            public void connectIPCFailed() {
                promise.reject("-2", "cant connect ipc");
            }
        });
    }

    /**
     * Refreshes the cache to cameras followed by bells, without a promise. Errors are only logged,
     * and the old list remains.
     */
    private void getTempDeviceList() {
        FenrofenUser.getInstance().getDevList(mContext, new IDevListCallback() {
            @Override
            public void onSuccess(FenrofenDevice fenrofenDevice) {
                Log.i(TAG, "获取觅睿摄像头列表成功:" + fenrofenDevice);
                camerainfos.clear();
                camerainfos = fenrofenDevice.getIpcs();
                camerainfos.addAll(fenrofenDevice.getBells());
            }

            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "11获取觅睿摄像头列表失败 i:" + code + " ,s:" + msg);
            }
        });
    }
}
