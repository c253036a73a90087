/*
 * Loops with no exit condition, taking each command from the owner's cmdQueue and writing it with
 * owner.writeCommand; when an event handler is set, the send result is posted to it as an
 * Action_CmdOut response carrying the command type.
 */
package com.ixrelor.ipcam.lib.control;

import android.os.Message;

class CmdDispatcher extends Thread {

  final PpcsConnection owner;

  CmdDispatcher(PpcsConnection owner) {
    this.owner = owner;
  }

  @Override
  public void run() {

    while (true) {
      try {
        // 发送控制命令队列
        CMD_Head cmd = owner.cmdQueue.take();
        boolean sent = owner.writeCommand(cmd);
        if (owner.eventHandler != null) {
          P2p_Action_Response rsp = new P2p_Action_Response(
              IpCamManager.Action_CmdOut,
              owner.base_did,
              0,
              cmd.cmdtype,
              sent, null, null);

          Message msg = new Message();
          msg.what = rsp.action_Type;
          msg.obj = rsp;
          owner.eventHandler.sendMessage(msg);
        }
      } catch (Exception exception) {
      }
    }

  }

}
