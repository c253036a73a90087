// Stand-in for the Baidu location SDK (a location service): what a LocationClient asks for. The
// stand-in gives coordinates as the phone has them and no address.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }
}
