/*
 * Wraps one named SharedPreferences file, opened privately, behind typed get and put helpers for
 * subclasses. Each subclass passes its own file name to the constructor, and every put writes a
 * single key in its own edit.
 */
package com.fb.antiloss.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.fb.antiloss.util.Logger;

public class PrefsBase {
    private SharedPreferences prefs;
    protected PrefsBase(Context context, String spName) {
        Logger.info("SP", "context  = :"+context+"   spName : "+spName);
        prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
    
    /**
     * commit() writes to disk synchronously before returning, so a value put here is persisted by
     * the time the call ends.
     */
    protected void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }
    
    protected void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    protected void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
    
    /**
     * The default is returned when the key is absent.
     */
    protected int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    
    protected String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
    
    protected boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

}
