/*
 * Sends command 1003/769 for the session's avClientIndex, then stops, releases and nulls
 * base_AudioTrack. If stop or release throws, the error is printed and the field stays set.
 */
package com.ixrelor.ipcam.lib.control;

import com.tutk.IOTC.AVIOCTRLDEFs;

class StopAudioThread extends Thread{

	final P2PCamSession session;

	StopAudioThread(P2PCamSession session){
		this.session = session;
	}
	@Override
	public void run() {
		CMD_Head stopCmd = new CMD_Head(session.base_did, 1003,
				769,
				AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avClientIndex));
		P2PCamSession.sendCommand(session, stopCmd);
		if(session.base_AudioTrack!=null){ 
			try{
				session.base_AudioTrack.stop();
				session.base_AudioTrack.release();
				session.base_AudioTrack = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
