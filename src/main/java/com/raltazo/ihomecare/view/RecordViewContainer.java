package com.raltazo.ihomecare.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * The "RecordView" JS shows: the same as the camera view, asking the camera for the recording at
 * the p2pInfo's time and playing what it sends.
 */
public class RecordViewContainer extends CameraViewContainer {

    public RecordViewContainer(ThemedReactContext context) {
        super(context);
    }

    public CameraView getRecordView() {
        return getCameraView();
    }

    @Override
    protected void startVideo() {
        // true sends play start (16) with the time
        IpCamManager.getInstance().sendPlayBack(did, AVIOCTRLDEFs.timeDay(time), true);
        IpCamManager.getInstance().readPlaybackVideo(did, true, quality);
    }

    @Override
    protected void stopVideo() {
        IpCamManager.getInstance().readPlaybackVideo(did, false, quality);
    }
}
