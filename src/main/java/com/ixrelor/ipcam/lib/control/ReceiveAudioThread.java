/*
 * Receives talkback audio and plays it from one loop. Each pass reads a 16-byte AVStreamIOHead
 * from channel 5 and uses its flag and length to read or skip the body. Audio bodies go onto
 * audioQueue, and the same pass then polls that queue. Polled data is decoded with
 * MP4Util.decodeG711A and written to base_AudioTrack. While echoCancelling is set (by
 * SendAudioTask), voiced blocks become echo references, and echoFrameCount tells the sender how
 * many it may process. When mp4Active is set, the decoded PCM is also queued to mp4FrameQueue.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.raltazo.echo.EchoCancel;
import com.lib.icare.mp4.MP4Util;
import com.lib.icare.mp4.Mp4Frame;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;

/**
 * While talking, this thread reads audio on channel 5, queues it to audioQueue and plays it from
 * the same loop.
 */
class ReceiveAudioThread extends Thread {

    private final PpcsConnection session;

    ReceiveAudioThread(PpcsConnection session) {
        this.session = session;
    }

    @Override
    public void run() {
        // The track is prepared once, before the loop's first write.
        session.initAudioTrack(8000, 0, 1, 138);
        // Twice the size of frame, because decoding is given data.length * 2 output bytes. For
        // example, a 1280-byte body decodes into up to 2560 bytes.
        byte[] wavbuf = new byte[2560];// 存放解码后的数据
        byte[] frame = new byte[1280];// 存放接收到的数据

        int ret;
        // In/out length for PPCS_Read: the bytes wanted go in, the bytes read come back.
        int[] check = new int[1];
        AVStreamIOHead AVSHead = new AVStreamIOHead();

        while (session.talking) {


            if (session.sessionHandle >= 0) {
                // The header is read alone so its length field can size the body read.
                check[0] = 16;
                ret = PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 5, frame, check, -1);
                if (ret == 0 && check[0] > 0) {

                    // The header is parsed from the start of frame.
                    AVSHead.setData(frame);
                    Log.i("bbb",
                            "AUDIO-u32AVFrameFlag:" + AVSHead.u32AVFrameFlag + "--u32AVFrameLen:" + AVSHead.u32AVFrameLen + "--u32AVFramePTS:" + AVSHead.u32AVFramePTS
                                    + "--u32VFrameType:" + AVSHead.u32VFrameType);


                    // Listed flags fall through to body handling. Any other flag restarts the loop
                    // with only the header consumed.
                    switch (AVSHead.u32AVFrameFlag) {
                        case AVStreamIOHead.HI_P2P_START_FRAME_FLAG:

                            break;
                        case AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG:

                            break;
                        case AVStreamIOHead.HI_P2P_END_FRAME_FLAG:
                            break;
                        case AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG:

                            break;
                        case AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG:

                            break;

                        default:
                            continue;
                    }


                    // The assignment sets check to the announced body length. Bodies longer than
                    // frame (1280 bytes) are read in pieces and dropped; negative ones are skipped.
                    if ((check[0] = AVSHead.u32AVFrameLen) > frame.length || check[0] < 0) {
                        // Example: a length of 3000 is read as 1280, 1280 and 440 bytes, all
                        // discarded.
                        for (int left = AVSHead.u32AVFrameLen; left > 0; left -= frame.length) {
                            check[0] = Math.min(left, frame.length);
                            PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 5, frame, check, -1);
                        }
                        continue;
                    }

                    // Start, end, target and video frames still have their bodies read, so the
                    // next read lands on a header. The body is then dropped.
                    if (AVSHead.u32AVFrameFlag != AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG) {
                        ret = PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 5, frame, check, -1);
                        continue;
                    }

                    // check still holds the announced length here, so exactly one body is read.
                    ret = PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 5, frame, check, -1);
                    if (ret == 0) {
                        if (check[0] > 0) {
                            // Copied out because frame is overwritten on the next read.
                            byte[] audio = new byte[check[0]];
                            System.arraycopy(frame, 0, audio, 0, check[0]);
                            session.audioQueue.offer(audio);

                        }
                    }

                } else {
                    // Backs off 100 ms after a failed or empty header read.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }

            }
            // Polling runs even when the handle is invalid, so already queued audio still plays.
            byte[] data = session.audioQueue.poll();
            if (data != null) {
                int templen = MP4Util.decodeG711A(wavbuf, data.length * 2, data, data.length);
                // Kept because templen is counted down in the block loop, while MP4 recording
                // needs the full length.
                int pcmLen = templen;

                if (session.echoCancelling) { //打开了消除回声
                    int index, capturetime = 0;
                    index = 0;
                    // Example: 500 PCM bytes play as three blocks (480 bytes), but all 500 go to
                    // the MP4 queue.
                    while (templen >= 160) {
                        // Voiced 160-byte blocks go to EchoCancel.capture as the echo reference
                        // and raise echoFrameCount. Every whole block is played either way.
                        if (EchoCancel.vad(Arrays.copyOfRange(wavbuf, index * 160, index * 160 + 160), 160) == 1) {
                            capturetime++;
                            byte[] capture = new byte[160];
                            System.arraycopy(wavbuf, index * 160, capture, 0, 160);
                            EchoCancel.capture(capture, 160);
                            session.base_AudioTrack.write(wavbuf, index * 160, 160);
                            session.echoCaptured = true;
                            session.echoFrameCount++;
                            Log.i("nReadBytes", "echoframe：" + session.echoFrameCount + "--capturetime:--" + capturetime);
                        } else {
                            session.base_AudioTrack.write(wavbuf, index * 160, 160);
                        }

                        index++;
                        templen = templen - 160;
                    }
                } else {

                    // Without echo cancelling, the whole decoded buffer is played at once, tail
                    // included.
                    session.base_AudioTrack.write(wavbuf, 0, templen);
                }

                if (session.mp4Active) {
                    Mp4Frame mp4Frame = new Mp4Frame();
                    // Copied so reusing wavbuf does not change a frame already queued. Type 1
                    // matches the PCM frames PlayAudioThread queues.
                    mp4Frame.data = Arrays.copyOfRange(wavbuf, 0, pcmLen);
                    mp4Frame.type = 1;
                    session.mp4FrameQueue.offer(mp4Frame);
                }


            } else {
                try {
                    // Waits 20 ms when the queue is empty, so the loop does not spin.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }

}
