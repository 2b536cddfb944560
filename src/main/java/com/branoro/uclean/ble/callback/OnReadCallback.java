/*
 * Reports either a characteristic value with its identifiers, or an error code when reading fails.
 */
package com.branoro.uclean.ble.callback;

import com.branoro.uclean.ble.utils.BluetoothLeCharacteristicValueInfo;

/**
 * Description: 读取特征值（或特征值变化）回调
 */
public interface OnReadCallback {
    void onCharacteristicRead(BluetoothLeCharacteristicValueInfo bluetoothLeCharacteristicValueInfo);

    void onCharacteristicReadFail(String errorCode);
}
