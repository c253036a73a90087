/*
 * React Native bridge module that lets JavaScript drive the app's home-screen widgets. Widget data
 * from JavaScript is cached in PreferencesUtil, split into a per-widget device list, and then
 * broadcast to MultipleAppWidget and SingleAppWidget. appWidgetCreatResult completes a pending
 * widget configuration by answering whichever configuration activities MainApplication holds,
 * closing the main activity and clearing the stored intent JSON. The JavaScript side can also read
 * and write that stored intent JSON through a callback-based getter and a setter.
 */
package appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galrenex.MainApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import common.HLog;
import common.PreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@ReactModule(name = AppWidgetReactModule.MODULE_NAME)
public class AppWidgetReactModule extends ReactContextBaseJavaModule {
    /**
     * JavaScript finds the module by this name, so renaming it breaks every caller.
     */
    public final static String MODULE_NAME = "AppWidgetReactModule";
    private String TAG = this.getClass().getSimpleName();

    public AppWidgetReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    /**
     * Sends the same action and data to both widget providers; empty or null data sends nothing.
     */
    @ReactMethod
    public void sendBroadcast(String action, String data){
       Log.i(TAG, "sendBroadcast action:" + action + ",  data:" + data);
       if (TextUtils.isEmpty(data))
           return;
       broadcastAppWidget(MultipleAppWidget.class, action, data);
       broadcastAppWidget(SingleAppWidget.class, action, data);
    }

