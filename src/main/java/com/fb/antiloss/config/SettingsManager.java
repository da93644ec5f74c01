package com.fb.antiloss.config;

import android.content.Context;

/**
 * App-wide settings: map type, double-click mode, do-not-disturb, app password and alarm distance.
 */
public class SettingsManager extends PrefsBase {
    /**
     * The file and key names are what is stored on disk; renaming one drops the value already
     * saved under it.
     */
    private static final String SP_NAME = "settings";
    private static final String KEY_MAP_TYPE = "map_type";
    private static final String KEY_CLICK_MODE = "click_mode";
    private static final String KEY_DO_NOT_DISTURB = "do_not_disturb";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_STATE = "password_state";
    private static final String KEY_ALARM_DISTANCE = "alarm_distance";

    private static SettingsManager instance;

    private SettingsManager(Context context) {
        super(context, SP_NAME);
    }

    /**
     * Later calls return this first instance whatever context they pass; keeping the application
     * context stops the static field from holding an activity.
     */
    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context.getApplicationContext());
        }
        return instance;
    }

    /** 0 is the first choice of MapSelectActivity; 1 turns locating off. */
    public int getMapType() {
        return getInt(KEY_MAP_TYPE, 0);
    }

    public void setMapType(int mapType) {
        putInt(KEY_MAP_TYPE, mapType);
    }

    /** What a double press on the tag does: 0 finds the phone, 1 records audio. */
    public int getClickMode() {
        return getInt(KEY_CLICK_MODE, 0);
    }

    public void setClickMode(int clickMode) {
        putInt(KEY_CLICK_MODE, clickMode);
    }

    public boolean isDoNotDisturbEnabled() {
        return getBoolean(KEY_DO_NOT_DISTURB, false);
    }

    public void setDoNotDisturbEnabled(boolean enabled) {
        putBoolean(KEY_DO_NOT_DISTURB, enabled);
    }

    /** The four-digit app password, empty when none was set. */
    public String getPassword() {
        return getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    /** 1 when the app password is on, 0 when off. */
    public int getPasswordState() {
        return getInt(KEY_PASSWORD_STATE, 0);
    }

    public void setPwdState(int state) {
        putInt(KEY_PASSWORD_STATE, state);
    }

    /**
     * The alarm distance as a signal strength in dBm without its sign: the alarm goes off when a
     * tag's RSSI falls below its negative. AntilostActivity sets it from 10 up.
     */
    public int getAlarmDistance() {
        // Default 70 means the alarm goes off below -70 dBm; CoreTest shows the seek bar at
        // progress 60 for it.
        return getInt(KEY_ALARM_DISTANCE, 70);
    }

    public void setAlarmDistance(int distance) {
        putInt(KEY_ALARM_DISTANCE, distance);
    }
}
