// Stand-in for the IR SDK's Wi-Fi onboarding (airlink) of the IR blaster (a device): a blaster in
// pairing mode (put in waitingDevices, as pressing its key does) takes the network it is sent and
// comes online, and the device cloud then knows it; with none waiting, onboarding times out.
package com.yaokan.sdk.wifi;

import android.content.Context;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.yaokan.sdk.wifi.listener.IDeviceConfigListener;

import java.util.ArrayList;
import java.util.List;

public class DeviceConfig {
    /** Blasters in pairing mode; the next onboarding takes the first. */
    public static final List<GizWifiDevice> waitingDevices = new ArrayList<>();
    private final IDeviceConfigListener mListener;
    private String mSsid;
    private String mPassword;

    public DeviceConfig(Context context, IDeviceConfigListener listener) {
        mListener = listener;
    }

    public void setPwdSSID(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
    }

    public void startAirlink(String ssid, String password) {
        setPwdSSID(ssid, password);
        mListener.didSetDeviceOnboardingX(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, null);
        if (waitingDevices.isEmpty()) {
            mListener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, null, null, null);
            mListener.didSetDeviceOnboardingX(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, null);
            return;
        }
        GizWifiDevice device = waitingDevices.remove(0);
        device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
        GizWifiSDK.sharedInstance().getDeviceList().add(device);
        mListener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, device.getMacAddress(), device.getDid(), device.getProductKey());
        mListener.didSetDeviceOnboardingX(GizWifiErrorCode.GIZ_SDK_SUCCESS, device);
    }
}
