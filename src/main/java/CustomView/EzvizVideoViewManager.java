/*
 * Registers the live-view component with React Native. Each instance is an EzvizVideoView, and the
 * playerData prop builds an EZOpenSDK player for the given device and camera. JS commands arrive
 * as the numbers from getCommandsMap, and receiveCommand turns them into calls on the view.
 * onCameraMessage is exported as a direct event under the same registration name, and dropping an
 * instance stops its live play.
 */
package CustomView;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.videogo.openapi.EZOpenSDK;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The live view: creates EzvizVideoView, hands it a player for the camera in playerData and
 * passes each JS command on to the view.
 */
public class EzvizVideoViewManager extends SimpleViewManager<EzvizVideoView> {
    private static final String TAG = "EzvizVideoViewManager";

    @Override
    protected EzvizVideoView createViewInstance(ThemedReactContext reactContext) {
        return new EzvizVideoView(reactContext);
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JS prop that receives it.
        return MapBuilder.of(
                "onCameraMessage",
                MapBuilder.of("registrationName", "onCameraMessage")
        );
    }

    /**
     * Expects the keys deviceSerial and cameraNo.
     */
    @ReactProp(name = "playerData")
    public void playerData(EzvizVideoView view, ReadableMap data) {
        Log.i(TAG, "初始化播放参数:" + data);
        // A new player is created each time the prop is set, and the view takes it together with
        // the serial and camera number.
        String deviceSerial = data.getString("deviceSerial");
        int cameraNo = data.getInt("cameraNo");
        view.setEzPlayer(EZOpenSDK.getInstance().createPlayer(deviceSerial, cameraNo), cameraNo, deviceSerial);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Each number must match a case in receiveCommand; JS looks a command up by name here and
        // sends its number.
        Map<String, Integer> commandsMap = MapBuilder.newHashMap();
        commandsMap.put("play", 1);
        commandsMap.put("stop", 2);
        commandsMap.put("setSound", 3);
        commandsMap.put("setVideoLevel", 4);
        commandsMap.put("setVideoLevelToServer", 5);
        commandsMap.put("setVerifyCode", 6);
        commandsMap.put("controlPTZ", 7);
        commandsMap.put("record", 8);
        commandsMap.put("capture", 9);
        commandsMap.put("checkTalking", 10);
        commandsMap.put("isTalking", 11);
        commandsMap.put("talking", 12);
        return commandsMap;
    }

    /**
     * args: [isOpen] for setSound, [level] for setVideoLevel, [verifyCode] for setVerifyCode,
     * [direction, isStart] for controlPTZ, [isStart] for record and the talk commands.
     */
    @Override
    public void receiveCommand(EzvizVideoView view, int commandType, @Nullable ReadableArray args) {
        // Arguments are read by position; play, stop, setVideoLevelToServer and capture read none.
        Log.i(TAG, "Native层接收到命令:" + commandType + " " + args);
        switch (commandType) {
            case 1:
                view.startRealPlay();
                break;
            case 2:
                view.stopRealPlay();
                break;
            case 3:
                view.setSoundStatus(args.getBoolean(0));
                break;
            case 4:
                view.setVideoLevel(args.getInt(0));
                break;
            case 5:
                view.setVideoLevelToServer();
                break;
            case 6:
                view.setPlayVerifyCode(args.getString(0));
                break;
            case 7:
                view.controlPTZDirection(args.getInt(0), args.getBoolean(1));
                break;
            case 8:
                view.videoRecording(args.getBoolean(0));
                break;
            case 9:
                view.clickCapture();
                break;
            case 10:
                view.checkTalking(args.getBoolean(0));
                break;
            case 11:
                view.isTalking(args.getBoolean(0));
                break;
            case 12:
                view.talking(args.getBoolean(0));
                break;
            // Unknown command numbers are ignored.
            default:
                break;
        }
    }

    @Override
    public void onDropViewInstance(EzvizVideoView view) {
        super.onDropViewInstance(view);
        // Stops live play once React Native removes the view.
        view.stopRealPlay();
    }

    @Override
    public String getName() {
        // JS refers to the component by this name.
        return "EzvizVideoView";
    }
}
