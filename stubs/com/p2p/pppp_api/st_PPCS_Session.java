// Stand-in for the PPCS library's session info (filled by PPCS_Check).
package com.p2p.pppp_api;

public class st_PPCS_Session {
    String remoteIP = "";
    int remotePort;
    String localIP = "";
    int localPort;
    int mode;

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getMyLocalIP() {
        return localIP;
    }

    public int getMyLocalPort() {
        return localPort;
    }

    /** 0 for a direct (P2P) session, 1 for a relayed one. */
    public int getMode() {
        return mode;
    }
}
