package com.branoro.uclean.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Description: 连接设备结果回调，status 和 newState 与系统 BluetoothGattCallback 相同
 */
public interface OnBluetoothGattCallback {
    void onConnectionStateChange(BluetoothDevice device, int status, int newState);
}
