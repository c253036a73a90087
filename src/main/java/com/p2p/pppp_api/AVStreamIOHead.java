package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The head before each media frame on a stream channel, little-endian ints: flag, length, PTS and
 * video frame type (16 bytes); the live stream's 32-byte form goes on with the video frame count,
 * the online viewer count and 8 reserved bytes.
 */
public class AVStreamIOHead {
    public static final int HI_P2P_VIDEO_FRAME_FLAG = 0x46565848; // "HXVF"
    public static final int HI_P2P_AUDIO_FRAME_FLAG = 0x46415848; // "HXAF"
    public static final int HI_P2P_START_FRAME_FLAG = 0x46535848; // "HXSF"
    public static final int HI_P2P_END_FRAME_FLAG = 0x46455848;   // "HXEF"
    public static final int HI_P2P_TARGET_FRAME_FLAG = 0x46545848; // "HXTF"

    public int u32AVFrameFlag;
    public int u32AVFrameLen;
    public int u32AVFramePTS;
    public int u32VFrameType;
    public int u32VideoFrameCount;
    public int onlineNum;

    /** Reads the 16-byte head. */
    public void setData(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        u32AVFrameFlag = b.getInt();
        u32AVFrameLen = b.getInt();
        u32AVFramePTS = b.getInt();
        u32VFrameType = b.getInt();
    }

    /** Reads the 32-byte head of the live stream. */
    public void setRealStreamHead(byte[] data) {
        setData(data);
        ByteBuffer b = ByteBuffer.wrap(data, 16, 8).order(ByteOrder.LITTLE_ENDIAN);
        u32VideoFrameCount = b.getInt();
        onlineNum = b.getInt();
    }
}
