/*
 * Robolectric tests of stored settings, the record list and the answer to the location request.
 * The settings test writes every setting, the alarm distance through AntilostActivity's seek bar.
 * It then resets, so a new SettingsManager reads the values back from storage. The record test
 * makes files in StoragePaths.recordPath with set modification times and reads
 * RecordViewActivity's list order. The permission test denies location in MainActivity's request
 * and checks the flag and the dialog that follow.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.TimedEntry;
import com.fb.antiloss.ui.AntilostActivity;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.RecordViewActivity;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Settings kept across a new SettingsManager, records newest first, permission answers. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void settingsPersistAcrossNewManager() {
        MyApplication app = MyApplication.getInstance();
        SettingsManager settings = SettingsManager.getInstance(app);
        // These are the getters' defaults, read while nothing is stored.
        assertEquals(0, settings.getMapType());
        assertEquals(0, settings.getClickMode());
        assertFalse(settings.isDoNotDisturbEnabled());
        assertEquals("", settings.getPassword());
        assertEquals(0, settings.getPasswordState());

        // AntilostActivity is opened for a stored device, found by the device_address extra.
        DeviceDao.insertDevice("AA:BB:CC:DD:EE:FF", "Keys");
        Intent device = new Intent(app, AntilostActivity.class).putExtra("device_address", "AA:BB:CC:DD:EE:FF");
        SeekBar distance = Robolectric.buildActivity(AntilostActivity.class, device).setup().get()
                .findViewById(R.id.adjust_destance_seekBar);
        // Progress is the alarm distance less 10, so the default 70 shows as 60.
        assertEquals(70 - 10, distance.getProgress());
        distance.setProgress(distance.getMax());
        // The listener's onStopTrackingTouch is called by hand, as at the end of a drag. The
        // stored maximum reads back below as 100, so with the offset of 10 the bar's maximum is
        // 90.
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        settings.setMapType(1);
        settings.setClickMode(1);
        settings.setDoNotDisturbEnabled(true);
        settings.setPassword("4321");
        settings.setPwdState(1);

        // After reset a different SettingsManager comes back, as the inequality below shows, so
        // everything it returns was read from storage.
        TestSupport.reset();
        SettingsManager again = SettingsManager.getInstance(app);
        assertTrue(again != settings);
        assertEquals(100, again.getAlarmDistance());
        assertEquals(1, again.getMapType());
        assertEquals(1, again.getClickMode());
        assertTrue(again.isDoNotDisturbEnabled());
        assertEquals("4321", again.getPassword());
        assertEquals(1, again.getPasswordState());
    }

    @Test
    public void recordsListNewestFirst() {
        // Storage is marked mounted before the record folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(StoragePaths.recordPath);
        dir.mkdirs();
        long now = 1_700_000_000_000L;
        String[] names = {"old.amr", "newest.amr", "middle.amr", "note.txt"};
        // Old is the base time, middle is 100 s later and newest 300 s later; note.txt is later
        // still at 900 s.
        long[] times = {now, now + 300_000, now + 100_000, now + 900_000};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            try {
                file.createNewFile();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            file.setLastModified(times[i]);
        }
        RecordViewActivity records = Robolectric.buildActivity(RecordViewActivity.class).setup().get();
        ListAdapter list = ((android.widget.ListView) records.findViewById(R.id.list)).getAdapter();
        // Three entries: note.txt is left out although it is the newest file, and the rest are
        // sorted by modification time, latest first.
        assertEquals(3, list.getCount());
        assertEquals("newest.amr", ((TimedEntry) list.getItem(0)).getLabel());
        assertEquals("middle.amr", ((TimedEntry) list.getItem(1)).getLabel());
        assertEquals("old.amr", ((TimedEntry) list.getItem(2)).getLabel());
    }

    @Test
    public void locationPermissionAskedWithCodeOneAndAnswerReachesMain() {
        // Starting MainActivity asks for location with request code 1.
        MainActivity main = TestSupport.startMain();
        ShadowActivity shadow = shadowOf(main);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        // Robolectric sends the permission request as an activity for result, so answering it with
        // a denied result reaches MainActivity's permission handling.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_DENIED}));
        // After the denial the location flag is off and a dialog is showing.
        assertFalse(main.isLocationPermitted());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
