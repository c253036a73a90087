/*
 * Drives one camera through the TUTK IOTC and AV APIs on top of Base_P2P_Api. connect must succeed
 * first: it initialises the TUTK libraries once per process, opens the session and the live AV
 * client, and starts a thread that sends queued commands and reports replies to the event handler.
 * Live video, recording playback, audio, talk and MP4 recording each start worker threads that
 * share state through the volatile flags below, and a loop that tests a flag ends when that flag
 * is cleared. disConnect clears all of these flags and closes the session.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.lib.icare.mp4.MP4Util;
import com.lib.icare.mp4.Mp4Frame;
import com.raltazo.echo.EchoCancel;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One TUTK session. The live stream, its audio and the IO controls use AV channel avChannel
 * (avClientIndex); a recording plays back on the channel the device names (playbackIndex); the
 * app speaks on a free channel that it serves.
 */
public class P2PCamSession extends Base_P2P_Api {

    static final int IOTYPE_USER_IPCAM_START = 0x01FF;
    static final int IOTYPE_USER_IPCAM_STOP = 0x02FF;
    static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350;
    static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351;
    /** The view account the password belongs to. */
    static final String ACCOUNT = "admin";

    /**
     * Process-wide: set by the first connect and cleared by deinitTutk, so the next connect
     * initialises the libraries again.
     */
    private static boolean tutkReady = false;

    /**
     * -1 means no session; closeSession puts both ids back to -1, and exchangeIoCtrl skips
     * receiving while avClientIndex is -1.
     */
    public volatile int sessionId = -1;
    public volatile int avClientIndex = -1;
    public int avChannel = 0;
    public volatile int playbackIndex = -1;
    RealLiveInfoInterface liveInfoListener;

    // 实时视频 (FrameReceiver)
    volatile boolean videoStarted;
    int failedReads;
    int lastFrame;
    long firstTimestamp;
    long lastTimestamp;
    FrameStatsThread statsThread;

    // 录像回放 (VideoReceiveThread, IoCtrlReceiver)
    volatile boolean playbackStarted;
    volatile boolean videoActive;
    volatile boolean playbackEnabled;

    // 音频 (EchoCancelAudioThread, AudioPlaybackThread, sendMicrophone)
    volatile boolean audioEnabled;
    volatile boolean speaking;
    volatile boolean echoCaptured;
    volatile short audioCodecId;
    int echoFrameCount;

    // MP4 录像: FrameReceiver and EchoCancelAudioThread queue on mp4FrameQueue while recording
    volatile boolean recording;
    /**
     * Holds at most 300 frames between the producers and encodeMp4.
     */
    final ArrayBlockingQueue<Mp4Frame> mp4FrameQueue = new ArrayBlockingQueue<>(300);

    private Thread frameThread;
    private int speakChannel = -1;
    /**
     * Keeps frameCache.init to the first successful connect of this object.
     */
    private boolean poolReady;

    public P2PCamSession(String did, Handler comEventHandler) {
        super(did, comEventHandler);
    }

    @Override
    public int connect(String pw, int model) {
        synchronized (P2PCamSession.class) {
            if (!tutkReady) {
                // IOTC is initialised before the AV layer; avInitialize(32) sets the maximum
                // number of AV channels.
                IOTCAPIs.IOTC_Initialize2(0);
                AVAPIs.avInitialize(32);
                tutkReady = true;
            }
        }
        int sid = IOTCAPIs.IOTC_Connect_ByUID(base_did);
        Log.i("aaaa", "IOTC_Connect_ByUID:" + base_did + "--ret:" + sid);
        // A negative sid is an IOTC error code, and every such code is reported as DEV_DISCONNECT.
        if (sid < 0) {
            return IpCamManager.DEV_DISCONNECT;
        }
        // 20 is the client timeout in seconds; the one-element array receives the service type,
        // which is not read.
        int index = AVAPIs.avClientStart(sid, ACCOUNT, pw, 20, new int[1], avChannel);
        if (index < 0) {
            // The session is closed so a failed start leaves it open nowhere; only a wrong account
            // or password maps to DEV_WRONGPWD.
            IOTCAPIs.IOTC_Session_Close(sid);
            return index == AVAPIs.AV_ER_WRONG_VIEWACCorPWD ? IpCamManager.DEV_WRONGPWD : IpCamManager.DEV_DISCONNECT;
        }
        // Stored only after both steps succeed, so a failed connect never overwrites the ids.
        sessionId = sid;
        avClientIndex = index;
        if (!poolReady) {
            frameCache.init(frameQueueCapacity, frameBufferSize);
            poolReady = true;
        }
        // The command thread is made once per object and keeps running across later connects.
        if (cmdThread == null) {
            cmdThread = new Thread(this::exchangeIoCtrl);
            cmdThread.start();
        }
        return IpCamManager.DEV_CONNECTED;
    }

    @Override
    public int sessionCheck() {
        if (getSessionMode() >= 0) {
            return IpCamManager.DEV_CONNECTED;
        }
        // A session that fails the check is closed here, so later calls see -1 ids.
        closeSession();
        return IpCamManager.DEV_DISCONNECT;
    }

