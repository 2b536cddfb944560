/*
 * Drives UcleanBluetoothlePlugin under Robolectric the way a Capacitor call would. Each test
 * builds PluginCalls from lenient JSON text, and whatever a call sends back lands in answers.
 * Listeners for five event names record each event in events. setUp enables the default adapter,
 * grants the BLE permissions and attaches a fresh plugin to a started activity. Tests run
 * main-looper work with idle or idleFor, poll with waitForAnswers for answers produced on other
 * threads, and answer permission prompts through answerPermissions.
 */
package com.nordaren.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Each job of the plug-in, called as the web app calls it, against the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class UcleanBluetoothlePluginTest {
    private static final String ADDRESS = "C8:FD:19:0A:1B:2C";
    /**
     * Left without its closing brace so tests can append more fields, as in DEVICE plus ",
     * serviceId:'FFF0'}".
     */
    private static final String DEVICE = "{deviceId:'" + ADDRESS + "'";
    private static final String[] BLE_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN"};
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Copy-on-write lists, so the polling loops can read them safely while answers and events may
     * be added from other threads.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application application;
    private Activity activity;
    private UcleanBluetoothlePlugin plugin;
    private StandInPeripheral peripheral;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted up front, so calls answer directly instead of opening PermissionActivity; tests
        // that need the prompt deny these again.
        shadowOf(application).grantPermissions(BLE_PERMISSIONS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new UcleanBluetoothlePlugin();
        plugin.setActivity(activity);
        for (String event : new String[] {"onBluetoothDeviceFound", "onBLEConnectionStateChange",
                "onBluetoothAdapterStateChange", "onBLECharacteristicValueChange", "onDFUUpgradeProgressChange"}) {
            // The name prefix lets tests check which event came last and strip it to parse the
            // data as JSON.
            plugin.addListener(event, new PluginCall(new JSObject(), data -> events.add(event + " " + data)));
        }
        // Advertises under ADDRESS with the name Uclean-T1 and these bytes, which the discovery
        // tests expect back as lowercase hex.
        peripheral = new StandInPeripheral(application, ADDRESS, "Uclean-T1",
                new byte[] {0x59, 0x00, 1, 2, 3, 4, 5, 6, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01});
    }

    private PluginCall call(String json) throws Exception {
        // The org.json parsing behind JSObject accepts single quotes and unquoted keys, so tests
        // can write {deviceId:'...'}.
        return new PluginCall(new JSObject(json), answers::add);
    }

    private JSONObject lastAnswer() {
        // Throws when nothing has been answered yet, which fails the test.
        return answers.get(answers.size() - 1);
    }

    private String lastCode() {
        // optString gives an empty string when the answer has no errorCode.
        return lastAnswer().optString("errorCode");
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    private void idle() {
        // Runs the main-looper tasks that are already due without advancing the clock; timed work
        // needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForAnswers(int count) throws InterruptedException {
        // Waits at most 100 rounds of 20 ms, about 2 s, and returns quietly on timeout, leaving
        // the following asserts to fail.
        for (int i = 0; i < 100 && answers.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    private void connect() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        plugin.createBLEConnection(call(DEVICE + "}"));
        // Runs the posted connection work so that both the answer and the connected event are in
        // place.
        idle();
    }

    @Test
    public void adapterOpensReportsStateAndCloses() throws Exception {
        plugin.startBluetoothDevicesDiscovery(call("{}"));
        // Before the adapter is opened, discovery answers 10000; the same code comes back after
        // closing.
        assertEquals("10000", lastCode());
        plugin.openBluetoothAdapter(call("{}"));
        assertEquals("0", lastCode());
        plugin.getBluetoothAdapterState(call("{}"));
        assertEquals("{\"available\":true,\"discovering\":false}", lastAnswer().getJSONObject("result").toString());
        plugin.closeBluetoothAdapter(call("{}"));
        assertEquals("0", lastCode());
        plugin.getBluetoothDevices(call("{}"));
        assertEquals("10000", lastCode());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        plugin.openBluetoothAdapter(call("{}"));
        // A disabled adapter makes opening answer 10001.
        assertEquals("10001", lastCode());
    }

    private Activity answerPermissions(boolean grant) {
        // Builds the activity from the Intent that PermissionUtils started, so it picks up the
        // pending request.
        Activity permissionActivity = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class,
                shadowOf(application).getNextStartedActivity()).setup().get();
        if (grant) {
            // Granting before the result matters, because PermissionUtils re-checks the real
            // grants rather than the result array.
            shadowOf(application).grantPermissions(BLE_PERMISSIONS);
        }
        // Request code 1 and a single result entry suffice, since neither is examined.
        permissionActivity.onRequestPermissionsResult(1, BLE_PERMISSIONS, new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return permissionActivity;
    }

    @Test
    public void openAnswersOnceWhenUserDeniesOrGrants() throws Exception {
        // Permissions are still granted here, so this call answers at once and gives the one
        // answer counted below.
        plugin.openBluetoothAdapter(call("{}"));
        shadowOf(application).denyPermissions(BLE_PERMISSIONS);
        plugin.openBluetoothAdapter(call("{}"));
        // The second call waits on the prompt and has not answered yet.
        assertEquals(1, answers.size());
        assertTrue(answerPermissions(false).isFinishing());
        // A denial answers -1 and finishes the prompt activity.
        assertEquals("-1", lastCode());

        plugin.openBluetoothAdapter(call("{}"));
        answerPermissions(true);
        // Three answers in all: each call answers exactly once.
        assertEquals(3, answers.size());
        assertEquals("0", lastCode());
    }

    @Test
    public void dfuRunsServiceRelaysItsEventsAndDeletesFile() throws Exception {
        File zip = File.createTempFile("firmware", ".zip", application.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
        }
        // Denying storage permissions routes the upgrade through PermissionActivity; the grant and
        // its result then let it start DfuService.
        shadowOf(application).denyPermissions(STORAGE_PERMISSIONS);
        plugin.dfuUpgradeBleVersion(call("{deviceId:'a1b2c3d4e5f6', filePath:'file://" + zip.getPath() + "'}"));
        Activity permissionActivity = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class,
                shadowOf(application).getNextStartedActivity()).setup().get();
        shadowOf(application).grantPermissions(STORAGE_PERMISSIONS);
        // Both result entries are 0, the value of PERMISSION_GRANTED.
        permissionActivity.onRequestPermissionsResult(1, STORAGE_PERMISSIONS, new int[] {0, 0});

        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        // The bare id a1b2c3d4e5f6 reaches the service as an upper-case address with colons.
        assertEquals("A1:B2:C3:D4:E5:F6", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Progress percents come only from a device taking firmware, which no service run here reaches.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "A1:B2:C3:D4:E5:F6").putExtra(DfuBaseService.EXTRA_DATA, 42));
        idle();
        // A progress broadcast for this address comes out as an event whose result pairs the
        // percent, 42, with state 5.
        assertTrue(lastEvent(), lastEvent().contains("\"result\":{\"progress\":42,\"state\":5}"));
        // The firmware file survives progress events.
        assertTrue(zip.exists());

        // The zip holds no firmware: the service, run as Android runs it, ends in a file error.
        Robolectric.buildService(DfuService.class, service).create().startCommand(0, 1);
        // Polls up to 250 rounds of 20 ms, about 5 s, running the main looper each time so that
        // relayed broadcasts become events, until one carries state 11.
        for (int i = 0; i < 250 && !lastEvent().contains("\"state\":11"); i++) {
            Thread.sleep(20);
            idle();
        }
        // The event just before the error is expected to report progress 0 with state 8.
        assertTrue(events.get(events.size() - 2).contains("\"result\":{\"progress\":0,\"state\":8}"));
        assertTrue(lastEvent(), lastEvent().contains("\"errorCode\":\"4098\""));
        assertTrue(lastEvent(), lastEvent().contains("\"state\":11"));
        // The file is deleted once the upgrade ends in error.
        assertFalse(zip.exists());
    }
    @Test
    public void discoveryReportsEachDeviceOnceUntilStopped() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        // Filters on FFF0, which the peripheral advertises, so the device passes.
        plugin.startBluetoothDevicesDiscovery(call("{services:['FFF0']}"));
        assertEquals("0", lastCode());
        peripheral.advertise(-50);
        peripheral.advertise(-48);
        // The second advert, with a different RSSI, adds no event, and the one event keeps the
        // first RSSI, -50.
        assertEquals(1, events.size());
        JSONObject device = new JSONObject(lastEvent().substring("onBluetoothDeviceFound ".length()))
                .getJSONArray("devices").getJSONObject(0);
        assertEquals(ADDRESS, device.getString("deviceId"));
        assertEquals("Uclean-T1", device.getString("name"));
        assertEquals(-50, device.getInt("RSSI"));
        // The advertising bytes come back as lowercase hex, unlike HexUtil's upper case.
        assertEquals("5900010203040506abcdef01", device.getString("advertisHexStr"));
        assertEquals("[\"FFF0\"]", device.getJSONArray("advertisServiceUUIDs").toString());
        assertEquals("{\"FFF0\":\"64\"}", device.getJSONObject("serviceData").toString());

        plugin.stopBluetoothDevicesDiscovery(call("{}"));
        // Open, start and stop leave four answers in all; the third has code 0.
        assertEquals(4, answers.size());
        assertEquals("0", answers.get(2).optString("errorCode"));
        peripheral.advertise(-50);
        // After stopping, adverts no longer raise events.
        assertEquals(1, events.size());
    }

    @Test
    public void discoveryFiltersByServiceAndHonoursDuplicatesAndInterval() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        plugin.startBluetoothDevicesDiscovery(call("{services:['FFF9']}"));
        peripheral.advertise(-50);
        // A service the peripheral does not advertise filters it out.
        assertTrue(events.isEmpty());

        // Restarting discovery without stopping replaces the earlier options.
        plugin.startBluetoothDevicesDiscovery(call("{allowDuplicatesKey:true}"));
        peripheral.advertise(-50);
        peripheral.advertise(-50);
        // With allowDuplicatesKey every advert counts, so two identical adverts give two events.
        assertEquals(2, events.size());

        plugin.startBluetoothDevicesDiscovery(call("{interval:500}"));
        peripheral.advertise(-50);
        // With an interval of 500 ms, a found device is held back until 500 ms of looper time have
        // passed.
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, events.size());
    }

    @Test
    public void listsFoundAndConnectedDevices() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        plugin.startBluetoothDevicesDiscovery(call("{}"));
        peripheral.advertise(-50);
        plugin.getBluetoothDevices(call("{}"));
        assertEquals(ADDRESS, lastAnswer().getJSONArray("devices").getJSONObject(0).getString("deviceId"));

        plugin.createBLEConnection(call(DEVICE + "}"));
        idle();
        plugin.getBLEDeviceServices(call(DEVICE + "}"));
        // Five calls so far; the services answer arrives later, so the test polls for it.
        waitForAnswers(5);
        plugin.getConnectedBluetoothDevices(call("{services:['FFF0']}"));
        assertEquals(ADDRESS, lastAnswer().getJSONArray("devices").getJSONObject(0).getString("deviceId"));
        plugin.getConnectedBluetoothDevices(call("{services:['FFF9']}"));
        // Connected devices are filtered by service: FFF0 matches, while FFF9 gives an empty list.
        assertEquals(0, lastAnswer().getJSONArray("devices").length());
    }

    @Test
    public void connectAndCloseSendConnectionEvents() throws Exception {
        connect();
        assertEquals("0", lastCode());
        assertTrue(lastEvent(), lastEvent().contains("\"connected\":true"));
        plugin.closeBLEConnection(call(DEVICE + "}"));
        assertEquals("0", lastCode());
        idle();
        assertTrue(lastEvent(), lastEvent().contains("\"connected\":false"));
        plugin.closeBLEConnection(call(DEVICE + "}"));
        // Closing an already closed connection answers 10006.
        assertEquals("10006", lastCode());
    }

    @Test
    public void connectRejectsBadIdAndTimesOut() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        plugin.createBLEConnection(call("{deviceId:'not-an-address'}"));
        // An id that is not a Bluetooth address answers 10013 at once.
        assertEquals("10013", lastCode());
        plugin.createBLEConnection(call("{deviceId:'11:22:33:44:55:66', timeout:3000}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // An address that no device answers for times out after the given 3000 ms of looper time,
        // answering 10003.
        assertEquals("10003", lastCode());
    }

    @Test
    public void listsServicesAndCharacteristics() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        plugin.getBLEDeviceServices(call(DEVICE + "}"));
        waitForAnswers(2);
        // Asking for services before connecting answers 10006.
        assertEquals("10006", lastCode());
        plugin.createBLEConnection(call(DEVICE + "}"));
        idle();
        plugin.getBLEDeviceServices(call(DEVICE + "}"));
        waitForAnswers(4);
        assertEquals("[{\"isPrimary\":true,\"uuid\":\"FFF0\"}]", lastAnswer().getJSONArray("services").toString());
        plugin.getBLEDeviceCharacteristics(call(DEVICE + ", serviceId:'FFF0'}"));
        // The second characteristic of FFF0 notifies but cannot be read.
        JSONObject properties = lastAnswer().getJSONArray("characteristics").getJSONObject(1).getJSONObject("properties");
        assertTrue(properties.getBoolean("notify"));
        assertFalse(properties.getBoolean("read"));
        plugin.getBLEDeviceCharacteristics(call(DEVICE + ", serviceId:'FFF9'}"));
        // An unknown service answers 10004.
        assertEquals("10004", lastCode());
    }

    @Test
    public void writesHexValueAndRejectsBadWrites() throws Exception {
        connect();
        plugin.getBLEDeviceServices(call(DEVICE + "}"));
        waitForAnswers(3);
        plugin.writeBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF1', value:'0a0B'}"));
        assertEquals("0", lastCode());
        // Hex in mixed case is accepted: 0a0B is written as the bytes 10 and 11.
        assertEquals("[10, 11]", java.util.Arrays.toString(peripheral.getWrittenValue()));
        plugin.writeBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF1', value:'0g'}"));
        // A non-hex value such as 0g answers 10013.
        assertEquals("10013", lastCode());
        plugin.writeBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF2', value:'01'}"));
        // Writing FFF2 answers 10007, and an unknown characteristic answers 10005.
        assertEquals("10007", lastCode());
        plugin.writeBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF9', value:'01'}"));
        assertEquals("10005", lastCode());
    }

    @Test
    public void readsSyncIntoAnswerAndOtherwiseIntoValueEvent() throws Exception {
        connect();
        plugin.getBLEDeviceServices(call(DEVICE + "}"));
        waitForAnswers(3);
        plugin.readBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF1', isSync:true}"));
        // With isSync the value arrives in the answer's result, here 00.
        assertEquals("00", lastAnswer().getJSONObject("result").getString("value"));
        plugin.notifyBLECharacteristicValueChange(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF2', state:true}"));
        plugin.readBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF1'}"));
        assertEquals("0", lastCode());
        // Without isSync the answer only reports success, and the value comes as a value-change
        // event.
        assertTrue(lastEvent(), lastEvent().contains("\"characteristicId\":\"FFF1\",\"value\":\"00\""));
        plugin.readBLECharacteristicValue(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF2', isSync:true}"));
        assertEquals("10007", lastCode());
    }

    @Test
    public void notifySendsValueChangesUntilTurnedOff() throws Exception {
        connect();
        plugin.getBLEDeviceServices(call(DEVICE + "}"));
        waitForAnswers(3);
        plugin.notifyBLECharacteristicValueChange(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF2', state:true}"));
        assertEquals("0", lastCode());
        peripheral.pushValue(new byte[] {0x12, 0x34});
        // A value pushed on FFF2 arrives as an event carrying its hex: the bytes 0x12 and 0x34
        // give 1234.
        assertTrue(lastEvent(), lastEvent().contains("\"characteristicId\":\"FFF2\",\"value\":\"1234\""));
        int count = events.size();
        plugin.notifyBLECharacteristicValueChange(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF2', state:false}"));
        peripheral.pushValue(new byte[] {0x56});
        // After notifications are turned off, the next pushed value raises no event for 56.
        assertFalse(lastEvent().contains("\"value\":\"56\""));
        plugin.notifyBLECharacteristicValueChange(call(DEVICE + ", serviceId:'FFF0', characteristicId:'FFF1', state:true}"));
        // Turning on notifications for FFF1 answers 10007.
        assertEquals("10007", lastCode());
        assertEquals(count + 2, events.size());
    }

    /**
     * Each direct connection's timer is left to run out, so that none outlives the test.
     */
    @Test
    public void directConnectionFindsDeviceByAddressOrSign() throws Exception {
        // Two targets: the address in lower case without colons, and the hex of the peripheral's
        // last four advertising bytes together with a localName that differs from Uclean-T1 in
        // case and suffix.
        for (String target : new String[] {"macAddress:'c8fd190a1b2c'", "signValue:'ABCDEF01', localName:'UCLEAN'"}) {
            answers.clear();
            // Denying permissions makes each attempt pass through PermissionActivity before it
            // scans.
            shadowOf(application).denyPermissions(BLE_PERMISSIONS);
            plugin.createBLEDirectConnection(call("{" + target + ", timeout:300}"));
            answerPermissions(true);
            peripheral.advertise(-50);
            idle();
            Thread.sleep(400);
            // There is exactly one answer, so the later timeout does not answer again after the
            // match.
            assertEquals(1, answers.size());
            assertEquals("0", lastCode());
            assertEquals(ADDRESS, lastAnswer().getJSONObject("result").getString("deviceId"));
        }
    }

    @Test
    public void directConnectionAnswersNotFoundAfterTimeout() throws Exception {
        connect();
        for (String target : new String[] {"signValue:'00000000'", "signValue:'ABCDEF01', localName:'other'"}) {
            answers.clear();
            // Neither target matches: 00000000 is not in the advert, and the name other does not
            // match Uclean-T1.
            plugin.createBLEDirectConnection(call("{" + target + ", timeout:200}"));
            peripheral.advertise(-50);
            idle();
            // There is no answer right after the advert; not-found is reported only when the timer
            // runs out.
            assertTrue(answers.isEmpty());
            waitForAnswers(1);
            Thread.sleep(100);
            // After the 200 ms timeout the answer is 10002.
            assertEquals("10002", lastCode());
        }
    }

    @Test
    public void discoveryReadsLongUuidsAndServiceDataFromRecord() throws Exception {
        plugin.openBluetoothAdapter(call("{}"));
        plugin.startBluetoothDevicesDiscovery(call("{}"));
        // A raw record handed straight to the registered scan callback, so the plug-in must parse
        // it itself.
        byte[] record = {0x11, 0x07, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0x00, 0x00, (byte) 0x80,
                0x00, 0x10, 0x00, 0x00, 0x0F, 0x18, 0x00, 0x01, 0x07, 0x20, 0x0A, 0x18, 0x00, 0x00, 0x01, 0x02};
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), -40, record);
        JSONObject device = new JSONObject(lastEvent().substring("onBluetoothDeviceFound ".length()))
                .getJSONArray("devices").getJSONObject(0);
        // The long UUID comes out in upper case with dashes, and the service data is keyed by its
        // short UUID and given as hex.
        assertEquals("[\"0100180F-0000-1000-8000-00805F9B34FB\"]", device.getJSONArray("advertisServiceUUIDs").toString());
        assertEquals("{\"180A\":\"0102\"}", device.getJSONObject("serviceData").toString());
    }

    @Test
    public void offCallsStopEventsAndDirectConnection() throws Exception {
        connect();
        // Each off call answers 0 and stops its kind of event.
        plugin.offBLEConnectionStateChange(call("{}"));
        assertEquals("0", lastCode());
        plugin.offBluetoothAdapterStateChange(call("{}"));
        plugin.offBluetoothDeviceFound(call("{}"));
        plugin.offBLECharacteristicValueChange(call("{}"));
        int count = events.size();
        plugin.closeBLEConnection(call(DEVICE + "}"));
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        // Neither a disconnect nor an adapter broadcast adds events after the off calls.
        assertEquals(count, events.size());

        plugin.createBLEConnection(call(DEVICE + "}"));
        idle();
        plugin.offBLEDirectConnection(call(DEVICE + "}"));
        // offBLEDirectConnection also answers 0.
        assertEquals("0", lastCode());
        plugin.getBluetoothDevices(call("{}"));
        // Afterwards getBluetoothDevices answers 10000, as it does before the adapter is opened.
        assertEquals("10000", lastCode());
    }

    @Test
    public void adapterStateChangeSendsEvent() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Opening fails while the adapter is disabled, and opening again once it is enabled
        // succeeds.
        plugin.openBluetoothAdapter(call("{}"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        plugin.openBluetoothAdapter(call("{}"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        // One adapter broadcast gives exactly one event, which reports the adapter as unavailable.
        assertEquals(events.toString(), 1, events.size());
        assertTrue(lastEvent(), lastEvent().startsWith("onBluetoothAdapterStateChange"));
        assertTrue(lastEvent(), lastEvent().contains("\"available\":false"));
    }
}
