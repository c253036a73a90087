/*
 * Forwards JavaScript calls, each keyed by a camera's did, to the IpCamManager singleton, and
 * turns the library's callbacks back into device events named after each callback, plus
 * onDownloading and onDownloadEnd for downloads. The constructor registers this module as the
 * manager's IpCamInterFace, so connect, command, video and LAN search reports all arrive here.
 * Camera and record view containers are added by their view managers and get every connect report
 * before it goes to JS, so a container can start reading video as soon as its own camera connects.
 * Recordings and downloads are written to files named by newFile under the app's external files
 * directory.
 */
package com.raltazo.ihomecare;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.intface.DownloadRecodeInterface;
import com.raltazo.ihomecare.control.CameraPairController;
import com.raltazo.ihomecare.view.CameraViewContainer;
import com.raltazo.ihomecare.view.RecordViewContainer;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands JS's calls for a camera (did) to the P2P library, and the library's reports to JS as
 * device events of the IpCamInterFace names. Holds the camera and record views the view managers
 * make, and hands them the connect reports, so each starts its video once its camera is connected.
 */
public class CustomCameraModule extends ReactContextBaseJavaModule implements IpCamInterFace {
    // Views come and go on the UI thread while connect reports walk them on the library's threads.
    private final CopyOnWriteArrayList<CameraViewContainer> views = new CopyOnWriteArrayList<>();

