// Stand-in for the Gizwits device cloud SDK's device, here the Wi-Fi IR blaster itself (a device):
// it is offline until onboarding brings it on a network, bound once the cloud binds it to a user,
// and controlled while subscribed and online. setNetStatus is the device's side (power, network).
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import java.util.UUID;

public class GizWifiDevice {
    private final String macAddress;
    private final String productKey;
    private final String did;
    private GizWifiDeviceNetStatus netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
    private boolean bind;

    public GizWifiDevice(String macAddress, String productKey) {
        this.macAddress = macAddress;
        this.productKey = productKey;
        this.did = UUID.nameUUIDFromBytes((productKey + macAddress).getBytes()).toString();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getDid() {
        return did;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(GizWifiDeviceNetStatus netStatus) {
        this.netStatus = netStatus;
    }

    public boolean isBind() {
        return bind;
    }

    void setBind(boolean bind) {
        this.bind = bind;
    }

    /** An online device becomes controlled while subscribed; an offline one stays offline. */
    public void setSubscribe(boolean subscribed) {
        if (netStatus != GizWifiDeviceNetStatus.GizDeviceOffline) {
            netStatus = subscribed ? GizWifiDeviceNetStatus.GizDeviceControlled : GizWifiDeviceNetStatus.GizDeviceOnline;
        }
    }

    @Override
    public String toString() {
        return "GizWifiDevice{mac=" + macAddress + ", did=" + did + ", netStatus=" + netStatus + "}";
    }
}
