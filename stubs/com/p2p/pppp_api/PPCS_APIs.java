// Stand-in for the PPCS P2P library's Java face (a native library in the real SDK): a session goes
// to the P2pDevice registered under the DID, with no network and no native load.
package com.p2p.pppp_api;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    private static final Map<Integer, P2pDevice> sessions = new ConcurrentHashMap<>();

    /** Returns the session handle, or an error when no device is online under the DID. */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        P2pDevice device = P2pDevice.find(did);
        if (device == null) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        int handle = device.open();
        sessions.put(handle, device);
        return handle;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        P2pDevice device = sessions.get(handle);
        if (device == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (!device.isSession(handle)) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        info.remoteIP = device.ip;
        info.remotePort = device.port;
        info.localIP = InetAddress.getLoopbackAddress().getHostAddress();
        info.mode = device.onLan ? 0 : 1;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        P2pDevice device = sessions.get(handle);
        if (device == null) {
            size[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return device.read(handle, channel, buf, size, timeoutMs);
    }

    /** Returns the bytes written, or an error. */
    public static int PPCS_Write(int handle, byte channel, byte[] buf, int len) {
        P2pDevice device = sessions.get(handle);
        if (device == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (!device.isSession(handle)) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        device.write(channel, Arrays.copyOf(buf, len));
        return len;
    }

    public static int PPCS_Close(int handle) {
        P2pDevice device = sessions.remove(handle);
        if (device == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        device.close(handle);
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Connects here finish at once, so there is never one to break. */
    public static int PPCS_Connect_Break() {
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_DeInitialize() {
        for (Integer handle : sessions.keySet()) {
            PPCS_Close(handle);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }
}
