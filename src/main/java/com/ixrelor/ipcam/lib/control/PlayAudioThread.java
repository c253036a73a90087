package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.raltazo.echo.EchoCancel;
import com.lib.icare.mp4.MP4Util;
import com.lib.icare.mp4.Mp4Frame;

import java.util.Arrays;

/**
 * While talking, this thread drains A-law frames from audioQueue, decodes and plays them, and
 * hands the PCM to the MP4 queue when recording.
 */
class PlayAudioThread extends Thread {

    private final PpcsConnection session;

    PlayAudioThread(PpcsConnection session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.initAudioTrack(8000, 0, 1, 138);
        byte[] wavbuf = new byte[2560];// 存放解码后的数据
        byte[] unpg_buf = new byte[160];// 降噪后的数据
        byte[] vad = new byte[160];// 用于vad检测

        while (session.talking) {
            byte[] data = session.audioQueue.poll();
            if (data != null) {
                // A-law decodes each byte into one 16-bit sample, so the output doubles. For
                // example, 160 bytes in gives 320 PCM bytes. wavbuf (2560) holds the decode of up
                // to 1280 input bytes.
                int templen = MP4Util.decodeG711A(wavbuf, data.length * 2, data, data.length);
                // 解码后的完整长度，供录像使用
                int pcmLen = templen;

                // The echo loop below consumes templen, so pcmLen keeps the full decoded length
                // for the recording copy.
                if (IpCamManager.isplaying) {
                    // echoCancelling is set by SendAudioTask while the mic is sending. PCM is
                    // handled in 160-byte blocks, and a tail shorter than 160 is neither played
                    // nor processed. For example, 500 bytes plays 480.
                    if (session.echoCancelling) { //打开了消除回声
                        int index, capturetime = 0;
                        index = 0;
                        while (templen >= 160) {
                            System.arraycopy(wavbuf, index * 160, vad, 0, 160);
                            if (EchoCancel.vad(vad, 160) == 1) {
                                capturetime++;
                                // Voiced blocks are fed to EchoCancel.capture as the far-end
                                // reference. When farNsEnabled, this happens after far-end noise
                                // suppression.
                                if (session.farNsEnabled) {
                                    EchoCancel.farNS(vad, 160, unpg_buf, 1);
                                    EchoCancel.capture(unpg_buf, 160);
                                    session.base_AudioTrack.write(unpg_buf, 0, 160);
                                    // The denoised block is written back into wavbuf so the
                                    // recording gets the same audio that was played.
                                    System.arraycopy(unpg_buf, 0, wavbuf, index * 160, 160);
                                } else {
                                    EchoCancel.capture(vad, 160);
                                    session.base_AudioTrack.write(vad, 0, 160);
                                }
                                // echoCaptured enables echo processing in SendAudioTask. echoFrameCount
                                // counts voiced 160-byte blocks, and the sender consumes 2 per
                                // 320-byte block.
                                session.echoCaptured = true;
                                session.echoFrameCount++;
                                Log.i("aaaa", "noise--echoframe：" + session.echoFrameCount + "--capturetime:--" + capturetime);
                            } else {
                                if (session.farNsEnabled) {
                                    EchoCancel.farNS(vad, 160, unpg_buf, 1);
                                    EchoCancel.capture(unpg_buf, 160);
                                    session.base_AudioTrack.write(unpg_buf, 0, 160);
                                    System.arraycopy(unpg_buf, 0, wavbuf, index * 160, 160);
                                } else {
                                    session.base_AudioTrack.write(vad, 0, 160);
                                }
                                Log.i("aaaa", "jingyin--------echoframe：" + session.echoFrameCount + "--capturetime:--" + capturetime);
                            }
                            index++;
                            templen = templen - 160;
                        }
                    } else {
                        if (session.farNsEnabled) {
                            byte[] fastend = new byte[templen];
                            EchoCancel.farNS(wavbuf, templen, fastend, 1);
                            session.base_AudioTrack.write(fastend, 0, fastend.length);
                            System.arraycopy(fastend, 0, wavbuf, 0, fastend.length);
                        } else {
                            session.base_AudioTrack.write(wavbuf, 0, templen);
                        }
                        Log.i("aaaa", "EchoCancel.noprocess:" + templen);
                    }
                }

                if (session.mp4Active) {
                    Mp4Frame frame = new Mp4Frame();
                    // A copy is taken, because the next decode reuses wavbuf.
                    frame.data = Arrays.copyOfRange(wavbuf, 0, pcmLen);
                    frame.type = 1;
                    session.mp4FrameQueue.offer(frame);
                }


            } else {
                try {
                    // An empty queue is polled every 10 ms.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        // The far-end suppressor is destroyed only when farNsEnabled.
        if (session.farNsEnabled) {
            Log.i("aaaa", "destroyFarNS:" + EchoCancel.destroyFarNS());


        }

    }
}
