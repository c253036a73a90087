// Stand-in for the WeChat OpenSDK's answer handler: the entry activity gets WeChat's answers here.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