    @Override
    public void disConnect() {
        super.disConnect();
        // Clearing the flags ends the loops that test them, such as sendMicrophone, encodeMp4 and
        // FrameStatsThread.
        videoStarted = false;
        playbackStarted = false;
        playbackEnabled = false;
        audioEnabled = false;
        speaking = false;
        recording = false;
        closeSession();
    }

    private void closeSession() {
        // The -1 checks mean a second call only resets the ids.
        if (avClientIndex >= 0) {
            AVAPIs.avClientStop(avClientIndex);
        }
        if (sessionId >= 0) {
            IOTCAPIs.IOTC_Session_Close(sessionId);
        }
        avClientIndex = -1;
        sessionId = -1;
    }

    public static int deinitTutk() {
        // The AV layer is shut down before IOTC, the reverse of connect, and IOTC_DeInitialize's
        // result is returned.
        tutkReady = false;
        AVAPIs.avDeInitialize();
        return IOTCAPIs.IOTC_DeInitialize();
    }

    /** -1 when the session is not alive. */
    public int getSessionMode() {
        St_SInfo info = new St_SInfo();
        // Mode is read from the St_SInfo only when the check returns 0 or more.
        return IOTCAPIs.IOTC_Session_Check(sessionId, info) >= 0 ? info.Mode : -1;
    }

    public int getAvVersion() {
        return AVAPIs.avGetAVApiVer();
    }

    public int getIotcVersion() {
        int[] version = new int[1];
        IOTCAPIs.IOTC_Get_Version(version);
        return version[0];
    }

    public void setLiveInfoListener(RealLiveInfoInterface listener) {
        liveInfoListener = listener;
    }

    static boolean sendCommand(P2PCamSession session, CMD_Head cmd) {
        // Any non-negative result counts as sent; cmd.data must not be null because its length is
        // read.
        return AVAPIs.avSendIOCtrl(session.avClientIndex, cmd.cmdtype, cmd.data, cmd.data.length) >= 0;
    }

    /** Sends the queued commands and reports the replies on avChannel. */
    private void exchangeIoCtrl() {
        int[] type = new int[1];
        byte[] buf = new byte[1024];
        while (true) {
            try {
                // The 100 ms poll keeps the loop turning so replies are read even when nothing is
                // queued; an interrupt is the only way out of the loop.
                CMD_Head cmd = cmdQueue.poll(100, TimeUnit.MILLISECONDS);
                if (cmd != null) {
                    boolean sent = sendCommand(this, cmd);
                    // Each command taken off the queue yields one Action_CmdOut event whose
                    // boolean says whether avSendIOCtrl accepted it.
                    new P2p_Action_Response(IpCamManager.Action_CmdOut, base_did, 0, cmd.cmdtype, sent, null, null).sendTo(eventHandler);
                }
            } catch (InterruptedException e) {
                return;
            }
            int ret = avClientIndex < 0 ? -1 : AVAPIs.avRecvIOCtrl(avClientIndex, type, buf, buf.length, 0);
            // A non-negative ret is the reply length and type[0] holds its type; for example, a
            // 12-byte reply becomes a Ret_Cmd of buf's first 12 bytes.
            if (ret >= 0) {
                Ret_Cmd reply = new Ret_Cmd(type, Arrays.copyOf(buf, ret));
                new P2p_Action_Response(IpCamManager.Action_CmdIn, base_did, 0, 0, false, reply, null).sendTo(eventHandler);
            }
        }
    }

