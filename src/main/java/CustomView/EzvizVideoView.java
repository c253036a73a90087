/*
 * Shows an EZOpenSDK camera stream inside a React Native view and reports each player or command
 * outcome to JavaScript as an "onCameraMessage" event. setEzPlayer must supply the player, camera
 * number and serial before play, record, talk, PTZ or capture requests do anything. The player,
 * and the worker threads that run blocking SDK calls, post message codes to mUiHandler, which
 * turns each one into a "type" string and runs follow-up steps such as restarting play after a
 * level change or repeating the bitrate report. The surface callbacks keep mSurfaceHolder pointing
 * at the live surface, and startRealPlay needs it to be non-null. The flags isPlaying,
 * mIsRecording and mOpenSound, and the value currentVideoLevel, are shared between the public
 * methods and the handler.
 */
package CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.util.LocalInfo;
import com.videogo.util.MediaScanner;
import com.videogo.util.SDCardUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view adds its own SurfaceView child and registers itself as that surface's callback, so
 * surface creation and destruction reach the player directly.
 */
public class EzvizVideoView extends RelativeLayout implements SurfaceHolder.Callback {

    public static final String TAG = EzvizVideoView.class.getSimpleName();

    /**
     * Every event map sent to JavaScript stores its outcome name, such as "playSuccess" or
     * "captureFail", under this key.
     */
    private static final String TYPE = "type";

    /**
     * 视频播放控件
     */
    private SurfaceView mView;
    /**
     * Starts as the SurfaceView's holder, is replaced in surfaceCreated and cleared in
     * surfaceDestroyed; startRealPlay does nothing while it is null.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Supplied from outside through setEzPlayer; while it is null, play, record, talk and capture
     * requests only log or return without sending an event.
     */
    private EZPlayer mEzPlayer;

    private LocalInfo mLocalInfo;
    private int mCameraNo = 0;

    /**
     * Used with mCameraNo for the SDK calls that take a serial; while it is empty, setVideoLevel
     * and setVideoLevelToServer skip their SDK call.
     */
    private String mDeviceSerial = "";


    // 对讲
    private static final int MSG_START_TALKING = 113;//开始对讲
    private static final int MSG_STOP_TALKING = 115;//停止对讲

    //录制
    private static final int MSG_REFRESH_VIDEO_FLOW = 140;//刷新码流
    private static final int MSG_CAPTURE_SUCCESS = 141;//截图成功
    private static final int MSG_CAPTURE_FAILED = 142;//截图失败
    private static final int MSG_SET_VIDEO_SUCCESS = 143;//调整清晰度成功
    private static final int MSG_SET_VIDEO_FAILED = 144;//调整清晰度失败
    private static final int MSG_RECORD_SUCCESS =145;//录制成功
    private static final int MSG_RECORD_FAILED = 146;//录制失败

    private static final int MSG_DELAY_PLAY = 147;

    private static final int MSG_START_RECORD_SUCCESS = 148;
    private static final int MSG_START_RECORD_FAILED = 149;

    /**
     * The MSG_START_TALKING case posts this code back onto the same handler, so "startTalking" is
     * sent when a later message is handled.
     */
    private static final int MSG_OPEN_TALK_DIALOG = 150;
    private static final int MSG_CONTROL_PTZ_FAILED = 151;

    /**
     * 上次读取到的视频流量
     */
    private long mStreamFlow = 0;

    /**
     * 录像文件全路径
     */
    private String strRecordFile = "";

    /**
     * 是否已经在播放
     */
    private boolean isPlaying = false;
    /**
     * Level sent to EZOpenSDK.setVideoLevel. startRealPlay sends it again before every play, so a
     * level chosen while stopped is used at the next start.
     */
    private int currentVideoLevel = 1;
    /**
     * 播放开始后是否开启声音
     */
    private boolean mOpenSound = true;

