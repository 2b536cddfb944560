/*
 * Android BLE central-role helper shared by one application: it reports adapter state, scans and
 * filters advertisements, keeps GATT connections keyed by device address, lists services and
 * characteristics, and reads, writes and subscribes to characteristic values. Calls return a
 * BluetoothLeCallback with an error code at once. Found devices, connection changes and read,
 * write and notify results reach listener objects set through setters or passed in the argument
 * map. openBluetoothAdapter must succeed before most calls do anything. Service and characteristic
 * calls also need a connected device whose services were discovered, which getBLEDeviceServices
 * does. Every connection shares one BluetoothGattCallback, which updates mConnectStateMap and
 * feeds the single, last-set read, write and notify callbacks, while the scan collections are
 * guarded by the mFoundDevices monitor.
 */
package com.branoro.uclean.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.branoro.uclean.ble.callback.BluetoothLeCallback;
import com.branoro.uclean.ble.callback.NotifyBLECharacteristicValueChangeCallback;
import com.branoro.uclean.ble.callback.OnBluetoothGattCallback;
import com.branoro.uclean.ble.callback.OnReadCallback;
import com.branoro.uclean.ble.callback.OnScanDeviceCallback;
import com.branoro.uclean.ble.callback.OnWriteCallback;
import com.branoro.uclean.ble.utils.BluetoothLeCharacteristicValueInfo;
import com.branoro.uclean.ble.utils.BluetoothLeConstants;
import com.branoro.uclean.ble.utils.BluetoothLeConstants.DeviceConnectState;
import com.branoro.uclean.ble.utils.BluetoothLeConstants.ErrorCode;
import com.branoro.uclean.ble.utils.BluetoothLeConstants.Keys;
import com.branoro.uclean.ble.utils.BluetoothLeDeviceInfo;
import com.branoro.uclean.ble.utils.HexUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Description: 低功耗蓝牙工具类，每个应用一个实例。封装适配器、搜索、连接、服务、特征值读写与通知，
 * 结果以 BluetoothLeCallback 返回，errorCode 见 BluetoothLeConstants.ErrorCode
 */
public class BluetoothLeUtils {
    private static final String TAG = "BluetoothLeUtils";
    //等待服务发现的最长时间，毫秒
    private static final long DISCOVER_SERVICES_TIME_OUT = 10000;

    /**
     * getInstance swaps this out when handed a different application context; an older reference
     * then keeps its own, separate state.
     */
    private static BluetoothLeUtils sInstance;

    /**
     * Always an application context, since getInstance passes only that; used for the Bluetooth
     * system service and for connectGatt.
     */
    private final Context mContext;
    /**
     * Main-looper handler: the interval batch runnable and connection timeouts run on the main
     * thread, and closeBluetoothAdapter clears everything posted here at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by openBluetoothAdapter when an enabled adapter exists, and cleared by
     * closeBluetoothAdapter; most public methods answer NO_INIT while it is false.
     */
    private boolean isOpen;

    //搜索
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * The callback actually registered with startLeScan, kept apart from mLeScanCallback so
     * stopScan unregisters that same object even if initBluetoothDeviceLeScanCallback built a new
     * one meanwhile; non-null means a scan is running.
     */
    private BluetoothAdapter.LeScanCallback mScanningCallback;
    private OnScanDeviceCallback mOnScanDeviceCallback;
    /**
     * Formatted service UUID strings that every reported device must advertise; an empty list
     * filters nothing, because containsAll of an empty list is true.
     */
    private List<String> mScanServiceUuids = new ArrayList<>();
    private boolean mAllowDuplicatesKey;
    /**
     * Batch period in ms; 0 or less hands each device on at once from the scan callback.
     */
    private int mInterval;
    private Runnable mIntervalRunnable;
    /**
     * Last info per device address, in first-found order; it survives stopping and restarting a
     * scan and is emptied only by closeBluetoothAdapter. Its monitor also guards mReportedDevices
     * and mPendingDevices.
     */
    private final Map<String, BluetoothLeDeviceInfo> mFoundDevices = new LinkedHashMap<>();
    /**
     * Addresses already handed on during the current discovery; cleared at each start, so a device
     * from a previous scan is reported again.
     */
    private final Set<String> mReportedDevices = new HashSet<>();
    /**
     * Devices waiting for the next interval batch; dropped unreported when the scan stops.
     */
    private final List<BluetoothLeDeviceInfo> mPendingDevices = new ArrayList<>();

