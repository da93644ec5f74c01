/*
 * Hosts a five-tab main screen, keeps the BLE service bound and reacts to a set of broadcasts that
 * drive the device list, alarm states, location records and Bluetooth restarts. Recovery of lost
 * tags uses three address lists: lostDevices, filled by the add-lost broadcast; scannedDevices,
 * filled by timed-scan results; and reconnectDevices, built by matching the two. lostScanTask
 * repeats a scan every 15 s while anything is lost and queues reconnectTask 6 s after each scan;
 * an address leaves the lost and reconnect lists when services are discovered for it or a
 * lost-remove broadcast names it. The selected tab index is stored in preferences under "states"
 * and, together with the saved last fragment, restores the screen after recreation. onCreate
 * registers the receiver and binds the service before building the views, and receiver branches
 * that call bleService rely on the binding having completed.
 */
package com.fb.antiloss.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.callback.Callback;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.BleDevice;
import com.fb.antiloss.util.AppUtil;
import com.fb.antiloss.util.LocationHelper;
import com.fb.antiloss.util.Logger;
import com.fb.antiloss.util.PermissionDialog;
import com.polonordadeste.valuatracker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页界面，底部tab显示，主要fragment显示
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private final String logTag = MainActivity.class.getSimpleName();
    /**
     * Index of the selected tab: 0 device, 1 photo, 2 location, 3 setting, 4 introduce, matching
     * the values saveTabState writes. Being static, it is shared by every instance in the process;
     * the single-click branch reads it to decide whether a click controls recording.
     */
    private static int currentTab;
    private RadioButton deviceTab;//设备tab
    private RadioButton photoTab;//拍照tab
    private RadioButton locationTab;//地图定位tab
    private  RadioButton settingTab;//设置tab
    private RadioButton introduceTab;//防丢宝介绍

    private DeviceListFragment deviceFragment;
    private PhotoFragment photoFragment;
    private MapFragment locationFragment;
    private SettingFragment settingFragment;

    /**
     * Fragment currently shown; switchFragment hides it before showing the next one, and
     * onSaveInstanceState stores it so initViews can restore it after recreation.
     */
    private Fragment lastFragment;

    private IntroduceFragment introduceFragment;

    /**
     * Null until onServiceConnected runs and set back to null when the service connection drops.
     */
    private BleService bleService;
    private SettingsManager modeConfig;//设置

    private BluetoothAdapter bluetoothAdapter;
    /**
     * deviceName and deviceAddress are written by the single-click, lost and disconnect branches
     * and read later by startLocate's callback when a record is stored, so the most recent
     * broadcast decides which device a location belongs to.
     */
    private String deviceName;     //防丢设备名
    private String deviceAddress;  //防丢设备地址

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * All three lists hold addresses and are touched only from the receiver and the handler tasks,
     * which all run on the main thread, so no locking is used.
     */
    private List<String> lostDevices = new ArrayList<String>();  //防丢的设备列表
    private List<String> reconnectDevices = new ArrayList<String>();//需要重连的设备列表
    private List<String> scannedDevices = new ArrayList<String>();  //新扫描到的设备列表

    private Handler handler = new Handler();
    /**
     * Self-repeating scan loop on the main looper that stops rescheduling itself once lostDevices
     * is empty. Example: a loss at t=0 makes scheduleLostScan post this at 1 s; the scan runs at 1
     * s, reconnectTask at 7 s, the next scan at 16 s and its reconnectTask at 22 s, and so on.
     */
    private Runnable lostScanTask = new Runnable() {
        @Override
        public void run() {
            if (lostDevices.size() > 0) {
                Logger.debug(logTag, "有设备丢失,已启动重新扫描!");
                bleService.startScan(true);
                // The 6 s gap lets the scan deliver timing-found broadcasts, which addNewDevice
                // puts into scannedDevices before reconnectTask reads them.
                reconnectHandler.postDelayed(reconnectTask, 6000);
                handler.postDelayed(this, 15 * 1000);
            }
        }
    };

    private Handler reconnectHandler = new Handler();
    /**
     * Moves every scanned address that is also lost into reconnectDevices without duplicates, then
     * tries to reconnect each entry. Example: scanned [A, C], lost [A, B], reconnect [] gives
     * reconnect [A]; C is dropped because it was never lost.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            Logger.info(logTag, "定时重连    新扫描到的设备大小 : " + scannedDevices.size());
            for (int i = 0; i < scannedDevices.size(); i++) {
                String str = scannedDevices.get(i);
                for (int j = 0; j < lostDevices.size(); j++) {
                    if (str.equals(lostDevices.get(j))) {
                        boolean exist = false;
                        for (int k = 0; k < reconnectDevices.size(); k++) {
                            if (str.equals(reconnectDevices.get(k))) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            reconnectDevices.add(str);
                        }
                        // Stops after the first match so one scanned address is compared against
                        // the lost list only once.
                        break;
                    }
                }
            }

            // Cleared so the next round only matches addresses seen by the scan that preceded it.
            scannedDevices.clear();

            if (reconnectDevices.size() > 0) {
                // reconnectDevices is not emptied here; entries stay and are retried every round
                // until the services-discovered or lost-remove branch removes them. With three
                // entries the attempts run at 0, 3000 and 6000 ms.
                for (int i = 0; i < reconnectDevices.size(); i++) {
                    final String address = reconnectDevices.get(i);
                    // One device every 3 seconds, posted so that the main thread is not held.
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(bleService.reconnectDevice(address)){
                                Logger.debug(logTag, "重连设备! addresss : " + address);
                                // The row gets state code 4 only when the service accepted the
                                // reconnect request; a false return leaves the row as it was.
                                deviceFragment.updateDeviceState(address, 4);
                            }
                        }
                    }, i * 3000);
                }
            }
        }
    };

    /**
     * Bridges the bound BleService into this activity: stores the service, runs its setup and
     * installs the callback that refreshes device rows.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            // If the service cannot initialise, the activity closes and neither the notification
            // nor the callback is set.
            if (!bleService.initialize()) {
                finish();
            } else {
                // From Android O on, the foreground notification is turned on here only when
                // location permission is already held; otherwise a permission request goes out
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!LocationHelper.getInstance(MainActivity.this).hasLocationPermission()) {
                        LocationHelper.getInstance(MainActivity.this).requestLocationPermission();
                    } else {
                        bleService.setForegroundNotification(true);
                    }
                }

                // The service reports an address through this callback and the matching row in the
                // device list is refreshed; calls made before the device fragment exists are
                // dropped.
                bleService.setCallback(new Callback() {
                    @Override
                    public void onResult(String address) {
                        if (deviceFragment != null) {
                            deviceFragment.refreshDevice(address);
                            Logger.debug(logTag, "回调电量改变: " + address);
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    private ScanReceiver scanReceiver;
    /**
     * Kept so repeated location denials re-show one dialog instead of stacking new ones.
     */
    private AlertDialog permissionDialog;
    private Handler restartHandler = new Handler();
    /**
     * Chooses between a lost record and a plain location record in startLocate, and suppresses its
     * toasts while true.
     */
    private boolean deviceLost = false;
    /**
     * Permission flags start true and are only lowered by onRequestPermissionsResult; fragments
     * read them through the getters below.
     */
    private boolean cameraPermitted = true;
    private boolean storagePermitted = true;
    private boolean recordPermitted = true;
    private boolean locationPermitted = true;

    private void initViews(Bundle savedInstanceState) {
        /** 初始化tab按钮和点击事件 */
        preferences = getSharedPreferences("state", Context.MODE_APPEND);
        // The editor is kept so saveTabState can write the tab index on each tab change without
        // creating a new one.
        preferencesEditor = preferences.edit();
        deviceTab = (RadioButton) findViewById(R.id.main_tab_device);
        photoTab = (RadioButton) findViewById(R.id.main_tab_photograph);
        locationTab = (RadioButton) findViewById(R.id.main_tab_location);
        settingTab = (RadioButton) findViewById(R.id.main_tab_setting);
        introduceTab = (RadioButton) findViewById(R.id.main_tab_introduce);

        // Listeners are attached before any tab is checked, so the setChecked calls below go
        // through onCheckedChanged and actually show a fragment.
        deviceTab.setOnCheckedChangeListener(this);
        photoTab.setOnCheckedChangeListener(this);
        locationTab.setOnCheckedChangeListener(this);
        settingTab.setOnCheckedChangeListener(this);
        introduceTab.setOnCheckedChangeListener(this);

        // A fresh start always opens the device tab; a recreated activity reopens the stored
        // index, and a stored value outside 0 to 4 leaves no tab checked.
        if (savedInstanceState == null) {
            deviceTab.setChecked(true);
        } else {
            // Restoring lastFragment before checking a tab lets switchFragment hide the restored
            // fragment instead of leaving it visible under the new one.
            lastFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mLastFragment");
            int states = preferences.getInt("states", 0);

            if (states == 0) {
                deviceTab.setChecked(true);
            } else if (states == 1) {
                photoTab.setChecked(true);
            } else if (states == 2) {
                locationTab.setChecked(true);
            } else if (states == 3) {
                settingTab.setChecked(true);
            } else if (states == 4) {
                introduceTab.setChecked(true);
            }
        }

    }

    /**
     * 切换fragment
     */
    private void switchFragment(FragmentActivity activity, Fragment fragment, String tag, Fragment whenNotNullFragment) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Selecting the fragment already shown does nothing, so repeated taps do not re-add or
        // re-show it.
        if (lastFragment == fragment)
            return;
        if (lastFragment != null) {
            if (lastFragment != fragment)
                transaction.hide(lastFragment);
        }
        // Every call in this class passes null here, so no attach happens on these paths.
        if (whenNotNullFragment != null)
            transaction.attach(whenNotNullFragment);
        // With a null fragment the transaction is never committed and lastFragment keeps its old
        // value.
        if (fragment != null) {
            // A fragment is added to the container once, on first selection; afterwards it is only
            // shown or hidden, which keeps its state between tab switches.
            if (!fragment.isAdded()) {
                transaction.add(R.id.fragment_content, fragment, tag);
            }
            if (fragment.isHidden()) {
                transaction.show(fragment);
            }
            lastFragment = fragment;
            // commit schedules the transaction rather than applying it immediately, but
            // lastFragment is already updated so a quick second switch hides the right fragment.
            transaction.commit();
        }
    }

    /**
     * 广播接收器
     */
    public class ScanReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread, the same thread as the handler tasks, which is why the shared
         * address lists need no synchronization.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Created on demand so every branch can call the device fragment even when its tab was
            // never opened; the same instance is reused when the device tab is later selected.
            if (deviceFragment == null) {
                deviceFragment = new DeviceListFragment();
            }
            String action = intent.getAction();
            if (action.equals("com.fb.ble.action.device_found")) { //发现设备的广播
                Bundle extras = intent.getExtras();
                String devName = extras.getString("device_name", null);
                // Only devices already stored in DeviceDao are shown; the name from the broadcast
                // replaces the stored one on the returned object before it is added.
                BleDevice device = DeviceDao.getDevice(extras.getString("device_address", null));
                if (device != null) {
                    device.setName(devName);
                    deviceFragment.addDevice(device);
                }
            } else if (action.equals("com.fb.ble.action.device_timing_found")) { //定时扫描到的设备重连广播
                Logger.debug(logTag, "---重新扫描到了丢失的设备");
                Bundle extras = intent.getExtras();
                String btDevice = extras.getString("device_address", null);
                // Timed-scan hits only go into scannedDevices here; reconnectTask decides later
                // whether they were lost.
                addNewDevice(btDevice);
            } else if (action.equals("com.fb.ble.action.action_lost_remove")) {
                Bundle extras = intent.getExtras();
                String btDevice = extras.getString("device_address", null);
                // Copies the list, clears it and re-adds every address except the named one, so
                // all occurrences are removed. Example: lost [A, B, A] with A removed becomes [B];
                // reconnectDevices is filtered the same way below.
                List<String> tempLostDevices = new ArrayList<String>();
                for (int i = 0; i < lostDevices.size(); i++) {
                    tempLostDevices.add(lostDevices.get(i));
                }

                lostDevices.clear();

                for (int i = 0; i < tempLostDevices.size(); i++) {
                    if (!btDevice.equals(tempLostDevices.get(i))) {
                        lostDevices.add(tempLostDevices.get(i));
                    }
                }

                List<String> tempReconnectDevices = new ArrayList<String>();
                for (int i = 0; i < reconnectDevices.size(); i++) {
                    tempReconnectDevices.add(reconnectDevices.get(i));
                }
                reconnectDevices.clear();
                for (int i = 0; i < tempReconnectDevices.size(); i++) {
                    if (!btDevice.equals(tempReconnectDevices.get(i))) {
                        reconnectDevices.add(tempReconnectDevices.get(i));
                    }
                }
            } else if (action.equals("com.calm.ble.action_restart_ble")) {
                // Full restart: release the service, turn Bluetooth off, turn it back on after 2
                // s, then after 2 s more close the progress view and restart the service, about 4
                // s in all.
                Toast.makeText(MainActivity.this, getResources().getString(R.string.restatrbluetooth),
                        Toast.LENGTH_SHORT).show();

                deviceFragment.showRestartProgress();
                bleService.release();
                bluetoothAdapter.disable();
                restartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothAdapter.enable();
                        restartHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deviceFragment.dismissProgress();
                                bleService.restart();
                            }
                        }, 2000);
                    }
                }, 2000);
            } else if (action.equals("com.calm.ble.action_restart_ble1")) { // 不显示进度条和Toast
                // Silent variant: only releases, turns the adapter off and back on after 3 s;
                // bleService.restart is not called on this path.
                bleService.release();
                bluetoothAdapter.disable();
                restartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothAdapter.enable();
                    }
                }, 3000);
            } else if (action.equals("com.fb.ble.action.device_scanning")) {
                Logger.info("CALM", "start Ble scan");
                deviceFragment.showSearchingProgress();
            } else if (action.equals("com.fb.ble.action.device_stop_scan")) {
                Logger.info("CALM", "stop Ble scan");
                deviceFragment.dismissProgressIfAttached();
            } else if (action.equals("com.fb.ble.action.device_connected")) { //连接设备的广播

            } else if (action.equals("com.calm.ble.action_dev_add_lost")) { //设备丢失的广播
                Bundle extras = intent.getExtras();
                String device = extras.getString("device_address", null);
                // Duplicate check so a second loss broadcast for the same address does not add it
                // twice.
                boolean exist = false;
                for (int i = 0; i < lostDevices.size(); i++) {
                    String str = lostDevices.get(i);
                    if (device.equals(str)) {
                        exist = true;
                    }
                }

                if (!exist) {
                    lostDevices.add(device);
                }
                // Called on every loss broadcast, so the scan loop is restarted with a fresh 1 s
                // delay even when the address was already listed.
                scheduleLostScan(device);
            } else if (action.equals("com.fb.ble.action.device_disconnected")) {//断开连接设备的广播
                Bundle extras = intent.getExtras();
                String btDevice = extras.getString("device_address", null);
                // Also updates deviceAddress, so a later location record can belong to the device
                // that last disconnected.
                deviceAddress = btDevice;
                deviceFragment.updateDeviceState(deviceAddress, 0); //更新设备状态

            } else if (action.equals("com.fb.ble.action.device_gatt_services_discovered")) {
                // Services discovered means the device is usable again: its row gets state 1 and
                // its address leaves both recovery lists, so lostScanTask stops once no lost
                // address remains.
                final int newState = 1;
                Bundle extras = intent.getExtras();
                String address = extras.getString("device_address", null);
                deviceFragment.updateDeviceState(address, newState); //更新设备的连接状态

                List<String> tempLostDevices = new ArrayList<String>();
                for (int i = 0; i < lostDevices.size(); i++) {
                    tempLostDevices.add(lostDevices.get(i));
                }

                lostDevices.clear();

                for (int i = 0; i < tempLostDevices.size(); i++) {
                    if (!address.equals(tempLostDevices.get(i))) {
                        lostDevices.add(tempLostDevices.get(i));
                    }
                }

                List<String> tempReconnectDevices = new ArrayList<String>();
                for (int i = 0; i < reconnectDevices.size(); i++) {
                    tempReconnectDevices.add(reconnectDevices.get(i));
                }
                reconnectDevices.clear();
                for (int i = 0; i < tempReconnectDevices.size(); i++) {
                    if (!address.equals(tempReconnectDevices.get(i))) {
                        reconnectDevices.add(tempReconnectDevices.get(i));
                    }
                }
            } else if (action.equals("com.fb.ble.action.find_waring")) {
                Bundle extras = intent.getExtras();
                String address = extras.getString("device_address", null);
                deviceFragment.startFindWarning(address);
            } else if (action.equals("com.fb.ble.action.waring_stop")) { //停止报警的广播
                Bundle extras = intent.getExtras();
                String address = extras.getString("device_address", null);
                deviceFragment.stopLostWarning(address);
            } else if (action.equals("com.fb.ble.action.device_single_click")) { //设备单击的广播
                Bundle extras = intent.getExtras();
                String address = extras.getString("device_address", null);
                // A click on a device whose alarm is on sends the stop broadcast, which this same
                // receiver then handles in the stop-warning branch.
                Boolean warning = DeviceListFragment.warningStates.get(address);
                if(warning != null && warning){
                    sendDeviceBroadcast("com.fb.ble.action.waring_stop", address);
                }else if (currentTab == 1 && photoTab.isChecked()) { //拍照
                    if (photoFragment.isRecording()) {
                        try {
                            photoFragment.stopRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any other click records where the device is now, stored as a normal location
                    // because deviceLost is cleared.
                    deviceName = DeviceDao.getDeviceName(address);
                    deviceAddress = address;
                    deviceLost = false;
                    // Map type 1 turns location recording off; every other value allows it.
                    if (modeConfig.getMapType() != 1) {
                        startLocate();
                    }
                }
            } else if (action.equals("com.fb.ble.action.device_lost")) { //设备丢失后定位
                Bundle extras = intent.getExtras();
                // Only the name comes from this broadcast; deviceAddress keeps whatever value an
                // earlier broadcast set, and deviceLost makes the record a lost entry.
                deviceName = extras.getString("device_name", null);
                deviceLost = true;
                if (modeConfig.getMapType() != 1) {
                    startLocate();
                }
            } else if (action.equals("com.fb.ble.action.antiloss_waring")) { //开始防丢报警
                Bundle extras = intent.getExtras();
                String address = extras.getString("device_address", null);
                deviceFragment.startLostWarning(address);
            }
        }

    }

    /**
     * 添加监测的防丢设备
     */
    private void addNewDevice(String device) {
        // Appends an address only if it is not already in scannedDevices. Example: [A, B] plus C
        // reaches the last index without a match and appends, giving [A, B, C]; adding A breaks at
        // index 0.
        if (scannedDevices.size() != 0) {
            for (int i = 0; i < scannedDevices.size(); i++) {
                String str = scannedDevices.get(i);
                if (str.equals(device)) {
                    break;
                }

                // After appending, the loop runs once more over the new last element, which equals
                // the address and ends the loop through the break.
                if (i == scannedDevices.size() - 1) {
                    scannedDevices.add(device);
                }
            }
        } else {
            scannedDevices.add(device);
        }
    }

    /**
     * 发送监测的防丢设备广播
     */
    private void sendDeviceBroadcast(String action, String address) {
        // The address travels under the same "device_address" key the receiver branches read.
        Intent command = new Intent(action);
        command.putExtra("device_address", address);
        sendBroadcast(command);
    }

    /**
     * 开始寻找防丢设备
     */
    private void scheduleLostScan(String device) {
        // Removing the pending task first keeps a single scan chain running no matter how many
        // devices are lost; reconnect tasks already queued are not removed.
        if (lostDevices.size() > 0) {
            Logger.error(logTag, "有设备断开,准备开启定时扫描");
            handler.removeCallbacks(lostScanTask);
            handler.postDelayed(lostScanTask, 1 * 1000);
        }
    }

    /**
     * 开始定位
     */
    private void startLocate() {
        // Location is requested only when the helper reports it enabled; the result arrives later
        // in the callback, using the deviceName, deviceAddress and deviceLost values current at
        // that time.
        if (LocationHelper.getInstance(this).checkLocationEnabled()) {
            LocationHelper.getInstance(MainActivity.this).requestLocation(
                    new LocationHelper.AddressCallback() {
                        @Override
                        public void onAddressResolved(String address, Location lbs) {
                            // An empty address counts as failure; the toast is shown only for
                            // click-triggered requests, never for a lost device.
                            if (TextUtils.isEmpty(address)) {
                                if (!deviceLost) {
                                    Toast.makeText(MainActivity.this,
                                            getResources().getString(R.string.locate_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (!deviceLost) {
                                    Toast.makeText(MainActivity.this,
                                            getResources().getString(R.string.locate_succeed),
                                            Toast.LENGTH_SHORT).show();
                                    // Click-triggered fixes go to the location table, lost fixes
                                    // go to the lost table with the same fields.
                                    DeviceDao.insertLocation(lbs.getLatitude(), lbs.getLongitude(),
                                            address, deviceName, deviceAddress);
                                } else {
                                    DeviceDao.insertLost(lbs.getLatitude(), lbs.getLongitude(),
                                            address, deviceName, deviceAddress);
                                }
                            }
                        }
                    });
        } else {
            // When location is unavailable nothing is recorded; permission is asked for only while
            // the app is in the foreground and the permission is missing.
            if (AppUtil.isAppInForeground(this)) {
                if(!LocationHelper.getInstance(this).hasLocationPermission()) {
                    LocationHelper.getInstance(this).requestLocationPermission();
                }
            }
        }
    }

    /**
     * 记录当前tab状态
     */
    public void saveTabState(int savedCurrentTab) {
        // commit writes synchronously, so the tab index is stored before onCheckedChanged
        // continues.
        preferencesEditor.putInt("states", savedCurrentTab);
        preferencesEditor.commit();
    }

    /**
     * May return null before the service connects or after it disconnects.
     */
    public BleService getBleService() {
        return bleService;
    }

    public boolean isRecordPermitted() {
        return recordPermitted;
    }

    public boolean isStoragePermitted() {
        return storagePermitted;
    }

    public boolean isCameraPermitted() {
        return cameraPermitted;
    }

    public boolean isLocationPermitted() {
        return locationPermitted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth enable prompt from onResume; declining it closes the
        // activity.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one tab unchecks the other four; those calls re-enter this method with
        // isChecked false, which every case ignores.
        switch (buttonView.getId()) {
            case R.id.main_tab_device:
                if (isChecked) {
                    if (deviceFragment == null) {
                        deviceFragment = new DeviceListFragment();
                    }
                    switchFragment(MainActivity.this, deviceFragment, null, null);
                    photoTab.setChecked(false);
                    locationTab.setChecked(false);
                    settingTab.setChecked(false);
                    introduceTab.setChecked(false);
                    // The index is saved for every tab, so the same tab returns after recreation.
                    currentTab = 0;
                    saveTabState(currentTab);
                }
                break;
            case R.id.main_tab_photograph:
                if (isChecked) {
                    if (photoFragment == null) {
                        photoFragment = new PhotoFragment();
                    }
                    switchFragment(MainActivity.this, photoFragment, null, null);
                    currentTab = 1;
                    deviceTab.setChecked(false);
                    locationTab.setChecked(false);
                    settingTab.setChecked(false);
                    introduceTab.setChecked(false);
                    saveTabState(currentTab);
                }
                break;
            case R.id.main_tab_location:
                if (isChecked) {
                    currentTab = 2;
                    saveTabState(currentTab);
                    // When map type is 1 or the helper reports the map service unavailable, the
                    // tab is still checked and saved, but the previously shown fragment stays on
                    // screen.
                    if (modeConfig.getMapType() != 1) {
                        if (LocationHelper.getInstance(MainActivity.this).isGooglePlayAvailable()) {
                            if (locationFragment == null) {
                                locationFragment = new MapFragment();
                            }
                            switchFragment(MainActivity.this, locationFragment, null, null);
                        } else {
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.not_support_google),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    deviceTab.setChecked(false);
                    photoTab.setChecked(false);
                    settingTab.setChecked(false);
                    introduceTab.setChecked(false);
                }
                break;
            case R.id.main_tab_setting:
                if (isChecked) {
                    currentTab = 3;
                    saveTabState(currentTab);
                    if (settingFragment == null) {
                        settingFragment = new SettingFragment();
                    }
                    switchFragment(MainActivity.this, settingFragment, null, null);
                    deviceTab.setChecked(false);
                    photoTab.setChecked(false);
                    locationTab.setChecked(false);
                    introduceTab.setChecked(false);
                }
                break;
            case R.id.main_tab_introduce:
                if (isChecked) {
                    currentTab = 4;
                    saveTabState(currentTab);
                    if (introduceFragment == null) {
                        introduceFragment = new IntroduceFragment();
                    }
                    switchFragment(MainActivity.this, introduceFragment, null, null);
                    deviceTab.setChecked(false);
                    photoTab.setChecked(false);
                    locationTab.setChecked(false);
                    settingTab.setChecked(false);
                }
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        modeConfig = SettingsManager.getInstance(this);


        // Without BLE hardware the activity closes before any receiver or service is set up;
        // onDestroy's try block absorbs the resulting unbind and unregister errors.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no usable Bluetooth, and the activity closes the
        // same way.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The filter lists every action handled in ScanReceiver except none; an action added to
        // the receiver also has to be added here to be delivered.
        scanReceiver = new ScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fb.ble.action.device_found");
        filter.addAction("com.fb.ble.action.device_scanning");
        filter.addAction("com.fb.ble.action.device_stop_scan");
        filter.addAction("com.fb.ble.action.device_connected");
        filter.addAction("com.fb.ble.action.device_disconnected");
        filter.addAction("com.fb.ble.action.find_waring");
        filter.addAction("com.fb.ble.action.waring_stop");
        filter.addAction("com.fb.ble.action.device_single_click");
        filter.addAction("com.fb.ble.action.device_gatt_services_discovered");
        filter.addAction("com.fb.ble.action.device_lost");
        filter.addAction("com.fb.ble.action.antiloss_waring");
        filter.addAction("com.calm.ble.action_restart_ble");
        filter.addAction("com.calm.ble.action_restart_ble1");
        filter.addAction("com.fb.ble.action.device_timing_found");
        filter.addAction("com.fb.ble.action.action_lost_remove");
        filter.addAction("com.calm.ble.action_dev_add_lost");

        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }

        Intent gattServiceIntent = new Intent();
        gattServiceIntent.setClass(this, BleService.class);
        gattServiceIntent.setAction("com.fb.ble.action.normal_start");
        // The service is both bound and started, so its lifetime does not depend on the binding
        // alone.
        bindService(gattServiceIntent, bleConnection, Context.BIND_AUTO_CREATE);
        startService(gattServiceIntent);

        // The layout is set before initViews because initViews looks up the tab buttons by id.
        setContentView(R.layout.activity_main);
        initViews(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from unbinding or unregistering are ignored, which covers the early-return paths
        // of onCreate where neither step happened.
        try{
            unbindService(bleConnection);
            unregisterReceiver(scanReceiver);
        }catch(Exception e){
        }
        // Pending scan and reconnect tasks are dropped before the process ends so none runs
        // against a destroyed activity.
        handler.removeCallbacks(lostScanTask);
        reconnectHandler.removeCallbacks(reconnectTask);
        LocationHelper.getInstance(this).disconnect();
        // Ends the app process after the cleanup above, which also discards the static currentTab.
        System.exit(0);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing the activity, so the
        // receiver, the binding and the timers keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request answers with empty arrays.
        if (grantResults.length == 0) {
            return;
        }
        // Request codes 1 to 4 are location, camera, storage and audio recording; only the first
        // permission result of each request is checked.
        switch (requestCode) {
            case 1:
                Logger.debug(logTag, "定位权限选择返回 " + "permissions" + permissions[0] + "  result :" + grantResults[0] );
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true;
                } else {
                    locationPermitted = false;
                    // The location dialog is created once and re-shown only when it is not already
                    // visible; the other three cases create a new dialog on every denial.
                    if(permissionDialog == null) {
                        permissionDialog = PermissionDialog.create(this, R.string.permission_location);
                        permissionDialog.show();
                    }else {
                        if(!permissionDialog.isShowing()){
                            permissionDialog.show();
                        }
                    }
                }
                break;
            case 2:
                Logger.debug(logTag, "相机权限选择返回 " + "permissions" + permissions[0] + "  result :" + grantResults[0] );
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermitted = true;
                } else {
                    cameraPermitted = false;
                    PermissionDialog.create(this, R.string.permission_camera).show();
                }
                break;
            case 3:
                Logger.debug(logTag, "存储权限选择返回 " + "permissions" + permissions[0] + "  result :" + grantResults[0] );
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermitted = true;
                } else {
                    storagePermitted = false;
                    PermissionDialog.create(this, R.string.permission_write_storage).show();
                }
                break;
            case 4:
                Logger.debug(logTag, "录音权限选择返回 " + "permissions" + permissions[0] + "  result :" + grantResults[0] );
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordPermitted = true;
                } else {
                    recordPermitted = false;
                    PermissionDialog.create(this, R.string.permission_record).show();
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume with Bluetooth off asks the user to enable it again, with request code 1
        // handled in onActivityResult.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the fragment shown last so initViews can restore it and hide it properly when the
        // activity is recreated.
        getSupportFragmentManager().putFragment(outState, "mLastFragment", lastFragment);
        super.onSaveInstanceState(outState);
    }
}
