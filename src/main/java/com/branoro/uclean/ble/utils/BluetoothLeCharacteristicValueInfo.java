/*
 * Holds one characteristic value together with the device, service and characteristic identifiers
 * it belongs to, and flattens them into a map keyed by BluetoothLeConstants.Keys.
 */
package com.branoro.uclean.ble.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 特征值信息，value 为十六进制字符串
 */
public class BluetoothLeCharacteristicValueInfo {
    private String deviceId;
    private String serviceId;
    private String characteristicId;
    private String value;

    public BluetoothLeCharacteristicValueInfo(String deviceId, String serviceId, String characteristicId, String value) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.characteristicId = characteristicId;
        this.value = value;
    }

    /**
     * Builds a new HashMap on every call, so changing the map leaves this object untouched; null
     * fields become null entries.
     */
    public Map<String, Object> toMapObject() {
        Map<String, Object> map = new HashMap<>();
        map.put(BluetoothLeConstants.Keys.DEVICE_ID, deviceId);
        map.put(BluetoothLeConstants.Keys.SERVICE_ID, serviceId);
        map.put(BluetoothLeConstants.Keys.CHARACTERISTIC_ID, characteristicId);
        map.put(BluetoothLeConstants.Keys.VALUE, value);
        return map;
    }
}
