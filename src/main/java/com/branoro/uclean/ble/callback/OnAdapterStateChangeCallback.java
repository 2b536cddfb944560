/*
 * Receives the adapter's availability and whether discovery is running.
 */
package com.branoro.uclean.ble.callback;

/**
 * Description: 蓝牙适配器状态变化回调
 */
public interface OnAdapterStateChangeCallback {
    void onAdapterState(boolean available, boolean discovering);
}
