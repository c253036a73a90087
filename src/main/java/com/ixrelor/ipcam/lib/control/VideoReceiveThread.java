/*
 * Pulls video frames from avIndex on a thread while playbackStarted is true, each into a buffer
 * borrowed from the session's pool. Until a frame starting with an H.264 SPS unit is seen, frames
 * go back to the pool. A short SPS frame is kept and prepended to the next long frame, which opens
 * the gate. After that each frame gets its length, parsed header and state 0 and is offered to
 * frameQueue. Clearing videoActive pauses and resets this gating, and an empty pool triggers
 * clearFrameQueue.
 */
package com.ixrelor.ipcam.lib.control;

import com.tutk.IOTC.AVAPIs;

/**
 * Reads video frames from avIndex into pooled RawFrames and queues them on the session while
 * playbackStarted stays true.
 */
class VideoReceiveThread extends Thread{
  
  final P2PCamSession session;
  final int avIndex;
  VideoReceiveThread(P2PCamSession session ,int avIndex){
   this.session = session;
   this.avIndex = avIndex;
  }
  @Override
  public void run(){
    int[] outBufSize = new int[1];
    int[] outFrmSize = new int[1]; 
    byte[] frameInfo = new byte[24];
    int[] outFrmInfoBufSize = new int[1];
    int[] outSendSeq = new int[1];
    // sps keeps a short SPS frame of at most 50 bytes; pps is never filled, so zero bytes of it
    // are copied.
    byte[] sps = new byte[50];
    byte[] pps = new byte[20];

    // the SPS state starts over whenever the video is paused
    restart:
    while (true) {
      int iframelenth = 0;
      boolean canDoFrames = false;
      while (session.playbackStarted){
		if(!session.videoActive){

			sps = new byte[50];
			pps = new byte[20];
	        try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    continue restart;
		}

		RawFrame rawframe = session.getlockFrame(); 

		if(rawframe != null){

	        // A negative result means no frame; the buffer goes back to the pool and the loop
	        // sleeps 100 ms.
	        int ret = AVAPIs.avRecvFrameData2(avIndex, rawframe.buffer, rawframe.buffer.length, outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoBufSize, outSendSeq);

			if(ret<0){
	            session.unLockFrame(rawframe);      
                try {
					Thread.sleep(100);
				} catch (InterruptedException e) {	
					e.printStackTrace();
				}
				continue;
			}
            // frames are only passed on once an SPS unit has been seen
            if (canDoFrames == false) {
               // Byte 4 follows a 4-byte start code, and NAL type 7 (low five bits) is SPS.
               // Example: buf[4] = 0x67 gives 0x67 & 0x1f = 7, which opens the gate.
               if (ret > 50) {
                  byte[] buf = new byte[50];
                  System.arraycopy(rawframe.buffer, 0, buf, 0, buf.length);
                  if (((buf[4]) & 0x1f) == 0x7) {
                     canDoFrames = true;
                  } else {
                     // Example: a stored 30-byte SPS and a 5000-byte frame leave the buffer
                     // holding SPS then frame, with ret = 5030. The buffer must have room for
                     // both.
                     if ((sps[4] & 0x1f) == 0x7) {
                        // prepend the stored SPS to this frame
                        byte[] iframe = new byte[ret];
                        byte[] tmpiframe = new byte[iframelenth + 0];
                        System.arraycopy(sps, 0, tmpiframe, 0, iframelenth);
                        System.arraycopy(pps, 0, tmpiframe, iframelenth, 0);
                        System.arraycopy(rawframe.buffer, 0, iframe, 0, ret);
                        System.arraycopy(tmpiframe, 0, rawframe.buffer, 0, tmpiframe.length);
                        System.arraycopy(iframe, 0, rawframe.buffer, tmpiframe.length, ret);
                        ret = ret + tmpiframe.length;
                        canDoFrames = true;
                     }
                  }
               } else {
                  // A frame of at most 50 bytes is only inspected; if it is an SPS it is saved,
                  // but the frame itself returns to the pool.
                  byte[] framebuf = new byte[ret];
                  System.arraycopy(rawframe.buffer, 0, framebuf, 0, framebuf.length);
                  if ((framebuf[4] & 0x1f) == 0x7) {
                     System.arraycopy(framebuf, 0, sps, 0, ret);
                     iframelenth = ret;
                  }
               }
            }
            // Once the gate is open every later frame is offered; offer returns false when all 30
            // slots of frameQueue are full.
            if (canDoFrames) {
               rawframe.length = ret;
               rawframe.header.parseHeader(frameInfo, ret);
               rawframe.state = 0;
               session.frameQueue.offer(rawframe);
            } else {
               session.unLockFrame(rawframe);
            }
		}else{
          // Pool exhausted: all slots are released and the loop retries at once, with no sleep.
          session.clearFrameQueue();
        }
	  }
      // Reached once playbackStarted is false, which ends the thread.
      return;
    }
  }  

}
