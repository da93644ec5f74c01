package com.fb.antiloss.util;

import android.content.Context;

/**
 * Both values come from the context's resources, so they follow its current configuration, such as
 * orientation.
 */
public class DisplayUtil {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Pixels per density unit, for example 2.0 on an xhdpi screen. */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
