package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A frame's info block, little-endian: codec id (short) at 0, flag at 2, online count at 4 and
 * timestamp (int) at 12, as the TUTK frame info that FrameInfo.parseHeader reads.
 */
public class AVFrameHead {
    public int nCodecID;
    public int flag;
    public int nOnlineNum;
    public int nDataSize;
    public int nTimeStamp;

    public void setData(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        nCodecID = b.getShort(0);
        flag = b.get(2);
        nOnlineNum = b.get(4);
        nTimeStamp = b.getInt(12);
    }

    public int getCodecID() {
        return nCodecID;
    }

    public int getFlag() {
        return flag;
    }

    public int getOnlineNum() {
        return nOnlineNum;
    }

    public int getDataSize() {
        return nDataSize;
    }

    public int getTimeStamp() {
        return nTimeStamp;
    }
}
