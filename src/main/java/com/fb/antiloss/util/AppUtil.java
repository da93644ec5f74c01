/*
 * Two static helpers: one tells whether this app's own process is currently in the foreground, the
 * other builds a one-line version string for the app and the Android release.
 */
package com.fb.antiloss.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class AppUtil {
  @SuppressWarnings("deprecation")
  public static boolean isAppInForeground(Context appContext) {
    ActivityManager mActivityManager = (ActivityManager) appContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    String packageName = appContext.getApplicationContext().getPackageName();
    List<RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
    // getRunningAppProcesses may return null, which counts as not in the foreground.
    if (appProcesses == null) { return false; }
    for (RunningAppProcessInfo appProcess : appProcesses) {
      // Matches the process whose name equals the package name; other processes of the same app
      // are not considered.
      if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }
  
  public static String getAppVersionInfo(Context appContext) {
    String result = "";
    // If getPackageInfo throws, the exception is swallowed and an empty string is returned.
    try {
      PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
      result = "I use Demo Tag ver: " + pinfo.versionName + "  ";
      result = result + "on Android " + android.os.Build.VERSION.RELEASE;
    } catch (Exception e) {
    }
    return result;
  }
}
