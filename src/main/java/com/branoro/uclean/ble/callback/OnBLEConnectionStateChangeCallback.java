/*
 * Receives a device id together with its new connection status.
 */
package com.branoro.uclean.ble.callback;

/**
 * Description: 蓝牙设备连接状态变化回调
 */
public interface OnBLEConnectionStateChangeCallback {
    void onDeviceConnectState(String deviceId, boolean status);
}
