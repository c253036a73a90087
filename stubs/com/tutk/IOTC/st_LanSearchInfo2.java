// Stand-in for the TUTK IOTC library's LAN search result with the device name.
package com.tutk.IOTC;

public class st_LanSearchInfo2 extends st_LanSearchInfo {
    public byte[] DeviceName;
}
