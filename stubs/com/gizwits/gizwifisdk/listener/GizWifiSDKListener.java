// Stand-in for the Gizwits device cloud SDK: the listener its login and bind calls answer to.
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

public abstract class GizWifiSDKListener {
    public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
    }

    public void didBindDevice(GizWifiErrorCode result, String did) {
    }
}
