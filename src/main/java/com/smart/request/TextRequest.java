/*
 * Fetches text for the reference id given at construction, through ServerApi.getTextByRefId with
 * no other arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class TextRequest extends BaseRequest {

    private String refid = "";

    protected BaseContent buildContent() {
        return ServerApi.getTextByRefId(refid);
    }

    public TextRequest(String refid) {
        super();
        this.refid = refid;
    }
}
