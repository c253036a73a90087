// Stand-in for the camera cloud SDK's camera bean (a device with its cloud record, not rebuilt):
// the camera's sn, name, type (4 is a doorbell), pan-tilt and alarm push switch, the account it
// is bound to, the pairing token it joined with, the alarms recorded for it and the recordings it
// holds ({start, end}, ms). getAddStatus answers for the logged-in account: 1 not bound, 2 bound to
// another account, 3 bound to it.
package com.fenrofen.sdk.bean;

import com.fenrofen.sdk.FenrofenUser;
import com.ppstrong.ppsplayer.BaseDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraInfo extends BaseDeviceInfo {
    private final String snNum;
    private final int devTypeID;
    private final int ptz;
    private String deviceName;
    private String deviceID;
    private int closePush;
    public String owner;
    public String qrToken;
    public final List<DeviceAlarmMessage> alarms = new ArrayList<>();
    public final List<long[]> recordings = new ArrayList<>();

    public CameraInfo(String snNum, String deviceName, String deviceUUID, String hostKey, int devTypeID, int ptz) {
        super(deviceUUID, hostKey);
        this.snNum = snNum;
        this.deviceName = deviceName;
        this.devTypeID = devTypeID;
        this.ptz = ptz;
    }

    public String getSnNum() {
        return snNum;
    }

    public int getDevTypeID() {
        return devTypeID;
    }

    public int getPtz() {
        return ptz;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public int getClosePush() {
        return closePush;
    }

    public void setClosePush(int closePush) {
        this.closePush = closePush;
    }

    public int getAddStatus() {
        UserInfo user = FenrofenUser.getInstance().getUserInfo();
        return owner == null ? 1 : user != null && owner.equals(user.uid) ? 3 : 2;
    }
}
