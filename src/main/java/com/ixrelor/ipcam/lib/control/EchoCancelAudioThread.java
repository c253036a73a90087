/*
 * Runs two-way talk audio on a thread. After the start command it polls avRecvAudioData on
 * avClientIndex every 5 ms. The first supported frame creates the session's echo-cancel track and
 * routes it to the speaker. G.711A frames (138) are decoded to PCM, while codec 140 bytes are
 * regrouped into 320-byte chunks as received. While session.speaking is set, each 160-byte block
 * is tested by EchoCancel.vad, voiced blocks are also passed to capture and counted, and every
 * block is written to the track.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.util.Log;

import com.google.common.primitives.Bytes;
import com.raltazo.echo.EchoCancel;
import com.lib.icare.mp4.MP4Util;
import com.lib.icare.mp4.MediaChunk;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends command 768 for avClientIndex and plays received audio through an echo-cancel track. Voice
 * blocks go to EchoCancel.capture. echoCaptured is reset when the loop ends.
 */
class EchoCancelAudioThread extends Thread{

	final P2PCamSession session;
	
	EchoCancelAudioThread(P2PCamSession session){
		this.session = session;
	}

	@Override
	public void run() {
		
		CMD_Head startCmd = new CMD_Head(this.session.base_did, 1003, 
				768, 
				AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.session.avClientIndex));

		P2PCamSession.sendCommand(this.session, startCmd);
		byte[] recvBuf = new byte[1280];
		byte[] frameInfo = new byte[24];
		int[] frameIndex = new int[1];
		byte[] pcmBuf = new byte[2560];
		// Carries codec 140 bytes across reads so they are written in 320-byte chunks; a short
		// remainder waits for the next read.
		ArrayList<Byte> list = new ArrayList<Byte>();

		boolean ret = true;

