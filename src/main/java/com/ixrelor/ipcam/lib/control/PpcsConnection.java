/*
 * Runs one PPCS session with a camera and the worker threads that use it. connect opens the
 * session and checks the password on channel 0. When that passes, it sets up the frame cache once
 * and starts the command dispatcher and the reply reader. Each media feature (live video,
 * playback, audio, microphone, MP4 recording, download) is switched by a method that sets shared
 * volatile flags. That method starts the feature's worker only when no live thread of that kind
 * exists. disConnect clears the running flags and closes the handle. The setting methods pack
 * little-endian bodies and hand them to sendCmd.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.ixrelor.ipcam.lib.intface.DownloadRecodeInterface;
import com.ixrelor.ipcam.lib.intface.PlayRecodeInterface;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.lib.icare.mp4.Mp4Frame;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * One PPCS session. Commands and their replies go on channel 0, the microphone to the device on
 * 1, the live stream on 2, recordings played back on 3, recordings downloaded on 4 and played-back
 * audio on 5.
 */
public class PpcsConnection extends Base_P2P_Api {

    /** The result of the last session check, 0 while the session is alive. */
    public static int checkResult = 0;

    // 校验密码: the body is the password in UTF-8; the device answers with an int, 0 when it is its own
    public static final int CMD_CHECK_PASSWORD = 0x5000;
    // 设置命令: the body is the value as a little-endian int
    static final int CMD_SET_FPS = 0x5001;
    static final int CMD_SET_MEDIA_TYPE = 0x5002;
    static final int CMD_SET_AUDIO_VOLUME = 0x5003;
    static final int CMD_SET_PICTURE_QUALITY = 0x5004;
    static final int CMD_SET_ZOOM_LEVEL = 0x5005;
    // body: the name in UTF-8
    static final int CMD_SET_DEVICE_NAME = 0x5006;
    // body: night mode, flood light, flip, LED light and roll back as ints, then the nick in UTF-8
    static final int CMD_SET_DEVICE_INFO = 0x5007;

    /**
     * -1 means there is no session. It is set only by a successful connect, and reset when the
     * password check fails, when sessionCheck fails and on disConnect.
     */
    volatile int sessionHandle = -1;
    RealLiveInfoInterface liveInfoListener;
    PlayRecodeInterface playRecordListener;
    DownloadRecodeInterface downloadRecordListener;

    // 实时流 (LiveStreamThread)
    volatile boolean videoThreadRunning;
    volatile boolean videoReading;
    volatile boolean readVideoIdle = true;
    int videoFrameCount;
    int lastVideoFrameCount;
    int lastPts;
    int reserved3;
    int onlineCount;
    int queuedVideoFrameCount;
    int frameCount;
    int byteCount;
    FpsMonitorThread fpsMonitor;

    // 录像回放 (RecordReadThread); skipToTarget skips frames up to the target frame
    volatile boolean playbackThreadStarted;
    volatile boolean playbackReading;
    volatile boolean skipToTarget;

    // 音频 (PlayAudioThread, ReceiveAudioThread, SendAudioTask)
    final ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(100);
    volatile boolean talking;
    volatile boolean sendingAudio;
    AudioRecord audioRecord;
    volatile boolean echoCancelling;
    volatile boolean farNsEnabled;
    volatile boolean echoCaptured;
    volatile int echoFrameCount;

    // MP4 录像 (Mp4EncodeThread); mp4EncoderOpen: the encoder is open
    final ArrayBlockingQueue<Mp4Frame> mp4FrameQueue = new ArrayBlockingQueue<>(300);
    volatile boolean recording;
    volatile boolean recordRequested;
    volatile boolean mp4EncoderOpen;
    volatile boolean mp4Active;
    String recordFilePath;

    // 录像下载 (DownloadRecTask)
    volatile boolean downloadStarted;
    volatile boolean downloading;
    int mp4FrameCount;
    RecordFile downloadFile;
    String downloadPath;

