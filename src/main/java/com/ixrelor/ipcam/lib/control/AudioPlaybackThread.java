/*
 * Plays a camera's playback-channel audio on a thread. It first sends command 1003/768 for the
 * session's playbackIndex. While audioEnabled is true it then polls avRecvAudioData. The first
 * frame with a supported codec id sets up the session's AudioTrack once, and G.711A frames (codec
 * 138) are decoded to PCM and written to that track.
 */
package com.ixrelor.ipcam.lib.control;

import com.lib.icare.mp4.MP4Util;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

class AudioPlaybackThread extends Thread{

	final P2PCamSession session;

	AudioPlaybackThread(P2PCamSession session){
		this.session = session;
	}

	@Override
	public  void run(){

		CMD_Head startCmd = new CMD_Head(session.base_did, 1003, 768, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.playbackIndex));
		P2PCamSession.sendCommand(session, startCmd);
		byte[] data =  new byte[1280];
		byte[] frameinfo = new byte[24] ;
		int[] frameIndex = new int[1] ;
		byte[] outpcm = new byte[2560];
		boolean notInit = true;

		// Exits only when another thread clears session.audioEnabled or track setup fails; an
		// empty read sleeps 20 ms before polling again.
		while(session.audioEnabled){
			int n = AVAPIs.avRecvAudioData(session.playbackIndex, data, data.length,frameinfo, 24, frameIndex);
			if(n>0){
				byte[] audiobuf = new byte[n];
				System.arraycopy(data, 0, audiobuf, 0, n);

				AVFrame frame = new AVFrame(frameIndex[0], (byte) 0, frameinfo, audiobuf, n);
				short codecid = frame.getCodecId();  
				session.audioCodecId = codecid; 
				// notInit stops repeat setup within this run, and base_InitAudio skips setup when
				// another thread has already made the track.
				if(notInit&&!session.base_InitAudio){

					boolean supportCodecId = false ;

					switch (codecid) {
					case 142:
					case 141:
					case 139:
					case 140:
					case 143:
					case 138:
					case 137:
						supportCodecId = true ;
						break ;
					}

					if (supportCodecId) {

						// Flag bit value 2 selects 16-bit samples and bit value 1 selects stereo;
						// for example, flags 3 give bit=1 and channel=1.
						int samplerate =  AVFrame.getSamplerate(frame.getFlags());
						int bit =  (frame.getFlags() & 2) == 2 ? 1 : 0;
						int channel =  frame.getFlags() & 1;

						boolean ret = session.initAudioTrack(samplerate,channel,bit ,codecid);
						// A failed track setup ends the loop and so the whole thread.
						if(!ret)
							break;
						notInit = false;
					}
				}

				// Only codec 138 is played; frames with the other supported ids only update
				// audioCodecId.
				if(codecid==138){
					// The output size passed is n*2, two PCM bytes per G.711 byte. That fits the
					// 2560-byte outpcm for n up to the 1280 bytes data holds.
					int outsize = MP4Util.decodeG711A(outpcm,n*2, data, n);
					session.base_AudioTrack.write(outpcm, 0, outsize);
				} 
			}else{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
