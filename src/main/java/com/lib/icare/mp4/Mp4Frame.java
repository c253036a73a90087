package com.lib.icare.mp4;

/**
 * One frame for the MP4 recording: type 0 is video (H.264), type 1 audio (PCM).
 */
public class Mp4Frame {
    public int type;
    public byte[] data;
}
