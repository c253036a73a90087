/*
 * Lets React Native JavaScript maintain the alarm device store, a JSON array string kept through
 * preferencesUtil that UMPushMessage reads to name alarm pushes. saveInfo replaces the store
 * wholesale. addChangeDeleteInfo replaces or appends the entries for one RF bridge id, and
 * deleteDevice drops them. These two rebuild a fresh array from the stored string entry by entry
 * and save it only when every step has parsed; on a JSONException the store stays as it was.
 */
package com.telteTra;

import android.util.Log;

import com.galrenex.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = NativeRfBridgeModule.MODULE_NAME)
public class NativeRfBridgeModule extends ReactContextBaseJavaModule {
    /**
     * JavaScript looks the module up by this name, which both the annotation and getName return.
     */
    public static final String MODULE_NAME = "NativeRfBridgeModule";
    private static final String TAG = "NativeRfBridgeModule";

    public NativeRfBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void saveInfo(ReadableArray array) {
        Log.i(TAG, "array:" + array);
        MainApplication.getInstance().preferencesUtil.saveAlarmDeviceInfo(array.toString());
    }

    @ReactMethod
    public void addChangeDeleteInfo(ReadableMap map, String rfBridgeDeviceId) {
        Log.i(TAG, "changeInfo map:" + map);
        try {
            String alarmDeviceInfo = MainApplication.getInstance().preferencesUtil.getAlarmDeviceInfo();
            // A stored string that is not a JSON array throws here, and the method logs the error
            // and saves nothing.
            JSONArray deviceInfoArray = new JSONArray(alarmDeviceInfo);
            Log.i(TAG, "before changed info array:" + alarmDeviceInfo);
            JSONArray changedInfoJsonArray = new JSONArray();
            // When the store is empty, the new array holds only map.
            if (deviceInfoArray.length() <= 0) {
                //不存在任何数据
                HashMap<String, Object> objectHashMap = map.toHashMap();
                // Nested maps and lists from map are wrapped by JSONObject, so the entry
                // serializes as nested JSON.
                JSONObject jsonObject = new JSONObject(objectHashMap);
                changedInfoJsonArray.put(jsonObject);
            } else {
                boolean matched = false;
                for (int i = 0; i < deviceInfoArray.length(); i++) {
                    String json = deviceInfoArray.get(i).toString();
                    // The id must appear in the entry's text as a whole quoted string, a key or a
                    // value, so a longer id that contains it does not match. Every matching entry
                    // is replaced by map. When entries exist but none match, map is added.
                    if (json.contains("\"" + rfBridgeDeviceId + "\"")) {
                        matched = true;
                        //更改数据
                        HashMap<String, Object> objectHashMap = map.toHashMap();
                        JSONObject jsonObject = new JSONObject(objectHashMap);
                        changedInfoJsonArray.put(jsonObject);
                    } else {
                        //原数据
                        JSONObject jsonObject = new JSONObject(json);
                        changedInfoJsonArray.put(jsonObject);
                    }
                }
                if (!matched) {
                    changedInfoJsonArray.put(new JSONObject(map.toHashMap()));
                }
            }
            Log.i(TAG, "changeInfo jsonArray:" + changedInfoJsonArray);
            MainApplication.getInstance().preferencesUtil.saveAlarmDeviceInfo(changedInfoJsonArray.toString());
        } catch (JSONException e) {
            Log.e(TAG, "changeInfo exception");
        }
    }

    @ReactMethod
    public void deleteDevice(String rfBridgeDeviceId) {
        Log.i(TAG, "deleteInfo deviceId:" + rfBridgeDeviceId);
        String alarmDeviceInfo = MainApplication.getInstance().preferencesUtil.getAlarmDeviceInfo();
        JSONArray finalJsonArray = new JSONArray();
        try {
            JSONArray deviceInfoArray = new JSONArray(alarmDeviceInfo);
            Log.i(TAG, "deviceInfoArray:" + deviceInfoArray);
            for (int i = 0; i < deviceInfoArray.length(); i++) {
                String json = deviceInfoArray.get(i).toString();
                // Every entry is parsed before the check, so a single non-object entry aborts the
                // delete and nothing is saved.
                JSONObject jsonObject = new JSONObject(json);
                // Same rule as in addChangeDeleteInfo: every entry whose text holds the id as a
                // whole quoted string is dropped.
                if (!json.contains("\"" + rfBridgeDeviceId + "\"")) {
                    //添加原始数据，匹配的数据被删除
                    finalJsonArray.put(jsonObject);
                }
            }
            Log.i(TAG, "deleteInfo final JsonArray:" + finalJsonArray);
            MainApplication.getInstance().preferencesUtil.saveAlarmDeviceInfo(finalJsonArray.toString());
        } catch (JSONException e) {
            Log.e(TAG, "deleteInfo exception");
        }
    }
}
