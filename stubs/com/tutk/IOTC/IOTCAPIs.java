// Stand-in for the TUTK IOTC library's Java face (a native library in the real SDK): a session
// goes to the P2pDevice registered under the UID, with no network and no native load.
package com.tutk.IOTC;

import com.p2p.pppp_api.P2pDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_REMOTE_CLOSED = -22;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;
    /** The stand-in's own version. */
    static final int VERSION = 0x01000000;

    private static final Map<Integer, P2pDevice> sessions = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> usedChannels = new ConcurrentHashMap<>();

    static P2pDevice device(int sid) {
        P2pDevice device = sessions.get(sid);
        return device != null && device.isSession(sid) ? device : null;
    }

    public static int IOTC_Initialize2(int udpPort) {
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_DeInitialize() {
        for (Integer sid : sessions.keySet()) {
            IOTC_Session_Close(sid);
        }
        return IOTC_ER_NoERROR;
    }

    public static void IOTC_Get_Version(int[] version) {
        version[0] = VERSION;
    }

    /** Returns the session id, or an error when no device is online under the UID. */
    public static int IOTC_Connect_ByUID(String uid) {
        P2pDevice device = P2pDevice.find(uid);
        if (device == null) {
            return IOTC_ER_DEVICE_OFFLINE;
        }
        int sid = device.open();
        sessions.put(sid, device);
        return sid;
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        if (!sessions.containsKey(sid)) {
            return IOTC_ER_INVALID_SID;
        }
        P2pDevice device = device(sid);
        if (device == null) {
            return IOTC_ER_REMOTE_CLOSED;
        }
        info.Mode = (byte) (device.onLan ? 2 : 0);
        return IOTC_ER_NoERROR;
    }

    public static void IOTC_Session_Close(int sid) {
        P2pDevice device = sessions.remove(sid);
        usedChannels.remove(sid);
        if (device != null) {
            device.close(sid);
        }
    }

    /** Channel 0 is the client's own; each call hands out the next one. */
    public static int IOTC_Session_Get_Free_Channel(int sid) {
        return device(sid) == null ? IOTC_ER_INVALID_SID : usedChannels.merge(sid, 1, Integer::sum);
    }

    /** The devices on the LAN, nArray[0] of them. */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] nArray, int waitTimeMs) {
        return lanSearch(nArray, false);
    }

    public static st_LanSearchInfo2[] IOTC_Lan_Search2(int[] nArray, int waitTimeMs) {
        return (st_LanSearchInfo2[]) lanSearch(nArray, true);
    }

    private static st_LanSearchInfo[] lanSearch(int[] nArray, boolean withName) {
        List<P2pDevice> found = P2pDevice.all();
        found.removeIf(d -> !d.onLan);
        st_LanSearchInfo[] result = withName ? new st_LanSearchInfo2[found.size()] : new st_LanSearchInfo[found.size()];
        for (int i = 0; i < result.length; i++) {
            P2pDevice device = found.get(i);
            result[i] = withName ? new st_LanSearchInfo2() : new st_LanSearchInfo();
            result[i].UID = device.id.getBytes();
            result[i].IP = device.ip.getBytes();
            result[i].port = device.port;
            if (withName) {
                ((st_LanSearchInfo2) result[i]).DeviceName = device.name.getBytes();
            }
        }
        nArray[0] = result.length;
        return result;
    }
}
