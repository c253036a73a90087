/*
 * Holds the state of one P2P camera connection: its id, connect status, a bounded command queue, a
 * pool of frame buffers with a decode queue, and the audio track. Receiver threads borrow frames
 * with getlockFrame and return them with unLockFrame. handleFrame hands video frames to the
 * listener and then releases them. sendStatusMessage posts to eventHandler only when connectStatus
 * has changed. baseConnect starts a ConnectThread and disConnect or stopCheckSession clear
 * sessionRunning, while connect and sessionCheck just return 0 at this level.
 */
package com.ixrelor.ipcam.lib.control;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.decoder.util.DecADPCM;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.concurrent.ArrayBlockingQueue;

public class Base_P2P_Api
{
  /**
   * Bound of frameQueue; offer on a full queue returns false instead of blocking.
   */
  protected final int frameQueueCapacity = 30;
  public Context mContext;
  protected final int recvBufferSize = 256;
  protected Handler eventHandler = null;
  public String base_did = "";
  public String pw = "";
  public int model = 1;

  private int outWidth = 0;
  private int outHeight = 0;
  /**
   * Starts at -1, unlike connectStatus's 1, so the first sendStatusMessage call always posts.
   */
  protected int lastConnectStatus = -1;
  protected int connectStatus = 1;
  public boolean base_InitAudio = false;
  protected final int cmdQueueCapacity = 20;
  /**
   * Same capacity as cmdQueueCapacity. sendCmd returns false when all 20 slots are taken.
   */
  protected ArrayBlockingQueue<CMD_Head> cmdQueue = new ArrayBlockingQueue<>(cmdQueueCapacity);
  protected Thread cmdThread = null;
  
  protected Thread decodeThread = null;
  /**
   * Borrowed and returned only through the synchronized methods getlockFrame, unLockFrame and
   * clearFrameQueue, so pool access is serialized on this object.
   */
  protected SlotPool frameCache = new SlotPool(0);
  protected ArrayBlockingQueue<RawFrame> frameQueue = new ArrayBlockingQueue<>(frameQueueCapacity);

  public int base_FrameWidth = 0;
  public int base_FrameHeight = 0;
  public int frameBufferSize = 1048576;
  public int fps = 10;
  public AudioTrack base_AudioTrack = null;
  private P2pApiListener frameChangeListener;
  private int codecType;
  public int decodeWayFlg = 0;
  
  private Thread playbackThread = null;
  
  public Base_P2P_Api(String did, Handler comEventHandler)
  {
    this.base_did = did;
    this.eventHandler = comEventHandler;
  }

  /**
   * Package-level static bridges that let other classes trigger the private sendStatusMessage and
   * handleFrame.
   */
  static void notifyConnectStatus(Base_P2P_Api api)
  {
    api.sendStatusMessage();
  }

  static void dispatchFrame(Base_P2P_Api api, RawFrame frame)
  {
    api.handleFrame(frame);
  }

  public int connect(String did, int index)
  {
    return 0;
  }

  /**
   * A new ConnectThread starts only when none exists or the last one has ended. sessionRunning is
   * set before start() so the new thread sees it. The result is always 0.
   */
  public int baseConnect()
  {
    if ((this.connectThread == null) || (!this.connectThread.isAlive())) {
      this.sessionRunning = true;
      this.connectThread = new ConnectThread(this);
      this.connectThread.start();
    }
    return 0;
  }

  /**
   * Calls releaseAll on the pool; frameQueue itself is not drained here.
   */
  public synchronized void clearFrameQueue()
  {
    this.frameCache.releaseAll();
  }

  public static void conncetBreak() {
    Log.i("aaaa", "conncetBreak:" + PPCS_APIs.PPCS_Connect_Break());
  }

  public static void deinitP2P()
  {
    Log.i("aaaa", "ppcsret:" + PPCS_APIs.PPCS_DeInitialize() + "--tutkret:" + P2PCamSession.deinitTutk());
  }

  /**
   * Builds and starts the track once. While base_InitAudio is set it returns false without
   * touching the track. Example: channelFlag 1 and bitFlag 0 give a stereo 8-bit track. On a
   * getMinBufferSize error or a rejected constructor it returns false and leaves base_InitAudio
   * false, so a later frame can retry. Codecs 139 and 140 also reset the ADPCM decoder state.
   */
  protected synchronized boolean initAudioTrack(int audioSamplerate, int channelFlag, int bitFlag, int codecid)
  {
    if (!this.base_InitAudio) {
      int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
      if (channelFlag == 1)
        channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
      int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
      if (bitFlag == 1)
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
      int bufferSize = AudioTrack.getMinBufferSize(audioSamplerate, channelConfig, audioFormat);
      if ((bufferSize == AudioTrack.ERROR_BAD_VALUE) || (bufferSize == AudioTrack.ERROR)) {
        return false;
      }
      try
      {
        this.base_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioSamplerate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        return false;
      }

      if ((codecid == 139) || (codecid == 140)) {
        DecADPCM.ResetDecoder();
      }

      this.base_AudioTrack.setStereoVolume(1.0F, 1.0F);
      this.base_AudioTrack.play();
      this.base_InitAudio = true;
      return true;
    }
    return false;
  }

  /**
   * Only sets flags; no status message is posted from here.
   */
  public void disConnect()
  {
    this.sessionRunning = false;
    this.connectStatus = IpCamManager.DEV_DISCONNECT;
  }

  public int getConnectStatus()
  {
    return this.connectStatus;
  }