    @Override
    public void startReadVideo(boolean flg, Handler handler, byte channel, byte quality) {
        // Set before the stats loop and the reader start, because FrameStatsThread runs only while
        // this flag is true.
        videoStarted = flg;
        sendCommand(this, new CMD_Head(base_did, 0, flg ? IOTYPE_USER_IPCAM_START : IOTYPE_USER_IPCAM_STOP,
                AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel)));
        // A new FrameReceiver is made only when none is alive, so repeated starts do not stack
        // readers.
        if (flg && (frameThread == null || !frameThread.isAlive())) {
            frameThread = new FrameReceiver(this);
            frameThread.start();
        }
        super.startReadVideo(flg, handler, channel, quality);
    }

    /** playIndex is the AV channel the device plays the recording on. */
    @Override
    public void startReadPlaybackVideo(boolean flg, int playIndex) {
        if (flg) {
            // A second AV client on the same session, with the same account and a 20 s timeout,
            // reads the recording on playIndex.
            playbackIndex = AVAPIs.avClientStart(sessionId, ACCOUNT, pw, 20, new int[1], playIndex);
            // All three flags follow the start result; on failure no thread starts and
            // playbackIndex keeps the negative error code.
            playbackStarted = playbackIndex >= 0;
            videoActive = playbackStarted;
            playbackEnabled = playbackStarted;
            if (playbackStarted) {
                new VideoReceiveThread(this, playbackIndex).start();
                new IoCtrlReceiver(this).start();
            }
        } else {
            playbackStarted = false;
            videoActive = false;
            playbackEnabled = false;
            AVAPIs.avClientStop(playbackIndex);
            playbackIndex = -1;
        }
        super.startReadPlaybackVideo(flg, playIndex);
    }

    /** Plays the live stream's audio. */
    public void setAudio(boolean flg) {
        // One audioEnabled flag serves both live and playback audio, so turning either off clears
        // it for both.
        audioEnabled = flg;
        if (flg) {
            new EchoCancelAudioThread(this).start();
        } else {
            new StopAudioThread(this).start();
        }
    }

    /** Plays the recording's audio. */
    public void setAudioReceive(boolean flg) {
        audioEnabled = flg;
        if (flg) {
            new AudioPlaybackThread(this).start();
        } else {
            new StopVideoAudioThread(this).start();
        }
    }

    /** Sends the microphone to the device on a free channel. */
    public void setSpeak(boolean flg) {
        speaking = flg;
        if (flg) {
            // The channel is chosen only at start; the stop command reuses the last one, and a
            // negative channel still sends START but starts no audio thread.
            speakChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId);
        }
        sendCommand(this, new CMD_Head(base_did, 0, flg ? IOTYPE_USER_IPCAM_SPEAKERSTART : IOTYPE_USER_IPCAM_SPEAKERSTOP,
                AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(speakChannel)));
        if (flg && speakChannel >= 0) {
            new Thread(this::sendMicrophone).start();
        }
    }

    private void sendMicrophone() {
        // The app serves the audio on speakChannel with a 10 s timeout; a negative index skips the
        // loop below.
        int index = AVAPIs.avServStart(sessionId, null, null, 10, 0, speakChannel);
        // At least 640 bytes, which is 40 ms of 8 kHz 16-bit mono audio (8000 × 2 × 0.04).
        int size = Math.max(640, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        record.startRecording();
        byte[] pcm = new byte[640];
        byte[] clean = new byte[640];
        // A-law uses one byte per sample, so 640 PCM bytes (320 samples) encode into 320 bytes.
        byte[] alaw = new byte[320];
        // codec 138 (G.711 A-law); flags 2: 8 kHz, 16-bit, mono
        byte[] frameInfo = new byte[16];
        frameInfo[0] = (byte) 138;
        frameInfo[2] = 2;
        int n;
        // The loop ends when speaking clears or when read returns 0 or an error.
        while (speaking && index >= 0 && (n = record.read(pcm, 0, pcm.length)) > 0) {
            // echo cancelling once the speaker has played voice
            if (echoCaptured) {
                EchoCancel.process(pcm, n, clean);
            } else {
                System.arraycopy(pcm, 0, clean, 0, n);
            }
            int len = MP4Util.encodeG711A(alaw, alaw.length, clean, n);
            AVAPIs.avSendAudioData(index, alaw, len, frameInfo, frameInfo.length);
        }
        // The recorder and the server channel are released on every exit from the loop.
        record.stop();
        record.release();
        AVAPIs.avServStop(index);
    }

    /** Records the live video and audio to an MP4 file at path. */
    public void startRecording(boolean isRecord, String path, int width, int height) {
        // Stopping only clears the flag and leaves encodeMp4 to drain the queue and close the
        // file; starting while already recording just keeps the flag set.
        if (!isRecord || recording) {
            recording = isRecord;
            return;
        }
        // Frames left from an earlier recording are dropped before the new file starts.
        mp4FrameQueue.clear();
        recording = true;
        new Thread(() -> encodeMp4(path, width, height)).start();
    }

    private void encodeMp4(String path, int width, int height) {
        // A result of 1 means the encoder opened; any other value is reported as 0 and clears
        // recording, so the loop below only drains the queue.
        int res = MP4Util.initMp4Encoder(path, width, height, 8000);
        if (liveInfoListener != null) {
            liveInfoListener.onInitMp4Res(res == 1 ? 1 : 0);
        }
        if (res != 1) {
            recording = false;
        }
        try {
            // Keeps going after recording clears until the queue is empty, so frames queued before
            // the stop still reach the file.
            while (recording || !mp4FrameQueue.isEmpty()) {
                Mp4Frame frame = mp4FrameQueue.poll(100, TimeUnit.MILLISECONDS);
                // Type 0 is video, encoded at fps; any other type is treated as audio at 8000 Hz.
                if (frame != null && frame.type == 0) {
                    MP4Util.mp4VEncode(frame.data, frame.data.length, fps);
                } else if (frame != null) {
                    MP4Util.mp4AEncode(frame.data, frame.data.length, 8000);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached even when the encoder failed to open or the thread was interrupted.
        MP4Util.closeMp4Encoder();
    }

    /** Reports the frames and bytes of the live stream once a second as Action_Video. */
    class FrameStatsThread extends Thread {
        int frameCount;
        int byteCount;
        boolean isIFrame;

        @Override
        public void run() {
            // videoStarted is checked only once a second, so one more report can follow the stop.
            while (videoStarted) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                new P2p_Action_Response(IpCamManager.Action_Video, base_did, frameCount, 0, isIFrame, null, byteCount).sendTo(eventHandler);
                // Both counters are reset after each report, so each event carries one second's
                // totals.
                frameCount = 0;
                byteCount = 0;
            }
        }
    }
}
