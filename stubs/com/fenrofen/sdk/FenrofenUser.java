// Stand-in for the camera cloud SDK's account API (a cloud service, not rebuilt); it keeps what it
// is given. A login opens a session for the uid given (the token lasts two hours; then calls answer
// 1023, and -1 before any login). The device list holds the cameras bound to the account (by
// addDevice or a pairing code's token); rename, remove and the alarm push switch change them; the
// alarms are those recorded for the camera. Answers come at once, on the caller's thread.
package com.fenrofen.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenrofen.sdk.bean.CameraInfo;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FenrofenUser {
    private static final long TOKEN_MILLIS = 2 * 60 * 60 * 1000;
    private static FenrofenUser sInstance;
    private UserInfo mUser;
    private String mUid;
    String mToken;
    private long mExpiresAt;

    public static synchronized FenrofenUser getInstance() {
        if (sInstance == null) {
            sInstance = new FenrofenUser();
        }
        return sInstance;
    }

    public void loginWithUid(String countryCode, String phone, String uid, Object tag, ILoginCallback callback) {
        if (TextUtils.isEmpty(FenrofenSmartSdk.appKey) || TextUtils.isEmpty(FenrofenSmartSdk.appSecret)) {
            callback.onError(-2, "sdk not initialised");
        } else if (TextUtils.isEmpty(uid)) {
            callback.onError(1001, "uid is empty");
        } else {
            mUid = uid;
            mUser = new UserInfo(uid, countryCode + phone, uid);
            mToken = UUID.randomUUID().toString().replace("-", "");
            mExpiresAt = SystemClock.elapsedRealtime() + TOKEN_MILLIS;
            callback.onSuccess(mUser);
        }
    }

    public void logout(Object tag, IResultCallback callback) {
        mUser = null;
        mToken = null;
        callback.onSuccess();
    }

    public boolean isLogin() {
        return session() == 0;
    }

    public UserInfo getUserInfo() {
        return mUser;
    }

    public void getToken(int type, Object tag, IGetTokenCallback callback) {
        int code = session();
        if (code != 0) {
            callback.onError(code, error(code));
        } else {
            callback.onSuccess(mToken, (int) ((mExpiresAt - SystemClock.elapsedRealtime()) / 1000));
        }
    }

    public void getDevList(Object tag, IDevListCallback callback) {
        int code = session();
        if (code != 0) {
            callback.onError(code, error(code));
            return;
        }
        List<CameraInfo> ipcs = new ArrayList<>();
        List<CameraInfo> bells = new ArrayList<>();
        for (CameraInfo info : FenrofenSmartSdk.devices) {
            if (mUid.equals(info.owner)) {
                (info.getDevTypeID() == 4 ? bells : ipcs).add(info);
            }
        }
        callback.onSuccess(new FenrofenDevice(ipcs, bells));
    }

    /** Draws the pairing code: a QR code of the Wi-Fi details and token, as UTF-8 JSON ("s", "p", "t"). */
    public void createQR(String ssid, String pwd, String token, Object tag, ICreateQRCallback callback) {
        String text = "{\"s\":" + JSONObject.quote(ssid) + ",\"p\":" + JSONObject.quote(pwd) + ",\"t\":" + JSONObject.quote(token) + "}";
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        Bitmap bitmap = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        callback.onSuccess(bitmap);
    }

    public void addDevice(CameraInfo info, int type, Object tag, IAddDeviceCallback callback) {
        int code = session();
        if (code != 0) {
            callback.onError(code, error(code));
        } else if (!info.online || !FenrofenSmartSdk.devices.contains(info)) {
            callback.onError(1010, "camera offline");
        } else if (info.getAddStatus() == 2) {
            callback.onError(1011, "camera bound to another account");
        } else {
            bind(info);
            callback.onSuccess(info.getDeviceName());
        }
    }

    public void removeDevice(String deviceID, int deviceType, Object tag, IResultCallback callback) {
        int code = lookup(deviceID);
        if (code != 0) {
            callback.onError(code, error(code));
            return;
        }
        CameraInfo info = owned(deviceID);
        info.owner = null;
        info.qrToken = null;
        callback.onSuccess();
    }

    public void renameDeviceNickname(String deviceID, int deviceType, String nickName, Object tag, IResultCallback callback) {
        int code = lookup(deviceID);
        if (code != 0) {
            callback.onError(code, error(code));
            return;
        }
        owned(deviceID).setDeviceName(nickName);
        callback.onSuccess();
    }

    public void remoteWakeUp(String deviceID, Object tag, IResultCallback callback) {
        int code = lookup(deviceID);
        if (code != 0) {
            callback.onError(code, error(code));
        } else if (!owned(deviceID).online) {
            callback.onError(1010, "camera offline");
        } else {
            callback.onSuccess();
        }
    }

    public void closeDeviceAlarmPush(String deviceID, int closePush, Object tag, IPushStatusCallback callback) {
        int code = lookup(deviceID);
        if (code != 0) {
            callback.onError(code, error(code));
            return;
        }
        owned(deviceID).setClosePush(closePush);
        callback.onSuccess(closePush);
    }

    public void getAlarmMessagesForDev(long deviceID, Object tag, IGetAlarmMessagesCallback callback) {
        int code = lookup(String.valueOf(deviceID));
        if (code != 0) {
            callback.onError(code, error(code));
            return;
        }
        CameraInfo info = owned(String.valueOf(deviceID));
        callback.onSuccess(new ArrayList<>(info.alarms), info, false);
    }

    void bind(CameraInfo info) {
        info.owner = mUid;
        if (info.getDeviceID() == null) {
            info.setDeviceID(FenrofenSmartSdk.nextId());
        }
    }

    /** 0 while the session holds, else its error code. */
    private int session() {
        if (mUser == null) {
            return -1;
        }
        return SystemClock.elapsedRealtime() < mExpiresAt ? 0 : 1023;
    }

    /** 0 when the session holds and the account has the camera, else the error code. */
    private int lookup(String deviceID) {
        int code = session();
        return code == 0 && owned(deviceID) == null ? 1012 : code;
    }

    private static String error(int code) {
        return code == -1 ? "not logged in" : code == 1023 ? "token expired" : "no such camera";
    }

    private CameraInfo owned(String deviceID) {
        for (CameraInfo info : FenrofenSmartSdk.devices) {
            if (deviceID.equals(info.getDeviceID()) && mUid.equals(info.owner)) {
                return info;
            }
        }
        return null;
    }
}
