/*
 * Reports scan progress: each device found, the end of the scan, or an integer failure code.
 */
package com.branoro.uclean.ble.callback;

import com.branoro.uclean.ble.utils.BluetoothLeDeviceInfo;

/**
 * Description: 搜索蓝牙设备回调
 */
public interface OnScanDeviceCallback {
    void onScanFinish();

    void onScanFailed(int errorCode);

    void onScanning(BluetoothLeDeviceInfo bluetoothLeDeviceInfo);
}
