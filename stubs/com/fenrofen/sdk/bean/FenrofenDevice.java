// Stand-in for the camera cloud SDK's device list bean: an account's cameras and doorbells.
package com.fenrofen.sdk.bean;

import java.util.List;

public class FenrofenDevice {
    private final List<CameraInfo> ipcs;
    private final List<CameraInfo> bells;

    public FenrofenDevice(List<CameraInfo> ipcs, List<CameraInfo> bells) {
        this.ipcs = ipcs;
        this.bells = bells;
    }

    public List<CameraInfo> getIpcs() {
        return ipcs;
    }

    public List<CameraInfo> getBells() {
        return bells;
    }

    @Override
    public String toString() {
        return "FenrofenDevice{ipcs=" + ipcs.size() + ", bells=" + bells.size() + "}";
    }
}
