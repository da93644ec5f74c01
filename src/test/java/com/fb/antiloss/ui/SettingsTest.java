/*
 * Robolectric tests for the settings tab and the screens it opens, each starting from setUp, which
 * grants location, starts MainActivity and switches to the settings tab. Started activities are
 * taken from the application shadow by open, which checks the target class and builds that
 * activity from the real intent, so the extras reach it. touch replays down, move and up events
 * for taps and swipes; type fills the four one-digit code boxes; lockIcon sends main through pause
 * and resume and reads the drawable behind its lock view. The tests cover the password,
 * do-not-disturb against the lost alarm, the record list, map and double-press choices, version
 * and feedback, the FAQ and the guide.
 */
package com.fb.antiloss.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.TestSupport;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.constant.StoragePaths;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.util.AlarmSoundPlayer;
import com.fb.antiloss.util.AudioPlayer;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Settings tab: app password, do-not-disturb, audio records, map and double-press choices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private SettingsManager settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = TestSupport.startMain();
        settings = SettingsManager.getInstance(main);
        main.findViewById(R.id.main_tab_setting).performClick();
        TestSupport.idle();
    }

    /**
     * getNextStartedActivity removes and returns the oldest started intent not read yet, so each
     * call moves on to the next screen.
     */
    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views are ready when
        // the test looks them up.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A finger down at xs[0], moved through the middle xs, up at the last; at height y. */
    private static void touch(View view, float y, float... xs) {
        // Every event shares one time for both down time and event time.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first x gives DOWN and the last gives UP, with MOVE for any in between. tap
            // passes 5, 5, 5, which gives DOWN, MOVE, UP at (5, 5); two xs give no MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs[i], y, 0));
        }
        TestSupport.idle();
    }

    private static void tap(View view) {
        touch(view, 5, 5, 5);
    }

    private static void type(Activity a, String code) {
        // Puts one digit in each box; the code must have at least 4 characters or substring
        // throws.
        int[] ids = {R.id.pw_edit1, R.id.pw_edit2, R.id.pw_edit3, R.id.pw_edit4};
        for (int i = 0; i < 4; i++) {
            ((EditText) a.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
    }

    /** MainActivity comes back to the front; returns its lock icon's drawable id. */
    private int lockIcon() {
        // Pausing and resuming main makes it show the lock state as it is after returning from
        // another screen.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        TestSupport.idle();
        // getCreatedFromResId gives the drawable resource id, which the test compares with
        // R.drawable.lock or R.drawable.unlock.
        return shadowOf(main.findViewById(R.id.pw_status_tv).getBackground()).getCreatedFromResId();
    }

    private static boolean alertShown(Activity a) {
        return a.findViewById(R.id.alert_tv).getVisibility() == View.VISIBLE;
    }

    /** Sets a code (a mismatch shows the error), changes it (a wrong old code is refused), turns it off. */
    @Test
    public void passwordSetChangedAndTurnedOff() {
        main.findViewById(R.id.rl_set_password).performClick();
        ActivityController<AppPwdActivity> pwd = open(AppPwdActivity.class);
        AppPwdActivity screen = pwd.get();
        // With no password set, the change row is not clickable.
        assertFalse(screen.findViewById(R.id.change_pwd_tv).isClickable());

        // Turning the switch on opens PasswordSettingActivity; pausing the password screen stands
        // in for it going behind the new one.
        tap(screen.findViewById(R.id.switch_btn));
        pwd.pause();
        Activity set = open(PasswordSettingActivity.class).get();
        // 1234 is entered, then 1235 as a confirmation that does not match: the alert shows and no
        // password is stored. 1234 again matches the first entry, so the screen saves it and
        // finishes.
        type(set, "1234");
        type(set, "1235");
        assertTrue(alertShown(set));
        assertEquals("", settings.getPassword());
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals("1234", settings.getPassword());
        // State 1 goes with a set password; it becomes 0 once the password is turned off below.
        assertEquals(1, settings.getPasswordState());
        assertEquals(R.drawable.lock, lockIcon());
        pwd.resume();
        assertEquals(screen.getString(R.string.close_psw),
                ((TextView) screen.findViewById(R.id.open_pwd_tv)).getText().toString());

        screen.findViewById(R.id.change_pwd_tv).performClick();
        pwd.pause();
        Activity change = open(PasswordSettingActivity.class).get();
        // The wrong old code 0000 shows the alert; then the right old code 1234 and the new code
        // 5678, entered twice, are accepted.
        type(change, "0000");
        assertTrue(alertShown(change));
        type(change, "1234");
        type(change, "5678");
        type(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals("5678", settings.getPassword());
        pwd.resume();

        tap(screen.findViewById(R.id.switch_btn));
        pwd.pause();
        Activity off = open(PasswordSettingActivity.class).get();
        // After the change, the old code 1234 no longer turns the password off, so the state stays
        // 1; 5678 turns it off.
        type(off, "1234");
        assertEquals(1, settings.getPasswordState());
        type(off, "5678");
        assertTrue(off.isFinishing());
        assertEquals(0, settings.getPasswordState());
        assertEquals(R.drawable.unlock, lockIcon());
    }

    /** Do-not-disturb (asked with its dialog) silences the next lost alarm; turned off, it sounds. */
    @Test
    public void doNotDisturbSilencesLostAlarm() {
        String tag = "AA:BB:CC:DD:EE:01";
        // The tag is stored and reported found, so the later disconnects come from a known,
        // connected tag.
        DeviceDao.insertDevice(tag, "Keys");
        Intent found = new Intent("com.fb.ble.action.device_found").putExtra("device_address", tag);
        main.sendBroadcast(found.putExtra("device_name", "Keys"));
        // The same disconnect intent is sent twice, once with do-not-disturb on and once with it
        // off.
        Intent lost = new Intent("com.fb.ble.action.device_disconnected").putExtra("device_address", tag);
        View dnd = main.findViewById(R.id.switch_btn);

        tap(dnd);
        // The dialog's negative button leaves do-not-disturb off; a second tap and the positive
        // button turn it on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(settings.isDoNotDisturbEnabled());
        tap(dnd);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(settings.isDoNotDisturbEnabled());

        main.sendBroadcast(lost);
        TestSupport.idle();
        // The alarm's SoundPool is read from AlarmSoundPlayer, and the check is whether
        // R.raw.alarm was played.
        Object pool = TestSupport.field(AlarmSoundPlayer.getInstance(main), "soundPool");
        assertFalse(shadowOf((android.media.SoundPool) pool).wasResourcePlayed(R.raw.alarm));

        // Turning it off shows no dialog here; the setting changes at once.
        tap(dnd);
        assertFalse(settings.isDoNotDisturbEnabled());
        main.sendBroadcast(lost);
        TestSupport.idle();
        assertTrue(shadowOf((android.media.SoundPool) pool).wasResourcePlayed(R.raw.alarm));
    }

    /** The .amr files of the record folder are listed newest first; a tap plays one, delete removes it. */
    @Test
    public void recordsListedNewestFirstPlayedAndDeleted() throws Exception {
        // External storage is reported as mounted, and the record folder is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(StoragePaths.recordPath).mkdirs();
        File older = new File(StoragePaths.recordPath, "older.amr");
        File newer = new File(StoragePaths.recordPath, "newer.amr");
        older.createNewFile();
        newer.createNewFile();
        // note.txt is not an .amr file, so the list counts only 2 entries.
        new File(StoragePaths.recordPath, "note.txt").createNewFile();
        // newer gets the larger modification time, so it is listed first.
        older.setLastModified(1600000000000L);
        newer.setLastModified(1700000000000L);
        // Media info (1000 ms) is given only for older, the one file that is played; newer is
        // deleted first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        main.findViewById(R.id.rl_record_list).performClick();
        Activity records = open(RecordViewActivity.class).get();
        ListView list = records.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("newer.amr",
                ((TextView) list.getChildAt(0).findViewById(R.id.record_name_tv)).getText().toString());

        View row = list.getChildAt(0);
        // y is the vertical middle of row 0, so every touch lands on that row.
        float w = list.getWidth(), y = row.getTop() + row.getHeight() / 2f;
        // A leftward swipe from the right edge to w-300 on the first row, then a tap near the
        // right edge, deletes newer.amr from disk and from the list.
        touch(list, y, w - 5, w - 50, w - 300, w - 300);
        touch(list, y, w - 5, w - 5);
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getCount());

        // Row 0 is now older.amr; a tap at x = 20 plays it through AudioPlayer.
        touch(list, y, 20, 20);
        MediaPlayer player = TestSupport.field(AudioPlayer.getInstance(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(older.getAbsolutePath()), shadowOf(player).getDataSource());
    }

    /** Map type and double-press choices are saved; the double-press screen needs record permission (code 4). */
    @Test
    public void mapTypeAndDoublePressSaved() {
        main.findViewById(R.id.rl_map_switch).performClick();
        // layout2 on the map selection screen stores map type 1.
        open(MapSelectActivity.class).get().findViewById(R.id.layout2).performClick();
        assertEquals(1, settings.getMapType());

        main.findViewById(R.id.rl_double_click_setting).performClick();
        // Without RECORD_AUDIO, the row starts the permission screen with code 4 instead of the
        // settings screen; nextIntent takes that intent.
        assertNotNull(nextIntent()); // the platform's permission screen
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the same row opens DoubleClickSettingActivity.
        main.findViewById(R.id.rl_double_click_setting).performClick();
        DoubleClickSettingActivity click = open(DoubleClickSettingActivity.class).get();
        click.findViewById(R.id.layout2).performClick();
        // layout2 stores click mode 1 and layout1 stores 0; a change also broadcasts
        // audio_record_change.
        assertEquals(1, settings.getClickMode());
        click.findViewById(R.id.layout1).performClick();
        assertEquals(0, settings.getClickMode());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.fb.ble.action.audio_record_change".equals(i.getAction())));
    }

    /** Version row, about screen and feedback mail carry the app's version; no mail app is told. */
    @Test
    public void versionAboutAndFeedback() {
        // The same version name "1.0" appears in the row, on the about screen and in the mail
        // text.
        assertEquals("1.0", ((TextView) main.findViewById(R.id.version_tv)).getText().toString());
        main.findViewById(R.id.rl_about).performClick();
        Activity about = open(AboutActivity.class).get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        main.findViewById(R.id.rl_feedback).performClick();
        Intent mail = nextIntent();
        // Feedback is a SENDTO intent with a mailto address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
        // With checkActivities on, starting an intent that no activity can handle throws; the app
        // then shows the no_mail_app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone with no mail app
        main.findViewById(R.id.rl_feedback).performClick();
        assertEquals(main.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast());
    }

    /** The FAQ row opens the FAQ screen with its picture. */
    @Test
    public void faqRowOpensFaq() {
        main.findViewById(R.id.rl_faq).performClick();
        // The FAQ screen loads a picture into its first image view.
        assertNotNull(((ImageView) open(FaqActivity.class).get().findViewById(R.id.iv_faq_1)).getDrawable());
    }

    /** The guide tab and the guide screen show one image per entry of their array. */
    @Test
    public void introductionShowsOneImagePerEntry() {
        main.findViewById(R.id.main_tab_introduce).performClick();
        TestSupport.idle();
        ListView list = main.findViewById(R.id.lv_introduction);
        // The guide tab has one row for each entry of R.array.introduction, and every row's image
        // has a drawable.
        int entries = main.getResources().getStringArray(R.array.introduction).length;
        assertEquals(entries, list.getAdapter().getCount());
        for (int i = 0; i < entries; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.iv_introduction_pic)).getDrawable());
        }
        // IntroduceActivity is built without an intent and shows the same number of rows.
        Activity guide = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        assertEquals(entries, ((ListView) guide.findViewById(R.id.lv_introduction)).getAdapter().getCount());
    }
}
