// Stand-in for the WeChat OpenSDK's one-time subscribe message: the request the app sends and the
// answer WeChat gives, each carried in an intent's extras.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SubscribeMessage {
    public static final String TYPE = "subscribe_message";

    public static class Req extends BaseReq {
        public int scene;
        public String templateID;
        public String reserved;

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putString("wx_type", TYPE);
            bundle.putInt("wx_scene", scene);
            bundle.putString("wx_templateID", templateID);
            bundle.putString("wx_reserved", reserved);
        }
    }

    /**
     * Unlike the OpenSDK answer, this stub has no action field, so whether the user confirmed or
     * cancelled the subscription is not carried in the bundle.
     */
    public static class Resp extends BaseResp {
        public int scene;
        public String templateID;
        public String reserved;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_type", TYPE);
            bundle.putInt("wx_scene", scene);
            bundle.putString("wx_templateID", templateID);
            bundle.putString("wx_reserved", reserved);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scene = bundle.getInt("wx_scene");
            templateID = bundle.getString("wx_templateID");
            reserved = bundle.getString("wx_reserved");
        }
    }
}
