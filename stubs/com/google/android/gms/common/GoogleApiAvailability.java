package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability, which no registry serves. The
 * location stand-in in this folder always works, so it is always reported available.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike the real device check.
        return ConnectionResult.SUCCESS;
    }
}
