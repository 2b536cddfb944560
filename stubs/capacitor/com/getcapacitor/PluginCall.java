/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served as a Maven
 * artifact. It holds only what UcleanBluetoothlePlugin uses.
 */
package com.getcapacitor;

import org.json.JSONArray;

/**
 * One call from the web app: its JSON arguments, and where its answers go.
 */
public class PluginCall {

    /**
     * Receives each answer of the call, on whatever thread the plug-in answers from.
     */
    public interface OnResult {
        void onResult(JSObject data);
    }

    private final JSObject data;
    private final OnResult onResult;

    public PluginCall(JSObject data, OnResult onResult) {
        this.data = data;
        this.onResult = onResult;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray value = data.optJSONArray(key);
        if (value == null) {
            return null;
        }
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) {
            array.put(value.opt(i));
        }
        return array;
    }

    public void success(JSObject data) {
        onResult.onResult(data);
    }
}
