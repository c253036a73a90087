// Stand-in for the TUTK IOTC library's session info (filled by IOTC_Session_Check).
package com.tutk.IOTC;

public class St_SInfo {
    /** 0 direct (P2P), 1 relayed, 2 LAN. */
    public byte Mode;
}
