// Stand-in for the P2P camera player library (it talks to cameras, which can't be had here): a
// player links to one of the cameras FenrofenSmartSdk.devices holds, by the uuid (or did) and
// password of the connection string, and on that link previews, plays back the recordings the
// camera holds in a span (the time played once a second and the end reported on the main thread, as
// time passes), talks, turns, records, snaps and reads and writes the settings the camera keeps
// (parameter group 0 is the "device" section, 1 "motion_detect"). A failure answers
// {"code":..,"msg":..}: -1 no link, -2 wrong password, -3 no pan-tilt, -4 no recording in the span,
// -6 camera not reachable. The LAN search lists the cameras switched on; the QR search,
// once createQRCode set the cloud's mSearchUrl, the cameras that joined with a pairing code's token.
package com.ppstrong.ppsplayer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.bean.CameraInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPlayer {
    public static String mSearchUrl;
    private static final String[] GROUPS = {"device", "motion_detect"};
    /** The stream rates of the camera's two video levels, bytes a second. */
    private static final long HD_BYTES = 160 * 1024;
    private static final long SD_BYTES = 48 * 1024;

    private CameraInfo mDevice;
    private boolean mPreviewing;
    private boolean mHD;
    private boolean mTalking;
    private boolean mMute;
    private String mRecordPath;
    private CameraPlayerVideoStopListener mStopListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The playback's listener (null with none), whether it runs, and the recording time played, the
     * end and the clock time it was counted at, ms.
     */
    private CameraPlayerPlaybackListener mPlayback;
    private boolean mPlayingBack;
    private long mPlaybackTime;
    private long mPlaybackEnd;
    private long mCountedAt;
    private final Runnable mPlaybackTick = new Runnable() {
        @Override
        public void run() {
            count();
            if (mPlaybackTime < mPlaybackEnd) {
                mPlayback.onPlaybackTime(mPlaybackTime);
                mHandler.postDelayed(this, Math.min(1000, mPlaybackEnd - mPlaybackTime));
            } else {
                CameraPlayerPlaybackListener playback = mPlayback;
                endPlayback();
                playback.onPlaybackEnd();
            }
        }
    };

    public boolean IsLogined() {
        return mDevice != null && mDevice.online;
    }

    /** The player learns the camera from the connection string; this only names it beforehand. */
    public void setCameraInfo(BaseDeviceInfo info) {
    }

    public void connectIPC2(String params, CameraPlayerListener listener) {
        JSONObject p;
        try {
            p = new JSONObject(params);
        } catch (JSONException e) {
            fail(listener, -1, "bad connection string");
            return;
        }
        String uuid = p.optString("uuid", p.optString("did"));
        for (CameraInfo device : FenrofenSmartSdk.devices) {
            if (device.online && device.getDeviceUUID().equals(uuid)) {
                if (!device.getHostKey().equals(p.optString("password"))) {
                    fail(listener, -2, "wrong password");
                    return;
                }
                mDevice = device;
                listener.PPSuccessHandler("{\"code\":0}");
                return;
            }
        }
        fail(listener, -6, "camera " + uuid + " not reachable");
    }

    public void disconnectIPC(CameraPlayerListener listener) {
        if (mDevice == null) {
            fail(listener, -1, "no link");
            return;
        }
        mDevice = null;
        mPreviewing = false;
        mTalking = false;
        listener.PPSuccessHandler("{\"code\":0}");
    }

    public void startPreview3(PPSGLSurfaceView view, boolean isHD, CameraPlayerListener listener, CameraPlayerVideoStopListener stopListener) {
        if (linked(listener)) {
            mPreviewing = true;
            mHD = isHD;
            mStopListener = stopListener;
            listener.PPSuccessHandler("{\"code\":0,\"hd\":" + isHD + "}");
        }
    }

    public void changePreview3(PPSGLSurfaceView view, boolean isHD, CameraPlayerListener listener, CameraPlayerVideoStopListener stopListener) {
        startPreview3(view, isHD, listener, stopListener);
    }

    public void stopPeview3(CameraPlayerListener listener) {
        if (!mPreviewing) {
            fail(listener, -1, "no preview");
            return;
        }
        mPreviewing = false;
        if (mStopListener != null) {
            mStopListener.onCameraPlayerVideoClosed(0);
        }
        listener.PPSuccessHandler("{\"code\":0}");
    }

    /** Plays the recordings held between the two times (ms), from the span's first recorded moment to its last. */
    public void startPlayback(PPSGLSurfaceView view, long startTime, long endTime, CameraPlayerListener listener, CameraPlayerPlaybackListener playbackListener) {
        if (!linked(listener)) {
            return;
        }
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (long[] recording : mDevice.recordings) {
            if (recording[0] < endTime && recording[1] > startTime) {
                first = Math.min(first, Math.max(startTime, recording[0]));
                last = Math.max(last, Math.min(endTime, recording[1]));
            }
        }
        if (first > last) {
            fail(listener, -4, "no recording in the span");
            return;
        }
        endPlayback();
        mPlayback = playbackListener;
        mPlaybackTime = first;
        mPlaybackEnd = last;
        mPreviewing = true;
        listener.PPSuccessHandler("{\"code\":0,\"start\":" + first + ",\"end\":" + last + "}");
        resume();
    }

    public void pausePlayback(CameraPlayerListener listener) {
        if (!mPlayingBack) {
            fail(listener, -1, "no playback running");
            return;
        }
        count();
        mPlayingBack = false;
        mHandler.removeCallbacks(mPlaybackTick);
        listener.PPSuccessHandler("{\"code\":0}");
    }

    public void resumePlayback(CameraPlayerListener listener) {
        if (mPlayback == null || mPlayingBack) {
            fail(listener, -1, "no playback paused");
            return;
        }
        resume();
        listener.PPSuccessHandler("{\"code\":0}");
    }

    public void stopPlayback(CameraPlayerListener listener) {
        if (mPlayback == null) {
            fail(listener, -1, "no playback");
            return;
        }
        endPlayback();
        listener.PPSuccessHandler("{\"code\":0}");
    }

    private void resume() {
        mCountedAt = SystemClock.uptimeMillis();
        mPlayingBack = true;
        mHandler.post(mPlaybackTick);
    }

    private void count() {
        long now = SystemClock.uptimeMillis();
        if (mPlayingBack) {
            mPlaybackTime += now - mCountedAt;
        }
        mCountedAt = now;
    }

    private void endPlayback() {
        mHandler.removeCallbacks(mPlaybackTick);
        mPlayback = null;
        mPlayingBack = false;
        mPreviewing = false;
    }

    public void enableMute(boolean mute, int channel) {
        mMute = mute;
    }

    public void startVoiceTalkForVQE(CameraPlayerListener listener, CameraPlayerRecordVolumeListener volumeListener) {
        if (linked(listener)) {
            mTalking = true;
            listener.PPSuccessHandler("{\"code\":0}");
        }
    }

    public void stopvoicetalk(CameraPlayerListener listener) {
        if (!mTalking) {
            fail(listener, -1, "no talk");
            return;
        }
        mTalking = false;
        listener.PPSuccessHandler("{\"code\":0}");
    }

    public void startptz(int x, int y, int z, CameraPlayerListener listener) {
        ptz(listener);
    }

    public void stopptz(CameraPlayerListener listener) {
        ptz(listener);
    }

    private void ptz(CameraPlayerListener listener) {
        if (!linked(listener)) {
            return;
        }
        if (mDevice.getPtz() == 0) {
            fail(listener, -3, "no pan-tilt");
        } else {
            listener.PPSuccessHandler("{\"code\":0}");
        }
    }

    public void startrecordmp4(String path, CameraPlayerListener listener) {
        if (!previewing(listener)) {
            return;
        }
        try {
            new FileOutputStream(path).close();
            mRecordPath = path;
            listener.PPSuccessHandler(path);
        } catch (IOException e) {
            fail(listener, -1, e.getMessage());
        }
    }

    public void stoprecordmp4(CameraPlayerListener listener) {
        if (mRecordPath == null) {
            fail(listener, -1, "no recording");
            return;
        }
        listener.PPSuccessHandler(mRecordPath);
        mRecordPath = null;
    }

    public long getBts(int channel) {
        return mPreviewing && IsLogined() ? (mHD ? HD_BYTES : SD_BYTES) : 0;
    }

    public void Playsnapshot(String path, CameraPlayerListener listener) {
        if (!previewing(listener)) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(mHD ? 1280 : 640, mHD ? 720 : 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            listener.PPSuccessHandler(path);
        } catch (IOException e) {
            fail(listener, -1, e.getMessage());
        }
    }

    public void getDeviceSettingParams(CameraPlayerListener listener) {
        if (linked(listener)) {
            listener.PPSuccessHandler(mDevice.settings.toString());
        }
    }

    public void getdeviceparams(int group, CameraPlayerListener listener) {
        if (linked(listener)) {
            listener.PPSuccessHandler(section(GROUPS[group]).toString());
        }
    }

    public void setdeviceparams(int group, String json, CameraPlayerListener listener) {
        if (linked(listener)) {
            try {
                merge(section(GROUPS[group]), new JSONObject(json));
                listener.PPSuccessHandler("{\"code\":0}");
            } catch (JSONException e) {
                fail(listener, -1, "bad params");
            }
        }
    }

    /** A request to the camera's own HTTP interface: a POST to /devices/settings sets its sections. */
    public void commondeviceparams2(String json, CameraPlayerListener listener) {
        if (!linked(listener)) {
            return;
        }
        try {
            JSONObject body = new JSONObject(json);
            if (!"POST".equals(body.optString("action")) || !body.optString("deviceurl").endsWith("/devices/settings")) {
                fail(listener, -1, "unknown request");
                return;
            }
            body.remove("action");
            body.remove("deviceurl");
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merge(section(key), body.getJSONObject(key));
            }
            listener.PPSuccessHandler("{\"code\":0}");
        } catch (JSONException e) {
            fail(listener, -1, "bad params");
        }
    }

    public void setBatteryUnlock(CameraPlayerListener listener) {
        if (linked(listener)) {
            try {
                section("device").put("battery_lock", 0);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.PPSuccessHandler("{\"code\":0}");
        }
    }

    /** Lists the cameras on the LAN: every camera switched on answers, whatever Wi-Fi it was given. */
    public List<CameraInfo> searchIPC(String ssid, String pwd, int wifiMode, int mode, String token) {
        List<CameraInfo> found = new ArrayList<>();
        for (CameraInfo device : FenrofenSmartSdk.devices) {
            if (device.online) {
                found.add(device);
            }
        }
        return found;
    }

    public List<CameraInfo> searchQRDevice(String token) {
        List<CameraInfo> found = new ArrayList<>();
        for (CameraInfo device : FenrofenSmartSdk.devices) {
            if (mSearchUrl != null && token != null && token.equals(device.qrToken)) {
                found.add(device);
            }
        }
        return found;
    }

    private boolean linked(CameraPlayerListener listener) {
        if (!IsLogined()) {
            fail(listener, mDevice == null ? -1 : -6, "no link");
            return false;
        }
        return true;
    }

    private boolean previewing(CameraPlayerListener listener) {
        if (linked(listener) && !mPreviewing) {
            fail(listener, -1, "no preview");
            return false;
        }
        return IsLogined();
    }

    private JSONObject section(String name) {
        JSONObject section = mDevice.settings.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            try {
                mDevice.settings.put(name, section);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return section;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static void fail(CameraPlayerListener listener, int code, String msg) {
        listener.PPFailureError("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}");
    }
}
