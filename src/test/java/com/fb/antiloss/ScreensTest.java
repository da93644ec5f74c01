/*
 * Smoke tests for the app's screens under Robolectric. Each test starts from cleared singletons
 * and one stored device, then builds activities through open, which checks that each one survives
 * its start-up and has the shared title bar. The tab test clicks MainActivity's tabs and reads its
 * private lastFragment to see which fragment is on screen. The ring test reads AlarmSoundPlayer's
 * private SoundPool so the shadow can report which raw resources were played.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.ui.*;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.fb.antiloss.view.WiperSwitch;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens with every resource it names; the five tabs show their fragments. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The stored device's key and also the device_address extra, so screens that look the device
     * up by address find the row setUp inserts.
     */
    private static final String TAG = "AA:BB:CC:DD:EE:FF";

    @Before
    public void setUp() {
        // Without the reset, singletons would keep the previous test's Application and database;
        // it must come before the insert so the device lands in this test's database.
        TestSupport.reset();
        DeviceDao.insertDevice(TAG, "Keys");
    }

    /**
     * Builds the activity through create, start, resume and visible. It fails, with the class name
     * as the message, if the screen finished itself during setup, so a screen that gives up on a
     * missing extra or resource fails here.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass fills in the component, so callers only supply the extras.
        intent.setClass(MyApplication.getInstance(), type);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        assertFalse(type.getName(), activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.top_title_bar));
        return activity;
    }

    /**
     * Extras the device screens read; the address matches the device setUp stored.
     */
    private static Intent device() {
        return new Intent().putExtra("device_address", TAG).putExtra("device_name", "Keys");
    }

    @Test
    public void eachTabOfMainShowsItsFragment() {
        // Granted before MainActivity starts, so the grants are in place whenever a tab checks
        // these permissions.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.startMain();
        // The two arrays are parallel: clicking tabs[i] must leave a fragment of kinds[i] on
        // screen.
        int[] tabs = {R.id.main_tab_device, R.id.main_tab_photograph, R.id.main_tab_location,
                R.id.main_tab_setting, R.id.main_tab_introduce};
        Class<?>[] kinds = {DeviceListFragment.class, PhotoFragment.class, MapFragment.class,
                SettingFragment.class, IntroduceFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Fragment transactions started by the click run on the main looper, so it is drained
            // before the fragment is checked.
            TestSupport.idle();
            // lastFragment is MainActivity's private record of the fragment it last showed, read
            // by reflection.
            Fragment shown = TestSupport.field(main, "lastFragment");
            assertTrue(kinds[i].isInstance(shown));
            // isVisible holds only for a fragment that is added, not hidden and has an attached
            // view.
            assertTrue(shown.isVisible());
            assertNotNull(shown.getView());
        }
    }

    @Test
    public void eachActivityOpens() {
        TextView version = open(AboutActivity.class, new Intent()).findViewById(R.id.version_tv);
        // The expected text is fixed here, so changing what AboutActivity shows in version_tv
        // means changing this assertion.
        assertEquals("1.0", version.getText().toString());
        open(AppPwdActivity.class, new Intent());
        open(DeviceInfoActivity.class, device().putExtra("iconPath", "/none.png"));
        open(DoubleClickSettingActivity.class, new Intent());
        open(FindActivity.class, device());
        // Opened once with a state of 1 and once with no state extra, so the screen must start in
        // both cases.
        open(MapResultActivity.class, new Intent().putExtra("state", 1));
        open(MapResultActivity.class, new Intent());
        open(MapSelectActivity.class, new Intent());
        open(PasswordSettingActivity.class, new Intent().putExtra("pwdState", 2));
        open(RecordViewActivity.class, new Intent());
        open(RingListViewActivity.class, device());

        // The arrays name real drawables.
        FaqActivity faq = open(FaqActivity.class, new Intent());
        // A null drawable means the FAQ image reference resolved to nothing.
        assertNotNull(((ImageView) faq.findViewById(R.id.iv_faq_1)).getDrawable());
        ListView guide = open(IntroduceActivity.class, new Intent()).findViewById(R.id.lv_introduction);
        // Rows exist only after layout, which setup ran; at least one child shows the introduction
        // list's adapter is not empty.
        assertTrue(guide.getChildCount() > 0);
        assertNotNull(((ImageView) guide.getChildAt(0).findViewById(R.id.iv_introduction_pic)).getDrawable());

        // The switch images give WiperSwitch a size to draw and to tap.
        WiperSwitch antilost = open(AntilostActivity.class, device()).findViewById(R.id.select_antilost_state);
        boolean before = antilost.isChecked();
        // A down then an up at (20, 20) in the switch's own coordinates form a tap, which should
        // flip the checked state.
        antilost.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        antilost.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        // A zero width would also put x = 20 outside the view, so size and flip are checked
        // together.
        assertTrue(antilost.getWidth() > 0 && antilost.isChecked() != before);
    }

    @Test
    public void ringRowsPlayTheirSounds() {
        ListView rings = open(RingListViewActivity.class, device()).findViewById(R.id.ring_listView);
        // AlarmSoundPlayer is a singleton, so this is the same pool the ring rows play through.
        SoundPool pool = TestSupport.field(AlarmSoundPlayer.getInstance(MyApplication.getInstance()), "soundPool");
        // The clicked view is null; position 0 and id 0 select the first ring.
        rings.performItemClick(null, 0, 0);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alarm));
        // Position 10 must play the whistle; bird is checked as not played, so each click plays
        // only its own row's sound.
        rings.performItemClick(null, 10, 10);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alarm_whistle));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.alarm_bird));
    }
}
