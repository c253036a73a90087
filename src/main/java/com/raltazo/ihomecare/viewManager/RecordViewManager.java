/*
 * Registers a "RecordView" component in the same way. Each RecordViewContainer is registered with
 * CustomCameraModule as the record view when created and receives the p2pInfo prop. When dropped,
 * it is removed from the module, and its record view's interface is detached and its GL released.
 */
package com.raltazo.ihomecare.viewManager;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.raltazo.ihomecare.CustomCameraModule;
import com.raltazo.ihomecare.view.CameraViewContainer;
import com.raltazo.ihomecare.view.RecordViewContainer;
import com.util.LogUtil;

public class RecordViewManager extends SimpleViewManager<RecordViewContainer> {
    private static final String TAG = "RecordViewManager";

    @Override
    public String getName() {
        return "RecordView";
    }

    @Override
    protected RecordViewContainer createViewInstance(ThemedReactContext reactContext) {
        LogUtil.log(TAG,"createViewInstance");
        RecordViewContainer recordView = new RecordViewContainer(reactContext);
        // Uses setRecordView, the module's entry for record views, where CustomCameraManager uses
        // setCameraView.
        reactContext.getNativeModule(CustomCameraModule.class).setRecordView(recordView);
        return recordView;
    }
    @ReactProp(name = "p2pInfo")
    public void p2pInfo(CameraViewContainer viewContainer, ReadableMap p2pInfo) {
        Log.i(TAG, "p2pInfo:"+p2pInfo);
        viewContainer.setCameraViewP2pInfo(p2pInfo);
    }
    @Override
    public void onDropViewInstance(RecordViewContainer view) {
        Log.i("hiconkong","onDropViewInstance");
        super.onDropViewInstance(view);
        ((ThemedReactContext) view.getContext()).getNativeModule(CustomCameraModule.class).removeView(view);
        // getRecordView must be non-null when the view is dropped; the interface is detached
        // before the GL release.
        view.getRecordView().setOpenGLCamraInterface(null);
        view.getRecordView().releaseGl();
    }
}
