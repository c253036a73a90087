/*
 * Exposes a native scanner view to React Native under the name "ScannerView". Each instance is a
 * ScannerView, and the bottomText prop is forwarded to it. JS commands arrive as integer IDs
 * looked up from getCommandsMap, and a direct event "onBarCodeRead" is declared for JS listeners.
 * When React drops the view, its onPause runs, the same call used when the app is reported
 * inactive.
 */
package com.belnelor.RCTCamera;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.zxing.scanner.ScannerView;

import java.util.Map;

import javax.annotation.Nullable;

public class QRScannerManager extends ViewGroupManager<ScannerView> {
    private static final String TAG = "QRScannerManager";

    /**
     * Command IDs and names are paired in getCommandsMap, and receiveCommand switches on these
     * IDs, so each ID must stay unique.
     */
    private static final int INIT_CAMERA_SUCCESS_ID = 0;

    private static final String INIT_CAMERA_SUCCESS = "init_camera_success";

    private static final int APP_STATUS_ID = 1;

    private static final String APP_STATUS = "app_status";

    private static final int BOTTOM_TEXT_ID = 2;

    private static final String BOTTOM_TEXT = "bottom_text";


    @Override
    protected ScannerView createViewInstance(ThemedReactContext reactContext) {
        return new ScannerView(reactContext);
    }

    @Override
    public String getName() {
        return "ScannerView";
    }
    @ReactProp(name = "bottomText")
    public void setBottomText(ScannerView scannerView, String bottomText) {
        Log.i(TAG, "setBottomText:"+bottomText);
        scannerView.setBottomText(bottomText);
    }
    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String,Integer> map = MapBuilder.newHashMap();
        map.put(INIT_CAMERA_SUCCESS,INIT_CAMERA_SUCCESS_ID);
        map.put(APP_STATUS,APP_STATUS_ID);
        map.put(BOTTOM_TEXT,BOTTOM_TEXT_ID);
        return map;
    }

    @Override
    public void receiveCommand(ScannerView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case INIT_CAMERA_SUCCESS_ID:
                Log.i(TAG,"init camera ok");
                break;
            case APP_STATUS_ID:
                Log.i(TAG,"args:"+args);
                // The first argument is read as a boolean: true resumes the surface and notifies
                // the view of the status change, while false pauses it.
                if(args.getBoolean(0)){
                    root.changeSurfaceStatus(true);
                    root.onAppStatusChanged();
                }else{
                    root.onPause();
                }
            default: {

            }
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the event name to the JS prop that receives it, so a component listens through
        // onBarCodeRead.
        return MapBuilder.of(
                "onBarCodeRead", MapBuilder.of("registrationName", "onBarCodeRead"));
    }

    @Override
    public void onDropViewInstance(ScannerView view) {
        Log.i(TAG,"scannerView drop");
        view.onPause();
    }
}