    private Timer updateTimer;
    private TimerTask updateFlowTask;
    /**
     * Set only after startLocalRecordWithFile returns true. It is cleared by the
     * MSG_RECORD_SUCCESS case or by a play timeout, and stopRecord acts only while it is set.
     */
    private boolean mIsRecording;

    /**
     * react 上下文
     */
    private ReactContext mReactContext;

    public EzvizVideoView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both constructors share init, so the view works whether it is built in code or inflated with
     * attributes.
     */
    public EzvizVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Log.i(TAG, "init EzvizVideoView");
        SurfaceView view = new SurfaceView(context);
        mSurfaceHolder = view.getHolder();
        mSurfaceHolder.addCallback(this);
        // The cast requires the view to be created with a ReactContext; sendJSEvent depends on it
        // for every event.
        mReactContext = (ReactContext) getContext();
        mLocalInfo = LocalInfo.getInstance();
        // The black background stays until the first frame arrives. The MSG_PLAY_SUCCESS case
        // makes the SurfaceView transparent, and stopRealPlay sets this layout black again.
        setBackgroundResource(android.R.color.black);
        mView = view;
        this.addView(view);
    }

    /**
     * Only stores the values. The player gets the surface holder and the handler later, in
     * startRealPlay, so this call must come before any start.
     */
    public void setEzPlayer(EZPlayer ezplay, int cameraNo, String deviceSerial) {
        Log.i(TAG, "setEzPlayer");
        mEzPlayer = ezplay;
        mCameraNo = cameraNo;
        mDeviceSerial = deviceSerial;
        Log.i(TAG, "setEzPlayer success");
    }

    /**
     * 发送消息给 js
     *
     * @param eventName
     * @param map
     */
    public void sendJSEvent(String eventName, WritableMap map) {
        // Events are addressed by this view's id, so JavaScript receives them on the component
        // instance that owns this view.
        mReactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), eventName, map);
    }


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructed the view. Worker threads and the player post here, which keeps state changes and
     * events ordered on one thread.
     */
    Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage:" + msg.what + msg.arg1 + msg.obj);
            // A fresh map is created per message, so each event carries only the keys its own case
            // adds.
            WritableMap map = Arguments.createMap();
            switch (msg.what) {
                case EZConstants.MSG_PLAY_SUCCESS:
                    //播放成功
                    map.putString(TYPE, "playSuccess");
                    // Reapplies the stored sound preference on every successful start, because
                    // stopRealPlay and pausePlay close the sound.
                    setSoundStatus(mOpenSound);
                    // Starts the two-second bitrate loop; see the MSG_REFRESH_VIDEO_FLOW case.
                    refreshVideoFlow();
                    isPlaying = true;
                    // A SurfaceView background is drawn over its surface, so it must be
                    // transparent for the video to show.
                    mView.setBackgroundResource(android.R.color.transparent);
                    sendJSEvent("onCameraMessage", map);
                    break;
                case EZConstants.MSG_PLAY_FAIL:
                    //播放失败
                    isPlaying = false;
                    handlePlayFailed(map, msg.obj);
                    break;
                case EZConstants.MSG_STOP_SUCCESS:
                    //停止成功
                    map.putString(TYPE, "stopSuccess");
                    sendJSEvent("onCameraMessage", map);
                    isPlaying = false;
                    break;
                case MSG_RECORD_SUCCESS:
                    // The flag check means at most one "recordSuccess" is sent per recording, even
                    // if several MSG_RECORD_SUCCESS messages are queued.
                    if (mIsRecording) {
                        mIsRecording = false;
                        map.putString(TYPE, "recordSuccess");
                        sendJSEvent("onCameraMessage", map);
                    }
                    break;
                case MSG_START_RECORD_SUCCESS:
                    map.putString(TYPE, "startRecordSuccess");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_START_RECORD_FAILED:
                    map.putString(TYPE, "startRecordFail");
                    sendJSEvent("onCameraMessage", map);
                    break;
                // Ends the talk state and restores playback sound only when the mOpenSound
                // preference asks for it.
                case MSG_STOP_TALKING:
                    Log.i(TAG, "停止对讲");
                    if (mEzPlayer != null) {
                        mEzPlayer.setVoiceTalkStatus(false);
                        if (mOpenSound) {
                            mEzPlayer.openSound();
                        }
                    } else {
                        Log.i(TAG, "mEzPlayer 为空");
                    }
                    break;
                case MSG_START_TALKING:
                    Log.i(TAG, "对讲SDK返回数据" + msg);
                    sendEmptyMessage(MSG_OPEN_TALK_DIALOG);
                    break;
                case EZConstants.MSG_TALK_START_FAIL:
                    //开始对讲失败
                    map.putString(TYPE, "startTalkingFailed");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_OPEN_TALK_DIALOG:
                    map.putString(TYPE, "startTalking");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_CAPTURE_SUCCESS:
                    map.putString(TYPE, "captureSuccess");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_CAPTURE_FAILED:
                    map.putString(TYPE, "captureFail");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_RECORD_FAILED:
                    map.putString(TYPE, "recordFail");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_SET_VIDEO_SUCCESS:
                    map.putString(TYPE, "setVideoLevelSuccess");
                    // While playing, the stream is restarted: stopRealPlay also ends any recording
                    // and the bitrate loop, and startRealPlay sends currentVideoLevel again. While
                    // stopped, the level is simply used at the next start.
                    if (isPlaying) {
                        Log.i(TAG, "此时正在播放,则暂停播放后重新播放");
                        stopRealPlay();
                        startRealPlay();
                    } else {
                        Log.i(TAG, "此时没有在播放,sdk设置清晰度后等待播放");
                    }
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_SET_VIDEO_FAILED:
                    map.putString(TYPE, "setVideoLevelFailed");
                    sendJSEvent("onCameraMessage", map);
                    break;
                case MSG_REFRESH_VIDEO_FLOW:
                    map.putString(TYPE, "rates");
                    // getVideoFlow returns only the increase since its previous call. For example,
                    // readings of 5000 and then 8000 two seconds apart send "3000"; the very first
                    // reading is compared with 0.
                    map.putString("rates", getVideoFlow());
                    sendJSEvent("onCameraMessage", map);
                    // The case reschedules itself every 2000 ms until stopRefreshVideoFlow removes
                    // the pending message.
                    sendEmptyMessageDelayed(MSG_REFRESH_VIDEO_FLOW, 2000);
                    break;
                case MSG_CONTROL_PTZ_FAILED:
                    map.putString(TYPE, "control_ptz_failed");
                    sendJSEvent("onCameraMessage", map);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds a "type" for known SDK error codes. Code 400902 and any code without a case send the
     * map with no "type" key at all.
     */
    private void updateRealPlayFailUI(int errorCode, WritableMap map) {
        switch (errorCode) {
            case 400035:
            case 400036:
                //需要验证码
                map.putString(TYPE, "needVerifyCode");
                sendJSEvent("onCameraMessage", map);
                break;
            case 400901:
                //设备不在线
                map.putString(TYPE, "deviceOffline");
                sendJSEvent("onCameraMessage", map);
                break;
            case 400902:
                sendJSEvent("onCameraMessage", map);
                break;
            case 390038:
                map.putString(TYPE, "keepFlowFailed");
                sendJSEvent("onCameraMessage", map);
                break;
            case 390001:
                //网络错误
                map.putString(TYPE, "playFailedBecauseNetError");
                sendJSEvent("onCameraMessage", map);
                break;
            case 395405:
                //播放超时
                map.putString(TYPE, "playTimeOut");
                // stopRealPlay in handlePlayFailed has already stopped the recording and queued
                // MSG_RECORD_SUCCESS. Clearing the flag here makes that queued message send no
                // "recordSuccess".
                mIsRecording = false;
                sendJSEvent("onCameraMessage", map);
                break;
            case 391009:
                //连接VTM超时
                map.putString(TYPE, "connect_vtm_timeout");
                sendJSEvent("onCameraMessage", map);
                break;
            default:
                //其他错误
                sendJSEvent("onCameraMessage", map);
                break;
        }
    }

    /**
     * Uses 103 when the player sends no payload; a non-null payload is expected to be the SDK's
     * ErrorInfo.
     */
    private void handlePlayFailed(WritableMap map, Object obj) {
        int errorCode = 103;
        if (obj != null) {
            ErrorInfo errorInfo = (ErrorInfo) obj;
            errorCode = errorInfo.errorCode;

            Log.i(TAG, "handlePlayFail:" + errorInfo.errorCode);
        }
        // Stopping first releases the surface, closes the sound, finishes any recording and ends
        // the bitrate loop before JavaScript hears of the failure.
        stopRealPlay();
        updateRealPlayFailUI(errorCode, map);
    }

    /**
     * Unlike stopRealPlay, keeps the surface holder attached and leaves the background and the
     * bitrate loop unchanged.
     */
    private void pausePlay() {
        Log.i(TAG, "切换清晰度");
        if (mEzPlayer != null) {
            Log.i(TAG, "暂停播放");
            mEzPlayer.stopRealPlay();
            mEzPlayer.closeSound();
            stopRecord();
        } else {
            Log.i(TAG, "但是EzPlayer为空");
        }
    }

    /**
     * Maps 1 to up, 2 to left, 3 to right and 4 to down; any other value leaves the command null,
     * and that null is still passed to sendDirection.
     */
    public void controlPTZDirection(int direction, boolean isStart) {
        EZConstants.EZPTZCommand command = null;
        switch (direction) {
            case 1:
                command = EZConstants.EZPTZCommand.EZPTZCommandUp;
                break;
            case 2:
                command = EZConstants.EZPTZCommand.EZPTZCommandLeft;
                break;
            case 3:
                command = EZConstants.EZPTZCommand.EZPTZCommandRight;
                break;
            case 4:
                command = EZConstants.EZPTZCommand.EZPTZCommandDown;
                break;
            default:
                break;
        }
        // true sends the START action and false the STOP action for the same direction.
        sendDirection(command, isStart ? EZConstants.EZPTZAction.EZPTZActionSTART : EZConstants.EZPTZAction.EZPTZActionSTOP);
    }

    /**
     * Each call runs on its own new thread. Only a failure is reported, as MSG_CONTROL_PTZ_FAILED;
     * success sends no event.
     */
    private void sendDirection(final EZConstants.EZPTZCommand command, final EZConstants.EZPTZAction ezptzAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EZOpenSDK.getInstance().controlPTZ(mDeviceSerial, mCameraNo, command, ezptzAction, 1);
                } catch (BaseException e) {
                    Log.i(TAG, "控制方向失败" + e.getErrorCode() + e.getMessage());
                    mUiHandler.sendEmptyMessage(MSG_CONTROL_PTZ_FAILED);
                }
            }
        }).start();
    }

    /**
     * Either storage check failing sends "startRecordFail", and a player that refuses the file
     * sends "recordFail". With a null player nothing is sent at all.
     */
    public void videoRecording(boolean isRecording) {
        if (isRecording) {
            Log.i(TAG, "开始录像");
            /**
             * 录像前先调用存储卡是否可用
             */
            if (!SDCardUtil.isSDCardUseable()) {
                mUiHandler.sendEmptyMessage(MSG_START_RECORD_FAILED);
                return;
            }
            /**
             * 其次剩余容量是否可以保存录像文件
             */
            if (SDCardUtil.getSDCardRemainSize() < 10485760L) {
                mUiHandler.sendEmptyMessage(MSG_START_RECORD_FAILED);
                return;
            }
            if (mEzPlayer != null) {
                Date recordtime = new Date();
                // The folder is named by year, month and day digits and the file by hour, minute,
                // second and millisecond; for example, a time of 14:05:09.123 gives 140509123.mp4.
                strRecordFile = Environment.getExternalStorageDirectory().getPath() +
                        "/EZOpenSDK/Records/" +
                        String.format("%tY", recordtime) +
                        String.format("%tm", recordtime) +
                        String.format("%td", recordtime) + "/" +
                        String.format("%tH", recordtime) +
                        String.format("%tM", recordtime) +
                        String.format("%tS", recordtime) +
                        String.format("%tL", recordtime) + ".mp4";
                boolean isStartSuess = mEzPlayer.startLocalRecordWithFile(strRecordFile);
                if (isStartSuess) {
                    Log.i(TAG, "开始录像成功");
                    // stopRecord relies on this flag to know there is a file to finish and scan.
                    mIsRecording = true;
                    mUiHandler.sendEmptyMessage(MSG_START_RECORD_SUCCESS);
                } else {
                    Log.i(TAG, "开始录像失败");
                    recordFailedAndStop();
                }
            }
        } else {
            Log.i(TAG, "结束录像");
            stopRecord();
        }

    }

    /**
     * Acts only during an active recording: it stops it, passes the file to MediaScanner and posts
     * MSG_RECORD_SUCCESS, whose case clears mIsRecording. It is reached from
     * videoRecording(false), stopRealPlay and pausePlay.
     */
    private void stopRecord() {
        if (mEzPlayer != null && mIsRecording) {
            Log.i(TAG, "isRecording is true stopRecord");
            mEzPlayer.stopLocalRecord();
            final MediaScanner mMediaScanner = new MediaScanner(getContext());
            mMediaScanner.scanFile(strRecordFile, "mp4");
            mUiHandler.sendEmptyMessage(MSG_RECORD_SUCCESS);
        }
    }

    private void recordFailedAndStop() {
        mUiHandler.sendEmptyMessage(MSG_RECORD_FAILED);
    }

    /**
     * 检测支持对讲
     */
    public void checkTalking(boolean isCheckTalking) {
        Log.i(TAG, "检查是否支持对讲");
        if (mEzPlayer != null) {
            if (isCheckTalking) {
                mEzPlayer.startVoiceTalk();
            } else {
                mEzPlayer.stopVoiceTalk();
            }
        } else {
            Log.i(TAG, "此时EzPlayer为空");
        }
    }

    /**
     * 执行对讲操作
     *
     * @param isTalking
     */
    public void isTalking(boolean isTalking) {
        // Changes only the talk status inside a session: starting closes playback sound, and
        // stopping reopens it only when mOpenSound is set.
        if (isTalking) {
            Log.i(TAG, "开始对讲");
            if (mEzPlayer != null) {
                mEzPlayer.closeSound();
                mEzPlayer.setVoiceTalkStatus(true);
            } else {
                Log.i(TAG, "mEzPlayer 为空");
            }
        } else {
            Log.i(TAG, "停止对讲");
            if (mEzPlayer != null) {
                mEzPlayer.setVoiceTalkStatus(false);
                if (mOpenSound) {
                    mEzPlayer.openSound();
                }
            } else {
                Log.i(TAG, "mEzPlayer 为空");
            }
        }
    }

    /**
     * Opens or closes the whole session in one call. Unlike isTalking(false), ending here reopens
     * sound whatever mOpenSound holds.
     */
    public void talking(boolean isTalking) {
        Log.i(TAG, "isTalking:" + isTalking);
        if (isTalking) {
            if (mEzPlayer != null) {
                Log.i(TAG, "isTalking and close sound");
                mEzPlayer.closeSound();
                mEzPlayer.startVoiceTalk();
            }
        } else {
            if (mEzPlayer != null) {
                mEzPlayer.setVoiceTalkStatus(false);
                mEzPlayer.stopVoiceTalk();
                mEzPlayer.openSound();
            }
        }
    }

    /**
     * Low remaining space or a null bitmap both lead to "captureFail", and a null player sends
     * nothing. The bitmap is grabbed and written as a PNG on a new worker thread.
     */
    public void clickCapture() {
        if (SDCardUtil.getSDCardRemainSize() < 10485760L) {
            Log.i(TAG, "内存空间不足");
            mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
            return;
        }
        if (mEzPlayer != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = mEzPlayer.capturePicture();
                    Log.i(TAG, "获取到截图bitmap");
                    if (bitmap != null) {
                        Date captureTime = new Date();
                        String strRecordPath = Environment.getExternalStorageDirectory()
                                + "/EZOpenSDK/CapturePicture";
                        File recordPath = new File(strRecordPath);
                        if (!recordPath.exists()) {
                            Log.i(TAG, "文件路径不存在");
                            // 创建
                            recordPath.mkdirs();
                        }

                        // The file is named by epoch milliseconds, so each capture gets its own
                        // name unless two happen in the same millisecond.
                        final String strRecrodFullPath = recordPath.getAbsolutePath()
                                + "/" + captureTime.getTime() + ".png";

                        File captureFile = new File(strRecrodFullPath);
                        Log.i(TAG, "新建子文件路径:" + captureFile.getAbsolutePath() + " ,文件是否存在:" + captureFile.exists());
                        try {
                            if (!captureFile.exists()) {
                                Log.i(TAG, "文件不存在重新创建");
                                boolean resultCreate = captureFile.createNewFile();
                                Log.i(TAG, "文件不存在重新创建结果:" + resultCreate);
                            }
                            // Opened with append false, so an existing file of the same name is
                            // overwritten rather than extended.
                            FileOutputStream out = new FileOutputStream(captureFile, false);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            final MediaScanner mMediaScanner = new MediaScanner(getContext());
                            mMediaScanner.scanFile(strRecrodFullPath, "png");
                            // Success is posted only after the stream is closed and the file is
                            // passed to MediaScanner; either IOException path posts
                            // MSG_CAPTURE_FAILED instead.
                            mUiHandler.sendEmptyMessage(MSG_CAPTURE_SUCCESS);

                        } catch (FileNotFoundException e) {
                            Log.i(TAG, "截图失败1");
                            mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
                        } catch (IOException e) {
                            Log.i(TAG, "截图失败2");
                            mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
                        }
                    } else {
                        mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
                    }
                }
            }).start();

        }
    }

    /**
     * Stores the new total so the next call measures from it. For example, a previous total of
     * 12000 and a current one of 15500 return "3500"; a negative difference returns "0".
     */
    public String getVideoFlow() {
        long flow = mEzPlayer.getStreamFlow();
        long flowTmp = flow - mStreamFlow;
        mStreamFlow = flow;
        return String.valueOf(flowTmp >= 0 ? flowTmp : 0);
    }

    private void refreshVideoFlow() {
        Log.i(TAG, "refreshVideoFlow");
        // Removing any pending message first keeps a single loop running, even when play succeeds
        // more than once.
        mUiHandler.removeMessages(MSG_REFRESH_VIDEO_FLOW);
        mUiHandler.sendEmptyMessageDelayed(MSG_REFRESH_VIDEO_FLOW, 2000);
    }

    private void stopRefreshVideoFlow() {
        Log.i(TAG, "停止刷新码率");
        mUiHandler.removeMessages(MSG_REFRESH_VIDEO_FLOW);
    }

    /**
     * The preference is kept in mOpenSound, so play success and talk stop reapply it. Before
     * mEzPlayer is set, only the preference is kept.
     */
    public void setSoundStatus(boolean isOpen) {
        Log.i(TAG, "setVoiceStatus:" + isOpen);
        mOpenSound = isOpen;
        if (mEzPlayer == null) {
            Log.i(TAG, "mEzPlayer 为空");
        } else if (isOpen) {
            mEzPlayer.openSound();
        } else {
            mEzPlayer.closeSound();
        }
    }

    /**
     * Attaches the current holder and mUiHandler, so every player callback reaches the handler and
     * the result arrives as MSG_PLAY_SUCCESS or MSG_PLAY_FAIL. The level is sent on a separate
     * thread while startRealPlay is called at once, with no ordering between the two.
     */
    public void startRealPlay() {
        Log.i(TAG, "startRealPlay");
        if (mEzPlayer != null && mSurfaceHolder != null) {
            Log.i(TAG, "play");
            mEzPlayer.setSurfaceHold(mSurfaceHolder);
            mEzPlayer.setHandler(mUiHandler);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EZOpenSDK.getInstance().setVideoLevel(mDeviceSerial, mCameraNo, currentVideoLevel);
                    } catch (BaseException e) {
                        // A level error is only logged; play still starts.
                        Log.i(TAG, "播放异常:" + e.getErrorCode());
                    }
                }
            }).start();

            mEzPlayer.startRealPlay();
        } else {
            Log.i(TAG, "EZPlayer为空,无法进行播放");
        }
    }

    /**
     * Detaches the surface before stopping, then closes the sound and finishes any recording. With
     * a null player, only the black background and the end of the bitrate loop still happen.
     */
    public void stopRealPlay() {
        if (mEzPlayer != null) {
            mEzPlayer.setSurfaceHold(null);
            mEzPlayer.stopRealPlay();
            mEzPlayer.closeSound();
            stopRecord();
        } else {
            Log.i(TAG, "EZPlayer为空,无需执行stop操作");
        }
        setBackgroundResource(android.R.color.black);
        stopRefreshVideoFlow();
    }

    /**
     * 设置预览清晰度
     *
     * @param level 清晰度
     */
    public void setVideoLevel(int level) {
        Log.i(TAG, "setVideoLevel :" + level);
        currentVideoLevel = level;
        if (!TextUtils.isEmpty(mDeviceSerial)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EZOpenSDK.getInstance().setVideoLevel(mDeviceSerial, mCameraNo, currentVideoLevel);
                        Log.i(TAG, "设置VideoLevel成功");
                        mUiHandler.sendEmptyMessage(MSG_SET_VIDEO_SUCCESS);
                    } catch (BaseException e) {
                        Log.i(TAG, "设置VideoLevel异常");
                        mUiHandler.sendEmptyMessage(MSG_SET_VIDEO_FAILED);
                    }
                }
            }).start();

        } else {
            Log.i(TAG, "未初始化Ezplay或者Deviceserial为空");
        }
    }

    /**
     * Sends the stored currentVideoLevel again without changing it; the results go through the
     * same messages as setVideoLevel.
     */
    public void setVideoLevelToServer() {
        if (!TextUtils.isEmpty(mDeviceSerial)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EZOpenSDK.getInstance().setVideoLevel(mDeviceSerial, mCameraNo, currentVideoLevel);
                        Log.i(TAG, "设置VideoLevel成功");
                        mUiHandler.sendEmptyMessage(MSG_SET_VIDEO_SUCCESS);
                    } catch (BaseException e) {
                        Log.i(TAG, "设置VideoLevel异常");
                        mUiHandler.sendEmptyMessage(MSG_SET_VIDEO_FAILED);
                    }
                }
            }).start();

        } else {
            Log.i(TAG, "未初始化Ezplay或者Deviceserial为空");
        }
    }

    /**
     * startRealPlay runs even when the player is null; in that case it only logs.
     */
    public void setPlayVerifyCode(String verifyCode) {
        if (mEzPlayer != null) {
            mEzPlayer.setPlayVerifyCode(verifyCode);
        }
        startRealPlay();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "surfaceCreated");
        if (mEzPlayer != null) {
            mEzPlayer.setSurfaceHold(surfaceHolder);
        }
        mSurfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "surfaceDestroyed");
        if (mEzPlayer != null) {
            mEzPlayer.setSurfaceHold(null);
        }
        mSurfaceHolder = null;
    }
}
