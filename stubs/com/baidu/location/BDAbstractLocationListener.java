// Stand-in for the Baidu location SDK (a location service): hears the fixes a LocationClient gets.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
