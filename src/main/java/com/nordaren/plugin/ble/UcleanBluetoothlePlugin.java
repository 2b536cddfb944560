/*
 * Bridges JavaScript calls from a Capacitor app to the BLE helper returned by
 * BluetoothLeUtils.getInstance, and to a firmware-update (DFU) service. Each plugin method reads
 * its arguments from the PluginCall, packs them into a Map, calls the helper and answers with
 * errorCode and errorMessage. Results that arrive later come back through inner callback objects,
 * which either answer the PluginCall they hold or emit events with notifyListeners. Those callback
 * objects live in fields, are created on first use and are rebound to the newest call after that.
 * When the adapter opens, a broadcast receiver built with myHandler is registered for adapter and
 * ACL broadcasts, and MyHandler turns its messages into connection and adapter events, so an
 * adapter open must come before those events can flow.
 */
package com.nordaren.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.branoro.uclean.ble.BluetoothLeUtils;
import com.branoro.uclean.ble.callback.BluetoothLeCallback;
import com.branoro.uclean.ble.callback.NotifyBLECharacteristicValueChangeCallback;
import com.branoro.uclean.ble.callback.OnAdapterStateChangeCallback;
import com.branoro.uclean.ble.callback.OnBLEConnectionStateChangeCallback;
import com.branoro.uclean.ble.callback.OnBluetoothGattCallback;
import com.branoro.uclean.ble.callback.OnReadCallback;
import com.branoro.uclean.ble.callback.OnScanDeviceCallback;
import com.branoro.uclean.ble.callback.OnWriteCallback;
import com.branoro.uclean.ble.utils.BluetoothLeCharacteristicValueInfo;
import com.branoro.uclean.ble.utils.BluetoothLeConstants;
import com.branoro.uclean.ble.utils.BluetoothLeConstants.ErrorCode;
import com.branoro.uclean.ble.utils.BluetoothLeDeviceInfo;
import com.branoro.uclean.ble.utils.HexUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance holds all BLE and DFU state for the bridge. Pending asynchronous work is
 * tied to whichever PluginCall a shared callback object was last bound to, so a result that lands
 * after a newer call of the same kind answers the newer call.
 */
@NativePlugin
public class UcleanBluetoothlePlugin extends Plugin {

    /**
     * Holds the result of the last adapter open. It is cleared before each permission request and
     * assigned only in the permission-granted callback.
     */
    private BluetoothLeCallback openBluetoothAdapterCallback;

    /**
     * Created and registered together in getBluetoothLeCallback, and set back to null wherever it
     * is unregistered, so a non-null value means it is registered. closeBluetoothAdapter and
     * createBLEDirectConnection test it before unregistering.
     */
    private BluetoothStateBroadcastReceive mBluetoothStateBroadcastReceive;
    /**
     * Scan callback shared by startBluetoothDevicesDiscovery and createBLEDirectConnection; its
     * macAddress decides between event mode and matching mode. offBluetoothDeviceFound drops it,
     * and WXOnBluetoothGattCallback reads its bluetoothLeDeviceInfo to describe the matched
     * device.
     */
    private BluetoothOnScanDeviceCallback mBluetoothOnScanDeviceCallback;
    /**
     * Connection callback. It clears this field itself after answering once, so
     * createBLEConnection and toConnectDevice build a fresh one for the next attempt.
     */
    private WXOnBluetoothGattCallback mWXOnBluetoothGattCallback;
    /**
     * Public so that the static MyHandler can reach it through its plugin reference. It is created
     * together with the receiver, and offBLEConnectionStateChange sets it to null, which makes
     * MyHandler ignore connection messages.
     */
    public BluetoothOnBLEConnectionStateChangeCallback mBluetoothOnBLEConnectionStateChangeCallback;
    /**
     * Same lifecycle as the connection-state callback, but for the adapter messages that
     * MyHandler's second case handles; offBluetoothAdapterStateChange clears it.
     */
    public BluetoothOnAdapterStateChangeCallback mOnAdapterStateChangeCallback;
    /**
     * Used only for reads with isSync true, where it answers the read call once the result
     * arrives.
     */
    private OnReadBLECharacteristicValueCallback mOnReadBLECharacteristicValueCallback;
    /**
     * Answers the most recently bound write call when the helper reports a write result or a write
     * failure.
     */
    private OnWriteBLECharacteristicValueCallback mOnWriteBLECharacteristicValueCallback;
    /**
     * Answers the notifyBLECharacteristicValueChange call and also emits
     * onBLECharacteristicValueChange with the same outcome.
     */
    private OnNotifyBLECharacteristicValueChangeCallback mOnNotifyBLECharacteristicValueChangeCallback;
    /**
     * Passed to the helper with every notify request; it turns each value the helper reports into
     * an onBLECharacteristicValueChange event. offBLECharacteristicValueChange clears it.
     */
    private OnBLECharacteristicValueChangeCallback mOnBLECharacteristicValueChangeCallback;
    /**
     * Worker of the most recent getBLEDeviceServices call. A newer call overwrites it, and
     * closeBluetoothAdapter interrupts it and drops it.
     */
    private Thread thread;
    /**
     * Zip path of the running firmware update, after any file URI has been turned into a plain
     * path; clearUpgradeFile deletes this file when the update ends.
     */
    private String upgradeFilePath;
    /**
     * Built while the plugin is constructed, so its no-argument Handler constructor binds it to
     * the looper of the constructing thread. The broadcast receiver is given this handler.
     */
    public MyHandler myHandler = new MyHandler(this);

    /**
     * True while mDfuProgressListener is registered. The terminal DFU callbacks check it, so the
     * listener is unregistered at most once per registration.
     */
    private boolean isRegisterUpgrade=false;
    /**
     * Set to true only by the GATT callback on a successful connect, and reset when a direct
     * connection starts and by its timer. The timer reads it on its own thread.
     */
    private volatile boolean bleConnect=false;



