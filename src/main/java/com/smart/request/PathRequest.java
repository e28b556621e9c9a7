/*
 * Fetches detail for the reference id given at construction, calling ServerApi.getDetailByRefId
 * with no other arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class PathRequest extends BaseRequest {

    private String refid = "";

    protected BaseContent buildContent() {
        return ServerApi.getDetailByRefId(refid);
    }

    public PathRequest(String refid) {
        super();
        this.refid = refid;
    }
}
