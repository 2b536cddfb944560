/*
 * Stand-in for the BLE device the plug-in talks to; the device itself is not rebuilt. It runs on
 * Robolectric's Bluetooth shadows, for the tests and the example host: it advertises a scan record
 * to the LE scans under way, answers GATT connections with one service (a readable and writable
 * characteristic, and a notifying one with its Client Characteristic Configuration descriptor),
 * sends the system's ACL connected and disconnected broadcasts, and pushes new values to
 * subscribers.
 */
package com.nordaren.plugin.ble.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInPeripheral {
    public static final UUID SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static final UUID READ_WRITE_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final String name;
    private final byte[] manufacturerData;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic readWrite;
    private final BluetoothGattCharacteristic notify;
    private final List<BluetoothGatt> connections = new ArrayList<>();

    /**
     * manufacturerData starts with the two-byte company id, as it is advertised.
     */
    public StandInPeripheral(Context context, String address, String name, byte[] manufacturerData) {
        this.context = context;
        this.name = name;
        this.manufacturerData = manufacturerData;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readWrite = new BluetoothGattCharacteristic(READ_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        readWrite.setValue(new byte[] {0x00});
        notify = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readWrite);
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Flags, complete local name, the service's 16-bit UUID, manufacturer data, and service data
     * (the service UUID and one byte, 0x64).
     */
    public byte[] getScanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(new byte[] {0x02, 0x01, 0x06}, 0, 3);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(new byte[] {0x03, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 4);
        record.write(manufacturerData.length + 1);
        record.write(0xFF);
        record.write(manufacturerData, 0, manufacturerData.length);
        record.write(new byte[] {0x04, 0x16, (byte) 0xF0, (byte) 0xFF, 0x64}, 0, 5);
        return record.toByteArray();
    }

    /**
     * Hands one advertisement to every LE scan under way.
     */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, getScanRecord());
        }
    }

    public byte[] getWrittenValue() {
        return readWrite.getValue();
    }

    /**
     * Sends the new value to the connections that turned notifications on.
     */
    public void pushValue(byte[] value) {
        notify.setValue(value);
        if (!Arrays.equals(notify.getDescriptor(CLIENT_CONFIG_UUID).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (BluetoothGatt gatt : connections) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        }
    }

    /**
     * The link comes up a moment after the request, on the main looper.
     */
    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        connections.add(gatt);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(device.getAddress());
                sendAclBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
            }
        });
    }

    private void sendAclBroadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Hands the app's GATT callbacks on. When the link goes down it forgets the subscription and
     * sends the ACL disconnected broadcast.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notify.getDescriptor(CLIENT_CONFIG_UUID).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                sendAclBroadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