    /**
     * These references let the start methods reuse a thread that is still alive instead of
     * starting a second reader on the same channel.
     */
    private Thread liveThread;
    private Thread recordThread;
    private Thread playThread;
    private Thread receiveThread;
    private Thread mp4Thread;
    private Thread retCmdThread;
    /**
     * Keeps frameCache.init to the first successful connect, so reconnecting the same object does
     * not set up the pool again.
     */
    private boolean poolReady;

    public PpcsConnection(String did, Handler comEventHandler) {
        super(did, comEventHandler);
    }

    /** model is the connect mode the SDK takes (LAN search first when 1); the device then checks pw. */
    @Override
    public int connect(String pw, int model) {
        // A negative result is an SDK error code, kept in checkResult for the caller; any value of
        // zero or more is the session handle.
        int handle = PPCS_APIs.PPCS_Connect(base_did, (byte) model, 0);
        Log.i("aaaa", "PPCS_Connect:" + base_did + "--ret:" + handle);
        if (handle < 0) {
            checkResult = handle;
            return IpCamManager.DEV_DISCONNECT;
        }
        sessionHandle = handle;
        // The handle must be stored first, because checkPassword writes and reads through
        // sessionHandle.
        int checked = checkPassword(pw);
        if (checked != IpCamManager.DEV_CONNECTED) {
            // A refused or unanswered check closes the session, so no half-open handle is left
            // behind.
            PPCS_APIs.PPCS_Close(handle);
            sessionHandle = -1;
            return checked;
        }
        if (!poolReady) {
            frameCache.init(frameQueueCapacity, frameBufferSize);
            poolReady = true;
        }
        if (cmdThread == null) {
            cmdThread = new CmdDispatcher(this);
            cmdThread.start();
        }
        if (retCmdThread == null || !retCmdThread.isAlive()) {
            retCmdThread = new RetCmdReader(this);
            retCmdThread.start();
        }
        return IpCamManager.DEV_CONNECTED;
    }

    /** DEV_WRONGPWD when the device refuses the password, DEV_DISCONNECT when it doesn't answer. */
    private int checkPassword(String pw) {
        // Room for the reply head plus the 4-byte int answer. PPCS_Read takes the length as a
        // one-element array and waits at most 5000 ms.
        byte[] reply = new byte[AVIOCtrlHead.SIZE + 4];
        int[] size = {reply.length};
        if (!writeCommand(new CMD_Head(base_did, 0, CMD_CHECK_PASSWORD, pw.getBytes(StandardCharsets.UTF_8)))
                || PPCS_APIs.PPCS_Read(sessionHandle, (byte) 0, reply, size, 5000) != 0) {
            return IpCamManager.DEV_DISCONNECT;
        }
        // The answer int sits right after the head. For example, 0 gives DEV_CONNECTED and 1 gives
        // DEV_WRONGPWD.
        return ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt(AVIOCtrlHead.SIZE) == 0
                ? IpCamManager.DEV_CONNECTED : IpCamManager.DEV_WRONGPWD;
    }

    /**
     * If the check fails, the session is closed and the handle reset, and checkResult keeps the
     * error that getSessionInfo stored.
     */
    @Override
    public int sessionCheck() {
        if (getSessionInfo() != null) {
            return IpCamManager.DEV_CONNECTED;
        }
        PPCS_APIs.PPCS_Close(sessionHandle);
        sessionHandle = -1;
        return IpCamManager.DEV_DISCONNECT;
    }

    @Override
    public void disConnect() {
        // Only the flags the worker threads watch are cleared here; the thread references stay.
        // The handle is closed only if one is open.
        super.disConnect();
        videoThreadRunning = false;
        videoReading = false;
        playbackThreadStarted = false;
        talking = false;
        sendingAudio = false;
        recordRequested = false;
        downloading = false;
        if (sessionHandle >= 0) {
            PPCS_APIs.PPCS_Close(sessionHandle);
        }
        sessionHandle = -1;
    }

