/*
 * Shows the tracked Bluetooth devices as a swipeable list and drives the phone-side and
 * device-side alarms for them. Public methods such as addDevice, updateDeviceState,
 * startLostWarning, startFindWarning and stopLostWarning each change the shared devices list and
 * then invalidate the adapter, whose getView rebuilds every row from that list and from DeviceDao.
 * A phone alarm pairs AlarmSoundPlayer with a repeating vibrateTask, and an alert sent to a device
 * is re-sent every 15 seconds by warningHandler while warningStates holds true for its address.
 * Row views carry address-based tags so batteryHandler can patch one row without rebinding the
 * list.
 */
package com.fb.antiloss.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.BleDevice;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.fb.antiloss.util.LocationHelper;
import com.fb.antiloss.util.Logger;
import com.fb.antiloss.util.PermissionDialog;
import com.fb.antiloss.util.AppUtil;
import com.fb.antiloss.view.CircularImage;
import com.fb.antiloss.view.SwipeListView;
import com.polonordadeste.valuatracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListFragment extends Fragment {

    private SwipeListView listView;
    /**
     * Reads the devices list directly, so any change to that list must be followed by a notify
     * call for the rows to catch up.
     */
    private DeviceListAdapter adapter = new DeviceListAdapter();
    /**
     * Static and keyed by device address: a true value keeps the 15-second resend loop in
     * warningHandler alive, and false lets it end after its next send.
     */
    public static Map<String, Boolean> warningStates = new HashMap<>();
    /**
     * These modes go both to showNotification and, cast to a byte, to BleService.sendAlertMode;
     * modeOne and modeThree give the out-of-range text, modeTwo the find-your-phone text.
     */
    private final int modeOne = 1, modeTwo = 2, modeThree = 3;

    private View rootView;
    private Button leftButton;
    private Button rightButton;
    private final String tag = DeviceListFragment.class.getSimpleName();
    private BleService bleService;
    private Vibrator vibrator;
    /**
     * Handles only what 101, queued by sendUpdateMessage from refreshDevice; getView also uses it
     * to post the delayed state reset after a failed connect.
     */
    private Handler batteryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:

                    Logger.debug(tag, "收到更新电量消息");
                    BleDevice device = (BleDevice) msg.obj;
                    int status = device.getConnectionState();
                    // Both tags must match the ones getView sets, namely the address followed by
                    // "devStatus" and by "battery".
                    String deviceStatusTag = device.getAddress() + "devStatus";
                    String tag = device.getAddress() + "battery";
                    // findViewWithTag returns null when the row for this address is not currently
                    // inflated; such a row is left alone, and getView shows the new values when it
                    // binds the row.
                    ImageView battery = (ImageView) rootView.findViewWithTag(tag);
                    if (battery == null) {
                        break;
                    }

                    // The level comes from DeviceDao rather than from the device object, so it
                    // shows whatever was last stored for this address.
                    int cBattery = DeviceDao.getBattery(device.getAddress());
                    updateBatteryIcon(battery, status, cBattery);


                    TextView statusText = (TextView) rootView.findViewWithTag(deviceStatusTag);
                    statusText.setText(device.getStatusText());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each message's what is the stored device id from getMessageId, so removeMessages with that
     * id cancels only that device's pending resend; arg1 holds the mode and obj the address.
     */
    private Handler warningHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            initBleService();
            if (bleService != null) {
                bleService.sendAlertMode((byte) msg.arg1, (String) msg.obj);
            }
            // Resend loop: a lost alert started at 0 s sends at once and queues a message for 15
            // s; this handler sends again at 15 s and queues 30 s, and so on until warningStates
            // turns false or the message is removed.
            if (warningStates.get(msg.obj)) {
                // A copy is needed because the Looper recycles the delivered message once
                // handleMessage returns.
                Message message = obtainMessage(msg.what);
                message.arg1 = msg.arg1;
                message.obj = msg.obj;
                sendMessageDelayed(message, 15000);
            }
        }
    };
    private ProgressDialog progressDialog;
    private AlertDialog permissionDialog;
    private Handler vibrateHandler = new Handler();
    /**
     * Vibrates for 250 ms once every 1000 ms until removeCallbacks is called; the alarms post it
     * with a 200 ms delay.
     */
    private Runnable vibrateTask = new Runnable() {
        @Override
        public void run() {
            vibrator.vibrate(250);
            vibrateHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Row positions in the adapter are indexes into this list; addDevice keeps at most one entry
     * per address.
     */
    private List<BleDevice> devices = new ArrayList<>();
    /**
     * One fixed id, so each new notification replaces the one before it.
     */
    private int notificationId = 110;
    /**
     * Set by onActivityResult before a requested disconnect and cleared by the next
     * updateDeviceState call with action 0.
     */
    private boolean pendingDisconnect = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device, container, false);
        initViews();
        initVibrator();
        return rootView;
    }

    private void initVibrator() {
        // Must run before vibrateTask is posted, since the task uses this field without a null
        // check.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The host activity must be a MainActivity; if getBleService returns null the field stays
     * null, which is why every caller checks it before use.
     */
    private void initBleService() {
        if (bleService == null) {
            bleService = ((MainActivity) getActivity()).getBleService();
        }
    }

    /**
     * Runs only on device models whose name contains one of the two prefixes; when the location
     * permission is missing, it either requests it or shows the explanation dialog, depending on
     * MainActivity's flag.
     */
    private void checkLocationService() {
        String model = Build.MODEL;
        Logger.debug(tag, "model:  " + model);
        if (model.contains("SM-G92") || model.contains("SM-G93")) {
            boolean locationPermitted = ((MainActivity) getActivity()).isLocationPermitted();
            if (LocationHelper.getInstance(getActivity()).hasLocationPermission()) {
                if (LocationHelper.getInstance(getActivity()).checkLocationEnabled()) {
                }
            } else {
                if (locationPermitted) {
                    LocationHelper.getInstance(getActivity()).requestLocationPermission();
                } else {
                    // The dialog is built once and shown again on later resumes instead of being
                    // recreated.
                    if (permissionDialog == null) {
                        permissionDialog = PermissionDialog.create(getActivity(), R.string.permission_location);
                        permissionDialog.show();
                    } else {
                        if (!permissionDialog.isShowing()) {
                            permissionDialog.show();
                        }
                    }

                }

            }

        }
    }

    private void initViews() {
        leftButton = (Button) rootView.findViewById(R.id.left_btn);
        rightButton = (Button) rootView.findViewById(R.id.right_btn);
        listView = (SwipeListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 on, a BLE scan needs the location permission, so it is asked first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!LocationHelper.getInstance(getActivity()).hasLocationPermission()) {
                        LocationHelper.getInstance(getActivity()).requestLocationPermission();
                    } else {
                        initBleService();
                        if (bleService != null) {
                            // Starts a scan; the cancel listener in showSearchingProgress stops it
                            // again with false.
                            bleService.scanDevices(true);
                        }
                    }
                }

            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal itself happens from a row's swiped-in right view, so this button only
                // shows the hint.
                Toast.makeText(getActivity(), getResources().getString(R.string.slide_delete), Toast.LENGTH_SHORT).show();
            }
        });

        // Tapping a row silences that device's phone alarm and stops its flashing background.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (devices.get(position).isLostAlert()) {
                    devices.get(position).setLostAlert(false);
                    Logger.info("NOVA", "stop------setOnItemClickListener--------------");
                    // Turning the flag off lets the already queued resend fire once more, after
                    // which it does not reschedule.
                    warningStates.put(devices.get(position).getAddress(), false);
                    vibrateHandler.removeCallbacks(vibrateTask);
                    AlarmSoundPlayer.getInstance(getActivity()).stop();
                }
                if (devices.get(position).isMatched()) {
                    devices.get(position).setMatched(false);
                    // Rebuilds the rows so the animated background is replaced by the plain one.
                    adapter.notifyDataSetInvalidated();
                }
            }
        });
    }

    private void updateBatteryIcon(ImageView battery, int status, int batteryIcon) {
        // The level shows only while connected.
        if (status == 1 || status == 3) {
            // The stored battery value is used directly as the drawable level, so the image
            // resource picks the icon per range.
            battery.setImageLevel(batteryIcon);
            battery.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space so the row layout does not shift.
            battery.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("ResourceAsColor")
    private void updateStatusText(TextView deviceStatus, BleDevice device) {
        // States 0, 2 and 4 get the disconnected colour and state 1 the connected one; state 3
        // keeps the colour the view already had.
        if (device.getConnectionState() == 2 || device.getConnectionState() == 0 || device.getConnectionState() == 4) {
            deviceStatus.setTextColor(getResources().getColor(R.color.disconnected_text));
        }
        if (device.getConnectionState() == 1) {
            deviceStatus.setTextColor(getResources().getColor(R.color.connected_text));
        }
        deviceStatus.setText(device.getStatusText());
    }

    /**
     * Queues the update on batteryHandler, which was created on the thread that built the
     * fragment, so the row is patched from that thread's queue.
     */
    private void sendUpdateMessage(BleDevice device, int msgId) {
        Message message = Message.obtain();
        message.what = msgId;
        message.obj = device;
        batteryHandler.sendMessage(message);
    }

    private void broadcastDeviceAction(String action, String address, String name) {
        Intent intent = new Intent(action);
        // Uses the same extra keys that the arrow click passes to DeviceInfoActivity.
        intent.putExtra("device_address", address);
        intent.putExtra("device_name", name);
        getActivity().sendBroadcast(intent);
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        getActivity().sendBroadcast(intent);
    }

    /**
     * 显示通知
     */
    private void showNotification(String deviceName, int state) {
        // Notifies only while the app is not in the foreground; in the foreground the list itself
        // shows the alert.
        if (!AppUtil.isAppInForeground(getActivity())) {
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(getActivity());
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification brings MainActivity up as a launcher entry.
            PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
            builder.setContentIntent(contentIntent);
            String content = "";
            // Any other state value leaves the text empty.
            if (state == modeOne || state == modeThree) {
                content = deviceName + " " + getResources().getString(R.string.device_out_rect);
            } else if (state == modeTwo) {
                content = deviceName + " " + getResources().getString(R.string.find_your_phone);
            }
            builder.setContentText(content);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle(getResources().getString(R.string.notify_warning));
            Notification notification = builder.build();
            // The notification goes away when tapped and uses the system default sound, vibration
            // and lights.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            manager.notify(notificationId, notification);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one the row arrow uses to open DeviceInfoActivity.
        if (requestCode == 1) {
            if (data == null) {
                return;
            }
            String address = data.getStringExtra("device_address");
            // Result code 1 means the device should be disconnected; pendingDisconnect makes
            // updateDeviceState treat the resulting disconnect as deliberate, with no alarm.
            if (resultCode != 1) {
                // Takes the stored record and carries over the connection state, matched flag and
                // alert flag from the list entry before replacing it, so edited details appear
                // without losing runtime state.
                BleDevice device = DeviceDao.getDevice(address);
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getAddress().equals(address)) {
                        device.setConnectionState(devices.get(i).getConnectionState());
                        device.setMatched(devices.get(i).isMatched());
                        device.setLostAlert(devices.get(i).isLostAlert());
                        devices.set(i, device);
                        adapter.notifyDataSetInvalidated();
                        break;
                    }
                }
            } else {
                pendingDisconnect = true;
                initBleService();
                if (bleService != null) {
                    bleService.disconnect(address);
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the device only if its address is not already listed; with [A, B], adding C appends it
     * at i = 1, while adding A breaks at i = 0.
     */
    public void addDevice(BleDevice device) {
        if (devices.size() != 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddress().equals(device.getAddress())) {
                    break;
                } else {
                    if (i == (devices.size() - 1)) {
                        devices.add(device);
                    }
                }
            }
        } else {
            devices.add(device);
        }

        // isAdded() guards the refresh, so updates that arrive while the fragment is detached
        // only change the data.
        if (isAdded()) {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * action becomes the new connection state; 1 clears the flashing and any phone alarm, and 0
     * runs the lost handling below.
     */
    public void updateDeviceState(String address, int action) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(address)) {
                devices.get(i).setConnectionState(action);
                if (action == 1) {
                    devices.get(i).setMatched(false);
                    if (devices.get(i).isLostAlert()) {

                        AlarmSoundPlayer.getInstance(getActivity()).stop();
                        vibrateHandler.removeCallbacks(vibrateTask);
                        devices.get(i).setLostAlert(false);
                    }
                } else if (action == 0) {
                    // Cancels any pending resend for this device, since it can no longer receive
                    // alerts.
                    warningHandler.removeMessages(getMessageId(address));
                    // A deliberate disconnect returns early, skipping the alarm, the broadcasts
                    // and the notification.
                    if (pendingDisconnect) {
                        devices.get(i).setConnectionState(0);
                        adapter.notifyDataSetInvalidated();
                        pendingDisconnect = false;
                        return;
                    }
                    boolean doNotDisturb = SettingsManager.getInstance(getActivity()).isDoNotDisturbEnabled();
                    boolean isOn = DeviceDao.isAntilossOn(address);
                    // With do-not-disturb on, only the flashing row and the lost broadcast are
                    // produced; otherwise sound and vibration start too, and both paths require
                    // the anti-loss switch for this address.
                    if (doNotDisturb) {

                        if (isOn) {
                            Logger.debug(tag, "免打扰, 设备断开,报警并重新连接!-----------");

                            devices.get(i).setMatched(true);
                            broadcastDeviceAction("com.calm.ble.action_dev_add_lost", devices.get(i).getAddress(),
                                    devices.get(i).getName());
                            // State 4 is what makes the operation button call removeDevice on its
                            // next tap.
                            devices.get(i).setConnectionState(4);
                        }
                    } else {
                        if (isOn) {
                            Logger.error(tag, "没有打开免打扰, 设备断开,报警并重新连接!");
                            devices.get(i).setLostAlert(true);
                            devices.get(i).setMatched(true);
                            int maxVolume = DeviceDao.getAntilossVolume(address);
                            int raw = DeviceDao.getAntilossRing(address);

                            vibrateHandler.postDelayed(vibrateTask, 200);
                            AlarmSoundPlayer.getInstance(getActivity()).play(raw, maxVolume, true);
                            broadcastDeviceAction("com.calm.ble.action_dev_add_lost", devices.get(i).getAddress(),
                                    devices.get(i).getName());
                            devices.get(i).setConnectionState(4);
                        }
                    }
                    // This broadcast and the notification happen whether or not the anti-loss
                    // switch or do-not-disturb is on.
                    broadcastDeviceAction("com.fb.ble.action.device_lost", devices.get(i).getAddress(),
                            devices.get(i).getName());
                    showNotification(devices.get(i).getName(), modeThree);
                    pendingDisconnect = false;
                }
                // Only the first entry with this address is updated.
                break;
            }
        }
        if (isAdded()) {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Handles a find-phone request from a device: it always tries to notify, then with
     * do-not-disturb only flashes the row, otherwise also rings with the stored find ring and
     * volume and vibrates, without checking the anti-loss switch.
     */
    public void startFindWarning(String address) {
        for (int j = 0; j < devices.size(); j++) {
            if (devices.get(j).getAddress().equals(address)) {
                showNotification(devices.get(j).getName(), modeTwo);
                boolean doNotDisturb = SettingsManager.getInstance(getActivity()).isDoNotDisturbEnabled();
                if (doNotDisturb) {
                    devices.get(j).setMatched(true);
                } else {
                    Logger.debug("walker", "111111111111111111");
                    devices.get(j).setLostAlert(true);
                    devices.get(j).setMatched(true);
                    int maxVolume = DeviceDao.getFindVolume(address);
                    int raw = DeviceDao.getFindRing(address);
                    AlarmSoundPlayer.getInstance(getActivity()).play(raw, maxVolume, true);
                    vibrateHandler.postDelayed(vibrateTask, 200);
                }

            }
        }

        if (isAdded()) {
            adapter.notifyDataSetInvalidated();
        }

    }

    /**
     * Raises a lost alarm for a still-connected device; with do-not-disturb on and the switch on
     * it only flashes, and without do-not-disturb it also rings, vibrates, alerts the device and
     * starts the resend loop.
     */
    public void startLostWarning(String address) {
        for (int j = 0; j < devices.size(); j++) {
            if (devices.get(j).getAddress().equals(address)) {
                showNotification(devices.get(j).getName(), modeOne);
                boolean doNotDisturb = SettingsManager.getInstance(getActivity()).isDoNotDisturbEnabled();
                boolean isOn = DeviceDao.isAntilossOn(address);
                if (doNotDisturb) {
                    if (isOn) {
                        devices.get(j).setMatched(true);
                    }
                } else {
                    if (isOn) {
                        devices.get(j).setLostAlert(true);
                        devices.get(j).setMatched(true);
                        int maxVolume = DeviceDao.getAntilossVolume(address);
                        int raw = DeviceDao.getAntilossRing(address);

                        vibrateHandler.postDelayed(vibrateTask, 200);
                        AlarmSoundPlayer.getInstance(getActivity()).play(raw, maxVolume, true);
                        // The stored light setting picks modeTwo, otherwise modeOne.
                        int mode = DeviceDao.isAntilossLightOn(address) ? modeTwo : modeOne;
                        warningStates.put(address, true);
                        Logger.info("NOVA", "DevicesFragment ---antilossWaring------- true:");
                        // The immediate send below covers time 0, so the first queued resend runs
                        // 15 seconds later.
                        Message msg = warningHandler.obtainMessage(getMessageId(address));
                        msg.arg1 = mode;
                        msg.obj = address;
                        warningHandler.sendMessageDelayed(msg, 15000);
                        initBleService();
                        if (bleService != null) {
                            bleService.sendAlertMode((byte) mode, address);
                        }
                        // State 3 makes the operation button's next tap send mode 0 and stop the
                        // loop.
                        devices.get(j).setConnectionState(3);
                    }
                }

            }
        }
        if (isAdded()) {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Cancels the resend loop, clears warningStates, marks the device connected and stops the
     * phone's sound and vibration of its alarm.
     */
    public void stopLostWarning(String address) {
        for (int j = 0; j < devices.size(); j++) {
            if (devices.get(j).getAddress().equals(address)) {
                if (devices.get(j).isLostAlert()) {
                    devices.get(j).setLostAlert(false);
                    vibrateHandler.removeCallbacks(vibrateTask);
                    AlarmSoundPlayer.getInstance(getActivity()).stop();
                }
                warningStates.put(address, false);
                devices.get(j).setConnectionState(1);
                warningHandler.removeMessages(getMessageId(address));
            }
        }
        if (isAdded()) {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Patches matching rows in place through batteryHandler instead of rebinding the whole list.
     */
    public void refreshDevice(String address) {
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (address.equals(devices.get(i).getAddress())) {
                    sendUpdateMessage(devices.get(i), 101);
                }
            }
        }
    }


    private int getMessageId(String address) {
        // Used as the message what for warningHandler, so resends for devices with different
        // stored ids are cancelled separately.
        return DeviceDao.getDeviceId(address);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt and the location check runs again on each resume.
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
        checkLocationService();
    }

    public void showSearchingProgress() {
        // Without this guard, getActivity could return null while the fragment is detached.
        if (!isAdded()) {
            return;
        }
        // One dialog is reused; cancelling it by back press stops the scan.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.searching));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    initBleService();
                    if (bleService != null) {
                        bleService.scanDevices(false);
                    }
                }
            });
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showRestartProgress() {
        // If a dialog already exists it is shown as it is, keeping its current message and cancel
        // listener.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.restatrbluetooth));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes the next show call build a fresh dialog with its own
            // message.
            progressDialog = null;
        }
    }

    public void dismissProgressIfAttached() {
        if (!isAdded()) {
            return;
        }
        // Same as dismissProgress, but it does nothing while the fragment is detached.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * getItem and getItemId both return the position; rows read the device from devices by index.
     */
    private class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so the listeners below always close over the
            // device and position bound this time.
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
            TextView tvDeviceName, tvStatus;
            View itemLeft;

            View itemRight;
            ImageView ivBattery, arrowIv;
            Button operationBtn;
            CircularImage iconIv;
            final BleDevice device;


            itemLeft = itemView.findViewById(R.id.dev_item_left);
            itemRight = itemView.findViewById(R.id.dev_item_right);
            iconIv = (CircularImage) itemView.findViewById(R.id.icon_img);
            tvDeviceName = (TextView) itemView.findViewById(R.id.device_name_tv);
            ivBattery = (ImageView) itemView.findViewById(R.id.iv_battery);
            tvStatus = (TextView) itemView.findViewById(R.id.device_status_tv);
            operationBtn = (Button) itemView.findViewById(R.id.operation_btn);
            arrowIv = (ImageView) itemView.findViewById(R.id.arrow_img);
            device = devices.get(position);
            // The status and battery tags are the ones batteryHandler looks up through
            // findViewWithTag.
            String deviceStatusTag = device.getAddress() + "devStatus";
            String deviceNameTag = device.getAddress() + "devName";
            String deviceIconTag = device.getAddress() + "devIcon";
            String arrowTag = device.getAddress() + "arrowImg";
            String tag = device.getAddress() + "battery";

            tvStatus.setTag(deviceStatusTag);
            tvDeviceName.setTag(deviceNameTag);
            iconIv.setTag(deviceIconTag);
            arrowIv.setTag(arrowTag);
            ivBattery.setTag(tag);
            tvDeviceName.setText(device.getName());
            updateStatusText(tvStatus, device);
            operationBtn.setText(device.getActionText());
            int flag = device.getConnectionState();
            int cBattery = DeviceDao.getBattery(device.getAddress());

            updateBatteryIcon(ivBattery, flag, cBattery);
            // The right view is sized from the SwipeListView so it exactly fills the swipe-in
            // area.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    listView.getRightViewWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = listView.getLeftMargin();
            itemRight.setLayoutParams(params);
            // Deleting a row asks the service to remove the device, ends its resend loop, stops a
            // running phone alarm, and broadcasts a restart action once the list is empty.
            itemRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    broadcastDeviceAction("com.fb.ble.action.action_lost_remove", device.getAddress(), device.getName());
                    listView.hideRightView((View) v.getParent(), listView.getRightViewWidth());
                    initBleService();
                    if (bleService != null) {
                        bleService.removeDevice(device.getAddress());
                    }
                    warningStates.put(device.getAddress(), false);
                    warningHandler.removeMessages(getMessageId(device.getAddress()));
                    if (device.isLostAlert()) {
                        vibrateHandler.removeCallbacks(vibrateTask);
                        AlarmSoundPlayer.getInstance(getActivity()).stop();
                    }
                    // The captured position stays valid because notifyDataSetChanged right after
                    // rebinds every row with fresh positions.
                    devices.remove(position);
                    if (devices.size() <= 0) {
                        broadcastAction("com.calm.ble.action_restart_ble1");
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // A matched device gets the animated warning background, started here, in place of the
            // plain cell background.
            if (device.isMatched()) {
                AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.waring_bg);
                itemLeft.setBackground(drawable);
                drawable.start();
            } else {
                itemLeft.setBackgroundResource(R.drawable.cell_back);
            }

            String iconPath = device.getIconPath();
            // Without a custom icon, state 1 shows the connected icon and any other state the
            // disconnected one; a custom icon loads from its file path as a file URI.
            if (TextUtils.isEmpty(iconPath)) {
                if (device.getConnectionState() == 1) {
                    iconIv.setImageResource(R.drawable.icon_device_connected);
                } else {
                    iconIv.setImageResource(R.drawable.icon_device_disconntcted);
                }
            } else {
                File imageFile = new File(iconPath);
                Uri uri = Uri.fromFile(imageFile);
                ImageLoader.getInstance().displayImage(uri.toString(), iconIv);
            }

            operationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State 0 shows state 2 at once; if connect returns false, a task posted on
                    // batteryHandler puts the row back to state 0 after one second.
                    if (device.getConnectionState() == 0) {
                        initBleService();
                        if (bleService != null) {
                            boolean flag = bleService.connect(device.getAddress());
                            device.setConnectionState(2);
                            updateStatusText(tvStatus, device);
                            if (!flag) {
                                batteryHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnectionState(0);
                                        updateStatusText(tvStatus, device);
                                    }
                                }, 1000);
                            }
                        }
                    } else if (device.getConnectionState() == 1) {
                        initBleService();
                        if (bleService != null) {
                            // State 1 sends an alert in the mode picked by the find-light setting,
                            // moves to state 3 and starts the 15-second resend loop.
                            boolean lightOn = DeviceDao.isFindLightOn(device.getAddress());
                            int mode = lightOn ? modeTwo : modeOne;

                            warningStates.put(device.getAddress(), true);
                            Logger.info("NOVA", "DevicesFragment --click -DEVICE_CONNECTED------- true:");
                            bleService.sendAlertMode((byte) mode, device.getAddress());

                            device.setConnectionState(3);
                            operationBtn.setText(device.getActionText());
                            Message msg = warningHandler.obtainMessage(getMessageId(device.getAddress()));
                            msg.arg1 = mode;
                            msg.obj = device.getAddress();
                            warningHandler.sendMessageDelayed(msg, 15000);

                        }
                    } else if (device.getConnectionState() == 3) {
                        // State 3 sends mode 0, ends the resend loop and returns to state 1.
                        initBleService();
                        if (bleService != null) {
                            warningStates.put(device.getAddress(), false);
                            Logger.info("NOVA", "DevicesFragment ---  DEVICE_WARING isWaring false-------:");
                            bleService.sendAlertMode((byte) 0, device.getAddress());
                            device.setConnectionState(1);
                            operationBtn.setText(device.getActionText());

                            warningHandler.removeMessages(getMessageId(device.getAddress()));
                        }
                    } else if (device.getConnectionState() == 4) {
                        // State 4 asks the service to remove the device and resets the row to
                        // state 0, but the entry stays in the list.
                        initBleService();
                        if (bleService != null) {
                            bleService.removeDevice(device.getAddress());
                            device.setConnectionState(0);
                            updateStatusText(tvStatus, device);
                            operationBtn.setText(device.getActionText());
                            broadcastDeviceAction("com.fb.ble.action.action_lost_remove", device.getAddress(), device.getName());
                        }
                    } else if (device.getConnectionState() == 2) {
                        // State 2 retries the connect exactly as state 0 does.
                        initBleService();
                        if (bleService != null) {
                            boolean flag = bleService.connect(device.getAddress());
                            device.setConnectionState(2);
                            updateStatusText(tvStatus, device);
                            if (!flag) {
                                batteryHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnectionState(0);
                                        updateStatusText(tvStatus, device);
                                    }
                                }, 1000);
                            }

                        }
                    }
                }
            });

            arrowIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
                    intent.putExtra("device_address", device.getAddress());
                    intent.putExtra("device_name", device.getName());
                    intent.putExtra("iconPath", device.getIconPath());
                    // Request code 1 routes the result back to onActivityResult.
                    startActivityForResult(intent, 1);
                }
            });
            // The details arrow responds only in states 1 and 3, the same states that show the
            // battery level.
            if (device.getConnectionState() == 1 || device.getConnectionState() == 3) {
                arrowIv.setClickable(true);
            } else {
                arrowIv.setClickable(false);
            }
            return itemView;
        }

    }
}
