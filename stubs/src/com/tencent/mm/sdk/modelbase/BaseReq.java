// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which is not served: a request to the chat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    /** The kind of request: 1 sign-in, 2 share, 5 payment. */
    public abstract int getType();
}
