/*
 * Creates a WeChat API object on each launch to dispatch the launching intent to onResp, then
 * finishes, so the activity never stays on screen.
 */
package com.galrenex.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands its answers to this activity; a subscribe answer goes on to JS.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SubscribeMessage.Resp) {
            SubscribeMessage.Resp subscribeResp = (SubscribeMessage.Resp) resp;
            // JS receives the open id, error code, template id, app id and scene in that order;
            // other response kinds are dropped.
            WXApiModule.sendEventToJs(subscribeResp.openId, subscribeResp.errCode, subscribeResp.templateID, APP_ID, subscribeResp.scene);
        }
    }
}
