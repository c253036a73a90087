package com.fenrofen.camera_view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.fenrofen.camera_utils.FenrofenCameraMethod;
import com.fenrofen.sdk.bean.CameraInfo;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;
import com.ppstrong.ppsplayer.CameraPlayerPlaybackListener;
import com.ppstrong.ppsplayer.PPSGLSurfaceView;
import com.videogo.util.MediaScanner;

import common.HLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 回放控件: plays the recordings a camera holds from preTime seconds before startTime to delayTime
 * seconds after it. Every event reaches JS as "onCameraMessage", told apart by its "type", as
 * FenrofenCameraView's do.
 */
public class FenrofenCameraPlayBackView extends RelativeLayout {

    private static final String TAG = "FenrofenCameraPlayBackView";
    private static final String TYPE = "type";

    private static final int MSG_PLAY_SUCCESS = 1;
    private static final int MSG_PLAY_FAILED = 2;
    private static final int MSG_PLAY_FINISH = 3;
    private static final int MSG_STOP_SUCCESS = 4;
    private static final int MSG_CAPTURE_SUCCESS = 5;
    private static final int MSG_CAPTURE_FAILED = 6;

    private final PPSGLSurfaceView mView;
    private final ReactContext mReactContext;
    private final CameraPlayer mCameraPlayer = new CameraPlayer();
    private String sn;
    /**
     * 回放的开始和结束时间, ms
     */
    private long mStartTime;
    private long mEndTime;
    private boolean mCloseVoice;//关闭声音

    public FenrofenCameraPlayBackView(ThemedReactContext context) {
        super(context);
        Log.i(TAG, "init FenrofenCameraPlayBackView");
        mView = new PPSGLSurfaceView(context);
        mReactContext = context;
        setBackgroundResource(android.R.color.black);
        this.addView(mView);
    }

    /**
     * startTime is "yyyy-MM-dd HH:mm:ss"; preTime and delayTime are seconds. A startTime that does
     * not parse leaves no camera to play. A running playback is stopped first.
     */
    public void setPlayBackData(String sn, String startTime, int preTime, int delayTime) {
        stop();
        this.sn = null;
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(startTime).getTime();
            mStartTime = time - preTime * 1000L;
            mEndTime = time + delayTime * 1000L;
        } catch (ParseException e) {
            Log.i(TAG, "回放时间格式错误:" + startTime);
            return;
        }
        this.sn = sn;
    }

    private void sendJSEvent(String type) {
        WritableMap payload = Arguments.createMap();
        payload.putString(TYPE, type);
        mReactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), "onCameraMessage", payload);
    }

    /**
     * Bound to the thread that creates the view; the player's answers post here.
     */
    Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_SUCCESS:
                    sendJSEvent("playSuccess");
                    break;
                // JS receives a failure as "playTimeOut", as from the live view.
                case MSG_PLAY_FAILED:
                    sendJSEvent("playTimeOut");
                    break;
                case MSG_PLAY_FINISH:
                    sendJSEvent("playFinish");
                    break;
                case MSG_STOP_SUCCESS:
                    sendJSEvent("stopSuccess");
                    break;
                case MSG_CAPTURE_SUCCESS:
                    sendJSEvent("captureSuccess");
                    break;
                case MSG_CAPTURE_FAILED:
                    sendJSEvent("captureFail");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A listener that logs the player's answer to the call named and posts the message given for
     * each outcome (0 for none).
     */
    private CameraPlayerListener answer(final String call, final int success, final int failure) {
        return new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String s) {
                HLog.i(TAG, call + "成功:" + s);
                mUiHandler.sendEmptyMessage(success);
            }

            @Override
            public void PPFailureError(String s) {
                HLog.i(TAG, call + "失败:" + s);
                mUiHandler.sendEmptyMessage(failure);
            }
        };
    }

    //连接摄像头后回放
    public void play() {
        CameraInfo info = FenrofenCameraMethod.getInstance(getContext()).checkIsCurrentCamera(sn);
        if (info == null) {
            Log.i(TAG, "回放时 camera为空");
            mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
            return;
        }
        mCameraPlayer.connectIPC2(FenrofenCameraMethod.getInstance(getContext()).getCameraString(info), new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String s) {
                mCameraPlayer.enableMute(mCloseVoice, 0);
                mCameraPlayer.startPlayback(mView, mStartTime, mEndTime, answer("回放", MSG_PLAY_SUCCESS, MSG_PLAY_FAILED), mPlaybackListener);
            }

            @Override
            public void PPFailureError(String s) {
                HLog.i(TAG, "回放时连接IPC失败:" + s);
                mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
            }
        });
    }

    private final CameraPlayerPlaybackListener mPlaybackListener = new CameraPlayerPlaybackListener() {
        @Override
        public void onPlaybackTime(long time) {
            Log.i(TAG, "回放进度:" + time);
        }

        @Override
        public void onPlaybackEnd() {
            HLog.i(TAG, "回放结束");
            mUiHandler.sendEmptyMessage(MSG_PLAY_FINISH);
        }
    };

    public void pause() {
        mCameraPlayer.pausePlayback(answer("暂停回放", 0, 0));
    }

    public void resume() {
        mCameraPlayer.resumePlayback(answer("恢复回放", 0, 0));
    }

    /**
     * JS hears stopSuccess only when a playback was running or paused.
     */
    public void stop() {
        mCameraPlayer.stopPlayback(answer("停止回放", MSG_STOP_SUCCESS, 0));
    }

    /**
     * isOpen says whether sound plays; it holds for later plays too.
     */
    public void setVoiceStatus(boolean isOpen) {
        mCloseVoice = !isOpen;
        mCameraPlayer.enableMute(mCloseVoice, 0);
    }

    /**
     * The picture goes to the account's media folder, as the live view's do, and to the media
     * library.
     */
    public void getCapture() {
        final String picturePath = FenrofenCameraView.picturePath();
        mCameraPlayer.Playsnapshot(picturePath, new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String s) {
                Log.i(TAG, "回放截图成功：" + s);
                new MediaScanner(getContext()).scanFile(picturePath, "jpg");
                mUiHandler.sendEmptyMessage(MSG_CAPTURE_SUCCESS);
            }

            @Override
            public void PPFailureError(String s) {
                Log.i(TAG, "回放截图失败：" + s);
                mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
            }
        });
    }

    /**
     * The playback stops and the link to the camera closes when React removes the view.
     */
    public void release() {
        stop();
        if (mCameraPlayer.IsLogined()) {
            mCameraPlayer.disconnectIPC(answer("断开连接", 0, 0));
        }
    }
}
