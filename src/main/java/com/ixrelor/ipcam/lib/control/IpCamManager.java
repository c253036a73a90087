/*
 * Holds one Base_P2P_Api per device id and routes all per-device calls to it. initP2PApi creates
 * the entry, choosing PpcsConnection or P2PCamSession from the id format, and gives every entry
 * the shared m_Handler, current Context and frame buffer size. The other methods look up the entry
 * by did and dispatch on its concrete type; several do nothing for the TUTK type. Disconnections
 * are reported as Action_DisConnect messages posted to m_Handler. connect, reGetIFrame,
 * setconnectmodel and setfps assume the did is already registered.
 */
package com.ixrelor.ipcam.lib.control;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixrelor.ipcam.lib.intface.DownloadRecodeInterface;
import com.ixrelor.ipcam.lib.intface.PlayRecodeInterface;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.p2p.pppp_api.st_PPCS_Session;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class IpCamManager {

    /**
     * For PPCS talking, listen changes setTalking only while this is false, and startRecode
     * changes it only while isplaying is false.
     */
    private boolean isrecord = false;

    /**
     * One entry per did in creation order. Every lookup is a linear scan comparing base_did with
     * equals.
     */
    private ArrayList<Base_P2P_Api> m_Base_P2P_Apis = new ArrayList<>();

    /**
     * Message type codes written to Message.what. This class only posts Action_DisConnect.
     */
    public static final int Action_LanSearch = 0;
    public static final int Action_Connect = 1;
    public static final int Action_DisConnect = 2;
    public static final int Action_CmdOut = 3;
    public static final int Action_CmdIn = 4;
    public static final int Action_Video = 5;
    public static final int Action_No = -1;

    /**
     * Status codes kept in each api's connectStatus. disConnAll leaves DEV_WRONGPWD entries alone.
     */
    public static final int DEV_DISCONNECT = 0;
    public static final int DEV_CONNECTING = 1;
    public static final int DEV_CONNECTED = 2;
    public static final int DEV_WRONGPWD = 3;
    public static final int DEV_VERIFY_PWD = 4;
    public static final byte HI_P2P_SE_REAL_CHN = 0x02;
    public static final byte HI_P2P_SE_REAL_CHN_SENCOD = 0x04;
    /**
     * The two values getP2PTypeByID can return; they pick the connection class in initP2PApi.
     */
    public static final int P2P_Type_TUTK = 0;
    public static final int P2P_Type_PPCS = 1;

    /**
     * Static and shared by every instance. listen sets it for PPCS, and startRecode reads it.
     */
    public static boolean isplaying = false;

    IpCamInterFace m_IpCamInterFace = null;
    private NetDetectInterFace m_NetDetectInterFace = null;

    /**
     * Size in kilobytes. initP2PApi multiplies it by 1024, so the default 512 gives a 524288-byte
     * frameBufferSize. A change affects only apis created afterwards.
     */
    private int frameSize = 512;

    /**
     * 检测是否在线接口
     */
    private CheckDidOnlineInterFace mCheckDidOnlineInterFace = null;

    public void setmCheckDidOnlineInterFace(CheckDidOnlineInterFace mCheckDidOnlineInterFace) {
        this.mCheckDidOnlineInterFace = mCheckDidOnlineInterFace;
    }

    public int getVersionCode() {
        return 1;
    }


    public String getVersionName() {
        return "2.2.4";
    }

    /**
     * The value -1 means no status has been seen yet, so the first call to test only records a
     * baseline.
     */
    private int last_net_status = -1;

    private Context mContext;

    /**
     * Must be set before initP2PApi, because each new api copies mContext once when it is created.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * 网络监听检测接口
     */
    public void setM_NetDetectInterFace(NetDetectInterFace mNetDetectInterFace) {
        this.m_NetDetectInterFace = mNetDetectInterFace;
    }

    public void setIpCamInterFace(IpCamInterFace p_IpCamInterFace) {
        m_IpCamInterFace = p_IpCamInterFace;
    }

    /**
     * A did that is not registered is ignored. Both connection types receive the listener.
     */
    public void setRealLiveInfoInterface(String did, RealLiveInfoInterface realLiveInfoInterface) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            P2PCamSession tempCams = (P2PCamSession) base_p2P_api;
            tempCams.setLiveInfoListener(realLiveInfoInterface);
        } else if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            ppcsConnection.setLiveInfoListener(realLiveInfoInterface);
        }
    }

    /**
     * Only a PpcsConnection receives the listener; for a P2PCamSession the call has no effect.
     */
    public void setPlayRecodeInterface(String did, PlayRecodeInterface playRecodeInterface) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
        } else if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            ppcsConnection.setPlayRecordListener(playRecodeInterface);
        }
    }

    public void setDownloadRecodeInterface(String did, DownloadRecodeInterface downloadRecodeInterface) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
        } else if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            ppcsConnection.setDownloadRecordListener(downloadRecodeInterface);
        }
    }

    /**
     * The listener always hears the new status, even on the first call. Only a move from any other
     * value to 3 disconnects everything. For example, the sequence 1 then 3 calls disConnAll, 3
     * then 3 does nothing, and a first call with 3 only records it.
     */
    public void test(int net_stutas) {
        Log.i("aaaa", "网络变化--上一次网络 = " + last_net_status + "----当前网络 = " + net_stutas);
        if (m_NetDetectInterFace != null) {
            m_NetDetectInterFace.onNetChange(net_stutas);
        }

        if (last_net_status == -1) {
            last_net_status = net_stutas;
            return;
        }

        if (last_net_status != 3 && net_stutas == 3) {
            disConnAll();
            Log.i("aaaa", "--断开所有连接--没有网络");
        }
        last_net_status = net_stutas;
    }

    /**
     * conncetBreak runs once before each entry stops its session check and disconnects, and then
     * the registry is emptied. deinitP2P runs even when nothing was registered.
     */
    public void unInitAll() {
        if (m_Base_P2P_Apis != null && m_Base_P2P_Apis.size() > 0) {
            Base_P2P_Api.conncetBreak();
            for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
                Base_P2P_Api base_p2P_api = m_Base_P2P_Apis.get(i);
                Log.i("aaaa", "base_p2P_api:" + base_p2P_api.base_did);
                base_p2P_api.stopCheckSession();
                base_p2P_api.disConnect();
            }
            m_Base_P2P_Apis.clear();
        }
        Base_P2P_Api.deinitP2P();
    }

    /**
     * 断开某一连接
     *
     * @param did
     */
    public void unInit(String did) {
        if (m_Base_P2P_Apis == null) {
            return;
        }
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api base_p2P_api = m_Base_P2P_Apis.get(i);
            if (base_p2P_api.base_did != null && base_p2P_api.base_did.equals(did)) {
                base_p2P_api.disConnect();
            }
        }
    }

    /**
     * Each call starts a separate search thread bound to this manager.
     */
    public void lanSerch() {
        new LanSearchThread(this).start();
    }

    public void lanSerch2() {
        new LanSearchV2Thread(this).start();
    }

    /**
     * An existing entry is returned unchanged, so mContext and the buffer size are applied only at
     * creation. An id with three dash-separated parts becomes a PpcsConnection and any other id
     * becomes a P2PCamSession.
     */
    public Base_P2P_Api initP2PApi(String did) {
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api base_p2P_api = m_Base_P2P_Apis.get(i);
            if (base_p2P_api.base_did.equals(did)) {
                return base_p2P_api;
            }
        }

        Base_P2P_Api base_p2P_api = null;
        int p2p_Type = getP2PTypeByID(did);
        switch (p2p_Type) {
            case P2P_Type_TUTK:
                base_p2P_api = new P2PCamSession(did, m_Handler);
                break;
            case P2P_Type_PPCS:
                base_p2P_api = new PpcsConnection(did, m_Handler);
                break;
            default:
                base_p2P_api = new P2PCamSession(did, m_Handler);
                break;
        }

        base_p2P_api.setContext(mContext);
        base_p2P_api.frameBufferSize = frameSize * 1024;
        m_Base_P2P_Apis.add(base_p2P_api);
        return base_p2P_api;
    }

    /**
     * Marks the api DEV_CONNECTING, then returns the status code from its own connect using the
     * stored pw and model. An api that is already connected returns DEV_CONNECTED without a new
     * attempt.
     */
    static public int connect(Base_P2P_Api api) {
        if (api.getConnectStatus() != DEV_CONNECTED) {
            api.connectStatus = DEV_CONNECTING;
            return api.connect(api.pw, api.model);
        } else {
            return DEV_CONNECTED;
        }
    }

    /**
     * String.split drops trailing empty strings. So "A-B-C" and "A--B" both give three parts and
     * map to PPCS, while "A-B-" gives two parts and maps to TUTK.
     */
    public int getP2PTypeByID(String devid) {
        String[] ids = devid.split("-");
        if (ids.length == 3) {
            return P2P_Type_PPCS;
        }
        return P2P_Type_TUTK;
    }

    /**
     * A null did yields null. Otherwise the first entry in list order with an equal base_did is
     * returned.
     */
    public Base_P2P_Api getP2pApi(String did) {
        if (did == null) {
            return null;
        }
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api base_p2P_api = m_Base_P2P_Apis.get(i);
            if (base_p2P_api.base_did.equals(did)) {
                return base_p2P_api;
            }
        }
        return null;
    }

    /**
     * 清空某一did对应的Base_P2P_Api
     *
     * @param did
     */
    public void removeApi(String did) {
        if (m_Base_P2P_Apis == null) {
            return;
        }
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api base_p2P_api = m_Base_P2P_Apis.get(i);

            String did2 = base_p2P_api.base_did;
            if (did2 == null) {
                continue;
            }
            if (did2.equals(did)) {
                m_Base_P2P_Apis.remove(base_p2P_api);
                return;
            }
        }
    }

    /**
     * The password is stored even when already connected, so it is used on the next connect.
     * baseConnect is started only when the status is not DEV_CONNECTED.
     */
    public void connect(String did, String pw) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);

        base_p2P_api.pw = pw;

        if (base_p2P_api.getConnectStatus() != DEV_CONNECTED) {
            base_p2P_api.baseConnect();
        }
    }

    public void reGetIFrame(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        base_p2P_api.reGetIFrame();
    }

    /**
     * Registers the did if needed and tries a connection. The status code from the static connect
     * goes to the online-check listener, for example DEV_CONNECTED when the session was already
     * live.
     */
    public void checkdidonline(String did) {
        Base_P2P_Api base_p2P_api = initP2PApi(did);
        if (base_p2P_api != null) {
            // Read before connecting, so the removal below depends on the state before this call
            // and not on its result.
            boolean live = base_p2P_api.getConnectStatus() == DEV_CONNECTED;
            int result = connect(base_p2P_api);

            if (mCheckDidOnlineInterFace != null) {
                mCheckDidOnlineInterFace.onCheckDidOnlineState(result);
            }

            // A connection that was already live stays; otherwise the entry is removed, even if
            // it was registered before this call.
            if (!live) {
                base_p2P_api.disConnect();
                removeApi(did);
            }
        }


    }

    /**
     * Exactly one Action_DisConnect message is posted on every path: for an unknown did, an entry
     * that is already disconnected, or one just disconnected. api.disConnect is called only in the
     * last case.
     */
    public void disConnect(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            P2p_Action_Response m_Action_Response = new P2p_Action_Response(IpCamManager.Action_DisConnect, did,
                    0,
                    0, false, null, null);
            Message msg = new Message();
            msg.what = m_Action_Response.action_Type;
            msg.obj = m_Action_Response;
            m_Handler.sendMessage(msg);
            return;
        }
        if (base_p2P_api.getConnectStatus() == DEV_DISCONNECT) {
            P2p_Action_Response m_Action_Response = new P2p_Action_Response(IpCamManager.Action_DisConnect,
                    base_p2P_api.base_did, 0,
                    0, false, null, null);
            Message msg = new Message();
            msg.what = m_Action_Response.action_Type;
            msg.obj = m_Action_Response;
            m_Handler.sendMessage(msg);
        } else {
            base_p2P_api.disConnect();
            P2p_Action_Response m_Action_Response = new P2p_Action_Response(IpCamManager.Action_DisConnect,
                    base_p2P_api.base_did, 0,
                    0, false, null, null);
            Message msg = new Message();
            msg.what = m_Action_Response.action_Type;
            msg.obj = m_Action_Response;
            m_Handler.sendMessage(msg);
        }
        // Registered entries stop session checking even when they were already disconnected.
        base_p2P_api.stopCheckSession();
    }

    /**
     * A P2PCamSession always gets channel 0 and quality 0; only a PpcsConnection uses the chn and
     * quality passed in.
     */
    public void readVideo(String did, boolean isStart, byte chn, byte quality) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            base_p2P_api.startReadVideo(isStart, m_Handler, (byte) 0x00, (byte) 0x00);
        } else if (base_p2P_api instanceof PpcsConnection) {
            base_p2P_api.startReadVideo(isStart, m_Handler, chn, quality);
        }
    }

    /**
     * Mode 1 needs SDK 17 or later; below that it falls back to mode 0 and returns false. Modes 0
     * and 2 pass straight through. Any other value, such as 5, sets mode 0 but still returns true.
     * An unknown did returns false.
     */
    public boolean useHardWayDecode(String did, int hardware_mode) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return false;
        }
        switch (hardware_mode) {
            case 1:
                if (Build.VERSION.SDK_INT >= minSdkVersionForHardDecode) {
                    base_p2P_api.setDecodeWay(1);
                } else {
                    base_p2P_api.setDecodeWay(0);
                    return false;
                }
                break;
            case 0:
                base_p2P_api.setDecodeWay(0);
                break;
            case 2:
                base_p2P_api.setDecodeWay(2);
                break;
            default:
                base_p2P_api.setDecodeWay(0);
                break;
        }
        return true;
    }

    /**
     * The flag maps to setSpeak for a P2PCamSession and to setEchoRecording for a PpcsConnection.
     */
    public void speak(String did, boolean isStart) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            P2PCamSession tempCams = (P2PCamSession) base_p2P_api;
            tempCams.setSpeak(isStart);
        } else if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            ppcsConnection.setEchoRecording(isStart);
        }

    }

    /**
     * For a PpcsConnection, isplaying is always updated, but setTalking is skipped while a
     * recording started by startRecode is active.
     */
    public void listen(String did, boolean isStart) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            P2PCamSession tempCams = (P2PCamSession) base_p2P_api;
            tempCams.setAudio(isStart);
        } else if (base_p2P_api instanceof PpcsConnection) {
            isplaying = isStart;
            if (!isrecord) {
                PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
                ppcsConnection.setTalking(isStart);
            }
        }

    }

    /**
     * Playback audio maps to setAudioReceive for TUTK and to setTalkingDirect for PPCS.
     */
    public void listenPlayBack(String did, boolean isStart) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            P2PCamSession tempCams = (P2PCamSession) base_p2P_api;
            tempCams.setAudioReceive(isStart);
        } else if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            ppcsConnection.setTalkingDirect(isStart);
        }

    }

    public void readPlaybackVideo(String did, boolean isStart, int quality) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            base_p2P_api.startReadPlaybackVideo(isStart, quality);
        } else if (base_p2P_api instanceof PpcsConnection) {
            base_p2P_api.startReadPlaybackVideo(isStart, quality);
        }
    }

    /**
     * TUTK only: it queues command 794 with value 16 when isStop is true and 7 otherwise, plus the
     * caller's bytes. For a PpcsConnection nothing is sent.
     */
    public void sendPlayBack(String did, byte[] bytes, boolean isStop) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            CMD_Head temp_Head;
            if (isStop) {
                temp_Head = new CMD_Head(did, 0, 794,
                        AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(((P2PCamSession) base_p2P_api).avChannel, 16, 0, bytes));
            } else {
                temp_Head = new CMD_Head(did, 0, 794,
                        AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(((P2PCamSession) base_p2P_api).avChannel,
                                7, 0, bytes));
            }
            sendCmd(temp_Head);
        } else if (base_p2P_api instanceof PpcsConnection) {

        }
    }

    /**
     * TUTK only. The requested event window runs from three days before now up to now.
     * getTimeInMillis returns epoch milliseconds, so the GMT zone does not shift the two bounds.
     */
    public void senEventListREQ(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            Calendar from = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            from.add(Calendar.DAY_OF_YEAR, -3);
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

            CMD_Head temp_Head = new CMD_Head(did, 1006, 792,
                    AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(((P2PCamSession) base_p2P_api).avChannel,
                            from.getTimeInMillis(), end.getTimeInMillis(), (byte) 0, (byte) 0));

            sendCmd(temp_Head);
        } else if (base_p2P_api instanceof PpcsConnection) {

        }

    }

    /**
     * Returns -1 for an unknown did or for a type that is neither connection class.
     */
    public int getConnMode(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return -1;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            P2PCamSession tempCams = (P2PCamSession) base_p2P_api;
            return tempCams.getSessionMode();
        } else if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            return ppcsConnection.getConnectMode();
        }
        return -1;
    }

    /**
     * An unregistered did is reported as DEV_DISCONNECT, not as an error.
     */
    public int getConnectStatus(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return DEV_DISCONNECT;
        }
        return base_p2P_api.getConnectStatus();
    }

    /**
     * Only a P2PCamSession fills in version fields; a PpcsConnection gets an empty DeviceInfo.
     */
    public DeviceInfo getDevInfo(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);

        if (base_p2P_api == null) {
            return null;
        }
        if (base_p2P_api instanceof P2PCamSession) {
            DeviceInfo deviceInfo = new DeviceInfo();
            P2PCamSession tempCams = (P2PCamSession) base_p2P_api;
            deviceInfo.apiVersion = tempCams.getAvVersion();
            deviceInfo.firmVersion = tempCams.getIotcVersion();
            return deviceInfo;
        } else if (base_p2P_api instanceof PpcsConnection) {
            DeviceInfo deviceInfo = new DeviceInfo();
            return deviceInfo;
        }
        return null;
    }

    /**
     * PPCS only. When the remote and local addresses match up to their last dot, mode is forced to
     * 2. If either address has no dot or the prefixes differ, the session's own mode is used. When
     * there is no session info, only error is filled, from the static checkResult.
     */
    public DeviceInfo getsessioninfo(String did) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);

        if (base_p2P_api == null) {
            return null;
        }
        if (base_p2P_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2P_api;
            st_PPCS_Session temp = ppcsConnection.getSessionInfo();
            DeviceInfo deviceInfo = new DeviceInfo();
            if (temp != null) {
                deviceInfo.remoteip = temp.getRemoteIP();
                deviceInfo.remoteport = temp.getRemotePort();
                deviceInfo.localip = temp.getMyLocalIP();
                deviceInfo.localport = temp.getMyLocalPort();

                int index1 = deviceInfo.remoteip.lastIndexOf(".");
                int index2 = deviceInfo.localip.lastIndexOf(".");

                if (index1 == -1 || index2 == -1) {
                    deviceInfo.mode = temp.getMode();
                } else if (deviceInfo.remoteip.substring(0, index1).equals(deviceInfo.localip.substring(0, index2))) {
                    deviceInfo.mode = 2;
                } else {
                    deviceInfo.mode = temp.getMode();
                }

            }
            deviceInfo.error = PpcsConnection.checkResult;
            return deviceInfo;
        }
        return null;
    }

    /**
     * Returns false for a null command, a did with no registered api or a full command queue.
     */
    public boolean sendCmd(CMD_Head cmd) {
        if (cmd == null) {
            return false;
        }

        // The command is routed by its own did field, so it must match a registered entry.
        Base_P2P_Api base_p2P_api = getP2pApi(cmd.did);

        if (base_p2P_api == null) {
            return false;
        }

        // Queueing and the full-queue result are handled by the api's own sendCmd.
        return base_p2P_api.sendCmd(cmd);
    }

    /**
     * Values 0 to 3 and 6 send command 1005/4097 with ctrlType as the first byte, for example 2
     * gives parseContent(2, 8, 0, 0, 0, 0). Any other value sends nothing. An unregistered did
     * fails silently in sendCmd.
     */
    public void controlPTZ(String did, int ctrlType) {
        CMD_Head temp_Head;
        switch (ctrlType) {
            case 0:
                temp_Head = new CMD_Head(did, 1005, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                sendCmd(temp_Head);
                break;
            case 1:
                temp_Head = new CMD_Head(did, 1005, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                sendCmd(temp_Head);
                break;
            case 2:
                temp_Head = new CMD_Head(did, 1005, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                sendCmd(temp_Head);
                break;
            case 3:
                temp_Head = new CMD_Head(did, 1005, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                sendCmd(temp_Head);
                break;

            case 6:
                temp_Head = new CMD_Head(did, 1005, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                sendCmd(temp_Head);
                break;
        }
    }

    public void set_api_decode_type(String did, boolean isHardWorkDecode) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);
        if (base_p2P_api == null) {
            return;
        }
        base_p2P_api.set_api_decode_type(isHardWorkDecode);
    }

    /**
     * The stored model is passed to api.connect by the static connect on the next attempt.
     */
    public void setconnectmodel(String did, int model) {
        Base_P2P_Api base_p2P_api = getP2pApi(did);

        base_p2P_api.model = model;

    }


    /**
     * For a PpcsConnection, talking follows the recording flag only while listen has not turned
     * playback audio on. For example, after listen(true), startRecode(true) leaves setTalking
     * alone, and a later listen(false) is also skipped while isrecord is true.
     */
    public void startRecode(String did, boolean isRecord, String path, int width, int height) {
        Base_P2P_Api base_p2p_api = getP2pApi(did);
        if (base_p2p_api == null) {
            return;
        }
        if (base_p2p_api instanceof P2PCamSession) {
            P2PCamSession tempCams = (P2PCamSession) base_p2p_api;
            tempCams.startRecording(isRecord, path, width, height);
        } else if (base_p2p_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2p_api;
            if (!isplaying) {
                ppcsConnection.setTalking(isRecord);
            }
            isrecord = isRecord;
            ppcsConnection.startRecording(isRecord, path, width, height);
        }
    }

    /**
     * Only a PpcsConnection saves video; for a P2PCamSession the call has no effect.
     */
    public void startDownLoad(String did, boolean isRecord, String path) {
        Base_P2P_Api base_p2p_api = getP2pApi(did);
        if (base_p2p_api == null) {
            return;
        }
        if (base_p2p_api instanceof P2PCamSession) {
        } else if (base_p2p_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2p_api;
            ppcsConnection.startSavingVideo(isRecord, path);
        }
    }

    /**
     * The fps value is stored on the api as given; the did must already be registered.
     */
    public void setfps(String did, int sdkFps) {
        Base_P2P_Api base_p2p_api = getP2pApi(did);

        base_p2p_api.fps = sdkFps;
    }

    /**
     * dataMemory above 500 gives 512, above 300 gives 300, and anything else gives 128. So 500
     * maps to 300 and 300 maps to 128. The new size applies only to apis created afterwards.
     */
    public void setFrameSize(Context context, long dataMemory) {
        if (dataMemory > 500) {
            frameSize = 512;
        } else if (dataMemory > 300) {
            frameSize = 300;
        } else {
            frameSize = 128;
        }
    }

    /**
     * Only a PpcsConnection receives the skip-play flag.
     */
    public void setIsSkipPlay(String did, boolean isSkip) {
        Base_P2P_Api base_p2p_api = getP2pApi(did);
        if (base_p2p_api == null) {
            return;
        }
        if (base_p2p_api instanceof P2PCamSession) {
        } else if (base_p2p_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2p_api;
            ppcsConnection.setSkipPlay(isSkip);
        }
    }

    /**
     * PPCS only: six settings are applied in turn, and the did itself is passed as the device
     * name.
     */
    public void setCamFpsBps(String did, int modelFps, int lightMode, int volume, int resolution, int zoom) {
        Base_P2P_Api base_p2p_api = getP2pApi(did);
        if (base_p2p_api == null) {
            return;
        }
        if (base_p2p_api instanceof P2PCamSession) {
        } else if (base_p2p_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2p_api;
            ppcsConnection.setFps(modelFps);
            ppcsConnection.setMediaType(lightMode);
            ppcsConnection.setAudioVolume(volume);
            ppcsConnection.setPictureQuality(resolution);
            ppcsConnection.setZoomLevel(zoom);
            ppcsConnection.setDeviceName(did);
        }
    }

    /**
     * Only a PpcsConnection receives these device settings.
     */
    public void setCamDevInfo(String did, String nick, int nightMode, int floodLight, int flip, int ledLight, int rollBack) {
        Base_P2P_Api base_p2p_api = getP2pApi(did);
        if (base_p2p_api == null) {
            return;
        }
        if (base_p2p_api instanceof P2PCamSession) {
        } else if (base_p2p_api instanceof PpcsConnection) {
            PpcsConnection ppcsConnection = (PpcsConnection) base_p2p_api;
            ppcsConnection.setDeviceInfo(nick, nightMode, floodLight, flip, ledLight, rollBack);
        }
    }

    /**
     * Entries in DEV_WRONGPWD are skipped and get no message. Every other entry is disconnected
     * and gets one Action_DisConnect message. All entries stay registered.
     */
    private void disConnAll() {
        if (m_Base_P2P_Apis != null) {
            Base_P2P_Api.conncetBreak();
            for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
                Base_P2P_Api base_p2P_api = m_Base_P2P_Apis.get(i);
                if (base_p2P_api.connectStatus == DEV_WRONGPWD) {
                    continue;
                }
                base_p2P_api.disConnect();
                P2p_Action_Response dis_Action_Response = new P2p_Action_Response(IpCamManager.Action_DisConnect,
                        base_p2P_api.base_did, 0, 0, false, null, null);
                Message msg = new Message();
                msg.what = dis_Action_Response.action_Type;
                msg.obj = dis_Action_Response;
                m_Handler.sendMessage(msg);
            }
        }
    }

    private final int minSdkVersionForHardDecode = 17;

    /**
     * The one handler given to every api this manager creates and to readVideo, so all their
     * messages arrive through it.
     */
    Handler m_Handler = new MessageHandler(this);

    private static boolean isSupportHardwareDecode;
    private static IpCamManager m_Instance;

    /**
     * The instance is created on the first call and the same one is returned on every later call.
     */
    public static IpCamManager getInstance() {
        if (m_Instance == null) {
            m_Instance = new IpCamManager();
        }
        return m_Instance;
    }

    /**
     * Used by ConnectThread for the periodic check of a connection that is already live.
     */
    static public int sessionCheck(Base_P2P_Api api) {
        return api.sessionCheck();
    }

    /**
     * Acts only on an api that is not DEV_CONNECTED. It sets DEV_CONNECTING before calling
     * disConnect, and a connected api is left unchanged.
     */
    public static void disConnect(Base_P2P_Api api) {
        if (api.getConnectStatus() != IpCamManager.DEV_CONNECTED) {
            api.connectStatus = DEV_CONNECTING;
            api.disConnect();
        }
    }
}
