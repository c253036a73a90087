package com.fenrofen.camera_view;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The camera playback view JS can place. The app has no playback player for these cameras, so the
 * view stays empty.
 */
public class FenrofenCameraPlayBackViewManager extends SimpleViewManager<View> {
    @Override
    public String getName() {
        return "FenrofenCameraPlayBackView";
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        return new View(reactContext);
    }
}
