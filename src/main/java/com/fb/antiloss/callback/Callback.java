/*
 * Single-method listener through which a result string is handed back.
 */
package com.fb.antiloss.callback;

public interface Callback {
  public void onResult(String result);
}
