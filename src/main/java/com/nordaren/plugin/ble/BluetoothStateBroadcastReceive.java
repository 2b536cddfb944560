/*
 * Turns system Bluetooth broadcasts into messages on the given Handler, so the follow-up work runs
 * on that Handler's thread.
 */
package com.nordaren.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 监听系统蓝牙广播。ACL 连接/断开发送 what 0（obj 为 deviceId、connected），
 * 适配器状态变化发送 what 1，由 UcleanBluetoothlePlugin.MyHandler 处理
 */
public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
    private final Handler handler;

    public BluetoothStateBroadcastReceive(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Without the device extra there is no address to report, so the broadcast is dropped.
            if (device == null) {
                return;
            }
            Map<String, Object> deviceMap = new HashMap<>();
            deviceMap.put("deviceId", device.getAddress());
            // True only for ACL_CONNECTED; a disconnect broadcast yields false.
            deviceMap.put("connected", BluetoothDevice.ACTION_ACL_CONNECTED.equals(action));
            // Message.obtain reuses a pooled message and carries the map as its obj.
            handler.sendMessage(Message.obtain(handler, 0, deviceMap));
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Only the fact of a change is sent; the new adapter state is not forwarded.
            handler.sendEmptyMessage(1);
        }
    }
}
