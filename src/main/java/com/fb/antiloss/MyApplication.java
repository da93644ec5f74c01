package com.fb.antiloss;

import android.app.Application;

import com.fb.antiloss.config.SettingsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.polonordadeste.valuatracker.R;

/**
 * The app's Application: reachable through getInstance() from code without a Context, holds the
 * app lock flag and sets up the image loader.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    /**
     * True at a start of the app with the password on; PasswordConfirmActivity clears it after the
     * right password, so the lock shows only once per start.
     */
    public boolean passwordRequired;

    /** Display options for the device photos. */
    public static DisplayImageOptions displayImageOptions;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        instance = this;
        // Read from the settings only when the process starts.
        passwordRequired = SettingsManager.getInstance(this).getPasswordState() == 1;
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_perimage)
                .considerExifParams(true)
                .build();
        // ImageLoader must be initialized once before any display call. These options apply to
        // every load that passes none of its own.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayImageOptions)
                .build());
    }
}
