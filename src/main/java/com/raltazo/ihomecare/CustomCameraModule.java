package com.raltazo.ihomecare;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.raltazo.ihomecare.view.CameraViewContainer;
import com.raltazo.ihomecare.view.RecordViewContainer;

import java.util.ArrayList;

/**
 * Holds the camera view and the record view the view managers make, and hands them the P2P
 * library's connect reports, so each starts its video once its camera is connected.
 */
public class CustomCameraModule extends ReactContextBaseJavaModule implements IpCamInterFace {
    private CameraViewContainer cameraView;
    private RecordViewContainer recordView;

    public CustomCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        IpCamManager.getInstance().setContext(reactContext);
        IpCamManager.getInstance().setIpCamInterFace(this);
    }

    @Override
    public String getName() {
        return "CustomCameraModule";
    }

    public void setCameraView(CameraViewContainer cameraView) {
        this.cameraView = cameraView;
    }

    public void setRecordView(RecordViewContainer recordView) {
        this.recordView = recordView;
    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        if (cameraView != null) {
            cameraView.onConnect(response);
        }
        if (recordView != null) {
            recordView.onConnect(response);
        }
    }

    @Override
    public void onLanSearch(ArrayList list) {
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
    }

    @Override
    public void onVideo(P2p_Action_Response response) {
    }
}