    //连接
    private OnBluetoothGattCallback mOnBluetoothGattCallback;
    /**
     * One BluetoothGatt per device address, also the set closeBluetoothAdapter tears down;
     * concurrent maps because the GATT callback writes to them from outside the caller's thread.
     */
    private final Map<String, BluetoothGatt> mGattMap = new ConcurrentHashMap<>();
    /**
     * Last known state per address: CONNECTING from createBleConnection, then whatever
     * onConnectionStateChange stores; only CONNECTED lets service and characteristic calls
     * through.
     */
    private final Map<String, Integer> mConnectStateMap = new ConcurrentHashMap<>();
    /**
     * Latch per address that getBLEDeviceServices waits on until onServicesDiscovered counts it
     * down.
     */
    private final Map<String, CountDownLatch> mDiscoverLatchMap = new ConcurrentHashMap<>();

    //特征值
    private OnWriteCallback mOnWriteCallback;
    /**
     * One-shot target set by a read with isSync; onCharacteristicRead hands it the next read
     * answer from any device and then clears it.
     */
    private OnReadCallback mSyncReadCallback;
    /**
     * Receives every notified change, and each read answer when no sync callback is waiting.
     */
    private OnReadCallback mOnValueChangeCallback;
    private NotifyBLECharacteristicValueChangeCallback mNotifyCallback;

    private BluetoothLeUtils(Context context) {
        mContext = context;
    }

