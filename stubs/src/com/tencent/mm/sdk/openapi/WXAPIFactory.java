// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which is not served. The chat app is never installed on this host, so
// the link reports it unavailable: registering, sign-in, sharing and payment requests are not
// taken (false), and no answer ever arrives, so nothing is ever signed in or paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
