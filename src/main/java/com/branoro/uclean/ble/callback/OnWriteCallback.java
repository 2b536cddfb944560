/*
 * Reports a written characteristic value with its identifiers, or an error code when writing
 * fails.
 */
package com.branoro.uclean.ble.callback;

import com.branoro.uclean.ble.utils.BluetoothLeCharacteristicValueInfo;

/**
 * Description: 写入特征值回调
 */
public interface OnWriteCallback {
    void onCharacteristicWrite(BluetoothLeCharacteristicValueInfo bluetoothLeCharacteristicValueInfo);

    void onCharacteristicFail(String errorCode);
}
