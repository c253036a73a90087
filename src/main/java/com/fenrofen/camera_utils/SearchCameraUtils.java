package com.fenrofen.camera_utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galrenex.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fenrofen.sdk.bean.CameraInfo;
import com.ppstrong.ppsplayer.CameraPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches for cameras with the shared player: on the LAN once the Wi-Fi details and the token are
 * set (setWifiInfo, setToken, start), or for the cameras that joined with a pairing QR code's token
 * (setQRSearchParams). It asks once a second until the search time is up or stopSearchIPC. Each
 * camera found is kept in MainApplication.cameraInfoMap by sn, for addCamera, and whenever a camera
 * is new or its add status changed the callback gets all the cameras of that answer.
 */
public class SearchCameraUtils {
    private static final String TAG = "SearchCameraUtils";
    private static final long SEARCH_INTERVAL = 1000;
    private static SearchCameraUtils instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> mFound = new HashMap<>(); //sn -> 上次回调的addStatus
    private String mSsid;
    private String mPwd;
    private String mToken;
    private int mWifiMode;
    private int mMode;
    private int mSearchTime = 35; //秒
    private long mEndTime;
    private boolean mQRSearch;
    private SearchCameraCallBack mCallBack;

    public static synchronized SearchCameraUtils getInstance() {
        if (instance == null) {
            instance = new SearchCameraUtils();
        }
        return instance;
    }

    /**
     * @param searchTime 查找时长, 秒
     * @param clearFound 清除上次查找到的设备, so they are reported again
     */
    public void setWifiInfo(String ssid, String pwd, int wifiMode, int searchTime, boolean clearFound, SearchCameraCallBack callBack) {
        mSsid = ssid;
        mPwd = pwd;
        mWifiMode = wifiMode;
        mSearchTime = searchTime;
        mCallBack = callBack;
        if (clearFound) {
            mFound.clear();
        }
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void start(int mode) {
        mMode = mode;
        mQRSearch = false;
        startSearch();
    }

    /**
     * 查找扫描二维码后加入的设备
     */
    public void setQRSearchParams(String token, int mode, SearchCameraCallBack callBack) {
        mToken = token;
        mMode = mode;
        mCallBack = callBack;
        mQRSearch = true;
        mFound.clear();
        startSearch();
    }

    public void stopSearchIPC(Promise promise) {
        mHandler.removeCallbacks(mSearch);
        Log.i(TAG, "停止查找设备");
        promise.resolve("停止查找设备成功");
    }

    private void startSearch() {
        mHandler.removeCallbacks(mSearch);
        mEndTime = SystemClock.uptimeMillis() + mSearchTime * 1000L;
        mHandler.post(mSearch);
    }

    private final Runnable mSearch = new Runnable() {
        @Override
        public void run() {
            CameraPlayer player = FenrofenCameraPlay.getInstance().mCameraPlayer;
            report(mQRSearch ? player.searchQRDevice(mToken) : player.searchIPC(mSsid, mPwd, mWifiMode, mMode, mToken));
            if (SystemClock.uptimeMillis() < mEndTime) {
                mHandler.postDelayed(this, SEARCH_INTERVAL);
            } else {
                Log.i(TAG, "查找设备结束");
            }
        }
    };

    private void report(List<CameraInfo> cameras) {
        boolean changed = false;
        WritableArray array = Arguments.createArray();
        for (CameraInfo info : cameras) {
            MainApplication.getInstance().cameraInfoMap.put(info.getSnNum(), info);
            Integer lastStatus = mFound.put(info.getSnNum(), info.getAddStatus());
            changed |= lastStatus == null || lastStatus != info.getAddStatus();
            WritableMap map = Arguments.createMap();
            map.putString("sn", info.getSnNum());
            map.putString("uuid", info.getDeviceUUID());
            map.putString("nickname", info.getDeviceName());
            map.putInt("addStatus", info.getAddStatus());
            map.putBoolean("isBell", 4 == info.getDevTypeID());
            array.pushMap(map);
        }
        if (changed && mCallBack != null) {
            Log.i(TAG, "查找到设备:" + array);
            mCallBack.getCameraInfoList(array);
        }
    }
}
