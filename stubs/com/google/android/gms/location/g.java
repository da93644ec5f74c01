package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location listener under its obfuscated name, which no
 * registry serves. The app only declares one and never registers it.
 */
public interface g {
    /** onLocationChanged */
    void a(Location location);
}
