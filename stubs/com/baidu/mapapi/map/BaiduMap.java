// Stand-in for the Baidu map SDK (a map host): the map's overlays, info windows, status and my
// location as the app sets them, and the app's click listener. click is what a tap on the map at that
// point does.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    private final List<InfoWindow> mInfoWindows = new ArrayList<>();
    private final List<MarkerOptions> mOverlays = new ArrayList<>();
    private OnMapClickListener mOnMapClickListener;
    private MapStatus mMapStatus;
    private MyLocationData mMyLocationData;
    private boolean mMyLocationEnabled;

    public void setMapType(int mapType) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = mMyLocationEnabled ? data : null;
    }

    public List<InfoWindow> getAllInfoWindows() {
        return mInfoWindows;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        mInfoWindows.add(infoWindow);
    }

    public void addOverlay(MarkerOptions options) {
        mOverlays.add(options);
    }

    public void clear() {
        mOverlays.clear();
        mInfoWindows.clear();
    }

    public void setMapStatus(MapStatusUpdate update) {
        mMapStatus = update.mapStatus;
    }

    public void click(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }
}
