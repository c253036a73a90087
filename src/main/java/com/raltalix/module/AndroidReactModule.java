/*
 * A React Native native module that lets JavaScript show toasts, check and request runtime
 * permissions, location services and Bluetooth, inspect and join Wi-Fi networks, look for an
 * installed package and gzip files. Permission, settings and Bluetooth requests hand their
 * JavaScript callback to a field or setter on MainActivity and then start a system dialog or
 * settings screen, so the activity delivers the answer later; when the answer is already known,
 * the callback runs at once. Wi-Fi joins run on new threads: connectAssignWifiStatus scans, builds
 * a configuration with getWifiConfiguration, reuses or adds a saved network at top priority, then
 * polls checkConnectWifi. ApModeTask loops for up to 60 rounds, about a second apart, looking for
 * a device access point whose SSID passes isIteadDevice. The module holds at most one ApModeTask
 * in apModeTask, and startApModeTask stops any earlier task first.
 */
package com.raltalix.module;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blePair.controller.OpenBluetoothCallback;
import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.util.LogUtil;

import common.PreferencesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Registered under MODULE_NAME, the same string getName returns, which is the name JavaScript uses
 * to reach these methods.
 */
@ReactModule(name = AndroidReactModule.MODULE_NAME)
public class AndroidReactModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "AndroidReactModule";

    private ReactApplicationContext reactContext;

    /**
     * The one running access-point task, or null; startApModeTask replaces it and stopApModeTask
     * clears it.
     */
    private ApModeTask apModeTask = null;

    private String TAG = getClass().getSimpleName();

    public AndroidReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Short的Toast提示
     */
    @ReactMethod
    public void showToastShort(String text) {
        Log.i(TAG, "  showToastShort(String text)");
        // A toast needs an activity. With no current activity the call returns quietly, and
        // JavaScript gets no result either way.
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            return;
        }
        Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Long的Toast提示
     */
    @ReactMethod
    public void showToastLong(String text) {
        Log.i(TAG, "  showToastShort(String text)");
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            return;
        }
        // Same as showToastShort except for the longer display duration.
        Toast.makeText(mainActivity, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 是否有位置权限
     */
    @ReactMethod
    public boolean hasLocationPermission(Callback callback) {
        // Reports through the callback, if one is given, and also returns the flag so that Java
        // callers such as getLocationPermission can pass null and just read the return value. With
        // no current activity it returns false without invoking the callback.
        Log.i(TAG, "hasLocationPermission(Callback callback)");
        boolean hasLocationPermission = false;
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return hasLocationPermission;
        }

        // Only the coarse location permission is checked; a granted fine location permission alone
        // does not make this true.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        }

        Log.i(TAG, "has location permission:" + hasLocationPermission);
        if (callback != null) {
            callback.invoke(hasLocationPermission);
        }
        return hasLocationPermission;
    }

    @ReactMethod
    public void getLocationPermission(Callback mLocationPermissionCallback) {
        Log.i(TAG, "getLocationPermission(Callback callback)");
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            return;
        }
        // The callback is parked on the activity before either branch, because both branches end
        // in MainActivity.onRequestPermissionsResult, which is expected to pick it up.
        mainActivity.mLocationPermissionCallback = mLocationPermissionCallback;
        String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // When the permission is already granted, no system dialog is shown. The activity's result
        // handler is called directly with a GRANTED result, so JavaScript sees the same callback
        // path as after a real grant.
        if (hasLocationPermission(null)) {
            mainActivity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION_PERMISSION, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            ActivityCompat.requestPermissions(mainActivity, permissions, MainActivity.REQUEST_LOCATION_PERMISSION);
        }
    }

    @ReactMethod
    public void getLocationService(Callback mLocationServiceCallback) {
        Log.i(TAG, "getLocationService(Callback callback)");
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            return;
        }
        // When location is already on, the callback gets true at once. Otherwise it is stored on
        // the activity, and the settings screen's result, under REQUEST_LOCATION_SERVICE, is left
        // to the activity to report.
        if (hasLocationService(null)) {
            if (mLocationServiceCallback != null) {
                mLocationServiceCallback.invoke(true);
            }
        } else {
            mainActivity.mLocationServiceCallback = mLocationServiceCallback;
            Log.i(TAG, "go to location service setting");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_LOCATION_SERVICE);
        }
    }

    @ReactMethod
    public boolean hasLocationService(Callback callback) {
        Log.i(TAG, "hasLocationService(Callback callback)");
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            Log.i(TAG, "activity == null");
            return false;
        }

        // The LocationManager is taken from the current activity, so with no activity this returns
        // false and the callback, if given, is not invoked.
        LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.i(TAG, "locationManager == null");
            return false;
        }

        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // It starts as true and can only be cleared from API 23 (M) on, when both GPS and network
        // providers are off. On older API levels, any device with a LocationManager reports true.
        boolean hasLocationService = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
                hasLocationService = false;
            }
        }
        Log.i(TAG, "has location service:" + hasLocationService);
        if (callback != null) {
            callback.invoke(hasLocationService);
        }
        return hasLocationService;
    }

    @ReactMethod
    public void openBlueTooth(final Callback callback) {
        LogUtil.log(TAG, "openBlueTooth");
        // Uses the device's default adapter. A device with no Bluetooth hardware has none, and the
        // callback gets false.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.log(TAG, "bluetoothAdapter is null");
            if (callback != null) {
                callback.invoke(false);
            }
            return;
        }

        if (bluetoothAdapter.isEnabled()) {
            LogUtil.log(TAG, "bluetoothAdapter is enabled");
            if (callback != null) {
                callback.invoke(true);
            }
            return;
        } else {
            // The activity comes from the application object's mMainActivity field rather than
            // getCurrentActivity, so a request still works while JavaScript has no current
            // activity, as long as that field is set.
            final MainActivity mainActivity = MainApplication.getInstance().mMainActivity;
            if (mainActivity == null) {
                LogUtil.log(TAG, "mainActivity is null");
                if (callback != null) {
                    callback.invoke(false);
                }
                return;
            }
            // A one-shot listener: when the enable-Bluetooth dialog returns, it reads the
            // adapter's actual state instead of the dialog's result code, reports true or false,
            // then unregisters itself so a later request cannot fire this callback again.
            mainActivity.setOpenBluetoothCallback(new OpenBluetoothCallback() {
                @Override
                public void onResult() {
                    super.onResult();
                    if (bluetoothAdapter.isEnabled()) {
                        LogUtil.log(TAG, "bluetoothAdapter has enabled");
                        if (callback != null) {
                            callback.invoke(true);
                        }
                    } else {
                        LogUtil.log(TAG, "bluetoothAdapter has not enabled");
                        if (callback != null) {
                            callback.invoke(false);
                        }
                    }
                    mainActivity.setOpenBluetoothCallback(null);
                }
            });
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mainActivity.startActivityForResult(enableBtIntent, MainActivity.REQUEST_OPEN_BLUETOOTH);
        }
    }

    @ReactMethod
    public void switchWifi(Callback mSwitchWiFiCallback) {
        Log.i(TAG, "getLocationService(Callback callback)");
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            return;
        }
        // Stored on the activity so the REQUEST_SWITCH_WIFI result can be reported when the user
        // comes back from settings.
        mainActivity.mSwitchWiFiCallback = mSwitchWiFiCallback;
        // Above API 10 (GINGERBREAD_MR1) the general settings screen opens; on older versions the
        // wireless settings screen opens instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_SWITCH_WIFI);
        } else {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            mainActivity.startActivityForResult(intent, MainActivity.REQUEST_SWITCH_WIFI);
        }
    }

    @ReactMethod
    public void stopApModeTask(final Callback callback) {
        Log.i(TAG, "stopApModeTask(final Callback callback)");
        // Sets the task's stop flag and drops the reference. The thread ends at its next check of
        // that flag, not at once. The callback runs only when a task existed, so with no running
        // task JavaScript hears nothing.
        if (apModeTask != null) {
            apModeTask.stopTask();
            apModeTask = null;
            if (callback != null) {
                callback.invoke();
            }
        }
    }

    @ReactMethod
    public void startApModeTask(Callback callback) {
        Log.i(TAG, "startApModeTask(final Callback callback)");
        // Passing null stops any earlier task without firing its callback, so two tasks never scan
        // and join networks at the same time.
        stopApModeTask(null);
        apModeTask = new ApModeTask(callback);
        apModeTask.start();
    }

    /**
     * 是否为第一代设备
     */
    public boolean isIteadDevice(String SSID) {
        // The trimmed SSID must be exactly 16 characters and begin with the six-character prefix,
        // which leaves ten characters after it. startsWith is tested on the untrimmed string, so
        // leading spaces make the check fail.
        return SSID != null && SSID.trim().length() == 16 && SSID.startsWith("ITEAD-");
    }

    // 按加密类型构建WiFi配置
    public WifiConfiguration getWifiConfiguration(String wifiSSID, String pwd, WifiCipherType type) {
        // The allowed-* bit sets are cleared first, so only the bits set for the chosen cipher
        // type below remain. connectAssignWifiStatus compares these sets against saved networks
        // bit by bit.
        WifiConfiguration wifiConf = new WifiConfiguration();

        wifiConf.allowedAuthAlgorithms.clear();
        wifiConf.allowedGroupCiphers.clear();
        wifiConf.allowedKeyManagement.clear();
        wifiConf.allowedPairwiseCiphers.clear();
        wifiConf.allowedProtocols.clear();

        // The platform expects a plain SSID inside double quotes, for example Home becomes "Home".
        // The saved-network lookups elsewhere in this module compare against this quoted form.
        wifiConf.SSID = "\"" + wifiSSID + "\"";
        switch (type) {
            case WIFICIPHER_NOPASS:
                wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFICIPHER_WEP:
                if (!TextUtils.isEmpty(pwd)) {
                    // A 10, 26 or 58 character hex key is stored raw. Any other password is quoted
                    // so it is read as ASCII text. An empty or null password leaves wepKeys[0]
                    // unset.
                    if (isWifiWepKey(pwd)) {
                        wifiConf.wepKeys[0] = pwd;
                    } else {
                        wifiConf.wepKeys[0] = "\"" + pwd + "\"";
                    }
                }
                wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConf.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WPA:
                wifiConf.preSharedKey = "\"" + pwd + "\"";
                // WPA configurations are always marked as hidden-SSID, and both TKIP and CCMP are
                // allowed for group and pairwise ciphers, so either kind of access point is
                // accepted.
                wifiConf.hiddenSSID = true;
                wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConf.status = WifiConfiguration.Status.ENABLED;
                break;
            // WIFICIPHER_INVALID falls through here, which yields a configuration with only the
            // quoted SSID and no key-management bit set.
            default:
                break;
        }
        LogUtil.log(TAG, "config:" + wifiConf);
        return wifiConf;
    }

    /**
     * Checks length first, then scans from the end for any non-hex character. For example,
     * 0123456789 (10 hex digits) gives true, 012345678G gives false at the last character, and a
     * 12-character key gives false at once. A null password throws.
     */
    public boolean isWifiWepKey(String password) {
        int len = password.length();
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        for (int i = len - 1; i >= 0; i--) {
            char c = password.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }
        return true;
    }

    @ReactMethod
    public void connectHomeWiFi(final String homeSsid, Callback callback) {
        // Work runs on a new thread because scanning and enabling a network can block. The passed
        // callback is not invoked on any path, so JavaScript gets no result from this method.
        final MainApplication app = (MainApplication) getReactApplicationContext().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "start connect home ssid thread");
                final WifiManager wifiManager = app.getWifiManager();
                // startScan only asks for a scan. The saved-network list read below does not
                // depend on it.
                wifiManager.startScan();
                Log.i(TAG, "home ssid is:" + homeSsid);

                ConnectivityManager conMan = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMan == null) {
                    Log.i(TAG, ",connectivityManager == null");
                    return;
                }

                NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // Only a Wi-Fi network counts as already connected. The connected SSID may carry
                // quotes, so both the quoted and raw forms of homeSsid are compared, ignoring
                // case, before giving up early.
                if (null != netInfo &&
                        null != connectionInfo &&
                        ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
                    String tempSsid = connectionInfo.getSSID();
                    Log.i(TAG, "connectted ssid is:" + tempSsid);

                    if (!TextUtils.isEmpty(tempSsid) &&
                            (("\"" + homeSsid + "\"").equalsIgnoreCase(tempSsid) || tempSsid.equalsIgnoreCase(homeSsid))) {
                        Log.i(TAG, " has already connect to home ssid ");
                        return;
                    }
                }

                boolean result = false;
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                if (list != null) {
                    // The first saved network whose SSID matches homeSsid, quoted or raw and
                    // ignoring case, is enabled with disableOthers true. A null or empty homeSsid
                    // never matches, and result stays false.
                    for (WifiConfiguration i : list) {
                        if (!TextUtils.isEmpty(homeSsid)) {
                            if (("\"" + homeSsid + "\"").equalsIgnoreCase(i.SSID) ||
                                    homeSsid.toUpperCase().equalsIgnoreCase(i.SSID)) {
                                Log.i(TAG, "try to mEnable home ssid:" + i.SSID);
                                result = wifiManager.enableNetwork(i.networkId, true);
                                break;
                            }
                        }
                    }
                }
                Log.i(TAG, "try to mEnable home ssid,result is:" + result);
            }
        }.start();
    }

    /**
     * 获取当前连接的Wi-Fi的SSID
     */
    @ReactMethod
    public void getCurrentWifiSSID(Promise promise) {
        // The SSID is passed through as the platform returns it, usually wrapped in double quotes.
        // With no connection info, SSID is null and isHiddenSSID is false.
        WifiInfo info = getCurrentWifiInfo();
        String wifiId = null;
        if (info != null) {
            wifiId = info.getSSID();
        }
        WritableMap wifiInfo = Arguments.createMap();
        wifiInfo.putString("SSID", wifiId);
        wifiInfo.putBoolean("isHiddenSSID", info != null && info.getHiddenSSID());
        promise.resolve(wifiInfo);

        Log.e(TAG, "wifiId:" + wifiId);
    }

    /**
     * 获取当前连接的Wi-Fi的信息
     */
    private WifiInfo getCurrentWifiInfo() {
        // Takes the WifiManager from the application context, so it works with no current activity.
        WifiManager wm = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Read from the application context, so it works with no current activity.
        return wm.getConnectionInfo();
    }

    @ReactMethod
    public void connectAssignWifi(final String ssid, final String pwd, final Promise promise) {
        LogUtil.log(TAG, "connectAssignWifi ssid:" + ssid);
        // The promise always resolves and never rejects: "connect" when the join is confirmed,
        // otherwise "unConnect". This includes when the network is not in the scan results.
        new Thread() {
            @Override
            public void run() {
                if (connectAssignWifiStatus(ssid, pwd)) {
                    promise.resolve("connect");
                } else {
                    promise.resolve("unConnect");
                }
            }
        }.start();
    }

    private boolean connectAssignWifiStatus(String ssid, String pwd) {
        WifiManager wifiManager = MainApplication.getInstance().getWifiManager();
        // Wi-Fi is switched on first when it is off. The result is only logged, and the scan that
        // follows runs either way.
        if (!wifiManager.isWifiEnabled()) {
            boolean result = wifiManager.setWifiEnabled(true);
            LogUtil.log(TAG, "open wifi:" + result);
        } else {
            LogUtil.log(TAG, "wifi has already enabled");
        }

        wifiManager.startScan();
        List<ScanResult> list = wifiManager.getScanResults();
        if (list == null || list.isEmpty()) {
            return false;
        } else if (list.size() == 1 && "00:00:00:00:00:00".equals(list.get(0).BSSID)) {
            LogUtil.log(TAG, "only \"00:00:00:00:00:00\"");
            return false;
        } else {
            ScanResult temp = null;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                temp = (ScanResult) it.next();
                LogUtil.log(TAG, "temp.SSID:" + temp.toString());
                // The SSID is compared exactly, with case counting, against the raw scan-result
                // SSID. temp is reset to null after each miss, so it ends as the first match or
                // null.
                if (ssid.equals(temp.SSID)) {
                    LogUtil.log(TAG, "已找到第一代设备");
                    break;
                }
                temp = null;
            }

            if (temp == null) {
                LogUtil.log(TAG, "未找到第一代设备");
                return false;
            } else {
                // A null or empty password selects an open network. Any other password is treated
                // as WPA; WEP is never chosen here.
                WifiCipherType wifiCipherType = WifiCipherType.WIFICIPHER_WPA;
                if (pwd == null || pwd.equals("")) {
                    wifiCipherType = WifiCipherType.WIFICIPHER_NOPASS;
                }
                WifiConfiguration config = getWifiConfiguration(ssid, pwd, wifiCipherType);
                LogUtil.log(TAG, "wifiConfiguration after:" + config.SSID);
                WifiConfiguration existConfig = null;
                List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
                // Starts at 0, so when no network is saved, or all saved priorities are 0 or less,
                // the new priority becomes 1.
                int maxPriority = 0;
                if (existingConfigs != null &&existingConfigs.size()>0) {
                    for (WifiConfiguration existingConfig : existingConfigs) {

                        boolean allowedKeyManagement = existingConfig.allowedKeyManagement
                                .equals(config.allowedKeyManagement);
                        boolean allowedProtocols = existingConfig.allowedProtocols
                                .equals(config.allowedProtocols);
                        boolean allowedAuthAlgorithms = existingConfig.allowedAuthAlgorithms
                                .equals(config.allowedAuthAlgorithms);
                        boolean allowedGroupCiphers = existingConfig.allowedGroupCiphers
                                .equals(config.allowedGroupCiphers);
                        boolean allowedPairwiseCiphers = existingConfig.allowedPairwiseCiphers
                                .equals(config.allowedPairwiseCiphers);

                        // maxPriority ends up holding the highest priority of any saved network. It
                        // is read as maxPriority+1 below.
                        if (maxPriority < existingConfig.priority) {
                            maxPriority = existingConfig.priority;
                        }

                        // Only a saved entry with exactly the same quoted SSID is reused. Its key
                        // and hidden flag are always overwritten, but updateNetwork runs only when
                        // the key or one of the cipher or protocol sets differed.
                        if (existingConfig.SSID != null && existingConfig.SSID.equals(config.SSID)) {
                            LogUtil.log(TAG, "allowedKeyManagement temp is :" + existingConfig.allowedKeyManagement.toString()
                                    + " config setting is : " + config.allowedKeyManagement.toString());
                            LogUtil.log(TAG, "allowedProtocols temp is :" + existingConfig.allowedProtocols.toString()
                                    + " config setting is : " + config.allowedProtocols.toString());
                            LogUtil.log(TAG, "allowedAuthAlgorithms temp is :" + existingConfig.allowedAuthAlgorithms.toString()
                                    + " config setting is : " + config.allowedAuthAlgorithms.toString());
                            LogUtil.log(TAG, "allowedGroupCiphers temp is :" + existingConfig.allowedGroupCiphers.toString()
                                    + " config setting is : " + config.allowedGroupCiphers.toString());
                            LogUtil.log(TAG, "allowedPairwiseCiphers temp is :" + existingConfig.allowedPairwiseCiphers.toString()
                                    + " config setting is : " + config.allowedPairwiseCiphers.toString());
                            // needUpdate starts true when the stored pre-shared key differs from
                            // the new one. For an open network the new key is unset, so a saved
                            // WPA entry with a key counts as changed.
                            boolean needUpdate = !TextUtils.equals(existingConfig.preSharedKey, config.preSharedKey);
                            existingConfig.preSharedKey = config.preSharedKey;
                            existingConfig.hiddenSSID = config.hiddenSSID;
                            existingConfig.BSSID = config.BSSID;

                            if (!allowedKeyManagement) {
                                existingConfig.allowedKeyManagement = config.allowedKeyManagement;
                                needUpdate = true;
                            }
                            if (!allowedProtocols) {
                                existingConfig.allowedProtocols = config.allowedProtocols;
                                needUpdate = true;
                            }
                            if (!allowedAuthAlgorithms) {
                                existingConfig.allowedAuthAlgorithms = config.allowedAuthAlgorithms;
                                needUpdate = true;
                            }
                            if (!allowedGroupCiphers) {
                                existingConfig.allowedGroupCiphers = config.allowedGroupCiphers;
                                needUpdate = true;
                            }
                            if (!allowedPairwiseCiphers) {
                                existingConfig.allowedPairwiseCiphers = config.allowedPairwiseCiphers;
                                needUpdate = true;
                            }

                            // If several saved entries share the SSID, the last one in the list
                            // wins.
                            existConfig = existingConfig;
                            LogUtil.log(TAG, "对比两个config:" + existingConfig.toString() + "\n\n" + config.toString());
                            LogUtil.log(TAG, "对比两个config的优先级:" + existingConfig.priority + "\n\n" + config.priority);
                            if (needUpdate) {
                                int retUpdate = wifiManager.updateNetwork(existingConfig);
                                LogUtil.log(TAG, "update result :" + retUpdate);
                            }
                        }
                    }
                }

                // Gives the target the highest priority of all saved networks. For example, saved
                // priorities 3 and 7 give 8. Only the in-memory objects are changed here; no
                // update call follows.
                int priority = maxPriority+1;
                config.priority = priority;
                if (existConfig != null) {
                    existConfig.priority = priority;
                }

                int netID = 0;
                String msg = null;
                if (wifiCipherType != WifiCipherType.WIFICIPHER_NOPASS) {// 有密码时
                    LogUtil.log(TAG, "添当前连接需要密码");
                    // With a password, a matching saved entry is reused by id and no new network
                    // is added. Otherwise addNetwork supplies the id, and -1 there means the
                    // platform refused the entry.
                    if (existConfig == null) {
                        LogUtil.log(TAG, "需要加入到network中");
                        netID = wifiManager.addNetwork(config);
                    } else {
                        LogUtil.log(TAG, "不需要加入到network中");
                        netID = existConfig.networkId;
                    }
                    msg = "需要密码时的添加结果:" + netID;
                    LogUtil.log(TAG, msg);

                    if (netID == -1) {
                        return false;
                    }
                } else {// 无密码时
                    LogUtil.log(TAG, "当前连接不需要密码");
                    // For an open network on API levels above 22, any matching saved entry is
                    // removed before adding the fresh configuration. If addNetwork then returns
                    // -1, the old entry's id is used.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && existConfig != null) {
                        wifiManager.removeNetwork(existConfig.networkId);
                    }
                    netID = wifiManager.addNetwork(config);
                    msg = "添加到network中的结果：" + netID;
                    LogUtil.log(TAG, msg);
                    if (netID == -1) {
                        if (existConfig == null) {
                            return false;
                        } else {
                            netID = existConfig.networkId;
                        }
                    }
                }

                // Only logs the saved entry with the chosen id. The list was fetched before any
                // add or remove, so a newly added id is not in it.
                if (existingConfigs != null) {
                    for (WifiConfiguration existingConfig : existingConfigs) {
                        if (netID == existingConfig.networkId) {
                            LogUtil.log(TAG, "已经修改过后的config:" + existingConfig.toString());
                            LogUtil.log(TAG, "该网络的优先级是：" + existingConfig.priority);
                        }
                    }
                }

                // Disconnects first, then tries up to six times. Each enableNetwork that returns
                // true is followed by checkConnectWifi, which waits 3 seconds, so the polling can
                // take about 18 seconds.
                wifiManager.disconnect();
                for (int i = 0; i < 6; ++i) {
                    if (wifiManager.enableNetwork(netID, true)) {
                        LogUtil.log(TAG, "连接第一代设备WiFi成功");
                        if (checkConnectWifi(ssid)) {
                            return true;
                        }
                    } else {
                        LogUtil.log(TAG, "连接第一代设备WiFi失败");
                    }
                }
                return false;
            }
        }
    }

    private boolean checkConnectWifi(String pendingSSID) {
        try {
            // The fixed 3-second pause gives the join time to finish before connection info is
            // read. An interrupt only cuts the wait short.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        WifiInfo info = getCurrentWifiInfo();
        // Quotes are stripped so the platform's quoted SSID can be compared with the raw one
        // given. Success also needs a non-zero IP address, so an association without an address
        // counts as not connected.
        String wifiId = info.getSSID().replaceAll("\"", "");

        int ipAddress = info.getIpAddress();
        LogUtil.log(TAG, "check wifi is :" + wifiId + "---" + pendingSSID + " ip :" + int2ip(ipAddress));
        if (wifiId.equals(pendingSSID) && (ipAddress != 0)) {
            LogUtil.log(TAG, "connect success :" + wifiId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The int stores the first octet in its low byte. For example, 0x0101A8C0 gives C0=192,
     * A8=168, 01=1, 01=1, which is 192.168.1.1.
     */
    private String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    @ReactMethod
    public void isWifi5G(String selectSsid, Callback callback) {
        Log.i(TAG, "isWifi5G selectSsid:" + selectSsid);
        // With a null SSID or callback, nothing is reported at all. Every other early exit reports
        // false.
        if (selectSsid == null || callback == null) {
            Log.i(TAG, "selectSsid == null || callback == null");
            return;
        }

        Context context = getReactApplicationContext().getApplicationContext();
        if (context == null) {
            Log.i(TAG, "isWifi5G context == null");
            callback.invoke(false);
            return;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.i(TAG, "isWifi5G wifiManager == null");
            callback.invoke(false);
            return;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            Log.i(TAG, "isWifi5G wifiInfo == null");
            callback.invoke(false);
            return;
        }

        Log.i(TAG, "isWifi5G Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        // From API 21 (LOLLIPOP) the connected link's frequency is used directly, and selectSsid
        // is only logged. Anything above 4000 MHz counts as 5 GHz. For example, 5180 gives true
        // and 2437 gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int frequency = wifiInfo.getFrequency();
            Log.i(TAG, "isWifi5G SDK_INT >= 21 frequency:" + frequency);
            if (frequency > 4000) {
                callback.invoke(true);
            } else {
                callback.invoke(false);
            }
            return;
        }

        // Before API 21, the connected SSID is looked up in the last scan results and that entry's
        // frequency is used. If the SSID is missing from the results, the answer is false.
        String connectedSsid = wifiInfo.getSSID();
        Log.i(TAG, "isWifi5G connectedSsid:" + connectedSsid);
        if (connectedSsid == null) {
            Log.i(TAG, "isWifi5G connectedSsid == null");
            callback.invoke(false);
            return;
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults == null) {
            Log.i(TAG, "isWifi5G scanResults == null");
            callback.invoke(false);
            return;
        }

        for (ScanResult scanResult : scanResults) {
            // The connected SSID may be quoted. For example, "Home" with quotes has length 6, and
            // substring(1, 5) gives Home, so both forms match the raw scan SSID.
            boolean isEqual = connectedSsid.equals(scanResult.SSID) ||
                    (connectedSsid.length() > 2
                            && connectedSsid.substring(1, connectedSsid.length() - 1).equals(scanResult.SSID));
            if (isEqual) {
                Log.i(TAG, "isWifi5G scanResult.SSID:" + scanResult.SSID);
                int frequency = scanResult.frequency;
                Log.i(TAG, "isWifi5G frequency:" + frequency);
                if (frequency > 4000) {
                    callback.invoke(true);
                } else {
                    callback.invoke(false);
                }
                return;
            }
        }
        Log.i(TAG, "isWifi5G false");
        callback.invoke(false);
    }

    @ReactMethod
    public void initVibrateAble(boolean isOpen) {
        // Only stores the flag through PreferencesUtil; nothing here reads it back.
        PreferencesUtil preferencesUtil = new PreferencesUtil(getReactApplicationContext());
        preferencesUtil.setVibrateAble(isOpen);
    }

    /**
     * Same as hasLocationPermission for any named permission, except that with no current activity
     * the callback is still invoked with false.
     */
    @ReactMethod
    public boolean hasPermission(String permission, Callback callback) {
        Log.i(TAG, "hasPermission(String permission,Callback callback) permission:" + permission);
        boolean hasPermission = false;
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.i(TAG, "hasPermission(String permission,Callback callback) activity == null");
            if (callback != null) {
                callback.invoke(hasPermission);
            }
            return hasPermission;
        }

        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        }

        Log.i(TAG, "hasPermission(String permission,Callback callback) permission:" + permission
                + ",hasPermission:" + hasPermission);
        if (callback != null) {
            callback.invoke(hasPermission);
        }
        return hasPermission;
    }

    @ReactMethod
    public void getPermission(String permission, Callback mPermissionCallback) {
        Log.i(TAG, "getPermission(String permission,Callback callback) permission:" + permission);
        MainActivity mainActivity = (MainActivity) this.getCurrentActivity();
        if (mainActivity == null) {
            Log.i(TAG, "getPermission(String permission,Callback callback) activity == null");
            return;
        }
        // Uses the same pattern as getLocationPermission under REQUEST_PERMISSION: the callback is
        // parked on the activity, then the activity's result handler is called directly with
        // GRANTED when the permission is already held. Otherwise the system dialog is shown.
        mainActivity.mPermissionCallback = mPermissionCallback;
        String permissions[] = {permission};
        if (hasPermission(permission, null)) {
            mainActivity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            ActivityCompat.requestPermissions(mainActivity, permissions, MainActivity.REQUEST_PERMISSION);
        }
    }

    @ReactMethod
    public void hasEwelinkCamera(String packageName, Promise promise) {
        MainApplication mainApplication = (MainApplication) getReactApplicationContext().getApplicationContext();
        PackageManager packageManager = mainApplication.getPackageManager();
        // Walks every installed package and matches the name ignoring case. A match resolves with
        // "exist". No match rejects with an empty Throwable, so JavaScript must treat rejection as
        // absence.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            String tempPackageName = packageInfos.get(i).packageName;
            if (tempPackageName.equalsIgnoreCase(packageName)) {
                if (promise != null) {
                    promise.resolve("exist");
                }
                return;
            }
        }
        if (promise != null) {
            promise.reject(new Throwable());
        }
    }

    @ReactMethod
    public void compressFiles(ReadableArray files, String toPath) {
        // File contents are joined in array order and gzipped as a single stream, then written to
        // toPath. Missing, empty or unreadable files are skipped. If none could be read, nothing
        // is written and no file is created.
        byte[] data = readFilesToByte(files);
        if (data == null) {
            return;
        }
        LogUtil.log(TAG, "get data :" + data.length);
        byte[] gz = createGzip(data);
        if (gz != null) {
            try {
                LogUtil.log(TAG, "set data :" + gz.length + toPath);
                writeBytesToFile(gz, toPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] readFilesToByte(ReadableArray files) {
        byte[] bytes = null;
        // Each readable file grows the buffer by allocating a new array and copying both parts.
        // For example, 3 bytes then 5 bytes give an 8-byte array with the second file starting at
        // offset 3. The result is null if no file contributed.
        for (int i = 0; i < files.size(); i++) {
            String path = files.getString(i);
            byte[] temp = readFileToByteArray(path);
            if (temp != null) {
                int oldLength;
                if (bytes != null) {
                    oldLength = bytes.length;
                } else {
                    oldLength = 0;
                }
                byte[] joined = new byte[oldLength + temp.length];
                if (bytes != null) {
                    System.arraycopy(bytes, 0, joined, 0, oldLength);
                }
                System.arraycopy(temp, 0, joined, oldLength, temp.length);
                bytes = joined;
            }
        }
        return bytes;
    }

    private byte[] createGzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream gzipOS = null;
        try {
            gzipOS = new GZIPOutputStream(out);
            gzipOS.write(data);
            // Closing finishes the gzip stream and writes its trailer into the byte buffer.
            // Reading the buffer before close would give an incomplete archive.
            gzipOS.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private byte[] readFileToByteArray(String filePath) {
        Log.d(TAG, "File path is :" + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "File doesn't exist!");
            return null;
        }
        byte[] byteArray;

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            FileChannel channel = is.getChannel();

            // Empty files return null, the same as missing ones, so readFilesToByte skips them.
            if (channel.size() == 0) {
                Log.d(TAG, "The FileInputStream has no content!");
                return null;
            }

            // The buffer is sized from available() and filled with a single read call.
            byteArray = new byte[is.available()];
            is.read(byteArray);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // 关闭失败时不返回已读取的数据
                byteArray = null;
            }
        }
        return byteArray;
    }

    private void writeBytesToFile(byte[] bytes, String fileName) throws IOException {
        // FileOutputStream truncates or creates the target. The bytes are copied in 1024-byte
        // chunks, and both streams are closed at the end.
        OutputStream output = new FileOutputStream(fileName);
        InputStream input = new ByteArrayInputStream(bytes);
        byte[] buffer = new byte[1024];
        int size = 0;
        while ((size = input.read(buffer)) != -1) {
            output.flush();
            output.write(buffer, 0, size);
        }
        input.close();
        output.close();
    }

    /*
     * 连接WiFi的加密类型
     */
    public enum WifiCipherType {
        /**
         * connectAssignWifiStatus only produces WPA or NOPASS, and ApModeTask only uses WPA. WEP
         * and INVALID are handled only by getWifiConfiguration.
         */
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    /**
     * An inner thread that shares the outer module's TAG, isIteadDevice and getWifiConfiguration.
     * It reports to JavaScript only when no device was found, by calling the callback with 0 and
     * null; on a successful enable it hands the SSID and callback to MainActivity instead.
     */
    public class ApModeTask extends Thread {
        /**
         * Written from the thread that calls stopTask and read by this thread; volatile makes the
         * change visible. It is checked between steps, so a 1-second sleep or a scan already under
         * way still finishes.
         */
        private volatile boolean stopped = false;
        /**
         * Counts rounds. The loop test increments it before the body runs, so inside a round it
         * runs from 1 to 60.
         */
        private int retryTime = 0;
        private Callback callback = null;

        public ApModeTask(Callback callback) {
            this.callback = callback;
        }

        public void stopTask() {
            this.stopped = true;
            Log.i(TAG, "apModeTask has stopped");
        }

        public boolean openWifi(WifiManager wifiManager) {
            // Returns true when Wi-Fi was already on. If setWifiEnabled throws, the error is
            // logged and true is still returned, so the loop stops trying to turn Wi-Fi on.
            boolean result = true;
            try {
                if (!wifiManager.isWifiEnabled()) {
                    result = wifiManager.setWifiEnabled(true);
                    Log.i(TAG, "open wifi:" + result);
                } else {
                    Log.i(TAG, "wifi has already enabled");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return result;
        }

        @Override
        public void run() {
            try {
                // The activity's AP fields are cleared before scanning, so values from an earlier
                // run are not left in place while this run searches.
                MainApplication.getInstance().mMainActivity.mApSSID = null;
                MainApplication.getInstance().mMainActivity.mApCallback = null;

                WifiManager wifiManager = MainApplication.getInstance().getWifiManager();
                ScanResult temp = null;
                boolean isOpenWiFi = false;
                // Runs at most 60 rounds, ending early on stop, on a successful enableNetwork, or
                // when scans stay empty or show only the all-zero BSSID for too long.
                while (!stopped && retryTime++ < 60) {
                    if (!isOpenWiFi) {
                        isOpenWiFi = openWifi(wifiManager);
                    }
                    if (stopped) {
                        break;
                    }

                    wifiManager.startScan();
                    List<ScanResult> list = wifiManager.getScanResults();
                    boolean needContinue = false;
                    boolean needBreak = false;
                    if (list == null || list.isEmpty()) {
                        needContinue = true;
                        Log.i(TAG, "第" + retryTime + "次，results isEmpty");
                        // Empty scans are tolerated through round 45. After that the loop gives
                        // up.
                        if (retryTime <= 45) {
                            needBreak = false;
                        } else {
                            needBreak = true;
                        }
                    } else if (list.size() == 1 && "00:00:00:00:00:00".equals(list.get(0).BSSID)) {
                        needContinue = true;
                        Log.i(TAG, "only \"00:00:00:00:00:00\"");
                        // A lone all-zero-BSSID result is tolerated through round 20, which is
                        // fewer rounds than empty scans get.
                        if (retryTime <= 20) {
                            needBreak = false;
                        } else {
                            needBreak = true;
                        }
                    }
                    if (needContinue) {
                        if (needBreak) {
                            break;
                        } else {
                            // Waits a round, as at the bottom of the loop, for the next scan.
                            Thread.sleep(1000);
                            continue;
                        }
                    }

                    // 未找到时保留之前找到的设备
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ScanResult scanResult = (ScanResult) it.next();
                        // The first matching SSID in this scan replaces temp. A scan with no match
                        // keeps the device found in an earlier round, so later rounds retry
                        // joining it.
                        if (isIteadDevice(scanResult.SSID)) {
                            Log.i(TAG, "第" + retryTime + "次，已找到第一代设备");
                            temp = scanResult;
                            break;
                        }
                    }

                    if (temp == null) {
                        Log.i(TAG, "第" + retryTime + "次，未找到第一代设备");
                    } else {
                        // The device network is always configured as WPA with a fixed password,
                        // whatever the scan result reports.
                        WifiConfiguration wifiConfiguration = getWifiConfiguration(temp.SSID, "12345678", WifiCipherType.WIFICIPHER_WPA);
                        WifiConfiguration existingWifiConfiguration = null;
                        List<WifiConfiguration> existingWifiConfigurations = wifiManager.getConfiguredNetworks();
                        if (existingWifiConfigurations != null && existingWifiConfigurations.size() > 0) {
                            for (WifiConfiguration existingConfig : existingWifiConfigurations) {
                                // Compared against the quoted SSID from getWifiConfiguration. The
                                // first saved entry with that SSID is reused.
                                if (existingConfig.SSID.equals(wifiConfiguration.SSID)) {
                                    existingWifiConfiguration = existingConfig;
                                    break;
                                }
                            }
                        }

                        if (stopped) {
                            break;
                        }
                        // Below API 23 (M), every saved network is disabled first, so the device
                        // network is the only one left enabled.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            existingWifiConfigurations = wifiManager.getConfiguredNetworks();
                            if (existingWifiConfigurations != null && !existingWifiConfigurations.isEmpty()) {
                                for (WifiConfiguration existingNetwork : existingWifiConfigurations) {
                                    wifiManager.disableNetwork(existingNetwork.networkId);
                                }
                            }
                        }
                        if (stopped) {
                            break;
                        }

                        int netId = 0;
                        if (null == existingWifiConfiguration) {
                            netId = wifiManager.addNetwork(wifiConfiguration);
                            Log.i(TAG, "第" + retryTime + "次，此设备WiFi之前未配置过，netId:" + netId);
                        } else {
                            // On API levels above 22 the saved entry is removed and added again,
                            // so enableNetwork below gets the new id. An entry that cannot be
                            // removed keeps its id.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && wifiManager.removeNetwork(existingWifiConfiguration.networkId)) {
                                existingWifiConfiguration.networkId = wifiManager.addNetwork(wifiConfiguration);
                            }
                            netId = existingWifiConfiguration.networkId;
                            Log.i(TAG, "第" + retryTime + "次，此设备WiFi之前已配置过，netId:" + netId);
                        }

                        // The SSID and callback go to the activity just before the enable attempt.
                        // This is the only place the callback is handed on when a device is found.
                        MainApplication.getInstance().mMainActivity.mApSSID = temp.SSID;
                        MainApplication.getInstance().mMainActivity.mApCallback = callback;
                        boolean result = wifiManager.enableNetwork(netId, true);

                        // A true result only means the enable request was accepted, and the loop
                        // ends there. A false result retries on the next round with the same
                        // device.
                        if (result) {
                            Log.i(TAG, "第" + retryTime + "次，连接第一代设备WiFi成功");
                            break;
                        } else {
                            Log.i(TAG, "第" + retryTime + "次，连接第一代设备WiFi失败");
                        }
                    }
                    if (stopped) {
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                }

                // The callback runs here only when no device was ever found. It also does not run
                // if an exception ends the task early.
                if (temp == null) {
                    Log.i(TAG, "最终未找到第一代设备");
                    if (callback != null) {
                        callback.invoke(0, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }
}
