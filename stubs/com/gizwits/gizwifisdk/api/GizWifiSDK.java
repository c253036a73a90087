// Stand-in for the Gizwits device cloud SDK (a cloud service): a login answers for the account it
// was given (an empty user name or password is refused) with a token of its own; binding a device
// needs a token it handed out and a device it knows. It holds the devices that came on a network
// through onboarding.
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GizWifiSDK {
    private static final GizWifiSDK sInstance = new GizWifiSDK();
    private final Map<String, String> mUidByToken = new HashMap<>();
    private final List<GizWifiDevice> mDeviceList = new ArrayList<>();
    private final String mAnonymousUid = UUID.randomUUID().toString();
    private GizWifiSDKListener mListener;

    public static GizWifiSDK sharedInstance() {
        return sInstance;
    }

    public void setListener(GizWifiSDKListener listener) {
        mListener = listener;
    }

    public List<GizWifiDevice> getDeviceList() {
        return mDeviceList;
    }

    public void userLogin(String username, String password) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            mListener.didUserLogin(GizWifiErrorCode.GIZ_SDK_PARAM_INVALID, null, null);
            return;
        }
        loggedIn(UUID.nameUUIDFromBytes(username.getBytes()).toString());
    }

    public void userLoginAnonymous() {
        loggedIn(mAnonymousUid);
    }

    private void loggedIn(String uid) {
        String token = UUID.randomUUID().toString();
        mUidByToken.put(token, uid);
        mListener.didUserLogin(GizWifiErrorCode.GIZ_SDK_SUCCESS, uid, token);
    }

    public void bindRemoteDevice(String uid, String token, String mac, String productKey) {
        if (uid == null || !uid.equals(mUidByToken.get(token))) {
            mListener.didBindDevice(GizWifiErrorCode.GIZ_SDK_USER_NOT_LOGIN, null);
            return;
        }
        for (GizWifiDevice device : mDeviceList) {
            if (device.getMacAddress().equals(mac) && device.getProductKey().equals(productKey)) {
                device.setBind(true);
                mListener.didBindDevice(GizWifiErrorCode.GIZ_SDK_SUCCESS, device.getDid());
                return;
            }
        }
        mListener.didBindDevice(GizWifiErrorCode.GIZ_SDK_DEVICE_DID_INVALID, null);
    }
}
