/*
 * Keeps one device session alive for as long as api.sessionRunning stays true. Every 2.5 seconds
 * it either connects, if the status is not DEV_CONNECTED, or runs a session check on the live
 * connection. Each result is stored in api.connectStatus and reported through notifyConnectStatus.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

class ConnectThread extends Thread {

    final Base_P2P_Api api;

    ConnectThread(Base_P2P_Api api) {
        this.api = api;
    }

    @Override
    public void run() {
        while (api.sessionRunning) {
            try {
                int connectState;
                // Setting DEV_CONNECTING and notifying before the connect call means listeners see
                // the in-progress state before the final result arrives.
                if (api.connectStatus != IpCamManager.DEV_CONNECTED) {
                    api.connectStatus = IpCamManager.DEV_CONNECTING;
                    Base_P2P_Api.notifyConnectStatus(api);
                    connectState = IpCamManager.connect(api);
                    api.connectStatus = connectState;
                    Base_P2P_Api.notifyConnectStatus(api);
                } else {
                    connectState = IpCamManager.sessionCheck(api);
                    api.connectStatus = connectState;
                    Base_P2P_Api.notifyConnectStatus(api);
                    Log.i("aaaa", "sessionCheck end = " + api.base_did);
                }
                // The pause sets the retry and check period. An interrupt only cuts this sleep
                // short, and the loop carries on while sessionRunning is true.
                Thread.sleep(2500);
                Log.i("aaaa", "wait next connect = " + api.base_did);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
