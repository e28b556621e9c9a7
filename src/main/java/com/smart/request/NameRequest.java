/*
 * Asks the server to generate a flow PDF for the string given at construction, through
 * ServerApi.generateFlowPdf.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class NameRequest extends BaseRequest {

    private String keyword = "";

    protected BaseContent buildContent() {
        return ServerApi.generateFlowPdf("", "", keyword);
    }

    public NameRequest(String key) {
        super();
        this.keyword = key;
    }
}
