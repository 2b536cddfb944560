package com.nordaren.plugin.ble;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Description: Nordic DFU 升级服务，由 UcleanBluetoothlePlugin.dfuUpgradeBleVersionAction 启动
 */
public class DfuService extends DfuBaseService {

    /**
     * The plug-in starts DFU with notifications disabled, so no notification opens an Activity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
