/*
 * Runs the phone side of the anti-loss tags as a bound Service: a foreground search and a
 * background rescan both go through the BLE scanner, and each connected tag gets its own
 * TagConnection in the tags map. Every GATT callback arrives on a binder thread and is posted to
 * the main-looper handler, which checks isCurrent() and then updates state, so a closed or
 * replaced connection drops its late callbacks. Once services are found, the tag's GATT requests
 * run one at a time through its queue: key notifications, the battery read, then periodic RSSI
 * reads that drive the out-of-range broadcast. A double press of the tag's button either
 * broadcasts a find alarm or toggles a microphone recording, depending on the click mode in
 * SettingsManager.
 */
package com.fb.antiloss.ble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fb.antiloss.callback.Callback;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.util.DateUtil;
import com.fb.antiloss.util.Logger;
import com.polonordadeste.valuatracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * BLE service for the anti-loss tags: search, connection, ring, battery, the tag's button and the
 * out-of-range alarm. Every GATT callback is handed to the main thread, so all state here is only
 * touched there. Results go out as broadcasts "com.fb.ble.action.*" with the extras
 * device_address and device_name.
 */
@SuppressLint("MissingPermission")
public class BleService extends Service {
    private final String logTag = BleService.class.getSimpleName();

    /**
     * Each id is widened by uuid16 into a full 128-bit UUID; 1802, 2a06, 180f, 2a19 and 2902 are
     * the standard Immediate Alert service, Alert Level, Battery service, Battery Level and client
     * configuration descriptor.
     */
    private static final UUID IMMEDIATE_ALERT_SERVICE = uuid16("1802");
    private static final UUID ALERT_LEVEL = uuid16("2a06");
    private static final UUID BATTERY_SERVICE = uuid16("180f");
    private static final UUID BATTERY_LEVEL = uuid16("2a19");
    /**
     * The button's service and characteristic; only notifications on KEY_PRESS reach onKeyPress.
     */
    private static final UUID KEY_SERVICE = uuid16("ffe0");
    private static final UUID KEY_PRESS = uuid16("ffe1");
    private static final UUID CLIENT_CONFIG = uuid16("2902");

    /** Value of the first byte of a 0xFFE1 notification: 1 a single press, 2 a double press. */
    private static final int KEY_SINGLE = 1;
    private static final int KEY_DOUBLE = 2;

    /** Android's GATT_ERROR, the usual sign of a stuck Bluetooth stack. */
    private static final int GATT_ERROR_133 = 133;

    /**
     * All periods are in milliseconds for Handler.postDelayed: ten seconds for a user search, five
     * for a background rescan, three between RSSI reads.
     */
    private static final long SEARCH_PERIOD = 10 * 1000;
    private static final long TIMING_SCAN_PERIOD = 5 * 1000;
    private static final long RSSI_PERIOD = 3 * 1000;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ble_service";

    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so the posted GATT callbacks, scan timeouts and rssiTask all run
     * on one thread and need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private Callback callback;

    /**
     * Keyed by address, holding at most one TagConnection per tag; an entry exists from connect()
     * until closeTag(), and isCurrent() compares identity with it.
     */
    private final Map<String, TagConnection> tags = new HashMap<String, TagConnection>();
    /**
     * Addresses that restart() should connect again; release() and a GATT 133 error add to it,
     * removeDevice() takes an address out.
     */
    private final List<String> restartAddresses = new ArrayList<String>();//蓝牙重启后要重连的设备

    private boolean searching = false;
    private boolean timingScanning = false;
    /**
     * Addresses already reported during the running search or rescan; Set.add returning false
     * marks a repeat result, so each device is broadcast once per scan.
     */
    private final Set<String> searchFound = new HashSet<String>();
    private final Set<String> timingFound = new HashSet<String>();
    /**
     * True while rssiTask is posted or about to be; it keeps startRssiPolling from posting a
     * second copy.
     */
    private boolean rssiPolling = false;
    /**
     * Kept as a positive number and compared against the negated RSSI in onRssi.
     */
    private int alarmDistance;

