/*
 * Thin gate over the platform log that writes a message only when the static level is above a
 * threshold for its kind. Only info, debug and error exist, and level 0 silences all of them.
 */
package com.fb.antiloss.util;

import android.util.Log;

public class Logger {
  public static String defaultTag = "CALM";
  /**
   * Public and mutable; raising it turns logging on, e.g. 4 logs info and error but not debug.
   */
  public static int level = 0;
  public static int LEVEL_VERBOSE = 5;
  public static int LEVEL_DEBUG = 4;
  public static int LEVEL_INFO = 3;
  public static int LEVEL_WARN = 2;
  public static int LEVEL_ERROR = 1;

  public static void info(String tag, String msg) {
    // The test is strictly greater, so info needs level 4 or more and error needs 2 or more.
    if (level > LEVEL_INFO) {
      Log.i(tag, msg);
    }
  }

  public static void debug(String tag, String msg) {
    if (level > LEVEL_DEBUG) {
      Log.d(tag, msg);
    }
  }

  public static void error(String tag, String msg) {
    if (level > LEVEL_ERROR) {
      Log.e(tag, msg);
    }
  }
}
