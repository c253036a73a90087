package com.ixrelor.ipcam.lib.intface;

public interface RealLiveInfoInterface {
    /** 1 when the MP4 recording has started, 0 when its encoder could not start. */
    void onInitMp4Res(int res);
}