    /**
     * One instance per application: a new application context (a new process) gets a new one.
     */
    public static synchronized BluetoothLeUtils getInstance(Context context) {
        // Only the application context is stored, so passing an Activity leaves no reference to it
        // here, and the identity check below compares application contexts.
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != applicationContext) {
            sInstance = new BluetoothLeUtils(applicationContext);
        }
        return sInstance;
    }

    /**
     * Null when there is no Bluetooth system service; callers past the isOpen check use the result
     * without a null check, relying on openBluetoothAdapter having found an adapter.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * A result carrying only an error code and the message BluetoothLeConstants gives for it.
     */
    private static BluetoothLeCallback callback(String errorCode) {
        return new BluetoothLeCallback(errorCode, BluetoothLeConstants.getErrorMessage(errorCode));
    }

    //初始化蓝牙适配器
    public BluetoothLeCallback openBluetoothAdapter() {
        // The enabled state is checked, not mere presence: a switched-off adapter yields
        // NOT_AVAILABLE and keeps isOpen false, so later calls still get NO_INIT.
        BluetoothAdapter adapter = getAdapter();
        isOpen = adapter != null && adapter.isEnabled();
        return callback(isOpen ? ErrorCode.OK : ErrorCode.NOT_AVAILABLE);
    }

    //关闭蓝牙适配器：停止搜索，断开并关闭所有连接，清除已发现的设备
    public BluetoothLeCallback closeBluetoothAdapter() {
        stopScan();
        // Passing null removes every runnable on this handler, pending connection timeouts
        // included, so none fires after the close.
        mHandler.removeCallbacksAndMessages(null);
        // Iterating a ConcurrentHashMap key set while queueRemove deletes from it is allowed; each
        // connection is disconnected and closed.
        for (String deviceId : mGattMap.keySet()) {
            queueRemove(deviceId);
        }
        synchronized (mFoundDevices) {
            mFoundDevices.clear();
        }
        isOpen = false;
        return callback(ErrorCode.OK);
    }

    /**
     * Works even before openBluetoothAdapter: available reflects the adapter's enabled state now,
     * and discovering is true while a scan registered by startBluetoothDevicesDiscovery still
     * runs.
     */
    public BluetoothLeCallback getBluetoothAdapterState() {
        BluetoothAdapter adapter = getAdapter();
        Map<String, Object> result = new HashMap<>();
        result.put(Keys.AVAILABLE, adapter != null && adapter.isEnabled());
        result.put(Keys.DISCOVERING, mScanningCallback != null);
        return new BluetoothLeCallback(ErrorCode.OK, BluetoothLeConstants.getErrorMessage(ErrorCode.OK), result);
    }

    /**
     * Builds the scan callback for the next discovery. A non-empty localName (lower case) lets
     * through only devices whose lower-cased name contains it.
     */
    public void initBluetoothDeviceLeScanCallback(final String localName) {
        // Only the device name is lower-cased, not localName; devices with no name at all are
        // dropped whenever a filter is set. Example: localName "uclean" lets a device named
        // "Uclean-T1" through.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Every advertisement is parsed first, even ones the filters then drop.
                BluetoothLeDeviceInfo info = parseDeviceInfo(device, rssi, scanRecord);
                if (!TextUtils.isEmpty(localName)
                        && (info.getName() == null || !info.getName().toLowerCase().contains(localName))) {
                    return;
                }
                // Both lists hold strings made by formatUuid, so the comparison is textual;
                // startLeScan was also given the same UUIDs as its platform filter.
                if (info.getAdvertisServiceUUIDs().containsAll(mScanServiceUuids)) {
                    onDeviceFound(info);
                }
            }
        };
    }

    /**
     * Read at report time, so replacing it mid-scan redirects later reports and onScanFinish.
     */
    public void setOnScanDeviceCallback(OnScanDeviceCallback onScanDeviceCallback) {
        mOnScanDeviceCallback = onScanDeviceCallback;
    }

    /**
     * Map keys: services (JSONArray of UUIDs the advertisement must all carry), allowDuplicatesKey,
     * interval (ms between batches of found devices; 0 hands each one on at once).
     */
    public BluetoothLeCallback startBluetoothDevicesDiscovery(Map map) {
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        // A second start replaces the running scan and its batch timer rather than running two.
        stopScan();
        // The UUIDs go both to the platform scan filter and, as formatted strings, to the
        // containsAll check in the scan callback.
        UUID[] uuids = BluetoothLeConstants.getServiceUuids(toStringList(map.get(Keys.SERVICES)));
        mScanServiceUuids = new ArrayList<>();
        for (UUID uuid : uuids) {
            mScanServiceUuids.add(BluetoothLeConstants.formatUuid(uuid));
        }
        // Only a real Boolean true counts; a string "true" leaves duplicates off.
        mAllowDuplicatesKey = Boolean.TRUE.equals(map.get(Keys.ALLOW_DUPLICATES_KEY));
        // Only an Integer counts; any other type or a missing key gives 0, meaning no batching.
        mInterval = map.get(Keys.INTERVAL) instanceof Integer ? (Integer) map.get(Keys.INTERVAL) : 0;
        // Cleared here rather than in stopScan, so stop then start reports every device anew while
        // mFoundDevices keeps the last info.
        synchronized (mFoundDevices) {
            mReportedDevices.clear();
        }
        // On failure mScanningCallback stays null, so the adapter state still reports not
        // discovering.
        if (!getAdapter().startLeScan(uuids, mLeScanCallback)) {
            return callback(ErrorCode.SYSTEM_ERROR);
        }
        mScanningCallback = mLeScanCallback;
        if (mInterval > 0) {
            // Flushes the batch on the main thread and reposts itself every mInterval ms until
            // stopScan removes it. Example: interval 1000 and three new devices in the first
            // second give three onScanning calls, all at the 1000 ms mark.
            mIntervalRunnable = new Runnable() {
                @Override
                public void run() {
                    List<BluetoothLeDeviceInfo> devices;
                    synchronized (mFoundDevices) {
                        // Copying under the lock and reporting outside it keeps the scan callback
                        // from waiting on the listener.
                        devices = new ArrayList<>(mPendingDevices);
                        mPendingDevices.clear();
                    }
                    for (BluetoothLeDeviceInfo info : devices) {
                        if (mOnScanDeviceCallback != null) {
                            mOnScanDeviceCallback.onScanning(info);
                        }
                    }
                    mHandler.postDelayed(this, mInterval);
                }
            };
            mHandler.postDelayed(mIntervalRunnable, mInterval);
        }
        return callback(ErrorCode.OK);
    }

    public BluetoothLeCallback stopBluetoothDevicesDiscovery() {
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        // Unlike closeBluetoothAdapter, which also stops the scan, this tells the listener the
        // scan finished.
        stopScan();
        if (mOnScanDeviceCallback != null) {
            mOnScanDeviceCallback.onScanFinish();
        }
        return callback(ErrorCode.OK);
    }

    /**
     * Does nothing for parts already stopped; devices waiting in the batch are dropped, not
     * reported.
     */
    private void stopScan() {
        if (mScanningCallback != null) {
            getAdapter().stopLeScan(mScanningCallback);
            mScanningCallback = null;
        }
        if (mIntervalRunnable != null) {
            mHandler.removeCallbacks(mIntervalRunnable);
            mIntervalRunnable = null;
        }
        synchronized (mFoundDevices) {
            mPendingDevices.clear();
        }
    }

    /**
     * The map entry is refreshed on every sighting, so getBluetoothDevices shows the latest RSSI
     * and data, while reporting depends on mReportedDevices and mAllowDuplicatesKey. Example: seen
     * three times, a device is reported once without duplicates and three times with them.
     */
    private void onDeviceFound(BluetoothLeDeviceInfo info) {
        synchronized (mFoundDevices) {
            mFoundDevices.put(info.getDeviceId(), info);
            // add returns false when this address was already reported in the current discovery.
            if (!mReportedDevices.add(info.getDeviceId()) && !mAllowDuplicatesKey) {
                return;
            }
            if (mInterval > 0) {
                mPendingDevices.add(info);
                return;
            }
        }
        // The listener is called outside the lock, on the scan callback's thread.
        if (mOnScanDeviceCallback != null) {
            mOnScanDeviceCallback.onScanning(info);
        }
    }

    /**
     * Reads the advertisement's AD structures (length, type, data): local name, service UUIDs,
     * service data (UUID to hex) and manufacturer-specific data.
     */
    private static BluetoothLeDeviceInfo parseDeviceInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BluetoothLeDeviceInfo info = new BluetoothLeDeviceInfo();
        List<String> serviceUuids = new ArrayList<>();
        Map<String, String> serviceData = new HashMap<>();
        int index = 0;
        // Each structure is a length byte, which counts the type byte and data, then the type and
        // data; the next one starts length + 1 bytes on. Example: bytes 02 01 06 03 03 0D 18 give
        // type 01 (ignored), then type 03 with data 0D 18, read as the UUID 180D.
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the meaningful part; a structure reaching past the array stops
            // parsing and keeps what was read so far.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            // Data is length - 1 bytes, from after the type byte to the end of the structure.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + length + 1);
            //16 位、32 位或 128 位的 UUID
            int uuidSize = type == 0x02 || type == 0x03 || type == 0x16 ? 2
                    : type == 0x04 || type == 0x05 || type == 0x20 ? 4 : 16;
            // Types outside the 2- and 4-byte groups get uuidSize 16, which only matters in the
            // UUID list and service-data cases.
            switch (type) {
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                    // Several UUIDs sit back to back; a trailing piece shorter than uuidSize is
                    // skipped.
                    for (int i = 0; i + uuidSize <= data.length; i += uuidSize) {
                        serviceUuids.add(BluetoothLeConstants.formatUuid(parseUuid(data, i, uuidSize)));
                    }
                    break;
                case 0x08:
                case 0x09:
                    // Both name types set localName; a later one overwrites an earlier one.
                    info.setLocalName(new String(data, StandardCharsets.UTF_8));
                    break;
                case 0x16:
                case 0x20:
                case 0x21:
                    // Service data starts with its service UUID and the rest becomes hex text; an
                    // entry shorter than the UUID is skipped.
                    if (data.length >= uuidSize) {
                        serviceData.put(BluetoothLeConstants.formatUuid(parseUuid(data, 0, uuidSize)),
                                HexUtil.byte2HexStr(Arrays.copyOfRange(data, uuidSize, data.length)));
                    }
                    break;
                case 0xFF:
                    // Manufacturer data is kept whole as raw bytes, with nothing stripped from its
                    // front.
                    info.setAdvertisData(data);
                    break;
                default:
                    break;
            }
            index += length + 1;
        }
        // The device's own name wins; the advertised local name fills in when it is null or empty.
        String name = device.getName();
        info.setName(TextUtils.isEmpty(name) ? info.getLocalName() : name);
        info.setDeviceId(device.getAddress());
        info.setRSSI(rssi);
        info.setAdvertisServiceUUIDs(serviceUuids);
        info.setServiceData(serviceData);
        // rawData is the whole record as hex, bytes after the last parsed structure included.
        info.setRawData(HexUtil.byte2HexStr(scanRecord));
        return info;
    }

    /**
     * A little-endian UUID of 2, 4 or 16 bytes; the short ones sit on the Bluetooth base UUID.
     */
    private static UUID parseUuid(byte[] data, int offset, int size) {
        // In little-endian order the first 8 bytes read form the least significant half.
        if (size == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
            long leastSignificantBits = buffer.getLong();
            return new UUID(buffer.getLong(), leastSignificantBits);
        }
        long value = 0;
        // Bytes are taken from last to first to undo little-endian order. Example: 0D 18 gives
        // 0x180D.
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        // The short value fills bits 32 to 63 of the high half, above the fixed 0x1000; 0x180D
        // gives 0000180d-0000-1000-8000-00805f9b34fb.
        return new UUID((value << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    /**
     * Null for anything but a JSONArray, a missing key included; entries pass through optString.
     */
    private static List<String> toStringList(Object value) {
        if (!(value instanceof JSONArray)) {
            return null;
        }
        JSONArray array = (JSONArray) value;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    //获取搜索到的所有设备
    public BluetoothLeCallback getBluetoothDevices() {
        // Lists every device kept in mFoundDevices since the last closeBluetoothAdapter, across
        // scans, in first-found order.
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        JSONArray devices = new JSONArray();
        synchronized (mFoundDevices) {
            for (BluetoothLeDeviceInfo info : mFoundDevices.values()) {
                // Built under the lock so a scan callback cannot change the map while it is
                // walked.
                devices.put(new JSONObject(info.getBluetoothLeDeviceInfo()));
            }
        }
        BluetoothLeCallback bluetoothLeCallback = callback(ErrorCode.OK);
        bluetoothLeCallback.setDevices(devices);
        return bluetoothLeCallback;
    }

    /**
     * Connected devices; with services given, only those whose discovered services hold one of
     * them.
     */
    public BluetoothLeCallback getConnectedBluetoothDevices(Map map) {
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        UUID[] uuids = BluetoothLeConstants.getServiceUuids(toStringList(map.get(Keys.SERVICES)));
        JSONArray devices = new JSONArray();
        for (Map.Entry<String, BluetoothGatt> entry : mGattMap.entrySet()) {
            // No UUIDs means every connection matches, otherwise one found service is enough;
            // getService sees only discovered services, so a device never discovered fails any
            // UUID filter.
            boolean match = uuids.length == 0;
            for (UUID uuid : uuids) {
                match |= entry.getValue().getService(uuid) != null;
            }
            // Entries still connecting, or already disconnected, stay in mGattMap but are skipped
            // here.
            if (!match || !isConnected(entry.getKey())) {
                continue;
            }
            BluetoothLeDeviceInfo info;
            synchronized (mFoundDevices) {
                info = mFoundDevices.get(entry.getKey());
            }
            // A device connected without being found by a scan gets just its address and name.
            if (info == null) {
                info = new BluetoothLeDeviceInfo();
                info.setDeviceId(entry.getKey());
                info.setName(entry.getValue().getDevice().getName());
            }
            devices.put(new JSONObject(info.getBluetoothLeDeviceInfo()));
        }
        BluetoothLeCallback bluetoothLeCallback = callback(ErrorCode.OK);
        bluetoothLeCallback.setDevices(devices);
        return bluetoothLeCallback;
    }

    public void setOnBluetoothGattCallback(OnBluetoothGattCallback onBluetoothGattCallback) {
        mOnBluetoothGattCallback = onBluetoothGattCallback;
    }

    /**
     * Starts connecting and returns null: the outcome reaches the OnBluetoothGattCallback. With a
     * timeout (ms) above 0, a connection not made by then is closed and reported as failed.
     */
    public BluetoothLeCallback createBleConnection(Map map) {
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        final String deviceId = (String) map.get(Keys.DEVICE_ID);
        // checkBluetoothAddress accepts only upper-case, colon-separated form such as
        // C8:FD:19:0A:1B:2C; lower-case hex is rejected.
        if (TextUtils.isEmpty(deviceId) || !BluetoothAdapter.checkBluetoothAddress(deviceId)) {
            return callback(ErrorCode.INVALID_DATA);
        }
        final BluetoothDevice device = getAdapter().getRemoteDevice(deviceId);
        // Set before connectGatt so a state callback arriving at once overwrites CONNECTING rather
        // than being overwritten by it.
        mConnectStateMap.put(deviceId, DeviceConnectState.CONNECTING);
        // autoConnect false makes a direct attempt; every connection shares
        // mBluetoothGattCallback, which tells devices apart by address.
        final BluetoothGatt gatt = device.connectGatt(mContext, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            mConnectStateMap.remove(deviceId);
            return callback(ErrorCode.SYSTEM_ERROR);
        }
        // A new attempt for the same address replaces the old BluetoothGatt, which is closed so
        // one device does not keep two open clients.
        BluetoothGatt oldGatt = mGattMap.put(deviceId, gatt);
        if (oldGatt != null && oldGatt != gatt) {
            oldGatt.close();
        }
        // Only an Integer timeout counts; anything else means no time limit from this class.
        int timeout = map.get(Keys.TIME_OUT) instanceof Integer ? (Integer) map.get(Keys.TIME_OUT) : 0;
        if (timeout > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The identity check stops a timer from an earlier attempt tearing down a
                    // newer connection to the same address. Example: timeout 5000 and no connected
                    // state by then closes the GATT and reports DISCONNECTED with GATT_SUCCESS.
                    if (mGattMap.get(deviceId) == gatt && !isConnected(deviceId)) {
                        Log.d(TAG, "createBleConnection time out: " + deviceId);
                        queueRemove(deviceId);
                        if (mOnBluetoothGattCallback != null) {
                            mOnBluetoothGattCallback.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS,
                                    BluetoothProfile.STATE_DISCONNECTED);
                        }
                    }
                }
            }, timeout);
        }
        // Null, not OK, means the answer is still to come through the OnBluetoothGattCallback.
        return null;
    }

    //断开连接
    public BluetoothLeCallback closeBLEConnection(Map map) {
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        Object deviceId = map.get(Keys.DEVICE_ID);
        // The null check matters because ConcurrentHashMap rejects null keys; a known address
        // whose link is already down still counts and is torn down.
        if (deviceId == null || !mGattMap.containsKey(deviceId)) {
            return callback(ErrorCode.NO_CONNECTION);
        }
        queueRemove((String) deviceId);
        return callback(ErrorCode.OK);
    }

    //断开并关闭设备的连接，从队列中删除
    public void queueRemove(String deviceId) {
        // Needs no open adapter, so it also clears a device after closing; a null or unknown
        // address changes nothing but the state entry.
        BluetoothGatt gatt = deviceId == null ? null : mGattMap.get(deviceId);
        if (gatt != null) {
            // The link is ended before the client is released; the state entry is removed right
            // here instead of waiting for a state callback.
            gatt.disconnect();
            gatt.close();
            mGattMap.remove(deviceId);
        }
        if (deviceId != null) {
            mConnectStateMap.remove(deviceId);
        }
    }

    private boolean isConnected(Object deviceId) {
        // CONNECTING and DISCONNECTED both count as not connected; null ids are screened out
        // because ConcurrentHashMap.get rejects null.
        Integer state = deviceId == null ? null : mConnectStateMap.get(deviceId);
        return state != null && state == DeviceConnectState.CONNECTED;
    }

    private BluetoothGatt getConnectedGatt(Map map) {
        Object deviceId = map.get(Keys.DEVICE_ID);
        // Gives a GATT only once the connection is up, so every service and characteristic call
        // fails with NO_CONNECTION while still connecting.
        return isConnected(deviceId) ? mGattMap.get(deviceId) : null;
    }

    private BluetoothGattService getService(Map map) {
        BluetoothGatt gatt = getConnectedGatt(map);
        UUID uuid = BluetoothLeConstants.getUuid((String) map.get(Keys.SERVICE_ID));
        // A null from getUuid, like a service the GATT has not discovered, gives null.
        return gatt == null || uuid == null ? null : gatt.getService(uuid);
    }

    private BluetoothGattCharacteristic getCharacteristic(Map map) {
        BluetoothGattService service = getService(map);
        UUID uuid = BluetoothLeConstants.getUuid((String) map.get(Keys.CHARACTERISTIC_ID));
        return service == null || uuid == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * The error code for a device, service and (when asked) characteristic lookup, or null when
     * all are found.
     */
    private String getErrorCode(Map map, boolean needCharacteristic) {
        // The checks run in this order, so the first missing piece decides the code; callers then
        // repeat the lookups they need.
        if (!isOpen) {
            return ErrorCode.NO_INIT;
        } else if (getConnectedGatt(map) == null) {
            return ErrorCode.NO_CONNECTION;
        } else if (getService(map) == null) {
            return ErrorCode.NO_SERVICE;
        } else if (needCharacteristic && getCharacteristic(map) == null) {
            return ErrorCode.NO_CHARACTERISTIC;
        }
        return null;
    }

    /**
     * Discovers the services first if that was not done yet, waiting for the answer on the
     * calling thread.
     */
    public BluetoothLeCallback getBLEDeviceServices(Map map) {
        if (!isOpen) {
            return callback(ErrorCode.NO_INIT);
        }
        BluetoothGatt gatt = getConnectedGatt(map);
        if (gatt == null) {
            return callback(ErrorCode.NO_CONNECTION);
        }
        // Services already cached on the GATT skip a new discovery; only an empty list triggers
        // one.
        if (gatt.getServices().isEmpty()) {
            String deviceId = gatt.getDevice().getAddress();
            CountDownLatch latch = new CountDownLatch(1);
            // Registered before discoverServices so an early onServicesDiscovered finds the latch.
            mDiscoverLatchMap.put(deviceId, latch);
            if (!gatt.discoverServices()) {
                mDiscoverLatchMap.remove(deviceId);
                return callback(ErrorCode.SYSTEM_ERROR);
            }
            try {
                // Blocks the calling thread up to DISCOVER_SERVICES_TIME_OUT; the latch opens
                // whatever the discovery status, so a failed discovery can still end in OK with an
                // empty list.
                if (!latch.await(DISCOVER_SERVICES_TIME_OUT, TimeUnit.MILLISECONDS)) {
                    return callback(ErrorCode.OPERATE_TIME_OUT);
                }
            } catch (InterruptedException e) {
                return callback(ErrorCode.OPERATE_TIME_OUT);
            }
        }
        List<Map<String, Object>> services = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            Map<String, Object> serviceMap = new HashMap<>();
            serviceMap.put(Keys.UUID, BluetoothLeConstants.formatUuid(service.getUuid()));
            // isPrimary is false for secondary services.
            serviceMap.put(Keys.IS_PRIMARY, service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(serviceMap);
        }
        BluetoothLeCallback bluetoothLeCallback = callback(ErrorCode.OK);
        bluetoothLeCallback.setServices(services);
        return bluetoothLeCallback;
    }

    public BluetoothLeCallback getBLEDeviceCharacteristics(Map map) {
        String errorCode = getErrorCode(map, false);
        if (errorCode != null) {
            return callback(errorCode);
        }
        List<Map<String, Object>> characteristics = new ArrayList<>();
        // Each property bit becomes its own flag; a characteristic with READ and NOTIFY set gives
        // read and notify true and the other six false.
        for (BluetoothGattCharacteristic characteristic : getService(map).getCharacteristics()) {
            int properties = characteristic.getProperties();
            Map<String, Object> propertiesMap = new HashMap<>();
            propertiesMap.put(Keys.BROAD_CAST, (properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0);
            propertiesMap.put(Keys.READ, (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
            propertiesMap.put(Keys.WRITE_NO_RESPONSE, (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0);
            propertiesMap.put(Keys.WRITE, (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
            propertiesMap.put(Keys.NOTIFY, (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
            propertiesMap.put(Keys.INDICATE, (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
            propertiesMap.put(Keys.AUTHENTICATED_SIGNED_WRITES, (properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0);
            propertiesMap.put(Keys.EXTENDED, (properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0);
            Map<String, Object> characteristicMap = new HashMap<>();
            characteristicMap.put(Keys.UUID, BluetoothLeConstants.formatUuid(characteristic.getUuid()));
            characteristicMap.put(Keys.PROPERTIES, propertiesMap);
            characteristics.add(characteristicMap);
        }
        BluetoothLeCallback bluetoothLeCallback = callback(ErrorCode.OK);
        bluetoothLeCallback.setCharacteristics(characteristics);
        return bluetoothLeCallback;
    }

    /**
     * value is hex text. The outcome reaches the OnWriteCallback under its map key.
     */
    public BluetoothLeCallback writeBLECharacteristicValue(Map map) {
        String errorCode = getErrorCode(map, true);
        if (errorCode != null) {
            return callback(errorCode);
        }
        // HexUtil returning null for the hex text gives INVALID_DATA before anything is written.
        byte[] value = HexUtil.hexStr2Bytes((String) map.get(Keys.VALUE));
        if (value == null) {
            return callback(ErrorCode.INVALID_DATA);
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(map);
        int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return callback(ErrorCode.PROPERTY_NOT_SUPPORT);
        }
        // When both write kinds are allowed the acknowledged write is used; only a
        // write-without-response characteristic gets WRITE_TYPE_NO_RESPONSE.
        characteristic.setWriteType((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);
        // The single write callback is replaced before the write starts, so the next
        // onCharacteristicWrite from any device goes to this caller's callback.
        mOnWriteCallback = (OnWriteCallback) map.get(Keys.ON_WRITE_BLE_CHARACTERISTIC_VALUE_CALL_BACK);
        // OK here means only that the write was started; its result arrives through the write
        // callback.
        if (!getConnectedGatt(map).writeCharacteristic(characteristic)) {
            return callback(ErrorCode.SYSTEM_ERROR);
        }
        return callback(ErrorCode.OK);
    }

    /**
     * With isSync the value goes to the OnReadCallback handed in with this read; otherwise to the
     * value-change callback that notifyBLECharacteristicValueChange set.
     */
    public BluetoothLeCallback readBLECharacteristicValue(Map map) {
        String errorCode = getErrorCode(map, true);
        if (errorCode != null) {
            return callback(errorCode);
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(map);
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return callback(ErrorCode.PROPERTY_NOT_SUPPORT);
        }
        // Non-sync reads leave this null, so their answer falls to the value-change callback.
        mSyncReadCallback = Boolean.TRUE.equals(map.get(Keys.IS_SYNC))
                ? (OnReadCallback) map.get(Keys.ON_READ_BLE_CHARACTERISTIC_VALUE_CALL_BACK) : null;
        if (!getConnectedGatt(map).readCharacteristic(characteristic)) {
            // Cleared on failure so no stale callback catches a later read.
            mSyncReadCallback = null;
            return callback(ErrorCode.SYSTEM_ERROR);
        }
        return callback(ErrorCode.OK);
    }

    /**
     * state turns notify (or indicate) on or off through the Client Characteristic Configuration
     * descriptor; the descriptor write's outcome reaches the notify callback, and every changed
     * value the value-change callback.
     */
    public BluetoothLeCallback notifyBLECharacteristicValueChange(Map map) {
        String errorCode = getErrorCode(map, true);
        if (errorCode != null) {
            return callback(errorCode);
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(map);
        int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            return callback(ErrorCode.PROPERTY_NOT_SUPPORT);
        }
        boolean state = Boolean.TRUE.equals(map.get(Keys.STATE));
        // Both callbacks are replaced on every call, on or off; a map without them sets them to
        // null, which also silences later value changes and non-sync reads.
        mOnValueChangeCallback = (OnReadCallback) map.get(Keys.ON_BLE_CHARACTERISTIC_VALUE_CHANGE_CALL_BACK);
        mNotifyCallback = (NotifyBLECharacteristicValueChangeCallback) map.get(Keys.NOTIFY_BLE_CHARACTERISTIC_VALUE_CHANGE_CALL_BACK);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                BluetoothLeConstants.getUuid(BluetoothLeConstants.CLIENT_CONFIG_DESCRIPTOR_UUID));
        // Off writes the disable value; on prefers notify when the characteristic supports both,
        // else indicate.
        byte[] value = !state ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        BluetoothGatt gatt = getConnectedGatt(map);
        // The checks short-circuit: a missing descriptor stops before anything changes; otherwise
        // local delivery is switched first, then the descriptor value is set and written to the
        // device.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, state)
                || !descriptor.setValue(value) || !gatt.writeDescriptor(descriptor)) {
            return callback(ErrorCode.SYSTEM_ERROR);
        }
        return callback(ErrorCode.OK);
    }

    /**
     * The next notifyBLECharacteristicValueChange call replaces it with the callback from its map.
     */
    public void setNotifyBLECharacteristicValueChangeCallback(NotifyBLECharacteristicValueChangeCallback callback) {
        mNotifyCallback = callback;
    }

    /**
     * The value is the characteristic's current cached bytes as hex, the form the read, write and
     * change callbacks all report.
     */
    private static BluetoothLeCharacteristicValueInfo getValueInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return new BluetoothLeCharacteristicValueInfo(gatt.getDevice().getAddress(),
                BluetoothLeConstants.formatUuid(characteristic.getService().getUuid()),
                BluetoothLeConstants.formatUuid(characteristic.getUuid()),
                HexUtil.byte2HexStr(characteristic.getValue()));
    }

    /**
     * One callback object serves every connection; each handler finds the device by its address or
     * goes through the shared callback fields.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String deviceId = gatt.getDevice().getAddress();
            Log.d(TAG, "onConnectionStateChange " + deviceId + " status " + status + " newState " + newState);
            // A non-success status counts as DISCONNECTED whatever newState says; on success
            // newState is stored as given, and isConnected compares it with
            // DeviceConnectState.CONNECTED.
            mConnectStateMap.put(deviceId, status == BluetoothGatt.GATT_SUCCESS ? newState : DeviceConnectState.DISCONNECTED);
            if (mOnBluetoothGattCallback != null) {
                mOnBluetoothGattCallback.onConnectionStateChange(gatt.getDevice(), status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Removing the latch makes a repeated discovery callback do nothing.
            CountDownLatch latch = mDiscoverLatchMap.remove(gatt.getDevice().getAddress());
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A waiting sync callback takes exactly one answer and is then cleared; otherwise the
            // value-change callback gets it, and with neither the answer is dropped.
            OnReadCallback readCallback = mSyncReadCallback != null ? mSyncReadCallback : mOnValueChangeCallback;
            mSyncReadCallback = null;
            if (readCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readCallback.onCharacteristicRead(getValueInfo(gatt, characteristic));
            } else {
                readCallback.onCharacteristicReadFail(ErrorCode.SYSTEM_ERROR);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failures reach the callback as SYSTEM_ERROR, without the GATT status code.
            if (mOnWriteCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mOnWriteCallback.onCharacteristicWrite(getValueInfo(gatt, characteristic));
            } else {
                mOnWriteCallback.onCharacteristicFail(ErrorCode.SYSTEM_ERROR);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification or indication from any device and characteristic arrives here.
            if (mOnValueChangeCallback != null) {
                mOnValueChangeCallback.onCharacteristicRead(getValueInfo(gatt, characteristic));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write reports only OK or SYSTEM_ERROR, for switching on and off
            // alike.
            if (mNotifyCallback != null) {
                mNotifyCallback.onNotifyBLECharacteristicValueChange(
                        callback(status == BluetoothGatt.GATT_SUCCESS ? ErrorCode.OK : ErrorCode.SYSTEM_ERROR));
            }
        }
    };
}
