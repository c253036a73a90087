// Stand-in for the TUTK AV library's Java face (a native library in the real SDK): each AV
// channel carries IO controls, video and audio between the app and the session's P2pDevice.
package com.tutk.IOTC;

import com.p2p.pppp_api.P2pDevice;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AVAPIs {
    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_TIMEOUT = -20011;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;

    /** avIndex: {session id, channel} */
    private static final Map<Integer, int[]> channels = new ConcurrentHashMap<>();
    private static final AtomicInteger nextIndex = new AtomicInteger();

    /**
     * The count is only echoed back: unlike the TUTK library, which caps AV channels at
     * maxChannels, this stub sets no limit on how many indexes avServStart hands out.
     */
    public static int avInitialize(int maxChannels) {
        return maxChannels;
    }

    public static int avDeInitialize() {
        channels.clear();
        return 0;
    }

    public static int avGetAVApiVer() {
        return IOTCAPIs.VERSION;
    }

    /** Returns the AV index, or an error for a closed session or a wrong password. */
    public static int avClientStart(int sid, String account, String password, int timeoutSec, int[] servType, int channel) {
        // Unlike the library, this stub ignores the account, the timeout and servType: servType[0]
        // is never filled in, and only the password is compared.
        P2pDevice device = IOTCAPIs.device(sid);
        if (device != null && !device.password.equals(password)) {
            return AV_ER_WRONG_VIEWACCorPWD;
        }
        return avServStart(sid, null, null, timeoutSec, 0, channel);
    }

    /** Starts the app's own end of a channel, for audio it sends. */
    public static int avServStart(int sid, byte[] account, byte[] password, int timeoutSec, int servType, int channel) {
        // The account, password and timeout are ignored, and the index comes back at once, whereas
        // the library waits for the other end to connect.
        if (IOTCAPIs.device(sid) == null) {
            return AV_ER_INVALID_SID;
        }
        int index = nextIndex.getAndIncrement();
        channels.put(index, new int[]{sid, channel});
        return index;
    }

    public static void avClientStop(int avIndex) {
        channels.remove(avIndex);
    }

    public static void avServStop(int avIndex) {
        channels.remove(avIndex);
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int len) {
        return send(avIndex, P2pDevice.IOCTRL, new P2pDevice.Msg(ioType, null, Arrays.copyOf(data, len)));
    }

    public static int avSendAudioData(int avIndex, byte[] data, int len, byte[] frameInfo, int infoLen) {
        return send(avIndex, P2pDevice.AUDIO, new P2pDevice.Msg(0, Arrays.copyOf(frameInfo, infoLen), Arrays.copyOf(data, len)));
    }

    /** Returns the body length, or AV_ER_TIMEOUT when none came within timeoutMs. */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxLen, int timeoutMs) {
        Object got = receive(avIndex, P2pDevice.IOCTRL, timeoutMs);
        if (!(got instanceof P2pDevice.Msg)) {
            return got == null ? AV_ER_TIMEOUT : (Integer) got;
        }
        ioType[0] = ((P2pDevice.Msg) got).type;
        return copy(((P2pDevice.Msg) got).data, buf, maxLen);
    }

    /** Returns the frame size, or AV_ER_DATA_NOREADY when no frame is waiting. */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] outBufSize, int[] outFrmSize,
                                       byte[] frameInfo, int infoMaxSize, int[] outFrmInfoBufSize, int[] frameIndex) {
        Object got = receive(avIndex, P2pDevice.VIDEO, 0);
        if (!(got instanceof P2pDevice.Msg)) {
            return got == null ? AV_ER_DATA_NOREADY : (Integer) got;
        }
        P2pDevice.Msg frame = (P2pDevice.Msg) got;
        outFrmInfoBufSize[0] = copy(frame.info, frameInfo, infoMaxSize);
        frameIndex[0] = frame.type;
        outFrmSize[0] = frame.data.length;
        outBufSize[0] = copy(frame.data, buf, bufMaxSize);
        return outBufSize[0];
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int maxLen, byte[] frameInfo, int infoMaxSize, int[] frameIndex) {
        Object got = receive(avIndex, P2pDevice.AUDIO, 0);
        if (!(got instanceof P2pDevice.Msg)) {
            return got == null ? AV_ER_DATA_NOREADY : (Integer) got;
        }
        copy(((P2pDevice.Msg) got).info, frameInfo, infoMaxSize);
        frameIndex[0] = ((P2pDevice.Msg) got).type;
        return copy(((P2pDevice.Msg) got).data, buf, maxLen);
    }

    private static int send(int avIndex, int kind, P2pDevice.Msg msg) {
        int[] channel = channels.get(avIndex);
        P2pDevice device = channel == null ? null : IOTCAPIs.device(channel[0]);
        if (device == null) {
            return channel == null ? AV_ER_INVALID_ARG : AV_ER_SESSION_CLOSE_BY_REMOTE;
        }
        device.write(P2pDevice.tutk(channel[1], kind), msg);
        return 0;
    }

    /** The next message, null when none came, or an error code. */
    private static Object receive(int avIndex, int kind, int timeoutMs) {
        int[] channel = channels.get(avIndex);
        P2pDevice device = channel == null ? null : IOTCAPIs.device(channel[0]);
        if (device == null) {
            return channel == null ? AV_ER_INVALID_ARG : AV_ER_SESSION_CLOSE_BY_REMOTE;
        }
        return device.take(P2pDevice.tutk(channel[1], kind), timeoutMs);
    }

    private static int copy(byte[] from, byte[] to, int max) {
        int n = Math.min(from.length, Math.min(max, to.length));
        System.arraycopy(from, 0, to, 0, n);
        return n;
    }
}
