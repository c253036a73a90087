// Stand-in for the camera cloud SDK's alarm list callback: the alarms, their camera and whether
// more are left.
package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;

import java.util.List;

public interface IGetAlarmMessagesCallback {
    void onSuccess(List<DeviceAlarmMessage> messages, CameraInfo cameraInfo, boolean hasMore);

    void onError(int code, String msg);
}
