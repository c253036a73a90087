/*
 * Reads little-endian 16- and 32-bit integers from a byte array at an offset; each byte is masked
 * with 0xFF so its sign does not spread into higher bits.
 */
package com.tutk.IOTC;

public class Packet {
    public static short byteArrayToShort_Little(byte[] b, int offset) {
        return (short) ((b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8);
    }

    public static int byteArrayToInt_Little(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
                | (b[offset + 3] & 0xFF) << 24;
    }
}
