/*
 * Reads the live stream from channel 2 of the PPCS session while videoThreadRunning holds and
 * videoReading is set, turning 32-byte headers and their payloads into video frames, audio buffers
 * and MP4 input. After a start frame, video payloads go into pooled RawFrames, are checked against
 * the running frame count, and are queued on frameQueue only once a key frame is seen; copies go
 * to mp4FrameQueue while recording. State lives on the owner, so pausing, reconnecting or a
 * frame-count gap makes the stream wait again for a start or key frame.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.lib.icare.mp4.Mp4Frame;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;

class LiveStreamThread extends Thread {

  final PpcsConnection owner;
  final byte channel;

  LiveStreamThread(PpcsConnection owner, byte channel) {
    this.owner = owner;
    this.channel = channel;
  }

  @Override
  public void run() {
    int dataSize = 0;
    int outSize = 0;
    byte[] spsBuffer = null;
    RawFrame frame = null;
    byte[] b;
    byte[] buffer = new byte[0x100000];
    int[] size = new int[1];
    AVStreamIOHead streamHead = new AVStreamIOHead();
    AVFrameHead frameHead = new AVFrameHead();
    boolean isVideoFrame = false;
    owner.lastPts = 0;
    spsBuffer = new byte[20];
    byte usedChannel = -1;

    //Loop: Read stream data from IPCamera.
    while (owner.videoThreadRunning) {
      // 判断媒体流读取状态
      if (!owner.videoReading) {
        // While paused, the counters and the key-frame latch are cleared and videoFrameCount is
        // kept at least 1, so a resume starts from a fresh key frame.
        if (owner.videoFrameCount == 0)
          owner.videoFrameCount = 1;

        owner.lastVideoFrameCount = 0;
        owner.isIFrame_RealLive = false;
        spsBuffer = new byte[20];
        try {
          Thread.sleep(50L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        continue;
      }

      // 切换通道,清除计数
      if (this.channel != usedChannel) {
        // channel is final, so this runs only on the first pass, unless channel itself is -1.
        owner.reserved3 = 0;
        usedChannel = this.channel;
      }

      // Marking readVideoIdle makes the stream wait for a new start frame after reconnecting.
      if (owner.sessionHandle < 0) {
        // 连接状态断开,读状态置空
        owner.readVideoIdle = true;
        owner.videoReading = false;
        owner.unLockFrame(frame);
        continue;
      }

      // 读取媒体数据,并放入队列
      size[0] = 32;
      // 读取媒体头
      int ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, buffer, size, -1);
      // A timeout simply retries the header read; any other failure, or a short header, sleeps 100
      // ms first.
      if (ret == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
        // 超时冲选读取
      } else if (ret != 0 || size[0] < 32) {
        // 错误则重新读取
        try {
          Log.i("aaaa", "PPCS_Read head error:"+ret+"--read len:"+size[0]);
          Thread.sleep(100L);
        } catch (Exception ex) {
        }
      } else {
        // 读取媒体头并且设置
        streamHead.setRealStreamHead(buffer);

        // 处理开始帧数据
        if (owner.readVideoIdle) {
          // Until a start frame arrives, each payload with a length from 1 to just under 1 MiB is
          // read and thrown away, so the next read lands on a header.
          if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG) {
            owner.readVideoIdle = false;
          } else {
            dataSize = streamHead.u32AVFrameLen;
            if (dataSize <= 0 || dataSize >= 0x100000) {
              Log.i("aaaa", "PPCS_Read head AVFrameLen error len:"+dataSize);
            } else {
              // 不是头帧,读取丢弃
              byte[] dataBuffer = new byte[dataSize];
              ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, dataBuffer, new int[] {dataSize}, -1);
            }
            continue;
          }
        }

        isVideoFrame = false;
        // Only these five flags are handled; any other flag goes straight to the next header read.
        if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_END_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG) {
          isVideoFrame = true;
        }

        if (!isVideoFrame)
          continue;

        // 帧长度异常时分段读取并丢弃
        dataSize = streamHead.u32AVFrameLen;
        size[0] = dataSize;
        // Out-of-range lengths are drained in 1 MiB pieces: 2621440 bytes reads 1048576, then
        // 1048576, then 524288. A zero or negative length reads nothing.
        if (size[0] > 0x100000 || size[0] <= 0) {
          size[0] = 0x100000;
          while (dataSize > 0) {
            // 支持的最大长度有限,循环读取
            PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, buffer, size, -1);
            dataSize -= 0x100000;
            size[0] = dataSize > 0x100000 ? 0x100000 : dataSize;
          }

          continue;
        }

        // 处理视频数据
        if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG ||
            streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG ) {

          frame = owner.getlockFrame();
          // With no free pooled frame, the payload is read into the scratch buffer and the frame
          // is dropped.
          if (frame == null) {
            Log.i("aaaaa", "frame queue is full");
            PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, buffer, size, -1);
            owner.unLockFrame(frame);
            continue;
          }

          // 读取视频数据,放入索引数据中
          ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, frame.buffer, size, -1);
          if (ret != 0 || size[0] <= 0) {
            Log.i("aaaaa", "read data error:"+ret);
            owner.unLockFrame(frame);
            frame = null;
            continue;
          }

          // 帧索引号判断
          if (owner.lastVideoFrameCount == 0 || ((frame.buffer[4] & 0x1F) == 7
              && streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG)) {
            // A cleared counter, or a start frame carrying NAL type 7, rebases the expected count.
            owner.lastVideoFrameCount = streamHead.u32VideoFrameCount;
          } else {
            // An older count is dropped. A gap is accepted only for a type-7 frame; any other
            // gapped frame is dropped and clears the key-frame latch. With last at 10, count 11 is
            // kept, while a plain frame with count 12 is dropped and last becomes 12.
            if (streamHead.u32VideoFrameCount < owner.lastVideoFrameCount) {
              Log.i("aaaaa", "before frame curcnt:" + streamHead.u32VideoFrameCount + "lastcnt:" + owner.lastVideoFrameCount);
              // 错误帧,丢弃
              owner.unLockFrame(frame);
              frame = null;
              continue;
            }

            if (streamHead.u32VideoFrameCount != owner.lastVideoFrameCount + 1) {
              if ((frame.buffer[4] & 0x1F) == 7) {
                if (!owner.readVideoIdle)
                  owner.lastVideoFrameCount = streamHead.u32VideoFrameCount;
              } else {
                // 错误帧,丢弃
                Log.i("aaaaa", "lost frame curcnt:" + streamHead.u32VideoFrameCount + "lastcnt:" + owner.lastVideoFrameCount);

                if (!owner.readVideoIdle)
                  owner.lastVideoFrameCount = streamHead.u32VideoFrameCount;
                owner.unLockFrame(frame);
                frame = null;
                owner.isIFrame_RealLive = false;
                continue;
              }
            } else {
              if (!owner.readVideoIdle)
                owner.lastVideoFrameCount = streamHead.u32VideoFrameCount;
            }
          }

          // 处理I帧
          if (!owner.isIFrame_RealLive) {
            // Only frames over 50 bytes can set the key-frame latch. A shorter type-7 frame is
            // instead copied, at most 20 bytes, into spsBuffer.
            if (size[0] > 50) {
              //取前50字节,进行头帧判断(H.264 type:7)
              b = new byte[50];
              System.arraycopy(frame.buffer, 0, b, 0, b.length);
              if ((b[4] & 0x1F) == 7) {
                owner.isIFrame_RealLive = true;
              }
            } else {
              b = new byte[size[0]];
              System.arraycopy(frame.buffer, 0, b, 0, b.length);
              //判断是头帧,存入头帧数组中
              if ((b[4] & 0x1F) == 7) {
                Log.i("MKMKMK", "tutk playback---error frame-----sps_buf len = " + size[0] + "---sps_buf = " + Arrays.toString(b));
                System.arraycopy(b, 0, spsBuffer, 0, Math.min(size[0], spsBuffer.length));
                outSize = size[0];
              }
            }
          }

          // 放入队列中
          if (owner.isIFrame_RealLive) {
            // mp4EncoderOpen is set by Mp4EncodeThread. This thread sets mp4Active on the first
            // type-7 frame, so a recording begins at a key frame.
            if (owner.mp4EncoderOpen) {
              // 处理视频录像录像
              if ((frame.buffer[4] & 0x1F) == 7 && !owner.mp4Active) {
                owner.mp4Active = true;

                if (owner.liveInfoListener != null)
                  owner.liveInfoListener.onInitMp4Res(1);
                Log.i("aaaa", "realLiveInfoInterface.onInitMp4 success");
              }

              // 存放录像帧数据
              if (owner.mp4Active) {
                // Recording gets its own copy of the bytes rather than the pooled buffer; type 0
                // selects video encoding in Mp4EncodeThread.
                Mp4Frame mp4Frame = new Mp4Frame();
                b = new byte[size[0]];
                System.arraycopy(frame.buffer, 0, b, 0, size[0]);
                mp4Frame.data = b;
                mp4Frame.type = 0;
                owner.mp4FrameQueue.offer(mp4Frame);
              }
            }

            // 记录视频帧数据
            frame.length = size[0];
            // Queued frames carry codec id 3 and the stream PTS as their timestamp, and state 1 is
            // set before the frame is offered.
            frameHead.setData(frame.buffer);
            frameHead.nCodecID = 3;
            frameHead.nDataSize = size[0];
            frameHead.flag = 0;
            frameHead.nTimeStamp = streamHead.u32AVFramePTS;
            frame.header.copyFrom(frameHead);
            frame.state = 1;
            owner.frameQueue.offer(frame);

            // 启动帧监控线程
            if (owner.fpsMonitor == null || !owner.fpsMonitor.isAlive()) {
              // A frame monitor is started only when none is alive and the header's u32VFrameType
              // is 1.
              if (streamHead.u32VFrameType == 1) {
                owner.fpsMonitor = owner.new FpsMonitorThread();
                owner.fpsMonitor.start();
              }
            }

            // 保存环境数据
            owner.onlineCount = streamHead.onlineNum;
            owner.queuedVideoFrameCount = streamHead.u32VideoFrameCount;
            owner.lastPts = streamHead.u32AVFramePTS;
            owner.frameCount++;
            owner.byteCount += streamHead.u32AVFrameLen;
          } else {
            owner.unLockFrame(frame);
          }
          // 帧已入队或已归还
          frame = null;

        } else if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG) {
          // 处理音频数据,存放到队列中
          PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, buffer, size, -1);
          // Audio is copied to an exact-size array, since the scratch buffer is overwritten by the
          // next read.
          b = new byte[size[0]];
          System.arraycopy(buffer, 0, b, 0, size[0]);
          owner.audioQueue.offer(b);
        } else {
          // 其他帧读取后结束循环
          PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 2, buffer, size, -1);
          // Only end and target frames reach this branch; the loop ends here, and with it the
          // thread.
          break;
        }

      }
    }
  }

}
