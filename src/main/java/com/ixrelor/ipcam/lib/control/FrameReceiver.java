/*
 * Runs a receive loop while session.videoStarted is true. Each pass takes a free RawFrame from the
 * session and fills it with AVAPIs.avRecvFrameData2 on session.avClientIndex. Frames are dropped
 * until one with header flag 1 sets isIFrame_RealLive. After that, each frame goes to
 * session.frameQueue, and a copy goes to mp4FrameQueue while recording. The session's
 * FrameStatsThread gets the counts, and frames that are not queued go back through unLockFrame.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.lib.icare.mp4.Mp4FrameData;
import com.tutk.IOTC.AVAPIs;

class FrameReceiver extends Thread {
	final P2PCamSession session;

	FrameReceiver(P2PCamSession session_) {
		super();
		this.session = session_;
	}

	@Override
	public void run() {
		int[] outBufSize = new int[1];
		int[] outFrmSize = new int[1];
		byte[] frameInfo = new byte[24];

		int[] outFrmInfoBufSize = new int[1];
		int[] frameNo = new int[1];

		while (this.session.videoStarted) {
			// With no free frame, the session's frame queue is cleared and the loop retries at
			// once, without sleeping.
			RawFrame frame = session.getlockFrame();
			if (frame == null) {
				this.session.clearFrameQueue();
				continue;
			}

			int ret = AVAPIs.avRecvFrameData2(
					this.session.avClientIndex, frame.buffer, frame.buffer.length,
					outBufSize, outFrmSize, frameInfo,
					frameInfo.length, outFrmInfoBufSize, frameNo);

			if (ret >= 0) {
				// failedReads counts consecutive failed reads, so any received frame resets it.
				this.session.failedReads = 0;

				frame.header.parseHeader(frameInfo, ret);

				// Both branches leave lastFrame equal to frameNo[0]; only a gap is logged, for
				// example lastFrame 10 followed by frame 13.
				if (this.session.lastFrame + 1 != frameNo[0]) {
					Log.i("test_new_decode2", "lastframeNO = "
							+ this.session.lastFrame + " pFrmNo:" + frameNo[0]);
					this.session.lastFrame = frameNo[0];
				} else {
					this.session.lastFrame += 1;
				}

				// frames are dropped until the first I-frame of the live stream arrives
				if (!session.isIFrame_RealLive) {
					if (frame.header.flag == 1){
						session.isIFrame_RealLive = true;
						session.firstTimestamp = frame.header.timeStamp;
						session.lastTimestamp = session.firstTimestamp;
					}else{
						Log.i("test_new_decode", "11111 hhhhhh----22222:" + frame.buffer[4] + frame.header.onlineNum + " time:" + this.session.firstTimestamp);
					}
				}

				if (session.isIFrame_RealLive) {
					Log.i("test_new_decode2", "正常网络:last I帧time:" + this.session.firstTimestamp + "last P帧time:" + this.session.lastTimestamp+"当前帧time:"+frame.header.timeStamp);

					frame.state = 0;
					// ret is the count of bytes received into buffer, which may be longer, so
					// length marks how much of it is valid.
					frame.length = ret;
					this.session.frameQueue.offer(frame);

					if (this.session.recording) {
						Mp4FrameData frameItem = new Mp4FrameData();
						byte[] buffer = new byte[ret];
						System.arraycopy(frame.buffer, 0, buffer, 0, ret);
						frameItem.data = buffer;
						frameItem.type = 0;

						this.session.mp4FrameQueue.offer(frameItem);
					}

					// The stats thread is created on the first queued frame and started again if
					// it has ended, so the counters below always have a live thread.
					if ((this.session.statsThread == null) || (!this.session.statsThread.isAlive())) {
						this.session.statsThread = this.session.new FrameStatsThread();
						this.session.statsThread.start();
					}
					this.session.statsThread.frameCount += 1;
					this.session.statsThread.byteCount += ret;
					this.session.statsThread.isIFrame = frame.header.flag == 1;
				}else{
					this.session.unLockFrame(frame);
				}
				continue;
			} else {
				this.session.unLockFrame(frame);
				// The frame is released before the 20 ms sleep, so a failing connection neither
				// keeps it nor spins in a tight loop.
				this.session.failedReads += 1;
				try {
					sleep(20L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
		}
	}
}
