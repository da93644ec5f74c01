/*
 * Hosts a map view that centers on either the device's location or a record picked from a history
 * screen. onCreateView starts the MapView and requests the map asynchronously. Until onMapReady
 * stores googleMap, markers and camera moves are skipped. Location fixes and record picks store
 * latitude and longitude, then post updateCameraMessage, so the handler moves the camera on its
 * own thread. Both history buttons start MapResultActivity with request code 1. onActivityResult
 * draws the picked record's marker and, when it has no address, resolves one and saves it.
 */
package com.fb.antiloss.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.LocationRecord;
import com.fb.antiloss.util.LocationHelper;
import com.fb.antiloss.util.Logger;
import com.fb.antiloss.util.PermissionDialog;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.polonordadeste.valuatracker.R;

/**
 * Display a map
 */
public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener
{
    private final String TAG = MapFragment.class.getSimpleName();

    private View rootView = null;

    // map view and button to locate quickly
    private MapView mapView;
    /**
     * Built anew on each showLocation and set on the map, so markers use the custom info layouts.
     */
    private InfoWindowAdapter infoWindowAdapter;
    private Button locationButton;
    private GoogleMap googleMap;

    // Camera position
    private CameraPosition cameraPosition;

    private AlertDialog permissionDialog;
    /**
     * The marker added by addMarker. The handler and the address callback use it to refresh its
     * info window.
     */
    private Marker marker;

    /**
     * Last position to center on. The location callback and onActivityResult write it, and the
     * handler reads it.
     */
    private LatLng latLng = null;
    private double latitude, longitude;

    /* selected record */
    private LocationRecord locationInfo;
    /**
     * Tag extra from the history result. A value of 2 sends a resolved address to
     * setLocationAddress, any other value to setLostAddress, and -1 means the extra was absent.
     */
    private int tagType = -1;

    /**
     * Message codes for the handler. The two values must stay distinct.
     */
    private final int updateCameraMessage = 1;
    private final int refreshInfoWindowMessage = 2;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment, and messages run there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case updateCameraMessage:
                // Before the map-ready callback assigns googleMap, the camera is not moved.
                if (null == googleMap)
                {
                    break;
                }
                // Centers on the stored latitude and longitude, at zoom 17, bearing 0 and tilt 30.
                cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).bearing(0).tilt(30).build();

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                break;
            case refreshInfoWindowMessage:
                // An open info window is shown again, with the marker's new snippet.
                if ((null != marker) && marker.isInfoWindowShown())
                {
                    marker.showInfoWindow();
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Request a location update if location is enabled
     */
    private void locateIfEnabled()
    {
        // A fix is requested only when the helper reports location enabled; otherwise nothing
        // happens.
        boolean canLocated = LocationHelper.getInstance(getActivity()).checkLocationEnabled();

        if (canLocated)
        {
            requestLocationUpdate();
        }
    }

    /**
     * Move the camera to the next received location
     */
    private void requestLocationUpdate()
    {
        // Replaces the helper's callback with one that only stores the fix and posts a camera
        // move, so the map is moved from the handler.
        LocationHelper.getInstance(getActivity()).setLocationCallback(new LocationHelper.LocationCallback()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                handler.sendEmptyMessage(updateCameraMessage);
            }

        });
    }

    /**
     * Show a marker at the given position and center the map on it
     */
    private void showLocation(final String title, final String snippet, final LatLng position)
    {
        // Returns without adding a marker if the map is not ready yet.
        if (null == googleMap)
        {
            return;
        }

        // Add customized marker for current position
        addMarker(title, snippet, position);

        // Custom info window and marker click listener
        infoWindowAdapter = new InfoWindowAdapter();
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        googleMap.setOnMarkerClickListener(this);

        // A listener is added only while the observer is alive; otherwise the recentering after
        // layout is skipped.
        if (mapView.getViewTreeObserver().isAlive())
        {
            // listen to global layout change event
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                // Recenter the map after layout
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout()
                {
                    // The bounds hold only the one position, with 50 px padding applied when the
                    // camera moves.
                    LatLngBounds bounds = new LatLngBounds.Builder().include(position).build();
                    // remove this listener so it only runs once
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        // The method is deprecated, new method added in API level
                        // 16(Build.VERSION_CODES.JELLY_BEAN)
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Runs after layout so the map view has a size, which newLatLngBounds needs.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            });
        }
    }

    /**
     * Keeps the new marker in the field, so a later address lookup can change its snippet.
     */
    private void addMarker(String title, String snippet, LatLng position)
    {

        marker = googleMap.addMarker(new MarkerOptions()
                .position(position).title(title).snippet(snippet)
                // marker icon with hue 210
                .icon(BitmapDescriptorFactory.defaultMarker(210.0F))
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug(TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.google_map_layout, container, false);

        locationButton = (Button) rootView.findViewById(R.id.current_location_btn);
        // The manual locate button runs the same enabled check as the map's my-location button.
        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                locateIfEnabled();
            }
        });

        // Open the map
        mapView = (MapView) rootView.findViewById(R.id.map);
        // The saved state is forwarded. The MapView needs onCreate before getMapAsync and before
        // the lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(mapReadyCallback);

        Button lostHistoryBtn = (Button) rootView.findViewById(R.id.lost_history_btn);
        Button locHistoryBtn = (Button) rootView.findViewById(R.id.location_history_btn);
        // Both buttons share one listener class, which tells them apart by view id.
        lostHistoryBtn.setOnClickListener(new HistoryButtonListener());
        locHistoryBtn.setOnClickListener(new HistoryButtonListener());

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for request code 1, which both history buttons use, are handled.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1))
        {
            // Coordinates are stored as strings and parsed here, so a malformed value throws
            // NumberFormatException.
            locationInfo = (LocationRecord) data.getSerializableExtra("locationInfo");

            latitude = Double.parseDouble(locationInfo.getLatitude());
            longitude = Double.parseDouble(locationInfo.getLongitude());
            tagType = data.getIntExtra("tag", -1);

            String title = locationInfo.getName();
            String snippet = locationInfo.getAddress();
            // Clears the map before the chosen record's marker is added, once the map is ready.
            if (null != googleMap)
            {
                googleMap.clear();
            }
            // The marker is added first. The posted message then centers the camera on the record
            // at zoom 17 once the handler runs.
            latLng = new LatLng(latitude, longitude);
            showLocation(title, snippet, latLng);
            handler.sendEmptyMessage(updateCameraMessage);

            // With no stored address, reverse geocoding fills it in. The result is saved by
            // tagType, set as the marker's snippet and followed by an info window refresh.
            if (TextUtils.isEmpty(snippet))
            {
                // get address by geocoding
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                LocationHelper.getInstance(getActivity()).reverseGeocode(location,
                    new LocationHelper.AddressCallback()
                    {
                        @Override
                        public void onAddressResolved(String address, Location location)
                        {
                            if (tagType == 2)
                            {
                                // The record id is converted to a string by concatenation for the
                                // DAO call.
                                DeviceDao.setLocationAddress(locationInfo.getId() + "", address);
                            }
                            else
                            {
                                DeviceDao.setLostAddress(locationInfo.getId() + "", address);
                            }
                            // show the resolved address on the marker, if one was added
                            if (null != marker)
                            {
                                marker.setSnippet(address);
                            }
                            // The refresh goes through the handler, so showInfoWindow runs on the
                            // handler's thread.
                            Message msg = Message.obtain();
                            msg.what = refreshInfoWindowMessage;
                            handler.sendMessage(msg);
                        }

                    });
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Locate on button click if location is enabled
     */
    @Override
    public boolean onMyLocationButtonClick()
    {
        Logger.debug(TAG, "onMyLocationButtonClick");
        locateIfEnabled();
        // Returning true consumes the click, so the map's default move to the device location does
        // not happen. The camera moves only through requestLocationUpdate.
        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {

        Logger.info(TAG, "onMarkerClick----------------");
        // Returning false keeps the map's default behavior: it centers on the marker and opens its
        // info window.
        return false;
    }

    @Override
    public void onDestroy()
    {
        // Always call the superclass method first
        super.onDestroy();
        // mapView is null only if onCreateView has not run. The null checks in each lifecycle
        // method stop forwarding in that case.
        if (mapView != null)
        {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory()
    {
        // Always call the superclass method first
        super.onLowMemory();
        if (mapView != null)
        {

            mapView.onLowMemory();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");
    }

    @Override
    public void onDestroyView()
    {
        // Always call the superclass method first
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        Logger.debug(TAG, "onResume");
        super.onResume();
        if (mapView != null)
        {
            mapView.onResume();

            // Flag read from MainActivity. When permission is not granted, it chooses between
            // asking for permission and showing the info dialog.
            boolean locationPermitted = ((MainActivity) getActivity()).isLocationPermitted();
            if (LocationHelper.getInstance(getActivity()).hasLocationPermission()) // permission granted
            {
                // Checked here and again inside locateIfEnabled.
                if (LocationHelper.getInstance(getActivity()).checkLocationEnabled())
                {
                    locateIfEnabled();
                }
            }
            // request the location permission
            else if (locationPermitted)
            {
                LocationHelper.getInstance(getActivity()).requestLocationPermission();
            }
            // otherwise show the permission info dialog
            else
            {
                // The dialog is created once and reused, so repeated resumes do not stack dialogs.
                // It is shown again only when it is hidden.
                if (permissionDialog == null)
                {
                    permissionDialog = PermissionDialog.create(getActivity(), R.string.permission_location);
                    permissionDialog.show();
                }
                else
                {
                    if (!permissionDialog.isShowing())
                    {
                        permissionDialog.show();
                    }
                }
            }
        }
    }

    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback()
    {
        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            MapFragment.this.googleMap = googleMap;
            // Map type 1 is the normal road map.
            MapFragment.this.googleMap.setMapType(1);

            Logger.debug(TAG, "onMapReadyCallback");

            // Routes my-location button clicks to onMyLocationButtonClick.
            MapFragment.this.googleMap.setOnMyLocationButtonClickListener(MapFragment.this);
            final UiSettings settings = MapFragment.this.googleMap.getUiSettings();

            settings.setMyLocationButtonEnabled(true);
            settings.setZoomControlsEnabled(true);

            // Check permission
            if (LocationHelper.getInstance(getActivity()).hasLocationPermission())
            {
                // Called only with permission granted, since the map throws a SecurityException
                // without it.
                MapFragment.this.googleMap.setMyLocationEnabled(true);
            }
        }
    };

    @Override
    public void onPause()
    {
        // Always call the superclass method first
        super.onPause();
        if (mapView != null)
        {
            mapView.onPause();
        }
    }

    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Logger.debug(TAG, "lnLocationChanged");
        }
    };

    private LocationCallback locationCallback = new LocationCallback()
    {
    };

    /**
     * Opens the location or lost history
     */
    public class HistoryButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Both branches open MapResultActivity with request code 1; only the state extra
            // differs.
            int id = v.getId();
            if (R.id.location_history_btn == id)
            {
                Intent intent = new Intent(getActivity(), MapResultActivity.class);
                // state == 0 means the location history
                intent.putExtra("state", 0);
                startActivityForResult(intent, 1);
            }
            else if (R.id.lost_history_btn == id)
            {
                Intent intent = new Intent(getActivity(), MapResultActivity.class);
                // state == 1 means the lost history
                intent.putExtra("state", 1);
                startActivityForResult(intent, 1);
            }
        }

    }

    /**
     * Implement CustomInfoWindow
     */
    class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {

        /**
         * Two views inflated once, one for getInfoWindow and one for getInfoContents, and reused
         * for every marker.
         */
        private final View infoWindowView;
        private final View infoContentsView;

        private TextView snippetView;

        InfoWindowAdapter()
        {
            infoWindowView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
            infoContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        private void render(Marker marker, View view)
        {
            Logger.debug(TAG, "CustomInfoWindowAdapter        render!");

            ImageView badge = ((ImageView) view.findViewById(R.id.badge));

            // Clears the badge so no image from a previous render stays.
            badge.setImageResource(0);

            String title = marker.getTitle();

            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            if (title != null)
            {
                titleUi.setText(title);
            }
            else
            {
                // A null title is shown as empty text, so a reused view does not keep an old
                // title.
                titleUi.setText("");
            }

            String snippet = marker.getSnippet();
            // Overwritten on each render with the snippet view of the view being filled.
            snippetView = (TextView) view.findViewById(R.id.snippet);
            // Snippets of 12 characters or fewer are shown blank. For a 20-character snippet,
            // spans cover characters 0 to 9 and 12 to 19 in black. Characters 10 and 11 keep the
            // view's default color.
            if (snippet != null && snippet.length() > 12)
            {
                SpannableString snippetText = new SpannableString(snippet);
                snippetText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 10, 0);
                snippetText.setSpan(new ForegroundColorSpan(Color.BLACK), 12, snippet.length(), 0);
                snippetView.setText(snippetText);
            }
            else
            {
                snippetView.setText("");
            }

        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            Logger.debug(TAG, "CustomInfoWindowAdapter        getInfoWindow");
            // Returning a non-null view here makes the map use it as the whole window, so
            // getInfoContents is not called.
            render(marker, infoWindowView);
            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            Logger.debug(TAG, "CustomInfoWindowAdapter        getInfoContents");
            render(marker, infoContentsView);

            return infoContentsView;
        }
    }
}
