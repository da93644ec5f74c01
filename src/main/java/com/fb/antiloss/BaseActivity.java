package com.fb.antiloss;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.ui.MainActivity;
import com.fb.antiloss.ui.PasswordConfirmActivity;

/**
 * Base of the app's screens: the app lock. While an app password is on and not yet entered since
 * the start, a screen that resumes opens PasswordConfirmActivity, which opens it again after the
 * right password.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // The lock needs both: the password switched on in the settings, and not yet entered since
        // this process started. Checking on every resume lets any screen raise it.
        if (SettingsManager.getInstance(this).getPasswordState() == 1
                && MyApplication.getInstance().passwordRequired) {
            Intent intent = new Intent(this, PasswordConfirmActivity.class);
            // PasswordConfirmActivity uses this class name to start the same screen again after
            // the right password.
            intent.putExtra("activity_from", getClass().getName());
            startActivity(intent);
            // The lock starts this screen anew, so this one closes. MainActivity stays: it is
            // singleTask, so the lock brings it back, and its onDestroy ends the process.
            if (!(this instanceof MainActivity)) {
                finish();
            }
        }
    }
}
