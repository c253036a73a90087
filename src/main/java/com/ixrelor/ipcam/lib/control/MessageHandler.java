/*
 * Turns messages posted by the connection threads into listener callbacks on this handler's
 * thread. The callback is chosen by message.what, and message.obj is passed through to it.
 */
package com.ixrelor.ipcam.lib.control;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class MessageHandler extends Handler {

  final IpCamManager manager;

  MessageHandler(IpCamManager manager) {
    this.manager = manager;
  }

  @Override
  public void handleMessage(Message message) {
    // Connect and disconnect share onConnect, and a what value with no case is ignored. Every case
    // drops the message when no listener is set.
    switch (message.what) {
      case IpCamManager.Action_LanSearch:
        if (manager.m_IpCamInterFace != null) {
          // A null result still reaches onLanSearch, as a null list.
          if (message.obj != null) {
            ArrayList foundList = (ArrayList) message.obj;
            manager.m_IpCamInterFace.onLanSearch(foundList);
          } else {
            manager.m_IpCamInterFace.onLanSearch(null);
          }
        }
        break;
      case IpCamManager.Action_Connect:
      case IpCamManager.Action_DisConnect:
        if (manager.m_IpCamInterFace != null) {
          manager.m_IpCamInterFace.onConnect((P2p_Action_Response) message.obj);
        }
        break;
      case IpCamManager.Action_CmdOut:
        if (manager.m_IpCamInterFace != null) {
          manager.m_IpCamInterFace.onCmdOut((P2p_Action_Response) message.obj);
        }
        break;
      case IpCamManager.Action_CmdIn:
        if (manager.m_IpCamInterFace != null) {
          manager.m_IpCamInterFace.onCmdIn((P2p_Action_Response) message.obj);
        }
        break;
      case IpCamManager.Action_Video:
        if (manager.m_IpCamInterFace != null) {
          manager.m_IpCamInterFace.onVideo((P2p_Action_Response) message.obj);
        }
    }
  }
}
