/*
 * Hosts a camera player inside a React Native view and passes its results to JavaScript. play()
 * looks up the CameraInfo for the serial number set by setSn and then takes one of two paths.
 * Device types 4 and 5 are woken remotely twice, then connected and previewed after a 1200 ms
 * delay. Other types are previewed directly, logging in first when needed. SDK results that matter
 * to the page are posted to mUiHandler, which turns them into onCameraMessage events carrying a
 * type string and updates isPlaying and the background. Talk, pan/tilt, recording, snapshot, mute,
 * bit rate and quality calls all act on the same mCameraPlayer, and stop() and release() tear the
 * connection down.
 */
package com.fenrofen.camera_view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.fenrofen.camera_utils.FenrofenCameraMethod;
import com.fenrofen.camera_utils.FenrofenCameraPlay;
import com.fenrofen.camera_utils.FenrofenConstant;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.callback.IResultCallback;
import com.fenrofen.sdk_callback.LoginFenrofenCallBack;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;
import com.ppstrong.ppsplayer.CameraPlayerRecordVolumeListener;
import com.ppstrong.ppsplayer.CameraPlayerVideoStopListener;
import com.ppstrong.ppsplayer.PPSGLSurfaceView;
import com.util.LogUtil;
import com.videogo.util.MediaScanner;

import common.HLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IPC播放界面
 */
public class FenrofenCameraView extends RelativeLayout {

    private static final String TAG = "FenrofenCameraView";
    /**
     * Surface created and added as a child in init; startPreview3 and changePreview3 draw into it.
     */
    private PPSGLSurfaceView mView;
    /**
     * Mute flag that initVoiceStatus re-applies after each successful preview; setVoiceStatus
     * overwrites it, so the last choice survives a replay.
     */
    private boolean defaultCloseVoice = false;//默认关闭声音

    /**
     * Counts failed quality changes whose message parsed as JSON; it is never reset, so only the
     * first such failure in this view's life stays silent.
     */
    private int retryChangedTimes = 0; //设置清晰度重试打次数

    /**
     * Taken from the FenrofenCameraPlay singleton in init, replaced by a new instance in play(),
     * and set to null by release() once its disconnect callback runs; most methods check it for
     * null before use.
     */
    public CameraPlayer mCameraPlayer;
    private Context mContext;
    private String sn;
    /**
     * Next slot of btss that getAVG writes; cycles through 0 to 4.
     */
    private int index;
    private ReactContext mReactContext;
    /**
     * 最近几次的码率采样, 用于求平均值
     */
    private long[] btss = new long[]{0, 0, 0, 0, 0};

    /**
     * Starts false; the connect callbacks in bellDelayPreview and playerListener start the preview
     * only while it is true, so onResume must have run for those paths to show video.
     */
    private boolean currentPageShow;//当前页面在前台显示
    private FenrofenCameraPlay mCameraPlayerUtils;
    /**
     * Set true on MSG_PLAY_SUCCESS and false on MSG_STOP_SUCCESS or MSG_PLAY_FAILED, in each case
     * on the handler thread; setVideoLevel refuses to act while it is false.
     */
    public boolean isPlaying;
    /**
     * Gates the stop branch of setTalkStatus; cleared on play failure and on either stop result.
     */
    private boolean startTalkingSuccess;//当前是否开启了对讲播放

    /**
     * Written from the recording callbacks; changeVideoRecordStatus(false) calls stoprecordmp4
     * only while it is true.
     */
    public boolean isRecording;//现在是否是录制中

    /**
     * Set when a recording starts and read again when it stops, so the stop callback scans the
     * same file that was written.
     */
    private String mRecordPath;//当前录制的视频存放路径

    /**
     * Message codes for mUiHandler; they must stay distinct because handleMessage switches on
     * them.
     */
    private static final int MSG_PLAY_SUCCESS = 0;
    private static final int MSG_GET_RATE = 1;
    private static final int MSG_CAPTURE_SUCCESS = 2;
    private static final int MSG_CAPTURE_FAILED = 3;
    private static final int MSG_STOP_SUCCESS = 4;
    private static final int MSG_STOP_FAILED = 5;
    /**
     * 对讲成功
     **/
    private static final int MSG_TALKING_FAILED = 6;
    private static final int MSG_TALKING_SUCCESS = 7;

