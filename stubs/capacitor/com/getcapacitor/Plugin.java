/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served as a Maven
 * artifact. It holds only what UcleanBluetoothlePlugin uses.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a plug-in. The host hands it its Activity and adds listeners for the events it sends;
 * each listener is a call that receives every event of its name.
 */
public class Plugin {

    private Activity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public synchronized void addListener(String eventName, PluginCall listener) {
        if (!listeners.containsKey(eventName)) {
            listeners.put(eventName, new ArrayList<PluginCall>());
        }
        listeners.get(eventName).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> eventListeners;
        synchronized (this) {
            eventListeners = new ArrayList<>(listeners.containsKey(eventName)
                    ? listeners.get(eventName) : new ArrayList<PluginCall>());
        }
        for (PluginCall listener : eventListeners) {
            listener.success(data);
        }
    }

    public synchronized void removeAllListeners(PluginCall call) {
        listeners.clear();
    }
}
