// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which is not served: text to share.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
