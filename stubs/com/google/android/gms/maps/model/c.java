package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (obfuscated name), which no registry serves: keeps what the
 * options gave; its info window is shown through the map that holds it.
 */
public class c {
    private final com.google.android.gms.maps.c map;
    private final LatLng position;
    private final String title;
    private String snippet;

    public c(com.google.android.gms.maps.c map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    /** getTitle */
    public String a() {
        return title;
    }

    /** getSnippet */
    public String b() {
        return snippet;
    }

    /** setSnippet */
    public void a(String snippet) {
        this.snippet = snippet;
    }

    /** showInfoWindow; a shown window is rendered again, with the current snippet. */
    public void c() {
        map.showInfoWindow(this);
    }

    /** isInfoWindowShown */
    public boolean d() {
        return map.getInfoWindowMarker() == this;
    }
}
