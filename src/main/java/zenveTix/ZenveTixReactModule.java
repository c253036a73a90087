/*
 * Bridges JavaScript to the Gizwits Wi-Fi SDK and the Yaokan infrared SDK. It onboards universal
 * IR remote hubs and lists them, and it walks a remote-code catalogue step by step: device type,
 * then brand, then matched remotes, then full key data. It also drives key learning, night-light
 * and raw infrared sends on a chosen hub. Most methods answer once through a React Callback with a
 * map holding an integer error and a message: 0 for success, 1 for failure, and 10005 passed
 * through in one case. Devices, per-MAC controllers, the thread pool and the current
 * air-conditioner event are all reached through the ZenveTixUtil singleton. Catalogue and air
 * lookups run on that pool and answer from SDK listeners, while device, learning and send calls
 * run on the calling thread.
 */
package zenveTix;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.yaokan.sdk.ir.YKanHttpListener;
import com.yaokan.sdk.ir.YkanIRInterfaceImpl;
import com.yaokan.sdk.model.AirConCatogery;
import com.yaokan.sdk.model.AirEvent;
import com.yaokan.sdk.model.AirKey;
import com.yaokan.sdk.model.AirStatus;
import com.yaokan.sdk.model.BaseResult;
import com.yaokan.sdk.model.Brand;
import com.yaokan.sdk.model.BrandResult;
import com.yaokan.sdk.model.DeviceDataStatus;
import com.yaokan.sdk.model.DeviceType;
import com.yaokan.sdk.model.DeviceTypeResult;
import com.yaokan.sdk.model.KeyCode;
import com.yaokan.sdk.model.MatchRemoteControl;
import com.yaokan.sdk.model.MatchRemoteControlResult;
import com.yaokan.sdk.model.RemoteControl;
import com.yaokan.sdk.model.SendType;
import com.yaokan.sdk.model.YKError;
import com.yaokan.sdk.wifi.DeviceConfig;
import com.yaokan.sdk.wifi.DeviceController;
import com.yaokan.sdk.wifi.DeviceManager;
import com.yaokan.sdk.wifi.listener.IDeviceConfigListener;
import com.yaokan.sdk.wifi.listener.LearnCodeListener;

import java.util.HashMap;
import java.util.List;

