package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' map-ready callback (obfuscated name), which no registry serves.
 */
public interface e {
    /** onMapReady */
    void a(c map);
}
