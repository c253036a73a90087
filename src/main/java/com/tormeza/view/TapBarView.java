/*
 * Overlay that tracks one tapped point, starting at the centre of the size given to setWindowSize.
 * A tap inside that size moves the point, redraws it and reports it through the callback. onDraw
 * asks SurfacePreView for the preview's colour at the point and paints a 30-pixel disc of it,
 * ringed in white.
 */
package com.tormeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the camera preview: marks the tapped point with a ring filled with the preview's colour
 * there, and reports the point. Taps outside the window are ignored.
 */
public class TapBarView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SurfacePreView mPreView;
    private int mWidth, mHeight, mPointX, mPointY;
    private CameraShowActivity.pointPositionCallBack mCallBack;

    public TapBarView(Context context) {
        super(context);
        // The 6-pixel width applies only to the STROKE ring drawn in onDraw.
        mPaint.setStrokeWidth(6);
    }

    public void setWindowSize(SurfacePreView preView, int width, int height, CameraShowActivity.pointPositionCallBack callBack) {
        mPreView = preView;
        mWidth = width;
        mHeight = height;
        mCallBack = callBack;
        //屏幕中点
        mPointX = width / 2;
        mPointY = height / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Taps outside still return true, so they are consumed and not passed to views below.
        if (x < 0 || y < 0 || x >= mWidth || y >= mHeight) {
            return true;
        }
        mPointX = x;
        mPointY = y;
        invalidate();
        if (mCallBack != null) {
            mCallBack.positionXY(x, y);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        // mPreView must be set by setWindowSize before the first draw.
        mPaint.setColor(mPreView.getCallBackRGB(mPointX, mPointY));
        canvas.drawCircle(mPointX, mPointY, 30, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mPointX, mPointY, 30, mPaint);
    }
}
