package com.tormeza.view;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview. It keeps the latest preview frame (NV21), and getCallBackRGB gives the
 * colour of that frame at a point of the screen, the preview being turned 90 degrees clockwise.
 */
public class SurfacePreView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = SurfacePreView.class.getSimpleName();

    private final Camera mCamera;
    private final int mWidth, mHeight;
    private byte[] mFrame;
    private int mFrameWidth, mFrameHeight;

    public SurfacePreView(Activity activity, Camera camera, int width, int height) {
        super(activity);
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mFrameWidth = size.width;
            mFrameHeight = size.height;
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "开启预览异常:" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mFrame = data;
    }

    /**
     * The colour of the latest frame at screen point (x, y); black before the first frame.
     */
    public int getCallBackRGB(int x, int y) {
        byte[] frame = mFrame;
        if (frame == null) {
            return Color.BLACK;
        }
        // Turned 90 degrees clockwise: the screen's top-bottom runs along the frame's width, and
        // its left-right along the frame's height from the bottom up.
        int fx = y * mFrameWidth / mHeight;
        int fy = mFrameHeight - 1 - x * mFrameHeight / mWidth;
        int luma = frame[fy * mFrameWidth + fx] & 0xff;
        int uv = mFrameWidth * mFrameHeight + (fy / 2) * mFrameWidth + (fx & ~1);
        int v = (frame[uv] & 0xff) - 128;
        int u = (frame[uv + 1] & 0xff) - 128;
        return Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
