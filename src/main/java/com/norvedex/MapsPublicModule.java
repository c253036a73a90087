/*
 * Bridges map features to JS. launchMapsView opens the Baidu or Google picker and resolves its
 * promise when MainActivity passes back the chosen place. getUserLocation takes one fix, either
 * from Baidu's location client or from the fused provider's last location. It turns that fix into
 * a place name through LocationUtil.getLocation and resolves a map built by getLocationInfoMap.
 * initBaiduMap and checkIsSupportGoogleService let JS set up Baidu and check for Play services.
 * The isChina flag passed to the other methods picks which provider is used.
 */
package com.norvedex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.norvedex.baidu.BaiduMapsActivity;
import com.norvedex.google.GoogleMapsFragment;
import com.util.LogUtil;

public class MapsPublicModule extends ReactContextBaseJavaModule {

    private Context mContext;
    public MapsPublicModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext=reactContext;
    }

    @Override
    public String getName() {
        return "MapsPublicModule";
    }
    @ReactMethod
    public void launchMapsView(ReadableMap readableMap,boolean isChina,String defaultLocation,Promise promise){
        // When isChina is true the Baidu activity starts; otherwise the intent targets
        // GoogleMapsFragment.
        Intent intent=new Intent(getReactApplicationContext(),isChina? BaiduMapsActivity.class: GoogleMapsFragment.class);
        if(readableMap!=null){
            // Extras, including defaultLocation, are added only when all three keys are present;
            // otherwise the picker starts with no extras.
            if(readableMap.hasKey(LocationUtil.LATITUDE) && readableMap.hasKey(LocationUtil.LONGITUDE) && readableMap.hasKey(LocationUtil.LOCATION)) {
                double latitude = readableMap.getDouble(LocationUtil.LATITUDE);
                double longitude = readableMap.getDouble(LocationUtil.LONGITUDE);
                String location = readableMap.getString(LocationUtil.LOCATION);
                Log.i("hiconkong", "launchMapsView latitude :" + latitude + " ,longitude :" + longitude);
                intent.putExtra(LocationUtil.LATITUDE, latitude);
                intent.putExtra(LocationUtil.LONGITUDE, longitude);
                intent.putExtra(LocationUtil.LOCATION, location);
                intent.putExtra(LocationUtil.DEFAULT_LOCATION,defaultLocation);
            }
        }
        getReactApplicationContext().startActivityForResult(intent,MainActivity.REQUEST_SELECT_LOCATION,null);
        // The promise resolves only when MainActivity invokes this listener. requestCode is
        // ignored.
        MainActivity.setOnMapClickListener(new onClickMapListener() {
            @Override
            public void listener(WritableMap writableMap, int requestCode) {
                promise.resolve(writableMap);
            }
        });
    }

    @ReactMethod
    @SuppressLint("MissingPermission")
    public void getUserLocation(boolean isChina,String defaultLocation,Promise promise) {
        // The Baidu branch asks for a fresh fix in bd09ll coordinates with address data. The other
        // branch only reads the fused provider's cached last location.
        if(isChina) {
            LocationClient mLocationClient = new LocationClient(MainApplication.getInstance().mMainActivity);
            LocationClientOption locationClientOption = new LocationClientOption();
            locationClientOption.setOpenGps(true);
            locationClientOption.setCoorType("bd09ll");
            locationClientOption.setIsNeedAddress(true);
            mLocationClient.setLocOption(locationClientOption);
            // Baidu delivers the fix to this listener, and the client is stopped inside it, so
            // only the first delivery is used.
            mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    if (bdLocation != null) {
                        LocationUtil.getLocation(mContext,bdLocation.getLatitude(),bdLocation.getLongitude(), defaultLocation, new OnDataFinishedListener() {
                            @Override
                            public void onFinishedCallBack(String location) {
                                // The coordinates come from the Baidu fix, while the name is the
                                // geocoded text or defaultLocation.
                                promise.resolve(getLocationInfoMap(bdLocation.getLatitude(), bdLocation.getLongitude(), location));
                            }
                        });
                    } else {
                        // Without a fix the promise still resolves rather than rejects, carrying
                        // 0.0, 0.0 and the default text.
                        promise.resolve(getLocationInfoMap(0.0, 0.0, defaultLocation));
                    }
                    // Stopping here does not cancel the geocoding started above, which resolves
                    // the promise later on its own task.
                    mLocationClient.stop();
                }
            });
            mLocationClient.start();
        }else{
            FusedLocationProviderClient mLocationClient= LocationServices.getFusedLocationProviderClient(MainApplication.getInstance().mMainActivity);
            com.google.android.gms.tasks.Task<Location> locationTask=mLocationClient.getLastLocation();
            // Passing the activity scopes these listeners to it, so Play services removes them
            // when that activity stops.
            locationTask.addOnSuccessListener(MainApplication.getInstance().mMainActivity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location lastLocation) {
                    // getLastLocation succeeds with null when no location is cached, for example
                    // with location turned off. That case resolves 0.0, 0.0 and the default text.
                    if (lastLocation != null) {
                        LocationUtil.getLocation(mContext,lastLocation.getLatitude(),lastLocation.getLongitude(),defaultLocation,new OnDataFinishedListener() {
                            @Override
                            public void onFinishedCallBack(String location) {
                                promise.resolve(getLocationInfoMap(lastLocation.getLatitude(), lastLocation.getLongitude(), location));
                            }
                        });
                    } else {
                        promise.resolve(getLocationInfoMap(0.0, 0.0, defaultLocation));
                    }
                }
            }).addOnFailureListener(MainApplication.getInstance().mMainActivity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The task failed (no Play services, no permission): JS hears why.
                    promise.reject(e);
                }
            });
        }
    }

    /**
     * The keys come from LocationUtil, so JS sees the same field names used for the picker's
     * intent extras.
     */
    public WritableMap getLocationInfoMap(double latitude, double longitude, String location) {
        WritableMap writableMap=Arguments.createMap();
        writableMap.putDouble(LocationUtil.LATITUDE,latitude);
        writableMap.putDouble(LocationUtil.LONGITUDE,longitude);
        writableMap.putString(LocationUtil.LOCATION,location);
        return writableMap;
    }
    @ReactMethod
    public void initBaiduMap(){
        SDKInitializer.initialize(MainApplication.getInstance().getApplicationContext());
        // BD09LL matches the "bd09ll" coordinate type requested in getUserLocation, so the map and
        // the location client use one coordinate system.
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }

    @ReactMethod
    public void checkIsSupportGoogleService(Promise promise){
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        LogUtil.log("IsSupportGoogleService", "resultCode:" + resultCode);
        // Any code other than SUCCESS, such as a required update, resolves false; the promise is
        // never rejected.
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                promise.resolve(true);
                break;
            default:
                promise.resolve(false);
                break;
        }
    }
}
