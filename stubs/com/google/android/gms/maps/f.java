package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UI settings (obfuscated name), which no registry serves: it only
 * keeps the two switches the app turns on, as there are no controls drawn.
 */
public class f {
    private boolean a;
    private boolean b;

    public void a(boolean enabled) {
        a = enabled;
    }

    public void b(boolean enabled) {
        b = enabled;
    }
}
