package com.fb.antiloss.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    /**
     * The app's version name from its manifest; empty when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0: versionName is filled without any of the extra package details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
