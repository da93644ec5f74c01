package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition and its builder (a), which no registry serves.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** Builder */
    public static class a {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        /** target */
        public a a(LatLng target) {
            this.target = target;
            return this;
        }

        /** zoom */
        public a a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** tilt */
        public a b(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /** bearing */
        public a c(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /** build */
        public CameraPosition a() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
