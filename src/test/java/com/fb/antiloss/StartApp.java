package com.fb.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.WelcomeActivity;
import com.polonordadeste.valuatracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: launches WelcomeActivity as the launcher would,
 * lets the splash delay pass so MainActivity opens and binds BleService, then prints the screen
 * shown and its tabs and saves a screenshot to target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * A launcher rather than a check: it asserts nothing and only prints and saves a picture.
     */
    @Test
    public void start() throws Exception {
        // The host's part: a phone with Bluetooth LE switched on, and the bound service that
        // Android would create.
        TestSupport.bindService();

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Two seconds of main-looper time must cover the splash delay, or no next activity has
        // been started and the line below gets null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric records started activities without launching them, so MainActivity is built
        // here from the recorded intent.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Shown: " + main.getClass().getName());
        int[] tabs = {R.id.main_tab_device, R.id.main_tab_photograph, R.id.main_tab_location,
                R.id.main_tab_setting, R.id.main_tab_introduce};
        for (int id : tabs) {
            RadioButton tab = main.findViewById(id);
            System.out.println("Tab: " + tab.getText() + (tab.isChecked() ? " (selected)" : ""));
        }
        View root = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out; NATIVE graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist, or FileOutputStream
        // throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
