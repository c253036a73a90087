/*
 * Drives the module registered as "MapsPublicModule" through Robolectric, covering its map picker
 * and its user location lookup. Each test starts the test host and fakes phone state: addresses
 * for the geocoder, a GPS fix and an installed Play services package. It then calls the module as
 * JS would and checks what the promise settled with, collected in answers. Picker tests open the
 * activity the module asked MainActivity to start, click in it, then hand its result back to
 * MainActivity so the module's promise settles. Geocoder lookups go to the PhoneGeocoder shadow,
 * whose static address list setUp empties before every test.
 */
package com.norvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;
import com.galrenex.R;
import com.galrenex.TestApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.norvedex.baidu.BaiduMapsActivity;
import com.norvedex.google.GoogleMapsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The map picker and user location jobs of MapsPublicModule, with the phone's location, geocoder and
 * activity results played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsModulesTest.PhoneGeocoder.class)
public class MapsModulesTest {
    /** The phone's geocoder: answers every point with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static so the shadow instance Robolectric creates sees what tests add; it outlives a
         * single test, which is why setUp clears it.
         */
        static final List<Address> ADDRESSES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the first maxResults queued addresses in the order added, copied out of the
            // subList view. With two queued and maxResults 1 only the first comes back; with none
            // queued the list is empty.
            return new ArrayList<>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
        }
    }

    private TestApp app;
    /**
     * Resolve and reject values land here in call order, so tests can compare the whole list or
     * take the single entry a picker produced.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        PhoneGeocoder.ADDRESSES.clear();
        // Runs any AsyncTask body at once on the calling thread instead of on a background
        // executor, so its result is ready by the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = TestApp.start();
        // Without this grant, location access by the app under test could be refused before the
        // simulated fix is ever read.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The module the host created, looked up by the name JS uses. */
    private MapsPublicModule maps() {
        return (MapsPublicModule) app.reactContext.getNativeModule("MapsPublicModule");
    }

    private PromiseImpl promise() {
        // The resolve callback casts args[0] to WritableMap and stores a plain HashMap, so it
        // compares equal to place(...). The reject callback stores args[0] unchanged. A resolve
        // with a non-map value would throw here, hence the separate promise in
        // googleServiceSupportFollowsAvailability.
        return new PromiseImpl(args -> answers.add(((WritableMap) args[0]).toHashMap()), args -> answers.add(args[0]));
    }

    private static void idle() {
        // Runs all work posted to the main looper, such as map click handlers, async callbacks and
        // finish(), so its effects are visible before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> place(double latitude, double longitude, String location) {
        Map<String, Object> map = new HashMap<>();
        // Coordinates are boxed as Double, so integer literals passed in, as in place(0, 0,
        // "Here"), widen to 0.0 and still equal the module's values.
        map.put(LocationUtil.LATITUDE, latitude);
        map.put(LocationUtil.LONGITUDE, longitude);
        map.put(LocationUtil.LOCATION, location);
        return map;
    }

    private static void address(String locality, String line) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(locality);
        address.setAddressLine(0, line);
        PhoneGeocoder.ADDRESSES.add(address);
    }

    private void phoneAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        // Makes this fix the GPS provider's location as Robolectric reports it to the app.
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void playServices() {
        PackageInfo services = new PackageInfo();
        // Only the package name is needed: installing it flips checkIsSupportGoogleService from
        // false to true, as the last test shows.
        services.packageName = "com.google.android.gms";
        shadowOf(app.activity.getPackageManager()).installPackage(services);
    }

    /** Launches the picker as JS does (start point 22.5, 114.0 "Home", default "Here") and opens it. */
    private <T extends Activity> T launch(Class<T> picker, boolean isChina) {
        WritableMap start = Arguments.createMap();
        start.putDouble(LocationUtil.LATITUDE, 22.5);
        start.putDouble(LocationUtil.LONGITUDE, 114.0);
        start.putString(LocationUtil.LOCATION, "Home");
        // The promise stays pending until pickerResult returns the picker's result to
        // MainActivity.
        maps().launchMapsView(start, isChina, "Here", promise());
        // Peek leaves the intent queued, so pickerResult can later take it with
        // getNextStartedActivityForResult and answer that same request.
        Intent intent = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the picker's views exist before any click.
        T activity = Robolectric.buildActivity(picker, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the picker's result back to MainActivity, as Android does when the picker finishes. */
    private Object pickerResult(Activity picker) {
        idle();
        // A picker that has not called finish() has no result to return.
        assertTrue(picker.isFinishing());
        ShadowActivity main = shadowOf(app.activity);
        Intent started = main.getNextStartedActivityForResult().intent;
        // Sends the picker's result code and data to MainActivity for the request it started; that
        // is what settles the module's promise.
        main.receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // One picker session must settle the promise exactly once.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static GoogleMap googleMap(GoogleMapsFragment picker) {
        // A one-element array lets the lambda store the map; idle() runs getMapAsync's callback,
        // otherwise map[0] would still be null on return.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void baiduPickerReturnsTappedPlace() {
        // The expected name is the locality "Shenzhen", not the address line.
        address("Shenzhen", "1 Shennan Road");
        maps().initBaiduMap();
        BaiduMapsActivity picker = launch(BaiduMapsActivity.class, true);
        ((MapView) picker.findViewById(R.id.bmapView)).getMap().click(new LatLng(22.6, 114.1));
        idle();
        picker.findViewById(R.id.confirm).performClick();
        assertEquals(place(22.6, 114.1, "Shenzhen"), pickerResult(picker));
    }

    @Test
    public void baiduLocateButtonPicksPhoneLocationWithDefaultNameWhenNoAddress() {
        // No address is queued, so the geocoder returns nothing and the name falls back to "Here",
        // the default launch passes.
        phoneAt(30.25, 120.16);
        maps().initBaiduMap();
        BaiduMapsActivity picker = launch(BaiduMapsActivity.class, true);
        picker.findViewById(R.id.locate).performClick();
        idle();
        picker.findViewById(R.id.confirm).performClick();
        assertEquals(place(30.25, 120.16, "Here"), pickerResult(picker));
    }

    @Test
    public void baiduCancelReturnsIncomingValues() {
        address("Shenzhen", "1 Shennan Road");
        maps().initBaiduMap();
        BaiduMapsActivity picker = launch(BaiduMapsActivity.class, true);
        ((MapView) picker.findViewById(R.id.bmapView)).getMap().click(new LatLng(22.6, 114.1));
        idle();
        // Cancel after a tap returns the start values 22.5, 114.0 "Home", not the tapped 22.6,
        // 114.1.
        picker.findViewById(R.id.cancel).performClick();
        assertEquals(place(22.5, 114.0, "Home"), pickerResult(picker));
    }

    @Test
    public void googlePickerReturnsTappedPlaceByAddressLineWithoutLocality() {
        address(null, "1 Market Street");
        GoogleMapsFragment picker = launch(GoogleMapsFragment.class, false);
        googleMap(picker).click(new com.google.android.gms.maps.model.LatLng(37.79, -122.4));
        idle();
        picker.findViewById(R.id.confirm).performClick();
        assertEquals(place(37.79, -122.4, "1 Market Street"), pickerResult(picker));
    }

    @Test
    public void googleMyLocationButtonPicksPhoneLocation() {
        address("London", "10 Downing Street");
        phoneAt(51.5, -0.12);
        playServices();
        GoogleMapsFragment picker = launch(GoogleMapsFragment.class, false);
        googleMap(picker).clickMyLocationButton();
        idle();
        picker.findViewById(R.id.confirm).performClick();
        // Locality "London" is chosen over the address line.
        assertEquals(place(51.5, -0.12, "London"), pickerResult(picker));
    }

    @Test
    public void googleBackReturnsIncomingValues() {
        GoogleMapsFragment picker = launch(GoogleMapsFragment.class, false);
        googleMap(picker).click(new com.google.android.gms.maps.model.LatLng(37.79, -122.4));
        idle();
        // Back acts like cancel: the tapped point is dropped.
        picker.onBackPressed();
        assertEquals(place(22.5, 114.0, "Home"), pickerResult(picker));
    }

    @Test
    public void userLocationComesFromPhoneInBothBranches() {
        address("Hangzhou", "1 West Lake Road");
        phoneAt(30.25, 120.16);
        playServices();
        MapsPublicModule maps = maps();
        // isChina true, then false; both branches must read the same GPS fix and geocode it to the
        // locality.
        maps.getUserLocation(true, "Here", promise());
        idle();
        maps.getUserLocation(false, "Here", promise());
        idle();
        assertEquals(Arrays.asList(place(30.25, 120.16, "Hangzhou"), place(30.25, 120.16, "Hangzhou")), answers);
    }

    @Test
    public void userLocationWithoutFixIsDefault() {
        // An address is queued but no fix is set, so both branches give 0, 0 with the default
        // name.
        address("Hangzhou", "1 West Lake Road");
        playServices();
        MapsPublicModule maps = maps();
        maps.getUserLocation(true, "Here", promise());
        idle();
        maps.getUserLocation(false, "Here", promise());
        idle();
        assertEquals(Arrays.asList(place(0, 0, "Here"), place(0, 0, "Here")), answers);
    }

    @Test
    public void userLocationFailsWithoutPlayServices() {
        phoneAt(30.25, 120.16);
        // Without playServices(), the non-China branch rejects instead of resolving.
        maps().getUserLocation(false, "Here", promise());
        idle();
        assertEquals(1, answers.size());
        // The rejected value is a map whose "message" names the missing Play services.
        assertTrue(((WritableMap) answers.get(0)).getString("message").contains("Play services are missing"));
    }

    @Test
    public void googleServiceSupportFollowsAvailability() {
        MapsPublicModule maps = maps();
        // A separate PromiseImpl is used because this call resolves a Boolean, which promise()
        // would fail to cast.
        maps.checkIsSupportGoogleService(new PromiseImpl(args -> answers.add(args[0]), null));
        playServices();
        maps.checkIsSupportGoogleService(new PromiseImpl(args -> answers.add(args[0]), null));
        assertEquals(Arrays.asList(false, true), answers);
    }
}
