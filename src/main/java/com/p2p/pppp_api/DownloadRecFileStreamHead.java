package com.p2p.pppp_api;

/**
 * The 4-byte head of each chunk of a downloaded recording: the chunk flag (1 data, 2 last data;
 * 's' with u32Flag 'f' for the file's info block), a second flag byte, and the body size
 * (unsigned 16-bit, little-endian).
 */
public class DownloadRecFileStreamHead {
    public int sFileFlag;
    public int u32Flag;
    public int u32Size;

    public DownloadRecFileStreamHead(byte[] head) {
        sFileFlag = head[0] & 0xFF;
        u32Flag = head[1] & 0xFF;
        u32Size = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
    }
}
