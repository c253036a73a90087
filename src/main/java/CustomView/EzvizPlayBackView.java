/*
 * Wraps an EZPlayer in a React Native view that plays back recorded footage over a time span and
 * reports each outcome to JS. setEzPlayer works out the span and stores the player, and
 * startPlayBack then binds the surface and mUiHandler to it and starts it. The player's status
 * messages and the capture thread's results both arrive through mUiHandler, which turns them into
 * events. Pause, resume, seek and sound report their result as an event straight away. The
 * SurfaceHolder callbacks keep the player's surface in step with the SurfaceView's lifetime.
 */
package CustomView;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZPlayer;
import com.videogo.util.MediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 回放控件: plays a camera's recordings from preTime seconds before startTime to delayTime seconds
 * after it. Every event reaches JS as "onPlayerMessage", told apart by its "type".
 */
public class EzvizPlayBackView extends RelativeLayout implements SurfaceHolder.Callback {

    public static final String TAG = EzvizPlayBackView.class.getSimpleName();

    /**
     * Key of the one entry in each event map; its value is the event name JS switches on.
     */
    private static final String TYPE = "type";

    /**
     * These capture results share the switch in mUiHandler with the EZConstants codes, so each
     * value must differ from those codes.
     */
    private static final int MSG_CAPTURE_SUCCESS = 141;//截图成功
    private static final int MSG_CAPTURE_FAILED = 142;//截图失败

    /**
     * Handed to the player in startPlayBack; it is null between surfaceDestroyed and the next
     * surfaceCreated.
     */
    private SurfaceHolder mSurfaceHolder;
    private EZPlayer mEzPlayer;
    private ReactContext mReactContext;

    /**
     * 回放的开始和结束时间
     */
    private Calendar mStartTime;
    /**
     * Both bounds are set together in setEzPlayer, and mStartTime is also the base that
     * changeSeekBarValue adds its offset to.
     */
    private Calendar mEndTime;

    /**
     * 播放开始后是否开启声音
     */
    private boolean mOpenSound = true;

    /**
     * The SurfaceView is the only child, and its holder reports back to this view, so surface
     * changes reach the player.
     */
    public EzvizPlayBackView(ThemedReactContext context) {
        super(context);
        Log.i(TAG, "init EzvizPlayBackView");
        SurfaceView view = new SurfaceView(context);
        mSurfaceHolder = view.getHolder();
        mSurfaceHolder.addCallback(this);
        mReactContext = context;
        // The black background shows until video is drawn.
        setBackgroundResource(android.R.color.black);
        this.addView(view);
    }

