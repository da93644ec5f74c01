package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices and its fused location API, which no
 * registry serves. It hands on to the platform LocationManager: the last location is the GPS
 * provider's last known one, else the network provider's, and updates come from both providers
 * on the main looper.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = locationManager(client);
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        return location;
                    }
                }
            }
            return null;
        }

        /** A new request for the same listener replaces the earlier one; the client must be connected. */
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final LocationManager locationManager = locationManager(client);
            final Map<LocationListener, android.location.LocationListener> updates = client.getLocationUpdates();
            android.location.LocationListener earlier = updates.remove(listener);
            if (earlier != null) {
                locationManager.removeUpdates(earlier);
            }
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                private int left = request.numUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    // Fixes from both providers count down one shared total, where the real fused
                    // stream merges them first.
                    if (--left == 0) {
                        updates.remove(listener);
                        locationManager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }
            };
            updates.put(listener, platformListener);
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, platformListener, Looper.getMainLooper());
                }
            }
        }

        private LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
