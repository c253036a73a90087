/*
 * Helpers for a location picker. getLocation reverse-geocodes coordinates on an AsyncTask and
 * hands the listener, on the main thread, the first address's locality, else its first address
 * line, else the caller's default text. The two show methods clear a Baidu or Google map, place a
 * single marker labelled with the place name at the point and centre the map there at zoom 16.
 * sendDataAndFinish returns the chosen point and name to the calling activity under the key
 * constants below. MapsPublicModule also uses those keys for its intent extras and result maps.
 */
package com.norvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.galrenex.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;
import java.util.Locale;

public class LocationUtil {
    private static final String TAG = "LocationUtil";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION = "location";
    public static final String DEFAULT_LOCATION = "default_location";
    /**
     * The listener must be non-null, because onPostExecute calls it without a check. An AsyncTask
     * may execute only once, so each call builds a new task.
     */
    public static void getLocation(Context context,double latitude, double longitude, String defaultLocation, OnDataFinishedListener onDataFinishedListener){
        GeocoderAsyncTask geocoderAsyncTask=new GeocoderAsyncTask(context, latitude, longitude, defaultLocation);
        geocoderAsyncTask.setOnDataFinishedListener(onDataFinishedListener);
        geocoderAsyncTask.execute();
    }
    static class GeocoderAsyncTask extends AsyncTask<Object, Integer, String> {
        private Context mContext;
        private double mLatitude;
        private double mLongitude;
        private String mDefaultLocation;
        private OnDataFinishedListener mOnDataFinishedListener;
        public GeocoderAsyncTask(Context context, double latitude, double longitude, String defaultLocation){
            this.mContext=context;
            this.mLatitude=latitude;
            this.mLongitude=longitude;
            this.mDefaultLocation=defaultLocation;
        }
        public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener){
            this.mOnDataFinishedListener=onDataFinishedListener;
        }
        @Override
        protected String doInBackground(Object... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addressList;
            String location=null;
            try {
                if(isCancelled()){
                    return location;
                }
                // Asks for at most one match. The Geocoder can throw IOException when the platform
                // service is unreachable, and the catch below turns that into a null result.
                addressList = geocoder.getFromLocation(mLatitude, mLongitude, 1);
                // The first address line must exist even when the locality is used, so an address
                // with a city but no address lines also falls back to the default.
                if (addressList != null && addressList.size() != 0
                        && addressList.get(0)!= null
                        && addressList.get(0).getAddressLine(0) != null) {
                    if(addressList.get(0).getLocality()!=null){
                        location = addressList.get(0).getLocality();
                    }else{
                        location = addressList.get(0).getAddressLine(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return location;
        }
        @Override
        protected void onPostExecute(String location) {
            super.onPostExecute(location);
            // For example, a point with no locality but address line "12 Main St" yields "12 Main
            // St", while a failed or empty lookup yields mDefaultLocation.
            if(location!=null){
                mOnDataFinishedListener.onFinishedCallBack(location);
            }else{
                mOnDataFinishedListener.onFinishedCallBack(mDefaultLocation);
            }
        }
    }
    public static void showBaiduMapMarker(Context context, BaiduMap baiduMap, double latitude, double longitude, String location){
        // Both info windows and overlays are cleared so that each call leaves one marker and one
        // info window on the map.
        baiduMap.getAllInfoWindows().clear();
        baiduMap.clear();
        LatLng point=new LatLng(latitude, longitude);
        //用TextView来作为InfoWindow的View
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.marker_info);
        textView.setPadding(15, 15, 15, 30);
        textView.setTextColor(Color.DKGRAY);
        textView.setText(location);
        textView.setTextSize(12.0f);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        //创建InfoWindow
        InfoWindow mInfoWindow = new InfoWindow(textView, point, -100);
        baiduMap.showInfoWindow(mInfoWindow);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.custom_marker);
        baiduMap.addOverlay(new MarkerOptions().position(point).icon(bitmapDescriptor));
        MapStatus mapStatus=new MapStatus.Builder().target(point).zoom(16).build();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }
    public static void showGoogleMapMarker(Context context, GoogleMap googleMap, double latitude, double longitude, String location) {
        // Clearing first keeps a single marker; showInfoWindow opens its title at once, and
        // moveCamera jumps there without animation.
        googleMap.clear();
        com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng).title(location)
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.custom_marker))).showInfoWindow();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }
    public static void sendDataAndFinish(Activity activity,double latitude,double longitude,String location){
        Intent intent = new Intent();
        Log.i("hiconkong","confirm Latitude :"+latitude+" ,Longitude :"+longitude);
        intent.putExtra(LATITUDE,latitude);
        intent.putExtra(LONGITUDE,longitude);
        intent.putExtra(LOCATION,location);
        // Callers reading this result must match result code 2 and the LATITUDE, LONGITUDE and
        // LOCATION keys.
        activity.setResult(2, intent);
        activity.finish();
    }

}
