/*
 * Reads playback stream data from channel 3 of the PPCS session while playbackThreadStarted holds
 * and playbackReading is set. Each 16-byte header is parsed into an AVStreamIOHead and then its
 * payload is read. Frames are discarded until a start frame. Video goes into pooled RawFrames
 * queued on frameQueue once a key frame has been seen, audio goes to audioQueue, and an end frame
 * notifies playRecordListener. skipToTarget, set on the owner, drains everything up to and
 * including a target frame.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;

class RecordReadThread extends Thread {

  final PpcsConnection owner;

  RecordReadThread(PpcsConnection owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    boolean waitStartFrame = true;
    boolean isIFrame = false;
    RawFrame frame = null;
    byte[] buffer = new byte[0x100000];
    int[] size = new int[1];
    AVStreamIOHead streamHead = new AVStreamIOHead();
    AVFrameHead frameHead = new AVFrameHead();

    while (owner.playbackThreadStarted) {
      // 判断媒体流读取状态
      if (!owner.playbackReading) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
        // Pausing resets both latches, so resumed playback again waits for a start frame and then
        // a key frame.
        waitStartFrame = true;
        isIFrame = false;
        continue;
      }

      // A lost session gives back any held frame, and the loop goes straight to the next check
      // without sleeping.
      if (owner.sessionHandle < 0) {
        // 连接状态断开,读状态置空
        if (frame != null) {
          owner.unLockFrame(frame);
          frame = null;
        }
        continue;
      }

      // 读取媒体数据,并放入队列
      size[0] = 16;
      // 读取媒体头
      int ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
      if (ret != 0 || size[0] <= 0) {
        try {
          Thread.sleep(100L);
        } catch (Exception ex) {
        }
      } else {
        streamHead.setData(buffer);
        Log.i("aaaa", "u32AVFrameFlag:" + streamHead.u32AVFrameFlag + "--u32AVFrameLen:" + streamHead.u32AVFrameLen + "--u32AVFramePTS:" + streamHead.u32AVFramePTS + "--u32VFrameType:"
            + streamHead.u32VFrameType);

        // The target frame's own payload is drained too; normal handling resumes on the next
        // header.
        if (owner.skipToTarget) {
          // 检测回应帧
          if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG) {
            owner.skipToTarget = false;
          }

          // 读取回应数据
          int dataSize = streamHead.u32AVFrameLen;
          // Drains in buffer-sized reads: 1.5 MiB reads 1 MiB, then 0.5 MiB, and a zero length
          // reads nothing.
          while (dataSize > 0) {
            size[0] = Math.min(dataSize, buffer.length);
            ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
            dataSize -= buffer.length;
          }
          continue;
        }

        // 处理头帧数据
        if (waitStartFrame) {
          // Non-start payloads with a length from 1 to just under 1 MiB are read into a throwaway
          // buffer, so the next read lands on a header. The logged first 100 bytes are zero-padded
          // by copyOfRange when the payload is shorter.
          if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG) {
            waitStartFrame = false;
          } else {
            int dataSize = streamHead.u32AVFrameLen;
            if (dataSize > 0 && dataSize < 0x100000) {
              // 不是第一桢,读取后丢弃
              byte[] dataBuffer = new byte[dataSize];
              ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, dataBuffer, new int[] {dataSize}, -1);
              Log.i("aaaa", "org first data:" + PpcsConnection.bytesToHexString(Arrays.copyOfRange(dataBuffer, 0, 100)));
            }
            continue;
          }
        }

        // 过滤无效帧类型
        boolean isVideoFrame = false;
        if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_END_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG
            || streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG) {
          isVideoFrame = true;
        }

        if (!isVideoFrame) continue;

        // 帧长度超限则分段读取后跳过
        int dataSize = streamHead.u32AVFrameLen;
        size[0] = dataSize;
        // Only lengths above 1 MiB are drained here; all other lengths go on to the normal
        // branches.
        if (size[0] > 0x100000) {
          for (; dataSize > 0; dataSize -= buffer.length) {
            size[0] = Math.min(dataSize, buffer.length);
            PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
          }
          continue;
        }

        if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG ||
            streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG) {

          frame = owner.getlockFrame();
          // With no free frame, the payload is read into the scratch buffer and clearFrameQueue is
          // called on the owner before the next header.
          if (frame == null) {
            PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
            owner.clearFrameQueue();
            continue;
          }

          ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, frame.buffer, size, -1);
          // A short read is only logged, and the frame goes on with the length actually read.
          if (size[0] != dataSize) {
            Log.i("aaaa", "framesize:" + dataSize + "PPCS_Read size:" + size[0]);
          }

          if (ret != 0 || size[0] <= 0) {
            owner.unLockFrame(frame);
            frame = null;
            continue;
          }

          // isIFrame latches on the first frame over 50 bytes whose byte 4 has NAL type 7 in its
          // low five bits. Until then, video frames are passed to unLockFrame instead of being
          // queued.
          if (!isIFrame && size[0] > 50) {
            // I帧判断
            byte[] b = new byte[50];
            System.arraycopy(frame.buffer, 0, b, 0, b.length);

            if ((b[4] & 0x1F) == 7) {
              isIFrame = true;
            }
          }

          if (isIFrame) {
            // 放入队列中
            frame.length = size[0];
            // Playback frames always report codec id 3 and an online count of 1.
            frameHead.nCodecID = 3;
            frameHead.nDataSize = size[0];
            frameHead.flag = 0;
            frameHead.nOnlineNum = 1;
            frameHead.nTimeStamp = streamHead.u32AVFramePTS;

            frame.header.copyFrom(frameHead);
            frame.state = 1;
            owner.frameQueue.offer(frame);
          } else {
            owner.unLockFrame(frame);
          }
          // 帧已入队或已归还
          frame = null;

        } else if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG) {
          // 音频直接处理
          ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
          if (ret == 0 && size[0] > 0) {
            byte[] b = new byte[size[0]];
            System.arraycopy(buffer, 0, b, 0, size[0]);
            owner.audioQueue.offer(b);
          }
        } else if (streamHead.u32AVFrameFlag == AVStreamIOHead.HI_P2P_END_FRAME_FLAG) {
          // 播放记录结束
          if (owner.playRecordListener != null)
            owner.playRecordListener.onPlayRecodeEnd();

          // After the notification, the end frame's payload is drained and the loop goes on
          // reading.
          PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
        } else {
          // 其他帧直接丢弃
          PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 3, buffer, size, -1);
        }
      }
    }
  }

}