    /**
     * 停止对讲
     **/
    private static final int MSG_STOP_TALKING_SUCCESS = 8;
    private static final int MSG_STOP_TALKING_FAILED = 9;
    private static final int MSG_PTZ_FAILED = 10;
    private static final int MSG_PTZ_SUCCESS = 11;
    private final static int MSG_START_RECORD_FAILED = 12;
    private final static int MSG_STOP_RECORD_FAILED = 13;
    private final static int MSG_STOP_RECORD_SUCCESS = 14;
    private final static int MSG_START_RECORD_SUCCESS = 15;
    private final static int MSG_PLAY_FAILED = 16;
    private static final int MSG_RECONNECT_IPC = 17;//重新建立IPC的连接
    private static final int MSG_DELAY_PREVIEW = 18;//延迟播放
    private static final int MSG_CHANGED_BG = 19;//改变View的背景色


    /**
     * Key under which each onCameraMessage payload carries its event name.
     */
    private static final String TYPE = "type";
    private static final int MSG_SET_VIDEO_LEVEL_FAILED = 20;
    private static final int MSG_GET_MIRROR_SUCCESS = 21;
    private static final int MSG_GET_MIRROR_FAIL = 22;
    private static final int MSG_SET_MIRROR_SUCCESS = 23;
    private static final int MSG_SET_MIRROR_FAIL = 24;

    /**
     * Both constructors store the context and call init, which casts getContext() to ReactContext,
     * so the view must be built with a React context.
     */
    public FenrofenCameraView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public FenrofenCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Builds the surface, picks up the shared player and the React context, and blacks out the
     * view until playback succeeds.
     */
    private void init() {
        Log.i(TAG, "觅睿摄像头init,创建CameraPlayer");
        PPSGLSurfaceView view = new PPSGLSurfaceView(mContext);
        this.addView(view);
        mCameraPlayerUtils = FenrofenCameraPlay.getInstance();
        mCameraPlayer = mCameraPlayerUtils.mCameraPlayer;
        // Throws ClassCastException unless the view was created with a ReactContext; sendJSEvent
        // depends on this field.
        mReactContext = (ReactContext) getContext();
        mView = view;
        setBackgroundColor(getResources().getColor(android.R.color.black));
        // Also sent through the handler, so the black background is applied again from the handler
        // thread once the queue runs.
        mUiHandler.obtainMessage(MSG_CHANGED_BG, android.R.color.black).sendToTarget();//设置背景色为黑屏
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the view. SDK callbacks post here so that events to JavaScript, flag changes and
     * background changes all happen on that one thread. A fresh payload map is built for each
     * message, even when no event is sent.
     */
    Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WritableMap payload = Arguments.createMap();
            switch (msg.what) {
                case MSG_PLAY_SUCCESS: //播放成功
                    Log.i(TAG, "Handler MSG 播放成功");
                    payload.putString(TYPE, "playSuccess");
                    sendJSEvent("onCameraMessage", payload);
                    isPlaying = true;
                    break;
                case MSG_GET_RATE:  //获取码率
                    Log.i(TAG, "Handler MSG 获取码率");
                    String rates = (String) msg.obj;
                    payload.putString(TYPE, "rates");
                    payload.putString("rates", rates);
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_CAPTURE_SUCCESS://截图成功
                    Log.i(TAG, "Handler MSG 截图成功");
                    payload.putString(TYPE, "captureSuccess");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_CAPTURE_FAILED:
                    Log.i(TAG, "Handler MSG 截图失败");
                    payload.putString(TYPE, "captureFail");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_STOP_SUCCESS://暂停成功
                    Log.i(TAG, "Handler MSG 暂停成功");
                    payload.putString(TYPE, "stopSuccess");
                    sendJSEvent("onCameraMessage", payload);
                    // Reached only after stop() sees the preview stop succeed, by which point the
                    // disconnect has already been requested.
                    isPlaying = false;
                    break;
                // A failed stop only logs; isPlaying keeps its value and no event reaches
                // JavaScript.
                case MSG_STOP_FAILED:
                    Log.i(TAG, "Handler MSG 暂停失败");
                    break;
                // These codes are consumed silently; JavaScript hears about talk and PTZ only
                // through the failure cases that send events.
                case MSG_TALKING_SUCCESS://对讲成功
                    break;
                case MSG_TALKING_FAILED://对讲失败
                    Log.i(TAG, "native层传递给js层, 对讲失败");
                    payload.putString(TYPE, "startTalkingFailed");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_STOP_TALKING_SUCCESS:
                    break;
                case MSG_STOP_TALKING_FAILED:
                    break;
                case MSG_PTZ_SUCCESS:
                    break;
                case MSG_PTZ_FAILED:
                    payload.putString(TYPE, "control_ptz_failed");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_START_RECORD_SUCCESS: //开始录制成功

                    payload.putString(TYPE, "startRecordSuccess");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_START_RECORD_FAILED://开始录制失败
                    payload.putString(TYPE, "startRecordFail");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_STOP_RECORD_FAILED://停止录制失败
                    payload.putString(TYPE, "recordFail");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_STOP_RECORD_SUCCESS://停止录制成功
                    payload.putString(TYPE, "recordSuccess");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_PLAY_FAILED://播放失败回调
                    // Resets playback and talk state and asks the player to stop any running
                    // recording before reporting playTimeOut; the failure callbacks of the
                    // wake-up, connect and preview steps all end here.
                    isPlaying = false;
                    startTalkingSuccess = false;
                    changeVideoRecordStatus(false);
                    payload.putString(TYPE, "playTimeOut");
                    sendJSEvent("onCameraMessage", payload);
                    break;
                case MSG_RECONNECT_IPC:
                    break;
                case MSG_DELAY_PREVIEW:
                    // Handled here so that connectIPC2 runs on the handler thread rather than
                    // inside the SDK wake-up callback.
                    bellDelayPreview();
                    break;
                case MSG_CHANGED_BG://改变播放的背景色
                    // obj carries an Android colour resource id boxed as an Integer; the cast
                    // unboxes it.
                    int resId = (int) msg.obj;
                    setPlayViewBackground(mView, resId);
                    break;
                case MSG_SET_VIDEO_LEVEL_FAILED:
                    payload.putString(TYPE, "setVideoLevelFailed");
                    sendJSEvent("onCameraMessage", payload);
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Last step of the bell path. It connects with the camera string built from the CameraInfo for
     * sn, then starts the preview only if the page is still shown. A connect failure becomes
     * MSG_PLAY_FAILED.
     */
    private void bellDelayPreview() {
        Log.i(TAG, "门铃连接IPC2");
        if (mCameraPlayer != null) {
            // getCameraInfo(sn) is looked up again here instead of reusing the info found in
            // play().
            mCameraPlayer.connectIPC2(FenrofenCameraMethod.getInstance(mContext).getCameraString(getCameraInfo(sn)), new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    Log.i(TAG, "门铃连接成功,开始播放, 当前页面显示:" + currentPageShow);
                    if (currentPageShow) {
                        startPreview();
                    }
                }

                @Override
                public void PPFailureError(String s) {
                    Log.i(TAG, "门铃链接失败,暂停播放, 当前页面显示:" + currentPageShow);
                    mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
                }
            });
        }
    }

