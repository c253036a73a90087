/*
 * Registers a "CameraView" component for React Native. Each view is a CameraViewContainer that is
 * registered with CustomCameraModule on creation and given the p2pInfo prop map from JS. When the
 * view is dropped, it is unregistered from the module and its GL resources are released.
 */
package com.raltazo.ihomecare.viewManager;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.raltazo.ihomecare.CustomCameraModule;
import com.raltazo.ihomecare.view.CameraViewContainer;
import com.util.LogUtil;

public class CustomCameraManager extends SimpleViewManager<CameraViewContainer> {
    private static final String TAG = "CustomCameraManager";

    @Override
    public String getName() {
        return "CameraView";
    }

    @Override
    protected CameraViewContainer createViewInstance(ThemedReactContext reactContext) {
        LogUtil.log(TAG,"createViewInstance");
        CameraViewContainer cameraView = new CameraViewContainer(reactContext);
        // Each new view is handed to CustomCameraModule, which hands it the camera's connect
        // reports until the view is dropped.
        reactContext.getNativeModule(CustomCameraModule.class).setCameraView(cameraView);
        return cameraView;
    }
    @ReactProp(name = "p2pInfo")
    public void p2pInfo(CameraViewContainer viewContainer, ReadableMap p2pInfo) {
        Log.i(TAG, "p2pInfo:"+p2pInfo);
        viewContainer.setCameraViewP2pInfo(p2pInfo);
    }
    @Override
    public void onDropViewInstance(CameraViewContainer view) {
        Log.i("hiconkong","onDropViewInstance");
        super.onDropViewInstance(view);
        ((ThemedReactContext) view.getContext()).getNativeModule(CustomCameraModule.class).removeView(view);
        // The inner camera view may be null, in which case cleanup is skipped. Otherwise its
        // interface is detached before its GL resources are released.
        if(view.getCameraView() != null){
            view.getCameraView().setOpenGLCamraInterface(null);
            view.getCameraView().releaseGl();
        }
    }

}
