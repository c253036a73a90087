/*
 * Application object that exposes itself through a static getInstance and keeps app-wide state as
 * public fields that other classes read and write, such as the cameras the searches found and
 * whether the app is in the foreground. onCreate sets the singleton first, then builds the
 * preferences helper and the language table, starts tracking activities and starts the push and
 * support SDKs. The camera SDK and JPush start only when initFenrofenCamera or initJPush is
 * called. The React host registers a single package and has developer support turned off.
 */
package com.galrenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.calnoto.UmPushHelper;
import com.fenrofen.camera_utils.FenrofenConstant;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.bean.CameraInfo;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.raltalix.BusinessReactPackage;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import appwidget.AppWidgetActivity;
import cn.jpush.android.api.JPushInterface;
import common.PreferencesUtil;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class MainApplication extends Application implements ReactApplication {
    private static final String TAG = MainApplication.class.getSimpleName();
    private static MainApplication instance;

    public MainActivity mMainActivity;
    public PreferencesUtil preferencesUtil;
    /**
     * The language codes JS passes to UmengPushModule.setLanguage, each with its Locale.
     */
    public JSONObject languageJson = new JSONObject();
    /**
     * True while at least one activity of the app is started.
     */
    public boolean appForeceground = false;
    public boolean hasCancelUpgrade = false;
    public AppWidgetActivity mSingleAppWidgetActivity;
    public AppWidgetActivity mMultipleAppWidgetActivity;
    /**
     * Counts activities between onActivityStarted and onActivityStopped, and can exceed one while
     * a new activity starts before the old one stops.
     */
    private int startedActivities = 0;
    /**
     * The cameras the Fenrofen searches found, by sn: addCamera adds one of these.
     */
    public Map<String, CameraInfo> cameraInfoMap = new HashMap<>();

    /**
     * With developer support off, the JS bundle comes from the app rather than from a development
     * server.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Only this package is registered, so every native module and view JS uses must come
            // through it.
            return Arrays.<ReactPackage>asList(new BusinessReactPackage());
        }
    };

    /**
     * Returns null if called before onCreate has set it.
     */
    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works for everything onCreate starts after it.
        instance = this;
        preferencesUtil = new PreferencesUtil(this);
        // put declares JSONException, which only a null name or a non-finite number raises; these
        // entries have neither, so the catch only logs.
        try {
            languageJson.put("en", Locale.ENGLISH);
            languageJson.put("cn", Locale.SIMPLIFIED_CHINESE);
            languageJson.put("tw", Locale.TRADITIONAL_CHINESE);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                appForeceground = true;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // Recomputed from the counter rather than set to false: A started (1), B started
                // (2), A stopped (1) leaves the app in the foreground.
                appForeceground = startedActivities > 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
        // The push and support keys and URLs come from string resources.
        UmPushHelper.init(getString(R.string.umeng_app_key), getString(R.string.umeng_message_secret));
        Zendesk.INSTANCE.init(this, getString(R.string.zendesk_url), getString(R.string.zendesk_app_id), getString(R.string.zendesk_client_id));
        // Support takes the Zendesk instance, so it must be initialised after Zendesk.
        Support.INSTANCE.init(Zendesk.INSTANCE);
    }

    /**
     * Starts the Fenrofen camera SDK with the app's keys and makes the folder camera media goes in.
     */
    public void initFenrofenCamera() {
        FenrofenSmartSdk.init(this, getString(R.string.fenrofen_app_key), getString(R.string.fenrofen_app_secret), getString(R.string.fenrofen_api_server));
        // mkdirs also makes missing parent folders; its result is not checked, so an existing
        // folder causes no error.
        new File(FenrofenConstant.DOCUMENT_ROOT_PATH).mkdirs();
    }

    /**
     * Starts JPush, which reads its app key from the manifest's JPUSH_APPKEY.
     */
    public void initJPush() {
        JPushInterface.init(this);
    }

    public WifiManager getWifiManager() {
        // Looked up on the application context, so the manager is not tied to any activity's
        // lifetime.
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
