// Stand-in for the IR SDK's device list: the blasters the device cloud knows that are online.
package com.yaokan.sdk.wifi;

import android.content.Context;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    private static final DeviceManager sInstance = new DeviceManager();

    public static DeviceManager instanceDeviceManager(Context context) {
        return sInstance;
    }

    public List<GizWifiDevice> getCanUseGizWifiDevice() {
        List<GizWifiDevice> devices = new ArrayList<>();
        for (GizWifiDevice device : GizWifiSDK.sharedInstance().getDeviceList()) {
            if (device.getNetStatus() != GizWifiDeviceNetStatus.GizDeviceOffline) {
                devices.add(device);
            }
        }
        return devices;
    }
}
