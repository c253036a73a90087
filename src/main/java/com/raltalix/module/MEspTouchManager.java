/*
 * Drives ESP touch Wi-Fi provisioning for JavaScript. getWiFiInfo reports the phone's current SSID
 * and BSSID; startEspTouchWithSsid stops any running job and starts an EspTaskManager thread that
 * shifts the password bytes, runs an EsptouchTask and reports the found device's address through
 * the callback. stopEspTouch cancels the job. The mEspTaskManager field holds at most one job, and
 * the thread checks a volatile stopped flag between steps so a cancelled job skips reporting.
 * Every callback invocation in run passes 0 first; a null second argument means no device was
 * found or an error occurred.
 */
package com.raltalix.module;

import android.content.Context;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.net.InetAddress;

@ReactModule(name = MEspTouchManager.MODULE_NAME)
public class MEspTouchManager extends ReactContextBaseJavaModule {
    private String TAG = this.getClass().getSimpleName();
    public static final String MODULE_NAME = "MEspTouchManager";

    /**
     * Created once in the constructor and used by getWiFiInfo to read the connected network.
     */
    private EspWifiAdminSimple espWifiAdminSimple = null;
    /**
     * The current provisioning job, or null; startEspTouchWithSsid replaces it and stopEspTouch
     * clears it.
     */
    private EspTaskManager mEspTaskManager = null;


    public class EspTaskManager extends Thread {

        private Context context = null;
        /**
         * Volatile because stopTask can be called from the bridge thread while run reads the flag
         * on this thread.
         */
        private volatile boolean stopped = false;

        private String ssid = null;
        private String password = null;
        private String bssid = null;
        private Callback callback = null;
        private EsptouchTask mEsptouchTask = null;

        public EspTaskManager(Context con, String ssid, String bssid, String password, Callback callback) {
            this.context = con;
            this.ssid = ssid;
            this.bssid = bssid;
            this.password = password;
            this.callback = callback;
        }

        /**
         * 停任务
         */
        public void stopTask() {
            // run checks this flag between its steps, so once it is set, any check reached
            // afterwards returns without invoking the callback.
            stopped = true;
            if (mEsptouchTask != null) {
                if (!mEsptouchTask.isCancelled()) {
                    // Interrupt is sent only to a task not already cancelled, and the reference is
                    // dropped so a second stopTask only sets the flag again.
                    mEsptouchTask.interrupt();
                    mEsptouchTask = null;
                }
            }
        }

        public void run() {
            Log.i(TAG, "home wifi info:  ssid:" + this.ssid + " ,bssid:" + this.bssid);

            // A missing context, callback or password ends the thread without invoking the
            // callback, so JavaScript gets no answer in those cases.
            if (context == null || callback == null) {
                return;
            }
            if (password == null) {
                return;
            }
            if (stopped) {
                return;
            }
            // Obfuscate the password bytes: +7 at even positions, +2 at odd positions
            byte[] pwd = password.getBytes();
            // Each shifted value is masked to 8 bits before being stored back: the string "ab"
            // (97, 98) becomes 104 and 100, and a byte of 250 at an even index wraps from 257 to
            // 1.
            int[] mpwd = new int[pwd.length];
            for (int i = 0; i < pwd.length; i++) {
                if (stopped) {
                    return;
                }
                if (i % 2 == 0) {
                    mpwd[i] = pwd[i] + 7;
                } else {
                    mpwd[i] = pwd[i] + 2;
                }
                pwd[i] = (byte) ((mpwd[i]) & 0xff);
            }

            try {
                // The task is also stored in mEsptouchTask so stopTask can interrupt it while
                // executeForResult is running.
                EsptouchTask esptouchTask = mEsptouchTask = new EsptouchTask(ssid, bssid, pwd,
                        true, context);
                if (stopped) {
                    return;
                }

                Log.i(TAG, "开始查找esptouch设备");
                IEsptouchResult result = esptouchTask.executeForResult();
                if (stopped) {
                    return;
                }
                Log.i(TAG, "查找esptouch 结束");


                // No result and a result without an address both report 0 with null, then stopTask
                // marks this job stopped.
                if (result == null) {
                    Log.i(TAG, "未查找到esptouch设备");
                    callback.invoke(0, null);
                    stopTask();
                    return;
                }
                InetAddress inetAddress = result.getInetAddress();
                if (inetAddress == null) {

                    Log.i(TAG, "找到esptouch设备,但是result.getInetAddress()==null");
                    callback.invoke(0, null);
                    stopTask();
                    return;
                }
                String deviceIp = inetAddress.getHostAddress();
                Log.i(TAG, "找到esptouch设备 inetAddress.getHostAddress()===" + deviceIp);
                WritableMap map = Arguments.createMap();
                map.putString("inetAddress", deviceIp);
                if (stopped) {
                    return;
                }
                // On success the callback receives a map with the device's address string under
                // "inetAddress".
                callback.invoke(0, map);
            } catch (Exception e) {
                Log.i(TAG, "查找esptouch 异常");
                Log.e(TAG, Log.getStackTraceString(e));
                // An exception reports null only when the job was not stopped, matching the other
                // exits.
                if (!stopped) {
                    callback.invoke(0, null);
                }
            }
        }
    }

    public MEspTouchManager(ReactApplicationContext context) {
        super(context);
        espWifiAdminSimple = new EspWifiAdminSimple(context);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void getWiFiInfo(Callback callback) {
        Log.i(TAG, "getWiFiInfo(final Callback callback)");
        // The empty strings remain if the helper throws, so the callback still receives both keys.
        String ssid = "";
        String bssid = "";
        if (espWifiAdminSimple != null) {
            try {
                ssid = espWifiAdminSimple.getWifiConnectedSsid();
                bssid = espWifiAdminSimple.getWifiConnectedBssid();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            WritableMap map = Arguments.createMap();
            map.putString("ssid", ssid);
            map.putString("bssid", bssid);
            callback.invoke(0, map);
        }
    }

    @ReactMethod
    public void stopEspTouch(Callback callback) {

        Log.i(TAG, "stopEspTouch(final Callback callback)");
        if (mEspTaskManager != null) {
            mEspTaskManager.stopTask();
            // Clearing the field lets startEspTouchWithSsid create a fresh job; the stopped thread
            // is not waited for and ends on its own.
            mEspTaskManager = null;
        }
        if (callback != null) {
            // Invoked with no arguments, only to signal that stopping is done.
            callback.invoke();
        }
    }


    @ReactMethod
    public void startEspTouchWithSsid(final String ssid, final String password, final String bssid, final Callback callback) {

        Log.i(TAG, "startEspTouchWithSsid(final String ssid,final String password,final String bssid,final Callback callback)");
        // Stopping with a null callback cancels any earlier job silently, so its later flag checks
        // skip reporting to the old callback.
        stopEspTouch(null);
        // Arguments go in the constructor's order ssid, bssid, password, which differs from this
        // method's own parameter order.
        mEspTaskManager = new EspTaskManager(this.getReactApplicationContext(), ssid, bssid, password, callback);
        mEspTaskManager.start();
    }
}