    /**
     * startTime is "yyyy-MM-dd HH:mm:ss"; preTime and delayTime are seconds. A startTime that does
     * not parse leaves the view with no player. A previous player is stopped first.
     */
    public void setEzPlayer(EZPlayer ezPlayer, int cameraNo, String deviceSerial, String startTime,
                            int isEncrypt, int preTime, int delayTime) {
        Log.i(TAG, "setEzPlayer:" + deviceSerial + " ,cameraNo:" + cameraNo + " ,isEncrypt:" + isEncrypt);
        // Stops and drops any earlier player first, so a startTime that fails to parse leaves no
        // player at all.
        stopPlayBack();
        mEzPlayer = null;
        mStartTime = Calendar.getInstance();
        try {
            // Locale.US keeps the parse independent of the device language; text that does not
            // match the pattern throws ParseException.
            mStartTime.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(startTime));
        } catch (ParseException e) {
            Log.i(TAG, "回放时间格式错误:" + startTime);
            return;
        }
        // The end is cloned before the start moves, so both offsets count from the parsed time;
        // with preTime 10 and delayTime 30 the span runs from 10 s before to 30 s after startTime,
        // 40 s in all.
        mEndTime = (Calendar) mStartTime.clone();
        mStartTime.add(Calendar.SECOND, -preTime);
        mEndTime.add(Calendar.SECOND, delayTime);
        // The player is stored only after both times are set, so a passed noPlayer() check also
        // means mStartTime and mEndTime are valid.
        mEzPlayer = ezPlayer;
    }

    /**
     * 发送消息给 js
     */
    private void sendJSEvent(String type) {
        WritableMap map = Arguments.createMap();
        map.putString(TYPE, type);
        // The event is addressed by getId(), so only this view's onPlayerMessage handler receives
        // it.
        mReactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), "onPlayerMessage", map);
    }

    /**
     * Every public control method checks this first and returns without an event when it is true.
     */
    private boolean noPlayer() {
        if (mEzPlayer == null) {
            Log.i(TAG, "EZPlayer为空");
        }
        return mEzPlayer == null;
    }

    /**
     * Bound to the thread that creates the view; the player and the capture thread post here.
     */
    Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                case EZConstants.MSG_PLAY_SUCCESS:
                    // Sound is applied only once playback has started, using the choice stored by
                    // startPlayBack or clickSoundBtn.
                    applySound();
                    sendJSEvent("playSuccess");
                    break;
                case EZConstants.MSG_PLAY_FAIL:
                    // A failed start is stopped before JS hears playFailed.
                    stopPlayBack();
                    sendJSEvent("playFailed");
                    break;
                case EZConstants.MSG_STOP_SUCCESS:
                    sendJSEvent("stopSuccess");
                    break;
                case EZConstants.MSG_PLAYBACK_FINISH:
                    sendJSEvent("playFinish");
                    break;
                case MSG_CAPTURE_SUCCESS:
                    sendJSEvent("captureSuccess");
                    break;
                case MSG_CAPTURE_FAILED:
                    sendJSEvent("captureFail");
                    break;
                // Any other player message is ignored.
                default:
                    break;
            }
        }
    };

    /**
     * Plays the span from its start; isOpenSound says whether sound plays once it has started.
     */
    public void startPlayBack(boolean isOpenSound) {
        Log.i(TAG, "startPlayBack:" + isOpenSound);
        // Stored before the player check; it takes effect on MSG_PLAY_SUCCESS, not here.
        mOpenSound = isOpenSound;
        if (noPlayer()) {
            return;
        }
        // Surface and handler are set on each start because setEzPlayer may have swapped in a new
        // player.
        mEzPlayer.setSurfaceHold(mSurfaceHolder);
        mEzPlayer.setHandler(mUiHandler);
        // The outcome arrives later on mUiHandler as MSG_PLAY_SUCCESS or MSG_PLAY_FAIL.
        mEzPlayer.startPlayback(mStartTime, mEndTime);
    }

    public void pausePlayBack() {
        if (!noPlayer()) {
            // The player's boolean result is reported at once; no handler message is involved.
            sendJSEvent(mEzPlayer.pausePlayback() ? "pauseSuccess" : "pauseFailed");
        }
    }

    public void resumePlayBack() {
        if (!noPlayer()) {
            sendJSEvent(mEzPlayer.resumePlayback() ? "resumeSuccess" : "resumeFailed");
        }
    }

    /**
     * progress is the seconds from the start of the span.
     */
    public void changeSeekBarValue(int progress) {
        if (!noPlayer()) {
            // Cloning leaves mStartTime unchanged; if the span starts 10 s before startTime,
            // progress 25 seeks to 15 s after it.
            Calendar seekTime = (Calendar) mStartTime.clone();
            seekTime.add(Calendar.SECOND, progress);
            sendJSEvent(mEzPlayer.seekPlayback(seekTime) ? "seekSuccess" : "seekFailed");
        }
    }

    /**
     * JS hears stopSuccess only when something was playing.
     */
    public void stopPlayBack() {
        if (!noPlayer()) {
            // No event is sent here; stopSuccess comes only if the player posts MSG_STOP_SUCCESS.
            mEzPlayer.stopPlayback();
        }
    }

    /**
     * The picture is written to EZOpenSDK/CapturePicture/<time>.png on a worker thread.
     */
    public void remotePlayBackCapture() {
        if (noPlayer()) {
            return;
        }
        // A local copy, so the thread keeps using this player even if setEzPlayer replaces
        // mEzPlayer meanwhile.
        final EZPlayer player = mEzPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Capturing and writing run off the UI thread; only the result message goes back.
                Bitmap bitmap = player.capturePicture();
                if (bitmap == null) {
                    mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
                    return;
                }
                // Naming by current milliseconds gives each capture its own file; mkdirs creates
                // the folder on first use.
                File captureFile = new File(Environment.getExternalStorageDirectory()
                        + "/EZOpenSDK/CapturePicture/" + System.currentTimeMillis() + ".png");
                captureFile.getParentFile().mkdirs();
                // try-with-resources closes the stream even when writing throws.
                try (FileOutputStream out = new FileOutputStream(captureFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.i(TAG, "截图失败:" + e.getMessage());
                    mUiHandler.sendEmptyMessage(MSG_CAPTURE_FAILED);
                    return;
                }
                // The scan lists the new picture in the media store before success is reported.
                new MediaScanner(getContext()).scanFile(captureFile.getPath(), "png");
                mUiHandler.sendEmptyMessage(MSG_CAPTURE_SUCCESS);
            }
        }).start();
    }

    public void clickSoundBtn(boolean isOpen) {
        Log.i(TAG, "clickSoundBtn:" + isOpen);
        // Stored even without a player, so the next start still applies it.
        mOpenSound = isOpen;
        if (!noPlayer()) {
            applySound();
            sendJSEvent(isOpen ? "soundOpened" : "soundClosed");
        }
    }

    /**
     * Needs mEzPlayer non-null; both callers reach it only with a player set.
     */
    private void applySound() {
        if (mOpenSound) {
            mEzPlayer.openSound();
        } else {
            mEzPlayer.closeSound();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mEzPlayer != null) {
            // A surface that returns after being destroyed is handed to the current player again.
            mEzPlayer.setSurfaceHold(surfaceHolder);
        }
        mSurfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mEzPlayer != null) {
            // Detaches the player from a surface that no longer exists.
            mEzPlayer.setSurfaceHold(null);
        }
        mSurfaceHolder = null;
    }
}
