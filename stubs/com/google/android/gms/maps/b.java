package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' camera update and its factory (obfuscated name), which no registry
 * serves: an update either sets a camera position or centres on bounds.
 */
public class b {
    final CameraPosition position;
    final LatLngBounds bounds;

    private b(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    /** newCameraPosition */
    public static b a(CameraPosition position) {
        return new b(position, null);
    }

    /** newLatLngBounds; there are no pixels here, so the padding does not count. */
    public static b a(LatLngBounds bounds, int padding) {
        return new b(null, bounds);
    }
}
