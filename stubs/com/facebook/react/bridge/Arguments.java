// Stand-in for React Native's bridge: Arguments, the factory of maps and arrays, plus the
// conversions the stand-in's maps use.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** A map of the bundle's values, nested bundles and lists converted the same way. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            put(map, key, bundle.get(key));
        }
        return map;
    }

    /** A map of plain Java values (strings, numbers, booleans, maps, lists), as JS would send it. */
    public static WritableMap makeNativeMap(Map<String, Object> values) {
        WritableMap map = createMap();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            put(map, e.getKey(), e.getValue());
        }
        return map;
    }

    /** An array of plain Java values, as JS would send it. */
    public static WritableArray makeNativeArray(List<?> values) {
        WritableArray array = createArray();
        for (Object value : values) {
            Object v = fromJava(value);
            if (v == null) array.pushNull();
            else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
            else if (v instanceof Integer) array.pushInt((Integer) v);
            else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
            else if (v instanceof ReadableMap) array.pushMap((ReadableMap) v);
            else if (v instanceof ReadableArray) array.pushArray((ReadableArray) v);
            else array.pushString(v.toString());
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJava(Object value) {
        if (value instanceof Bundle) return fromBundle((Bundle) value);
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List) return makeNativeArray((List<?>) value);
        if (value instanceof Object[]) return makeNativeArray(java.util.Arrays.asList((Object[]) value));
        return value;
    }

    /**
     * Here put and makeNativeArray turn any value that is not null, a boolean, a number, a Bundle,
     * a map, a list or an object array into its toString() text, where React Native's own
     * Arguments throws IllegalArgumentException for a type it can't convert.
     */
    private static void put(WritableMap map, String key, Object value) {
        Object v = fromJava(value);
        if (v == null) map.putNull(key);
        else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
        else if (v instanceof Integer) map.putInt(key, (Integer) v);
        else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
        else if (v instanceof ReadableMap) map.putMap(key, (ReadableMap) v);
        else if (v instanceof ReadableArray) map.putArray(key, (ReadableArray) v);
        else map.putString(key, v.toString());
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    static Object toJson(Object value) {
        if (value instanceof ReadableMap) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, Object> e : ((ReadableMap) value).toHashMap().entrySet()) {
                    json.put(e.getKey(), toJson(e.getValue()));
                }
            } catch (Exception ignored) {
            }
            return json;
        }
        if (value instanceof Map) {
            return toJson(makeNativeMap((Map<String, Object>) value));
        }
        if (value instanceof ReadableArray || value instanceof List) {
            List<?> list = value instanceof List ? (List<?>) value : ((ReadableArray) value).toArrayList();
            JSONArray json = new JSONArray();
            for (Object item : list) {
                json.put(toJson(item));
            }
            return json;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
