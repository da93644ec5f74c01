/*
 * Drives BleService end to end against Robolectric's Bluetooth shadows, with MainActivity running
 * and the service bound. setUp registers a GATT interceptor, so every connection to the fake tag
 * can discover the same three services. Tests act through the UI as a user would, searching with
 * the title bar's left button and connecting or ringing with the first row's button. They then
 * play the tag by notifying connection, disconnection, RSSI or button changes, and advance the
 * main looper so the service's delayed work runs. Results are read from the broadcasts sent,
 * DeviceDao, private fields reached by reflection and the bytes written to the shadow GATT.
 */
package com.fb.antiloss.ble;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.TestSupport;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.BleDevice;
import com.fb.antiloss.ui.DeviceListFragment;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** BleService's jobs, with Robolectric's Bluetooth shadows playing the tag and MainActivity running. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * The only tag in these tests; every connection notification and GATT lookup uses it.
     */
    private static final String ADDR = "AA:BB:CC:DD:EE:01";
    private MainActivity main;
    private BluetoothDevice tag;
    /**
     * Kept so press can set its value and pass it to the GATT callback as the changed
     * characteristic.
     */
    private BluetoothGattCharacteristic button;

    @Before
    public void setUp() {
        TestSupport.reset();
        DeviceListFragment.warningStates.clear();
        // Scanning for BLE devices on Android requires location permission, so it is granted
        // before MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = TestSupport.startMain();
        // The scan result carries this very instance, so the name and interceptor set on its
        // shadow are what the service sees.
        tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        shadowOf(tag).setName("iTag");
        // The tag's GATT table: Immediate Alert, Battery 57%, the button's notify characteristic.
        BluetoothGattCharacteristic alert = new BluetoothGattCharacteristic(uuid("2a06"), PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(uuid("2a19"), PROPERTY_READ, PERMISSION_READ);
        // 57 is the level the tests later expect in the database and as the row icon's level.
        battery.setValue(new byte[] {57});
        button = new BluetoothGattCharacteristic(uuid("ffe1"), PROPERTY_NOTIFY, PERMISSION_READ);
        // 2902 is the standard client configuration descriptor that a client writes to turn
        // notifications on for the button characteristic.
        button.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService[] services = {service("1802", alert), service("180f", battery), service("ffe0", button)};
        // Runs for each new GATT connection to the tag, reconnects included, so every
        // BluetoothGatt offers the same services.
        shadowOf(tag).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService s : services) {
                shadowOf(gatt).addDiscoverableService(s);
            }
        });
    }

    private static UUID uuid(String id) {
        // Places a 16-bit id on the Bluetooth base UUID; for example 2a19 becomes
        // 00002a19-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattService service(String id, BluetoothGattCharacteristic c) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(c);
        return s;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, which is
     * how the service's scan stop, rescans and reconnects fire.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void search() {
        // The shadow scanner reports this result to the next scan: RSSI -50, no scan record,
        // timestamp 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(tag, null, -50, 0));
        // left_btn is the title bar button that starts a search on the device tab.
        main.findViewById(R.id.left_btn).performClick();
        idleFor(100);
    }

    private View row(int id) {
        ListView list = main.findViewById(R.id.listView);
        // Only the first row is read, because these tests list a single tag.
        return list.getChildAt(0).findViewById(id);
    }

    private List<BleDevice> devices() {
        // devices is the device fragment's private list of BleDevice, reached through two
        // reflective reads.
        return TestSupport.field(TestSupport.field(main, "deviceFragment"), "devices");
    }

    /** Searches, taps connect on the row and lets the tag accept: services found, battery read. */
    private ShadowBluetoothGatt connect() {
        search();
        // The first tap on a listed tag connects; later taps ring or silence it.
        row(R.id.operation_btn).performClick();
        ShadowBluetoothGatt gatt = gatt(0);
        // notifyConnection reports the connection, after which discovery returns the interceptor's
        // services and the battery read answers 57.
        gatt.notifyConnection(ADDR);
        idleFor(100);
        return gatt;
    }

    private ShadowBluetoothGatt gatt(int i) {
        // Index i is the i-th connection attempt to the tag; each reconnect adds one
        // BluetoothGatt.
        return shadowOf(shadowOf(tag).getBluetoothGatts().get(i));
    }

    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Actions are matched under the com.fb.ble.action. prefix, so callers pass only the
            // suffix.
            if (("com.fb.ble.action." + action).equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void searchFindsTagAndAddsRow() {
        search();
        assertTrue(DeviceDao.hasDevice(ADDR));
        // One search sends exactly one scanning broadcast.
        assertEquals(1, broadcasts("device_scanning"));
        assertEquals("iTag", ((TextView) row(R.id.device_name_tv)).getText().toString());
        // Ten seconds on, the scan has ended: one stop broadcast and no active scan left on the
        // scanner.
        idleFor(10000);
        assertEquals(1, broadcasts("device_stop_scan"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectStoresAndShowsBattery() {
        connect();
        // connect leaves the state at 1, the same value expected again after the reconnect in
        // dropRaisesLostAlarmAndRescanReconnects.
        assertEquals(1, devices().get(0).getConnectionState());
        assertEquals(57, DeviceDao.getBattery(ADDR));
        ImageView icon = (ImageView) row(R.id.iv_battery);
        // The percentage is used as the drawable level, so 57 read from the tag shows as level 57.
        assertEquals(57, icon.getDrawable().getLevel());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void ringWritesLevelTwoThenZero() {
        ShadowBluetoothGatt gatt = connect();
        // The second tap on a connected row rings with alert level 2 on Immediate Alert; the third
        // tap writes 0 to stop it.
        row(R.id.operation_btn).performClick();
        idleFor(100);
        assertArrayEquals(new byte[] {2}, gatt.getLatestWrittenBytes());
        row(R.id.operation_btn).performClick();
        idleFor(100);
        assertArrayEquals(new byte[] {0}, gatt.getLatestWrittenBytes());
    }

    @Test
    public void dropRaisesLostAlarmAndRescanReconnects() {
        // The tag drops right after connecting; the state becomes 4 and the lost alert is raised.
        connect().notifyDisconnection(ADDR);
        idleFor(100);
        assertEquals(4, devices().get(0).getConnectionState());
        assertTrue(devices().get(0).isLostAlert());
        // Within eight seconds the rescan has found the tag once and made a second connection
        // attempt; accepting it brings the state back to 1.
        idleFor(8000);
        assertEquals(1, broadcasts("device_timing_found"));
        assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
        gatt(1).notifyConnection(ADDR);
        idleFor(100);
        assertEquals(1, devices().get(0).getConnectionState());
    }

    @Test
    public void buttonPressesActByClickMode() {
        ShadowBluetoothGatt gatt = connect();
        // This tap rings the tag; the single press that follows is broadcast as a single click and
        // the state stays 1.
        row(R.id.operation_btn).performClick();
        press(gatt, 1);
        assertEquals(1, broadcasts("device_single_click"));
        assertEquals(1, devices().get(0).getConnectionState());
        // In the default click mode a double press broadcasts find_waring and raises the lost
        // alert.
        press(gatt, 2);
        assertEquals(1, broadcasts("find_waring"));
        assertTrue(devices().get(0).isLostAlert());
        // Click mode 1 turns double presses into recording toggles: the first starts a recorder
        // writing an .amr file in the record folder, the next stops it and clears the field.
        SettingsManager.getInstance(main).setClickMode(1);
        press(gatt, 2);
        MediaRecorder recorder = TestSupport.field(service(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertTrue(shadowOf(recorder).getOutputPath().startsWith(StoragePaths.recordPath));
        assertTrue(shadowOf(recorder).getOutputPath().endsWith(".amr"));
        press(gatt, 2);
        assertNull(TestSupport.field(service(), "recorder"));
        // The fifth press starts a recording again and the audio_record_change broadcast stops it;
        // find_waring stays at one, so no double press in mode 1 raised the alarm.
        press(gatt, 2);
        main.sendBroadcast(new Intent("com.fb.ble.action.audio_record_change"));
        idleFor(100);
        assertNull(TestSupport.field(service(), "recorder"));
        assertEquals(1, broadcasts("find_waring"));
    }

    private BleService service() {
        return TestSupport.field(main, "bleService");
    }

    /** The tag notifies its button characteristic: 1 a single press, 2 a double press. */
    private void press(ShadowBluetoothGatt gatt, int key) {
        // The value is set on the characteristic as well, so code reading getValue sees the same
        // byte as the callback argument.
        byte[] value = {(byte) key};
        button.setValue(value);
        // Calls the service's callback on the first connection directly, as the stack does for a
        // notification.
        gatt.getGattCallback().onCharacteristicChanged(shadowOf(tag).getBluetoothGatts().get(0), button, value);
        idleFor(100);
    }

    /** The phone's GPS has a fix, and the address lookup runs at once. */
    private void gpsFix() {
        // Async tasks run inline, so the address lookup finishes before the records are checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(9.25);
        // Stored as the GPS provider's last known location, so the app can read a fix without
        // waiting for an update.
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation("gps", fix);
    }

    @Test
    public void firstDropAfterStartSavesLostRecord() {
        gpsFix();
        connect().notifyDisconnection(ADDR);
        idleFor(100);
        // The first drop after start saves exactly one lost record.
        assertEquals(1, DeviceDao.getLostRecords().size());
    }

    @Test
    public void pressEndsOutOfRangeAlarm() {
        ShadowBluetoothGatt gatt = connect();
        // An RSSI of -90 held for nine seconds is enough to raise the out-of-range alert under the
        // default distance setting.
        gatt.setRssi(-90);
        idleFor(9000);
        assertTrue(devices().get(0).isLostAlert());
        // A single press then ends the alarm: the alert is cleared and AlarmSoundPlayer's streamId
        // is back to 0.
        press(gatt, 1);
        assertFalse(devices().get(0).isLostAlert());
        assertEquals(0, (int) TestSupport.field(AlarmSoundPlayer.getInstance(main), "streamId"));
    }

    @Test
    public void pressAfterRingStoppedSavesPlace() {
        gpsFix();
        ShadowBluetoothGatt gatt = connect();
        // Ring, then two single presses: the first stops the ring and saves nothing, the second
        // saves one location record from the GPS fix.
        row(R.id.operation_btn).performClick();
        press(gatt, 1);
        assertTrue(DeviceDao.getLocationRecords().isEmpty());
        press(gatt, 1);
        assertEquals(1, DeviceDao.getLocationRecords().size());
    }

    @Test
    public void rssiBelowDistanceWarnsOncePerCrossing() {
        ShadowBluetoothGatt gatt = connect();
        // One warning at -90. After the distance is set to 95 and the change broadcast sent, three
        // more seconds at -90 add none, and -99 crosses again for a second warning.
        gatt.setRssi(-90);
        idleFor(9000);
        assertEquals(1, broadcasts("antiloss_waring"));
        SettingsManager.getInstance(main).setAlarmDistance(95);
        main.sendBroadcast(new Intent("con.calm.ble.action_alarm_dis_change"));
        idleFor(3000);
        gatt.setRssi(-99);
        idleFor(3000);
        assertEquals(2, broadcasts("antiloss_waring"));
    }

    @Test
    public void failedAttemptAndRemovalCloseQuietly() {
        search();
        row(R.id.operation_btn).performClick();
        // Status 8 with a disconnected state arrives before any connection; the attempt's GATT
        // must be closed without a disconnected broadcast.
        shadowOf(tag).simulateGattConnectionChange(8, BluetoothGatt.STATE_DISCONNECTED);
        idleFor(100);
        assertTrue(gatt(0).isClosed());
        assertEquals(0, broadcasts("device_disconnected"));
        // The first call starts a new attempt and returns true; the second, with that attempt
        // still open, returns false.
        assertTrue(service().reconnectDevice(ADDR));
        assertFalse(service().reconnectDevice(ADDR));
        gatt(1).notifyConnection(ADDR);
        idleFor(100);
        // Removing a connected tag closes its GATT and also sends no disconnected broadcast.
        service().removeDevice(ADDR);
        idleFor(100);
        assertTrue(gatt(1).isClosed());
        assertEquals(0, broadcasts("device_disconnected"));
    }

    @Test
    public void gattError133RestartsBluetoothAndReconnects() {
        ShadowBluetoothGatt gatt = connect();
        // Status 133 on a live connection closes the GATT and switches the adapter off; it is on
        // again by 2.5 s, and two seconds later a second connection attempt exists.
        shadowOf(tag).simulateGattConnectionChange(133, BluetoothGatt.STATE_DISCONNECTED);
        idleFor(100);
        assertTrue(gatt.isClosed());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        idleFor(2500);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        idleFor(2000);
        assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
    }
}
