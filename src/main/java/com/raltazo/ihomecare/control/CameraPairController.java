/*
 * Sends Wi-Fi credentials to a nearby device as sound and waits for a UDP reply that carries a
 * device ID. voiceSearch has EchoCancel encode "S" + SSID + newline + password into audio bytes
 * and opens an AudioTrack at full music volume. It then starts two threads: one plays the audio in
 * repeated rounds, and the other waits on UDP port 8899 for one reply. The volatile isstop flag,
 * the lock and the shared track and socket fields tie both threads to voiceSearchStop. That method
 * ends both loops, releases the track, restores the saved volume and closes the socket.
 */
package com.raltazo.ihomecare.control;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.raltazo.echo.EchoCancel;
import com.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraPairController {
    private static final String TAG = "CameraPairController";
    /**
     * Volatile because the caller's thread writes it and the player and listener threads read it
     * in their loop conditions.
     */
    private volatile boolean isstop = false;
    /**
     * Stays -1 until prepareAudioTack saves the real volume, which voiceSearchStop later restores.
     */
    private int curvolume = -1;//前音量大小
    private AudioManager audioManager;
    private AudioTrack m_audioTrack = null;
    private DatagramSocket sender = null;
    private Timer timer;
    /**
     * Serializes use of m_audioTrack between the player thread's writes and voiceSearchStop's
     * release.
     */
    private Lock lock = new ReentrantLock();

    private CameraPairController() {
    }

    /**
     * The holder class loads on the first getInstance call, and the JVM initializes it once, even
     * if several threads call at the same time.
     */
    private static class CameraPairControllerHolder {
        private static final CameraPairController instance = new CameraPairController();
    }

    public static CameraPairController getInstance() {
        return CameraPairControllerHolder.instance;
    }


    /**
     * Both methods are called from the listener thread, not the caller's thread.
     */
    public interface CallBack {
        void didReceiveDid(String did);

        void didFailed();
    }

    public void voiceSearch(String SSID, String password, Context context, final CallBack callBack) {
        // An SSID that is empty or longer than 32 characters returns without any callback.
        if (SSID.length() > 0 && SSID.length() <= 32) {
            isstop = false;
            prepareAudioTack(context);
            byte[] audiodata = encodeVoiceMsg(SSID, password);
            if (audiodata != null) {
                Log.i(TAG, " start lintener" + Arrays.toString(audiodata));
                LogUtil.log(TAG, " data length" + audiodata.length);
                // The listener starts before playback so a quick reply is not missed.
                startListener(context,callBack);
                LogUtil.log(TAG, " start voice");
                startPlayVoice(audiodata);
                LogUtil.log(TAG, " already start voice");
            } else {
                LogUtil.log(TAG, " start fail");
                if (callBack != null)
                    callBack.didFailed();
            }
        }
    }

    public void voiceSearchStop() {
        // The flag is set first so both worker loops stop before the track and socket are torn
        // down.
        isstop = true;
        //关闭
        lock.lock();
        if (m_audioTrack != null) {
            m_audioTrack.stop();
            m_audioTrack.release();
            m_audioTrack = null;
            //恢复音量
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curvolume, 0);
        }
        lock.unlock();
        if (sender != null) {
            // Closing the socket unblocks a pending receive, which throws, so the listener then
            // reports didFailed.
            sender.close();
            sender = null;
        }
    }

    private void prepareAudioTack(Context context) {
        //audiotrack 准备
        if (m_audioTrack == null) {
            LogUtil.log(TAG, "ready to start AudioTrack");
            // 16 kHz mono 16-bit audio is 32000 bytes per second, so the 640-byte buffer holds 20
            // ms.
            m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 640, AudioTrack.MODE_STREAM);

            if (m_audioTrack != null) {
                LogUtil.log(TAG, " start AudioTrack");
                m_audioTrack.play();
                //设置播放器到扬声器
                EchoCancel.setplayertospeaker(context);
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                //保存当前音量
                curvolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                //获取最大音量并设置
                int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
            }
        }
    }

    /**
     * 把SSID和密码通过jni打包返回音频数据
     */
    private byte[] encodeVoiceMsg(String SSID, String password) {
        String ssid_pwd = "S" + SSID + "\n" + password;
        LogUtil.log(TAG, "ssid:" + SSID);
        return EchoCancel.voiceEncode(ssid_pwd, ssid_pwd.length());
    }

    /**
     * 监听UDP端口8899,设备配网成功后收到应答,返回DID
     */
    private void startListener(Context context, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isstop) {
                    try {
                        if (sender == null) {
                            // Created lazily inside the loop and kept in the field so
                            // voiceSearchStop can close it.
                            sender = new DatagramSocket(8899, InetAddress.getByName("255.255.255.255"));
                            sender.setReuseAddress(true);
                        }
                        // Reads at most 41 bytes into a 100-byte buffer, and getData returns the
                        // whole buffer.
                        DatagramPacket packet = new DatagramPacket(new byte[100], 41);
                        sender.receive(packet);
                        byte[] dataByte = packet.getData();
                        if (dataByte.length <= 0) {
                            LogUtil.log(TAG, "resp data error");
                            continue;
                        }
                        // Layout: bytes 0–10 are the start flag, 12–28 the DID and 30–40 the end
                        // flag, with bytes 11 and 29 skipped. trim strips the padding zeros.
                        String startflag = new String(Arrays.copyOfRange(dataByte, 0, 11)).trim();
                        String did = new String(Arrays.copyOfRange(dataByte, 12, 29)).trim();
                        String endflag = new String(Arrays.copyOfRange(dataByte, 30, 41)).trim();
                        LogUtil.log(TAG, "startflag:" + startflag + "--did:" + did + "--endflag:" + endflag);
                        if (startflag.equalsIgnoreCase("iotcare_lan") && endflag.equalsIgnoreCase("iotcare_lan")){
                            if (callBack != null)
                                callBack.didReceiveDid(did);
                            sender.close();
                            sender = null;
                        }else if (callBack != null)
                            callBack.didFailed();
                        // The thread exits after the first packet whether or not it matched.
                        break;
                    } catch (Exception e) {
                        LogUtil.log(TAG, "线程出错 " + e);
                        if (callBack != null)
                            callBack.didFailed();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * wifi之udp广播获取目的ip地址
     */
    private InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
        WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
        if (myDhcpInfo == null) {
            return InetAddress.getByName("255.255.255.255");
        }
        int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;

        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Takes the lowest byte of the int first, so quads[0] comes from bits 0–7.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * 语音模式配网
     */
    private void startPlayVoice(final byte[] audiodata) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Plays up to 36 rounds with a 2-second pause after each. A 32000-byte clip (one
                // second) makes each round about 3 seconds.
                for (int i = 0; i < 36 && !isstop; i++) {
                    int audiolen = audiodata.length;
                    int offset = 0;
                    while (audiolen > 0 && !isstop) {
                        lock.lock();
                        // Writes whole 640-byte chunks, then the remainder. If the track is null,
                        // the length is not reduced, so the loop ends only when isstop is set,
                        // which voiceSearchStop does before nulling the track.
                        if (audiolen >= 640) {
                            if (m_audioTrack != null) {
                                m_audioTrack.write(audiodata, offset, 640);
                                offset += 640;
                                audiolen -= 640;
                            }
                        } else if (m_audioTrack != null) {
                            m_audioTrack.write(audiodata, offset, audiolen);
                            audiolen = 0;
                        }
                        lock.unlock();
                        try {
                            // An 18 ms sleep per 20 ms chunk feeds data slightly faster than it
                            // plays.
                            Thread.sleep(18);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("aaaa", "voice play end");
            }
        }).start();
    }
}
