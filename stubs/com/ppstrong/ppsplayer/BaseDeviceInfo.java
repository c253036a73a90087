// Stand-in for the P2P camera player library's device identity (a device, not rebuilt): what a
// player connects with (uuid and host key; factory 0, no init string), whether the device is
// switched on, and the settings the device keeps, as JSON sections ("device", "motion_detect",
// "bell").
package com.ppstrong.ppsplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDeviceInfo {
    private final String deviceUUID;
    private final String hostKey;
    public boolean online = true;
    public final JSONObject settings = new JSONObject();

    public BaseDeviceInfo(String deviceUUID, String hostKey) {
        this.deviceUUID = deviceUUID;
        this.hostKey = hostKey;
        try {
            settings.put("device", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public String getHostKey() {
        return hostKey;
    }

    public int getFactory() {
        return 0;
    }

    public String getInitstring() {
        return "";
    }
}