    /**
     * Answers with the value argument under the same key.
     */
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }



    /**
     * Once the permission grant has opened the adapter, answers with the open result's errorCode
     * and errorMessage and an empty state.
     */
    @PluginMethod
    public void openBluetoothAdapter(PluginCall call) {
        // The permission grant is what sets openBluetoothAdapterCallback, through
        // getBluetoothLeCallback. While no grant has happened the field stays null, nothing is
        // answered here: a denial is answered by onDenied, and a later grant runs this call again.
        this.checkBluetoothPermission(call, () -> openBluetoothAdapter(call));//权限申请

        // The stored result exists only when the grant arrived while checkBluetoothPermission was
        // still inside its request. Otherwise the rerun of this method answers instead.
        if(this.openBluetoothAdapterCallback!=null) {
            // Unregistering and dropping the receiver on failure makes getBluetoothLeCallback build
            // and register a fresh one on the next grant.
            if (!openBluetoothAdapterCallback.getErrorCode().equals(ErrorCode.OK)) {
                this.getContext().unregisterReceiver(mBluetoothStateBroadcastReceive);
                // Dropping the reference matters: getBluetoothLeCallback registers a new receiver
                // only when this field is null.
                mBluetoothStateBroadcastReceive = null;
            }
            JSObject jsObject = new JSObject();
            jsObject.put("errorCode", openBluetoothAdapterCallback.getErrorCode());
            jsObject.put("errorMessage", openBluetoothAdapterCallback.getErrorMessage());
            // state is sent as an empty string. The actual adapter state comes from
            // getBluetoothAdapterState or the onBluetoothAdapterStateChange event.
            jsObject.put("state", "");
            call.success(jsObject);
        }
    }

    /**
     * Unregisters the receiver first, so it stops getting broadcasts before the adapter closes. It
     * then interrupts any pending service lookup and asks the helper to close the adapter, passing
     * the helper's codes back unchanged.
     */
    @PluginMethod
    public void closeBluetoothAdapter(PluginCall call) {

        if(mBluetoothStateBroadcastReceive!=null){
            Context baseContext=this.getContext();
            baseContext.unregisterReceiver(mBluetoothStateBroadcastReceive);
            mBluetoothStateBroadcastReceive=null;
        }
        if(thread!=null){
            thread.interrupt();
            thread=null;
        }

        // Unlike the open path, closing needs no permission check and answers on every call.
        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.closeBluetoothAdapter();

            JSObject jsObject=new JSObject();
            jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            call.success(jsObject);
    }


    /**
     * Reads the helper's result map, which must hold Boolean values under available and
     * discovering. Unboxing a missing key throws NullPointerException before the call is answered.
     */
    @PluginMethod
    public void getBluetoothAdapterState(PluginCall call) {
        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.getBluetoothAdapterState();

            JSObject jsObject=new JSObject();
            jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());

            Map<String,Object> map=bluetoothLeCallback.getResult();
            boolean available=(boolean)map.get("available");
            boolean discovering=(boolean)map.get("discovering");


            JSObject resultObject=new JSObject();
            resultObject.put("available",available);
            resultObject.put("discovering",discovering);

            jsObject.put("result",resultObject);
            call.success(jsObject);


    }

    /**
     * Plain discovery. The helper's scan callback is initialised with null where
     * createBLEDirectConnection passes the lowercased local name. The scan callback gets a null
     * macAddress, which puts it in event mode, so each device found becomes an
     * onBluetoothDeviceFound event. The call is answered right away with the start result.
     */
    @PluginMethod
    public void startBluetoothDevicesDiscovery(PluginCall call) {

        JSArray services = call.getArray("services");
        // Defaults: allowDuplicatesKey false and interval 0 when the arguments are absent.
        boolean allowDuplicatesKey =call.getBoolean("allowDuplicatesKey",false);
        int interval = call.getInt("interval",0);

        BluetoothLeUtils.getInstance(this.getContext()).initBluetoothDeviceLeScanCallback(null);
        BluetoothLeCallback bluetoothLeCallback=  startFindBlueToothDevices(call,services,
                allowDuplicatesKey,interval,null,0,null,null);

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);

    }

    /**
     * Passes the helper's stop result straight back to the call.
     */
    @PluginMethod
    public void stopBluetoothDevicesDiscovery(PluginCall call) {
        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.stopBluetoothDevicesDiscovery();

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);
    }

    /**
     * Answers with the helper's device list under devices, next to its codes.
     */
    @PluginMethod
    public void getBluetoothDevices(PluginCall call) {
        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.getBluetoothDevices();

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());

        jsObject.put("devices",bluetoothLeCallback.getDevices());
        call.success(jsObject);
    }

    /**
     * The services array is handed to the helper under the key services. When the argument is
     * absent, the map holds null under that key.
     */
    @PluginMethod
    public void getConnectedBluetoothDevices(PluginCall call) {

        JSArray services = call.getArray("services");

        Map objectMap=new HashMap();
        objectMap.put("services",services);

        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.getConnectedBluetoothDevices(objectMap);


        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());

        jsObject.put("devices",bluetoothLeCallback.getDevices());
        call.success(jsObject);
    }

    /**
     * Binds the shared connection callback to this call and gives it to the helper before
     * connecting, so the GATT outcome answers this call. When the helper returns a non-null start
     * result, the call is answered now as well, and the callback answers it again later with the
     * outcome.
     */
    @PluginMethod
    public void createBLEConnection(PluginCall call) {
        //参数
        String deviceId=call.getString("deviceId");
        // timeout defaults to 0 here, unlike the 10000 ms default of createBLEDirectConnection.
        int timeout=call.getInt("timeout",0);

        if( this.mWXOnBluetoothGattCallback==null) {
            this.mWXOnBluetoothGattCallback=new WXOnBluetoothGattCallback(call);
        }else {
            mWXOnBluetoothGattCallback.setWXOnBluetoothGattCallback(call);
        }

        BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).setOnBluetoothGattCallback(this.mWXOnBluetoothGattCallback);

        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);
        objectMap.put("timeout",timeout);

        BluetoothLeCallback bluetoothLeCallback=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).createBleConnection(objectMap);
        if(bluetoothLeCallback!=null) {

            JSObject jsObject=new JSObject();
            jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            call.success(jsObject);
        }
    }

    /**
     * Passes deviceId to the helper's close and answers with its codes.
     */
    @PluginMethod
    public void closeBLEConnection(PluginCall call) {

        String deviceId=call.getString("deviceId");

        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);

        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.closeBLEConnection(objectMap);

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);

    }

    /**
     * The helper call runs on a new worker thread, and the call is answered from that worker. The
     * services list is wrapped in a JSONArray before it is sent.
     */
    @PluginMethod
    public void getBLEDeviceServices(PluginCall call) {
        //参数
        String deviceId= call.getString("deviceId");


        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);



        // Overwrites any earlier worker reference without stopping that worker, so only the newest
        // one can be interrupted by closeBluetoothAdapter.
        thread=new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(getContext().getApplicationContext());
                BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.getBLEDeviceServices(objectMap);

                JSObject jsObject=new JSObject();
                jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
                jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
                jsObject.put("services",new JSONArray(bluetoothLeCallback.getServices()));
                call.success(jsObject);
            }
        });
        thread.start();


    }

    /**
     * Runs on the calling thread, unlike getBLEDeviceServices. The characteristics come back
     * wrapped in a JSONArray.
     */
    @PluginMethod
    public void getBLEDeviceCharacteristics(PluginCall call) {
        //参数
        String deviceId= call.getString("deviceId");
        String serviceId= call.getString("serviceId");


        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);
        objectMap.put("serviceId",serviceId);

        // 调用java工具类的方法
        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.getBLEDeviceCharacteristics(objectMap);

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        jsObject.put("characteristics",new JSONArray(bluetoothLeCallback.getCharacteristics()));
        call.success(jsObject);

    }

    /**
     * Answers here only when the helper rejects the write at once. When the helper accepts it, the
     * answer comes later from OnWriteBLECharacteristicValueCallback, which the helper receives in
     * the map.
     */
    @PluginMethod
    public void writeBLECharacteristicValue(PluginCall call) {
        //参数
        String deviceId=call.getString("deviceId");
        String serviceId=call.getString("serviceId");
        String characteristicId=call.getString("characteristicId");
        String value=call.getString("value");

        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);
        objectMap.put("serviceId",serviceId);
        objectMap.put("characteristicId",characteristicId);
        objectMap.put("value",value);



        // Reusing one instance means that a result for an earlier write, landing after this
        // rebind, answers this call instead.
        if(mOnWriteBLECharacteristicValueCallback==null) {
            this.mOnWriteBLECharacteristicValueCallback = new OnWriteBLECharacteristicValueCallback(call);
        }else {
            this.mOnWriteBLECharacteristicValueCallback.setOnWriteBLECharacteristicValueCallback(call);
        }


        // The map key names the callback; the helper looks it up under this exact string.
        objectMap.put("OnWriteBLECharacteristicValueCallback",mOnWriteBLECharacteristicValueCallback);

        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.writeBLECharacteristicValue(objectMap);



        if(!TextUtils.equals(ErrorCode.OK, bluetoothLeCallback.getErrorCode())) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnWriteBLECharacteristicValueCallback onCharacteristicWrite invoke");
            JSObject jsObject=new JSObject();
            jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            call.success(jsObject);
        }

    }

    /**
     * isSync chooses the answer path. With isSync false, the call is answered at once with the
     * helper's result map. With isSync true, the read callback is bound and passed in the map, and
     * onCharacteristicRead or onCharacteristicReadFail answers later.
     */
    @PluginMethod
    public void readBLECharacteristicValue(PluginCall call) {


        //参数
        String deviceId=call.getString("deviceId");
        String serviceId=call.getString("serviceId");
        String characteristicId=call.getString("characteristicId");
        boolean isSync=call.getBoolean("isSync",false);

        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);
        objectMap.put("serviceId",serviceId);
        objectMap.put("characteristicId",characteristicId);
        objectMap.put("isSync",isSync);

        if (isSync) {
            if( this.mOnReadBLECharacteristicValueCallback==null) {
                this.mOnReadBLECharacteristicValueCallback=new OnReadBLECharacteristicValueCallback(call);
            }else {
                this.mOnReadBLECharacteristicValueCallback.setOnReadBLECharacteristicValueCallback(call);
            }

            objectMap.put("OnReadBLECharacteristicValueCallback", mOnReadBLECharacteristicValueCallback);
        }

        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.readBLECharacteristicValue(objectMap);

        // Cases: isSync false answers now. isSync true with code OK waits for the callback. isSync
        // true with any other code answers now with that error and whatever result the helper
        // returned.
        if (!isSync || !TextUtils.equals(ErrorCode.OK, bluetoothLeCallback.getErrorCode())) {
            JSObject jsObject=new JSObject();
            jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            jsObject.put("result", bluetoothLeCallback.getResult());
            call.success(jsObject);
        }


    }

    /**
     * Puts two callbacks in the map. The value-change callback turns reported values into events,
     * and the notify callback answers this call. state defaults to false.
     */
    @PluginMethod
    public void notifyBLECharacteristicValueChange(PluginCall call) {
        //参数
        String deviceId=call.getString("deviceId");
        String serviceId=call.getString("serviceId");
        String characteristicId=call.getString("characteristicId");
        boolean state=call.getBoolean("state",false);

        Map objectMap=new HashMap();
        objectMap.put("deviceId",deviceId);
        objectMap.put("serviceId",serviceId);
        objectMap.put("characteristicId",characteristicId);
        objectMap.put("state",state);

        if(mOnBLECharacteristicValueChangeCallback==null) {
            this.mOnBLECharacteristicValueChangeCallback = new OnBLECharacteristicValueChangeCallback();
        }else {
            this.mOnBLECharacteristicValueChangeCallback.setOnBLECharacteristicValueChangeCallback();
        }

        objectMap.put("OnBLECharacteristicValueChangeCallback", mOnBLECharacteristicValueChangeCallback);


        if(mOnNotifyBLECharacteristicValueChangeCallback==null) {
            this.mOnNotifyBLECharacteristicValueChangeCallback = new OnNotifyBLECharacteristicValueChangeCallback(call);
        }else {
            this.mOnNotifyBLECharacteristicValueChangeCallback.setOnNotifyBLECharacteristicValueChangeCallback(call);
        }

        objectMap.put("NotifyBLECharacteristicValueChangeCallback",mOnNotifyBLECharacteristicValueChangeCallback);


        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        BluetoothLeCallback bluetoothLeCallback=bluetoothLeUtils.notifyBLECharacteristicValueChange(objectMap);


        Log.i(getClass().getName(), "onNotifyBLECharacteristicValueChangeCallback: " + this.mOnNotifyBLECharacteristicValueChangeCallback);
        // The notify callback is also set on the helper after the request returns. On failure it
        // is invoked directly below.
        BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).setNotifyBLECharacteristicValueChangeCallback(mOnNotifyBLECharacteristicValueChangeCallback);
        // On failure the notify callback runs here. It answers the call with the error code and
        // also emits onBLECharacteristicValueChange carrying the same failure. On success the
        // answer is left to the helper, which holds the callback.
        if (!ErrorCode.OK.equals(bluetoothLeCallback.getErrorCode())) { // 激活失败，返回失败
            mOnNotifyBLECharacteristicValueChangeCallback.onNotifyBLECharacteristicValueChange(bluetoothLeCallback);
        }

    }

    /**
     * Scan and connect in one call. It tears down any receiver, closes the adapter, reopens it
     * through the permission check, arms a timeout and then scans in matching mode. A non-empty
     * macAddress is compared with each device id; an empty one makes signValue the match key. A
     * match stops the scan and connects.
     */
    @PluginMethod
    public void createBLEDirectConnection(PluginCall call) {

        JSArray services = call.getArray("services");
        // macAddress, signValue and localName default to empty text, so the scan callback never
        // gets a null macAddress from here, which keeps it out of event mode.
        final String macAddress = call.getString("macAddress", "");
        final String signValue = call.getString("signValue", "");
        final String localName = call.getString("localName", "");
        // Timeout in milliseconds, used both for the timer below and for the connect started on a
        // match.
        final int timeout=call.getInt("timeout",10000);

        // Clearing the receiver here makes the check below true in every case. On this path the
        // permission request and the adapter reopen therefore always happen, and they register a
        // new receiver.
        if(mBluetoothStateBroadcastReceive!=null){
            Context baseContext=this.getContext();
            baseContext.unregisterReceiver(mBluetoothStateBroadcastReceive);
            mBluetoothStateBroadcastReceive=null;
        }

        BluetoothLeUtils bluetoothLeUtils=BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        // The adapter is closed before the reopen below, so each direct connection begins with an
        // adapter open that it performed itself.
        bluetoothLeUtils.closeBluetoothAdapter();

        if(mBluetoothStateBroadcastReceive==null) {
            this.checkBluetoothPermission(call, () -> createBLEDirectConnection(call));//权限申请
            // Without a grant result there is no answer from this path. onDenied answers instead
            // when permission is refused, and a later grant runs this call again.
            if(this.openBluetoothAdapterCallback==null){
                return;
            }
            // A failed open drops the receiver that the grant registered and answers with the open
            // error; the timer and the scan are not started.
            if (!this.openBluetoothAdapterCallback.getErrorCode().equals(ErrorCode.OK)) {
                Context baseContext=this.getContext();
                baseContext.unregisterReceiver(mBluetoothStateBroadcastReceive);
                mBluetoothStateBroadcastReceive=null;

                JSObject jsObject=new JSObject();
                jsObject.put("errorCode", this.openBluetoothAdapterCallback.getErrorCode());
                jsObject.put("errorMessage", this.openBluetoothAdapterCallback.getErrorMessage());
                call.success(jsObject);
                return;
            }
        }
        // Cleared before the timer is armed, so a success from an earlier connection cannot
        // satisfy this one; the GATT callback sets it on connect.
        bleConnect=false;
        // Fires once, timeout ms later, on the Timer's own thread; with the default 10000 that is
        // ten seconds after this point. If no connection has succeeded by then, it answers
        // NO_DEVICE, stops discovery and closes the adapter. If one did succeed, it only resets
        // the flag.
        new Timer().schedule(//第一个参数表示做哪件事，第二个参数表示多长时间后开始做
                new TimerTask() {//定时器
                    @Override
                    public void run() {
                        if(!bleConnect){

                            JSObject jsObject = new JSObject();
                            jsObject.put("errorCode", ErrorCode.NO_DEVICE);
                            jsObject.put("errorMessage", "没有找到指定设备");
                            // The call is answered with NO_DEVICE and a fixed message, even though
                            // the scan may still be running until the next two lines stop it.
                            call.success(jsObject);

                            BluetoothLeUtils.getInstance(getContext().getApplicationContext()).stopBluetoothDevicesDiscovery();
                            BluetoothLeUtils.getInstance(getContext().getApplicationContext()).closeBluetoothAdapter();
                        }else{
                            // Resetting the flag after a success keeps it from carrying over to
                            // the next direct connection.
                            bleConnect=false;
                        }
                    }
                }, timeout);



        // The same lowercased localName goes to the helper's scan setup and, through
        // startFindBlueToothDevices, to the scan callback.
        BluetoothLeUtils.getInstance(this.getContext()).initBluetoothDeviceLeScanCallback(localName.toLowerCase());


        // Direct scans use interval 0 and allowDuplicatesKey false.
        int interval = 0;
        BluetoothLeCallback bluetoothLeCallback = startFindBlueToothDevices(call, services,
                false, interval, macAddress, timeout,localName.toLowerCase(),signValue);

        // Answers only when the scan fails to start. Otherwise the answer comes from
        // toConnectDevice on a match, from the GATT callback with the outcome, or from the timer
        // on timeout.
        if (!bluetoothLeCallback.getErrorCode().equals(ErrorCode.OK)) {
            JSObject jsObject=new JSObject();
            jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            call.success(jsObject);
        }
    }

    /**
     * Answers OK on every call. Nulling the field makes MyHandler skip adapter messages; the next
     * adapter open that builds a receiver also builds a new callback.
     */
    @PluginMethod
    public void offBluetoothAdapterStateChange(PluginCall call) {
        Log.i(getClass().getName(), "WXBluetoothLeModule offBluetoothAdapterStateChange !!!");
        String errorCode = ErrorCode.OK;
        String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
        BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
        if (mOnAdapterStateChangeCallback != null) {
            mOnAdapterStateChangeCallback.setBluetoothOnAdapterStateChangeCallback();
            mOnAdapterStateChangeCallback = null;
        }

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);
    }

    /**
     * Clears the scan callback's call and match settings and removes it from the helper before
     * dropping it, so later scan results reach neither the old call nor events through it. The
     * next discovery builds a new one.
     */
    @PluginMethod
    public void offBluetoothDeviceFound(PluginCall call) {
        Log.i(getClass().getName(), "WXBluetoothLeModule offBluetoothDeviceFound !!!");
        String errorCode = ErrorCode.OK;
        String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
        BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
        if (mBluetoothOnScanDeviceCallback != null) {
            mBluetoothOnScanDeviceCallback.setOnBluetoothDeviceFoundCallback(null, null, 0, null,null);
            BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).setOnScanDeviceCallback(null);
            mBluetoothOnScanDeviceCallback = null;
        }

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);
    }

    /**
     * Answers OK on every call. With the field null, MyHandler skips connection messages,
     * including the queueRemove it performs on a disconnect.
     */
    @PluginMethod
    public void offBLEConnectionStateChange(PluginCall call) {
        Log.i(getClass().getName(), "WXBluetoothLeModule offBLEConnectionStateChange !!!");
        String errorCode = ErrorCode.OK;
        String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
        BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
        if (mBluetoothOnBLEConnectionStateChangeCallback != null) {
            mBluetoothOnBLEConnectionStateChangeCallback.setBluetoothOnBLEConnectionStateChangeCallback();
            mBluetoothOnBLEConnectionStateChangeCallback = null;
        }

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);
    }

    /**
     * Answers OK on every call; the next notify request builds a new value-change callback.
     */
    @PluginMethod
    public void offBLECharacteristicValueChange(PluginCall call) {
        Log.i(getClass().getName(), "WXBluetoothLeModule offBLECharacteristicValueChange !!!");
        String errorCode = ErrorCode.OK;
        String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
        BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
        if (mOnBLECharacteristicValueChangeCallback != null) {
            mOnBLECharacteristicValueChangeCallback.setOnBLECharacteristicValueChangeCallback();
            mOnBLECharacteristicValueChangeCallback = null;
        }

        JSObject jsObject=new JSObject();
        jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
        jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
        call.success(jsObject);
    }

    /**
     * With a deviceId, the connection is closed and its codes are returned; without one, the
     * answer is OK.
     */
    @PluginMethod
    public void offBLEDirectConnection(PluginCall call) {
        String deviceId = call.getString("deviceId","");
        BluetoothLeCallback bluetoothLeCallback = null;
        if (!TextUtils.isEmpty(deviceId)) {
            Map objectMap=new HashMap();
            objectMap.put("deviceId",deviceId);
            bluetoothLeCallback = BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).closeBLEConnection(objectMap);
            JSObject jsObject=new JSObject();
            jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            call.success(jsObject);
        } else {
            String errorCode = ErrorCode.OK;
            String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
            bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
            JSObject jsObject=new JSObject();
            jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
            jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
            call.success(jsObject);
        }

        // Removes the JavaScript listeners registered on this plugin, then closes the adapter; the
        // receiver stays as it is.
        removeAllListeners(call);
        BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).closeBluetoothAdapter();
    }

    /**
     * Starts only the storage-permission request. A grant starts the update and a denial answers
     * -1. The update reports through onDFUUpgradeProgressChange events rather than answering the
     * call.
     */
    @PluginMethod
    public void dfuUpgradeBleVersion(PluginCall call) {
        this.checkStoragePermission(call);//权限申请
    }

    /**
     * Builds and registers the receiver and its two state callbacks only when no receiver exists,
     * so repeated grants do not register twice. The helper's openBluetoothAdapter runs in either
     * case, and its result is returned.
     */
    private BluetoothLeCallback getBluetoothLeCallback() {

        if (mBluetoothStateBroadcastReceive == null) {
            mBluetoothStateBroadcastReceive = new BluetoothStateBroadcastReceive(myHandler);
            if (mBluetoothOnBLEConnectionStateChangeCallback == null) {
                mBluetoothOnBLEConnectionStateChangeCallback = new BluetoothOnBLEConnectionStateChangeCallback();
            } else {
                mBluetoothOnBLEConnectionStateChangeCallback.setBluetoothOnBLEConnectionStateChangeCallback();
            }
            if (mOnAdapterStateChangeCallback == null) {
                mOnAdapterStateChangeCallback = new BluetoothOnAdapterStateChangeCallback();
            } else {
                mOnAdapterStateChangeCallback.setBluetoothOnAdapterStateChangeCallback();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The filter covers ACL connected, ACL disconnected and adapter state changes, which
            // are the broadcasts MyHandler's two cases deal with.
            this.getContext().registerReceiver(mBluetoothStateBroadcastReceive, intentFilter);

        }

        // 调用java工具类的方法
        BluetoothLeUtils bluetoothLeUtils = BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        return bluetoothLeUtils.openBluetoothAdapter();
    }


    /**
     * Rebinds the shared scan callback to the call and its match settings, then registers it with
     * the helper before discovery starts, so the callback is in place once scanning begins.
     */
    private BluetoothLeCallback startFindBlueToothDevices(PluginCall call, JSArray services, boolean allowDuplicatesKey,
                                                          int interval, String macAddress, int timeout,
                                                          String localName,
                                                          String signValue) {

        if( this.mBluetoothOnScanDeviceCallback==null) {
            this.mBluetoothOnScanDeviceCallback=new BluetoothOnScanDeviceCallback(call,macAddress,timeout,localName,signValue);
        }else {
            mBluetoothOnScanDeviceCallback.setOnBluetoothDeviceFoundCallback(call,macAddress,timeout,localName,signValue);
        }

        Map objectMap=new HashMap();

        // An empty services array is left out of the map, the same as passing none.
        if (services != null && services.length() > 0) {
            objectMap.put("services",services);
        }
        objectMap.put("allowDuplicatesKey",allowDuplicatesKey);
        objectMap.put("interval",interval);


        BluetoothLeUtils.getInstance(this.getContext().getApplicationContext()).setOnScanDeviceCallback(mBluetoothOnScanDeviceCallback);


        // 调用java工具类的方法
        BluetoothLeUtils bluetoothLeUtils = BluetoothLeUtils.getInstance(this.getContext().getApplicationContext());
        return bluetoothLeUtils.startBluetoothDevicesDiscovery(objectMap);


    }


    /**
     * Asks BluetoothManager for the devices connected on the GATT_SERVER profile.
     */
    private List<BluetoothDevice> getConnectedDevice() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }


    /**
     * Answers the bound call with OK on a write result, or with the reported code on failure. The
     * body is built by serializing a BluetoothLeCallback with fastjson and parsing it back; if
     * parsing throws, the call is answered with null. The call stays bound after answering.
     */
    private class OnWriteBLECharacteristicValueCallback implements OnWriteCallback {
        private PluginCall call;

        public OnWriteBLECharacteristicValueCallback(PluginCall call) {
            this.call = call;
        }

        public void setOnWriteBLECharacteristicValueCallback(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onCharacteristicWrite(BluetoothLeCharacteristicValueInfo bluetoothLeCharacteristicValueInfo) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnWriteBLECharacteristicValueCallback onCharacteristicWrite: " + bluetoothLeCharacteristicValueInfo.toMapObject());
            if (call != null) {
                String errorCode = ErrorCode.OK;
                String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
                BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
                String json = JSON.toJSONString(bluetoothLeCallback);

                JSObject jsObject=null;
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.success(jsObject);
            }
        }

        @Override
        public void onCharacteristicFail(String errorCode) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnWriteBLECharacteristicValueCallback onCharacteristicWrite fail");
            if (call != null) {
                String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
                BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
                String json = JSON.toJSONString(bluetoothLeCallback);

                JSObject jsObject=null;
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.success(jsObject);
            }
        }
    }

    /**
     * Same pattern as the write callback, except that a successful read also carries the
     * characteristic's map from toMapObject as result.
     */
    private class OnReadBLECharacteristicValueCallback implements OnReadCallback {
        private PluginCall call;

        public OnReadBLECharacteristicValueCallback(PluginCall call) {
            this.call = call;
        }

        public void setOnReadBLECharacteristicValueCallback(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onCharacteristicRead(BluetoothLeCharacteristicValueInfo bluetoothLeCharacteristicValueInfo) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnReadBLECharacteristicValueCallback onCharacteristicRead: " + bluetoothLeCharacteristicValueInfo.toMapObject());
            if (call != null) {
                String errorCode = ErrorCode.OK;
                String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
                BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
                // The read value travels as the result map, so the answer holds errorCode,
                // errorMessage and result together.
                bluetoothLeCallback.setResult(bluetoothLeCharacteristicValueInfo.toMapObject());
                String json = JSON.toJSONString(bluetoothLeCallback);

                JSObject jsObject=null;
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.success(jsObject);
            }
        }

        @Override
        public void onCharacteristicReadFail(String errorCode) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnReadBLECharacteristicValueCallback onCharacteristicReadFail: " + errorCode);
            if (call != null) {
                String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
                BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
                String json = JSON.toJSONString(bluetoothLeCallback);

                JSObject jsObject=null;
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.success(jsObject);
            }
        }
    }

    /**
     * Each time it fires, it answers the bound call with the given code and message and emits
     * onBLECharacteristicValueChange with the given payload. Both steps are skipped while no call
     * is bound.
     */
    private class OnNotifyBLECharacteristicValueChangeCallback implements NotifyBLECharacteristicValueChangeCallback {

        /**
         * Rebound by each notifyBLECharacteristicValueChange call, so the newest notify call
         * receives the answer.
         */
        private PluginCall call;

        public void setOnNotifyBLECharacteristicValueChangeCallback(PluginCall call) {
            this.call = call;
        }

        public OnNotifyBLECharacteristicValueChangeCallback(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onNotifyBLECharacteristicValueChange(BluetoothLeCallback bluetoothLeCallback) {

            if (call != null) {

                JSObject jsObject=new JSObject();
                jsObject.put("errorCode", bluetoothLeCallback.getErrorCode());
                jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
                call.success(jsObject);
            }

            Log.d(getClass().getName(), "WXBluetoothLeModule OnNotifyBLECharacteristicValueChangeCallback onNotifyBLECharacteristicValueChange!!!");
            // The event body is fastjson's serialization of the callback object, built separately
            // from the two-field answer above; a parse failure emits the event with null.
            JSObject jsObject=null;
            if (call != null) {
                String json = JSON.toJSONString(bluetoothLeCallback);
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notifyListeners("onBLECharacteristicValueChange",jsObject);
            }
        }

    }

    /**
     * Holds no call. Each successful read report becomes an onBLECharacteristicValueChange event
     * with OK and the value map as result, and failures are only logged. Its set method has an
     * empty body, so rebinding leaves the instance unchanged.
     */
    private class OnBLECharacteristicValueChangeCallback implements OnReadCallback {

        @Override
        public void onCharacteristicRead(BluetoothLeCharacteristicValueInfo bluetoothLeCharacteristicValueInfo) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnBLECharacteristicValueChangeCallback onCharacteristicRead: " + bluetoothLeCharacteristicValueInfo.toMapObject());
            String errorCode = ErrorCode.OK;
            String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
            BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
            bluetoothLeCallback.setResult(bluetoothLeCharacteristicValueInfo.toMapObject());
            String json = JSON.toJSONString(bluetoothLeCallback);

            JSObject jsObject=null;
            try {
                jsObject=new JSObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyListeners("onBLECharacteristicValueChange",jsObject);
        }

        @Override
        public void onCharacteristicReadFail(String errorCode) {
            Log.d(getClass().getName(), "WXBluetoothLeModule OnBLECharacteristicValueChangeCallback onCharacteristicReadFail: " + errorCode);
        }

        public void setOnBLECharacteristicValueChangeCallback() {

        }

    }

    /**
     * MyHandler calls it for connection messages. It emits onBLEConnectionStateChange with code OK
     * and a result holding deviceId and connected; its set method has an empty body.
     */
    private class BluetoothOnBLEConnectionStateChangeCallback implements OnBLEConnectionStateChangeCallback {
        @Override
        public void onDeviceConnectState(String deviceId, boolean status) {
            Log.d(getClass().getName(), "WXBluetoothLeModule onDeviceConnectState deviceId: " + deviceId + " --status-- " + status);
            String errorCode = ErrorCode.OK;
            String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);

            Map<String, Object> bleConnectStateMap = new HashMap<String, Object>();
            bleConnectStateMap.put("deviceId", deviceId);
            bleConnectStateMap.put("connected", status); // 连接状态
            BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage, bleConnectStateMap);
            String json = JSON.toJSONString(bluetoothLeCallback);

            JSObject jsObject=null;
            try {
                jsObject=new JSObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyListeners("onBLEConnectionStateChange",jsObject);

        }

        public void setBluetoothOnBLEConnectionStateChangeCallback() {

        }

    }

    /**
     * MyHandler calls it with the adapter state it reads from the helper. It emits
     * onBluetoothAdapterStateChange with available and discovering under result.
     */
    private class BluetoothOnAdapterStateChangeCallback implements OnAdapterStateChangeCallback {
        @Override
        public void onAdapterState(boolean available, boolean discovering) {
            Log.i(getClass().getName(), "WXBluetoothLeModule onAdapterState available: " + available + " --discovering-- " + discovering);
            String errorCode = ErrorCode.OK;
            String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("discovering", discovering); // 是否处于搜索状态
            resultMap.put("available", available); // 蓝牙适配器是否可用
            BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage,resultMap);
            String json = JSON.toJSONString(bluetoothLeCallback);

            JSObject jsObject=null;
            try {
                jsObject=new JSObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyListeners("onBluetoothAdapterStateChange",jsObject);

        }

        public void setBluetoothOnAdapterStateChangeCallback() {

        }
    }

    /**
     * Answers one connect attempt with its outcome and then unbinds itself. It also sets
     * bleConnect, which the direct-connection timer reads.
     */
    private class WXOnBluetoothGattCallback implements OnBluetoothGattCallback {
        private PluginCall call;

        public WXOnBluetoothGattCallback(PluginCall call) {
            this.call = call;
        }

        public void setWXOnBluetoothGattCallback(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

            /**
             * onConnectionStateChange
             *
             * 如果连接状态是连接的，status 是 0，newState 是 2；
             * 如果连接状态是断开连接，status 是 0，newState 是 0；
             * 如果连接状态是断开连接，status 是 133，newState 是 0；
             * */
            Log.d(getClass().getName(), "WXBluetoothLeModule onConnectionStateChange address: " + device.getAddress() + " --status-- " + status + " --newState-- " + newState);
            // After the first answer, call is null, so later state changes reported to this
            // instance are logged but not answered.
            if (call != null) {
                String errorCode;
                // GATT_SUCCESS with STATE_CONNECTED maps to OK and sets bleConnect. GATT_SUCCESS
                // with any other state maps to CONNECT_FAIL. A status other than GATT_SUCCESS maps
                // to NO_CONNECTION. Both failure cases clear bleConnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        errorCode = ErrorCode.OK;
                        bleConnect=true;
                    } else {
                        bleConnect=false;
                        //TODO 不知道应该返回什么错误码 newState != 2
                        errorCode = ErrorCode.CONNECT_FAIL;
                    }
                } else {
                    bleConnect=false;
                    errorCode = ErrorCode.NO_CONNECTION;
                }
                String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
                JSONObject jsonObject = null;

                // The device info comes from the scan callback's last match and is not cleared
                // here. It is therefore attached whenever a scan callback still holds one,
                // including after a plain createBLEConnection.
                if (mBluetoothOnScanDeviceCallback != null && mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo != null) {
                    Map<String, Object> deviceMap = new HashMap<String, Object>();
                    deviceMap.put("name", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getName());
                    deviceMap.put("deviceId", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getDeviceId());
                    deviceMap.put("RSSI", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getRSSI());
                    deviceMap.put("advertisHexStr", printHexString(mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getAdvertisData()));
                    deviceMap.put("advertisData", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getAdvertisData());
                    deviceMap.put("advertisServiceUUIDs", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getAdvertisServiceUUIDs());
                    deviceMap.put("localName", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getLocalName());
                    deviceMap.put("serviceData", mBluetoothOnScanDeviceCallback.bluetoothLeDeviceInfo.getServiceData());
                    jsonObject = new JSONObject(deviceMap);
                }

                JSObject jsObject=new JSObject();
                jsObject.put("errorCode", errorCode);
                jsObject.put("errorMessage", errorMessage);

                if (jsonObject != null) {
                    jsObject.put("result", jsonObject);
                }

                call.success(jsObject);

                // 释放引用
                call = null;
                // Dropping the plugin's reference makes the next connect create a new callback
                // instead of rebinding this one.
                mWXOnBluetoothGattCallback = null;
            }
        }
    }

    /**
     * Scan callback with three modes chosen by macAddress: null gives the event mode used by
     * startBluetoothDevicesDiscovery, non-empty matches device ids, and empty matches signValue
     * against advertising data. timeout is reused for the connect started on a match.
     */
    private class BluetoothOnScanDeviceCallback implements OnScanDeviceCallback {
        //供连接成功后回调时使用
        public BluetoothLeDeviceInfo bluetoothLeDeviceInfo;
        private PluginCall call;
        private String macAddress;
        private int timeout;
        private String localName;
        private String signValue;


        public BluetoothOnScanDeviceCallback(PluginCall call, String macAddress,
                                             int timeout, String localName,
                                             String signValue) {
            this.call = call;
            this.macAddress = macAddress;
            this.timeout = timeout;
            this.localName = localName;
            this.signValue = signValue;
        }

        /**
         * Called by startFindBlueToothDevices and by offBluetoothDeviceFound. Passing nulls there
         * unbinds the call and returns the callback to event mode.
         */
        public void setOnBluetoothDeviceFoundCallback(PluginCall call, String macAddress, int timeout, String localName,
                                                      String signValue) {
            this.call = call;
            this.macAddress = macAddress;
            this.timeout = timeout;
            this.localName = localName;
            this.signValue = signValue;
        }

        /**
         * Answers only in event mode. In the matching modes the call is kept for the connect
         * answer.
         */
        @Override
        public void onScanFinish() {
            Log.d(getClass().getName(), "WXBluetoothLeModule BluetoothOnScanDeviceCallback onScanFinish");
            String errorCode = ErrorCode.OK;
            String errorMessage = BluetoothLeConstants.getErrorMessage(errorCode);
            BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(errorCode, errorMessage);
            // 我们的直连方式，不需要返回结束搜索事件
            if (call != null && macAddress == null) {
                String json = JSON.toJSONString(bluetoothLeCallback);

                JSObject jsObject=null;
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.success(jsObject);

            }
        }

        /**
         * Answers in every mode. The integer scan error is turned into text, both for the message
         * lookup and as errorCode.
         */
        @Override
        public void onScanFailed(int errorCode) {
            Log.d(getClass().getName(), "WXBluetoothLeModule BluetoothOnScanDeviceCallback onScanFailed: " + errorCode);
            String errorMessage = BluetoothLeConstants.getErrorMessage(String.valueOf(errorCode));
            BluetoothLeCallback bluetoothLeCallback = new BluetoothLeCallback(String.valueOf(errorCode), errorMessage);
            if (call != null) {
                String json = JSON.toJSONString(bluetoothLeCallback);

                JSObject jsObject=null;
                try {
                    jsObject=new JSObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.success(jsObject);
            }
        }

        @Override
        public void onScanning(BluetoothLeDeviceInfo deviceInfo) {
            Log.d(getClass().getName(), "WXBluetoothLeModule BluetoothOnScanDeviceCallback onScanning bluetoothLeDeviceInfo: " + deviceInfo.getDeviceId());



            // In event mode each device is emitted on its own as a one-element devices list with
            // an empty errorMessage. rawData is included here but not in the maps built for
            // connection answers.
            if (macAddress == null) {
                String errorCode = ErrorCode.OK;

                List<Map<Object,Object>> listDevices=new ArrayList<Map<Object,Object>>();
                Map deviceMap = new HashMap();
                deviceMap.put("name", deviceInfo.getName());
                deviceMap.put("deviceId", deviceInfo.getDeviceId());
                deviceMap.put("RSSI", deviceInfo.getRSSI());
                deviceMap.put("advertisHexStr", printHexString(deviceInfo.getAdvertisData()));
                deviceMap.put("advertisData", deviceInfo.getAdvertisData());
                deviceMap.put("advertisServiceUUIDs", deviceInfo.getAdvertisServiceUUIDs());
                deviceMap.put("localName", deviceInfo.getLocalName());
                deviceMap.put("serviceData", deviceInfo.getServiceData());
                deviceMap.put("rawData", deviceInfo.getRawData());

                listDevices.add(deviceMap);
                JSONArray array=new JSONArray(listDevices);

                JSObject jsObject=new JSObject();
                jsObject.put("errorCode",errorCode);
                jsObject.put("errorMessage","");
                jsObject.put("devices",array);
                notifyListeners("onBluetoothDeviceFound", jsObject);
            }else if(!macAddress.equalsIgnoreCase("")) {

                // Device ids with colons are compared without them and ignoring case:
                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which matches macAddress
                // "aabbccddeeff".
                String deviceId = deviceInfo.getDeviceId().replace(":", "");

                Log.e("ltx", deviceId + " ==== " + macAddress);

                if (deviceId.equalsIgnoreCase(macAddress)) {
                    toConnectDevice(deviceInfo);
                }
            }else if(deviceInfo.getAdvertisData()!=null){
                // The signature test runs when macAddress is empty and the device advertises data;
                // devices without advertising data are skipped.
                String signAdvertis = HexUtil.byte2HexStr(deviceInfo.getAdvertisData());
                Log.e(getClass().getName(),"signValue == "+signAdvertis);

                // Needs at least 24 characters of hex text. Characters 16 through 23, eight in
                // all, are compared with signValue, ignoring case. With the default empty
                // signValue, no eight-character slice can match.
                if (signAdvertis != null && signAdvertis.length() >= 24) {
                    String signStr = signAdvertis.substring(16, 24);

                    Log.e("ltx",deviceInfo.getLocalName());

                    if (signStr.equalsIgnoreCase(signValue)) {
                        toConnectDevice(deviceInfo);
                    }
                }

            }

        }

        /**
         * Records the matched device for the GATT callback, stops discovery before connecting,
         * binds the connection callback to the scan's call and connects with the stored timeout. A
         * non-null start result answers the call at once with the device map, and the GATT
         * callback answers again with the outcome.
         */
        private void toConnectDevice(BluetoothLeDeviceInfo deviceInfo) {
            this.bluetoothLeDeviceInfo = deviceInfo;
            BluetoothLeUtils.getInstance(getContext().getApplicationContext()).stopBluetoothDevicesDiscovery();
            Map objectMap=new HashMap();
            objectMap.put("deviceId",deviceInfo.getDeviceId());
            objectMap.put("timeout",this.timeout);

            if (mWXOnBluetoothGattCallback == null) {
                mWXOnBluetoothGattCallback = new WXOnBluetoothGattCallback(call);
            } else {
                mWXOnBluetoothGattCallback.setWXOnBluetoothGattCallback(call);
            }

            BluetoothLeUtils.getInstance(getContext().getApplicationContext()).setOnBluetoothGattCallback(mWXOnBluetoothGattCallback);

            BluetoothLeCallback bluetoothLeCallback = BluetoothLeUtils.getInstance(getContext().getApplicationContext()).createBleConnection(objectMap);

            Map<String, Object> deviceMap = new HashMap<String, Object>();
            deviceMap.put("name", deviceInfo.getName());
            deviceMap.put("deviceId", deviceInfo.getDeviceId());
            deviceMap.put("RSSI", deviceInfo.getRSSI());
            deviceMap.put("advertisHexStr", printHexString(deviceInfo.getAdvertisData()));
            deviceMap.put("advertisData", deviceInfo.getAdvertisData());
            deviceMap.put("advertisServiceUUIDs", deviceInfo.getAdvertisServiceUUIDs());
            deviceMap.put("localName", deviceInfo.getLocalName());
            deviceMap.put("serviceData", deviceInfo.getServiceData());

            JSONObject jsonObject = new JSONObject(deviceMap);
            if (bluetoothLeCallback != null) {

                JSObject jsObject=new JSObject();
                jsObject.put("errorCode",bluetoothLeCallback.getErrorCode());
                jsObject.put("errorMessage", bluetoothLeCallback.getErrorMessage());
                jsObject.put("result",jsonObject);

                call.success(jsObject);
            }
        }
    }

    /**
     * Message handler for the state receiver that holds the plugin through a WeakReference.
     * Message 0 expects msg.obj to be a Map with a String deviceId and a Boolean connected.
     * Message 1 ignores its payload and reads the current adapter state from the helper. Each does
     * nothing while its callback field is null, and other what values are ignored.
     */
    public static class MyHandler extends Handler {
        // 弱引用 防止Handler内存泄漏
        private WeakReference<UcleanBluetoothlePlugin> mWeakReference;

        public MyHandler(UcleanBluetoothlePlugin plugin) {
            mWeakReference = new WeakReference<UcleanBluetoothlePlugin>(plugin);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UcleanBluetoothlePlugin plugin = mWeakReference.get();
            switch (msg.what) {
                case 0:
                    // deviceId：蓝牙设备id，status：连接状态，true-已连接 false-已断开
                    if (plugin.mBluetoothOnBLEConnectionStateChangeCallback != null) {
                        Map deviceMap = (Map) msg.obj;
                        String deviceId = (String) deviceMap.get("deviceId");
                        boolean status = (boolean) deviceMap.get("connected");
                        plugin.mBluetoothOnBLEConnectionStateChangeCallback.onDeviceConnectState(deviceId, status);
                        // On a disconnect the deviceId is removed from the helper's queue; this
                        // happens only while the connection callback is registered.
                        if (!status) {
                            // 删除链表中已经不用的deviceId
                            BluetoothLeUtils.getInstance(plugin.getContext().getApplicationContext()).queueRemove(deviceId);
                        }
                    }
                    break;
                case 1:
                    if (plugin.mOnAdapterStateChangeCallback != null) {
                        // The adapter map must hold Boolean values under available and
                        // discovering, as in getBluetoothAdapterState.
                        BluetoothLeCallback bluetoothLeCallback = BluetoothLeUtils.getInstance(plugin.getContext().getApplicationContext()).getBluetoothAdapterState();
                        Map resultMap = bluetoothLeCallback.getResult();
                        boolean available = (boolean) resultMap.get("available");
                        boolean discovering = (boolean) resultMap.get("discovering");
                        plugin.mOnAdapterStateChangeCallback.onAdapterState(available, discovering);
                    }
                    break;
            }
        }
    }

    /**
     * 权限申请
     */
    private void checkBluetoothPermission(PluginCall call, Runnable runAgain) {
        // The rationale step always asks again. A grant opens the adapter and stores the result,
        // and a denial answers -1 with no adapter open. A grant that comes after the user's answer,
        // once the asking method has returned, runs that method again instead.
        openBluetoothAdapterCallback = null;
        // A one-element array, so that the anonymous callback can read a flag that this method
        // changes. It is still false while request() runs, so a grant delivered during request()
        // stores the open result for the caller. Once it is set after request() returns, a grant
        // reruns the caller instead.
        final boolean[] asked = {false};
        // Asks for fine and coarse location, BLUETOOTH and BLUETOOTH_ADMIN in a single request.
        PermissionUtils.permission(this.getContext(), "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN")
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        shouldRequest.again(true);
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> granted) {
                        if (asked[0]) {
                            runAgain.run();
                        } else {
                            openBluetoothAdapterCallback = getBluetoothLeCallback();
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        // The denial answer is sent here. The caller then finds
                        // openBluetoothAdapterCallback null and returns without answering.
                        JSObject jsObject = new JSObject();
                        jsObject.put("errorCode","-1");
                        jsObject.put("errorMessage", "权限被拒绝!");
                        call.success(jsObject);
                    }
                })
                .request();
        asked[0] = true;
    }

    /**
     * Unlike the Bluetooth check, it has no rerun flag: the grant starts the update whenever it is
     * delivered, and the call is answered only on denial.
     */
    private void checkStoragePermission(final PluginCall call) {
        PermissionUtils.permission(this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE")
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        shouldRequest.again(true);
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onGranted(List<String> granted) {
                        dfuUpgradeBleVersionAction(call);

                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        JSObject jsObject = new JSObject();
                        jsObject.put("errorCode","-1");
                        jsObject.put("errorMessage", "权限被拒绝!");
                        call.success(jsObject);
                    }
                })
                .request();
    }


    private void dfuUpgradeBleVersionAction(PluginCall call) {


        String address = call.getString("deviceId");
        upgradeFilePath = call.getString("filePath");

        if (!TextUtils.isEmpty(upgradeFilePath)) {
            Uri filePath = Uri.parse(upgradeFilePath);
            if ("file".equals(filePath.getScheme())) {
                upgradeFilePath = filePath.getPath();
            }
        }

        Log.d("UpgradeBleVersion", "beginToUpdate address is " + address + ", zip file path is " + upgradeFilePath);

        // new an upgrade service initiator
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(deviceAddressAddColon(address));
        dfuServiceInitiator.setForeground(false)
                .setZip(upgradeFilePath)
                .setDisableNotification(true)
                .setKeepBond(true);

        dfuServiceInitiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // start an upgrade service
        dfuServiceInitiator.start(getActivity(), DfuService.class);

        //regster listener
        DfuServiceListenerHelper.registerProgressListener(getActivity(), mDfuProgressListener);
        // Set right after registration, so the terminal callbacks know to unregister.
        isRegisterUpgrade=true;

    }

    /**
     * Uppercases the text. When no colon is present, it puts one after each pair of the first
     * twelve characters: "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6". Text that already has a colon
     * comes back only uppercased, null or empty text comes back as is, and colon-free text shorter
     * than twelve characters makes substring throw.
     */
    private String deviceAddressAddColon(String deviceAddress) {

        if (!TextUtils.isEmpty(deviceAddress)) {
            deviceAddress = deviceAddress.toUpperCase();
        }

        if (!TextUtils.isEmpty(deviceAddress) && !deviceAddress.contains(":")) {
            // 每两个字符插入一个冒号，例如 AABBCCDDEEFF -> AA:BB:CC:DD:EE:FF
            return deviceAddress.substring(0, 2) + ":" + deviceAddress.substring(2, 4) + ":"
                    + deviceAddress.substring(4, 6) + ":" + deviceAddress.substring(6, 8) + ":"
                    + deviceAddress.substring(8, 10) + ":" + deviceAddress.substring(10, 12);
        } else {
            return deviceAddress;
        }
    }

    /**
     * Maps each DFU stage to the state numbers listed at sendUpgradeMsg. onDeviceConnecting sends
     * no event. Completed, aborted and error are terminal: each deletes the zip and unregisters
     * the listener once.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDeviceConnecting: " + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDeviceConnected: " + deviceAddress);
            // Each stage sends progress 0 and code OK with its own state number, so JavaScript
            // tells the stages apart by state.
            sendUpgradeMsg(0, ErrorCode.OK, "", 1);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDfuProcessStarting: " + deviceAddress);
            sendUpgradeMsg(0, ErrorCode.OK, "", 2);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDfuProcessStarted: " + deviceAddress);
            sendUpgradeMsg(0, ErrorCode.OK, "", 3);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onEnablingDfuMode: " + deviceAddress);
            sendUpgradeMsg(0, ErrorCode.OK, "", 4);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed,
                                      float avgSpeed, int currentPart, int partsTotal) {
            Log.d("UpgradeBleVersion", "onProgressChanged:" + deviceAddress + " -percent: "
                    + percent + " --speed: " + speed +
                    " --avgSpeed: " + avgSpeed + " --currentPart: " + currentPart +
                    " --partsTotal: " + partsTotal);

            // The library's percent becomes progress. This is the only non-terminal stage whose
            // progress is not 0.
            sendUpgradeMsg(percent, ErrorCode.OK, "", 5);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onFirmwareValidating: " + deviceAddress);
            sendUpgradeMsg(0, ErrorCode.OK, "", 6);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDeviceDisconnecting: " + deviceAddress);
            sendUpgradeMsg(0, ErrorCode.OK, "", 7);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDeviceDisconnected: " + deviceAddress);
            sendUpgradeMsg(0, ErrorCode.OK, "", 8);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDfuCompleted");
            // Completion and abort both report progress 100 with code OK, so state 9 or 10 is what
            // tells them apart.
            sendUpgradeMsg(100, ErrorCode.OK, "", 9);
            // The zip is deleted before unregistering; completion, abort and error all do the
            // same.
            clearUpgradeFile();
            // 解除oaduppgrade关联
            if(isRegisterUpgrade) {
                DfuServiceListenerHelper.unregisterProgressListener(getActivity(), mDfuProgressListener);
                isRegisterUpgrade=false;
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d("UpgradeBleVersion", "onDfuAborted");
            sendUpgradeMsg(100, ErrorCode.OK, "", 10);
            clearUpgradeFile();
            // 解除oaduppgrade关联
            if(isRegisterUpgrade) {
                DfuServiceListenerHelper.unregisterProgressListener(getActivity(), mDfuProgressListener);
                isRegisterUpgrade=false;
            }

        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d("UpgradeBleVersion", "onError ERROR: " + error + " ,message: " + message);
            // The library's error number becomes the errorCode text and its message becomes
            // errorMessage, with progress 0.
            sendUpgradeMsg(0, String.valueOf(error), message, 11);
            clearUpgradeFile();
            // 解除oaduppgrade关联
            if(isRegisterUpgrade) {
                DfuServiceListenerHelper.unregisterProgressListener(getActivity(), mDfuProgressListener);
                isRegisterUpgrade=false;
            }

        }
    };

    /**
     * originState:
     * 1:deviceConnected, 2:processStarting, 3:processStarted,
     * 4:enablingDfuMode, 5:progressChanged, 6:firmwareValidating,
     * 7:deviceDisconnecting, 8:deviceDisconnected, 9:dfuCompleted,
     * 10:dfuAborted, 11:error
     */
    private void sendUpgradeMsg(int progress, String errorCode, String errorMessage, int originState) {
        // Builds errorCode and errorMessage at the top level, with progress and state nested under
        // result. A half-done transfer, for example, sends code OK, an empty message, progress 50
        // and state 5.
        JSObject jsObject=new JSObject();
        jsObject.put("errorCode",errorCode);
        jsObject.put("errorMessage", errorMessage);

        JSObject object=new JSObject();
        object.put("progress",progress);
        object.put("state", originState);

        jsObject.put("result", object);

        notifyListeners("onDFUUpgradeProgressChange", jsObject);


    }

    /**
     * Deletes the zip at upgradeFilePath when it exists and ignores the result of delete. The path
     * must be non-null, because new File(null) throws NullPointerException, and a non-file URI is
     * used as a path exactly as given.
     */
    public void clearUpgradeFile() {
        Log.i("", "UpgradeBleVersion upgradeFilePath: " + upgradeFilePath);
        File zipFile = new File(upgradeFilePath);
        if (zipFile.exists()) {
            zipFile.delete();
        }
    }

    /**
     * Produces two lowercase hex digits per byte with no separator. Masking with 0xFF first turns
     * signed bytes into 0 to 255, so {0x0A, (byte) 0xFF} gives "0aff" instead of "ffffffff" for
     * the second byte. Null or empty input returns null rather than an empty string.
     */
    public String printHexString(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        String result = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex;
        }
        return result;
    }


}