    /**
     * Non-null only between a successful start() in startRecord and stopRecord, so it also tells
     * onKeyPress whether a recording is running.
     */
    private MediaRecorder recorder;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once here; settingsReceiver reloads it when the distance change broadcast comes.
        alarmDistance = SettingsManager.getInstance(this).getAlarmDistance();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fb.ble.action.audio_record_change");
        filter.addAction("con.calm.ble.action_alarm_dis_change");
        // From Android 13 a runtime receiver takes an export flag; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(settingsReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Recording stops before release() closes the GATTs, so no recorder outlives the service.
        unregisterReceiver(settingsReceiver);
        stopRecord();
        release();
        super.onDestroy();
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action registered in onCreate is the alarm distance change.
            if ("com.fb.ble.action.audio_record_change".equals(intent.getAction())) {
                stopRecord();
            } else {
                alarmDistance = SettingsManager.getInstance(BleService.this).getAlarmDistance();
                Logger.debug(logTag, "报警距离改变: " + alarmDistance);
            }
        }
    };

    /**
     * false when the phone has no Bluetooth.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.error(logTag, "no BluetoothManager");
                return false;
            }
        }
        // The adapter is fetched again on each call, so restart() picks up a fresh one after
        // Bluetooth came back.
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Foreground notification while the tags are watched. Not named setForeground: that is a
     * hidden final no-op of android.app.Service.
     */
    public void setForegroundNotification(boolean foreground) {
        // stopForeground(true) also removes the notification.
        if (!foreground) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder;
        // Android 8 and later need a channel; creating one that already exists with the same id
        // leaves it as it is, so calling this again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.antilost))
                .setOngoing(true);
        // Without a foreground start the system may stop the service while the app is in the
        // background, ending the tag watch.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    // ---------------------------------------------------------------- scans

    /**
     * The user's search: true scans for SEARCH_PERIOD, false stops. Every LE device seen counts
     * as a tag (no name or service filter); it is stored and broadcast once per search.
     */
    public void scanDevices(boolean enable) {
        if (enable) {
            // Ends any running search first without the stop broadcast, and cancels its pending
            // timeout, so a new search restarts the full period.
            stopSearch(false);
            BluetoothLeScanner scanner = getScanner();
            if (scanner == null) {
                return;
            }
            // searching is set before startScan so that the first results pass the check in
            // searchCallback.
            searching = true;
            searchFound.clear();
            sendBroadcast(new Intent("com.fb.ble.action.device_scanning"));
            handler.postDelayed(searchTimeout, SEARCH_PERIOD);
            scanner.startScan(searchCallback);
        } else {
            stopSearch(true);
        }
    }

    /**
     * The background rescan for lost tags: each stored tag seen is broadcast once per scan as
     * device_timing_found. It stops by itself after TIMING_SCAN_PERIOD.
     */
    public void startScan(boolean enable) {
        // Always stops a running rescan first, so enabling twice restarts the five-second period
        // instead of running two scans.
        stopTimingScan();
        if (!enable) {
            return;
        }
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return;
        }
        timingScanning = true;
        timingFound.clear();
        handler.postDelayed(timingTimeout, TIMING_SCAN_PERIOD);
        scanner.startScan(timingCallback);
    }

    private BluetoothLeScanner getScanner() {
        // Scanning needs Bluetooth on; with it off every scan call here returns quietly.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return null;
        }
        return bluetoothAdapter.getBluetoothLeScanner();
    }

    private void stopSearch(boolean notify) {
        handler.removeCallbacks(searchTimeout);
        // The flag is cleared even when the scanner is gone, so late results from a scan stopped
        // by Bluetooth going off are ignored.
        if (searching) {
            searching = false;
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(searchCallback);
            }
        }
        // The stop broadcast goes out on timeout and on a user stop, also when no search was
        // running.
        if (notify) {
            sendBroadcast(new Intent("com.fb.ble.action.device_stop_scan"));
        }
    }

    private void stopTimingScan() {
        handler.removeCallbacks(timingTimeout);
        if (timingScanning) {
            timingScanning = false;
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(timingCallback);
            }
        }
    }

    private final Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            stopSearch(true);
        }
    };

    private final Runnable timingTimeout = new Runnable() {
        @Override
        public void run() {
            stopTimingScan();
        }
    };

    private final ScanCallback searchCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            // Results after a stop are ignored, and a repeat address within one search returns
            // here at once.
            if (!searching || !searchFound.add(address)) {
                return;
            }
            // A new device is stored under its advertised name, else the name from the scan
            // record, else its own address, so the stored name is never null.
            if (!DeviceDao.hasDevice(address)) {
                String name = device.getName();
                if (name == null && result.getScanRecord() != null) {
                    name = result.getScanRecord().getDeviceName();
                }
                DeviceDao.insertDevice(address, name != null ? name : address);
            }
            Logger.debug(logTag, "发现设备: " + address);
            broadcastDevice("com.fb.ble.action.device_found", address);
        }
    };

    private final ScanCallback timingCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // Only stored tags count; unknown devices seen in a rescan are neither stored nor
            // reported.
            if (timingScanning && DeviceDao.hasDevice(address) && timingFound.add(address)) {
                broadcastDevice("com.fb.ble.action.device_timing_found", address);
            }
        }
    };

    // ---------------------------------------------------------------- connections

    /**
     * Starts a connection to the tag, dropping an earlier attempt; true when it was started.
     */
    public boolean connect(String address) {
        // checkBluetoothAddress accepts only the upper-case colon form, such as AA:BB:CC:DD:EE:FF;
        // anything else fails before the map is touched.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Closing first means callbacks from an older attempt for this address fail isCurrent()
        // against the new TagConnection and are dropped.
        closeTag(address);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        TagConnection tag = new TagConnection(address);
        // The entry goes into the map before connectGatt, since the posted callbacks only act
        // while it is current.
        tags.put(address, tag);
        tag.gatt = device.connectGatt(this, false, tag);
        // No GATT object means no callbacks will come, so the entry is removed to let a later
        // reconnect try again.
        if (tag.gatt == null) {
            tags.remove(address);
            return false;
        }
        Logger.debug(logTag, "连接设备: " + address);
        return true;
    }

    /**
     * Reconnects a lost tag seen again; false when a connection or attempt is already there.
     */
    public boolean reconnectDevice(String address) {
        // An existing entry covers both a live link and an attempt still in progress.
        if (tags.containsKey(address)) {
            return false;
        }
        return connect(address);
    }

    /**
     * Disconnect asked for by the user; always answers with device_disconnected.
     */
    public void disconnect(String address) {
        closeTag(address);
        // Sent even when no connection existed, so the screen gets an answer in every case.
        broadcastDevice("com.fb.ble.action.device_disconnected", address);
    }

    /**
     * Drops the connection without a broadcast. DeviceDao has no delete, so the stored row stays.
     */
    public void removeDevice(String address) {
        closeTag(address);
        // Removing the address here keeps restart() from bringing the tag back.
        restartAddresses.remove(address);
    }

    /**
     * Closes every GATT and stops the scans; the tags are kept for restart().
     */
    public void release() {
        stopSearch(false);
        stopTimingScan();
        // A copy of the keys is walked because closeTag removes entries from the map during the
        // loop.
        for (String address : new ArrayList<String>(tags.keySet())) {
            // Checked so an address already queued by a GATT 133 error is not added twice.
            if (!restartAddresses.contains(address)) {
                restartAddresses.add(address);
            }
            closeTag(address);
        }
        // rssiTask may already be posted; removing it and clearing the flag lets the first
        // connection after restart() start polling again.
        handler.removeCallbacks(rssiTask);
        rssiPolling = false;
    }

    /**
     * Sets up again after Bluetooth came back and reconnects the tags release() closed.
     */
    public void restart() {
        if (!initialize()) {
            return;
        }
        // The list is copied and cleared before reconnecting, so a connect that fails at once is
        // not retried by a later restart().
        List<String> addresses = new ArrayList<String>(restartAddresses);
        restartAddresses.clear();
        for (String address : addresses) {
            connect(address);
        }
    }

    private void closeTag(String address) {
        // Removed from the map before closing, so any callbacks still being posted for this
        // connection fail isCurrent().
        TagConnection tag = tags.remove(address);
        if (tag != null && tag.gatt != null) {
            tag.gatt.disconnect();
            tag.gatt.close();
        }
    }

    /**
     * Writes the alert level (0 stop, 1 mild, 2 high) to the Immediate Alert service.
     */
    public void sendAlertMode(final byte mode, String address) {
        final TagConnection tag = tags.get(address);
        // A write before service discovery would find no characteristic, so nothing is queued
        // until the tag is ready.
        if (tag == null || !tag.ready) {
            return;
        }
        tag.enqueue(new GattOp() {
            @Override
            public boolean run() {
                BluetoothGattCharacteristic c = tag.characteristic(IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL);
                if (c == null) {
                    return false;
                }
                c.setValue(new byte[]{mode});
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return tag.gatt.writeCharacteristic(c);
            }
        });
    }

    /**
     * Reads the RSSI of every connected tag every RSSI_PERIOD while one is connected.
     */
    private final Runnable rssiTask = new Runnable() {
        @Override
        public void run() {
            // The flag is rebuilt on each run: the task reposts itself only while at least one tag
            // is ready, and once none is it stops and startRssiPolling may post it anew.
            rssiPolling = false;
            for (final TagConnection tag : tags.values()) {
                if (tag.ready) {
                    rssiPolling = true;
                    tag.enqueue(new GattOp() {
                        @Override
                        public boolean run() {
                            return tag.gatt.readRemoteRssi();
                        }
                    });
                }
            }
            if (rssiPolling) {
                handler.postDelayed(this, RSSI_PERIOD);
            }
        }
    };

    private void startRssiPolling() {
        // Called on every discovery; with polling already running, a newly ready tag is simply
        // picked up by the next rssiTask run.
        if (!rssiPolling) {
            rssiPolling = true;
            handler.postDelayed(rssiTask, RSSI_PERIOD);
        }
    }

    private void onRssi(TagConnection tag, int rssi) {
        // With alarmDistance 80, an RSSI of -85 is below -80 and broadcasts the warning once;
        // further weak reads stay silent until a read of -80 or stronger clears outOfRange and
        // arms it again.
        if (rssi < -alarmDistance) {
            if (!tag.outOfRange) {
                tag.outOfRange = true;
                Logger.debug(logTag, "超出距离: " + tag.address + " rssi " + rssi);
                broadcastDevice("com.fb.ble.action.antiloss_waring", tag.address);
            }
        } else {
            tag.outOfRange = false;
        }
    }

    // ---------------------------------------------------------------- the tag's button

    private void onKeyPress(String address, byte[] value) {
        // An empty notification carries no key code and is ignored, as is any first byte other
        // than KEY_SINGLE or KEY_DOUBLE.
        if (value == null || value.length == 0) {
            return;
        }
        if (value[0] == KEY_SINGLE) {
            broadcastDevice("com.fb.ble.action.device_single_click", address);
        } else if (value[0] == KEY_DOUBLE) {
            // Click mode 0 turns a double press into a find alarm; any other mode makes each
            // double press start or stop a recording.
            if (SettingsManager.getInstance(this).getClickMode() == 0) {
                broadcastDevice("com.fb.ble.action.find_waring", address);
            } else if (recorder == null) {
                startRecord();
            } else {
                stopRecord();
            }
        }
    }

    private void startRecord() {
        File dir = new File(StoragePaths.recordPath);
        // mkdirs also creates missing parent folders; its result is not checked, so a failure
        // shows up as the exception from prepare or start.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is named after the current time to the second with an .amr ending, matching the
        // AMR_NB output format set below.
        String name = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".amr";
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(new File(dir, name).getAbsolutePath());
            r.prepare();
            r.start();
            // recorder is set only once start succeeded, so after a failure it stays null and the
            // next double press tries again.
            recorder = r;
            Logger.debug(logTag, "开始录音: " + name);
        } catch (Exception e) {
            Logger.error(logTag, "录音失败: " + e);
            // The half-set-up recorder is released so it does not keep the microphone.
            r.release();
        }
    }

    private void stopRecord() {
        if (recorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws when no valid data was recorded, for example right after
            // start; the error is logged and release still runs.
            recorder.stop();
        } catch (Exception e) {
            Logger.error(logTag, "停止录音失败: " + e);
        }
        recorder.release();
        recorder = null;
    }

    // ---------------------------------------------------------------- helpers

    private void broadcastDevice(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra("device_address", address);
        // The name comes from the stored row, which scanDevices fills on the first sighting.
        intent.putExtra("device_name", DeviceDao.getDeviceName(address));
        sendBroadcast(intent);
    }

    private static UUID uuid16(String id) {
        // For example "180f" becomes 0000180f-0000-1000-8000-00805f9b34fb, the Bluetooth base UUID
        // with the 16-bit id in place.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** One GATT request; false when it could not be started. */
    private interface GattOp {
        boolean run();
    }

    /**
     * One tag's GATT and its callback. GATT allows one request at a time, so requests wait in
     * ops and the next starts when the previous one's callback came.
     */
    private class TagConnection extends BluetoothGattCallback {
        final String address;
        BluetoothGatt gatt;
        boolean connected = false;
        boolean ready = false;//服务已发现
        boolean outOfRange = false;
        private final LinkedList<GattOp> ops = new LinkedList<GattOp>();
        private boolean busy = false;

        TagConnection(String address) {
            this.address = address;
        }

        /**
         * False once closeTag or a later connect replaced this object, which is how stale
         * callbacks are told apart.
         */
        boolean isCurrent() {
            return tags.get(address) == this;
        }

        /**
         * Null when the tag lacks the service or the characteristic; each GattOp then returns
         * false and the queue moves on.
         */
        BluetoothGattCharacteristic characteristic(UUID serviceId, UUID charId) {
            BluetoothGattService service = gatt.getService(serviceId);
            return service == null ? null : service.getCharacteristic(charId);
        }

        void enqueue(GattOp op) {
            ops.add(op);
            next();
        }

        void next() {
            // An op that returns false did not start a request and so gets no callback; busy stays
            // false and the loop runs the next op, e.g. a missing battery service does not block
            // the RSSI reads queued after it.
            while (!busy && !ops.isEmpty()) {
                busy = ops.poll().run();
            }
        }

        void done() {
            // Called only from the posted callbacks, so the next request starts after the previous
            // one answered.
            busy = false;
            next();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // The callback's own arguments are captured as finals; the GATT object used later is
            // the field set in connect().
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    Logger.debug(logTag, address + " status " + status + " state " + newState);
                    // Error 133 closes the link, queues the address for restart() and asks for a
                    // Bluetooth restart by broadcast, whatever newState is.
                    if (status == GATT_ERROR_133) {
                        closeTag(address);
                        restartAddresses.add(address);
                        if (connected) {
                            broadcastDevice("com.fb.ble.action.device_disconnected", address);
                        }
                        sendBroadcast(new Intent("com.calm.ble.action_restart_ble"));
                    } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        broadcastDevice("com.fb.ble.action.device_connected", address);
                        // Discovery is needed before any characteristic can be found; ready stays
                        // false until onServicesDiscovered succeeds.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A failed attempt is closed quietly; only a drop is reported.
                        closeTag(address);
                        if (connected) {
                            broadcastDevice("com.fb.ble.action.device_disconnected", address);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed discovery leaves ready false, so alerts and RSSI reads are never
                    // queued for this tag.
                    if (!isCurrent() || status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    ready = true;
                    broadcastDevice("com.fb.ble.action.device_gatt_services_discovered", address);
                    // Queued before the battery read, so notifications are switched on first;
                    // setCharacteristicNotification itself sends nothing and is not queued.
                    enableKeyNotification();
                    enqueue(new GattOp() {
                        @Override
                        public boolean run() {
                            BluetoothGattCharacteristic c = characteristic(BATTERY_SERVICE, BATTERY_LEVEL);
                            return c != null && gatt.readCharacteristic(c);
                        }
                    });
                    // RSSI reads are queued behind these two requests and cannot overlap them.
                    startRssiPolling();
                }
            });
        }

        private void enableKeyNotification() {
            final BluetoothGattCharacteristic c = characteristic(KEY_SERVICE, KEY_PRESS);
            if (c == null) {
                return;
            }
            // Notifications also need the descriptor write below; without the descriptor this
            // local switch is all that happens.
            gatt.setCharacteristicNotification(c, true);
            final BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
            if (d == null) {
                return;
            }
            enqueue(new GattOp() {
                @Override
                public boolean run() {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(d);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The older three-argument callback forwards here with the characteristic's current
            // value, so both API paths share one handler.
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic c,
                                         final byte[] value, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    // A successful battery read stores the first byte as 0 to 255, e.g. 0x64
                    // stores 100, and tells the callback which address changed.
                    if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL.equals(c.getUuid())
                            && value != null && value.length > 0) {
                        DeviceDao.setBattery(address, value[0] & 0xFF);
                        Logger.debug(logTag, address + " 电量 " + (value[0] & 0xFF));
                        if (callback != null) {
                            callback.onResult(address);
                        }
                    }
                    // done runs even when the read failed, so a bad read never stalls the queue.
                    done();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Writes carry no data to handle; the posted done only frees the queue.
            postDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            postDone();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int rssi, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onRssi(TagConnection.this, rssi);
                    }
                    done();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value) {
            // The bytes are copied on the binder thread because the handler runs later, when the
            // array may hold a newer value.
            final byte[] copy = value == null ? null : value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent() && KEY_PRESS.equals(c.getUuid())) {
                        onKeyPress(address, copy);
                    }
                }
            });
        }

        private void postDone() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A callback for a closed connection must not drive the queue of the
                    // connection now in the map.
                    if (isCurrent()) {
                        done();
                    }
                }
            });
        }
    }
}
