// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which is not served: sign-in with the chat app.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static final int TYPE = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        /** The sign-in code the back end trades for the user's identity. */
        public String code;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
