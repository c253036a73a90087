/*
 * Hosts the React Native UI and connects native Android events to callbacks that JavaScript-side
 * code stores in this activity's public and static fields. A broadcast receiver watches
 * connectivity changes and reports the gateway address once the phone joins the Wi-Fi network
 * named in mApSSID; a locale change ends the process instead. Permission results and activity
 * results are sent out by request code to one-shot Callback fields or to registered listeners.
 * Each one-shot callback is cleared after it fires, so a caller must store a fresh callback before
 * each request. onCreate can also forward push-notification extras to OfflinePushActivity.
 */
package com.galrenex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;

import com.blePair.controller.OpenBluetoothCallback;
import com.tormeza.camera_interface.CameraColorListener;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.norvedex.onClickMapListener;
import com.melvirex.thirdparty.OfflinePushActivity;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.util.LogUtil;
import com.util.android_permission.PermissionListener;
import com.util.android_permission.PermissionsUtil;

import common.HLog;

import java.io.InputStream;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
  private String TAG = getClass().getSimpleName();
  private InputStream is;
  /**
   * The network name to wait for, compared both bare and wrapped in double quotes, because
   * WifiInfo.getSSID returns quoted names when the SSID is readable as UTF-8; it is reset to null
   * with mApCallback after a successful report.
   */
  public String mApSSID = null;
  /**
   * Invoked at most once with (0, map) by the receiver, then set to null, so each waiting caller
   * needs its own assignment.
   */
  public Callback mApCallback = null;
  public Callback mLocationPermissionCallback = null;
  public Callback mLocationServiceCallback = null;
  public Callback mPermissionCallback = null;
  public Callback mSwitchWiFiCallback = null;

  /**
   * Request codes for startActivityForResult and requestPermissions; onActivityResult and
   * onRequestPermissionsResult switch on these exact values, so they must stay distinct from each
   * other and from PERMISSION_REQUEST_CODE.
   */
  public final static int REQUEST_LOCATION_PERMISSION = 10001;
  public final static int REQUEST_LOCATION_SERVICE = 10002;
  public final static int REQUEST_PERMISSION = 10003;
  public final static int REQUEST_SWITCH_WIFI = 10004;
  public final static int REQUEST_CAMERA_COLOR = 10005;
  public final static int REQUEST_OPEN_BLUETOOTH = 10006;
  public final static int REQUEST_SELECT_LOCATION = 10007;
  /**
   * Static, so it outlives any one activity instance; the last call to setCameraColorListener
   * wins.
   */
  private static CameraColorListener mCameraColorListener;

  private OfflinePushActivity mOfflinePushActivity;

  /**
   * Static like mCameraColorListener; receives the result of a REQUEST_SELECT_LOCATION activity.
   */
  private static onClickMapListener mMapClickListener;

  /**
   * 原生层监听wifi的变化
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    // Runs on the main thread for both registered filters: ACTION_LOCALE_CHANGED and
    // CONNECTIVITY_ACTION.
    @Override
    public void onReceive(Context context, Intent intent) {
      if (null == intent) {
        Log.i(TAG, "onReceive but the intent is null");
        return;
      }

      // A locale change ends the app's own process, so the next launch starts with fresh
      // resources; nothing after this branch runs in that case.
      if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
        Log.i(TAG,"语言切换了。。。:"+android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myPid());
      }else{
        // Without a waiting caller there is nothing to report, so the Wi-Fi lookups are skipped
        // entirely.
        if (null == mApCallback) {
          Log.i(TAG, "onReceive but the mApCallback is null");
          return;
        }

        MainApplication application = MainApplication.getInstance();
        WifiInfo connectionInfo = application.getWifiManager().getConnectionInfo();
        Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (null != parcelableExtra && null != connectionInfo) {
          NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
          NetworkInfo.DetailedState state = networkInfo.getDetailedState();
          String ssid = connectionInfo.getSSID();
          // Both the coarse state and the detailed state must be CONNECTED, which leaves out
          // transient states such as obtaining an IP address.
          if (NetworkInfo.State.CONNECTED == networkInfo.getState() && state == NetworkInfo.DetailedState.CONNECTED) {
            Log.i(TAG, "has net connected");
            int networkType = networkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
              // Example: with mApSSID set to Dev_AP, a connection reporting "\"Dev_AP\"" or Dev_AP
              // matches; a different network is ignored and the callback stays armed.
              if (null != mApSSID &&
                      (("\"" + mApSSID + "\"").equals(ssid) ||
                              mApSSID.equals(ssid))) {
                Log.i(TAG, "connect device's host");
                try {
                  // formatIpAddress reads the int in little-endian byte order, so a gateway of
                  // 0x0104A8C0 becomes 192.168.4.1.
                  String gateWayStr = Formatter.formatIpAddress(application.getWifiManager().getDhcpInfo().gateway);
                  Log.i(TAG, "gateWayStr===" + gateWayStr);
                  // A zero gateway means DHCP has not finished; returning here keeps mApCallback
                  // and mApSSID, so a later connectivity broadcast can still succeed.
                  if ("0.0.0.0".equals(gateWayStr)) {
                    Log.i(TAG, "gate way is 0");
                    return;
                  }
                  if (null != mApCallback) {
                    WritableMap map = Arguments.createMap();
                    map.putString("inetAddress", gateWayStr);
                    map.putString("ssid", mApSSID);
                    // The first argument 0 is the success code; clearing both fields right after
                    // stops repeated broadcasts from invoking the same React callback twice.
                    mApCallback.invoke(0, map);
                    mApCallback = null;
                    mApSSID = null;
                  }
                } catch (Exception e) {
                  Log.e(TAG, Log.getStackTraceString(e));
                }
              }
            }
          } else {
            Log.i(TAG, "has net not connected");
          }
        }
      }

    }
  };
  /**
   * Static listener for PERMISSION_REQUEST_CODE results; set through registerPermissionListener
   * and never cleared here.
   */
  private static PermissionListener mPermissionListener;
  public static final int PERMISSION_REQUEST_CODE = 10086;
  /**
   * Instance field, unlike the static listeners, so it is lost if the activity is recreated.
   */
  private OpenBluetoothCallback openBluetoothCallback = null;


  /**
   * Unregisters the receiver registered in onCreate; the two calls must stay paired.
   */
  @Override
  protected void onDestroy() {
    unregisterReceiver(mReceiver);
    Log.i(TAG, "on destory");
    super.onDestroy();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HLog.d(TAG, "onCreate 耗时测试");
    SplashScreen.show(this, true);

    MainApplication application = MainApplication.getInstance();
    // Publishes this instance on the application object, replacing any earlier activity reference.
    application.mMainActivity = this;
    IntentFilter connectChangeIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // The same receiver object is registered with two filters, one per action, and onReceive tells
    // them apart by action.
    registerReceiver(mReceiver, connectChangeIntentFilter);
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
    registerReceiver(mReceiver, intentFilter);
    try {
      // Forwarding happens only when extras exist and at least one of the four push-payload keys
      // is present; an ordinary launch skips this.
      if (getIntent() != null && getIntent().getExtras() != null && (getIntent().hasExtra("vivo_payload")
              || getIntent().hasExtra("extras")
              || getIntent().hasExtra("key_message")
              || getIntent().hasExtra("meizu_payload"))) {
        Intent launchIntent = new Intent();
        // Targets the activity by explicit package and class name, and all extras are copied
        // unchanged.
        ComponentName componentName = new ComponentName("com.galrenex", "com.melvirex.thirdparty.OfflinePushActivity");
        launchIntent.setComponent(componentName);
        launchIntent.putExtras(getIntent().getExtras());
        // FLAG_ACTIVITY_NEW_TASK together with overridePendingTransition(0, 0) makes the switch
        // happen without a transition animation.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
        overridePendingTransition(0, 0);
      }
    }catch (Exception e){
      e.printStackTrace();
    }

  }


  /**
   * Must equal the name the JavaScript bundle registers with AppRegistry, or React Native cannot
   * find the root component.
   */
  @Override
  protected String getMainComponentName() {
    return "ewelinkDemo";
  }

  @Override
  protected void onResume() {
    super.onResume();
    Intent launchIntent = getIntent();
    Bundle bundle = launchIntent.getExtras();
    String[] deviceInfo = getTestDeviceInfo(this);
    HLog.d(TAG, "onResume 耗时测试");
  }

  @Override
  public void onNewIntent(Intent intent){
    super.onNewIntent(intent);

    Bundle vivoBundle = getIntent().getExtras();
  }

  /**
   * Returns a two-element array of device id and MAC address from DeviceConfig; either slot stays
   * null when context is null or a lookup throws.
   */
  private static String[] getTestDeviceInfo(Context context){
    String[] devInfo = new String[2];
    if(context != null){
      try {
        devInfo[0] = DeviceConfig.getDeviceIdForGeneral(context);
        devInfo[1] = DeviceConfig.getMac(context);
        Log.d("test device info ", "info 1:" + devInfo[0]);
        Log.d("test device info ", "info 2:" + devInfo[1]);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
    return devInfo;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Replaces any earlier listener; only results for PERMISSION_REQUEST_CODE reach it.
   */
  public static void registerPermissionListener(PermissionListener permissionListener){
    mPermissionListener = permissionListener;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.i(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
    switch (requestCode) {
      case REQUEST_LOCATION_PERMISSION:
        if (null != mLocationPermissionCallback) {
          // Only the first entry of grantResults counts: {GRANTED, DENIED} gives true, while null
          // or empty (a cancelled request) gives false.
          boolean hasPermission = null == grantResults || grantResults.length <= 0 ? false : PackageManager.PERMISSION_GRANTED == grantResults[0] ? true : false;
          mLocationPermissionCallback.invoke(hasPermission);
          mLocationPermissionCallback = null;
        }
        break;
      case REQUEST_PERMISSION:
        if (null != mPermissionCallback) {
          boolean hasPermission = null == grantResults || grantResults.length <= 0 ? false : PackageManager.PERMISSION_GRANTED == grantResults[0] ? true : false;
          mPermissionCallback.invoke(hasPermission);
          mPermissionCallback = null;
        }
        break;
      // Unlike the two cases above, this branch uses PermissionsUtil.isGranted on the whole result
      // array and tells a listener rather than a one-shot callback.
      case PERMISSION_REQUEST_CODE:
        LogUtil.log(TAG, "permissions:" + permissions + " ,grantResults:" + grantResults);
        if (PermissionsUtil.isGranted(grantResults)) {
          LogUtil.log(TAG, " 有权限");
          if (mPermissionListener != null) {
            mPermissionListener.permissionGranted(permissions);
          }
        }else {
          LogUtil.log(TAG, " 没有权限");
          if (mPermissionListener != null) {
            mPermissionListener.permissionDenied(permissions);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * resultCode is only logged; each case works out its own outcome, such as checking the location
   * providers again or reading the current SSID.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    Log.i(TAG, "onActivityResult requestCode:" + requestCode + " ,resultCode:" + resultCode);
    switch (requestCode) {
      case REQUEST_LOCATION_SERVICE:
        if (null != mLocationServiceCallback) {
          // The answer comes from the live provider state after the user returns from settings,
          // not from resultCode.
          boolean isOpen = hasLocationService();
          mLocationServiceCallback.invoke(isOpen);
          mLocationServiceCallback = null;
        }
        break;
      case REQUEST_SWITCH_WIFI:
        if (null != mSwitchWiFiCallback) {
          EspWifiAdminSimple wifiAdmin = new EspWifiAdminSimple(this);
          WritableMap params = Arguments.createMap();
          // Reports whichever network the phone is on after returning, which may differ from the
          // one the user was asked to pick.
          String WiFiSsid = wifiAdmin.getWifiConnectedSsid();
          params.putString("ssid", WiFiSsid);
          mSwitchWiFiCallback.invoke(params);
          mSwitchWiFiCallback = null;
        }
        break;
      case REQUEST_CAMERA_COLOR:
        cameraColorOnListener(intent, REQUEST_CAMERA_COLOR);
        break;
      case REQUEST_OPEN_BLUETOOTH:
        if(openBluetoothCallback != null){
          openBluetoothCallback.onResult();
        }
        break;
      case REQUEST_SELECT_LOCATION:
        selectLocationOnListener(intent, REQUEST_SELECT_LOCATION);
      default:
        break;
    }
  }

  /**
   * Sends an empty map when intent is null; missing color extras default to 255, 0, 0, so a result
   * without them reads as pure red.
   */
  private void cameraColorOnListener(Intent intent, int requestId) {
    if (mCameraColorListener != null) {
      WritableMap map = Arguments.createMap();
      if (intent != null) {
        int colorR, colorG, colorB;
        colorR = intent.getIntExtra("ColorR", 255);
        colorG = intent.getIntExtra("ColorG", 0);
        colorB = intent.getIntExtra("ColorB", 0);
        map.putInt("colorR", colorR);
        map.putInt("colorG", colorG);
        map.putInt("colorB", colorB);
      }
      mCameraColorListener.listener(map, requestId);
    }
  }

  /**
   * Missing coordinates default to 0.0 and location may be null; with a null intent the listener
   * gets an empty map.
   */
  private void selectLocationOnListener(Intent intent, int requestId) {
    if (mMapClickListener != null) {
      WritableMap map = Arguments.createMap();
      if (intent != null) {
        double latitude = intent.getDoubleExtra("latitude", 0.00);
        double longitude = intent.getDoubleExtra("longitude", 0.00);
        String location = intent.getStringExtra("location");
        Log.e("devuser", "get data latitude:" + latitude + ", longitude:" + longitude );
        map.putDouble("latitude", latitude);
        map.putDouble("longitude", longitude);
        map.putString("location", location);
      }
      mMapClickListener.listener(map, requestId);
    }
  }

  /**
   * Below Android M this always returns true; from M onward it returns false only when both the
   * GPS and network providers are disabled.
   */
  private boolean hasLocationService() {
    Log.i(TAG, "hasLocationService()");
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (null == locationManager) {
      Log.i(TAG, "locationManager == null");
      return false;
    }
    boolean isGPSProviderEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean isNetWorkProviderEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    boolean hasLocationService = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGPSProviderEnable && !isNetWorkProviderEnable) {
      hasLocationService = false;
    }
    Log.i(TAG, "has location service:" + hasLocationService);
    return hasLocationService;
  }

  /**
   * The back key is only logged; returning the superclass result keeps React Native's normal back
   * handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Log.i(TAG, "native层监听到返回键");
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Static setter; the listener stays set across activity instances until replaced.
   */
  public static void setCameraColorListener(CameraColorListener listener) {
    mCameraColorListener = listener;
  }

  /**
   * Called on result REQUEST_OPEN_BLUETOOTH without any arguments, whatever the result code.
   */
  public void setOpenBluetoothCallback(OpenBluetoothCallback bluetoothCallback){
    openBluetoothCallback = bluetoothCallback;
  }

  /**
   * Static setter used by selectLocationOnListener; a null argument stops result delivery.
   */
  public static void setOnMapClickListener(onClickMapListener onClickMapListener) {
    mMapClickListener = onClickMapListener;
  }
}
