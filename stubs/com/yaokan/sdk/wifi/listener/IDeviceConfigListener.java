// Stand-in for the IR SDK's Wi-Fi onboarding: the listener onboarding answers to.
package com.yaokan.sdk.wifi.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

public interface IDeviceConfigListener {
    void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey);

    void didSetDeviceOnboardingX(GizWifiErrorCode result, GizWifiDevice device);
}
