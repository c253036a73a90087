package com.raltazo.ihomecare.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.ixrelor.ipcam.lib.control.IpCamManager;

/**
 * The "RecordView" JS shows: the same as the camera view, playing the recording the camera sends.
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
        IpCamManager.getInstance().readPlaybackVideo(did, true, quality);
    }

    @Override
    protected void stopVideo() {
        IpCamManager.getInstance().readPlaybackVideo(did, false, quality);
    }
}
