package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor, which no registry serves: a default marker of a
 * hue, kept but not drawn. BitmapDescriptorFactory makes them.
 */
public class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
