package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Google Maps' MapView, which no registry serves: a plain View that draws no tiles
 * and hands its stand-in map (c) to the ready callback on the main looper.
 */
public class MapView extends View {
    private final c map = new c(getContext());

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public c getMap() {
        return map;
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
    }

    /** getMapAsync */
    public void a(final e callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(map);
            }
        });
    }

    /** onResume */
    public void a() {
    }

    /** onPause */
    public void b() {
    }

    /** onDestroy */
    public void c() {
    }

    /** onLowMemory */
    public void d() {
    }
}
