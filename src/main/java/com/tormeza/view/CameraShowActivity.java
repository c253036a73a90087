/*
 * Shows a full-screen rear camera preview, lets the user pick a point and returns the color at
 * that point to the caller. onCreate first opens the camera and then builds a SurfacePreView and a
 * TapBarView overlay. onResume adds both views to the frame. The sample point starts at the screen
 * center and moves when TapBarView reports a position. Capture reads the preview's RGB at the
 * point and finishes with result code 2 and the ColorR, ColorG and ColorB extras. Cancel, or any
 * pause, finishes without setting a result.
 */
package com.tormeza.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galrenex.MainApplication;
import com.galrenex.R;

public class CameraShowActivity extends Activity implements View.OnClickListener {
    private static final String TAG = CameraShowActivity.class.getSimpleName();

    /**
     * pointX and pointY are the point that is sampled; they start at the screen center and the tap
     * callback updates them.
     */
    private int windowWidth, windowHeight, pointX, pointY;


    //view
    private FrameLayout frameLayout;
    private ImageView mBtCapture; //颜色按钮
    private ImageView mBtCancel;  //取消按钮
    private PhotoView mPhotoView;

    private SurfacePreView mSurfaceView;
    private TapBarView mTapBarView;
    /**
     * Opened in initCamera and handed to SurfacePreView, which draws the preview from it.
     */
    private Camera mCamera;

    //bitmap
    private Bitmap bitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera_color);
        Log.i(TAG, "onCreate");

        //设置窗口参数
        initWindowParams();
        //相机
        if (!initCamera()) {
            Log.i(TAG, "打开摄像头失败");
            Toast.makeText(this, getString(R.string.no_camera_permission_alert), Toast.LENGTH_LONG).show();
            finish();
        } else {
            //初始化VIEW
            initView();
        }
    }


    /**
     * 打开摄像头
     *
     * @return 是否打开成功
     */
    private boolean initCamera() {
        mCamera = null;
        try {
            // Camera 0 is opened; rotating the display by 90 degrees shows the sensor's landscape
            // frames upright in portrait.
            mCamera = Camera.open(0);
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            Log.e(TAG, "打开摄像头异常:" + e.getMessage());
            // Any exception, a missing permission among them, ends up here as false.
            return false;
        }
        return true;
    }

    private void initWindowParams() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The navigation bar height is only logged; it does not change the window size used below.
        int navigationBar = getNavigationBarHeight();
        windowHeight = dm.heightPixels;
        windowWidth = dm.widthPixels;

        //屏幕中点
        pointX = windowWidth / 2;
        pointY = windowHeight / 2;
        Log.i(TAG, "Native获取到屏幕的宽:" + windowWidth + " ,高:" + windowHeight);
        Log.i(TAG, "底部功能键高度:" + navigationBar);
    }

    public int getNavigationBarHeight() {
        Resources resources = MainApplication.getInstance().getResources();
        // Looks up the framework's navigation_bar_height dimension by name, using the
        // application's resources.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void initView() {
        frameLayout = findViewById(R.id.layout_frame);
        mBtCapture = findViewById(R.id.bt_capture);
        mBtCancel = findViewById(R.id.bt_cancel);
        mBtCapture.setOnClickListener(this);
        mBtCancel.setOnClickListener(this);
        // The preview is sized to the full window, so screen coordinates from TapBarView map
        // straight onto it.
        mSurfaceView = new SurfacePreView(this, mCamera, windowWidth, windowHeight);
        mTapBarView = new TapBarView(this);
        // TapBarView gets the preview and the window size, and reports each chosen point through
        // the callback below.
        mTapBarView.setWindowSize(mSurfaceView, windowWidth, windowHeight, new pointPositionCallBack() {
            @Override
            public void positionXY(int x, int y) {
                pointX = x;
                pointY = y;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Runs once per activity, because onPause always finishes it and so it never resumes a
        // second time.
        frameLayout.addView(mSurfaceView);
        frameLayout.addView(mTapBarView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        closeDriver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Leaving the screen ends the activity; unless capture already set a result, the caller
        // gets the default canceled result.
        finish();
    }

    public synchronized void closeDriver() {
        // The null check covers onDestroy running after onCreate finished early without initView.
        if (null != frameLayout) {
            frameLayout.removeAllViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                Log.i(TAG, "点击取消");
                finish();
                break;
            case R.id.bt_capture:
                Log.i(TAG, "点击拍照");
                // The preview returns a packed color int; for example, 0xFF3366CC splits into R
                // 51, G 102 and B 204.
                int rgb = mSurfaceView.getCallBackRGB(pointX, pointY);
                int r = Color.red(rgb);
                int g = Color.green(rgb);
                int b = Color.blue(rgb);
                Log.i(TAG, "获取的RGB 颜色 R:" + r + " ，G:" + g + " ,B:" + b);
                Intent intent = new Intent();
                intent.putExtra("ColorR", r);
                intent.putExtra("ColorG", g);
                intent.putExtra("ColorB", b);
                //设置回传
                setResult(2, intent);
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 图片
     *
     * @param data
     * @param camera
     */
    private void getBitmap(byte[] data, Camera camera) {
        // Decodes the JPEG data, rotates it 90 degrees with a matrix and keeps the result in the
        // bitmap field, cropped to the camera's picture size.
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Log.i(TAG, "拍照获取Bitmap宽:" + bitmap.getWidth() + " ,高:" + bitmap.getHeight() + " 图片的宽:" + size.width + " ,高:" + size.height);

        //设置旋转
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, size.width, size.height, matrix, true);
    }


    /**
     * 照相回调： 获取点
     */

    interface pointPositionCallBack {
        void positionXY(int pointX, int pointY);
    }
}