    /**
     * Delivers the payload to JavaScript as a direct event on this view's id, which React Native
     * uses as the view tag; every event here uses the name onCameraMessage, and the payload's type
     * key tells them apart.
     */
    private void sendJSEvent(String eventName, WritableMap params) {
        mReactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), eventName, params);

    }


    /**
     * Linear search of the shared camera list; returns the first entry whose serial equals sn, or
     * null when none matches or the list is empty. A null sn matches nothing.
     */
    public CameraInfo getCameraInfo(String sn) {
        List<CameraInfo> mCameraInfos = FenrofenCameraMethod.getInstance(mContext).camerainfos;
        for (CameraInfo info : mCameraInfos) {
            if (info.getSnNum().equals(sn)) {
                return info;
            }
        }
        return null;
    }


    /**
     * Starts the preview with stopListener and no reconnect logic, so a failure here goes straight
     * to MSG_PLAY_FAILED. Success turns the background transparent, reports playSuccess and
     * re-applies the stored mute flag.
     */
    private void startPreview() {
        if (mCameraPlayer != null) {
            mCameraPlayer.startPreview3(mView, true, new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    Log.i(TAG, "native层最终播放成功：" + s);
                    mUiHandler.obtainMessage(MSG_CHANGED_BG, android.R.color.transparent).sendToTarget();//设置背景色为透明
                    mUiHandler.sendEmptyMessage(MSG_PLAY_SUCCESS);
                    initVoiceStatus(defaultCloseVoice);
                }

                @Override
                public void PPFailureError(String s) {
                    Log.i(TAG, "native层最终播放失败：" + s);
                    mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
                }
            }, stopListener);
        }
    }

    //暂停监听
    CameraPlayerVideoStopListener stopListener = new CameraPlayerVideoStopListener() {
        // Only logs the reason code.
        @Override
        public void onCameraPlayerVideoClosed(int reason) {
            Log.i(TAG, "停止播放监听:" + reason);
        }
    };

    //摄像头播放监听, 失败时重新建立IPC连接
    CameraPlayerListener playerListener = new CameraPlayerListener() {
        // Used by playCamera; on success it takes the same three steps as the callback in
        // startPreview.
        @Override
        public void PPSuccessHandler(String s) {
            HLog.i(TAG, "播放成功");
            mUiHandler.obtainMessage(MSG_CHANGED_BG, android.R.color.transparent).sendToTarget();//设置背景色为透明
            mUiHandler.sendEmptyMessage(MSG_PLAY_SUCCESS);
            initVoiceStatus(defaultCloseVoice);
        }

        // On a preview failure it reconnects once and retries through startPreview, whose own
        // failure callback does not reconnect. So one failed preview leads to at most one
        // reconnect before playTimeOut is reported.
        @Override
        public void PPFailureError(String s) {
            HLog.i(TAG, "播放失败,重新开始创建IPC连接:" + s + " ,当前的SN码:" + sn);
            mCameraPlayer.connectIPC2(FenrofenCameraMethod.getInstance(mContext).getCameraString(getCameraInfo(sn)), new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    HLog.i(TAG, "重新创建IPC成功后再来播放:" + currentPageShow);
                    if (currentPageShow) {
                        startPreview();
                    }
                }

                @Override
                public void PPFailureError(String s) {
                    HLog.i(TAG, "重新创建IPC失败:" + s);
                    mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
                }
            });
        }
    };


    /**
     * The view argument is only logged; the colour is applied to this layout's background, not to
     * the surface.
     */
    private void setPlayViewBackground(PPSGLSurfaceView view, int resId) {
        Log.i(TAG, "设置播放背景颜色:" + resId + ",view hashCode:" + view.hashCode());
        this.setBackgroundResource(resId);
    }


    /**
     * onPause and onResume only flip currentPageShow; they neither stop nor start playback.
     */
    public void onPause() {
        HLog.i(TAG, "native层播放view onPause状态");
        currentPageShow = false;
    }

    public void onResume() {
        HLog.i(TAG, "native层播放view onReusme状态");
        currentPageShow = true;
    }


    /**
     * Camera path: previews at once when the user session is logged in, otherwise logs in through
     * LoginWithUID and previews from its callback.
     */
    private void playCamera() {
        Log.i(TAG, "播放时判断为摄像头");
        // Returns without posting any message, so JavaScript gets no event in this case.
        if (mCameraPlayer == null) {
            HLog.i(TAG, "异常情况下导cameraPlayer为空");
            return;
        }
        // Login state comes from the FenrofenUser singleton, not from this player.
        if (FenrofenUser.getInstance().isLogin()) { //可以播放
            HLog.i(TAG, "播放摄像头,但此时已经登陆过:" + (mView == null ? "true" : "false"));
            mCameraPlayer.startPreview3(mView, true, playerListener, cameraStopListener);
        } else { //先登录才能播放
            HLog.i(TAG, "播放摄像头,但此时还未成功登录");
            FenrofenCameraMethod.getInstance(mContext).LoginWithUID(new LoginFenrofenCallBack() {
                @Override
                public void loginCallback(String token, boolean isSuccess) {
                    HLog.i(TAG, "登录成功了,开始播放");
                    mCameraPlayer.startPreview3(mView, true, playerListener, cameraStopListener);//登录成功后播放

                }
            });
        }
    }

    /**
     * First step of the bell path: a remote wake-up by device id. Failure reports playTimeOut, and
     * success moves on to connectCameraForBell.
     */
    private void postWakeUpDoor(final CameraInfo info) {
        //开始唤醒门铃
        FenrofenUser.getInstance().remoteWakeUp(info.getDeviceID(), this, new IResultCallback() {
            @Override
            public void onError(int code, String msg) {
                Log.i(TAG, "初始化时唤醒门铃失败:" + msg);
                mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "初始化时唤醒门铃成功");
                //唤醒成功后连接
                connectCameraForBell(info);
            }
        });
    }

    /**
     * Hands the CameraInfo to the player, then starts the chain postWakeUpDoor,
     * connectCameraForBell, MSG_DELAY_PREVIEW and bellDelayPreview.
     */
    private void playBell(CameraInfo info) {
        mCameraPlayer.setCameraInfo(info);
        postWakeUpDoor(info);//连接门铃


    }


    /**
     * Stop listener passed together with playerListener in playCamera; it only logs.
     */
    CameraPlayerVideoStopListener cameraStopListener = new CameraPlayerVideoStopListener() {
        @Override
        public void onCameraPlayerVideoClosed(int reason) {
            HLog.i(TAG, "摄像头停止播放成功");
        }
    };


    /**
     * 唤醒和等待后播放
     */
    private void connectCameraForBell(CameraInfo info) {
        //开始唤醒门铃
        FenrofenUser.getInstance().remoteWakeUp(info.getDeviceID(), this, new IResultCallback() {
            // A failure of this second wake-up also ends in MSG_PLAY_FAILED.
            @Override
            public void onError(int code, String msg) {
                mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
            }

            @Override
            public void onSuccess() {
                //唤醒成功后需要等待1.2s然后再连接IPC2
                Log.i(TAG, "唤醒门铃成功,延时3s播放");
                // The delay is 1200 ms; the message defers connectIPC2 to bellDelayPreview.
                mUiHandler.sendEmptyMessageDelayed(MSG_DELAY_PREVIEW, 1200);
            }
        });

    }


    //播放时初始化摄像头
    public void play() {
        // Looks up the CameraInfo for sn; a null result means no matching camera and reports
        // playTimeOut right away.
        CameraInfo info = FenrofenCameraMethod.getInstance(mContext).checkIsCurrentCamera(sn);
        // Replaces the player taken from FenrofenCameraPlay in init(). This happens before the null
        // check on info, so a failed play still leaves a new player here. The null check below is
        // therefore always true right after the constructor.
        mCameraPlayer = new CameraPlayer();
        if (info == null) {
            Log.i(TAG, " 播放时 camera为空");
            mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
            return;
        }
        // Device types 4 and 5 take the wake-up chain; every other type, including unknown values,
        // goes through playCamera.
        int type = info.getDevTypeID();
        if (mCameraPlayer != null) {
            if (type == 4 || type == 5) {//门铃
                playBell(info);
            } else {//摄像头
                playCamera();
            }
        } else {
            mUiHandler.sendEmptyMessage(MSG_PLAY_FAILED);
            Log.i(TAG, "native播放,但是cameraPlayer为空");
        }
    }


    /**
     * Tears down in this order: stop talk, stop recording if one runs, stop the preview, and on
     * preview-stop success disconnect. When the player is not logged in it only logs, so isPlaying
     * and the background stay unchanged.
     */
    public void stop() {
        Log.i(TAG, "调用stop:" + mCameraPlayer.IsLogined());
        if (mCameraPlayer.IsLogined()) {
            Log.i(TAG, "IPC现在时链接着");
            // Called without checking startTalkingSuccess, and its result is only logged, so that
            // flag keeps its value here.
            mCameraPlayer.stopvoicetalk(new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    HLog.i(TAG, "停止语音成功");
                }

                @Override
                public void PPFailureError(String s) {
                    HLog.i(TAG, "停止语音失败:" + s);
                }
            });
            // Stops recording before the preview ends; this reaches the player only when
            // isRecording is true.
            changeVideoRecordStatus(false);
            mCameraPlayer.stopPeview3(new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    Log.i(TAG, "停止播放成功");
                    // The disconnect is issued only after the preview has stopped; the black
                    // background and the stopSuccess event are queued without waiting for the
                    // disconnect result.
                    disConnectIPC();
                    mUiHandler.obtainMessage(MSG_CHANGED_BG, android.R.color.black).sendToTarget();//设置背景色为黑屏
                    mUiHandler.sendEmptyMessage(MSG_STOP_SUCCESS);
                }

                @Override
                public void PPFailureError(String s) {
                    // On failure the view is still blacked out, but MSG_STOP_FAILED sends no
                    // event, so isPlaying stays as it was.
                    Log.i(TAG, "停止播放失败：" + s);
                    mUiHandler.obtainMessage(MSG_CHANGED_BG, android.R.color.black).sendToTarget();//设置背景色为黑屏
                    mUiHandler.sendEmptyMessage(MSG_STOP_FAILED);
                }
            });
        } else {

            Log.i(TAG, "IPC现在时断开着");
        }
    }

    /**
     * The result is only logged; callers learn nothing of the outcome.
     */
    public void disConnectIPC() {
        if (mCameraPlayer != null) {
            mCameraPlayer.disconnectIPC(new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    Log.i(TAG, "断开IPC成功");
                }

                @Override
                public void PPFailureError(String s) {
                    Log.i(TAG, "断开IPC失败");
                }
            });
        } else {
            HLog.i(TAG, "断开链接时mCameraPlayer为空");
        }
    }


    //初始化播放声音
    public void initVoiceStatus(boolean defaultCloseVoice) {
        // Stores the flag before applying it, so the next successful preview re-applies the same
        // mute state; with no player, the flag is not stored.
        Log.i(TAG, "初始化播放声音:" + defaultCloseVoice);
        if (mCameraPlayer != null) {
            this.defaultCloseVoice = defaultCloseVoice;
            mCameraPlayer.enableMute(this.defaultCloseVoice, 0);
        } else {
            HLog.i(TAG, "初始化播放声音但是camera为空");
        }
    }


    //设置对讲状态
    public void setTalkStatus(boolean isTalking) {
        // true starts voice talk; false stops it only if an earlier start succeeded. With no
        // player, both requests report startTalkingFailed.
        Log.i(TAG, "native层接收到对讲开始:" + isTalking);
        if (mCameraPlayer != null) {
            if (isTalking) {
                mCameraPlayer.startVoiceTalkForVQE(new CameraPlayerListener() {
                    @Override
                    public void PPSuccessHandler(String s) {
                        Log.i(TAG, "对讲成功:" + s);
                        startTalkingSuccess = true;
                        mUiHandler.sendEmptyMessage(MSG_TALKING_SUCCESS);
                    }

                    @Override
                    public void PPFailureError(String s) {
                        Log.i(TAG, "对讲失败:" + s);
                        startTalkingSuccess = false;
                        mUiHandler.sendEmptyMessage(MSG_TALKING_FAILED);
                    }
                }, new CameraPlayerRecordVolumeListener() {
                    // Volume and error reports from the talk recorder are ignored.
                    @Override
                    public void onCameraPlayerRecordvolume(int volume) {

                    }

                    @Override
                    public void error(String msg) {

                    }
                });
            } else {
                // Skips the stop call when no start succeeded, so a second stop request only logs.
                if (startTalkingSuccess) {
                    mCameraPlayer.stopvoicetalk(new CameraPlayerListener() {
                        @Override
                        public void PPSuccessHandler(String s) {
                            Log.i(TAG, "停止对讲成功:" + s);
                            startTalkingSuccess = false;
                            mUiHandler.sendEmptyMessage(MSG_STOP_TALKING_SUCCESS);
                        }

                        @Override
                        public void PPFailureError(String s) {
                            Log.i(TAG, "停止对讲失败:" + s);
                            // The flag is cleared on failure too, so a later stop request will not
                            // call stopvoicetalk again.
                            startTalkingSuccess = false;
                            mUiHandler.sendEmptyMessage(MSG_STOP_TALKING_FAILED);
                        }
                    });
                } else {
                    HLog.i(TAG, "没有调用对讲不用执行关闭操作");
                }
            }
        } else {
            mUiHandler.sendEmptyMessage(MSG_TALKING_FAILED);
        }
    }


    //云台控制
    public void setPtzControl(int action, boolean isStart) {
        // Actions 1 to 4 map to up, left, right and down; any other value does nothing and sends
        // no event. isStart false sends stopptz whatever the direction.
        if (mCameraPlayer != null) {
            switch (action) {
                case 1://上
                    if (isStart) {
                        // Vertical moves pass ±20 as the second argument and horizontal moves pass
                        // ±80 as the first; the third is 0 in every case.
                        mCameraPlayer.startptz(0, 20, 0, mMoveCameraLister);
                    } else {
                        mCameraPlayer.stopptz(mMoveCameraLister);
                    }
                    break;
                case 2://左
                    if (isStart) {
                        mCameraPlayer.startptz(-80, 0, 0, mMoveCameraLister);
                    } else {
                        mCameraPlayer.stopptz(mMoveCameraLister);
                    }
                    break;
                case 3://右
                    if (isStart) {
                        mCameraPlayer.startptz(80, 0, 0, mMoveCameraLister);
                    } else {
                        mCameraPlayer.stopptz(mMoveCameraLister);
                    }
                    break;
                case 4://下
                    if (isStart) {
                        mCameraPlayer.startptz(0, -20, 0, mMoveCameraLister);
                    } else {
                        mCameraPlayer.stopptz(mMoveCameraLister);
                    }
                    break;
            }
        } else {
            mUiHandler.sendEmptyMessage(MSG_PTZ_FAILED);
        }
    }

    /**
     * Shared by all start and stop PTZ calls; only failures reach JavaScript, as
     * control_ptz_failed.
     */
    private CameraPlayerListener mMoveCameraLister = new CameraPlayerListener() {
        //云台控制成功
        @Override
        public void PPSuccessHandler(final String s) {
            mUiHandler.sendEmptyMessage(MSG_PTZ_SUCCESS);
        }

        //云台控制失败
        @Override
        public void PPFailureError(String s) {
            mUiHandler.sendEmptyMessage(MSG_PTZ_FAILED);

        }
    };


    //是否是录制
    public void changeVideoRecordStatus(boolean isRecord) {
        // true starts a new MP4 recording, and false stops one only if isRecording is set. With no
        // player, both cases report startRecordFail.
        if (mCameraPlayer != null) {
            if (isRecord) {//开始录制视频
                // Creates the account folder and then its media folder; mkdir makes one level at a
                // time, so this order matters and the root path must already exist.
                createFolderIfMissing(FenrofenConstant.DOCUMENT_ROOT_PATH + FenrofenUser.getInstance().getUserInfo().getUserAccount());
                createFolderIfMissing(FenrofenConstant.DOCUMENT_ROOT_PATH + FenrofenUser.getInstance().getUserInfo().getUserAccount() + "/media/");
                // The file name is pp_ plus the current time as yyyyMMddHHmmss, so two recordings
                // started in the same second get the same path.
                mRecordPath = FenrofenConstant.DOCUMENT_ROOT_PATH + FenrofenUser.getInstance().getUserInfo().getUserAccount() + "/media/" + "pp_" + getDateTime(System.currentTimeMillis()) + ".mp4";
                mCameraPlayer.startrecordmp4(mRecordPath, new CameraPlayerListener() {
                    @Override
                    public void PPSuccessHandler(String s) {
                        LogUtil.log(TAG, "开始录制视频成功：" + s);
                        isRecording = true;
                        mUiHandler.sendEmptyMessage(MSG_START_RECORD_SUCCESS);
                    }

                    @Override
                    public void PPFailureError(String s) {
                        LogUtil.log(TAG, "开始录制视频失败：" + s);
                        isRecording = false;
                        mUiHandler.sendEmptyMessage(MSG_START_RECORD_FAILED);
                    }
                });
            } else {//停止录制视频

                // isRecording is set only by the start callback, so a stop issued before that
                // callback arrives is skipped.
                if (isRecording) {
                    Log.i(TAG, "结束时候正在录制，调用停止录制");
                    mCameraPlayer.stoprecordmp4(new CameraPlayerListener() {
                        @Override
                        public void PPSuccessHandler(String s) {
                            Log.i(TAG, "结束录制视频成功：" + s);
                            isRecording = false;
                            // The file at mRecordPath is handed to MediaScanner only after the
                            // recording closes successfully.
                            MediaScanner mediaScanner = new MediaScanner(getContext());
                            mediaScanner.scanFile(mRecordPath, "mp4");
                            mUiHandler.sendEmptyMessage(MSG_STOP_RECORD_SUCCESS);
                        }

                        @Override
                        public void PPFailureError(String s) {
                            Log.i(TAG, "结束录制视频失败：" + s);
                            isRecording = false;
                            mUiHandler.sendEmptyMessage(MSG_STOP_RECORD_FAILED);
                        }
                    });
                } else {
                    Log.i(TAG, "结束时候没有录制，不做处理");
                }

            }
        } else {
            Log.i(TAG, "开始录制视频失败");
            mUiHandler.sendEmptyMessage(MSG_START_RECORD_FAILED);
        }
    }


    //获取码率
    public void getRate() {
        if (mCameraPlayer!= null) {
            Log.i(TAG, "获取码率");
            // getBts(0) is sampled once per call and smoothed over the last five calls by getAVG.
            long btsValue = getAVG(mCameraPlayer.getBts(0));
            // Converts bytes to KiB, truncates, then caps at 120. Example: averages of 51200 and
            // 250000 give 50 and 244, reported as 50.0KB/s and 120.0KB/s.
            long kbps = (long) (btsValue / 1024f);
            if (kbps > 120) {
                kbps = 120;
            }
            // The float cast adds a .0, so the text reads like 50.0KB/s.
            String rates = (float) kbps + "KB/s";
            // Delivered through the handler as the rates event.
            mUiHandler.obtainMessage(MSG_GET_RATE, rates).sendToTarget();
        } else {
            Log.i(TAG,"获取码率,但是CameraPlayer为空");
        }
    }

    /**
     * Ring buffer of five samples. A slot holding 0 counts as empty and takes the current sample,
     * so early averages are not pulled down. Example: a first call with 51200 fills all five slots
     * and returns 51200; a second call with 102400 writes only slot 1 and returns
     * (4×51200+102400)/5 = 61440.
     */
    private long getAVG(long bts) {
        btss[index] = bts;
        long sum = 0;
        for (int i = 0; i < btss.length; i++) {
            if (btss[i] == 0 || index == i) {
                btss[i] = bts;
            }
            sum += btss[i];
        }
        // Advances and wraps the slot after summing, so the next call overwrites the oldest
        // sample.
        index++;
        if (index == btss.length)
            index = 0;
        // Integer division by five truncates the average.
        return sum / btss.length;
    }


    //设置声音
    public void setVoiceStatus(boolean isCloseVoice) {
        // Delegates to initVoiceStatus, so the choice is also stored for later previews.
        initVoiceStatus(isCloseVoice);
    }


    //获取截图
    public void getCapture() {
        // The snapshot goes to a new time-stamped .jpg path. Success scans the file and reports
        // captureSuccess, failure reports captureFail, and an absent player only logs.
        if (mCameraPlayer != null) {
            Log.i(TAG, "开始截图");
            // Computed once and captured by the callback, so the file scanned is the one the
            // player wrote.
            final String picturePath = picturePath();
            mCameraPlayer.Playsnapshot(picturePath, new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(final String s) {
                    Log.i(TAG, "截图成功：" + s);
                    MediaScanner mediaScanner = new MediaScanner(getContext());
                    mediaScanner.scanFile(picturePath, "jpg");
                    mUiHandler.sendEmptyMessage(MSG_CAPTURE_SUCCESS);
                }

                @Override
                public void PPFailureError(final String s) {
                    Log.i(TAG, "截图失败：" + s);
                    mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);

                }
            });
        } else {
            Log.i(TAG, "开始截图,但是CameraPlayer为空");
        }
    }


    /**
     * @return 返回抓图存放路径
     */
    static String picturePath() {
        // Same two-level folder creation as for recordings; the name uses the current time, so two
        // snapshots in the same second share one path.
        createFolderIfMissing(FenrofenConstant.DOCUMENT_ROOT_PATH + FenrofenUser.getInstance().getUserInfo().getUserAccount());
        createFolderIfMissing(FenrofenConstant.DOCUMENT_ROOT_PATH + FenrofenUser.getInstance().getUserInfo().getUserAccount() + "/media/");
        return FenrofenConstant.DOCUMENT_ROOT_PATH + FenrofenUser.getInstance().getUserInfo().getUserAccount() + "/media/" + "pp_" + getDateTime(-1) + ".jpg";
    }


    /**
     * @param dateTime 时间戳, 小于0时取当前时间
     * @return 获取当前时间戳
     */
    private static String getDateTime(long dateTime) {
        // A negative value means now; picturePath passes -1, while recordings pass the current
        // time directly.
        if (dateTime < 0) {
            dateTime = System.currentTimeMillis();
        }
        // A new formatter on each call, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(dateTime);
        return simpleDateFormat.format(date);
    }

    /**
     * Creates only the last path element; an existing file or folder at that path is left as it
     * is, and a failed mkdir is not reported.
     */
    private static void createFolderIfMissing(String folder) {
        File path = new File(folder);
        if (!path.exists()) {
            path.mkdir();
        }
    }

    public void setVideoLevel(boolean isHD) {
        // Any running recording is stopped first, even when the change is then refused.
        changeVideoRecordStatus(false);
        // Acts only while a preview is playing; otherwise it only logs and sends no event.
        if (mCameraPlayer != null && isPlaying) {
            mCameraPlayer.changePreview3(mView, isHD, new CameraPlayerListener() {
                @Override
                public void PPSuccessHandler(String s) {
                    HLog.i(TAG, "设置视频清晰度成功:" + s);
                }

                @Override
                public void PPFailureError(String s) {
                    HLog.i(TAG, "设置视频清晰度失败:" + s);
                    try {
                        // The failure string is parsed as JSON; a non-JSON string only logs and
                        // leaves the counter unchanged.
                        JSONObject jsonObject = new JSONObject(s);
                        // Example: a first failure with code -6 sends nothing and raises the
                        // counter to 1, and a second -6 sends setVideoLevelFailed. Other codes
                        // never send the event but still raise the counter.
                        int code = jsonObject.optInt("code");
                        //error_code = -6 时, 第一次失败不报失败
                        if (code == -6 && retryChangedTimes != 0) {
                            mUiHandler.sendEmptyMessage(MSG_SET_VIDEO_LEVEL_FAILED);
                        }
                        retryChangedTimes ++;
                    } catch (JSONException e) {
                        HLog.i(TAG, "json异常");
                    }
                }
            }, new CameraPlayerVideoStopListener() {
                @Override
                public void onCameraPlayerVideoClosed(int reason) {
                    HLog.i(TAG, "视频停止播放:" + reason);
                }
            });
        } else {
            HLog.i(TAG, "视频清晰度设置失败");
        }
    }

    /**
     * Disconnects only when the player reports a login, and either disconnect result drops the
     * reference. When not logged in, the player is kept.
     */
    public void release() {
        if (mCameraPlayer != null) {
            if (mCameraPlayer.IsLogined()) {
                Log.i(TAG, "IPC未断开用再次断开");
                mCameraPlayer.disconnectIPC(new CameraPlayerListener() {
                    @Override
                    public void PPSuccessHandler(String s) {
                        HLog.i(TAG, "销毁页面时断开链接成功");
                        // Set inside the callback, so mCameraPlayer stays non-null until the SDK
                        // answers.
                        mCameraPlayer = null;
                    }

                    @Override
                    public void PPFailureError(String s) {
                        HLog.i(TAG, "销毁页面时断开链接失败");
                        mCameraPlayer = null;
                    }
                });
            } else {
                Log.i(TAG, "IPC已经断开了不用再次断开");
            }
        }
    }
}
