/*
 * Lets the user pick a point on a Baidu map and returns it, with a place name, through
 * LocationUtil.sendDataAndFinish. Map taps, POI taps, device fixes from initLocation and the
 * starting coordinates in the launch intent all go through setLatlngAndShowMarker. That method
 * stores the point, cancels any unfinished lookup and starts a GeocoderBaiduLatlng. The task first
 * shows a marker labelled with the intent's default_location, then reverse-geocodes off the main
 * thread and passes a name to a listener, which updates mLocation and redraws the marker. Confirm
 * returns the stored point, while cancel and back return the intent's original values.
 */
package com.norvedex.baidu;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.galrenex.R;
import com.norvedex.LocationUtil;
import com.norvedex.OnDataFinishedListener;

import java.util.List;
import java.util.Locale;

public class BaiduMapsActivity extends AppCompatActivity implements View.OnClickListener, BaiduMap.OnMapClickListener {
    /**
     * Name sent on confirm. It is set to the intent's default_location when a point is chosen,
     * then replaced by the geocoded name once that lookup finishes.
     */
    private String mLocation;
    /**
     * Last chosen point. Both stay 0 until setLatlngAndShowMarker first runs, so confirming before
     * any choice sends 0, 0.
     */
    private double mLatitude, mLongitude;
    /**
     * Null until the locate button is first pressed.
     */
    private LocationClient mLocationClient;
    private MapView mMapView = null;
    /**
     * Latest reverse-geocode task, kept so that a newer point or onDestroy can cancel it.
     */
    private AsyncTask mGeocoderBaiduLatlng;
    private BaiduMap mBaiduMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baidu_maps_activity);

        ImageButton cancel = findViewById(R.id.cancel);
        ImageButton locate = findViewById(R.id.locate);
        Button confirm = findViewById(R.id.confirm);
        cancel.setOnClickListener(this);
        locate.setOnClickListener(this);
        confirm.setOnClickListener(this);

        // 获取地图控件引用
        mMapView = findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 关闭交通图
        mBaiduMap.setTrafficEnabled(false);

        mBaiduMap.setOnMapClickListener(this);

        mMapView.showZoomControls(false);

        // All three extras must be present to restore the incoming point; if any is missing, the
        // map opens with no marker.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude") && getIntent().hasExtra("location")) {
            double latitude = getIntent().getDoubleExtra("latitude", 0);
            double longitude = getIntent().getDoubleExtra("longitude", 0);
            Log.i("mapsdebug", "BaiduMapsActivity onCreate latitude:" + latitude + ", longitude:" + longitude);
            setLatlngAndShowMarker(this, mBaiduMap, latitude, longitude);
        }
    }

    /**
     * Runs on each locate press. It turns on the my-location layer and starts a fresh client, and
     * every fix that client delivers moves the chosen point.
     */
    private void initLocation() {
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        // An earlier press's client is stopped first, so only one runs.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        // A new client is built for each press and configured below with GPS and bd09ll
        // coordinates. Those coordinates are passed to the marker and to confirm without
        // conversion.
        mLocationClient = new LocationClient(this);

        // 通过LocationClientOption设置LocationClient相关参数
        LocationClientOption option = new LocationClientOption();
        // 打开gps
        option.setOpenGps(true);
        // 设置坐标类型
        option.setCoorType("bd09ll");

        option.setIsNeedAddress(true);

        // 设置locationClientOption
        mLocationClient.setLocOption(option);

        // 注册LocationListener监听器
        BDAbstractLocationListener myLocationListener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // mMapView is nulled in onDestroy, so fixes that arrive after teardown are dropped
                // here.
                if (location == null || mMapView == null) {
                    return;
                }
                MyLocationData locData = new MyLocationData.Builder().accuracy(0)
                        .direction(location.getDirection())   // 设置定位数据的方向信息, 顺时针0-360
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                // Moves the my-location dot, then also treats the fix as a picked point. Each
                // delivered fix therefore restarts geocoding and replaces any earlier choice.
                mBaiduMap.setMyLocationData(locData);
                setLatlngAndShowMarker(BaiduMapsActivity.this, mBaiduMap, location.getLatitude(), location.getLongitude());
            }
        };

        // 注册监听函数
        mLocationClient.registerLocationListener(myLocationListener);
        // 启动定位
        mLocationClient.start();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The client exists only after locate was pressed. Stopping it and the layer here keeps
        // fixes from reaching the map.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();            //关闭定位服务
            mBaiduMap.setMyLocationEnabled(false);      //关闭定位图层
        }
        // A lookup still running would draw its marker on the destroyed map.
        if (mGeocoderBaiduLatlng != null) {
            mGeocoderBaiduLatlng.cancel(false);
        }
        // The view is destroyed before being nulled; the null is what the location listener
        // checks.
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                onBackPressed();
                break;
            case R.id.locate:
                initLocation();
                break;
            case R.id.confirm:
                // Sends whatever was last stored, which is still the default_location name if the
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

    @Override
    public void onMapClick(LatLng latLng) {
        setLatlngAndShowMarker(this, mBaiduMap, latLng.latitude, latLng.longitude);
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        LatLng latLng = mapPoi.getPosition();
        setLatlngAndShowMarker(this, mBaiduMap, latLng.latitude, latLng.longitude);
        // A POI tap picks the POI's position exactly as a plain map tap would.
        return true;
    }

    /**
     * Common entry for every way of choosing a point, and its order matters. The fields are set
     * first so that confirm works at once. The earlier task is cancelled before the new one starts
     * because a cancelled AsyncTask skips onPostExecute, so a slow earlier lookup cannot overwrite
     * the name or marker of the newer point.
     */
    public void setLatlngAndShowMarker(Context context, BaiduMap baiduMap, double latitude, double longitude) {
        String location = getIntent().getStringExtra("default_location");
        mLatitude = latitude;
        mLongitude = longitude;
        mLocation = location;
        if (mGeocoderBaiduLatlng != null && mGeocoderBaiduLatlng.getStatus() != AsyncTask.Status.FINISHED) {
            mGeocoderBaiduLatlng.cancel(false);
            mGeocoderBaiduLatlng = null;
        }
        // The listener must be attached before execute, since onPostExecute calls it without a
        // null check.
        mGeocoderBaiduLatlng = new GeocoderBaiduLatlng(context, latitude, longitude, location, baiduMap);
        ((GeocoderBaiduLatlng) mGeocoderBaiduLatlng).setOnDataFinishedListener(placeName -> {
            Log.i("mapsdebug", "setLatlngAndShowMarker location:" + placeName);
            mLocation = placeName;
            // Reads the activity's fields rather than the task's copy. They hold this task's
            // point, because a newer point would have cancelled this task.
            LocationUtil.showBaiduMapMarker(context, mBaiduMap, mLatitude, mLongitude, placeName);
        });
        mGeocoderBaiduLatlng.execute();
    }

    /**
     * Reverse-geocodes one point in three steps. onPreExecute draws a provisional marker named
     * with the default location, doInBackground asks the platform Geocoder for one address, and
     * onPostExecute hands either the found name or the default to the listener.
     */
    static class GeocoderBaiduLatlng extends AsyncTask<Object, Integer, String> {
        private Context mContext;
        private double mLatitude, mLongitude;
        private String mDefaultLocation;
        private OnDataFinishedListener mOnDataFinishedListener;
        private BaiduMap mBaiduMap;

        public GeocoderBaiduLatlng(Context context, double latitude, double longitude, String defaultLocation, BaiduMap baiduMap) {
            mContext = context;
            mLatitude = latitude;
            mLongitude = longitude;
            mDefaultLocation = defaultLocation;
            mBaiduMap = baiduMap;
        }

        public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener) {
            mOnDataFinishedListener = onDataFinishedListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the lookup, so the marker appears at once even when
            // geocoding is slow or fails.
            LocationUtil.showBaiduMapMarker(mContext, mBaiduMap, mLatitude, mLongitude, mDefaultLocation);
        }

        @Override
        protected String doInBackground(Object... objects) {
            Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
            try {
                // A task cancelled before it reaches the background thread skips the lookup
                // entirely.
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
                // Any Geocoder failure, such as an I/O error or an out-of-range coordinate, falls
                // through to null and so to the default name.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String city) {
            super.onPostExecute(city);
            Log.i("mapsdebug", "GeocoderBaiduLatlng onPostExecute location:" + city);
            // Null means no usable name, so the launch intent's default_location, which may itself
            // be null, is reported instead.
            if (city != null) {
                mOnDataFinishedListener.onFinishedCallBack(city);
            } else {
                mOnDataFinishedListener.onFinishedCallBack(mDefaultLocation);
            }
        }
    }
}
