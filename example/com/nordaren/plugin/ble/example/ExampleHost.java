/*
 * Example host: does Capacitor's part for UcleanBluetoothlePlugin under Robolectric, with the
 * stand-in BLE device from stubs/ in range. It reads calls from a file (example/calls.txt, or the
 * one named by -Dcalls=...), one a line: a @PluginMethod name, then a JSON object of arguments.
 * It prints each answer and event as JSON. Run: mvn test -Dtest=ExampleHost [-Dcalls=FILE]
 */
package com.nordaren.plugin.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.nordaren.plugin.ble.UcleanBluetoothlePlugin;
import com.nordaren.plugin.ble.device.StandInPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final String[] EVENTS = {"onBluetoothDeviceFound", "onBLEConnectionStateChange",
            "onBluetoothAdapterStateChange", "onBLECharacteristicValueChange", "onDFUUpgradeProgressChange"};

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UcleanBluetoothlePlugin plugin = new UcleanBluetoothlePlugin();
        plugin.setActivity(activity);
        for (String event : EVENTS) {
            plugin.addListener(event, new PluginCall(new JSObject(), data -> System.out.println("event " + event + " " + data)));
        }
        StandInPeripheral peripheral = new StandInPeripheral(application, "C8:FD:19:0A:1B:2C", "Uclean-T1",
                new byte[] {0x59, 0x00, 1, 2, 3, 4, 5, 6, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01});

        String file = System.getProperty("calls", "example/calls.txt");
        int step = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String name = line.split("\\s+", 2)[0];
            JSObject arguments = new JSObject(line.length() > name.length() ? line.substring(name.length()) : "{}");
            Method method = UcleanBluetoothlePlugin.class.getMethod(name, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(name + " is not a @PluginMethod");
            }
            System.out.println("call " + name + " " + arguments);
            method.invoke(plugin, new PluginCall(arguments, data -> System.out.println("answer " + name + " " + data)));
            // While in range the device advertises, and pushes a new value to its subscribers.
            peripheral.advertise(-50);
            peripheral.pushValue(new byte[] {(byte) ++step});
            // Android creates and starts each service the plug-in asked for; Robolectric only records them.
            for (Intent service; (service = shadowOf(application).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
