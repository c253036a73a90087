/*
 * Drains a connection's frameQueue on a loop that never ends. In playback mode it takes at most
 * one frame every 30 ms and hands it to dispatchFrame, which caps output near 33 frames per
 * second. Outside playback it empties the queue every 300 ms, so frames queued then are never
 * dispatched.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

class DecodeQueueRunnable implements Runnable {

    final Base_P2P_Api api;

    DecodeQueueRunnable(Base_P2P_Api api) {
        this.api = api;
    }

    @Override
    public void run() {
        while (true) {
            if (api.playbackMode) {
                // poll returns null when the queue is empty, so an idle round only sleeps.
                RawFrame tempRawFrame = api.frameQueue.poll();
                if (tempRawFrame != null) {
                    Base_P2P_Api.dispatchFrame(api, tempRawFrame);
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Anything queued while playbackMode is false is discarded rather than kept for a
                // later playback round.
                if (api.frameQueue.size() > 0) {
                    api.frameQueue.clear();
                    Log.i("test_new_decode", "11111 hhhhhh----33333:");
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
