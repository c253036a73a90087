// Stand-in for the Ezviz SDK's player (EZPlayer). The camera and the Ezviz cloud that carry its
// stream are hosts that can't be had here: the stand-in plays a camera's live view, or a span of
// its recordings, on the surface it is given and reports through the handler it is given (the
// EZConstants messages). The stream is counted at the bit rate of the camera's video level; sound
// and talk are switched; a local record goes to the file given; a capture is a bitmap of the
// surface it plays on.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class EZPlayer {
    /** Bits per second the camera streams at each video level. */
    private static final int[] BIT_RATES = {256 * 1024, 512 * 1024, 1024 * 1024};

    private final String mDeviceSerial;
    private final int mCameraNo;
    private SurfaceHolder mSurfaceHolder;
    private Handler mHandler;
    /** Sent with the stream requests of an encrypted camera. */
    private String mVerifyCode;
    private boolean mPlaying;
    private boolean mPaused;
    private boolean mSoundOpen;
    private boolean mTalking;
    /** During a talk: true while the phone speaks, false while it listens. */
    private boolean mPhoneTalks;
    private File mRecordFile;
    private int mBitRate;
    private long mStreamFlow;
    private long mCountedAt;
    /** The recording time being played and the end of the span, in ms. */
    private long mPlaybackTime;
    private long mPlaybackEnd;
    private final Runnable mPlaybackFinish = new Runnable() {
        @Override
        public void run() {
            count();
            mPlaying = false;
            send(EZConstants.MSG_PLAYBACK_FINISH);
        }
    };

    EZPlayer(String deviceSerial, int cameraNo) {
        mDeviceSerial = deviceSerial;
        mCameraNo = cameraNo;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public boolean startRealPlay() {
        count();
        mBitRate = BIT_RATES[EZOpenSDK.getInstance().getVideoLevel(mDeviceSerial, mCameraNo)];
        mCountedAt = SystemClock.uptimeMillis();
        mPlaying = true;
        mPaused = false;
        send(EZConstants.MSG_PLAY_SUCCESS);
        return true;
    }

    public boolean stopRealPlay() {
        if (!mPlaying && !mPaused) {
            return false;
        }
        count();
        mPlaying = mPaused = mTalking = false;
        cancelFinish();
        send(EZConstants.MSG_STOP_SUCCESS);
        return true;
    }

    /** Bytes received since the player was made. */
    public long getStreamFlow() {
        count();
        return mStreamFlow;
    }

    private void count() {
        long now = SystemClock.uptimeMillis();
        if (mPlaying) {
            mStreamFlow += (now - mCountedAt) * mBitRate / 8000;
            mPlaybackTime += now - mCountedAt;
        }
        mCountedAt = now;
    }

    public boolean startPlayback(Calendar startTime, Calendar stopTime) {
        mPlaybackTime = startTime.getTimeInMillis();
        mPlaybackEnd = stopTime.getTimeInMillis();
        startRealPlay();
        scheduleFinish();
        return true;
    }

    public boolean stopPlayback() {
        return stopRealPlay();
    }

    public boolean pausePlayback() {
        if (!mPlaying) {
            return false;
        }
        count();
        mPlaying = false;
        mPaused = true;
        cancelFinish();
        return true;
    }

    public boolean resumePlayback() {
        if (!mPaused) {
            return false;
        }
        mCountedAt = SystemClock.uptimeMillis();
        mPlaying = true;
        mPaused = false;
        scheduleFinish();
        return true;
    }

    /** Moves a running or paused playback to a time inside its span. */
    public boolean seekPlayback(Calendar time) {
        if (!mPlaying && !mPaused || time.getTimeInMillis() > mPlaybackEnd) {
            return false;
        }
        count();
        mPlaybackTime = time.getTimeInMillis();
        if (mPlaying) {
            scheduleFinish();
        }
        return true;
    }

    private void scheduleFinish() {
        cancelFinish();
        if (mHandler != null) {
            mHandler.postDelayed(mPlaybackFinish, Math.max(0, mPlaybackEnd - mPlaybackTime));
        }
    }

    private void cancelFinish() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mPlaybackFinish);
        }
    }

    public boolean openSound() {
        mSoundOpen = true;
        return true;
    }

    public boolean closeSound() {
        mSoundOpen = false;
        return true;
    }

    /** Whether the phone plays the camera's sound. */
    public boolean isSoundOpen() {
        return mSoundOpen;
    }

    /** A talk needs the camera's stream to be running. */
    public boolean startVoiceTalk() {
        mTalking = mPlaying;
        send(mTalking ? EZConstants.MSG_TALK_START_SUCCESS : EZConstants.MSG_TALK_START_FAIL);
        return mTalking;
    }

    public boolean stopVoiceTalk() {
        if (!mTalking) {
            return false;
        }
        mTalking = false;
        send(EZConstants.MSG_TALK_STOP);
        return true;
    }

    public void setVoiceTalkStatus(boolean phoneTalks) {
        mPhoneTalks = phoneTalks;
    }

    /** Records the running stream to the file given, making its folders. */
    public boolean startLocalRecordWithFile(String path) {
        if (!mPlaying || mRecordFile != null) {
            return false;
        }
        File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        mRecordFile = file;
        return true;
    }

    public boolean stopLocalRecord() {
        boolean recording = mRecordFile != null;
        mRecordFile = null;
        return recording;
    }

    /** The picture on the surface, or null when nothing plays on one. */
    public Bitmap capturePicture() {
        Rect frame = mSurfaceHolder == null ? null : mSurfaceHolder.getSurfaceFrame();
        if (!mPlaying && !mPaused || frame == null || frame.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    private void send(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
