// Stand-in for the P2P camera player library's playback listener: the recording time played back
// (ms), once a second, and the end of what the span holds.
package com.ppstrong.ppsplayer;

public interface CameraPlayerPlaybackListener {
    void onPlaybackTime(long time);

    void onPlaybackEnd();
}
