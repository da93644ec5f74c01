/*
 * Exercises the device tab with two fake tags, Keys at A and Bag at B, both queued in the shadow
 * scanner before MainActivity starts so the search in setUp lists them. discover fetches the GATT
 * the service opened from its private tags map, gives it Immediate Alert and Battery services and
 * reports the connection; readBattery then answers the level read, and touch synthesizes taps and
 * swipes on the SwipeListView. Settings screens are reached by clicking through DeviceInfoActivity
 * and building each next activity from the intent the previous one recorded. Sounds are checked
 * through AlarmSoundPlayer's private SoundPool and streamId.
 */
package com.fb.antiloss.ui;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static com.fb.antiloss.TestSupport.field;
import static com.fb.antiloss.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.fb.antiloss.TestSupport;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.fb.antiloss.view.SwipeListView;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/** The device tab as the app joins it: BleService on Robolectric's Bluetooth shadows plays two tags. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * The addresses share a prefix and differ in the last byte;
     * batteryReadWhileRowScrolledOffIsShownWhenBack adds 03 to 10 in the same pattern.
     */
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";
    Application app;
    MainActivity main;
    SwipeListView list;
    /**
     * Adapter from BluetoothManager; its shadow holds the scanner results and the enabled flag
     * checked after the last tag is removed.
     */
    BluetoothAdapter bt;
    /** The intent that opened the info screen, for handing its result back. */
    Intent info;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted before startMain, so the search and the photo screen find them in place.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        bt = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bt).setEnabled(true);
        // Queued before the search, so the single scan started in setUp reports both tags.
        shadowOf(bt.getBluetoothLeScanner()).addScanResult(tag(A, "Keys"));
        shadowOf(bt.getBluetoothLeScanner()).addScanResult(tag(B, "Bag"));
        main = TestSupport.startMain();
        View root = ((Fragment) field(main, "deviceFragment")).getView();
        list = root.findViewById(R.id.listView);
        // left_btn starts the search; idling lets both results reach the list.
        root.findViewById(R.id.left_btn).performClick();
        idle();
    }

    ScanResult tag(String address, String name) {
        BluetoothDevice device = bt.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // RSSI -50, no scan record, timestamp 0.
        return new ScanResult(device, null, -50, 0);
    }

    /** The row showing that name, null when none. */
    View row(String name) {
        // Pending list updates are run first. Only laid-out children are searched, so a row
        // scrolled out of view yields null.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.device_name_tv))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Connect button, then the tag answers: connected, services found, battery level read. */
    BluetoothGatt connect(String name, String address, int battery) {
        // The first tap on an unconnected row asks the service to connect.
        row(name).findViewById(R.id.operation_btn).performClick();
        BluetoothGatt gatt = discover(address);
        readBattery(gatt, battery);
        return gatt;
    }

    /** The tag accepts the connect and its services are found. */
    BluetoothGatt discover(String address) {
        // The connect was started by the service, so its BluetoothGatt is read from BleService's
        // private tags map, keyed by address, and that entry's gatt field.
        Map<String, Object> tags = field(field(main, "bleService"), "tags");
        BluetoothGatt gatt = field(tags.get(address), "gatt");
        // Service type 0 is SERVICE_TYPE_PRIMARY; the characteristics get no permissions.
        BluetoothGattService alert = new BluetoothGattService(uuid("1802"), 0);
        alert.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a06"), PROPERTY_WRITE_NO_RESPONSE, 0));
        BluetoothGattService power = new BluetoothGattService(uuid("180f"), 0);
        power.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a19"), PROPERTY_READ, 0));
        // Services are added before notifyConnection so the discovery that follows the connection
        // finds them.
        shadowOf(gatt).addDiscoverableService(alert);
        shadowOf(gatt).addDiscoverableService(power);
        shadowOf(gatt).notifyConnection(address);
        idle();
        idle();
        return gatt;
    }

    /** The tag answers the battery level read that follows. */
    void readBattery(BluetoothGatt gatt, int battery) {
        BluetoothGattCharacteristic level = gatt.getService(uuid("180f")).getCharacteristic(uuid("2a19"));
        level.setValue(new byte[] {(byte) battery});
        // Delivers the value as the tag's answer to the service's read.
        shadowOf(gatt).readIncomingCharacteristic(level);
        idle();
    }

    /** A finger on the list from x0 to x1 at the row's height. */
    void touch(View row, float x0, float x1) {
        // y is the row's vertical centre in list coordinates; a row at top 96 with height 64 is
        // touched at y 128.
        touch(list, row.getTop() + row.getHeight() / 2f, x0, x1);
    }

    static void touch(View view, float y, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Four evenly spaced MOVE events 10 ms apart; from x0 100 to x1 40 they land at 85, 70, 55
        // and 40. Equal x0 and x1 sends no moves, which makes a plain tap.
        for (int k = 1; k <= 4 && x0 != x1; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 4, y, 0));
        }
        // UP at 60 ms ends the gesture; the one-second idle lets work posted by the gesture run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
        idleFor(1);
    }

    /**
     * Advances the main looper's clock by whole seconds and runs every task that falls due.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The row's arrow opens the tag's info screen. */
    DeviceInfoActivity openInfo(String name) {
        row(name).findViewById(R.id.arrow_img).performClick();
        // The arrow starts the info screen for a result; its intent is kept in info so tests can
        // hand the result back with receiveResult.
        info = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceInfoActivity.class, info).setup().get();
    }

    /** Opens the settings screen that the info screen's entry starts. */
    <T extends android.app.Activity> ActivityController<T> open(android.app.Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        // Robolectric records started activities without starting them, so the next screen is
        // built from the intent the click recorded.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    ShadowSoundPool sound() {
        // The singleton's pool, so it records plays from MainActivity and every settings screen
        // alike.
        return shadowOf((android.media.SoundPool) field(AlarmSoundPlayer.getInstance(app), "soundPool"));
    }

    int streamId() {
        // Tests expect 0 while no alarm sound is running and a non-zero id while one plays.
        return field(AlarmSoundPlayer.getInstance(app), "streamId");
    }

    @Test
    public void searchListsBothTagsAndBatteryOnlyOfConnectedOne() {
        // Both scan results give a row; Bag stays unconnected.
        assertEquals(2, list.getCount());
        assertNotNull(row("Bag"));
        connect("Keys", A, 60);
        assertEquals(main.getString(R.string.connected), text(row("Keys"), R.id.device_status_tv));
        ImageView battery = row("Keys").findViewById(R.id.iv_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(60, battery.getDrawable().getLevel());
        // INVISIBLE rather than GONE, so the unconnected row keeps the icon's space.
        assertEquals(View.INVISIBLE, row("Bag").findViewById(R.id.iv_battery).getVisibility());
    }

    @Test
    public void ringButtonRingsTagAndStopsIt() {
        BluetoothGatt gatt = connect("Keys", A, 60);
        Button button = row("Keys").findViewById(R.id.operation_btn);
        // The second tap rings with level 2 and relabels the button to cancel; the third writes 0
        // and restores the label.
        button.performClick();
        idle();
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(main.getString(R.string.cancel_police), button.getText().toString());
        button.performClick();
        assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(main.getString(R.string.call_police), button.getText().toString());
    }

    @Test
    public void rowTapSilencesAlarm() {
        connect("Keys", A, 60);
        // Sends the find alarm for A straight to the app, without a button press.
        main.sendBroadcast(new Intent("com.fb.ble.action.find_waring").putExtra("device_address", A));
        idle();
        assertTrue(sound().wasResourcePlayed(R.raw.alarm));
        assertNotEquals(0, streamId());
        View left = row("Keys").findViewById(R.id.dev_item_left);
        // The row's left part animates while the alarm rings.
        assertTrue(left.getBackground() instanceof AnimationDrawable);
        // A tap at x 20, not a swipe, stops both the sound and the animation.
        touch(row("Keys"), 20, 20);
        assertEquals(0, streamId());
        assertFalse(row("Keys").findViewById(R.id.dev_item_left).getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void swipeOpensDeleteAndTapRemovesTag() {
        BluetoothGatt gatt = connect("Keys", A, 60);
        // getRightViewWidth is the width of the delete area a left swipe reveals.
        int w = list.getWidth(), right = list.getRightViewWidth();
        // A swipe of a third of that width snaps back to 0; a full-width swipe leaves the row open
        // at scrollX equal to right.
        touch(row("Bag"), w - 20, w - 20 - right / 3);
        assertEquals(0, row("Bag").getScrollX());
        touch(row("Bag"), w - 20, w - 20 - right);
        assertEquals(right, row("Bag").getScrollX());
        // Tapping another row closes the open one without deleting anything.
        touch(row("Keys"), 20, 20);
        assertEquals(0, row("Bag").getScrollX());
        assertEquals(2, list.getCount());
        touch(row("Bag"), w - 20, w - 20 - right);
        // A tap 10 px from the right edge lands on the revealed delete area and removes Bag.
        touch(row("Bag"), w - 10, w - 10);
        assertEquals(1, list.getCount());
        assertNull(row("Bag"));
        touch(row("Keys"), w - 20, w - 20 - right);
        touch(row("Keys"), w - 10, w - 10);
        assertEquals(0, list.getCount());
        // Removing the last tag closes its GATT and switches Bluetooth off.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(bt.isEnabled());
    }

    @Test
    public void batteryReadWhileRowScrolledOffIsShownWhenBack() {
        // Eight more tags, 03 to 10, make the list long enough that Keys leaves the screen at the
        // end.
        for (int i = 3; i <= 10; i++) {
            shadowOf(bt.getBluetoothLeScanner()).addScanResult(tag(String.format("00:11:22:33:44:%02d", i), "Tag" + i));
        }
        ((Fragment) field(main, "deviceFragment")).getView().findViewById(R.id.left_btn).performClick();
        row("Keys").findViewById(R.id.operation_btn).performClick();
        BluetoothGatt gatt = discover(A);
        // Scrolling to the last row drops Keys from the laid-out children, so the battery answer
        // arrives while its row view is gone.
        list.setSelection(list.getCount() - 1);
        assertNull(row("Keys"));
        readBattery(gatt, 60);
        list.setSelection(0);
        // After scrolling back the rebuilt row shows 60, so the level was kept with the device,
        // not only in the old view.
        assertEquals(60, ((ImageView) row("Keys").findViewById(R.id.iv_battery)).getDrawable().getLevel());
    }

    @Test
    public void deletedRingingTagIsNotRungWhenConnectedAgain() {
        connect("Keys", A, 60);
        row("Keys").findViewById(R.id.operation_btn).performClick(); // rings, resent every 15 s
        int w = list.getWidth(), right = list.getRightViewWidth();
        touch(row("Keys"), w - 20, w - 20 - right);
        // The tap on the revealed delete area removes Keys while its ring is active.
        touch(row("Keys"), w - 10, w - 10);
        assertNull(row("Keys"));
        ((Fragment) field(main, "deviceFragment")).getView().findViewById(R.id.left_btn).performClick();
        // A new search and connect give a fresh GATT; sixteen seconds cover one 15 s resend, yet
        // nothing is written to it.
        BluetoothGatt gatt = connect("Keys", A, 60);
        idleFor(16);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    int gatts() {
        // Counts connection attempts to both tags so far; the two initial connects make 2.
        return shadowOf(bt.getRemoteDevice(A)).getBluetoothGatts().size()
                + shadowOf(bt.getRemoteDevice(B)).getBluetoothGatts().size();
    }

    /** Two dropped tags: one rescan loop sees each once, and they are reconnected 3 s apart. */
    @Test
    public void droppedTagsRescannedOnceAndReconnectedInTurn() {
        BluetoothGatt keys = connect("Keys", A, 60), bag = connect("Bag", B, 60);
        shadowOf(keys).notifyDisconnection(A);
        shadowOf(bag).notifyDisconnection(B);
        // Within two seconds the rescan broadcasts device_timing_found once for each dropped tag.
        idleFor(2);
        int seen = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            seen += "com.fb.ble.action.device_timing_found".equals(i.getAction()) ? 1 : 0;
        }
        assertEquals(2, seen);
        idleFor(6); // the reconnect run, 6 s after the rescan
        // By eight seconds one tag has a new attempt, three in all; three seconds later the other
        // follows, four in all.
        assertEquals(3, gatts());
        idleFor(3);
        assertEquals(4, gatts());
    }

    @Test
    public void infoScreenRenamesOnlyWithNameAndSavesCameraPhoto() throws Exception {
        connect("Keys", A, 60);
        DeviceInfoActivity screen = openInfo("Keys");
        // Tapping the picture opens a popup offering album or camera.
        screen.findViewById(R.id.imageView).performClick();
        View popup = ((PopupWindow) field(screen, "photoPopup")).getContentView();
        popup.findViewById(R.id.album_tv).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The album choice picks from the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        popup.findViewById(R.id.camera_tv).performClick();
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // -1 is RESULT_OK, so the capture counts as taken and a crop request on the same file
        // follows.
        shadowOf(screen).receiveResult(camera.intent, -1, null);
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        File icon = new File(((android.net.Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The crop's output file is created here, so its result has an existing icon to save.
        assertTrue(icon.createNewFile());
        shadowOf(screen).receiveResult(crop.intent, -1, null);

        EditText name = screen.findViewById(R.id.name_edit);
        // Saving with an empty name shows a toast, keeps the screen open and leaves the stored
        // name unchanged.
        name.setText("");
        screen.findViewById(R.id.left_btn).performClick();
        assertEquals(main.getString(R.string.name_not_enpty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("Keys", DeviceDao.getDeviceName(A));
        name.setText("Wallet");
        // Back with a non-empty name saves it; once the result reaches MainActivity, the row reads
        // Wallet and the cropped icon path is stored.
        screen.onBackPressed();
        shadowOf(main).receiveResult(info, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertNotNull(row("Wallet"));
        assertEquals(icon.getPath(), DeviceDao.getDevice(A).getIconPath());
    }

    @Test
    public void infoScreenDisconnectDropsTagWithoutAlarm() {
        BluetoothGatt gatt = connect("Keys", A, 60);
        DeviceInfoActivity screen = openInfo("Keys");
        // The disconnect entry's result makes MainActivity close the GATT; the row reads
        // disconnected and no alarm sound starts.
        screen.findViewById(R.id.disconnected_rl).performClick();
        shadowOf(main).receiveResult(info, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(main.getString(R.string.disconnect), text(row("Keys"), R.id.device_status_tv));
        assertEquals(0, streamId());
    }

    @Test
    public void antilossSettingsSavedAndUsedByNextAlarm() {
        BluetoothGatt gatt = connect("Keys", A, 60);
        ActivityController<AntilostActivity> screen = open(openInfo("Keys"), R.id.antilost_rl, AntilostActivity.class);
        AntilostActivity antilost = screen.get();
        // Equal x values make a tap at (1, 1), enough to flip the light switch.
        touch(antilost.findViewById(R.id.open_ligth_state), 1, 1, 1);
        ((SeekBar) antilost.findViewById(R.id.adjust_volume_seekBar)).setProgress(8);
        SeekBar distance = antilost.findViewById(R.id.adjust_destance_seekBar);
        // setProgress does not call onStopTrackingTouch, so the test calls it to commit the
        // distance the way lifting a finger would.
        distance.setProgress(30);
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        RingListViewActivity ring = open(antilost, R.id.select_ring, RingListViewActivity.class).get();
        // Ring position 3 must be the cat sound checked below.
        shadowOf((ListView) ring.findViewById(R.id.ring_listView)).performItemClick(3);
        screen.pause();
        // Plays from choosing the ring are cleared, so only the alarm's playback is read.
        sound().clearPlayed();

        // At distance 30 even -50 counts as out of range: within three seconds cat plays at volume
        // 8 of 10, that is 0.8, looping without end (-1), and the light setting writes 1 to the
        // tag.
        shadowOf(gatt).setRssi(-50);
        idleFor(3);
        ShadowSoundPool.Playback alarm = sound().getResourcePlaybacks(R.raw.alarm_cat).get(0);
        assertEquals(0.8f, alarm.leftVolume, 0.001f);
        assertEquals(-1, alarm.loop);
        idle();
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void findSettingsUsedByRingButtonAndPhoneAlarm() {
        BluetoothGatt gatt = connect("Keys", A, 60);
        ActivityController<FindActivity> screen = open(openInfo("Keys"), R.id.find_rl, FindActivity.class);
        // A tap at (1, 1) flips the find screen's light switch.
        touch(screen.get().findViewById(R.id.select_light_state), 1, 1, 1);
        ((SeekBar) screen.get().findViewById(R.id.adjust_volume_seekBar)).setProgress(3);
        RingListViewActivity ring = open(screen.get(), R.id.select_ring, RingListViewActivity.class).get();
        // Ring position 5 must be the dog sound.
        shadowOf((ListView) ring.findViewById(R.id.ring_listView)).performItemClick(5);
        screen.pause();
        // With the light setting on, the ring tap writes 1 rather than the default 2.
        row("Keys").findViewById(R.id.operation_btn).performClick();
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        main.sendBroadcast(new Intent("com.fb.ble.action.find_waring").putExtra("device_address", A));
        idle();
        // The first dog playback came from choosing the ring; the second is the alarm, at volume 3
        // of 10, that is 0.3.
        assertEquals(0.3f, sound().getResourcePlaybacks(R.raw.alarm_dog).get(1).leftVolume, 0.001f);
    }

    @Test
    public void droppedTagOnlyFlashesUnderDoNotDisturbElseAlarmsAndNotifies() {
        BluetoothGatt keys = connect("Keys", A, 60), bag = connect("Bag", B, 60);
        // The shadow ActivityManager is given an empty process list before the drops.
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(new java.util.ArrayList<>());
        // Under do-not-disturb a drop shows reconnecting and the flashing row but starts no sound.
        SettingsManager.getInstance(app).setDoNotDisturbEnabled(true);
        shadowOf(keys).notifyDisconnection(A);
        idle();
        assertEquals(main.getString(R.string.reconnecting), text(row("Keys"), R.id.device_status_tv));
        assertTrue(row("Keys").findViewById(R.id.dev_item_left).getBackground() instanceof AnimationDrawable);
        assertEquals(0, streamId());
        // Tapping the reconnecting row gives up on it: status disconnect, and A leaves
        // MainActivity's lostDevices.
        row("Keys").findViewById(R.id.operation_btn).performClick();
        idle();
        assertEquals(main.getString(R.string.disconnect), text(row("Keys"), R.id.device_status_tv));
        assertFalse(((java.util.List<?>) field(main, "lostDevices")).contains(A));
        // With do-not-disturb off, Bag's drop plays the alarm and posts notification 110, whose
        // text is the tag's name followed by the out-of-range string.
        SettingsManager.getInstance(app).setDoNotDisturbEnabled(false);
        shadowOf(bag).notifyDisconnection(B);
        idle();
        assertTrue(sound().wasResourcePlayed(R.raw.alarm));
        assertNotEquals(0, streamId());
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110);
        assertEquals("Bag " + main.getString(R.string.device_out_rect), shadowOf(note).getContentText());
    }
}
