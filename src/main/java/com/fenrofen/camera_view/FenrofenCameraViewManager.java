/*
 * Registers the live camera view with React Native under the name FenrofenCameraView. React
 * creates one FenrofenCameraView per element, the sn prop is handed straight to that view, and the
 * view's events reach JS through the onCameraMessage prop. JS calls commands by the names in the
 * commands map, React turns each name into its integer, and receiveCommand sends that integer to
 * the matching view method, reading any arguments from the array JS passed. When React drops the
 * element, the view is released.
 */
package com.fenrofen.camera_view;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class FenrofenCameraViewManager extends SimpleViewManager<FenrofenCameraView> {
    private static final String TAG = "FenrofenCameraViewManager";

    @Override
    public String getName() {
        // JS must ask for the native component by exactly this name.
        return "FenrofenCameraView";
    }

    @Override
    protected FenrofenCameraView createViewInstance(ThemedReactContext reactContext) {
        return new FenrofenCameraView(reactContext);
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
     * React calls this each time the sn prop is set or changes, and the string goes to the view
     * unchanged, including null.
     */
    @ReactProp(name = "sn")
    public void setSn(FenrofenCameraView view, String sn) {
        Log.i(TAG, "设置播放设备sn:" + sn);
        view.setSn(sn);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These numbers must stay in step with the switch in receiveCommand; 5 and 8 to 11 exist
        // only here, while the playback manager uses just 1 to 4, 6 and 7.
        Map<String, Integer> commandsMap = MapBuilder.newHashMap();
        commandsMap.put("play", 1);
        commandsMap.put("stop", 2);
        commandsMap.put("resume", 3);
        commandsMap.put("pause", 4);
        commandsMap.put("getBitrates", 5);
        commandsMap.put("setVideoSound", 6);
        commandsMap.put("getCapture", 7);
        commandsMap.put("setTalk", 8);
        commandsMap.put("setPtz", 9);
        commandsMap.put("setRecord", 10);
        commandsMap.put("setVideoLevel", 11);
        return commandsMap;
    }

    /**
     * setVideoSound (closed), setTalk, setRecord and setVideoLevel (HD) read a boolean at index 0;
     * setPtz reads the direction (1 up, 2 left, 3 right, 4 down) at 0 and start or stop at 1.
     */
    @Override
    public void receiveCommand(FenrofenCameraView view, int commandType, @Nullable ReadableArray args) {
        Log.i(TAG, "Native层接收到命令:" + commandType + " ,args:" + args);
        switch (commandType) {
            case 1:
                view.play();
                break;
            case 2:
                view.stop();
                break;
            case 3:
                view.onResume();
                break;
            case 4:
                view.onPause();
                break;
            case 5:
                view.getRate();
                break;
            case 6:
                // Commands 6 and 8 to 11 need args holding values at the indexes described above,
                // while 1 to 5 and 7 never read args, so null is fine for them.
                view.setVoiceStatus(args.getBoolean(0));
                break;
            case 7:
                view.getCapture();
                break;
            case 8:
                view.setTalkStatus(args.getBoolean(0));
                break;
            case 9:
                // For example, args [2, x] moves the view left, with x choosing start or stop.
                view.setPtzControl(args.getInt(0), args.getBoolean(1));
                break;
            case 10:
                view.changeVideoRecordStatus(args.getBoolean(0));
                break;
            case 11:
                view.setVideoLevel(args.getBoolean(0));
                break;
            // Any number outside 1 to 11 is ignored after the log line.
            default:
                break;
        }
    }

    /**
     * The link to the camera is closed when React removes the view.
     */
    @Override
    public void onDropViewInstance(FenrofenCameraView view) {
        super.onDropViewInstance(view);
        Log.i(TAG, "onDropViewInstance");
        view.release();
    }
}
