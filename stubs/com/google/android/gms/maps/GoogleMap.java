package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap, which no registry serves. No tiles are
 * drawn: the map keeps its markers, camera, map type and listeners, shows one info window at a
 * time through the info window adapter, keeps the device's location as the my-location dot while
 * that is enabled (fed by the platform LocationManager, as the real layer is), and
 * performMarkerClick / performMyLocationButtonClick call the listeners the way a tap would.
 */
public class GoogleMap {

    /** getInfoWindow, then getInfoContents if that gave null. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** true consumes the click. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** true consumes the click. */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private int mapType;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;
    private Location myLocation;
    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    public GoogleMap(Context context) {
        this.context = context;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /** The dot follows the GPS and network providers' fixes. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(myLocationListener);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (enabled && locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 1000L, 0F, myLocationListener, Looper.getMainLooper());
            }
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Bounds centre the camera and keep the zoom. */
    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            cameraPosition = update.position;
        } else {
            // The real map would pick a zoom that fits the bounds in view.
            float zoom = cameraPosition == null ? 0 : cameraPosition.zoom;
            cameraPosition = new CameraPosition(update.bounds.getCenter(), zoom, 0, 0);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** Shows (or renders again) the marker's info window; the marker's showInfoWindow calls it. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        // With no adapter no view is made, where the real map draws a default window with title
        // and snippet.
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    /** A tap on a marker: unless the listener consumes it, shows its info window and centres on it. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        showInfoWindow(marker);
        float zoom = cameraPosition == null ? 0 : cameraPosition.zoom;
        cameraPosition = new CameraPosition(marker.getPosition(), zoom, 0, 0);
    }

    /** A tap on the my-location button; returns whether the listener consumed it. */
    public boolean performMyLocationButtonClick() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        // Null until the camera is first moved; the real map always has a position.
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

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindow() {
        return infoWindow;
    }
}
