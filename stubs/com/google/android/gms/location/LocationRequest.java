package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest, which no registry serves: holds the
 * settings that LocationServices hands on to the platform LocationManager.
 */
public class LocationRequest {
    long interval;
    /**
     * This and priority are never read here, unlike in Play services.
     */
    long fastestInterval;
    int priority;
    int numUpdates = Integer.MAX_VALUE;
    float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
