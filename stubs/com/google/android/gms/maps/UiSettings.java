package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings, which no registry serves: it only keeps the two switches
 * the app turns on, as there are no controls drawn.
 */
public class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
