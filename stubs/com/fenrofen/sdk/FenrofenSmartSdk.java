// Stand-in for the camera cloud SDK's entry (a cloud service and its cameras, not rebuilt): init
// keeps the app's keys and the cloud's address; devices holds the cameras that exist (those
// switched on are online). A camera that read a pairing QR code joins with the code's token and
// is bound to the account that token belongs to; a camera records its alarms here.
package com.fenrofen.sdk;

import android.content.Context;

import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FenrofenSmartSdk {
    public static String apiServer;
    static String appKey;
    static String appSecret;
    public static final List<CameraInfo> devices = new CopyOnWriteArrayList<>();
    private static long lastId = 1000;

    public static void init(Context context, String key, String secret, String server) {
        appKey = key;
        appSecret = secret;
        apiServer = server;
    }

    public static void pairWithQrCode(CameraInfo camera, String token) {
        camera.qrToken = token;
        if (!devices.contains(camera)) {
            devices.add(camera);
        }
        FenrofenUser user = FenrofenUser.getInstance();
        if (user.isLogin() && token.equals(user.mToken)) {
            user.bind(camera);
        }
    }

    public static void recordAlarm(CameraInfo camera, String createDate, String imgUrl) {
        camera.alarms.add(new DeviceAlarmMessage(++lastId, createDate, imgUrl));
    }

    static String nextId() {
        return String.valueOf(++lastId);
    }
}
