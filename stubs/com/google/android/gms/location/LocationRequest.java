package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest, which no registry serves: holds the
 * settings that LocationServices hands on to the platform LocationManager.
 */
public class LocationRequest {
    long interval;
    long fastestInterval;
    int priority;
    int numUpdates = Integer.MAX_VALUE;
    float smallestDisplacement;

    /** setInterval */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** setNumUpdates */
    public LocationRequest b(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    /** setSmallestDisplacement */
    public LocationRequest a(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
