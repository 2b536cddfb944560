/*
 * Carries the outcome of a Bluetooth operation: an error code and message fixed at construction,
 * plus optional payloads that a caller attaches through setters: a result map, a JSON array of
 * devices, and lists of service and characteristic maps. Any payload that is never set stays null,
 * so readers must check before use.
 */
package com.branoro.uclean.ble.callback;

import org.json.JSONArray;

import java.util.List;
import java.util.Map;

/**
 * Description: BluetoothLeUtils 各方法的返回结果，errorCode 为 "0" 表示成功
 */
public class BluetoothLeCallback {
    private String errorCode;
    private String errorMessage;
    private Map<String, Object> result;
    /**
     * Devices are held as a ready JSON array, while services and characteristics stay as lists of
     * maps.
     */
    private JSONArray devices;
    private List<Map<String, Object>> services;
    private List<Map<String, Object>> characteristics;

    public BluetoothLeCallback(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public BluetoothLeCallback(String errorCode, String errorMessage, Map<String, Object> result) {
        // Chains to the two-argument constructor, so the device array and both lists start null
        // here too.
        this(errorCode, errorMessage);
        this.result = result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public JSONArray getDevices() {
        return devices;
    }

    public void setDevices(JSONArray devices) {
        this.devices = devices;
    }

    public List<Map<String, Object>> getServices() {
        return services;
    }

    public void setServices(List<Map<String, Object>> services) {
        this.services = services;
    }

    public List<Map<String, Object>> getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(List<Map<String, Object>> characteristics) {
        this.characteristics = characteristics;
    }
}
