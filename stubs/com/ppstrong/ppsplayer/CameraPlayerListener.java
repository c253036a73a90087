// Stand-in for the P2P camera player library's answer listener (a device library): success or
// failure text of one call.
package com.ppstrong.ppsplayer;

public interface CameraPlayerListener {
    void PPSuccessHandler(String response);

    void PPFailureError(String response);
}
