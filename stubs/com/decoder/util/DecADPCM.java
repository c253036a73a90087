// Stand-in for the native ADPCM audio decoder's Java face: the app only resets it before a new
// ADPCM stream, and this stand-in holds no decoder state to reset.
package com.decoder.util;

public class DecADPCM {
    public static void ResetDecoder() {
    }
}
