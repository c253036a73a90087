package com.fenrofen.camera_view;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The camera playback view JS can place: it plays back the recordings a Fenrofen camera holds.
 */
public class FenrofenCameraPlayBackViewManager extends SimpleViewManager<FenrofenCameraPlayBackView> {
    private static final String TAG = "FenrofenCameraPlayBackViewManager";

    @Override
    public String getName() {
        return "FenrofenCameraPlayBackView";
    }

    @Override
    protected FenrofenCameraPlayBackView createViewInstance(ThemedReactContext reactContext) {
        return new FenrofenCameraPlayBackView(reactContext);
    }

    /**
     * Lets the view send the native "onCameraMessage" event to the JS prop of the same name.
     */
    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                "onCameraMessage",
                MapBuilder.of("registrationName", "onCameraMessage")
        );
    }

    /**
     * Expects the four keys in the map: the camera's sn, startTime, preTime and delayTime.
     */
    @ReactProp(name = "playerData")
    public void playerData(FenrofenCameraPlayBackView view, ReadableMap data) {
        Log.i(TAG, "初始化回放参数:" + data);
        view.setPlayBackData(data.getString("sn"), data.getString("startTime"), data.getInt("preTime"), data.getInt("delayTime"));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commandsMap = MapBuilder.newHashMap();
        commandsMap.put("play", 1);
        commandsMap.put("stop", 2);
        commandsMap.put("resume", 3);
        commandsMap.put("pause", 4);
        commandsMap.put("setVideoSound", 6);
        commandsMap.put("getCapture", 7);
        return commandsMap;
    }

    /**
     * setVideoSound reads at index 0 whether sound plays.
     */
    @Override
    public void receiveCommand(FenrofenCameraPlayBackView view, int commandType, @Nullable ReadableArray args) {
        Log.i(TAG, "Native层接收到回放命令:" + commandType + " ,args:" + args);
        switch (commandType) {
            case 1:
                view.play();
                break;
            case 2:
                view.stop();
                break;
            case 3:
                view.resume();
                break;
            case 4:
                view.pause();
                break;
            case 6:
                view.setVoiceStatus(args.getBoolean(0));
                break;
            case 7:
                view.getCapture();
                break;
            default:
                break;
        }
    }

    /**
     * The playback stops and the link to the camera closes when React removes the view.
     */
    @Override
    public void onDropViewInstance(FenrofenCameraPlayBackView view) {
        super.onDropViewInstance(view);
        Log.i(TAG, "onDropViewInstance");
        view.release();
    }
}