		boolean notInit = true;
		byte[] outFrmData = null;
		int outFrmSize = 0;
		// number of captured echo frames over the whole session
		int captureCount = 0;
	    while (this.session.audioEnabled){
	        int nReadBytes = AVAPIs.avRecvAudioData(this.session.avClientIndex, recvBuf, recvBuf.length, 
	        		frameInfo, frameInfo.length, frameIndex);
	        
      		if(nReadBytes > 0)
	        {
      			byte[] audioBuf = new byte[nReadBytes];
      			System.arraycopy(recvBuf, 0, audioBuf, 0, audioBuf.length);
      			AVFrame frame = new AVFrame(frameIndex[0], (byte)0, frameInfo, audioBuf, audioBuf.length);
      			short codecid = frame.getCodecId();
      			this.session.audioCodecId = codecid;

      			// The track is always made at 8000 Hz, mono, 16-bit with 640 as the last argument,
      			// whatever the frame flags say.
      			if (notInit && !this.session.base_InitAudio) {

      				boolean supportCodecId = false;
      				switch (codecid){
                    case 142:
      	            case 141:
      	            case 139:
      	            case 140:
      	            case 143:
      	            case 138:
      	            case 137:
      	            	supportCodecId = true;
      	            	break;
      				}

      				if(supportCodecId){

      					int samplerate =  AVFrame.getSamplerate(frame.getFlags());
      					int bit =  (frame.getFlags() & 2) == 2 ? 1 : 0;
      					int channel =  frame.getFlags() & 1;
      					
      					this.session.base_AudioTrack = EchoCancel.createAudioTrack(8000,
      		                    AudioFormat.CHANNEL_OUT_MONO,
      		                    AudioFormat.ENCODING_PCM_16BIT,
      		                    640);
      					Log.i("SYSEchoCancel","base_AudioTrack:" + this.session.base_AudioTrack);

      			          if (this.session.base_AudioTrack != null)
      			          {
      			        	  ret = true;
      			        	  this.session.base_AudioTrack.play();
      			        	  // Playback is routed to the speaker using the session's context.
      			        	  EchoCancel.setplayertospeaker(this.session.mContext);
      			          }
      			          else
      			          {
      			        	  ret = false;
      			          }

      			          // Without a track the loop ends and the thread exits, still clearing
      			          // echoCaptured.
      			          if (!ret)
      			          {
      			        	  break;
      			          }

      					notInit = false;
      				}
      			}

      			// Only codecs 138 and 140 reach the track; the other supported ids only update
      			// audioCodecId and can trigger setup.
      			if(codecid==138){
      				
      				// Each G.711 byte yields two PCM bytes, so a 1280-byte read fills at most the
      				// 2560-byte pcmBuf.
      				int outlen = MP4Util.decodeG711A(pcmBuf, 2 * nReadBytes,recvBuf, nReadBytes);
      				
      				outFrmData = new byte[outlen];
      				System.arraycopy(pcmBuf, 0, outFrmData, 0, outFrmData.length);
      				if (this.session.speaking) {
      					int k =0;
      					// feeds 160-byte blocks; blocks with voice also go to the echo canceller
      					while(outlen>=160){
      							byte[] d = Arrays.copyOfRange(outFrmData, k*160, (k*160)+160);
      							int vadresult = EchoCancel.vad(d, 160);
      							if(vadresult==1){
      								captureCount=captureCount+1;
      								outFrmSize = 160;
      								byte[] outdata = new byte[outFrmSize];
      								System.arraycopy(outFrmData, k*160, outdata, 0, outFrmSize);
      								EchoCancel.capture(outdata, outFrmSize);
      								session.base_AudioTrack.write(outFrmData, k*160, 160);
      								this.session.echoCaptured = true;

      								// echoFrameCount is kept on the session, while captureCount counts only
      								// within this thread run.
      								this.session.echoFrameCount = (1+this.session.echoFrameCount);
      								Log.i("nReadBytes", "echoframe：" + this.session.echoFrameCount + "--capturetime:--" + captureCount);

      							}else{
      								session.base_AudioTrack.write(outFrmData, k*160, 160);
      							}
      							k=k+1;
      							outlen = outlen - 160;		
      				      }
					} else {
						// Not speaking: the whole decoded frame goes to the track in a single
						// write, with no VAD.
						this.session.base_AudioTrack.write(outFrmData, 0, outFrmData.length);
					}
      				// While recording is set, each G.711 frame also queues a type 1 MediaChunk
      				// carrying a copy of its decoded PCM on mp4FrameQueue.
      				if (this.session.recording) {
    					MediaChunk chunk = new MediaChunk();
    					chunk.data = Arrays.copyOf(outFrmData, outFrmData.length);
    					chunk.type = 1;
      					this.session.mp4FrameQueue.offer(chunk);
    				}
      			} else if(codecid == 140) {
					
					// Codec 140 bytes are not decoded here; they go to the track as received.
					list.addAll(Bytes.asList(audioBuf));
					
					// Example: 500 bytes in list give one 320-byte chunk, and 180 bytes stay for
					// the next read.
					while(list.size()>=320){
						List<Byte> subList = list.subList(0, 320);
						outFrmData = Bytes.toArray(subList);
						int outlen = outFrmData.length;
						
						if (this.session.speaking) {
							int k =0;
							while(outlen>=160){
									byte[] d = Arrays.copyOfRange(outFrmData, k*160, (k*160)+160);
									int vadresult = EchoCancel.vad(d, 160);
									if(vadresult==1){
										captureCount=captureCount+1;
										outFrmSize = 160;
										byte[] outdata = new byte[outFrmSize];
										System.arraycopy(outFrmData, k*160, outdata, 0, outFrmSize);
										EchoCancel.capture(outdata, outFrmSize);
										session.base_AudioTrack.write(outFrmData, k*160, 160);
										this.session.echoCaptured = true;

										this.session.echoFrameCount = (1+this.session.echoFrameCount);
										Log.i("nReadBytes", "echoframe：" + this.session.echoFrameCount + "--capturetime:--" + captureCount);

									}else{
										session.base_AudioTrack.write(outFrmData, k*160, 160);
									}
									k=k+1;
									outlen = outlen - 160;		
						      }
						} else {
							this.session.base_AudioTrack.write(outFrmData, 0, outlen);
						}
						// Clearing the subList view removes those first 320 bytes from list
						// itself.
						subList.clear();
					}
		        }
	        }
	        else
	        {
	          try
	          {
	            Thread.sleep(5L);
	          }
	          catch (InterruptedException e)
	          {
	            e.printStackTrace();
	          }
	        }
	      }
		this.session.echoCaptured = false;
	}

}
