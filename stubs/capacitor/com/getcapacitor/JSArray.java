/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served as a Maven
 * artifact. It holds only what UcleanBluetoothlePlugin uses.
 */
package com.getcapacitor;

import org.json.JSONArray;

/**
 * A JSON array handed in by the web app.
 */
public class JSArray extends JSONArray {
}
