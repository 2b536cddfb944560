/*
 * Holds the data collected for one BLE device (name, id, signal strength and advertisement
 * contents) and exposes it in two forms: a key-value map keyed by the BluetoothLeConstants.Keys
 * names, or a fastjson string built from the object's bean properties.
 */
package com.branoro.uclean.ble.utils;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 蓝牙设备信息，可转换为Map或JSON字符串
 */
public class BluetoothLeDeviceInfo implements Serializable {
    private String rawData;
    private String name;
    private String deviceId;
    /**
     * A primitive int, so it reads 0 until setRSSI is called.
     */
    private int RSSI;
    private byte[] advertisData;
    private List<String> advertisServiceUUIDs;
    private String localName;
    /**
     * Typed as Object, so any value can be stored; it is placed into the map unchanged.
     */
    private Object serviceData;

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public byte[] getAdvertisData() {
        return advertisData;
    }

    public void setAdvertisData(byte[] advertisData) {
        this.advertisData = advertisData;
    }

    public List<String> getAdvertisServiceUUIDs() {
        return advertisServiceUUIDs;
    }

    public void setAdvertisServiceUUIDs(List<String> advertisServiceUUIDs) {
        this.advertisServiceUUIDs = advertisServiceUUIDs;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public Object getServiceData() {
        return serviceData;
    }

    public void setServiceData(Object serviceData) {
        this.serviceData = serviceData;
    }

    /**
     * Builds a new HashMap on each call with all eight fields, null ones included; RSSI is boxed
     * to Integer and advertisData stays a byte array, so readers of the map get raw bytes rather
     * than a string.
     */
    public Map<String, Object> getBluetoothLeDeviceInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put(BluetoothLeConstants.Keys.NAME, getName());
        map.put(BluetoothLeConstants.Keys.DEVICE_ID, getDeviceId());
        map.put(BluetoothLeConstants.Keys.RSSI, getRSSI());
        map.put(BluetoothLeConstants.Keys.ADVERTIS_DATA, getAdvertisData());
        map.put(BluetoothLeConstants.Keys.ADVERTIS_SERVICE_UUIDS, getAdvertisServiceUUIDs());
        map.put(BluetoothLeConstants.Keys.LOCAL_NAME, getLocalName());
        map.put(BluetoothLeConstants.Keys.SERVICE_DATA, getServiceData());
        map.put(BluetoothLeConstants.Keys.RAW_DATA, getRawData());
        return map;
    }
    public String toJsonString() {
        // Relies on fastjson turning this object's bean properties into a JSON structure, then
        // renders that as a string; output names come from the properties, not from the Keys
        // constants used by getBluetoothLeDeviceInfo.
        return JSONArray.toJSON(this).toString();
    }
}
