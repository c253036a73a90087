// Stand-in for the IR SDK: the listener the blaster reports learned keys to.
package com.yaokan.sdk.wifi.listener;

import com.yaokan.sdk.model.DeviceDataStatus;

public interface LearnCodeListener {
    void didReceiveData(DeviceDataStatus dataStatus, String data);
}
