/*
 * Receives the outcome of turning characteristic change notifications on or off.
 */
package com.branoro.uclean.ble.callback;

/**
 * Description: 启用/停用特征值变化通知的结果回调
 */
public interface NotifyBLECharacteristicValueChangeCallback {
    void onNotifyBLECharacteristicValueChange(BluetoothLeCallback bluetoothLeCallback);
}
