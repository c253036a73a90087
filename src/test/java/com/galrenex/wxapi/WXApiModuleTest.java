/*
 * Plays WeChat's side of the subscribe-message exchange against WXApiModule and WXEntryActivity.
 * setUp starts a fresh app for each test and looks the module up by its JS name. The first test
 * installs the WeChat package and captures the intent subscribeMsg starts. It then answers through
 * WXEntryActivity and reads the resulting JS event. The second test leaves the package out and
 * expects nothing to be sent.
 */
package com.galrenex.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * WXApiModule and WXEntryActivity, with the test playing WeChat: its package on the phone, the
 * request it receives and the answer it sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class WXApiModuleTest {
    private TestApp app;
    private WXApiModule module;
    /**
     * Collects the first argument of each promise resolve. The PromiseImpl instances below pass
     * null for the reject callback.
     */
    private final List<Object> resolved = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestApp.start();
        module = module();
    }

    /** The module the host created, looked up by the name JS uses. */
    private WXApiModule module() {
        return (WXApiModule) app.reactContext.getNativeModule("WXApiModule");
    }

    @Test
    public void subscribeAnswerFromWeChatReachesJs() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package under this name is what makes hasInstallWXApp resolve true and
        // lets subscribeMsg address its intent to it.
        shadowOf(app.activity.getPackageManager()).installPackage(weChat);
        module.hasInstallWXApp(new PromiseImpl(args -> resolved.add(args[0]), null));
        assertEquals(true, resolved.get(0));

        // getNextStartedActivity pops the intent that subscribeMsg started, and its extras carry
        // the request fields read below.
        module.subscribeMsg();
        Intent sent = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("YOUR_SUBSCRIBE_TEMPLATE_ID", sent.getStringExtra("wx_templateID"));

        // The answer echoes the template id and scene from the request. It is serialized into the
        // Bundle with toBundle and delivered by starting WXEntryActivity under the caller
        // package's .wxapi.WXEntryActivity name, as WeChat itself addresses the reply.
        SubscribeMessage.Resp resp = new SubscribeMessage.Resp();
        resp.openId = "o-user-1";
        resp.templateID = sent.getStringExtra("wx_templateID");
        resp.scene = sent.getIntExtra("wx_scene", 0);
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String caller = sent.getStringExtra("wx_callerPackage");
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().setClassName(caller, caller + ".wxapi.WXEntryActivity").putExtras(extras)).setup();

        ReadableMap event = (ReadableMap) app.events("SubscribeWXMessage").get(0).data;
        assertEquals(0, event.getInt("errCode"));
        // A scene of 1000 has to come from the request: the default given to getIntExtra is 0, so
        // it round-trips from what subscribeMsg put in the intent.
        assertEquals(1000, event.getInt("scene"));
        assertEquals("o-user-1", event.getString("openId"));
        assertEquals("YOUR_WECHAT_APP_ID", event.getString("appid"));
        // The key is spelled "templete_id" exactly as the module emits it; JS code reading this
        // event must use the same spelling.
        assertEquals("YOUR_SUBSCRIBE_TEMPLATE_ID", event.getString("templete_id"));
    }

    @Test
    public void withoutWeChatNothingIsSent() {
        module.hasInstallWXApp(new PromiseImpl(args -> resolved.add(args[0]), null));
        assertEquals(false, resolved.get(0));

        // With no WeChat package installed, subscribeMsg must start nothing, so the queue of
        // started activities stays empty and getNextStartedActivity returns null.
        module.subscribeMsg();
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedActivity());
    }
}
