// Stand-in for the native echo-cancel and sound-pairing library's Java face. Voice detection is by
// energy; echo cancelling and noise suppression pass the audio through unchanged; voiceEncode
// turns the text into plain two-tone audio (16 kHz, 16-bit PCM), one tone per bit.
package com.raltazo.echo;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

public class EchoCancel {
    /** Mean absolute sample value from which a block counts as voice. */
    static final int VOICE_LEVEL = 500;

    /** 1 when the 16-bit PCM block holds voice, else 0. */
    public static int vad(byte[] pcm, int len) {
        long sum = 0;
        int samples = Math.min(len, pcm.length) / 2;
        for (int i = 0; i < samples; i++) {
            sum += Math.abs((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
        }
        return samples > 0 && sum / samples >= VOICE_LEVEL ? 1 : 0;
    }

    /** Echo cancelling of the near-end block (passes it through). */
    public static int process(byte[] in, int len, byte[] out) {
        System.arraycopy(in, 0, out, 0, len);
        return len;
    }

    /** Noise suppression of the near-end block (passes it through). */
    public static int ns(byte[] in, int len, byte[] out, int mode) {
        return process(in, len, out);
    }

    /** Noise suppression of the far-end block (passes it through). */
    public static int farNS(byte[] in, int len, byte[] out, int mode) {
        return process(in, len, out);
    }

    /** Takes a played far-end block as the echo reference (not kept here). */
    public static int capture(byte[] pcm, int len) {
        return len;
    }

    public static int destroy() {
        return 0;
    }

    public static int destroyFarNS() {
        return 0;
    }

    public static AudioTrack createAudioTrack(int sampleRate, int channelConfig, int encoding, int bufferSize) {
        int min = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, encoding,
                Math.max(bufferSize, min), AudioTrack.MODE_STREAM);
        return track.getState() == AudioTrack.STATE_INITIALIZED ? track : null;
    }

    public static void setplayertospeaker(Context context) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /** The first len characters of text as audio: 20 ms of 2 kHz for a 1 bit, 1 kHz for a 0. */
    public static byte[] voiceEncode(String text, int len) {
        byte[] bytes = text.substring(0, Math.min(len, text.length())).getBytes();
        int perBit = 320;
        byte[] pcm = new byte[bytes.length * 8 * perBit * 2];
        int at = 0;
        for (byte b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                int hz = ((b >> bit) & 1) == 1 ? 2000 : 1000;
                for (int i = 0; i < perBit; i++) {
                    short s = (short) (Math.sin(2 * Math.PI * hz * i / 16000.0) * 12000);
                    pcm[at++] = (byte) s;
                    pcm[at++] = (byte) (s >> 8);
                }
            }
        }
        return pcm;
    }
}
