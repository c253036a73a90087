package zenveTix;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.yaokan.sdk.model.AirEvent;
import com.yaokan.sdk.model.RemoteControl;
import com.yaokan.sdk.wifi.DeviceController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The IR universal remote's shared state: the device cloud login, the blasters that came online
 * with their controllers, the pool the cloud requests run on, and the air conditioner whose remote
 * was picked last.
 */
public class ZenveTixUtil {
    private static final String TAG = "ZenveTixUtil";
    /** Keys with a fixed button on a remote's page; the other keys are listed as extra keys. */
    private static final List<String> BASE_KEY_CODES = Arrays.asList("power", "on", "off", "ok", "up", "down",
            "left", "right", "vol+", "vol-", "ch+", "ch-", "mute", "menu", "back", "home");
    private static ZenveTixUtil instance;

    private final Executor threadPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final HashMap<String, GizWifiDevice> deviceMap = new HashMap<>();
    private final HashMap<String, DeviceController> deviceControllerMap = new HashMap<>();
    private ReactApplicationContext mContext;
    private Callback loginCallback;
    private String uid;
    private String token;
    private AirEvent airEvent;

    private ZenveTixUtil() {
        GizWifiSDK.sharedInstance().setListener(new GizWifiSDKListener() {
            @Override
            public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
                Log.i(TAG, "didUserLogin result : " + result + " , uid : " + uid);
                if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                    ZenveTixUtil.this.uid = uid;
                    ZenveTixUtil.this.token = token;
                }
                if (loginCallback != null) {
                    WritableMap callbackMap = Arguments.createMap();
                    callbackMap.putInt("error", result == GizWifiErrorCode.GIZ_SDK_SUCCESS ? 0 : 1);
                    callbackMap.putString("message", "" + result);
                    callbackMap.putString("uid", uid);
                    loginCallback.invoke(callbackMap);
                    loginCallback = null;
                }
            }

            @Override
            public void didBindDevice(GizWifiErrorCode result, String did) {
                Log.i(TAG, "didBindDevice result : " + result + " , did : " + did);
            }
        });
    }

    public static synchronized ZenveTixUtil getInstance() {
        if (instance == null) {
            instance = new ZenveTixUtil();
        }
        return instance;
    }

    /** Anonymous login: the device cloud's account of this phone. */
    public void login(ReactApplicationContext context, Callback callback) {
        mContext = context;
        loginCallback = callback;
        GizWifiSDK.sharedInstance().userLoginAnonymous();
    }

    /** Logs in to the device cloud; the callback gets {error, message, uid}. */
    public void login(ReactApplicationContext context, String username, String password, Callback callback) {
        mContext = context;
        loginCallback = callback;
        GizWifiSDK.sharedInstance().userLogin(username, password);
    }

    /** Binds a blaster that came online to the logged-in user and subscribes it for control. */
    public void bindAndSubscribeDevice(GizWifiDevice device) {
        String mac = device.getMacAddress();
        deviceMap.put(mac, device);
        if (!device.isBind()) {
            GizWifiSDK.sharedInstance().bindRemoteDevice(uid, token, mac, device.getProductKey());
        }
        device.setSubscribe(true);
        deviceControllerMap.put(mac, new DeviceController(mContext, device));
    }

    public Executor getThreadPool() {
        return threadPool;
    }

    public void setAirEvent(RemoteControl remoteControl) {
        airEvent = new AirEvent(remoteControl.getRcCommand());
    }

    /** The remote control as JS got it from getRemoteControl. */
    public void setAirEvent(ReadableMap remoteControl) {
        setAirEvent(JSON.parseObject(JSON.toJSONString(remoteControl.toHashMap()), RemoteControl.class, Feature.SupportNonPublicField));
    }

    public AirEvent getAirEvent() {
        return airEvent;
    }

    /** The air conditioner's keys (tid 7) are walked by its AirEvent; every other type has the same fixed buttons. */
    public static boolean isBaseKeyCode(int tid, String key) {
        return BASE_KEY_CODES.contains(key);
    }

    public GizWifiDevice getDevice(String mac) {
        return deviceMap.get(mac);
    }

    public DeviceController getDeviceController(String mac) {
        return deviceControllerMap.get(mac);
    }

    public HashMap<String, DeviceController> getDeviceControllerMap() {
        return deviceControllerMap;
    }

    /** A blaster can be used when it is known, has a controller and is subscribed online. */
    public boolean isDeviceOrControllerUnavailable(GizWifiDevice device, DeviceController controller) {
        return device == null || controller == null || device.getNetStatus() != GizWifiDeviceNetStatus.GizDeviceControlled;
    }
}