    /**
     * Wraps the intent in a PendingIntent and sends it immediately, so it reaches the provider as
     * an explicit broadcast. Any failure is logged and swallowed.
     */
    private void broadcastAppWidget(Class clazz, String action, String data){
        try {
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            Intent defaultIntent = new Intent(reactApplicationContext, clazz);
            defaultIntent.setAction(action);
            defaultIntent.putExtra("appWidgetData", data);
            // A unique category keeps PendingIntents with request code 0 from matching earlier
            // ones, so FLAG_UPDATE_CURRENT never rewrites an intent that is still waiting to be
            // delivered.
            defaultIntent.addCategory(System.nanoTime() + "");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(reactApplicationContext, 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        }catch (Exception e){
            HLog.e(TAG, e);
        }
    }

    /**
     * Each held activity is answered at most once, because its reference is cleared right after
     * use. The stored intent JSON is emptied so a later launch does not replay this configuration.
     */
    @ReactMethod
    public void appWidgetCreatResult(boolean isOk){
        Log.i(TAG, " appWidgetCreatResult isOk: " + isOk);
        Context context = getReactApplicationContext();
        if (context == null) {
            Log.i(TAG, " appWidgetCreatResult context == null");
            return;
        }
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        if (mainApplication == null) {
            Log.i(TAG, " appWidgetCreatResult mainApplication == null");
            return;
        }
        // The multiple and single configuration activities are checked separately, so both get the
        // result if both are pending.
        if (mainApplication.mMultipleAppWidgetActivity != null) {
            mainApplication.mMultipleAppWidgetActivity.setAppWidetResult(isOk);
            mainApplication.mMultipleAppWidgetActivity = null;
        } else {
            Log.i(TAG, " appWidgetCreatResult mMultipleAppWidgetActivity == null");
        }
        if (mainApplication.mSingleAppWidgetActivity != null) {
            mainApplication.mSingleAppWidgetActivity.setAppWidetResult(isOk);
            mainApplication.mSingleAppWidgetActivity = null;
        } else {
            Log.i(TAG, " appWidgetCreatResult mSingleAppWidgetActivity == null");
        }
        // Closes the main activity that was opened for the configuration flow.
        if (mainApplication.mMainActivity != null) {
            mainApplication.mMainActivity.finish();
            mainApplication.mMainActivity = null;
        } else {
            Log.i(TAG, " appWidgetCreatResult mMainActivity == null");
        }
        PreferencesUtil mPreferencesUtil = new PreferencesUtil(context);
        mPreferencesUtil.setAppWidgetIntentJsonStr("");
        Log.i(TAG, " appWidgetCreatResult end");
    }

    /**
     * Caches user, device and widget data from the JSON, rebuilds each widget's device list, and
     * then asks both providers to redraw.
     */
    @ReactMethod
    public void updateAllAppWidget(String jsonDataStr) {
        try {
            if (TextUtils.isEmpty(jsonDataStr))
                return;
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            PreferencesUtil preferencesUtil = new PreferencesUtil(reactApplicationContext);
            // A payload identical to the last stored one returns early, so neither caching nor
            // broadcasting repeats.
            if (jsonDataStr.equals(preferencesUtil.getLastAppWidgetUpdateJsonStr())) {
                Log.i(TAG, "updateAllAppWidget  data.equals(preferencesUtil.getLastAppWidgetUpdateJsonStr())");
                return;
            }
            // Saved before parsing, so malformed JSON is also skipped the next time the same
            // string is sent.
            preferencesUtil.setLastAppWidgetUpdateJsonStr(jsonDataStr);
            JSONObject jsonObject = new JSONObject(jsonDataStr);
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                preferencesUtil.setUserJsonStr(userObject.toString());
                preferencesUtil.setUserNicknameStr(userObject.optString("nickname", ""));
            }
            // Written even when absent, as an empty string, which then matches only widget entries
            // with an empty or missing userId.
            preferencesUtil.setUserIdStr(jsonObject.optString("userId", ""));
            JSONArray allDeviceJSONArray = jsonObject.optJSONArray("deviceList");
            if (allDeviceJSONArray != null)
                preferencesUtil.setAllDeviceJsonStr(allDeviceJSONArray.toString());
            JSONArray appWidgetData = jsonObject.optJSONArray("appWidgetData");
            if (appWidgetData != null)
                preferencesUtil.setAppWidgetDataJsonStr(appWidgetData.toString());
            // Runs after deviceList and appWidgetData are stored, since it reads them back from
            // preferences.
            updateAllAppWidgetDeviceListData();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Reached after a parse error too, so the providers are broadcast even when caching
        // failed; only the empty and duplicate cases skip this.
        updateAppWidget(MultipleAppWidget.class, jsonDataStr);
        updateAppWidget(SingleAppWidget.class, jsonDataStr);
    }

    private void updateAppWidget(Class clazz, String jsonDataStr){
        try {
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            Intent defaultIntent = new Intent(reactApplicationContext, clazz);
            defaultIntent.setAction("ACTION_APP_WIDGET_UPDATE");
            defaultIntent.putExtra("appWidgetData", jsonDataStr);
            defaultIntent.addCategory(System.nanoTime() + "");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(reactApplicationContext, 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        }catch (Exception e){
            HLog.e(TAG, e);
        }
    }

    /**
     * Returns the stored value asynchronously through the callback; with a null callback nothing
     * is returned.
     */
    @ReactMethod
    public void getAppWidgetIntentJsonStr(Callback callback) {
        PreferencesUtil util = new PreferencesUtil(getReactApplicationContext());
        if (callback != null)
            callback.invoke(util.getAppWidgetIntentJsonStr());
    }

    @ReactMethod
    public void setAppWidgetIntentJsonStr(String jsonStr){
        PreferencesUtil util = new PreferencesUtil(getReactApplicationContext());
        util.setAppWidgetIntentJsonStr(jsonStr);
    }

    /**
     * For each widget entry owned by the current user, resolves its device ids against the full
     * device list and stores the matches under that widget's id. If either cached array is
     * missing, no widget's device list is touched.
     */
    private void updateAllAppWidgetDeviceListData() {
        Log.i(TAG, "updateAllAppWidgetDeviceListData()");
        PreferencesUtil util = new PreferencesUtil(getReactApplicationContext());
        String userId = util.getUserIdStr();
        JSONArray allDeviceJSONArray = util.getAllDeviceJSONArray();
        JSONArray appWidgetData = util.getAppWidgetDataJSONArray();
        if (allDeviceJSONArray == null || appWidgetData == null) {
            Log.i(TAG, ",allDeviceJSONArray == null || appWidgetData == null");
            return;
        }
        try {
            int count = appWidgetData.length();
            for (int a = 0; a < count; a++) {
                JSONObject tempAppWidgetData = appWidgetData.getJSONObject(a);
                // Entries for other users are skipped, so their stored device lists keep their
                // earlier values.
                if (tempAppWidgetData.optString("userId", "").equals(userId)) {
                    JSONArray tempDeviceJSONArray = new JSONArray();
                    // devices is read as a string and parsed again, and a missing field yields an
                    // empty list.
                    JSONArray deviceidList = new JSONArray(tempAppWidgetData.optString("devices", "[]"));
                    int deviceCount = deviceidList.length();
                    for (int i = 0; i < deviceCount; i++) {
                        // Ids with no match in the full list are left out, so the stored list can
                        // be shorter than the id list.
                        JSONObject deviceJSONObject = getDeviceJSONObject(allDeviceJSONArray, deviceidList.getString(i));
                        if (null != deviceJSONObject) {
                            tempDeviceJSONArray.put(deviceJSONObject);
                        }
                    }

                    // A missing appWidgetId stores the list under id 0.
                    util.setAppWidgetDevicesJsonStr(tempAppWidgetData.optInt("appWidgetId", 0), tempDeviceJSONArray.toString());
                    Log.i(TAG, "tempAppWidgetData.optInt(\"appWidgetId\",0):" + tempAppWidgetData.optInt("appWidgetId", 0));
                    Log.i(TAG, "tempDeviceJSONArray.toString():" + tempDeviceJSONArray.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Linear search returning the first device whose deviceid equals the given id; returns null
     * when there is no match or reading fails.
     */
    private JSONObject getDeviceJSONObject(JSONArray allDeviceJSONArray, String deviceId) {
        try {
            int count = allDeviceJSONArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject tempDeviceJSONObject = allDeviceJSONArray.getJSONObject(i);
                if (tempDeviceJSONObject.optString("deviceid", "").equals(deviceId))
                    return tempDeviceJSONObject;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }
}
