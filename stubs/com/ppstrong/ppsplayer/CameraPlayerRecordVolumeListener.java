// Stand-in for the P2P camera player library's listener of the talk microphone's volume.
package com.ppstrong.ppsplayer;

public interface CameraPlayerRecordVolumeListener {
    void onCameraPlayerRecordvolume(int volume);

    void error(String msg);
}
