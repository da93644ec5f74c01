/*
 * Formats dates with a pattern string and gives the current time as text. format is static and
 * returns "" for a null date.
 */
package com.fb.antiloss.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
  private static DateUtil instance;

  public static DateUtil getInstance() {
    if (instance == null) {
      instance = new DateUtil();
    }
    return instance;
  }

  @SuppressLint("SimpleDateFormat")
  public static String format(Date date, String format) {
    if (date == null) { return ""; }
    // A new formatter is made per call, so no instance is shared between threads.
    DateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(date);
  }

  public String now() {
    // Produces text such as "2-digit month and day, 24-hour time to the second", e.g. pattern
    // yyyy-MM-dd HH:mm:ss.
    String reportDate = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
    return reportDate;
  }
}
