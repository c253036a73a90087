/*
 * Runs the MP4 recorder over flags shared with the live reader. recordRequested makes this loop
 * open the encoder, LiveStreamThread then sets mp4Active on the next key frame and fills
 * mp4FrameQueue, and this loop encodes those frames until recordRequested clears.
 */
package com.ixrelor.ipcam.lib.control;

import com.lib.icare.mp4.MP4Util;
import com.lib.icare.mp4.Mp4Frame;

import java.util.Arrays;

class Mp4EncodeThread implements Runnable {

  final PpcsConnection owner;
  final int width;
  final int height;

  Mp4EncodeThread(PpcsConnection owner, int width, int height) {
    this.owner = owner;
    this.width = width;
    this.height = height;
  }

  @Override
  public void run() {
    int count;
    Mp4Frame frame;
    byte[] data;
    byte[] buffer;

    while (owner.recording) {

      // Stopping closes the encoder only if it was opened and always clears mp4Active, so the next
      // recording waits for a fresh key frame.
      if (!owner.recordRequested) {
        try {
          // 录像结束处理
          if (owner.mp4Active || owner.mp4EncoderOpen) {
            if (owner.mp4EncoderOpen) {
              owner.mp4EncoderOpen = false;
              MP4Util.closeMp4Encoder();
            }
            owner.mp4Active = false;
          }
          Thread.sleep(100L);
          continue;
        } catch (InterruptedException ie) {
          ie.printStackTrace();
          continue;
        }
      }

      if (owner.mp4Active) {
        // 音视频编码
        if (owner.mp4FrameQueue.size() <= 0) continue;

        frame = owner.mp4FrameQueue.poll();
        if (frame == null) continue;

        data = frame.data;
        switch(frame.type) {
        case 0:
          MP4Util.mp4VEncode(data, data.length, owner.fps);
          break;

        case 1:
          int offset = 0;
          // Audio goes in 1024-byte pieces: 2500 bytes give two full pieces, then a remainder of
          // 452. Exactly 1024 bytes skips the loop and goes out as one remainder piece.
          for (count = data.length; count > 1024; count -= 1024) {
            buffer = Arrays.copyOfRange(data, offset * 1024, offset * 1024 + 1024);
            MP4Util.mp4AEncode(buffer, 1024, 8000);
            offset++;
          }

          if (count > 0) {
            buffer = Arrays.copyOfRange(data, offset * 1024, offset * 1024 + count);
            MP4Util.mp4AEncode(buffer, count, 8000);
          }
        }

      } else if (owner.recordRequested && !owner.mp4EncoderOpen) {
        // 开始录像处理
        count = MP4Util.initMp4Encoder(owner.recordFilePath, width, height, 8000);
        // A return of 1 means the encoder opened. Anything else reports 0 to the listener and,
        // since recordRequested is still set, is retried on the next pass.
        if (count == 1) {
          owner.mp4EncoderOpen = true;
          continue;
        }

        owner.mp4EncoderOpen = false;
        if (owner.liveInfoListener != null)
          owner.liveInfoListener.onInitMp4Res(0);

      } else {
        // Reached only when the encoder is open but no key frame has set mp4Active yet.
        try {
          Thread.sleep(100L);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
    }

  }

}
