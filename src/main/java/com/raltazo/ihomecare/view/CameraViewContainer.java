package com.raltazo.ihomecare.view;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.util.LogUtil;

/**
 * The "CameraView" JS shows: connects the camera its p2pInfo names ({did, pwd, quality}) through
 * the P2P library and shows its live video in the CameraView inside. A record view's p2pInfo also
 * names the recording's time (ms).
 */
public class CameraViewContainer extends FrameLayout {
    private static final String TAG = "CameraViewContainer";
    private final CameraView cameraView;
    protected String did;
    protected int quality;
    protected long time;
    /** The library's calls run here, off the UI thread. */
    private Handler worker;

    public CameraViewContainer(ThemedReactContext context) {
        super(context);
        cameraView = new CameraView(context);
        addView(cameraView);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void setCameraViewP2pInfo(ReadableMap p2pInfo) {
        if (p2pInfo == null || !p2pInfo.hasKey("did") || TextUtils.isEmpty(p2pInfo.getString("did"))) {
            LogUtil.log(TAG, "p2pInfo error:" + p2pInfo);
            return;
        }
        did = p2pInfo.getString("did");
        quality = p2pInfo.hasKey("quality") ? p2pInfo.getInt("quality") : 0;
        time = p2pInfo.hasKey("time") ? (long) p2pInfo.getDouble("time") : 0;
        if (worker == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        IpCamManager manager = IpCamManager.getInstance();
        cameraView.setP2pApi(manager.initP2PApi(did));
        manager.useHardWayDecode(did, 1);
        if (manager.getConnectStatus(did) == IpCamManager.DEV_CONNECTED) {
            worker.post(this::startVideo);
        } else {
            manager.connect(did, p2pInfo.hasKey("pwd") ? p2pInfo.getString("pwd") : "");
        }
    }

    /** A connect report of the library: the video starts once the camera is connected. */
    public void onConnect(P2p_Action_Response response) {
        if (worker != null && response.status == IpCamManager.DEV_CONNECTED && response.did.equals(did)) {
            worker.post(this::startVideo);
        }
    }

    protected void startVideo() {
        IpCamManager.getInstance().readVideo(did, true, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) quality);
    }

    protected void stopVideo() {
        IpCamManager.getInstance().readVideo(did, false, IpCamManager.HI_P2P_SE_REAL_CHN, (byte) quality);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (worker != null) {
            worker.post(this::stopVideo);
            worker.getLooper().quitSafely();
            worker = null;
        }
    }
}