    public CustomCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Both calls go to the process-wide singleton, so they set up the library for every
        // camera, not for one did.
        IpCamManager.getInstance().setContext(reactContext);
        IpCamManager.getInstance().setIpCamInterFace(this);
    }

    @Override
    public String getName() {
        // JS finds this module in NativeModules under this name, so changing it breaks the JS
        // side.
        return "CustomCameraModule";
    }

    public void setCameraView(CameraViewContainer cameraView) {
        // Nothing checks for duplicates, so a view added twice gets each connect report twice.
        views.add(cameraView);
    }

    public void setRecordView(RecordViewContainer recordView) {
        // A RecordViewContainer is a CameraViewContainer, so it shares the same list and gets the
        // same connect reports.
        views.add(recordView);
    }

    /** The view's manager dropped it. */
    public void removeView(CameraViewContainer view) {
        // Removes only the first matching entry, and does nothing if the view is absent.
        views.remove(view);
    }

    @ReactMethod
    public void listen(String did, boolean isStart) {
        IpCamManager.getInstance().listen(did, isStart);
    }

    @ReactMethod
    public void speak(String did, boolean isStart) {
        IpCamManager.getInstance().speak(did, isStart);
    }

    /** Records the live video to a new file under the app's storage and answers its path. */
    @ReactMethod
    public void startRecode(String did, int width, int height, Promise promise) {
        // The promise resolves right after startRecode returns, so JS gets a path such as
        // did_<millis>.mp4 before any data is written.
        String path = newFile(did);
        IpCamManager.getInstance().startRecode(did, true, path, width, height);
        promise.resolve(path);
    }

    @ReactMethod
    public void stopRecode(String did) {
        IpCamManager.getInstance().startRecode(did, false, null, 0, 0);
    }

    @ReactMethod
    public void controlPTZ(String did, int ctrlType) {
        IpCamManager.getInstance().controlPTZ(did, ctrlType);
    }

    @ReactMethod
    public void getDevInfo(String did, Promise promise) {
        DeviceInfo info = IpCamManager.getInstance().getDevInfo(did);
        // The promise has to be settled on every path, or JS's await never finishes; a null info
        // rejects it with code getDevInfo.
        if (info == null) {
            promise.reject("getDevInfo", "no camera " + did);
            return;
        }
        WritableMap map = Arguments.createMap();
        // Only the two version numbers are copied out to JS.
        map.putInt("apiVersion", info.apiVersion);
        map.putInt("firmVersion", info.firmVersion);
        promise.resolve(map);
    }

    @ReactMethod
    public void setCamDevInfo(String did, String nick, int nightMode, int floodLight, int flip, int ledLight, int rollBack) {
        IpCamManager.getInstance().setCamDevInfo(did, nick, nightMode, floodLight, flip, ledLight, rollBack);
    }

    @ReactMethod
    public void setCamFpsBps(String did, int modelFps, int lightMode, int volume, int resolution, int zoom) {
        IpCamManager.getInstance().setCamFpsBps(did, modelFps, lightMode, volume, resolution, zoom);
    }

    @ReactMethod
    public void disConnect(String did) {
        IpCamManager.getInstance().disConnect(did);
    }

    @ReactMethod
    public void lanSerch() {
        IpCamManager.getInstance().lanSerch();
    }

    /** The camera's answer comes as onCmdIn. */
    @ReactMethod
    public void senEventListREQ(String did) {
        // JS has to decode retCmdData from Base64 to read the list.
        IpCamManager.getInstance().senEventListREQ(did);
    }

    /** Downloads the recording the camera sends to a new file under the app's storage. */
    @ReactMethod
    public void startDownLoad(String did, boolean isStart) {
        // Each call installs a new listener for this did before the download starts, and every
        // event carries the did so JS can tell downloads apart.
        IpCamManager.getInstance().setDownloadRecodeInterface(did, new DownloadRecodeInterface() {
            @Override
            public void onDownloading(int size) {
                WritableMap map = Arguments.createMap();
                map.putString("did", did);
                map.putInt("size", size);
                emit("onDownloading", map);
            }

            @Override
            public void onDownloadEnd(int status, String path) {
                WritableMap map = Arguments.createMap();
                map.putString("did", did);
                map.putInt("status", status);
                map.putString("path", path);
                emit("onDownloadEnd", map);
            }
        });
        // A new file name is made on every call, including when isStart is false.
        IpCamManager.getInstance().startDownLoad(did, isStart, newFile(did));
    }

    /** Sound-wave pairing: answers the did of the camera that joined the Wi-Fi. */
    @ReactMethod
    public void voiceSearch(String ssid, String password, Promise promise) {
        // The promise is settled by whichever of didReceiveDid or didFailed the controller calls.
        CameraPairController.getInstance().voiceSearch(ssid, password, getReactApplicationContext(), new CameraPairController.CallBack() {
            @Override
            public void didReceiveDid(String did) {
                promise.resolve(did);
            }

            @Override
            public void didFailed() {
                promise.reject("voiceSearch", "no camera answered");
            }
        });
    }

    @ReactMethod
    public void voiceSearchStop() {
        CameraPairController.getInstance().voiceSearchStop();
    }

    private String newFile(String did) {
        // The millisecond stamp keeps two files for one did apart unless both are made in the same
        // millisecond.
        return new File(getReactApplicationContext().getExternalFilesDir(null), did + "_" + System.currentTimeMillis() + ".mp4").getPath();
    }

    private void emit(String name, Object data) {
        // JS receives the event through a listener registered under the same name, with data as a
        // map or an array.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, data);
    }

    /** A report as JS reads it; a camera's answer (ret_Cmd) has its body in Base64. */
    private void report(String name, P2p_Action_Response response) {
        // ret_Cmd and an Integer data are optional, so JS must check for retCmdType, retCmdData
        // and bytes before reading them; NO_WRAP keeps the Base64 on one line, so body bytes 01 02
        // 03 become "AQID".
        WritableMap map = Arguments.createMap();
        map.putInt("action", response.action_Type);
        map.putString("did", response.did);
        map.putInt("status", response.status);
        map.putInt("cmdtype", response.cmdtype);
        map.putBoolean("result", response.result);
        if (response.ret_Cmd != null) {
            map.putInt("retCmdType", response.ret_Cmd.cmdtype);
            map.putString("retCmdData", Base64.encodeToString(response.ret_Cmd.data, Base64.NO_WRAP));
        }
        if (response.data instanceof Integer) {
            // Data of any other type, or null, is left out of the map.
            map.putInt("bytes", (Integer) response.data);
        }
        emit(name, map);
    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        // Views hear of the connect before JS does, and the copy-on-write list lets this loop run
        // on the library's thread while views are added or removed.
        for (CameraViewContainer view : views) {
            view.onConnect(response);
        }
        report("onConnect", response);
    }

    @Override
    public void onLanSearch(ArrayList list) {
        WritableArray found = Arguments.createArray();
        // The list is raw, so each item is cast, and an item of any other type throws
        // ClassCastException; trim strips the trailing NUL padding of the fixed-size fields, since
        // it removes every char at or below a space.
        for (Object item : list) {
            st_LanSearchInfo info = (st_LanSearchInfo) item;
            WritableMap map = Arguments.createMap();
            map.putString("did", new String(info.UID).trim());
            map.putString("ip", new String(info.IP).trim());
            map.putInt("port", info.port);
            found.pushMap(map);
        }
        // The whole result goes out as one array event, which is empty if nothing was found.
        emit("onLanSearch", found);
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {
        report("onCmdOut", response);
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        report("onCmdIn", response);
    }

    @Override
    public void onVideo(P2p_Action_Response response) {
        // Video reports go only to JS; the views take their frames straight from the library
        // through CameraView, not through here.
        report("onVideo", response);
    }
}
