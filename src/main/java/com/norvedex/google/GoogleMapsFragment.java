/*
 * Lets the user pick a point on a Google map and returns it, with a place name, through
 * LocationUtil.sendDataAndFinish. The map arrives asynchronously in onMapReady. After that, taps,
 * the my-location button, taps on the location dot and the launch intent's starting coordinates
 * all go through setLatlngAndShowMarker. That method stores the point, cancels any unfinished
 * GeocoderGoogleLatlng and starts a new one. The task shows a marker labelled with the unknown
 * string, reverse-geocodes off the main thread and reports a name that becomes mLocation and
 * relabels the marker.
 */
package com.norvedex.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galrenex.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.norvedex.LocationUtil;
import com.norvedex.OnDataFinishedListener;

import java.util.List;
import java.util.Locale;

public class GoogleMapsFragment extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        View.OnClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener {
    private static final String TAG = "GoogleMapsFragment";
    /**
     * Null until onMapReady, and every call that draws waits for that callback.
     */
    private GoogleMap mGoogleMap;
    /**
     * Last chosen point, 0 until a point is chosen.
     */
    private double mLatitude, mLongitude;
    private String mLocation;
    /**
     * Latest reverse-geocode task, kept so that a newer point can cancel it.
     */
    private AsyncTask mGeocoderGoogleLatlng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_maps_activity);
        Button confirm = findViewById(R.id.confirm);
        ImageButton cancel = findViewById(R.id.cancel);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup continues in onMapReady. Until then no marker is drawn, and confirm sends 0, 0
        // and null.
        mapFragment.getMapAsync(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        mGoogleMap.setOnMapClickListener(this);
        mGoogleMap.setOnMyLocationButtonClickListener(this);
        mGoogleMap.setOnMyLocationClickListener(this);

        mGoogleMap.getCameraPosition();
        // Needs location permission to be granted already; this method never requests it.
        mGoogleMap.setMyLocationEnabled(true);

        // All three extras must be present to restore the incoming point; otherwise the map opens
        // with no marker.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude") && getIntent().hasExtra("location")) {
            double latitude = getIntent().getDoubleExtra("latitude", 0);
            double longitude = getIntent().getDoubleExtra("longitude", 0);
            Log.i("mapsdebug", "hasExtra latitude:" + latitude + " , longitude:" + longitude);
            setLatlngAndShowMarker(this, mGoogleMap, latitude, longitude);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        setLatlngAndShowMarker(this, mGoogleMap, latLng.latitude, latLng.longitude);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                onBackPressed();
                break;
            case R.id.confirm:
                // Sends the stored point and name. The name is still default_location if the
                // lookup has not finished.
                LocationUtil.sendDataAndFinish(this, mLatitude, mLongitude, mLocation);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Ignores any choice made on this screen and returns the launch values. Missing
        // coordinates come back as 0 and a missing location as null.
        double lat = getIntent().getDoubleExtra("latitude", 0);
        double lon = getIntent().getDoubleExtra("longitude", 0);
        String location = getIntent().getStringExtra("location");
        LocationUtil.sendDataAndFinish(this, lat, lon, location);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onMyLocationButtonClick() {
        // Also makes the last known device location the chosen point, alongside the map's own
        // camera move.
        initLocation(mGoogleMap);
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @SuppressLint("MissingPermission")
    public void initLocation(GoogleMap googleMap) {
        // Uses the cached last location rather than requesting a new fix, so the point can be
        // stale. The success listener is tied to this activity's lifecycle.
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            setLatlngAndShowMarker(GoogleMapsFragment.this, googleMap, location.getLatitude(), location.getLongitude());
                        }
                    }
                });
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {
        Log.i("mapsdebug", "onMyLocationClick:" + location.getLatitude()+ location.getLongitude());
        // Tapping the location dot chooses that position.
        setLatlngAndShowMarker(this, mGoogleMap, location.getLatitude(), location.getLongitude());
    }

    /**
     * Common entry for every way of choosing a point. The fields are set first so that confirm
     * works at once. The unfinished task is cancelled before the new one starts, because a
     * cancelled AsyncTask skips onPostExecute, so an older lookup cannot relabel the newer point.
     */
    public void setLatlngAndShowMarker(Context context, GoogleMap googleMap, double latitude, double longitude) {
        String location = getIntent().getStringExtra("default_location");
        mLatitude = latitude;
        mLongitude = longitude;
        mLocation = location;
        if (mGeocoderGoogleLatlng != null && mGeocoderGoogleLatlng.getStatus() != AsyncTask.Status.FINISHED) {
            mGeocoderGoogleLatlng.cancel(false);
            mGeocoderGoogleLatlng = null;
        }
        // The listener must be attached before execute, since onPostExecute calls it without a
        // null check.
        mGeocoderGoogleLatlng = new GeocoderGoogleLatlng(context, latitude, longitude, location, googleMap);
        ((GeocoderGoogleLatlng) mGeocoderGoogleLatlng).setOnDataFinishedListener(placeName -> {
            mLocation = placeName;
            // Draws with the activity's fields, which still hold this task's point because a newer
            // point would have cancelled this task.
            LocationUtil.showGoogleMapMarker(context, mGoogleMap, mLatitude, mLongitude, placeName);
        });
        mGeocoderGoogleLatlng.execute();
    }

    /**
     * Reverse-geocodes one point: a provisional marker first, then a single Geocoder lookup in the
     * background, then either the found name or the default handed to the listener.
     */
    static class GeocoderGoogleLatlng extends AsyncTask<Object, Integer, String> {
        private Context mContext;
        private double mLatitude, mLongitude;
        private String mDefaultLocation;
        private OnDataFinishedListener mOnDataFinishedListener;
        private GoogleMap mGoogleMap;

        public GeocoderGoogleLatlng(Context context, double latitude, double longitude, String defaultLocation, GoogleMap googleMap) {
            mContext = context;
            mLatitude = latitude;
            mLongitude = longitude;
            mDefaultLocation = defaultLocation;
            mGoogleMap = googleMap;
        }

        public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener) {
            mOnDataFinishedListener = onDataFinishedListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The provisional label is the unknown string resource rather than the default
            // location. If the lookup fails, the label therefore changes to default_location,
            // which may be null.
            String unknown = mContext.getResources().getString(R.string.unknown);
            LocationUtil.showGoogleMapMarker(mContext, mGoogleMap, mLatitude, mLongitude, unknown);
        }

        @Override
        protected String doInBackground(Object... objects) {
            Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
            try {
                // A task cancelled before reaching the background thread skips the lookup.
                if (isCancelled()) {
                    return null;
                }
                List<Address> addressList = geoCoder.getFromLocation(mLatitude, mLongitude, 1);
                // Requires a first address whose first address line is non-null, even though the
                // locality is preferred below.
                if (addressList != null && addressList.size() != 0
                        && addressList.get(0) != null && addressList.get(0).getAddressLine(0) != null) {
                    // The locality is preferred and the full first address line is the fallback.
                    // An empty result becomes null, so the default name is used.
                    String city = addressList.get(0).getLocality();
                    if (city == null) {
                        city = addressList.get(0).getAddressLine(0);
                    }
                    if (city == null || city.equals("")) {
                        return null;
                    }
                    return city;
                }
            } catch (Exception e) {
                // Any Geocoder failure, such as an I/O error or an out-of-range coordinate, ends
                // as null and so as the default name.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String city) {
            super.onPostExecute(city);
            // Null means no usable name, so the intent's default_location is reported instead.
            if (city != null) {
                mOnDataFinishedListener.onFinishedCallBack(city);
            } else {
                mOnDataFinishedListener.onFinishedCallBack(mDefaultLocation);
            }
        }
    }
}
