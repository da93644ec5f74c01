/*
 * Robolectric test of the start path. After the main looper advances 2000 ms, the welcome screen
 * starts MainActivity and finishes. MainActivity, built from that intent, binds BleService, labels
 * five tabs, checks the device tab and puts a fragment in its content container.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.WelcomeActivity;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app's start: the splash opens MainActivity and closes; MainActivity binds BleService and shows five tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void splashOpensMainWithFiveTabsAndBoundServiceAndCloses() {
        // Called before any activity starts, since MainActivity's bleService is checked after its
        // setup.
        TestSupport.bindService();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing()); // not left behind the main screen

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling lets the pending main-thread work finish before the bleService field is read
        // through TestSupport.field.
        TestSupport.idle();
        assertNotNull(TestSupport.field(main, "bleService"));
        int[] tabs = {R.id.main_tab_device, R.id.main_tab_photograph, R.id.main_tab_location,
                R.id.main_tab_setting, R.id.main_tab_introduce};
        for (int id : tabs) {
            // Each tab's label must be non-empty. The device tab is the one checked at start, and
            // its fragment fills fragment_content.
            assertTrue(((RadioButton) main.findViewById(id)).getText().length() > 0);
        }
        assertTrue(((RadioButton) main.findViewById(R.id.main_tab_device)).isChecked());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content));
    }
}
