/*
 * Appends timestamped lines to named files in a log directory on external storage, creating the
 * directory when needed. Every failure inside write is swallowed, so logging never throws back to
 * the caller.
 */
package com.fb.antiloss.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger {
  /**
   * When false, write returns at once and nothing is written.
   */
  private static boolean enabled = true;
  public static String logRoot = Environment.getExternalStorageDirectory() + "/valuatracker_exception/";
  public static String logDir = logRoot + "/log/";
  @SuppressLint("SimpleDateFormat")
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public static void write(String log, String fileName) {
    if (!enabled) { return; }
    File dir = new File(logDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File logfile = new File(logDir, fileName);
    Calendar calendar = Calendar.getInstance();
    String timeStamp = "";
    try {
      calendar.setTimeInMillis(System.currentTimeMillis());
      timeStamp = dateFormat.format(calendar.getTime());
      // The true flag appends to the end of an existing file instead of overwriting it.
      FileWriter fileWriter = new FileWriter(logfile, true);
      // Closing the buffered writer also closes the file writer, also when a write fails.
      try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
        // Each entry is written as timestamp, then "-->", then the message, ended by CRLF.
        bufferedWriter.write(timeStamp + "-->" + log);
        bufferedWriter.write("\r\n");
      }
    } catch (Exception e) {
    }
  }
}
