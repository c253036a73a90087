package com.tutk.IOTC;

/**
 * One received frame with its info block: codec id (short) at 0 and flags at 2. For audio the
 * flags hold the sample-rate index (bits 2-5), 16-bit samples (bit 1) and stereo (bit 0).
 */
public class AVFrame {
    private static final int[] SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    public final int frameNo;
    public final byte frameFlag;
    public final byte[] frameInfo;
    public final byte[] data;
    public final int size;

    public AVFrame(int frameNo, byte frameFlag, byte[] frameInfo, byte[] data, int size) {
        this.frameNo = frameNo;
        this.frameFlag = frameFlag;
        this.frameInfo = frameInfo;
        this.data = data;
        this.size = size;
    }

    public short getCodecId() {
        return Packet.byteArrayToShort_Little(frameInfo, 0);
    }

    public byte getFlags() {
        return frameInfo[2];
    }

    public static int getSamplerate(byte flags) {
        int index = (flags >> 2) & 0x0F;
        return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 8000;
    }
}
