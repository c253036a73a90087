/*
 * Captures microphone PCM from session.audioRecord in 640-byte reads and, once echo references
 * exist, cleans it with EchoCancel. The result is encoded with MP4Util.encodeG711A and prefixed by
 * a 16-byte header: audio flag in bytes 0–3, payload length in bytes 4–7. Each packet is written
 * to channel 1. echoCancelling is set while capturing, so the playback threads feed references.
 * Those threads in turn set echoCaptured and echoFrameCount, which this loop reads. It runs while
 * sendingAudio is set, then destroys EchoCancel.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.raltazo.echo.EchoCancel;
import com.lib.icare.mp4.MP4Util;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;

class SendAudioTask implements Runnable {

    private final PpcsConnection session;

    SendAudioTask(PpcsConnection session) {
        this.session = session;
    }

    @Override
    public void run() {
        // 640 PCM bytes encode to 320 bytes, the only size that gets sent.
        int CAPTURE_BUFFER_SIZE = 640;
        int CAPTURE_SEND_SIZE = 320;
        byte[] buf = new byte[CAPTURE_BUFFER_SIZE];
        // Header plus payload, sent as one 336-byte write.
        byte[] sendBuffer = new byte[16 + 320];
        byte[] header = new byte[16];
        // The flag is written once, and only bytes 4–7 are rewritten per packet; bytes 8–15 stay
        // zero.
        byte[] head = session.intToBytes(AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG);
        System.arraycopy(head, 0, header, 0, head.length); //0-3


        byte[] send = new byte[CAPTURE_SEND_SIZE];
        byte[] sendPcm = new byte[640];
        int processCount = 0;
        while (session.sendingAudio) {
            // With no recorder, the loop keeps checking sendingAudio without reading.
            if (session.audioRecord != null) {
                session.echoCancelling = true;
                int ret = session.audioRecord.read(buf, 0, CAPTURE_BUFFER_SIZE);
                // Short reads are logged and dropped, so only full 640-byte captures are sent.
                if (ret == CAPTURE_BUFFER_SIZE) {
                    byte[] block = new byte[320];
                    byte[] cleanBlock = new byte[320];
                    if (session.echoCaptured) {//回音消除
                        int index = 0;

                        // A full read gives two passes, with blocks at offsets 0 and 320.
                        while (ret >= 320) {
                            System.arraycopy(buf, index * 320, block, 0, 320);
                            // Each 320-byte block covers two 160-byte playback blocks, so
                            // processing consumes 2 from echoFrameCount.
                            if (session.echoFrameCount > 1) {//simplex_frame检测到有用户语音的时候才进行回音消除
                                // Example: with echoFrameCount 3, the first block is processed
                                // (count drops to 1) and the second takes the noise-suppression
                                // branch.
                                processCount++;
                                EchoCancel.process(block, 320, cleanBlock);
                                session.echoFrameCount = session.echoFrameCount - 2;
                                Log.i("aaaa", "echoframe:" + session.echoFrameCount + "--processtime:--" + processCount);
                            } else {
                                EchoCancel.ns(block, 320, cleanBlock, 1);
                                Log.i("aaaa", "echoframe:" + session.echoFrameCount + "--processtime:--" + processCount + "no process");
                            }
                            int start = index * 320 + 0;

                            // The cleaned block lands at the offset it was taken from, keeping
                            // sample order.
                            System.arraycopy(cleanBlock, 0, sendPcm, start, cleanBlock.length);

                            ret = ret - 320;
                            index++;
                        }

                    } else {//不做回音消除
                        // Until any reference is captured, raw PCM is sent unprocessed.
                        System.arraycopy(buf, 0, sendPcm, 0, ret);
                    }


                    int len = MP4Util.encodeG711A(send, send.length, sendPcm, CAPTURE_BUFFER_SIZE);
                    if (len == CAPTURE_SEND_SIZE) {
                        // Bytes 4–7 get the payload length, always 320 at this point.
                        head = session.intToBytes(len);
                        System.arraycopy(head, 0, header, 4, head.length); //4-7

                        System.arraycopy(header, 0, sendBuffer, 0, header.length);
                        System.arraycopy(send, 0, sendBuffer, header.length, send.length);

                        PPCS_APIs.PPCS_Write(session.sessionHandle, (byte) 1, sendBuffer,
                                sendBuffer.length);

                    }


                } else {
                    Log.i("aaaa", "m_AudioRecord.read error size:" + ret);
                }

            }
        }


        Log.i("aaaa", "EchoCancel_destroy ret:" + EchoCancel.destroy());
        // Cleared last, so the playback threads stop feeding references after EchoCancel is
        // destroyed.
        session.echoCancelling = false;
    }
}