  public int getDecodeWay()
  {
    return this.decodeWayFlg;
  }

  public synchronized RawFrame getlockFrame()
  {
    return this.frameCache.acquire();
  }
  /**
   * Zeroing the output size makes the next video frame in handleFrame call onFrameChange again;
   * the pool slots are released as well.
   */
  public void reGetIFrame(){
    this.isIFrame_RealLive = false;
    outWidth = 0;
    outHeight = 0;
    this.clearFrameQueue();
  }

  /**
   * Non-blocking; a null queue also gives false.
   */
  public boolean sendCmd(CMD_Head cmd)
  {
    if (this.cmdQueue == null) {
      return false;
    }
    return this.cmdQueue.offer(cmd);
  }

  public void setContext(Context context)
  {
    this.mContext = context;
  }

  public void setDecodeWay(int flg) {
    this.decodeWayFlg = flg;
  }

  public void setFrameChangeInterface(P2pApiListener listener)
  {
    this.frameChangeListener = listener;
  }

  /**
   * flg false only zeroes the output size and does not stop a running decode thread. flg true
   * notifies the listener and starts that thread if none is alive.
   */
  public void startReadPlaybackVideo(boolean flg, int playIndex) {
    this.playbackMode = flg;
    if (!this.playbackMode) {
      this.outWidth = 0;
      this.outHeight = 0;
    } else {
      if (this.frameChangeListener != null) {
        this.frameChangeListener.refreshDid(this.base_did);
      }
      startPlaybackThread();
    }
  }

  /**
   * Behaves the same as startReadPlaybackVideo; handler, channel and quality are not read.
   */
  public void startReadVideo(boolean flg, Handler handler, byte channel, byte quality)
  {
    this.playbackMode = flg;
    if (!this.playbackMode) {
      this.outWidth = 0;
      this.outHeight = 0;
    } else {
      if (this.frameChangeListener != null) {
        this.frameChangeListener.refreshDid(this.base_did);
      }
      startPlaybackThread();
    }
  }

  public int sessionCheck()
  {
    return 0;
  }
  /**
   * Drops the connectThread reference, so the next baseConnect makes a new thread even if the old
   * one is still alive; status becomes 3.
   */
  public void stopCheckSession()
  {
    this.sessionRunning = false;
    this.connectThread = null;
    this.connectStatus = 3;
  }

  public synchronized void unLockFrame(RawFrame frame)
  {
    this.frameCache.release(frame);
  }

  // the handler is only told when the connection status has changed
  private void sendStatusMessage()
  {
    if (this.lastConnectStatus == this.connectStatus)
      return;  this.lastConnectStatus = this.connectStatus;
    // what carries action_Type for the handler's dispatch, and obj carries the full response.
    P2p_Action_Response action = new P2p_Action_Response(IpCamManager.Action_Connect, this.base_did, this.connectStatus, 0, false, null, null);
    Message msg = new Message();
    msg.what = action.action_Type;
    msg.obj = action;
    this.eventHandler.sendMessage(msg);
  }

  public void set_api_decode_type(boolean type)
  {
  }

  /**
   * Shared by both start methods; at most one DecodeQueueRunnable thread is alive at a time
   * through this field.
   */
  protected void startPlaybackThread() {
    if ((this.playbackThread == null) || (!this.playbackThread.isAlive())) {
      this.playbackThread = new Thread(new DecodeQueueRunnable(Base_P2P_Api.this));
      this.playbackThread.start();
    }
  }

  /**
   * Frames pass only when their codec id is 78 or 3 and decodeWayFlg is 1 or 2; other frames are
   * released at once. The first passing frame after a reset sets the output size (960x960 in
   * low-res mode, else 1280x720) and asks the listener through onFrameChange. That frame is sent
   * only if the listener agrees, and it is released either way. Later frames are sent, then
   * released.
   */
  private void handleFrame(RawFrame frame) {
    if (frame != null) {
      this.codecType = frame.header.codecId;
      // only the video codecs 78 and 3 are passed to the listener
      if((this.codecType != 78) && (this.codecType != 3)){
        unLockFrame(frame);
        return;
      }
      
      if ((this.decodeWayFlg != 1) && (this.decodeWayFlg != 2)) {
        unLockFrame(frame);
        return;
      }
      if ((this.outWidth == 0) || (this.outHeight == 0)) {
        if (this.lowResMode) {
          outWidth = 960;
          outHeight = 960;
        } else {
          this.outWidth = 1280;
          this.outHeight = 720;
        }
        if (this.frameChangeListener != null) {
          Log.i("aaaa", "out_width:" + this.outWidth + "--out_height:" + this.outHeight);
          if (this.frameChangeListener.onFrameChange(this, this.outWidth, this.outHeight)) {
            this.frameChangeListener.sendRawBuf(this, frame);
            unLockFrame(frame);
            return;
          }
          unLockFrame(frame);
          return;
        } else {
          unLockFrame(frame);
        }
      }
      if ((this.outWidth > 0) && (this.outHeight > 0) && (this.frameChangeListener != null)) {
        this.frameChangeListener.sendRawBuf(this, frame);
        unLockFrame(frame);
      }
    }
  }

  /**
   * volatile because other threads poll it while this object's methods change it.
   */
  volatile boolean sessionRunning = true;
  private Thread connectThread = null;
  public boolean isIFrame_RealLive = false;
  boolean playbackMode = false;
  /**
   * Chooses the 960x960 output size over 1280x720 in handleFrame.
   */
  private boolean lowResMode;
}
