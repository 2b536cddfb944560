package com.nordaren.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.nordaren.plugin.ble.device.StandInPeripheral;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UcleanBluetoothlePluginTest {
    private static final String ADDRESS = "C8:FD:19:0A:1B:2C";
    private static final String[] BLE_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN"};

    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application application;
    private UcleanBluetoothlePlugin plugin;
    private StandInPeripheral peripheral;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(BLE_PERMISSIONS);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new UcleanBluetoothlePlugin();
        plugin.setActivity(activity);
        for (String event : new String[] {"onBluetoothDeviceFound", "onBLEConnectionStateChange",
                "onBluetoothAdapterStateChange", "onBLECharacteristicValueChange", "onDFUUpgradeProgressChange"}) {
            plugin.addListener(event, new PluginCall(new JSObject(), data -> events.add(event + " " + data)));
        }
        peripheral = new StandInPeripheral(application, ADDRESS, "Uclean-T1",
                new byte[] {0x59, 0x00, 1, 2, 3, 4, 5, 6, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01});
    }

    private PluginCall call(String json) throws Exception {
        return new PluginCall(new JSObject(json), answers::add);
    }

    private String lastAnswer() {
        return answers.get(answers.size() - 1).toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openConnectAndReadWrite() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        System.out.println(lastAnswer());
        plugin.startBluetoothDevicesDiscovery(call("{}"));
        peripheral.advertise(-50);
        System.out.println(answers + "\n" + events);
        plugin.createBLEConnection(call("{deviceId:'" + ADDRESS + "'}"));
        idle();
        System.out.println(answers + "\n" + events);
        plugin.getBLEDeviceServices(call("{deviceId:'" + ADDRESS + "'}"));
        Thread.sleep(300);
        System.out.println(lastAnswer());
        plugin.getBLEDeviceCharacteristics(call("{deviceId:'" + ADDRESS + "', serviceId:'FFF0'}"));
        System.out.println(lastAnswer());
        plugin.writeBLECharacteristicValue(call("{deviceId:'" + ADDRESS + "', serviceId:'FFF0', characteristicId:'FFF1', value:'0a0b'}"));
        System.out.println(lastAnswer());
        plugin.readBLECharacteristicValue(call("{deviceId:'" + ADDRESS + "', serviceId:'FFF0', characteristicId:'FFF1', isSync:true}"));
        System.out.println(lastAnswer());
        plugin.notifyBLECharacteristicValueChange(call("{deviceId:'" + ADDRESS + "', serviceId:'FFF0', characteristicId:'FFF2', state:true}"));
        peripheral.pushValue(new byte[] {1, 2});
        plugin.closeBLEConnection(call("{deviceId:'" + ADDRESS + "'}"));
        idle();
        System.out.println(answers + "\n" + events);
    }
}
