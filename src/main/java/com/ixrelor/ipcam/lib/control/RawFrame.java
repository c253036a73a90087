package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

/**
 * 此对象表示一帧音频或者视频
 */
public class RawFrame {

    /**
     * 初始化
     *
     * @param type     帧类型
     * @param capacity 帧缓存长度
     */
    public RawFrame(int type, int capacity) {
        frameType = type;
        // A new frame starts with state -1, not the field default of 0.
        state = -1;
        header = new FrameInfo();
        buffer = new byte[capacity];
        // yuv is never null. It starts as a 0x0 frame over an empty direct buffer.
        yuv = new YUVData(0, 0, ByteBuffer.allocateDirect(0));
    }

    public int frameType = 0; // 帧类型

    public boolean inUse = false; // 是否已从缓存池取出
    public int state = 0;
    public FrameInfo header = null; // 帧信息
    public byte[] buffer = null; // buff缓存
    public int length = 0; // 此帧数据长度
    public YUVData yuv = null;
}
