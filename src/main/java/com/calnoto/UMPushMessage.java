/*
 * Wraps one received Umeng push message and rewrites its title and text for display when it is
 * constructed. The constructor first switches the application's shared Resources to the user's
 * chosen language. It then parses the message's custom payload as JSON, takes its apikey as the
 * target user, and hands the payload to changeUmengSwitchPushInternation. That method fills title
 * and text by msg_type, either from localized strings or, for alarm pushes, from device names that
 * NativeRfBridgeModule keeps in preferences. The getters read the mutated UMessage fields
 * directly, so callers see the rewritten values.
 */
package com.calnoto;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galrenex.MainApplication;
import com.galrenex.R;
import com.umeng.message.entity.UMessage;
import com.util.VibrateUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UMPushMessage implements IPushMessage {
    private final String TAG = UMPushMessage.class.getSimpleName();
    /**
     * The title and text of this object are overwritten in place, so the caller's UMessage
     * reference sees the same changes.
     */
    private UMessage mUmessage;
    /**
     * Holds the payload's apikey, or "" when the payload is missing, unparsable or has no apikey;
     * it is never null after construction.
     */
    private String mUser;

    public UMPushMessage(UMessage msg) {
        mUmessage = msg;
        // Must run before the R.string lookups below so they come out in the chosen language; it
        // changes the Resources shared by the whole application, not just this message.
        applyCurrentLanguage();
        Log.i(TAG,"this.mUmessage.title:"+this.mUmessage.title+", this.Umessage.ticker:"+this.mUmessage.ticker);
        JSONObject json = null;
        try {
            // A null or empty payload skips parsing, and a malformed one is logged; both leave
            // json null, which makes the rewrite step return at once.
            if (!TextUtils.isEmpty(getBackgroundMessage())) {
                Log.i(TAG,"bgmsg:"+getBackgroundMessage());
                json = new JSONObject(getBackgroundMessage());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        if (json != null) {
            setUser(json.optString("apikey"));
        }
        // optString already gives "" for a missing apikey, so this only turns a never-set null (no
        // parsed payload) into "".
        if(TextUtils.isEmpty(getForUser())){
            setUser("");
        }
        changeUmengSwitchPushInternation(json);
    }

    public Resources getResource() {
        return MainApplication.getInstance().getResources();
    }

    /**
     * languageJson maps the stored language code to a Locale object. A code with no entry falls
     * back to English, and the Traditional Chinese default survives only if the lookup throws
     * JSONException.
     */
    private void applyCurrentLanguage() {
        Resources resources = MainApplication.getInstance().getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        String language = MainApplication.getInstance().preferencesUtil.getCurrentLanguage();
        JSONObject languageJson = MainApplication.getInstance().languageJson;
        Locale locale = Locale.TRADITIONAL_CHINESE;
        try {
            if (languageJson.has(language)) {
                locale = (Locale) languageJson.get(language);
            } else {
                locale = Locale.ENGLISH;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        config.locale = locale;
        Log.i(TAG, "当前push语言：" + locale.getLanguage());
        resources.updateConfiguration(config, dm);
    }

    /**
     * Rewrites title and text by msg_type. Any other type, or a null payload, leaves the message
     * as received. In the ops and alarm branches, JSON failures are logged before either field is
     * assigned, so the received values stay.
     */
    private void changeUmengSwitchPushInternation(JSONObject json) {
        Log.i(TAG, "changeUmengSwitchPushInternation:" + json);
        if (json == null) {
            return;
        }
        String msgtype = json.optString("msg_type");
        if ("opsNotify".equals(msgtype)) {
            // An absent request or params becomes an empty object, so the later optString lookups
            // yield "" instead of throwing.
            String request = json.optString("request");
            try {
                JSONObject requestJson;
                String deviceID;
                if (TextUtils.isEmpty(request)) {
                    requestJson = new JSONObject();
                } else {
                    requestJson = new JSONObject(request);
                }
                deviceID = requestJson.optString("deviceid");
                String params = requestJson.optString("params");
                // deviceName comes from the payload's top level, not from request.
                String deviceName = json.optString("deviceName");

                JSONObject paramsJson;
                if (TextUtils.isEmpty(params)) {
                    paramsJson = new JSONObject();
                } else {
                    paramsJson = new JSONObject(params);
                }
                // A non-null switch key takes precedence, so when params carries both switch and
                // switches only the single-channel branch runs.
                if (!paramsJson.isNull("switch")) {
                    //单通道
                    String state = paramsJson.optString("switch");
                    Log.i(TAG, "opsNotify single channel deviceId:" + deviceID + " ,State:" + state + ", deviceName:" + deviceName);
                    // Without a device id or a state, the message keeps its received title and
                    // text.
                    if (TextUtils.isEmpty(deviceID) || TextUtils.isEmpty(state)) {
                        return;
                    }
                    // Any state other than "on" is reported as closed. Example: deviceName "Lamp"
                    // with state "off" gives "Lamp " plus the close string; with no deviceName and
                    // id "a1", the text is the device string, "a1 ", then the close string.
                    if ("on".equals(state)) {
                        if (TextUtils.isEmpty(deviceName)) {
                            mUmessage.text = getResource().getString(R.string.umeng_device) + deviceID + " " + getResource().getString(R.string.umeng_open);
                        } else {
                            mUmessage.text = deviceName + " " + getResource().getString(R.string.umeng_open);
                        }

                    } else {
                        if (TextUtils.isEmpty(deviceName)) {
                            mUmessage.text = getResource().getString(R.string.umeng_device) + deviceID + " " + getResource().getString(R.string.umeng_close);
                        } else {
                            mUmessage.text = deviceName + " " + getResource().getString(R.string.umeng_close);
                        }
                    }
                    mUmessage.title = getResource().getString(R.string.umeng_statu_changed);
                } else if (!paramsJson.isNull("switches")) {
                    //多通道
                    JSONArray switchStateArr = paramsJson.optJSONArray("switches");
                    Log.i(TAG, "opsNotify multi channel deviceId:" + deviceID + " ,State:" + switchStateArr + ", deviceName:" + deviceName);
                    StringBuffer channelON = new StringBuffer();
                    StringBuffer channelOFF = new StringBuffer();

                    // Only items with a non-null changed key and both switch and outlet are
                    // counted, and each is filed as on or off by its switch value. An item that is
                    // not an object, or whose outlet cannot be read as an int, throws and abandons
                    // the rewrite.
                    for (int i = 0; i < switchStateArr.length(); i++) {
                        Log.i(TAG, "switchStateArr[" + i + "] :" + switchStateArr.get(i));
                        if (!switchStateArr.getJSONObject(i).isNull("changed"))//switchs数组中的item无该属性，不发通知
                        {
                            if ((!switchStateArr.getJSONObject(i).isNull("switch")) && !switchStateArr.getJSONObject(i).isNull("outlet")) {
                                String outletName;
                                outletName = getOutletName(switchStateArr.getJSONObject(i).getInt("outlet"));
                                if (switchStateArr.getJSONObject(i).getString("switch").equals("on"))
                                    channelON.append((channelON.length() > 0 ? "," : "") + outletName);
                                else
                                    channelOFF.append((channelOFF.length() > 0 ? "," : "") + outletName);
                            }
                        }
                    }
                    // Title and text are assigned only after the loop. Example: outlet 0 on and
                    // outlet 2 off give the channel-1 name with the open string, ";", then the
                    // channel-3 name with the close string. When no item qualifies, the text
                    // becomes empty but the title still changes, and an empty deviceName leaves
                    // empty brackets in it.
                    StringBuffer messageText = new StringBuffer();
                    mUmessage.title = "【" + deviceName + "】 " + getResource().getString(R.string.umeng_statu_changed);
                    if (channelON.length() > 0) {
                        messageText.append(channelON + " " + getResource().getString(R.string.umeng_open));
                    }
                    if (channelOFF.length() > 0) {
                        messageText.append((channelON.length() > 0 ? ";" : "") + channelOFF + " " + getResource().getString(R.string.umeng_close));
                    }
                    mUmessage.text = messageText.toString();
                }

            } catch (JSONException e) {
                Log.i(TAG, e.getMessage());
            }
        } else if ("alarmNotify".equals(msgtype) ) {
            try {
                // Alarm pushes vibrate when the user's vibration switch is on. A push naming an RF
                // bridge's rfTrig item in its params takes the stored main and item device names as
                // title and text; without a stored name they stay as received. Any failure (no
                // params, a store that is not a JSON array) is logged and ignored.
                VibrateUtils.vibrate(MainApplication.getInstance(), 100L);
                String deviceId = json.optString("deviceid");
                // The store is a JSON array in which each entry maps a device id to objects
                // carrying itemDeviceId, mainDeviceName and itemDeviceName, e.g.
                // {"d1":[{"itemDeviceId":"rfTrig0","mainDeviceName":"Hall","itemDeviceName":"Door"}]}.
                JSONArray deviceArray = new JSONArray(MainApplication.getInstance().preferencesUtil.getAlarmDeviceInfo());
                String itemDeviceId = getAlarmPushItemDeviceId(json.optJSONObject("params"), deviceArray, deviceId);
                String mainDeviceName = getAlarmPushMainDeviceName(deviceId, itemDeviceId, deviceArray);
                String itemDeviceName = getAlarmPushItemDeviceName(deviceId, itemDeviceId, deviceArray);
                if (!TextUtils.isEmpty(mainDeviceName)) {
                    mUmessage.title = mainDeviceName;
                }
                if (!TextUtils.isEmpty(itemDeviceName)) {
                    mUmessage.text = itemDeviceName;
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
        } else if ("shareNotify".equals(msgtype)) {
            // Without a params object (absent, or not an object) the sender is "", as with no userName.
            JSONObject params = json.optJSONObject("params");
            String sender = params != null ? params.optString("userName") : "";
            Log.i(TAG, "shareNotify");
            mUmessage.title = getResource().getString(R.string.umeng_share_invited);
            mUmessage.text = sender;
        }
    }
    /**
     * Indexes 0 to 3 map to the four channel strings, and any other index gives an empty name. A
     * space is always appended, so an unknown index yields a single space.
     */
    private String getOutletName(int outlet_n) {
        String name = "";
        switch (outlet_n) {
            case 0:
                name = getResource().getString(R.string.channel_1);
                break;
            case 1:
                name = getResource().getString(R.string.channel_2);
                break;
            case 2:
                name = getResource().getString(R.string.channel_3);
                break;
            case 3:
                name = getResource().getString(R.string.channel_4);
                break;
            default:
                break;
        }
        name += " ";

        return name;
    }

    /**
     * Returns the first key containing "rfTrig" in the object's key iteration order, or "" when no
     * key does. A null itemJson throws NullPointerException.
     */
    private String getAlarmPushItemDeviceId(JSONObject itemJson, JSONArray deviceArray, String deviceId) {
        String itemDeviceId = "";
        Iterator<String> iterator = itemJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.contains("rfTrig")) {
                itemDeviceId = key;
                break;
            }
        }
        return itemDeviceId;
    }

    /**
     * In each stored entry's array under deviceId, takes mainDeviceName from the first object
     * whose itemDeviceId equals itemDeviceId. The break ends only the inner scan, so a match in a
     * later entry overwrites an earlier one, and non-object entries are logged and skipped. With
     * no match the result is "". An empty itemDeviceId matches objects that lack the key.
     */
    private String getAlarmPushMainDeviceName(String deviceId, String itemDeviceId, JSONArray deviceArray) {
        String mainDeviceName = "";
        Log.i(TAG, "getAlarmPushMainDeviceName mainDeviceId:" + deviceId + " .ItemDeviceId:" + itemDeviceId);
        for (int i = 0; i < deviceArray.length(); i++) {
            try {
                JSONObject deviceJson = new JSONObject(deviceArray.get(i).toString());
                Log.i(TAG, "getAlarmPushMainDeviceName itemJson:" + deviceJson);
                JSONArray idArray = deviceJson.optJSONArray(deviceId);
                Log.i(TAG, "getAlarmPushMainDeviceName nameAndIdArray:" + idArray);
                if (idArray != null) {
                    for (int j = 0; j < idArray.length(); j++) {
                        JSONObject object = new JSONObject(idArray.get(j).toString());
                        String id = object.optString("itemDeviceId");
                        String name = object.optString("mainDeviceName");
                        if (id.equals(itemDeviceId)) {
                            mainDeviceName = name;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.i(TAG, "getAlarmPushMainDeviceName jsonException");
            }
        }
        return mainDeviceName;
    }

    /**
     * Same scan as getAlarmPushMainDeviceName, but reads itemDeviceName.
     */
    private String getAlarmPushItemDeviceName(String deviceId, String itemDeviceId, JSONArray deviceArray) {
        String itemDeviceName = "";
        Log.i(TAG, "getAlarmPushItemDeviceName mainDeviceId:" + deviceId + " .ItemDeviceId:" + itemDeviceId);
        for (int i = 0; i < deviceArray.length(); i++) {
            try {
                JSONObject deviceJson = new JSONObject(deviceArray.get(i).toString());
                Log.i(TAG, "getAlarmPushItemDeviceName itemJson:" + deviceJson);
                JSONArray idArray = deviceJson.optJSONArray(deviceId);
                Log.i(TAG, "getAlarmPushItemDeviceName nameAndIdArray:" + idArray);
                if (idArray != null) {
                    for (int j = 0; j < idArray.length(); j++) {
                        JSONObject object = new JSONObject(idArray.get(j).toString());
                        String id = object.optString("itemDeviceId");
                        String name = object.optString("itemDeviceName");
                        if (id.equals(itemDeviceId)) {
                            itemDeviceName = name;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.i(TAG, "getAlarmPushItemDeviceName jsonException");
            }
        }
        return itemDeviceName;
    }

    @Override
    public String getMessageType() {
        // Only display_type "custom" counts as background, and any other value, null included,
        // counts as notification, so isBackground and isNotification are always opposite.
        return "custom".equals(mUmessage.display_type) ? "background" : "notification";
    }

    @Override
    public boolean isBackground() {
        return "background".equals(getMessageType());
    }

    @Override
    public boolean isNotification() {
        return "notification".equals(getMessageType());
    }

    @Override
    public String getNotificationText() {
        return mUmessage.text;
    }

    @Override
    public String getNotificationTitle() {
        return mUmessage.title;
    }

    @Override
    public String getNotificationTip() {
        return mUmessage.ticker;
    }

    @Override
    public String getBackgroundMessage() {
        return mUmessage.custom;
    }

    private void setUser(String user) {
        mUser = user;
    }

    @Override
    public String getForUser() {
        return mUser;
    }

}
