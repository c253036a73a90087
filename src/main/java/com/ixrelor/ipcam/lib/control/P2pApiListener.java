/*
 * Callbacks for a refreshed device id, a raw frame from a connection, and a frame-size change
 * whose boolean result goes back to the caller.
 */
package com.ixrelor.ipcam.lib.control;

public interface P2pApiListener {

    public void refreshDid(String strDid);

    public void sendRawBuf(Base_P2P_Api api, RawFrame rawframe);

    public boolean onFrameChange(Base_P2P_Api api, int width, int height);
}
