/*
 * Polls every 500 ms, while session.playbackEnabled is true, for IO-control messages on
 * session.playbackIndex, but only once both sessionId and playbackIndex are non-negative. Each
 * received payload is cut to its exact length and wrapped in a Ret_Cmd. That is placed in an
 * Action_CmdIn P2p_Action_Response for session.base_did and posted to eventHandler with what set
 * to the action type.
 */
package com.ixrelor.ipcam.lib.control;

import android.os.Message;

import com.tutk.IOTC.AVAPIs;

import java.util.Arrays;

class IoCtrlReceiver extends Thread {
	final P2PCamSession session;

	IoCtrlReceiver(P2PCamSession session_) {
		super();
		this.session = session_;
	}

	@Override
	public void run() {
		int[] ioCtrlType = new int[1];
		byte[] ioCtrlData = new byte[1024];
		Ret_Cmd ret_cmd = null;

		while (this.session.playbackEnabled) {
			try {
				if ((this.session.sessionId >= 0) && (this.session.playbackIndex >= 0)) {
					Arrays.fill(ioCtrlType, 0);
					Arrays.fill(ioCtrlData, (byte) 0);

					int ret = AVAPIs.avRecvIOCtrl(this.session.playbackIndex, ioCtrlType,
							ioCtrlData, ioCtrlData.length, 0);
					if (ret >= 0) {
						byte[] data = new byte[ret];
						System.arraycopy(ioCtrlData, 0, data, 0, ret);
						if (this.session.eventHandler != null) {
							ret_cmd = new Ret_Cmd(ioCtrlType, data);
							P2p_Action_Response response = new P2p_Action_Response(IpCamManager.Action_CmdIn, this.session.base_did, 0, 0, false, ret_cmd, null);
							Message msg = new Message();
							msg.what = response.action_Type;
							msg.obj = response;
							this.session.eventHandler.sendMessage(msg);
						}
					}
				}
				sleep(500L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
