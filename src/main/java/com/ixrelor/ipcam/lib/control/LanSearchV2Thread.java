package com.ixrelor.ipcam.lib.control;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

/**
 * 局域网搜索 V2: as LanSearchThread, with st_LanSearchInfo2 (which adds the device name).
 */
class LanSearchV2Thread extends LanSearchThread {

    LanSearchV2Thread(IpCamManager manager) {
        super(manager);
    }

    @Override
    st_LanSearchInfo[] search(int[] count) {
        return IOTCAPIs.IOTC_Lan_Search2(count, 2000);
    }
}
