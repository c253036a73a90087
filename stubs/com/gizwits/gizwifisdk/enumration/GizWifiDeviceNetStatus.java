// Stand-in for the Gizwits device cloud SDK: a device's network state (controlled: online and
// subscribed by this app).
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
