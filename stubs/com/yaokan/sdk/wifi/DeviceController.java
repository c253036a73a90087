// Stand-in for the IR SDK's controller of a Wi-Fi IR blaster (a device): the blaster keeps every
// command it is sent (getSentCommands) and, while learning, reports the code it picks up
// (receiveLearnCode is the blaster's side: a null code is a key it could not learn).
package com.yaokan.sdk.wifi;

import android.content.Context;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.yaokan.sdk.model.DeviceDataStatus;
import com.yaokan.sdk.model.SendType;
import com.yaokan.sdk.wifi.listener.LearnCodeListener;

import java.util.ArrayList;
import java.util.List;

public class DeviceController {
    private final GizWifiDevice mDevice;
    private final List<String> mSentCommands = new ArrayList<>();
    private LearnCodeListener mLearnCodeListener;
    private boolean mLearning;

    public DeviceController(Context context, GizWifiDevice device) {
        mDevice = device;
    }

    public void sendCMD(String code, SendType sendType) {
        mSentCommands.add(sendType + ":" + code);
    }

    public void sendNightLight() {
        mSentCommands.add("NightLight");
    }

    public List<String> getSentCommands() {
        return mSentCommands;
    }

    public void initLearn(LearnCodeListener listener) {
        mLearnCodeListener = listener;
    }

    public void startLearn() {
        mLearning = true;
    }

    public void learnStop() {
        mLearning = false;
    }

    public boolean isLearning() {
        return mLearning;
    }

    public void receiveLearnCode(String code) {
        if (mLearning && mLearnCodeListener != null) {
            mLearnCodeListener.didReceiveData(code != null ? DeviceDataStatus.DATA_LEARNING_SUCCESS : DeviceDataStatus.DATA_LEARNING_FAILED, code);
        }
    }

    @Override
    public String toString() {
        return "DeviceController{" + mDevice.getMacAddress() + "}";
    }
}
