/*
 * Callback that gets a single integer state from an online check.
 */
package com.ixrelor.ipcam.lib.control;

public interface CheckDidOnlineInterFace {
    void onCheckDidOnlineState(int state);
}
