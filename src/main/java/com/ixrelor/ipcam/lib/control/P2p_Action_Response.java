package com.ixrelor.ipcam.lib.control;

import android.os.Handler;
import android.os.Message;

/**
 * One result posted to IpCamManager's handler: action_Type is one of IpCamManager's Action_*
 * values. For Action_Video, status holds the frames and data the bytes (Integer) of the last
 * second.
 */
public class P2p_Action_Response {
    public int action_Type;
    public String did;
    public int status;
    public int cmdtype;
    public boolean result;
    public Ret_Cmd ret_Cmd;
    public Object data;

    public P2p_Action_Response(int action_Type, String did, int status, int cmdtype, boolean result,
                               Ret_Cmd ret_Cmd, Object data) {
        this.action_Type = action_Type;
        this.did = did;
        this.status = status;
        this.cmdtype = cmdtype;
        this.result = result;
        this.ret_Cmd = ret_Cmd;
        this.data = data;
    }

    void sendTo(Handler handler) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, action_Type, this));
        }
    }
}
