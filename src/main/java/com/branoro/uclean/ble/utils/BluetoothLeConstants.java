/*
 * Constants and helpers for a Bluetooth Low Energy layer: string error codes with their Chinese
 * messages, a custom broadcast action, integer connection and discovery states, and the key names
 * under which device and callback data are exchanged. The UUID helpers convert between the 16-bit
 * short form and full 128-bit UUIDs built on the Bluetooth Base UUID. getServiceUuids relies on
 * getUuid for all parsing, and formatUuid undoes the expansion that getUuid performs.
 */
package com.branoro.uclean.ble.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeConstants {
    /**
     * Standard Client Characteristic Configuration descriptor, short id 2902 placed on the
     * Bluetooth Base UUID; a client writes this descriptor to switch notifications or indications
     * on for a characteristic.
     */
    public static final String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB";
    /**
     * Codes are strings so getErrorMessage can switch on them; OK is "0", failures are numbered
     * from 10000 upward, and UNKNOWN_ERROR is "-1".
     */
    public class ErrorCode {
        public static final String OK = "0";
        public static final String NO_INIT = "10000";
        public static final String NOT_AVAILABLE = "10001";
        public static final String NO_DEVICE = "10002";
        public static final String CONNECT_FAIL = "10003";
        public static final String NO_SERVICE = "10004";
        public static final String NO_CHARACTERISTIC = "10005";
        public static final String NO_CONNECTION = "10006";
        public static final String PROPERTY_NOT_SUPPORT = "10007";
        public static final String SYSTEM_ERROR = "10008";
        public static final String SYSTEM_NOT_SUPPORT = "10009";
        public static final String OPERATE_TIME_OUT = "10012";
        public static final String INVALID_DATA = "10013";
        public static final String UNKNOWN_ERROR = "-1";
    }

    //错误码对应的提示文字
    public static String getErrorMessage(String errorCode) {
        // Any code outside the listed set falls to the default generic message, but a null code
        // makes the String switch throw NullPointerException, so callers must pass a non-null
        // value.
        switch (errorCode) {
            case ErrorCode.OK:
                return "成功";
            case ErrorCode.NO_INIT:
                return "未初始化蓝牙适配器";
            case ErrorCode.NOT_AVAILABLE:
                return "当前蓝牙适配器不可用";
            case ErrorCode.NO_DEVICE:
                return "没有找到指定设备";
            case ErrorCode.CONNECT_FAIL:
                return "连接失败";
            case ErrorCode.NO_SERVICE:
                return "没有找到指定服务";
            case ErrorCode.NO_CHARACTERISTIC:
                return "没有找到指定特征值";
            case ErrorCode.NO_CONNECTION:
                return "当前连接已断开";
            case ErrorCode.PROPERTY_NOT_SUPPORT:
                return "当前特征值不支持此操作";
            case ErrorCode.SYSTEM_ERROR:
                return "其余所有系统上报的异常";
            case ErrorCode.SYSTEM_NOT_SUPPORT:
                return "当前系统版本低于4.3，不支持低功耗蓝牙";
            case ErrorCode.OPERATE_TIME_OUT:
                return "连接超时";
            case ErrorCode.INVALID_DATA:
                return "连接 deviceId 为空或者是格式不正确";
            default:
                return "未知错误";
        }
    }

    //Acl连接成功广播,内部自定义的
    public class Action {
        public static final String ACTION_ACL_CONNECTED = "com.branoro.vm.littleswan.bluetooth.action.ACL_CONNECTED";

    }

    /**
     * Integer connection states, ordered from DISCONNECTED (0) to DISCONNECTING (3).
     */
    public class DeviceConnectState {
        public static final int DISCONNECTED  = 0;
        public static final int CONNECTING    = 1;
        public static final int CONNECTED     = 2;
        public static final int DISCONNECTING = 3;
    }


    public class DiscoverState {
        public static final int STATE_UNDISCOVERED = 0;
    }

    /**
     * Converts strings in any shape getUuid accepts into an array and silently drops entries that
     * fail to parse, so the result can be shorter than the input; a null list gives an empty
     * array. Example: ["180D", "bad"] yields one element, 0000180D-0000-1000-8000-00805F9B34FB.
     */
    public static UUID [] getServiceUuids(List<String> uuids) {
        if (uuids == null) {
            return new UUID [0];
        }
        List<UUID> uuidList = new ArrayList<>();
        int uuidCount = uuids == null ? 0 : uuids.size();
        for (int j = 0; j < uuidCount; j ++) {
            // An exception from one entry is discarded so the remaining entries are still
            // converted.
            try {
                UUID uuid = getUuid(uuids.get(j));
                if (uuid != null) {
                    uuidList.add(uuid);
                }
            }
            catch (Exception ex) {
            }
        }
        return uuidList.toArray(new UUID [uuidList.size()]);
    }

    /**
     * Prefix and suffix of the Bluetooth Base UUID; a 16-bit short id sits between them as
     * characters 4 to 8.
     */
    private static final String baseUuidStart = "0000";
    private static final String baseUuidEnd = "-0000-1000-8000-00805F9B34FB";
    /**
     * Upper-cases the UUID and, when it carries the Base UUID prefix and suffix, returns only the
     * 16-bit part, e.g. 0000180d-0000-1000-8000-00805f9b34fb becomes "180D"; any other UUID comes
     * back as its full upper-case string. The uuid must not be null, or toString throws.
     */
    public static String formatUuid(UUID uuid) {
        // toString yields lower-case hex, so upper-casing is what lets the upper-case suffix
        // constant match.
        String str = uuid.toString().toUpperCase();
        if (str.startsWith(baseUuidStart) && str.endsWith(baseUuidEnd)) {
            return str.substring(4, 8);
        }
        return str;
    }

    /**
     * Accepts a 4-digit short id, 32 hex digits without hyphens, or a canonical UUID string, each
     * optionally prefixed with 0x or 0X, and returns null for null or unparseable input instead of
     * throwing.
     */
    public static UUID getUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        else if (uuid.startsWith("0x")) {
            // replaceAll removes every occurrence of "0x" in the string, not only the leading one,
            // before the length check; "0x180D" becomes "180D".
            uuid = uuid.replaceAll("0x", "");
        }
        else if (uuid.startsWith("0X")) {
            uuid = uuid.replaceAll("0X", "");
        }
        // Four characters are taken as a 16-bit id: "180D" becomes
        // 0000180D-0000-1000-8000-00805F9B34FB.
        if (uuid.length() == 4) {
            uuid = baseUuidStart + uuid + baseUuidEnd;
        }
        else if (uuid.length() == 32) {
            // Thirty-two characters are split 8-4-4-4-12 into canonical form; strings of any other
            // length reach the parser unchanged.
            uuid = uuid.substring(0, 8)
                    + "-" + uuid.substring(8, 12)
                    + "-" + uuid.substring(12, 16)
                    + "-" + uuid.substring(16, 20)
                    + "-" + uuid.substring(20, 32);
        }
        try {
            // A malformed string makes fromString throw IllegalArgumentException, which is turned
            // into a null result here.
            return UUID.fromString(uuid);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * BluetoothLeDeviceInfo uses NAME, DEVICE_ID, RSSI, ADVERTIS_DATA, ADVERTIS_SERVICE_UUIDS,
     * LOCAL_NAME, SERVICE_DATA and RAW_DATA as its map keys, so changing one of those values
     * changes that map's layout for every consumer.
     */
    public class Keys {
        public static final String DEVICE = "device";
        public static final String CALL_BACK_TYPE = "callbackType";

        public static final String IS_SYNC = "isSync";
        public static final String EVENT_BUS_OBJECT = "eventBusObject";
        public static final String TIME_OUT = "timeout";
        public static final String ALLOW_DUPLICATES_KEY = "allowDuplicatesKey";
        public static final String DEVICE_ID = "deviceId";
        public static final String BROAD_CAST = "broadcast";
        public static final String PROPERTIES = "properties";

        public static final String CHARACTERISTIC_ID = "characteristicId";
        public static final String RSSI = "RSSI";
        public static final String ADVERTIS_DATA = "advertisData";
        public static final String ADVERTIS_SERVICE_UUIDS = "advertisServiceUUIDs";
        public static final String SERVICE_DATA = "serviceData";
        public static final String LOCAL_NAME = "localName";

        public static final String DEVICE_STATE_CHANGED = "device_state_changed";

        public static final String DEVICE_CONNECT_CHANGED = "device_connect_changed";

        public static final String DISCOVER_STATUS = "discover_status";
        public static final String CONNECT_STATUS = "connect_status";
        public static final String STATUS = "status";
        public static final String ERROR_CODE = "errorCode";

        public static final String INTENT_BLUETOOTH_DEVICE = "intent_bluetooth_device";
        public static final String STATE = "state";
        public static final String CONNECTED = "connected";
        public static final String DISCOVERING = "discovering";
        public static final String UUID = "uuid";
        public static final String NAME = "name";//设备名字

        public static final String ERROR_MESSAGE = "errorMessage";//错误提示

        public static final String SERVICE_ID = "serviceId";
        public static final String SERVICES = "services";

        public static final String METHOD = "method";//要执行的方法
        public static final String VALUE = "value";//数值
        public static final String ON_SCAN_DEVICE_CALL_BACK = "OnScanDeviceCallback";//搜索到设备回调
        public static final String ON_BLUETOOTH_ADAPTER_STATE_CHANGE_CALL_BACK = "OnBluetoothAdapterStateChangeCallback";
        public static final String ON_BLE_CONNECTION_STATE_CHANGE_CALL_BACK = "onBLEConnectionStateChange";//连接回调
        public static final String ON_BLUETOOTH_GATT_CALL_BACK = "OnBluetoothGattCallback";

        public static final String RAW_DATA = "rawData";

        public static final String AVAILABLE = "available";
        public static final String SCAN_MODE = "scanMode";
        public static final String MATCH_NUM = "matchNum";
        public static final String MATCH_MODE = "matchMode";
        public static final String ON_BLE_CHARACTERISTIC_VALUE_CHANGE_CALL_BACK = "OnBLECharacteristicValueChangeCallback";
        public static final String INTERVAL = "interval";
        public static final String ON_WRITE_BLE_CHARACTERISTIC_VALUE_CALL_BACK = "OnWriteBLECharacteristicValueCallback";
        public static final String ON_READ_BLE_CHARACTERISTIC_VALUE_CALL_BACK = "OnReadBLECharacteristicValueCallback";
        public static final String NOTIFY_BLE_CHARACTERISTIC_VALUE_CHANGE_CALL_BACK = "NotifyBLECharacteristicValueChangeCallback";

        public static final String INDICATE = "indicate";
        public static final String WRITE = "write";
        public static final String WRITE_NO_RESPONSE = "writeWithoutResponse";
        public static final String READ = "read";
        public static final String NOTIFY = "notify";

        public static final String IS_PRIMARY = "isPrimary";
        public static final String EXTENDED = "extended";
        public static final String AUTHENTICATED_SIGNED_WRITES = "authenticatedSignedWrites";

        public static final String INDICATE_ENCRYPTION_REQUIRED = "indicateEncryptionRequired";
        public static final String NOTIFY_ENCRYPTION_REQUIRED = "notifyEncryptionRequired";

    }

}
