package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback, which no registry serves. The app only
 * declares one and never registers it.
 */
public abstract class LocationCallback {
}
