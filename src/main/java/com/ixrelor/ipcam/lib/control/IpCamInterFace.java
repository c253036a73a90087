/*
 * Listener with one method per event: LAN search results, plus connect, command out, command in
 * and video responses.
 */
package com.ixrelor.ipcam.lib.control;

import java.util.ArrayList;

public interface IpCamInterFace {
    void onLanSearch(ArrayList list);

    void onConnect(P2p_Action_Response response);

    void onCmdOut(P2p_Action_Response response);

    void onCmdIn(P2p_Action_Response response);

    void onVideo(P2p_Action_Response response);
}
