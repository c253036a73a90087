// Stand-in for the WeChat OpenSDK's answer: what WeChat sends back to the app's entry activity.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public int errCode;
    public String openId;

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_errCode", errCode);
        bundle.putString("wx_openId", openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_errCode");
        openId = bundle.getString("wx_openId");
    }
}
