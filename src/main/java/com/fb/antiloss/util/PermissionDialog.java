/*
 * Builds, without showing, a dialog that explains a missing permission and offers to open this
 * app's system settings page. The caller passes a string resource id for the message and must show
 * the returned dialog.
 */
package com.fb.antiloss.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.polonordadeste.valuatracker.R;

public class PermissionDialog {
  /**
   * tipField is a string resource id resolved with the activity's resources.
   */
  public static AlertDialog create(final Activity activity, int tipField) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(activity.getResources().getString(tipField));
    builder.setPositiveButton(activity.getResources().getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        String PACKAGE_URL_SCHEME = "package:";
        // A "package:" URI with this app's package name makes the details-settings intent open
        // this app's own page, where permissions can be granted.
        Uri packageURI = Uri.parse(PACKAGE_URL_SCHEME + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        activity.startActivity(intent);
      }
    });
    // The negative button only dismisses the dialog, with no further action.
    builder.setNegativeButton(activity.getResources().getString(R.string.permission_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog alertDialog = builder.create();
    return alertDialog;
  }
}
