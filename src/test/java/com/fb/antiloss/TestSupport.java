package com.fb.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.database.DatabaseManager;
import com.fb.antiloss.ui.DeviceListFragment;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.fb.antiloss.util.AudioPlayer;
import com.fb.antiloss.util.LocationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper: clears the app's singletons (each test has a new Application and database) and
 * does the host's part of starting the app (the bound BleService, then MainActivity).
 * Never destroy MainActivity in a test: its onDestroy ends the process.
 */
public final class TestSupport {
    /**
     * Static helpers only.
     */
    private TestSupport() {
    }

    /**
     * Each listed class needs a static field named "instance"; one without it fails the test with
     * an AssertionError. Nulling it makes the next getInstance build afresh for the new
     * Application.
     */
    public static void reset() {
        for (Class<?> type : new Class<?>[] {SettingsManager.class, DatabaseManager.class,
                AlarmSoundPlayer.class, AudioPlayer.class, LocationHelper.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // A static list, so it outlives the Application and must be emptied by hand.
        DeviceListFragment.warningStates.clear();
        // The record folder is made once per test run; earlier tests' records are dropped.
        File[] records = new File(StoragePaths.recordPath).listFiles();
        // listFiles gives null when the folder does not exist; the loop guard covers that.
        for (int i = 0; records != null && i < records.length; i++) {
            records[i].delete();
        }
    }

    /** A phone with Bluetooth LE, switched on; creates BleService as Android would for bindService. */
    public static BleService bindService() {
        // Both are set before setupService, so the service starts on a phone that has Bluetooth LE
        // and has it switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService service = Robolectric.setupService(BleService.class);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), BleService.class);
        // Any later bindService for BleService receives this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BleService.class), service.onBind(bind));
        return service;
    }

    /** Opens MainActivity with its service bound, the app lock already passed. */
    public static MainActivity startMain() {
        // Skips the app lock, so MainActivity opens directly.
        MyApplication.getInstance().passwordRequired = false;
        bindService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the service connection and other posted work run before the caller looks at the
        // screen.
        idle();
        return main;
    }

    /** Reads a private field, e.g. MainActivity's bleService or deviceFragment. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class itself; a field declared in a
            // superclass is not found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Unchecked: a wrong T only fails later, with a ClassCastException where the caller
            // uses the value.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
