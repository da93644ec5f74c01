/*
 * Resolves the device position through the Google Play services fused location client and turns it
 * into a postal address with the platform Geocoder. One process-wide instance keeps the first
 * Activity it is given, a lazily built client, a one-shot location request and the caller
 * callbacks. locate builds or reconnects the client and parks its AddressCallback in
 * pendingCallback; onConnected then starts a single location update and resolves the last known
 * location for that callback. Address lookup runs on a background AsyncTask and is delivered on
 * the main thread, while raw fixes go to LocationCallback. Permission checks, a provider check and
 * settings dialogs sit alongside.
 */
package com.fb.antiloss.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.polonordadeste.valuatracker.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {
    private final String tag = LocationHelper.class.getSimpleName();
    /**
     * Later getInstance calls return this instance with the first Activity, whatever Activity they
     * pass.
     */
    private static LocationHelper instance;
    private Activity activity;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * Receives fixes from locationListener; set through setLocationCallback.
     */
    private LocationCallback locationCallback;
    /** The address asked for while the client was not yet connected; delivered once it connects. */
    private AddressCallback pendingCallback;

    public static interface LocationCallback {
        void onLocationChanged(Location location);
    }

    public interface AddressCallback {
        void onAddressResolved(String address, Location location);
    }

    private LocationHelper(Activity activity) {
        this.activity = activity;
    }

    public static LocationHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new LocationHelper(activity);
        }
        return instance;
    }

    /**
     * Needs a connected client; it is only reached from locate when connected and from
     * onConnected.
     */
    private void fetchAddress(AddressCallback callback) {
        // Null when neither location permission is granted or the client has no fix yet, which
        // shows the failure toast and never calls the callback.
        final Location location = getLastKnownLocation();
        if (location == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.locate_fail), Toast.LENGTH_SHORT).show();
        } else {
            // 启动异步任务
            Logger.info(tag, " asyncTask  load address  lat:" + location.getLatitude() + "     long： " + location.getLongitude());
            new GeocodeTask(activity, callback).execute(new Location[] { location });
        }
    }

    private Location getLastKnownLocation() {
        // Both permissions must be denied to give up; either one suffices to ask for the last
        // location.
        if ((activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }

        Location myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        return myLocation;
    }

    private void startLocationUpdates() {

        // Built once and reused on every later start.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(5000L);
            locationRequest.setFastestInterval(1000L);
            // 100 is the high-accuracy priority of the fused location API.
            locationRequest.setPriority(100);
            // Only one fix is delivered per request, so each connection or setLocationCallback
            // call yields at most one onLocationChanged.
            locationRequest.setNumUpdates(1);
            locationRequest.setSmallestDisplacement(0.0F);
        }

        // Without either permission no updates are requested and nothing reports it.
        if ((activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        }
    }

    /**
     * Returns true if the GPS or the network provider is enabled; false only when both are off.
     */
    private boolean isGpsOrNetworkEnabled() {
        boolean result = true;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS是否正常启动
        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            result = false;
            Logger.error(tag, "没有打开GPS定位");
        }
        // 判断network是否正常启动
        if (!locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            Logger.error(tag, "没有打开网络定位");
        } else {
            result = true;
        }
        return result;

    }

    private void showEnableLocationDialog() {
        // No dialog is built while the app is in the background.
        if (!AppUtil.isAppInForeground(activity)) { return; }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.open_location));
        builder.setPositiveButton(activity.getResources().getString(R.string.switch_on_DND), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 跳转到系统设置界面
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivityForResult(intent, 0);
            }
        });
        builder.setNeutralButton(activity.getResources().getString(R.string.switch_off_DND), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Geocodes the given location directly and does not need the client to be connected.
     */
    public void reverseGeocode(Location location, AddressCallback callback) {
        new GeocodeTask(activity, callback).execute(new Location[] { location });
    }

    /**
     * First call builds and connects the client; the address is resolved once it has connected.
     */
    public void locate(AddressCallback callback) {
        if (isGooglePlayAvailable()) {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).addApi(LocationServices.API).build();
                pendingCallback = callback;
                googleApiClient.connect();
                Logger.info(tag, "first  实例googleApiClient    and    connect");
            } else {
                if (googleApiClient.isConnected()) {
                    Logger.info(tag, " googleApiClient is connected ");
                    // A null callback only makes sure the client is connected.
                    if (callback != null) {
                        fetchAddress(callback);
                    }
                } else {
                    // A client that is not connected is reconnected; the callback waits for it.
                    pendingCallback = callback;
                    googleApiClient.connect();
                    Logger.debug(tag, " googleApiClient reConnect");
                }
            }
        } else {
            // Without usable Play services only a toast appears and the callback is never called.
            Toast.makeText(activity, activity.getResources().getString(R.string.google_service_invalid), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Besides storing the callback, this builds, connects or starts updates depending on the
     * client state.
     */
    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
        onClientConnected();

    }

    public boolean isGooglePlayAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public void disconnect() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Same as locate.
     */
    public void requestLocation(AddressCallback callback) {
        this.locate(callback);
    }

    /**
     * 异步任务
     */
    private class GeocodeTask extends AsyncTask {
        Context context;
        Location location;
        AddressCallback callback;

        public GeocodeTask(Context context, AddressCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * 定位线程
         * @param params
         * @return
         */
        protected String geocode(Location... params) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // lat lng
            location = params[0];
            List<Address> addresses = null;
            try {
                // Asks for at most one address.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
                // A geocoder I/O failure is delivered as an empty address, not as an error.
                return "";
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                // The bound is inclusive, and a maximum index of -1 means no lines and an empty
                // result; commas inside each line are dropped and lines are joined with ", ", so
                // "Line one, A" and "Line two" become "Line one A, Line two".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    String addr = address.getAddressLine(i);
                    if (addr != null) {
                        sb.append(addr.replace(",", ""));
                        if (i < address.getMaxAddressLineIndex()) {
                            sb.append(", ");
                        }
                    }
                }
                return sb.toString();
            } else {
                // An empty or null geocoder result is delivered as this literal text.
                return "No address found";
            }
        }

        /**
         * 定位结果处理
         * @param address
         */
        protected void deliverAddress(String address) {
            Logger.debug(tag, "Google 定位:" + address);
            if (callback != null) {
                callback.onAddressResolved(address, location);
            }
        }

        protected Object doInBackground(Object... params) {
            return this.geocode((Location[]) params);
        }

        protected void onPostExecute(Object result) {
            this.deliverAddress((String) result);
        }

    }

    /**
     * Reached from onConnected and setLocationCallback; with no client it builds one first, and a
     * client still connecting starts the updates from onConnected.
     */
    protected void onClientConnected() {

        // locate(null) builds and connects the client, and the resulting onConnected comes back
        // here to start updates.
        if (googleApiClient == null) {
            locate(null);
        } else if (googleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            // A client that is still connecting or has dropped is asked to connect, and
            // onConnected finishes the job.
            googleApiClient.connect();
        }
    }

    /**
     * True when either the fine or the coarse permission is granted.
     */
    public boolean hasLocationPermission() {
        if ((activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            return false;
        }
    }

    public void requestLocationPermission() {
        // 动态申请位置权限
        activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        Logger.error(tag, "请求位置权限");
    }

    // GoogleApiClient.ConnectionCallbacks
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            if (googleApiClient != null) {
                Logger.debug(tag, " googleApiClient connected callback ");
                // Every successful connection starts a one-shot update before any parked address
                // request is served.
                onClientConnected();
                if (pendingCallback != null) {
                    fetchAddress(pendingCallback);
                    // Cleared so a parked request is answered once; a failed connection leaves it
                    // in place for the next successful one.
                    pendingCallback = null;
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

    };

    // GoogleApiClient.OnConnectionFailedListener
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Logger.error(tag, "GoogleApiClient connectionFailed");
            // Only a toast is shown, and the address callback is not called.
            Toast.makeText(activity, activity.getResources().getString(R.string.google_locate_fail), Toast.LENGTH_SHORT).show();
        }
    };

    // LocationListener
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Fixes arrive here from the one-shot request and are dropped when no LocationCallback
            // is set.
            Logger.debug(tag, "lnLocationChanged   lat: " + location.getLatitude() + "     long: " + location.getLongitude());
            if (locationCallback != null) {
                locationCallback.onLocationChanged(location);
            }
        }
    };

    /**
     * True only when the provider check passes and, on Android M and later, a location permission
     * is granted; on M and later without permission it returns false without any dialog, and when
     * both providers are off it shows the settings dialog and returns false.
     */
    public boolean checkLocationEnabled(){
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getInstance(activity).hasLocationPermission()) {
                if (isGpsOrNetworkEnabled()) {

                } else {
                    showEnableLocationDialog();
                    return result;
                }
            } else {
                return result;
            }
        } else {
            if (isGpsOrNetworkEnabled()) {

            } else {
                showEnableLocationDialog();
                return result;
            }
        }
        return true;
    }
}
