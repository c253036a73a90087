// Stand-in for Umeng push (a cloud service): PushAgent keeps the handlers, settings and aliases it
// is given. register answers with a device token made from the app key and the phone's id; the
// aliases answer for the alias given. Messages reach the app through getMessageHandler() and
// getNotificationClickHandler(), as the push channel hands them over.
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;

import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    static final String CHANNEL_ID = "umeng_push";
    private static PushAgent sInstance;
    private final Context mContext;
    private final Map<String, String> mAliases = new HashMap<>();
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler mClickHandler = new UmengNotificationClickHandler();
    private String mChannelName = "push";
    private int mDisplayNotificationNumber;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        // One agent per application: a new application (a new process) gets a new agent.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    public void setDisplayNotificationNumber(int number) {
        mDisplayNotificationNumber = number;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return mClickHandler;
    }

    public void setNotificationChannelName(String name) {
        mChannelName = name;
    }

    public String getNotificationChannelName() {
        return mChannelName;
    }

    public void register(IUmengRegisterCallback callback) {
        String appKey = UMConfigure.getAppKey();
        if (appKey == null || appKey.isEmpty()) {
            callback.onFailure("-1", "UMConfigure.init has not been called");
            return;
        }
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        callback.onSuccess(UUID.nameUUIDFromBytes((appKey + androidId).getBytes()).toString().replace("-", ""));
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        if (alias == null || alias.isEmpty()) {
            callBack.onMessage(false, "alias is empty");
            return;
        }
        mAliases.put(type, alias);
        callBack.onMessage(true, "alias " + alias + " set for " + type);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        if (alias == null || !alias.equals(mAliases.get(type))) {
            callBack.onMessage(false, "alias " + alias + " is not set for " + type);
            return;
        }
        mAliases.remove(type);
        callBack.onMessage(true, "alias " + alias + " deleted for " + type);
    }

    public String getAlias(String type) {
        return mAliases.get(type);
    }
}
