// Stand-in for the TUTK IOTC library's LAN search result.
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}
