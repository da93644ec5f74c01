/*
 * Robolectric tests that drive MainActivity with broadcast intents and clicks, then check what
 * ends up in DeviceDao and on the map. They cover places saved on a press, lost records, the map
 * camera following simulated fixes, and the history screens that list, delete, clear and pick
 * records. Before each test, setUp grants fine location, sets a last known GPS fix of 45.5, 9.25,
 * stores one device, and makes Geo answer every address lookup with "1 Main St". Geo.line is
 * static state shared by all lookups: a test that sets it to null makes lookups throw until setUp
 * or the test restores it. history stores its started intent in a field so a later receiveResult
 * can hand the picked record back to MainActivity.
 */
package com.fb.antiloss.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.TestSupport;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.model.LocationRecord;
import com.fb.antiloss.util.LocationHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.polonordadeste.valuatracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Map tab, places saved on a press or a lost tag, and the location and lost history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapHistoryTest.Geo.class)
public class MapHistoryTest {
    /**
     * Bluetooth address used as the device key in every broadcast and DAO call; setUp registers it
     * under the name "Keys".
     */
    private static final String TAG = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the LocationManager; tests change the last known fix or push new fixes through it.
     */
    private ShadowLocationManager gps;

    /**
     * Plays the address lookup: ShadowGeocoder keeps its addresses per Geocoder instance, and the
     * app makes a new Geocoder for each lookup, out of a test's reach. No line: the lookup fails.
     */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static so it reaches every Geocoder instance the app creates; setUp sets it back to "1
         * Main St" before each test.
         */
        static String line;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // A null line makes every lookup fail with IOException; failedLookupsSaveNothing
            // relies on this.
            if (line == null) {
                throw new IOException("offline");
            }
            Address a = new Address(null);
            a.setAddressLine(0, line);
            return Collections.singletonList(a);
        }
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        Geo.line = "1 Main St";
        // Runs AsyncTask work on the calling thread, so any lookup or save the app hands to an
        // AsyncTask has finished before the test asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf(app.getSystemService(LocationManager.class));
        // This fix (45.5, 9.25) is the latitude and longitude that
        // pressSavesPlaceWithGeocodedAddress expects in the saved record.
        gps.setLastKnownLocation("gps", fix(45.5, 9.25));
        DeviceDao.insertDevice(TAG, "Keys");
    }

    /**
     * Provider "gps" matches the provider name given to setLastKnownLocation, so the fix is stored
     * under the provider the tests query.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /**
     * The action suffix is appended to "com.fb.ble.action."; every intent carries TAG and the name
     * "Keys".
     */
    private void send(String action) {
        app.sendBroadcast(new Intent("com.fb.ble.action." + action)
                .putExtra("device_address", TAG).putExtra("device_name", "Keys"));
        TestSupport.idle();
    }

    @Test
    public void pressSavesPlaceWithGeocodedAddress() {
        TestSupport.startMain();
        send("device_single_click");
        List<LocationRecord> saved = DeviceDao.getLocationRecords();
        assertEquals(1, saved.size());
        LocationRecord r = saved.get(0);
        // Joining all five fields with "|" checks them in one assertion, so a failure shows every
        // value at once; the coordinates come from setUp's last known fix.
        assertEquals("1 Main St|Keys|" + TAG + "|45.5|9.25", r.getAddress() + "|" + r.getName() + "|"
                + r.getDeviceAddress() + "|" + r.getLatitude() + "|" + r.getLongitude());
        // A press is not treated as a loss, so the lost list stays empty.
        assertTrue(DeviceDao.getLostRecords().isEmpty());
    }

    @Test
    public void lostTagSavesLostRecord() {
        TestSupport.startMain();
        // The tag is reported found first, so the disconnect that follows comes from a tag the app
        // saw connected.
        send("device_found");
        // Each unexpected disconnect broadcasts device_lost.
        send("device_disconnected");
        List<LocationRecord> lost = DeviceDao.getLostRecords();
        assertEquals(1, lost.size());
        assertEquals("1 Main St|Keys|" + TAG, lost.get(0).getAddress() + "|" + lost.get(0).getName()
                + "|" + lost.get(0).getDeviceAddress());
        // The loss writes only a lost record, never a saved place.
        assertTrue(DeviceDao.getLocationRecords().isEmpty());
    }

    @Test
    public void failedLookupsSaveNothing() {
        TestSupport.startMain();
        // Counts the toasts already shown, so the check below counts only the two produced by
        // these presses.
        int toasts = ShadowToast.shownToastCount();
        Geo.line = null; // the lookup fails
        send("device_single_click");
        // The address is restored so the second press fails only because there is no fix.
        Geo.line = "1 Main St";
        gps.setLastKnownLocation("gps", null); // no fix
        send("device_single_click");
        // One toast per failed press, 2 in total; the latest one is the locate_fail text.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.locate_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceDao.getLocationRecords().isEmpty());
    }

    @Test
    public void mapTypeOneLocatesNothing() {
        // Map type 1 is stored before MainActivity starts, so the app reads it as it starts.
        SettingsManager.getInstance(app).setMapType(1);
        MainActivity main = TestSupport.startMain();
        send("device_single_click");
        send("device_single_click");
        send("device_lost");
        send("device_lost");
        assertTrue(DeviceDao.getLocationRecords().isEmpty() && DeviceDao.getLostRecords().isEmpty());
        // With map type 1, LocationHelper never builds its googleApiClient.
        assertNull(TestSupport.field(LocationHelper.getInstance(main), "googleApiClient"));
        main.findViewById(R.id.main_tab_location).performClick();
        TestSupport.idle();
        // The location tab then puts something other than a MapFragment in fragment_content.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof MapFragment);
    }

    /**
     * The cast throws ClassCastException if the tab did not show a MapFragment, which fails the
     * calling test.
     */
    private MapFragment openMap(MainActivity main) {
        main.findViewById(R.id.main_tab_location).performClick();
        TestSupport.idle();
        return (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void locationFixReachesMap() {
        GoogleMap map = TestSupport.field(openMap(TestSupport.startMain()), "googleMap");
        // The simulated fix reaches the map's location updates; after idle, both the camera target
        // and the my-location point are expected at 40.0, -3.5.
        gps.simulateLocation(fix(40.0, -3.5));
        TestSupport.idle();
        assertEquals(40.0, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-3.5, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(40.0, map.getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void myLocationButtonMovesCameraToNewFix() {
        MapFragment map = openMap(TestSupport.startMain());
        // The first fix is used up by the tab opening, so only the button's request can take the
        // next one.
        gps.simulateLocation(fix(40.0, -3.5)); // the one fix the tab asked for as it opened
        TestSupport.idle();
        // The button asks for a fresh fix; the camera has to follow the later 41.0, 2.0 fix and
        // not stay at 40.0.
        map.getView().findViewById(R.id.current_location_btn).performClick();
        gps.simulateLocation(fix(41.0, 2.0));
        TestSupport.idle();
        assertEquals(41.0, ((GoogleMap) TestSupport.field(map, "googleMap")).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void mapOpenedWhileClientConnectsGetsFix() {
        MainActivity main = TestSupport.startMain();
        // A press starts connecting the location client; the map tab opens before it is connected.
        app.sendBroadcast(new Intent("com.fb.ble.action.device_single_click").putExtra("device_address", TAG));
        GoogleMap map = TestSupport.field(openMap(main), "googleMap");
        gps.simulateLocation(fix(40.0, -3.5));
        TestSupport.idle();
        assertEquals(40.0, map.getCameraPosition().target.latitude, 1e-9);
        // The one simulated fix serves both the map and the pending press, and the press saves
        // exactly one place.
        assertEquals(1, DeviceDao.getLocationRecords().size());
    }

    /**
     * Intent of the last history screen opened; pickedRecordBecomesMarkerAndMissingAddressIsFilled
     * passes it back to receiveResult.
     */
    private Intent started;

    /** Opens a history from the map tab as Android would; keeps the intent, returns the list. */
    private ListView history(MainActivity main, int button) {
        main.findViewById(button).performClick();
        started = shadowOf(main).getNextStartedActivity();
        // The button must start MapResultActivity, which is then built from that same intent so it
        // gets the extras the map tab set.
        assertEquals(MapResultActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MapResultActivity.class, started).setup().get()
                .findViewById(R.id.map_result_listview);
    }

    /**
     * getChildAt works because setup has already laid the list out; the row index is a visible
     * child.
     */
    private static String address(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.location_address_tv)).getText().toString();
    }

    @Test
    public void historyListsBothDeletesOneAndClearsAddresses() {
        // Arguments are latitude, longitude, address, name and device; the marker check below
        // shows the first argument is the latitude.
        DeviceDao.insertLocation(1, 2, "A", "Keys", TAG);
        DeviceDao.insertLocation(3, 4, "B", "Keys", TAG);
        DeviceDao.insertLost(5, 6, "C", "Keys", TAG);
        MainActivity main = TestSupport.startMain();
        openMap(main);
        // The lost history shows only lost records, here the single record C.
        ListView lost = history(main, R.id.lost_history_btn);
        assertEquals(1, lost.getCount());
        assertEquals("C", address(lost, 0));
        ListView places = history(main, R.id.location_history_btn);
        // Row 0 shows B, the later of the two inserts.
        assertEquals("B", address(places, 0));
        // The row's right-hand control deletes B from the list and from DeviceDao, leaving A.
        places.getChildAt(0).findViewById(R.id.location_item_right).performClick();
        TestSupport.idle();
        assertEquals(1, places.getCount());
        assertEquals("A", address(places, 0));
        assertEquals(1, DeviceDao.getLocationRecords().size());
        ((android.app.Activity) places.getContext()).findViewById(R.id.bt_clear_address).performClick();
        // The address is cleared in the database at once, before idle; the shown row updates only
        // after idle.
        assertEquals("", DeviceDao.getLocationRecords().get(0).getAddress());
        TestSupport.idle();
        assertEquals("", address(places, 0)); // the shown list is cleared too
        // Clearing touches saved places only; the lost record keeps its address C.
        assertEquals("C", DeviceDao.getLostRecords().get(0).getAddress());
    }

    @Test
    public void pickedRecordBecomesMarkerAndMissingAddressIsFilled() {
        // The lost record has no address, so picking it makes the app geocode it, which gives "1
        // Main St".
        DeviceDao.insertLost(5, 6, null, "Keys", TAG);
        DeviceDao.insertLocation(1, 2, "12 Long Street", "Bag", TAG);
        MainActivity main = TestSupport.startMain();
        GoogleMap map = TestSupport.field(openMap(main), "googleMap");
        // Picks row 0 from the lost history, then from the place history, and returns each result
        // to MainActivity.
        for (int button : new int[] {R.id.lost_history_btn, R.id.location_history_btn}) {
            ListView list = history(main, button);
            list.performItemClick(list.getChildAt(0), 0, 0);
            android.app.Activity picked = (android.app.Activity) list.getContext();
            // A pick finishes the history screen; its result code and intent are then fed to
            // MainActivity as Android would deliver them.
            assertTrue(picked.isFinishing());
            shadowOf(main).receiveResult(started, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
            TestSupport.idle();
        }
        // The lost record was geocoded and saved; the saved place kept its address.
        assertEquals("1 Main St", DeviceDao.getLostRecords().get(0).getAddress());
        assertEquals("12 Long Street", DeviceDao.getLocationRecords().get(0).getAddress());
        // After both picks the map holds one marker: the last pick, Bag at latitude 1.0, with its
        // name as title and its address as snippet.
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Bag|12 Long Street|1.0", marker.getTitle() + "|" + marker.getSnippet() + "|" + marker.getPosition().latitude);
        map.performMarkerClick(marker); // a tap shows the info window with title and address
        assertEquals("Bag", ((TextView) map.getInfoWindow().findViewById(R.id.title)).getText().toString());
        assertEquals("12 Long Street", ((TextView) map.getInfoWindow().findViewById(R.id.snippet)).getText().toString());
    }
}