    /** Null when the session is not alive; checkResult then holds the error. */
    public st_PPCS_Session getSessionInfo() {
        st_PPCS_Session info = new st_PPCS_Session();
        // checkResult is static, so it holds the result of the last check made by any connection.
        checkResult = PPCS_APIs.PPCS_Check(sessionHandle, info);
        return checkResult == 0 ? info : null;
    }

    /**
     * Returns -1 when the session is not alive, otherwise the mode the SDK reports for it.
     */
    public int getConnectMode() {
        st_PPCS_Session info = getSessionInfo();
        return info == null ? -1 : info.getMode();
    }

    @Override
    public void startReadVideo(boolean flg, Handler handler, byte channel, byte quality) {
        // Stopping only clears videoReading and leaves videoThreadRunning as it was. Starting also
        // resets readVideoIdle before the thread is reused or created.
        videoReading = flg;
        if (flg) {
            readVideoIdle = true;
            videoThreadRunning = true;
            if (liveThread == null || !liveThread.isAlive()) {
                liveThread = new LiveStreamThread(this, channel);
                liveThread.start();
            }
        }
        super.startReadVideo(flg, handler, channel, quality);
    }

    @Override
    public void startReadPlaybackVideo(boolean flg, int playIndex) {
        // As with live video, false only clears playbackReading. A recording thread that is still
        // alive is reused.
        playbackReading = flg;
        if (flg) {
            playbackThreadStarted = true;
            if (recordThread == null || !recordThread.isAlive()) {
                recordThread = new RecordReadThread(this);
                recordThread.start();
            }
        }
        super.startReadPlaybackVideo(flg, playIndex);
    }

    /** Plays the audio of the live and recorded streams, and records it while recording. */
    public void setTalking(boolean flg) {
        // The talking flag is shared with setTalkingDirect, so turning either one off clears it
        // for both.
        talking = flg;
        if (flg && (playThread == null || !playThread.isAlive())) {
            playThread = new PlayAudioThread(this);
            playThread.start();
        }
    }

    /** Reads and plays the audio channel of a recording. */
    public void setTalkingDirect(boolean flg) {
        talking = flg;
        if (flg && (receiveThread == null || !receiveThread.isAlive())) {
            receiveThread = new ReceiveAudioThread(this);
            receiveThread.start();
        }
    }

    /** Sends the microphone to the device. */
    public void setEchoRecording(boolean flg) {
        // The sendingAudio check keeps a second true call from opening another recorder and
        // sender.
        if (flg && !sendingAudio) {
            // The buffer is at least 640 bytes. At 8000 Hz, 16-bit mono, that is 320 samples, or
            // 40 ms.
            int size = Math.max(640, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            audioRecord.startRecording();
            sendingAudio = true;
            new Thread(new SendAudioTask(this)).start();
        } else if (!flg) {
            sendingAudio = false;
            // The field is read once. The recorder is stopped and released only if it was
            // initialized.
            AudioRecord record = audioRecord;
            if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.stop();
                record.release();
            }
        }
    }

    /**
     * The path and the request flag are updated on every call. The encoder thread is started only
     * when recording is requested and no encoder thread is alive.
     */
    public void startRecording(boolean isRecord, String path, int width, int height) {
        recordFilePath = path;
        recordRequested = isRecord;
        if (isRecord && (mp4Thread == null || !mp4Thread.isAlive())) {
            recording = true;
            mp4Thread = new Thread(new Mp4EncodeThread(this, width, height));
            mp4Thread.start();
        }
    }

