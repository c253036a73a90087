/*
 * Sends command 1003/769 for playbackIndex, the counterpart of AudioPlaybackThread's 768 start. It
 * then stops, releases and nulls base_AudioTrack. Errors are printed and logged under the
 * "stop_test" tag, and a failure leaves the field set.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.tutk.IOTC.AVIOCTRLDEFs;

class StopVideoAudioThread extends Thread{
	
	final P2PCamSession session;
	
	StopVideoAudioThread(P2PCamSession session){
		this.session = session;
	}

	@Override
	public void run() {
		CMD_Head stopCmd = new CMD_Head(session.base_did, 1003, 769, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.playbackIndex));
		P2PCamSession.sendCommand(session, stopCmd);
		try {
			if (session.base_AudioTrack != null) {
				Log.i("stop_test" ,"22222-------") ;
				session.base_AudioTrack.stop() ;
				session.base_AudioTrack.release() ;
				session.base_AudioTrack = null ;
			}
		} catch (Exception e) {
			e.printStackTrace() ;
			Log.i("stop_test" ,"22222-------bbbbbb = " + e.getLocalizedMessage()) ;
		}
	}

}
