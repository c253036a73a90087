/*
 * Exposes an Android playback view to React Native under the name EzvizPlayBackView. React Native
 * creates each view through createViewInstance. The playerData prop then builds an EZPlayer from
 * the EZOpenSDK singleton and hands it, with the playback settings, to the view. JavaScript
 * commands arrive as integer ids that receiveCommand routes to view methods. Those ids come from
 * getCommandsMap, so the two must stay in step, and playback is stopped when React Native drops
 * the view.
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
import com.videogo.openapi.EZPlayer;

import java.util.Map;

import javax.annotation.Nullable;

public class EzvizPlayBackViewManager extends SimpleViewManager<EzvizPlayBackView> {
    private static final String TAG = "EzvizPlayBackViewManager";
    private static final int COMMAND_PLAY_ID = 0;
    private static final String COMMAND_PLAY = "command_play";
    private static final String COMMAND_STOP = "command_stop";
    private static final int COMMAND_STOP_ID = 1;
    private static final String COMMAND_PAUSE = "command_pause";
    private static final int COMMAND_PAUSE_ID = 2;
    private static final int COMMAND_SOUND_CONTROL_ID = 3;
    private static final String COMMAND_SOUND_CONTROL = "command_sound_control";
    private static final String COMMAND_CAPTURE = "command_capture";
    private static final int COMMAND_CAPTURE_ID = 4;
    private static final String COMMAND_RESUME = "command_resume";
    private static final int COMMAND_RESUME_ID = 5;
    private static final int COMMAND_SEEKBAR_CONTROL_ID = 6;
    private static final String COMMAND_SEEKBAR_CONTROL = "command_seekbar_control";
    private static final int COMMAND_INPUT_CODE_ID = 7;
    private static final String COMMAND_INPUT_CODE = "command_input_code";

    @Override
    protected EzvizPlayBackView createViewInstance(ThemedReactContext reactContext) {
        return new EzvizPlayBackView(reactContext);
    }

    /**
     * Registers onPlayerMessage as a direct event, so events the view emits under that name reach
     * the JavaScript prop of the same name.
     */
    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                "onPlayerMessage",
                MapBuilder.of("registrationName", "onPlayerMessage")
        );
    }

    /**
     * Runs each time the playerData prop is set. Every call creates a new player for the given
     * device serial and camera number. It passes that player to the view together with the start
     * time, the encryption flag, and the pre and delay times read from the map.
     */
    @ReactProp(name = "playerData")
    public void playerData(EzvizPlayBackView view, ReadableMap data) {
        Log.i(TAG, "初始化播放参数:" + data);
        String deviceSerial = data.getString("deviceSerial");
        int cameraNo = data.getInt("cameraNo");
        String startTime = data.getString("startTime");
        int delayTime = data.getInt("delayTime");
        int preTime = data.getInt("preTime");
        int isEncrypt = data.getInt("isEncrypt");
        Log.i(TAG, "deviceSerial:" + deviceSerial +
                " ,cameraNo:" + cameraNo +
                " ,startTime:" + startTime +
                " ,delayTime:" + delayTime +
                " ,preTime:" + preTime +
                " ,isEncrypt:" + isEncrypt);
        EZPlayer player = EZOpenSDK.getInstance().createPlayer(deviceSerial, cameraNo);
        view.setEzPlayer(player, cameraNo, deviceSerial, startTime, isEncrypt, preTime, delayTime);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JavaScript resolves command names through this map. For example, calling setSeek sends
        // id 8, which receiveCommand treats as a seek.
        Map<String, Integer> commandsMap = MapBuilder.newHashMap();
        commandsMap.put("play", 1);
        commandsMap.put("stop", 2);
        commandsMap.put("resume", 3);
        commandsMap.put("pause", 4);
        commandsMap.put("getBitrates", 5);
        commandsMap.put("setVideoSound", 6);
        commandsMap.put("getCapture", 7);
        commandsMap.put("setSeek", 8);
        return commandsMap;
    }

    @Override
    public void receiveCommand(EzvizPlayBackView view, int commandType, @Nullable ReadableArray args) {
        // Case values must match the ids returned by getCommandsMap; an id with no case here falls
        // to default and does nothing.
        switch (commandType) {
            case 1:
                Log.i(TAG, "Native层接收到回放开始播放");
                view.startPlayBack(true);
                break;
            case 4:
                Log.i(TAG, "Native层接收到暂停");
                view.pausePlayBack();
                break;
            case 3:
                Log.i(TAG, "Native层接收到恢复播放");
                view.resumePlayBack();
                break;
            case 8:
                Log.i(TAG, "Native层接收到拖动进度条:" + args);
                // Expects args to hold the seek position as an integer at index 0.
                view.changeSeekBarValue(args.getInt(0));
                break;
            case 2:
                Log.i(TAG, "Native层接收到停止");
                view.stopPlayBack();
                break;
            case 7:
                Log.i(TAG, "Native层接收到截图");
                view.remotePlayBackCapture();
                break;
            case 6:
                Log.i(TAG, "Native层接 收到回放声音控制：" + args);
                // Expects args to hold a boolean at index 0, which is passed straight to
                // clickSoundBtn.
                view.clickSoundBtn(args.getBoolean(0));
                break;
            default:
                break;
        }

    }

    @Override
    public void onDropViewInstance(EzvizPlayBackView view) {
        super.onDropViewInstance(view);
        Log.i(TAG, "onDropViewInstance");
        // Stopping here ends playback on a view that React Native has already discarded, after the
        // base class has finished its own cleanup.
        view.stopPlayBack();
    }

    @Override
    public String getName() {
        // JavaScript must use this exact name to look up the native component.
        return "EzvizPlayBackView";
    }
}