@ReactModule(name = ZenveTixReactModule.MODULE_NAME)
public class ZenveTixReactModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "ZenveTixReactModule";

    /**
     * The log tag is the runtime class's simple name. Because it is an instance field, a subclass
     * would log under its own name.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * The base class keeps the context. Every method below fetches it again through
     * getReactApplicationContext instead of storing it here.
     */
    public ZenveTixReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Anonymous login hands the application context and the callback to ZenveTixUtil's
     * two-argument login. No reply is built here; that helper answers the callback.
     */
    @ReactMethod
    public void loginAnonymous(Callback callback) {
        Log.i(TAG, "loginAnonymous");
        ReactApplicationContext mContext = getReactApplicationContext();
        ZenveTixUtil.getInstance().login(mContext,callback);
    }

    /**
     * Only the username is logged, not the password. Both credentials go to ZenveTixUtil's
     * four-argument login.
     */
    @ReactMethod
    public void login(final String username, final String password, Callback callback) {
        Log.i(TAG, "login username : "+username);
        ReactApplicationContext mContext = getReactApplicationContext();
        // The callback is handed to ZenveTixUtil, which decides when and how it is invoked.
        ZenveTixUtil.getInstance().login(mContext,username,password,callback);
    }

    /**
     * Starts one-touch airlink provisioning of a hub onto the network named by ssid and password.
     * The reply is built later in the IDeviceConfigListener, not when this method returns. One
     * callbackMap is created up front and filled by whichever branch of didSetDeviceOnboardingX
     * runs.
     */
    @ReactMethod
    public void addDevice(final String ssid, final String password, final Callback callback) {
        Log.i(TAG, "addDevice ssid : "+ssid);
        ReactApplicationContext mContext = getReactApplicationContext();
        final WritableMap callbackMap = Arguments.createMap();
        DeviceConfig deviceConfig = new DeviceConfig(mContext, new IDeviceConfigListener() {
            @Override
            public void didSetDeviceOnboarding(GizWifiErrorCode gizWifiErrorCode, String mac, String did, String productKey) {
                // This variant of the listener only logs the MAC, did and product key. Every reply
                // to JavaScript comes from didSetDeviceOnboardingX, which receives the device
                // object itself.
                Log.i(TAG, "addDevice didSetDeviceOnboarding result : "+gizWifiErrorCode+" , mac : "+mac+" , did ： "+did+" , productKey : "+productKey);
            }

            @Override
            public void didSetDeviceOnboardingX(GizWifiErrorCode result, GizWifiDevice gizWifiDevice) {
                Log.i(TAG, "addDevice didSetDeviceOnboardingX result : "+result+"");
                // A still-running status returns before callbackMap or the callback is touched, so
                // this report produces no reply to JavaScript.
                if(result == GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING) {//正在配置操作
                    return;
                }
                // Success needs both the success code and a non-null device. A success code with a
                // null device falls to the else branch and is answered as not found with error 1.
                if(result == GizWifiErrorCode.GIZ_SDK_SUCCESS && gizWifiDevice != null) {
                    Log.i(TAG, "addDevice didSetDeviceOnboardingX "+gizWifiDevice.toString());
                    // The device is serialized with fastjson once, and the same string is logged
                    // and sent. JavaScript gets it as a JSON string under gizWifiDevice, not as a
                    // nested map, and it is bound and subscribed through ZenveTixUtil before the
                    // reply is sent.
                    String deviceStr = JSON.toJSONString(gizWifiDevice);
                    Log.i(TAG, "addDevice didSetDeviceOnboardingX jsonStr:"+deviceStr);
                    //绑定设备
                    ZenveTixUtil.getInstance().bindAndSubscribeDevice(gizWifiDevice);
                    //回调
                    if (callback != null) {
                        callbackMap.putInt("error",0);
                        callbackMap.putString("message","已找到红外万能遥控器设备");
                        callbackMap.putString("gizWifiDevice",deviceStr);
                        callback.invoke(callbackMap);
                    }
                } else {
                    //回调
                    if (callback != null) {
                        // Every other result code ends here with error 1 and no gizWifiDevice key.
                        // So does a success that carried no device.
                        callbackMap.putInt("error",1);
                        callbackMap.putString("message","未找到红外万能遥控器设备");
                        callback.invoke(callbackMap);
                    }
                }
            }
        });
        // The same ssid and password go to setPwdSSID and then to startAirlink. The listener was
        // passed to the DeviceConfig constructor, so it is already in place when provisioning
        // starts.
        deviceConfig.setPwdSSID(ssid,password);//WIFI名称,Wi-Fi密码
        deviceConfig.startAirlink(ssid,password);//开启一键配置
    }

    /**
     * Reads the devices DeviceManager reports as usable and answers with them as one fastjson
     * string under deviceList. The reply carries error 0 whether or not any device is found, so an
     * empty list still counts as success.
     */
    @ReactMethod
    public List<GizWifiDevice> getDeviceList(Callback callback) {
        Log.i(TAG, "getDeviceList");
        DeviceManager mDeviceManager = DeviceManager.instanceDeviceManager(getReactApplicationContext());
        List<GizWifiDevice> devices = mDeviceManager.getCanUseGizWifiDevice();
        Log.i(TAG, "getDeviceList devices:"+devices);
        if (callback != null) {
            WritableMap callbackMap = Arguments.createMap();
            callbackMap.putInt("error",0);
            callbackMap.putString("message","获取红外万能遥控器列表成功");
            callbackMap.putString("deviceList",JSON.toJSONString(devices));
            callback.invoke(callbackMap);
        }
        return devices;
    }

    /**
     * Searches the usable devices in order for the one whose MAC equals arg.macAddress, then
     * answers with the first match as JSON and returns it. With no match, it answers error 1 with
     * the requested MAC at the front of the message.
     */
    @ReactMethod
    public GizWifiDevice getDevice(ReadableMap arg, Callback callback) {
        DeviceManager mDeviceManager = DeviceManager.instanceDeviceManager(getReactApplicationContext());
        List<GizWifiDevice> devices = mDeviceManager.getCanUseGizWifiDevice();
        String macAddress = arg.getString("macAddress");
        WritableMap callbackMap = Arguments.createMap();
        for (GizWifiDevice device : devices) {
            // String.equals is case-sensitive, so "AA:BB" does not match "aa:bb". A null
            // macAddress from arg never matches a non-null device MAC.
            if (device.getMacAddress().equals(macAddress)) {
                if (callback != null) {
                    callbackMap.putInt("error",0);
                    callbackMap.putString("message","已找到红外万能遥控器设备");
                    callbackMap.putString("gizWifiDevice",JSON.toJSONString(device));
                    callback.invoke(callbackMap);
                }
                return device;
            }
        }
        if (callback != null) {
            callbackMap.putInt("error",1);
            callbackMap.putString("message",macAddress+"未找到红外万能遥控器设备");
            callback.invoke(callbackMap);
        }
        return null;
    }

    /**
     * First catalogue step: asks the IR service for the device types listed for the hub at
     * arg.macAddress. It answers with typeArray, an array of {tid, name}. The tid values feed
     * getDeviceBrandList, getMatchRemoteControlList and getRemoteControl.
     */
    @ReactMethod
    public void getDeviceTypeList(final ReadableMap arg, Callback callback) {
        ReactApplicationContext mContext = getReactApplicationContext();
        final WritableMap callbackMap = Arguments.createMap();
        // The SDK client is built on the calling thread with the application context. It is final
        // so the pool runnable can capture it.
        final YkanIRInterfaceImpl mYKanIR = new YkanIRInterfaceImpl(mContext);
        // The lookup runs on the shared pool, and the callback fires from the SDK listener.
        ZenveTixUtil.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                //查询遥控器类型
                mYKanIR.getDeviceType(arg.getString("macAddress"), new YKanHttpListener() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        // The listener receives a BaseResult, which this query casts to
                        // DeviceTypeResult. getRs() on that result holds the type list.
                        DeviceTypeResult typeResult = (DeviceTypeResult) result;
                        Log.i(TAG, "getDeviceTypeList typeResult:"+typeResult);
                        List<DeviceType> deviceTypes = typeResult.getRs();
                        Log.i(TAG, "getDeviceTypeList deviceTypes:"+deviceTypes);

                        WritableArray typeArray = Arguments.createArray();
                        // A null list leaves typeArray empty, and the reply still carries error 0.
                        // JavaScript then sees success with no types.
                        if(deviceTypes != null) {
                            for (DeviceType deviceType : deviceTypes) {
                                WritableMap typeMap = Arguments.createMap();
                                typeMap.putInt("tid",deviceType.getTid());
                                typeMap.putString("name",deviceType.getName());
                                typeArray.pushMap(typeMap);
                            }
                        }

                        //回调
                        if (callback != null) {
                            callbackMap.putInt("error",0);
                            callbackMap.putString("message","获取遥控器类型列表成功");
                            callbackMap.putArray("typeArray",typeArray);
                            callback.invoke(callbackMap);
                        }
                    }

                    @Override
                    public void onFail(YKError ykError) {
                        Log.e(TAG, "getDeviceTypeList onFail ykError: "+ykError);
                        //回调
                        if (callback != null) {
                            callbackMap.putInt("error",1);
                            // The SDK error is turned into text by string concatenation, so a null
                            // ykError becomes the text "null" instead of throwing.
                            callbackMap.putString("message","" + ykError);
                            callback.invoke(callbackMap);
                        }
                    }
                });
            }
        });
    }


    /**
     * 查询遥控器品牌接口，需要传入参数tid，表示遥控设备具体的类型
     */
    @ReactMethod
    public void getDeviceBrandList(final ReadableMap arg, Callback callback) {
        final ReactApplicationContext mContext = getReactApplicationContext();
        final WritableMap callbackMap = Arguments.createMap();
        final YkanIRInterfaceImpl mYKanIR = new YkanIRInterfaceImpl(mContext);
        // Runs on the same shared pool as the type lookup, and the reply comes from the SDK
        // listener rather than from this method.
        ZenveTixUtil.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                //查询遥控器品牌
                mYKanIR.getBrandsByType(arg.getString("macAddress"), arg.getInt("tid"), new YKanHttpListener() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        BrandResult brandResult = (BrandResult) result;
                        Log.i(TAG, "getDeviceBrandList brandResult:"+brandResult);
                        List<Brand> brands = brandResult.getRs();
                        Log.i(TAG, "getDeviceBrandList brands:"+brands);
                        // The whole list is serialized here only for the log line. The reply is
                        // built from the list one brand at a time below.
                        String brandJsonStr = JSON.toJSONString(brands);
                        Log.i(TAG, "getDeviceBrandList jsonStr:"+brandJsonStr);

                        WritableArray brandArray = Arguments.createArray();

                        // Both a null list and an empty list give an empty brandArray with error
                        // 0. The common field is copied as the integer the SDK returns.
                        if(brands != null && brands.size() > 0) {
                            for (Brand brand : brands) {
                                WritableMap brandMap = Arguments.createMap();
                                brandMap.putInt("bid",brand.getBid());
                                brandMap.putString("name",brand.getName());
                                brandMap.putInt("common",brand.getCommon());

                                brandArray.pushMap(brandMap);
                            }
                        }

                        //回调
                        if (callback != null) {
                            callbackMap.putInt("error",0);
                            callbackMap.putString("message","获取遥控器品牌列表成功");
                            callbackMap.putArray("brandArray",brandArray);
                            callback.invoke(callbackMap);
                        }
                    }

                    @Override
                    public void onFail(YKError ykError) {
                        Log.e(TAG, "getDeviceBrandList onFail ykError: "+ykError);
                        //回调
                        if (callback != null) {
                            callbackMap.putInt("error",1);
                            callbackMap.putString("message","" + ykError);
                            callback.invoke(callbackMap);
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取已匹配遥控器列表
     */
    @ReactMethod
    public void getMatchRemoteControlList(final ReadableMap arg, Callback callback) {
        // Third catalogue step: asks for the stored remotes that match brand bid and type tid on
        // the hub. For each remote it picks one representative key whose code is split into zip
        // and rc_command. An exception thrown while the request is issued, including one from
        // reading macAddress, bid or tid, is answered as error 1.
        final ReactApplicationContext mContext = getReactApplicationContext();
        final WritableMap callbackMap = Arguments.createMap();
        final YkanIRInterfaceImpl mYKanIR = new YkanIRInterfaceImpl(mContext);
        ZenveTixUtil.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取已匹配遥控器列表		查询遥控器品牌下匹配的已储存遥控器列表
                    mYKanIR.getRemoteMatched(arg.getString("macAddress"),arg.getInt("bid"), arg.getInt("tid"), new YKanHttpListener() {
                        @Override
                        public void onSuccess(BaseResult result) {
                            MatchRemoteControlResult matchRemoteControlResult = (MatchRemoteControlResult) result;
                            Log.i(TAG, "getMatchRemoteControlList matchRemoteControlResult:"+matchRemoteControlResult);
                            // getRs() gives the matched remotes. A null or empty list produces an
                            // empty matchRemoteControlArray and still error 0.
                            List<MatchRemoteControl> matchRemoteControls = matchRemoteControlResult.getRs();
                            Log.i(TAG, "getMatchRemoteControlList matchRemoteControls:"+matchRemoteControls);
                            // This serialization feeds only the log. The reply is assembled field
                            // by field below.
                            String jsonStr = JSON.toJSONString(matchRemoteControls);
                            Log.i(TAG, "getMatchRemoteControlList jsonStr:"+jsonStr);

                            WritableArray matchRemoteControlArray = Arguments.createArray();

                            if(matchRemoteControls != null && matchRemoteControls.size() > 0) {
                                for (MatchRemoteControl matchRemoteControl : matchRemoteControls) {
                                    WritableMap matchRemoteControlMap = Arguments.createMap();
                                    // rid is the identifier getRemoteControl later takes for this
                                    // remote. name and the two model strings are copied as the SDK
                                    // gives them.
                                    matchRemoteControlMap.putString("rid",matchRemoteControl.getRid());
                                    matchRemoteControlMap.putString("name",matchRemoteControl.getName());

                                    // tid here comes from the matched remote through gettId, not
                                    // from arg, so each entry carries the type the server reports
                                    // for it.
                                    matchRemoteControlMap.putInt("tid",matchRemoteControl.gettId());

                                    matchRemoteControlMap.putString("beRmodel",matchRemoteControl.getBeRmodel());
                                    matchRemoteControlMap.putString("rmodel",matchRemoteControl.getRmodel());

                                    //rcCommand中优先取key="on"，未找到on则取ok，否则取power
                                    HashMap<String, KeyCode> rcCommandMap = matchRemoteControl.getRcCommand();
                                    // If none of on, ok or power is present, the lookup falls back
                                    // to power and gets null. The entry is then pushed without any
                                    // rc_ or code fields, and a null or empty command map has the
                                    // same result.
                                    if(rcCommandMap != null && rcCommandMap.size() > 0) {
                                        String rc_key = "on";
                                        if(!rcCommandMap.containsKey(rc_key)) {
                                            if(rcCommandMap.containsKey("ok")) {
                                                rc_key = "ok";
                                            } else {
                                                rc_key = "power";
                                            }
                                        }
                                        KeyCode keyCode = rcCommandMap.get(rc_key);
                                        if (keyCode != null) {
                                            String srcCode = keyCode.getSrcCode();
                                            // A missing or too-short code is replaced by "010",
                                            // which splits into zip 1 and rc_command "0". At least
                                            // three characters are needed so that both substrings
                                            // below are valid.
                                            if (srcCode == null || srcCode.length() < 3) {
                                                srcCode = "010";
                                            }
                                            // Example: srcCode "03ABC" gives substring(0,2) "03",
                                            // parsed to 3 for zip, and substring(2) "ABC" for
                                            // rc_command. Integer.parseInt throws
                                            // NumberFormatException when the first two characters
                                            // are not digits.
                                            int rc_command_type = Integer.parseInt(srcCode.substring(0, 2));//前两个字符为比特率
                                            String rc_command = srcCode.substring(2);//第三个字符开始为发射时的字符

                                            // rc_key records which of on, ok or power was chosen,
                                            // so JavaScript knows which button the code belongs
                                            // to. rc_name carries the SDK's kn for that key.
                                            matchRemoteControlMap.putString("rc_key",rc_key);
                                            matchRemoteControlMap.putString("rc_name",keyCode.getKn());

                                            //红外编码信息
                                            matchRemoteControlMap.putString("shortCode",keyCode.getShortCode());
                                            matchRemoteControlMap.putString("srcCode",srcCode);
                                            matchRemoteControlMap.putInt("zip",rc_command_type);
                                            // rc_command_type is written as the constant 1 for
                                            // every entry, and the parsed two-digit prefix goes
                                            // under zip. srcCode is also sent whole, so both the
                                            // split form and the unsplit form reach JavaScript.
                                            matchRemoteControlMap.putInt("rc_command_type",1);
                                            matchRemoteControlMap.putString("rc_command",rc_command);
                                        }
                                    }

                                    matchRemoteControlArray.pushMap(matchRemoteControlMap);
                                }
                            }


                            //回调
                            if (callback != null) {
                                callbackMap.putInt("error",0);
                                callbackMap.putString("message","获取匹配遥控器列表成功");
                                callbackMap.putArray("matchRemoteControlArray",matchRemoteControlArray);
                                callback.invoke(callbackMap);
                            }
                        }

                        @Override
                        public void onFail(YKError ykError) {
                            Log.e(TAG, "getMatchRemoteControlList onFail ykError: "+ykError);
                            //回调
                            if (callback != null) {
                                callbackMap.putInt("error",1);
                                callbackMap.putString("message","" + ykError);
                                callback.invoke(callbackMap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // The full stack trace text, not just the exception message, is both logged
                    // and sent as the reply message.
                    Log.e(TAG, "getMatchRemoteControlList error: "+Log.getStackTraceString(e));
                    //回调
                    if (callback != null) {
                        callbackMap.putInt("error",1);
                        callbackMap.putString("message",""+Log.getStackTraceString(e));
                        callback.invoke(callbackMap);
                    }
                }
            }
        });
    }

    /**
     * 获取遥控器详细资料,可获取键位资料
     */
    @ReactMethod
    public void getRemoteControl(final ReadableMap arg, Callback callback) {
        // Final catalogue step: fetches the full details of remote rid on the hub. Unlike the
        // earlier lookups, the context, the reply map and the SDK client are all created inside
        // the pool task.
        ZenveTixUtil.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final ReactApplicationContext mContext = getReactApplicationContext();
                final WritableMap callbackMap = Arguments.createMap();
                final YkanIRInterfaceImpl mYKanIR = new YkanIRInterfaceImpl(mContext);
                mYKanIR.getRemoteDetails(arg.getString("macAddress"), arg.getString("rid"), new YKanHttpListener() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        RemoteControl remoteControl = (RemoteControl) result;
                        Log.i(TAG, "getRemoteControl remoteControl:"+remoteControl);

                        // A null result is answered as error 1, and the handler returns, so
                        // nothing below dereferences a null remoteControl.
                        if(remoteControl == null) {
                            //回调
                            if (callback != null) {
                                callbackMap.putInt("error",1);
                                callbackMap.putString("message","获取遥控器详细数据失败,remoteControl == null");
                                callback.invoke(callbackMap);
                            }
                            return;
                        }

                        String remoteControlJson = JSON.toJSONString(remoteControl);
                        Log.i(TAG, "getRemoteControl remoteControl jsonStr:"+remoteControlJson);

                        // A non-empty JSON string ends the handler with error 0 and the string
                        // itself under remoteControl. Only when serialization yields an empty
                        // string does the code go on to build a structured map.
                        if(!TextUtils.isEmpty(remoteControlJson)) {
                            //回调
                            if (callback != null) {
                                callbackMap.putInt("error",0);
                                callbackMap.putString("message","获取遥控器详细数据成功");
                                callbackMap.putString("remoteControl",remoteControlJson);
                                callback.invoke(callbackMap);
                            }
                            return;
                        }


                        WritableMap remoteControlMap = Arguments.createMap();

                        // This map mixes arg values (parentid, macAddress, deviceType, tid, tname,
                        // bid, bname) with server values (rid, name, rmodel, zip, version). All of
                        // the arg values are read from the incoming map.
                        remoteControlMap.putString("parentid",arg.getString("parentid"));
                        remoteControlMap.putString("macAddress",arg.getString("macAddress"));
                        remoteControlMap.putInt("ir_device_type",arg.getInt("deviceType"));
                        remoteControlMap.putString("thirdPartyName","红外遥控器");
                        // thirdPartyDeviceId joins the MAC and the rid with an underscore. For
                        // example, MAC "A1B2" and rid "77" give "A1B2_77", so several remotes on
                        // one hub get distinct ids.
                        remoteControlMap.putString("thirdPartyDeviceId",arg.getString("macAddress")+"_"+remoteControl.getRid());

                        remoteControlMap.putString("rid",remoteControl.getRid()); //遥控器匹配id

                        remoteControlMap.putString("name",remoteControl.getName()); //遥控器信号名称

                        // The branch below is chosen by the tid from arg, not by anything in
                        // remoteControl. The value 7 selects the air-conditioner path.
                        int tid = arg.getInt("tid");
                        remoteControlMap.putInt("tid",tid);//遥控器种类id
                        remoteControlMap.putString("tname",arg.getString("tname"));//遥控器种类名称
                        remoteControlMap.putInt("bid",arg.getInt("bid"));//遥控器品牌id
                        remoteControlMap.putString("bname",arg.getString("bname"));//遥控器品牌名称
                        remoteControlMap.putString("rmodel",remoteControl.getRmodel());//遥控器型号
                        // zip here is the remote-wide value from getZip(). In the non-air branch
                        // each key also gets its own zip, parsed from the first two characters of
                        // its code.
                        remoteControlMap.putInt("zip",remoteControl.getZip());//遥控器比特率
                        remoteControlMap.putInt("version",remoteControl.getVersion());//遥控器版本

                        // 空调
                        if(tid == 7) {
                            //1.保存并设置空调事件
                            ZenveTixUtil.getInstance().setAirEvent(remoteControl);
                            //2.返回数据给客户端使用
                            WritableMap keyCodesMap = Arguments.createMap();
                            // For tid 7 the event is handed to ZenveTixUtil first, so that
                            // getAirCommand and getAirStatus can work from it. Every key is
                            // returned as-is under its own name, without splitting srcCode.
                            HashMap<String, KeyCode> rcCommandMap = remoteControl.getRcCommand();
                            if(rcCommandMap != null && rcCommandMap.size() > 0) {
                                // 循环keyset遍历
                                for (String key : rcCommandMap.keySet()){
                                    // getRcCommand is a HashMap, so iteration order is
                                    // unspecified. The SDK's order value, copied here, is the only
                                    // ordering hint JavaScript receives for these keys.
                                    KeyCode keyCode = rcCommandMap.get(key);
                                    WritableMap keyCodeMap = Arguments.createMap();
                                    keyCodeMap.putString("kn",keyCode.getKn());
                                    keyCodeMap.putString("srcCode",keyCode.getSrcCode());
                                    keyCodeMap.putString("shortCode",keyCode.getShortCode());
                                    keyCodeMap.putInt("order",keyCode.getOrder());
                                    keyCodesMap.putMap(key,keyCodeMap);
                                }
                            }
                            remoteControlMap.putMap("keyCodes",keyCodesMap);
                        } else {
                            // 基础按键
                            WritableMap baseKeyCodesMap = Arguments.createMap();
                            // 非基础按键
                            WritableArray exKeyCodes = Arguments.createArray();
                            WritableArray keyCodesArray = Arguments.createArray();
                            // For every other type, each key's code is split as in
                            // getMatchRemoteControlList. ZenveTixUtil.isBaseKeyCode(tid, key) then
                            // sorts the key: base keys go into a map keyed by name, and the rest
                            // go into an array, with each entry carrying its own key.
                            HashMap<String, KeyCode> rcCommandMap = remoteControl.getRcCommand();
                            if(rcCommandMap != null && rcCommandMap.size() > 0) {
                                // 循环keyset遍历
                                for (String key : rcCommandMap.keySet()){
                                    KeyCode keyCode = rcCommandMap.get(key);

                                    //根据key获取key的红外编码
                                    String srcCode = keyCode.getSrcCode();
                                    // Same fallback as the match list: a code shorter than three
                                    // characters, such as "01", becomes "010", which gives zip 1
                                    // and rc_command "0".
                                    if (srcCode == null || srcCode.length() < 3) {
                                        srcCode = "010";
                                    }
                                    int rc_command_type = Integer.parseInt(srcCode.substring(0, 2));//前两个字符为比特率
                                    String rc_command = srcCode.substring(2);//第三个字符开始为发射时的字符

                                    WritableMap keyCodeMap = Arguments.createMap();
                                    keyCodeMap.putString("key",key);
                                    keyCodeMap.putString("name",keyCode.getKn());
                                    keyCodeMap.putInt("zip",rc_command_type);
                                    keyCodeMap.putInt("rc_command_type",1);
                                    keyCodeMap.putString("rc_command",rc_command);

                                    boolean isBaseKeyCode = ZenveTixUtil.isBaseKeyCode(tid,key);
                                    if(isBaseKeyCode) {
                                        baseKeyCodesMap.putMap(key,keyCodeMap);
                                    } else {
                                        exKeyCodes.pushMap(keyCodeMap);
                                    }
                                }
                            }
                            // Both containers are attached even when the command map is null or
                            // empty, so the reply always contains baseKeyCodes and exKeyCodes,
                            // possibly empty.
                            remoteControlMap.putMap("baseKeyCodes",baseKeyCodesMap);
                            remoteControlMap.putArray("exKeyCodes",exKeyCodes);
                            remoteControlMap.putArray("keyCodes",keyCodesArray);
                        }



                        //回调
                        if (callback != null) {
                            callbackMap.putInt("error",0);
                            callbackMap.putString("message","获取遥控器详细数据成功");
                            callbackMap.putMap("remoteControl",remoteControlMap);
                            callback.invoke(callbackMap);
                        }
                    }

                    @Override
                    public void onFail(YKError ykError) {
                        Log.e(TAG, "getRemoteControl onFail ykError: "+ykError);
                        //回调
                        if (callback != null) {
                            int error = 1;
                            // Only the SDK code string "10005" is passed through as its own error
                            // number; any other code, or a null error, becomes 1. For example,
                            // code "10005" replies error 10005 and code "10001" replies error 1.
                            if(ykError != null && "10005".equals(ykError.getCode())) {
                                error = 10005;
                            }
                            callbackMap.putInt("error",error);
                            callbackMap.putString("message","" + ykError);
                            callback.invoke(callbackMap);
                        }
                    }
                });
            }
        });
    }

    /**
     * 发送小夜灯命令
     */
    @ReactMethod
    public void sendNightLight(ReadableMap arg,Callback callback) {
        try {
            String macAddress = arg.getString("macAddress");
            GizWifiDevice device = ZenveTixUtil.getInstance().getDevice(macAddress);
            DeviceController controller = ZenveTixUtil.getInstance().getDeviceController(macAddress);
            // Both lookups must return a value. The message includes both of them, so the reply
            // shows which one was null.
            if(device == null || controller == null) {
                if(callback != null) {
                    callback.invoke(macAddress+"未发送夜灯命令 device : "+device+" , controller : "+controller);
                }
                return;
            }
            // The reply follows directly after sendNightLight returns, and no listener is
            // involved.
            controller.sendNightLight();
            if(callback != null) {
                callback.invoke(macAddress+"已发送夜灯命令 device : "+device+" , controller : "+controller);
            }
        } catch (Exception e) {
            if(callback != null) {
                callback.invoke("发送夜灯命令失败："+Log.getStackTraceString(e));
            }
        }
    }

    @ReactMethod
    public void setAirEvent(ReadableMap arg,Callback callback) {
        ZenveTixUtil.getInstance().setAirEvent(arg);
    }

    /**
     * 获取空调按键命令
     */
    @ReactMethod
    public void getAirCommand(final ReadableMap arg,Callback callback) {
        // Maps a JavaScript key name to an air-conditioner category and asks the stored AirEvent
        // for that category's key code. It answers with the code as a fastjson string under
        // airCommand.
        ZenveTixUtil.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                WritableMap airCommandMap = Arguments.createMap();
                // The air event lives in ZenveTixUtil and is shared by getAirCommand and
                // getAirStatus. When none is available, an error is reported.
                AirEvent airEvent = ZenveTixUtil.getInstance().getAirEvent();

                if (airEvent == null) {
                    if(callback != null) {
                        airCommandMap.putInt("error",1);
                        airCommandMap.putString("message","airEvent == null");
                        callback.invoke(airCommandMap);
                    }
                    return;
                }

                //获取按键指令
                KeyCode mKeyCode = null;
                String key = arg.getString("key");
                // A switch on a String compares with equals, so names are case-sensitive and
                // "power" matches no case. An unmatched name leaves mKeyCode null, which is
                // answered as error 1 below. A null key throws NullPointerException at the switch.
                switch (key) {
                    case "Power":
                        mKeyCode = airEvent.getNextValueByCatogery(AirConCatogery.Power);
                        break;
                    case "Mode":
                        mKeyCode = airEvent.getNextValueByCatogery(AirConCatogery.Mode);
                        break;
                    case "Speed":
                        mKeyCode = airEvent.getNextValueByCatogery(AirConCatogery.Speed);
                        break;
                    case "WindUp":
                        mKeyCode = airEvent.getNextValueByCatogery(AirConCatogery.WindUp);
                        break;
                    case "WindLeft":
                        mKeyCode = airEvent.getNextValueByCatogery(AirConCatogery.WindLeft);
                        break;
                    case "TempUp":
                        // TempUp and TempDown are the only pair that share a category. TempUp asks
                        // getNextValueByCatogery and TempDown asks getForwardValueByCatogery, both
                        // on Temp.
                        mKeyCode = airEvent.getNextValueByCatogery(AirConCatogery.Temp);
                        break;
                    case "TempDown":
                        mKeyCode = airEvent.getForwardValueByCatogery(AirConCatogery.Temp);
                        break;
                }

                if(mKeyCode == null) {
                    if(callback != null) {
                        airCommandMap.putInt("error",1);
                        airCommandMap.putString("message","mKeyCode == null");
                        callback.invoke(airCommandMap);
                    }
                    return;
                }

                if(callback != null) {
                    airCommandMap.putInt("error",0);
                    airCommandMap.putString("message","获取空调命令成功");
                    airCommandMap.putString("airCommand",JSON.toJSONString(mKeyCode));
                    callback.invoke(airCommandMap);
                }
            }
        });
    }

    /**
     * Returns airKey.getName() when a key is set, otherwise the given default. For example, a null
     * mode becomes "a".
     */
    private String getAirKeyName(AirKey airKey, String defVlaue) {
        return airKey != null ? airKey.getName() : defVlaue;
    }

    /**
     * 获取空调当前状态
     */
    @ReactMethod
    public void getAirStatus(final ReadableMap arg,Callback callback) {
        // Reads the current state of the stored AirEvent and answers with isOff plus Mode, Temp,
        // Speed, WindLeft and WindUp as key names. A missing event and a missing current status
        // are each answered as error 1, with a message naming which one was null.
        ZenveTixUtil.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                WritableMap airStatusMap = Arguments.createMap();

                AirEvent airEvent = ZenveTixUtil.getInstance().getAirEvent();

                if (airEvent == null) {
                    if(callback != null) {
                        airStatusMap.putInt("error",1);
                        airStatusMap.putString("message","airEvent == null");
                        callback.invoke(airStatusMap);
                    }
                    return;
                }

                AirStatus airStatus = airEvent.getCurrStatus();
                if(airStatus == null) {
                    if(callback != null) {
                        airStatusMap.putInt("error",1);
                        airStatusMap.putString("message","airStatus == null");
                        callback.invoke(airStatusMap);
                    }
                    return;
                }

                WritableMap statusMap = Arguments.createMap();
                // isOff is read from the event itself, while the remaining fields come from the
                // current AirStatus.
                statusMap.putBoolean("isOff",airEvent.isOff());
                // The short form applies only when arg has a version key equal to 1; an absent
                // version or any other number takes the full form. hasKey is checked first, so
                // getInt runs only when the key exists.
                if(arg.hasKey("version") && 1 == arg.getInt("version")) {
                    // Example: a status whose mode is null and whose temp key is named "26" gives
                    // Mode "a" and Temp "26". Temp falls back to "16" only when its key is null.
                    statusMap.putString("Mode",getAirKeyName(airStatus.getMode(),"a"));
                    statusMap.putString("Temp",getAirKeyName(airStatus.getTemp(),"16"));

                    //version为1时风速、风左右、风上下固定为默认值s0、l0、u0
                    statusMap.putString("Speed","s0");
                    statusMap.putString("WindLeft","l0");
                    statusMap.putString("WindUp","u0");
                } else {
                    statusMap.putString("Mode",getAirKeyName(airStatus.getMode(),"a"));
                    statusMap.putString("Temp",getAirKeyName(airStatus.getTemp(),"16"));
                    statusMap.putString("Speed",getAirKeyName(airStatus.getSpeed(),"s0"));
                    statusMap.putString("WindLeft",getAirKeyName(airStatus.getWindLeft(),"l0"));
                    statusMap.putString("WindUp",getAirKeyName(airStatus.getWindUp(),"u0"));
                }


                if(callback != null) {
                    airStatusMap.putInt("error",0);
                    airStatusMap.putString("message","获取空调命令成功");
                    airStatusMap.putMap("airStatus",statusMap);
                    callback.invoke(airStatusMap);
                }
            }
        });
    }

    /**
     * 开始学习按键
     */
    @ReactMethod
    public void startLearn0(ReadableMap arg, final Callback callback) {
        try {
            Log.i(TAG, "startLearn arg:"+arg);
            final String macAddress = arg.getString("macAddress");

            if(ZenveTixUtil.getInstance().getDeviceControllerMap().containsKey(macAddress)) {
                DeviceController controller = ZenveTixUtil.getInstance().getDeviceControllerMap().get(macAddress);
                controller.initLearn(new LearnCodeListener() {
                    // The React callback takes one answer: keys learned after it are only logged.
                    private boolean answered;

                    @Override
                    public void didReceiveData(DeviceDataStatus dataStatus, String data) {
                        Log.i(TAG, "startLearn dataStatus:"+dataStatus+",data:"+data);
                        // Only success and failure reach the callback, and any other status is
                        // just logged. This variant's reply holds only dataStatus and data, with
                        // no error or message keys, and it does not stop learning on failure.
                        switch (dataStatus) {
                            case DATA_LEARNING_SUCCESS://学习成功
                                if(callback != null && !answered) {
                                    answered = true;
                                    WritableMap callbackMap = Arguments.createMap();
                                    // dataStatus is sent as the enum's string form. data is
                                    // concatenated onto an empty string, so a null data arrives as
                                    // "null".
                                    callbackMap.putString("dataStatus",""+dataStatus);
                                    callbackMap.putString("data",""+data);

                                    callback.invoke(callbackMap);
                                }
                                break;
                            case DATA_LEARNING_FAILED://学习失败
                                if(callback != null && !answered) {
                                    answered = true;
                                    WritableMap callbackMap = Arguments.createMap();
                                    callbackMap.putString("dataStatus",""+dataStatus);
                                    callbackMap.putString("data",""+data);

                                    callback.invoke(callbackMap);
                                }
                                break;
                        }
                    }
                });
                controller.startLearn();
            }
        } catch (Exception e) {
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",1);
                callbackMap.putString("message","学习按键异常："+Log.getStackTraceString(e));
                callback.invoke(callbackMap);
            }
        }
    }

    /**
     * 退出学习
     */
    @ReactMethod
    public void learnStop0(ReadableMap arg, final Callback callback) {
        // Stops learning through the controller map. It replies error 0 when the MAC has a
        // controller and error 1 when it does not, without checking whether a device is bound.
        try {
            Log.i(TAG, "learnStop arg:"+arg);
            final String macAddress = arg.getString("macAddress");

            if(ZenveTixUtil.getInstance().getDeviceControllerMap().containsKey(macAddress)) {
                DeviceController controller = ZenveTixUtil.getInstance().getDeviceControllerMap().get(macAddress);
                controller.learnStop();
                if(callback != null) {
                    WritableMap callbackMap = Arguments.createMap();
                    callbackMap.putInt("error",0);
                    callbackMap.putString("message","停止学习按键成功");
                    callback.invoke(callbackMap);
                }
            } else {
                if(callback != null) {
                    WritableMap callbackMap = Arguments.createMap();
                    callbackMap.putInt("error",1);
                    callbackMap.putString("message","停止学习按键失败");
                    callback.invoke(callbackMap);
                }
            }
        } catch (Exception e) {
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",1);
                callbackMap.putString("message","停止学习按键异常："+Log.getStackTraceString(e));
                callback.invoke(callbackMap);
            }
        }
    }

    /**
     * 开始学习按键
     */
    @ReactMethod
    public void startLearn(ReadableMap arg, final Callback callback) {
        // Puts the hub's controller into learning mode and replies once, with the learned code or
        // with the failure. initLearn is called before startLearn, so the listener is in place
        // when learning begins.
        try {
            Log.i(TAG, "startLearn arg:"+arg);
            final String macAddress = arg.getString("macAddress");

            // Device and controller are fetched separately by MAC. Both are final because the
            // listener below puts them into its messages.
            final GizWifiDevice device = ZenveTixUtil.getInstance().getDevice(macAddress);
            final DeviceController controller = ZenveTixUtil.getInstance().getDeviceController(macAddress);
            // Availability is decided by ZenveTixUtil rather than by a plain null check, unlike
            // learnStop and sendNightLight.
            if(ZenveTixUtil.getInstance().isDeviceOrControllerUnavailable(device,controller)) {
                if(callback != null) {
                    WritableMap callbackMap = Arguments.createMap();
                    callbackMap.putInt("error",1);
                    callbackMap.putString("message",macAddress+"学习按键失败 device : "+device+" , controller : "+controller);
                    callback.invoke(callbackMap);
                }
                return;
            }

            controller.initLearn(new LearnCodeListener() {
                // The React callback takes one answer: keys learned after it are only logged.
                private boolean answered;

                @Override
                public void didReceiveData(DeviceDataStatus dataStatus, String data) {
                    Log.i(TAG, "startLearn dataStatus:"+dataStatus+",data:"+data);
                    switch (dataStatus) {
                        case DATA_LEARNING_SUCCESS://学习成功
                            if(callback != null && !answered) {
                                answered = true;
                                WritableMap callbackMap = Arguments.createMap();
                                callbackMap.putInt("error",0);
                                // On success, learning mode is left running, and learnStop or
                                // learnStop0 ends it. The learned code goes under data, next to
                                // dataStatus as text.
                                callbackMap.putString("message",macAddress+"学习按键成功 device : "+device+" , controller : "+controller);
                                callbackMap.putString("dataStatus",""+dataStatus);
                                callbackMap.putString("data",""+data);

                                callback.invoke(callbackMap);
                            }
                            break;
                        case DATA_LEARNING_FAILED://学习失败，退出学习模式
                            // Failure calls learnStop before replying, so the hub leaves learning
                            // mode even after the callback has been used. Only the reply is
                            // guarded by answered.
                            controller.learnStop();
                            if(callback != null && !answered) {
                                answered = true;
                                WritableMap callbackMap = Arguments.createMap();
                                callbackMap.putInt("error",1);
                                callbackMap.putString("message",macAddress+"学习按键失败 device : "+device+" , controller : "+controller);
                                callbackMap.putString("dataStatus",""+dataStatus);
                                callbackMap.putString("data",""+data);

                                callback.invoke(callbackMap);
                            }
                            break;
                    }
                }
            });
            controller.startLearn();
        } catch (Exception e) {
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",1);
                callbackMap.putString("message","学习按键异常："+Log.getStackTraceString(e));
                callback.invoke(callbackMap);
            }
        }
    }

    /**
     * 退出学习
     */
    @ReactMethod
    public void learnStop(ReadableMap arg, final Callback callback) {
        // Stops learning for the hub at macAddress. It needs both a bound device and a controller,
        // checked with a plain null test, and replies error 0 as soon as learnStop returns.
        try {
            Log.i(TAG, "learnStop arg:"+arg);
            final String macAddress = arg.getString("macAddress");

            final GizWifiDevice device = ZenveTixUtil.getInstance().getDevice(macAddress);
            final DeviceController controller = ZenveTixUtil.getInstance().getDeviceController(macAddress);
            if(device == null || controller == null) {
                if(callback != null) {
                    WritableMap callbackMap = Arguments.createMap();
                    callbackMap.putInt("error",1);
                    callbackMap.putString("message",macAddress+"未停止学习按键 device : "+device+" , controller : "+controller);
                    callback.invoke(callbackMap);
                }
                return;
            }

            controller.learnStop();
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",0);
                callbackMap.putString("message",macAddress+"已停止学习按键 device : "+device+" , controller : "+controller);
                callback.invoke(callbackMap);
            }
        } catch (Exception e) {
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",1);
                callbackMap.putString("message","停止学习按键异常："+Log.getStackTraceString(e));
                callback.invoke(callbackMap);
            }
        }
    }

    /**
     * 通过SDK发送红外命令
     */
    @ReactMethod
    public void sendInfraredCMD(ReadableMap arg, Callback callback) {
        // Sends arg.srcCode unchanged as an infrared command through the hub's controller. The
        // code is not split into zip and rc_command here, so a full catalogue code such as "03ABC"
        // is what sendCMD receives.
        try {
            Log.i(TAG, "sendInfraredCMD arg:"+arg);
            String macAddress = arg.getString("macAddress");

            GizWifiDevice device = ZenveTixUtil.getInstance().getDevice(macAddress);
            DeviceController controller = ZenveTixUtil.getInstance().getDeviceController(macAddress);
            if(ZenveTixUtil.getInstance().isDeviceOrControllerUnavailable(device,controller)) {
                if(callback != null) {
                    WritableMap callbackMap = Arguments.createMap();
                    callbackMap.putInt("error",1);
                    callbackMap.putString("message",macAddress+"未通过SDK发送红外码命令 device : "+device+" , controller : "+controller);
                    callback.invoke(callbackMap);
                }
                return;
            }

            // The reply follows directly after sendCMD returns. This method does not wait for any
            // delivery result from the hub.
            controller.sendCMD(arg.getString("srcCode"), SendType.Infrared);
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",0);
                callbackMap.putString("message",macAddress+"已通过SDK发送红外码命令 device : "+device+" , controller : "+controller);
                callback.invoke(callbackMap);
            }
        } catch (Exception e) {
            if(callback != null) {
                WritableMap callbackMap = Arguments.createMap();
                callbackMap.putInt("error",1);
                callbackMap.putString("message","通过SDK发送红外码命令异常："+Log.getStackTraceString(e));
                callback.invoke(callbackMap);
            }
        }
    }

    /**
     * React Native registers the module under the returned name. Reusing MODULE_NAME keeps this
     * name and the annotation's name the same.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