    /** Downloads the recording the device sends to path. */
    public void startSavingVideo(boolean isRecord, String path) {
        // A false call only clears downloading; the open file and the thread are left to react to
        // that flag.
        if (!isRecord) {
            downloading = false;
            return;
        }
        try {
            // FileOutputStream creates or truncates the file. If it cannot be opened, the error is
            // logged and none of the download state changes.
            downloadFile = new RecordFile(path);
        } catch (FileNotFoundException e) {
            Log.i("aaaa", "download file error:" + path);
            return;
        }
        downloadPath = path;
        downloading = true;
        downloadStarted = true;
        new Thread(new DownloadRecTask(this)).start();
    }

    public void setSkipPlay(boolean isSkip) {
        skipToTarget = isSkip;
    }

    public void setLiveInfoListener(RealLiveInfoInterface listener) {
        liveInfoListener = listener;
    }

    public void setPlayRecordListener(PlayRecodeInterface listener) {
        playRecordListener = listener;
    }

    public void setDownloadRecordListener(DownloadRecodeInterface listener) {
        downloadRecordListener = listener;
    }

    public void setFps(int fps) {
        sendSetting(CMD_SET_FPS, intToBytes(fps));
    }

    public void setMediaType(int mediaType) {
        sendSetting(CMD_SET_MEDIA_TYPE, intToBytes(mediaType));
    }

    public void setAudioVolume(int volume) {
        sendSetting(CMD_SET_AUDIO_VOLUME, intToBytes(volume));
    }

    public void setPictureQuality(int quality) {
        sendSetting(CMD_SET_PICTURE_QUALITY, intToBytes(quality));
    }

    public void setZoomLevel(int zoom) {
        sendSetting(CMD_SET_ZOOM_LEVEL, intToBytes(zoom));
    }

    public void setDeviceName(String name) {
        sendSetting(CMD_SET_DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8));
    }

    public void setDeviceInfo(String nick, int nightMode, int floodLight, int flip, int ledLight, int rollBack) {
        byte[] name = nick.getBytes(StandardCharsets.UTF_8);
        // The 20 bytes are the five 4-byte ints. For example, the nick "cam" makes a 23-byte body.
        sendSetting(CMD_SET_DEVICE_INFO, ByteBuffer.allocate(20 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(nightMode).putInt(floodLight).putInt(flip).putInt(ledLight).putInt(rollBack).put(name).array());
    }

    private void sendSetting(int type, byte[] body) {
        sendCmd(new CMD_Head(base_did, 0, type, body));
    }

    /** Writes the command with its AVIOCtrlHead on channel 0. */
    boolean writeCommand(CMD_Head cmd) {
        AVIOCtrlHead head = new AVIOCtrlHead();
        head.cmdType = cmd.cmdtype;
        // Success means every byte of the packed head and body was written; a short write counts
        // as failure.
        byte[] packet = head.pack(cmd.data);
        return PPCS_APIs.PPCS_Write(sessionHandle, (byte) 0, packet, packet.length) == packet.length;
    }

    /** Little-endian, as the stream heads. */
    byte[] intToBytes(int value) {
        // For example, 30 becomes the bytes 1E 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes shown unsigned. For example,
     * {0x0A, (byte) 0xFF} gives "0aff".
     */
    static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Reports the frames and bytes of the live stream once a second as Action_Video. */
    class FpsMonitorThread extends Thread {
        @Override
        public void run() {
            // Runs only while videoReading is true, reporting the counts once a second with the
            // frames as status and the bytes as data. Both counters are reset after each report,
            // and an interrupt ends the thread.
            while (videoReading) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                new P2p_Action_Response(IpCamManager.Action_Video, base_did, frameCount, 0, false, null, byteCount).sendTo(eventHandler);
                frameCount = 0;
                byteCount = 0;
            }
        }
    }

    /** The downloaded recording's file; write errors are logged. */
    static class RecordFile extends FileOutputStream {
        /**
         * The constructor throws when the path cannot be opened. write and close catch IOException
         * and print it, so callers need no try blocks.
         */
        RecordFile(String path) throws FileNotFoundException {
            super(path);
        }

        @Override
        public void write(byte[] b) {
            try {
                super.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void close() {
            try {
                super.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
