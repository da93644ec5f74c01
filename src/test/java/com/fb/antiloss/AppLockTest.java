/*
 * Robolectric tests of the app lock. coldStartToLock stores a password and turns it on, then
 * reruns MyApplication's start so the app sees it. It drives the welcome screen into MainActivity
 * and checks that MainActivity opens PasswordConfirmActivity, tagged as coming from MainActivity,
 * without finishing itself. The tests type codes into the lock's four boxes and check what is
 * started, what is shown and what passwordRequired holds afterwards. The last test checks that a
 * password first set during a run brings no lock.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.ui.AppPwdActivity;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.PasswordConfirmActivity;
import com.fb.antiloss.ui.PasswordSettingActivity;
import com.fb.antiloss.ui.WelcomeActivity;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** The app lock: with a password on, a cold start shows the lock before the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Records the activities the app starts; tests read them one by one with
     * getNextStartedActivity.
     */
    private ShadowApplication app;
    /**
     * Kept so tests can pause and resume MainActivity after the lock closes.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = shadowOf(MyApplication.getInstance());
    }

    /** Cold start with the password on, up to the lock screen, which MainActivity opens as it resumes. */
    private PasswordConfirmActivity coldStartToLock() {
        SettingsManager.getInstance(MyApplication.getInstance()).setPassword("1234");
        SettingsManager.getInstance(MyApplication.getInstance()).setPwdState(1);
        // onCreate runs again after the settings are written, so the app reads the stored password
        // as it would on a cold start.
        MyApplication.getInstance().onCreate(); // the app starts with the password stored
        TestSupport.bindService();
        // Location permission, Bluetooth on and the BLE feature are set through Robolectric's
        // shadows before any activity starts.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(MyApplication.getInstance().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Advancing the main looper by 2000 ms lets the welcome screen's delayed start of
        // MainActivity run; that started intent is then used to build MainActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        main = Robolectric.buildActivity(MainActivity.class, app.getNextStartedActivity()).setup();
        TestSupport.idle();
        Intent lock = app.getNextStartedActivity();
        assertEquals(PasswordConfirmActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), lock.getStringExtra("activity_from"));
        assertFalse(main.get().isFinishing());
        return Robolectric.buildActivity(PasswordConfirmActivity.class, lock).setup().get();
    }

    /**
     * Fills the four single-digit boxes in order with the first four characters of code; the tests
     * below show the lock acting once all four are filled.
     */
    private static void type(Activity lock, String code) {
        int[] boxes = {R.id.pw_edit1, R.id.pw_edit2, R.id.pw_edit3, R.id.pw_edit4};
        for (int i = 0; i < 4; i++) {
            ((EditText) lock.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void rightCodeReturnsToMainAndLockShowsNoMoreThisRun() {
        PasswordConfirmActivity lock = coldStartToLock();
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        // The right code starts MainActivity again and clears passwordRequired, so pausing and
        // resuming MainActivity afterwards starts no second lock.
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertFalse(MyApplication.getInstance().passwordRequired);

        main.pause().resume();
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void wrongCodeShowsErrorAndStaysLocked() {
        PasswordConfirmActivity lock = coldStartToLock();
        // 1235 differs only in the last digit. A wrong code keeps the lock: the error text shows
        // and the last box is emptied for retyping, while passwordRequired stays set.
        type(lock, "1235");
        TextView alert = lock.findViewById(R.id.alert_tv);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(lock.getString(R.string.pwd_input_fail), alert.getText().toString());
        assertEquals("", ((EditText) lock.findViewById(R.id.pw_edit4)).getText().toString());
        assertFalse(lock.isFinishing());
        assertNull(app.getNextStartedActivity());
        assertTrue(MyApplication.getInstance().passwordRequired);

        // Typing all four boxes again with the right code still unlocks after a failure.
        type(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    /** A first password set in this run locks nothing until the next start. */
    @Test
    public void firstPasswordSetDoesNotLock() {
        // Unlike coldStartToLock, onCreate runs here with no stored password.
        MyApplication.getInstance().onCreate(); // the app starts with no password
        ActivityController<AppPwdActivity> pwd = Robolectric.buildActivity(AppPwdActivity.class).setup();
        View toggle = pwd.get().findViewById(R.id.switch_btn);
        // A down and an up at (5,5) with the same time act as a tap on the switch, which starts
        // PasswordSettingActivity.
        long t = SystemClock.uptimeMillis();
        toggle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // Pausing AppPwdActivity stands for the setting screen covering it; the later resume is
        // where a lock would have to start.
        pwd.pause();
        Activity set = Robolectric.buildActivity(PasswordSettingActivity.class, app.getNextStartedActivity()).setup().get();
        // The code is typed twice, once to enter it and once to confirm it, after which the
        // setting screen finishes.
        type(set, "1234");
        type(set, "1234");
        assertTrue(set.isFinishing());
        pwd.resume();
        // Nothing is started on resume, so the new password does not lock the current run.
        assertNull(app.getNextStartedActivity());
    }
}
