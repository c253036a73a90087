// Stand-in for the P2P camera player library's listener told when a preview closes.
package com.ppstrong.ppsplayer;

public interface CameraPlayerVideoStopListener {
    void onCameraPlayerVideoClosed(int reason);
}
