package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker icon and its factory (obfuscated name), which no registry
 * serves: a default marker of a hue, kept but not drawn.
 */
public class b {
    public final float hue;

    private b(float hue) {
        this.hue = hue;
    }

    /** defaultMarker */
    public static b a(float hue) {
        return new b(hue);
    }
}
