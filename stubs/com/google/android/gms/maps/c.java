package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (obfuscated name), which no registry serves. No tiles are
 * drawn: the map keeps its markers, camera, map type and listeners, shows one info window at a
 * time through the info window adapter, keeps the device's location as the my-location dot while
 * that is enabled (fed by the platform LocationManager, as the real layer is), and
 * performMarkerClick / performMyLocationButtonClick call the listeners the way a tap would.
 */
public class c {

    /** InfoWindowAdapter: getInfoWindow, then getInfoContents if that gave null. */
    public interface a {
        View a(com.google.android.gms.maps.model.c marker);

        View b(com.google.android.gms.maps.model.c marker);
    }

    /** OnMarkerClickListener; true consumes the click. */
    public interface b {
        boolean a(com.google.android.gms.maps.model.c marker);
    }

    /**
     * OnMyLocationButtonClickListener; true consumes the click. Obfuscated as c.c, which Java
     * source cannot name inside class c, hence c_2.
     */
    public interface c_2 {
        boolean a();
    }

    private final Context context;
    private final List<com.google.android.gms.maps.model.c> markers = new ArrayList<>();
    private final f uiSettings = new f();
    private CameraPosition cameraPosition;
    private int mapType;
    private boolean myLocationEnabled;
    private a infoWindowAdapter;
    private b markerClickListener;
    private c_2 myLocationButtonClickListener;
    private com.google.android.gms.maps.model.c infoWindowMarker;
    private View infoWindow;
    private Location myLocation;
    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    public c(Context context) {
        this.context = context;
    }

    /** setMapType */
    public void a(int mapType) {
        this.mapType = mapType;
    }

    /** setMyLocationEnabled: the dot follows the GPS and network providers' fixes. */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(myLocationListener);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (enabled && locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 1000L, 0F, myLocationListener, Looper.getMainLooper());
            }
        }
    }

    /** getUiSettings */
    public f b() {
        return uiSettings;
    }

    /** clear */
    public void a() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    /** addMarker */
    public com.google.android.gms.maps.model.c a(MarkerOptions options) {
        com.google.android.gms.maps.model.c marker = new com.google.android.gms.maps.model.c(this, options);
        markers.add(marker);
        return marker;
    }

    /** moveCamera; bounds centre the camera and keep the zoom. */
    public void a(com.google.android.gms.maps.b update) {
        if (update.position != null) {
            cameraPosition = update.position;
        } else {
            float zoom = cameraPosition == null ? 0 : cameraPosition.zoom;
            cameraPosition = new CameraPosition(update.bounds.getCenter(), zoom, 0, 0);
        }
    }

    /** setInfoWindowAdapter */
    public void a(a adapter) {
        infoWindowAdapter = adapter;
    }

    /** setOnMarkerClickListener */
    public void a(b listener) {
        markerClickListener = listener;
    }

    /** setOnMyLocationButtonClickListener */
    public void a(c_2 listener) {
        myLocationButtonClickListener = listener;
    }

    /** Shows (or renders again) the marker's info window; the marker's c() calls it. */
    public void showInfoWindow(com.google.android.gms.maps.model.c marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.a(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.b(marker);
            }
        }
    }

    /** A tap on a marker: unless the listener consumes it, shows its info window and centres on it. */
    public void performMarkerClick(com.google.android.gms.maps.model.c marker) {
        if (markerClickListener != null && markerClickListener.a(marker)) {
            return;
        }
        showInfoWindow(marker);
        float zoom = cameraPosition == null ? 0 : cameraPosition.zoom;
        cameraPosition = new CameraPosition(marker.getPosition(), zoom, 0, 0);
    }

    /** A tap on the my-location button; returns whether the listener consumed it. */
    public boolean performMyLocationButtonClick() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.a();
    }

    public List<com.google.android.gms.maps.model.c> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The my-location dot's position, null until a fix came while it was enabled. */
    public Location getMyLocation() {
        return myLocation;
    }

    public com.google.android.gms.maps.model.c getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindow() {
        return infoWindow;
    }
}
