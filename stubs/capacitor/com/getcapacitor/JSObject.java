/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served as a Maven
 * artifact. It holds only what UcleanBluetoothlePlugin uses.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose put methods return it and throw nothing, as the plug-in chains them.
 */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Only a null key or a non-finite number fails; neither is sent by the plug-in.
        }
        return this;
    }
}
