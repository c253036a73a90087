package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 24-byte head of a command and of its reply on channel 0, little-endian: the head flag, the
 * body length, the command type and 12 reserved bytes.
 */
public class AVIOCtrlHead {
    public static final int HEAD_FLAG = 0x76768888;
    public static final int SIZE = 24;

    public int flag = HEAD_FLAG;
    public int dataLength;
    public int cmdType;

    /** This head followed by the body. */
    public byte[] pack(byte[] body) {
        dataLength = body.length;
        return ByteBuffer.allocate(SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(flag).putInt(dataLength).putInt(cmdType).put(new byte[12]).put(body).array();
    }
}
