package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions, which no registry serves.
 */
public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    b icon;

    /** position */
    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    /** title */
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    /** snippet */
    public MarkerOptions b(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** icon */
    public MarkerOptions a(b icon) {
        this.icon = icon;
        return this;
    }
}
