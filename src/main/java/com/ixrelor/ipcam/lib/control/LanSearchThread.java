/*
 * Runs one LAN search off the main thread and hands the results to the manager's handler, so they
 * are read on that handler's thread. Subclasses replace only search.
 */
package com.ixrelor.ipcam.lib.control;

import android.os.Message;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 局域网搜索: posts Action_LanSearch with the list of st_LanSearchInfo found.
 */
class LanSearchThread extends Thread {

    final IpCamManager manager;

    LanSearchThread(IpCamManager manager) {
        this.manager = manager;
    }

    st_LanSearchInfo[] search(int[] count) {
        // Blocks up to 2000 ms and writes the number of devices found into count[0].
        return IOTCAPIs.IOTC_Lan_Search(count, 2000);
    }

    @Override
    public void run() {
        int[] count = new int[1];
        st_LanSearchInfo[] found = search(count);
        ArrayList<st_LanSearchInfo> list = new ArrayList<>();
        if (found != null) {
            // Only the first count[0] entries are used; on a null result the list stays empty, but
            // the message is still sent.
            list.addAll(Arrays.asList(found).subList(0, count[0]));
        }
        manager.m_Handler.sendMessage(Message.obtain(manager.m_Handler, IpCamManager.Action_LanSearch, list));
    }
}
