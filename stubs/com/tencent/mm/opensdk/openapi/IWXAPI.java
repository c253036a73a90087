// Stand-in for the WeChat OpenSDK (another app on the phone): WeChat counts as installed when its
// package is; a request goes to it as an intent, and its answers come back to the app's
// <package>.wxapi.WXEntryActivity as intent extras that handleIntent reads.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;

public class IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private final Context mContext;
    private final String mAppId;

    IWXAPI(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public boolean isWXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            return false;
        }
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        bundle.putString("wx_appId", mAppId);
        bundle.putString("wx_callerPackage", mContext.getPackageName());
        mContext.startActivity(new Intent(Intent.ACTION_VIEW).setPackage(WECHAT_PACKAGE).putExtras(bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent.getExtras();
        if (extras == null || !SubscribeMessage.TYPE.equals(extras.getString("wx_type"))) {
            return false;
        }
        handler.onResp(new SubscribeMessage.Resp(extras));
        return true;
    }
}
