// Stand-in for the Baidu location SDK (a location service): one fix, taken from the phone's location
// as it is (no change of datum).
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final Location mLocation;

    BDLocation(Location location) {
        mLocation = location;
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public float getDirection() {
        return mLocation.getBearing();
    }
}
