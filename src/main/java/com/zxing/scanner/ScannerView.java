/*
 * Shows a full-size camera preview under one bottom line of text and scans the preview frames for
 * codes. The surface callbacks drive the camera: surfaceCreated sets mSurfaceCreated and opens the
 * camera, and surfaceDestroyed clears the flag and releases it. onAppStatusChanged reopens the
 * camera only while the surface exists. openCamera arms a single preview frame, and onPreviewFrame
 * re-arms it only after a failed decode. Permission, open success and open failure are each
 * reported to CommonHandler as a message.
 */
package com.zxing.scanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.scanner.result.CommonHandler;

/**
 * 扫码视图：相机预览铺满，底部一行提示文字。相机打开的结果经 CommonHandler 告诉 JS，
 * 预览帧用 zxing 解码，读到的文字作为 onBarCodeRead 发出，读到后不再解码，直到相机重新打开。
 */
public class ScannerView extends RelativeLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = ScannerView.class.getSimpleName();
    public SurfaceView mSurfaceView;
    private final TextView mBottomText;
    private final CommonHandler mHandler;
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * Null whenever no camera is held; openCamera and releaseCamera both test it, so calling
     * either one twice in a row does nothing the second time.
     */
    private Camera mCamera;
    /**
     * Records whether the preview surface exists, so that a return to the foreground does not open
     * the camera when there is no surface to draw on.
     */
    private boolean mSurfaceCreated;

    public ScannerView(Context context) {
        super(context);
        mHandler = new CommonHandler(context, this);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBottomText = new TextView(context);
        mBottomText.setTextColor(Color.WHITE);
        mBottomText.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(mBottomText, params);
    }

    public void setBottomText(String bottomText) {
        mBottomText.setText(bottomText);
    }

    public void changeSurfaceStatus(boolean show) {
        mSurfaceView.setVisibility(show ? VISIBLE : GONE);
    }

    /** App 回到前台：预览面还在就重新打开相机 */
    public void onAppStatusChanged() {
        if (mSurfaceCreated) {
            openCamera();
        }
    }

    /**
     * Releases the camera and hides the surface; nothing here shows the preview again, so
     * changeSurfaceStatus(true) is needed for that.
     */
    public void onPause() {
        releaseCamera();
        changeSurfaceStatus(false);
    }

    private void openCamera() {
        // Returning here keeps a second Camera.open from failing on the camera this view still
        // holds.
        if (mCamera != null) {
            return;
        }
        // Without the camera permission no open is tried: the handler is told and mCamera stays
        // null.
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mHandler.sendEmptyMessage(CommonHandler.MSG_PERMISSION_DINED);
            return;
        }
        try {
            // Camera.open() 没有后置摄像头时返回 null，被占用时抛出 RuntimeException
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            // A one-shot callback hands only the next frame to onPreviewFrame.
            mCamera.setOneShotPreviewCallback(this);
            mCamera.startPreview();
            mHandler.sendEmptyMessage(CommonHandler.MSG_CAMERA_INIT_SUCCESS);
        } catch (Exception e) {
            Log.e(TAG, "open camera failed", e);
            // Releasing here also covers a camera that opened but then failed in setPreviewDisplay
            // or startPreview, so mCamera is null again and a later openCamera can retry. A null
            // from Camera.open fails on the next line and ends up here too.
            releaseCamera();
            mHandler.sendEmptyMessage(CommonHandler.MSG_CAMERA_INIT_FAILED);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The frame callback is cleared before the camera is stopped and released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the field lets openCamera open a new camera.
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // 预览帧是 NV21，前 width*height 个字节就是亮度
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame, from 0,0 to the full preview width and height, and false
        // means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // HybridBinarizer turns the luminance into black and white; decode throws a
            // ReaderException when no code can be read from the frame.
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // No callback is armed on success, and the event goes out under getId(), this view's
            // React tag.
            Log.i(TAG, "onBarCodeRead:" + text);
            WritableMap map = Arguments.createMap();
            map.putString("data", text);
            ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onBarCodeRead", map);
        } catch (ReaderException e) {
            // No code in this frame, so one more frame is requested; this keeps scanning going one
            // frame at a time.
            camera.setOneShotPreviewCallback(this);
        } finally {
            // Runs after every try, found or not, so no state from one decode reaches the next.
            mReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared first so that onAppStatusChanged cannot reopen the camera with no
        // surface.
        mSurfaceCreated = false;
        releaseCamera();
    }
}
