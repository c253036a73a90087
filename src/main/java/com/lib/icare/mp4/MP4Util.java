package com.lib.icare.mp4;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * G.711 A-law audio coding and MP4 recording. The MP4 encoder calls stand in for the native MP4
 * muxer (a stand-in): they write the frames they are given, as given, to the file named.
 */
public class MP4Util {

    private static FileOutputStream mp4Out;

    /** 16-bit little-endian PCM to A-law, one byte per sample; returns the bytes written. */
    public static int encodeG711A(byte[] out, int outLen, byte[] pcm, int pcmLen) {
        int n = Math.min(Math.min(outLen, out.length), Math.min(pcmLen, pcm.length) / 2);
        for (int i = 0; i < n; i++) {
            out[i] = linearToAlaw((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
        }
        return n;
    }

    /** A-law to 16-bit little-endian PCM, two bytes per sample; returns the bytes written. */
    public static int decodeG711A(byte[] out, int outLen, byte[] alaw, int alawLen) {
        int n = Math.min(Math.min(outLen, out.length) / 2, Math.min(alawLen, alaw.length));
        for (int i = 0; i < n; i++) {
            int pcm = alawToLinear(alaw[i]);
            out[2 * i] = (byte) pcm;
            out[2 * i + 1] = (byte) (pcm >> 8);
        }
        return n * 2;
    }

    static byte linearToAlaw(int pcm) {
        int mask = 0xD5;
        pcm >>= 3;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = (seg << 4) | ((seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F);
        return (byte) (aval ^ mask);
    }

    static int alawToLinear(byte alaw) {
        int a = (alaw ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    /** Opens the MP4 file; 1 on success, 0 when it can't be written. */
    public static synchronized int initMp4Encoder(String path, int width, int height, int sampleRate) {
        try {
            mp4Out = new FileOutputStream(path);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized int mp4VEncode(byte[] data, int length, int fps) {
        return write(data, length);
    }

    public static synchronized int mp4AEncode(byte[] data, int length, int sampleRate) {
        return write(data, length);
    }

    public static synchronized int closeMp4Encoder() {
        try {
            if (mp4Out != null) {
                mp4Out.close();
            }
        } catch (IOException e) {
            return -1;
        }
        mp4Out = null;
        return 0;
    }

    private static int write(byte[] data, int length) {
        if (mp4Out == null) {
            return -1;
        }
        try {
            mp4Out.write(data, 0, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }
}
