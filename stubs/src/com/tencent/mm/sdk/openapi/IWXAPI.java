// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which is not served: the link to the chat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** True when the chat app took the app id. */
    boolean registerApp(String appId);

    /** True when the request was handed to the chat app. */
    boolean sendReq(BaseReq req);

    /** True when the intent carried a request or an answer, which then went to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
