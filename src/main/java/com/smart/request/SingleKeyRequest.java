/*
 * Fetches data matching a keyword, passed to ServerApi.getByKeyword after two empty-string
 * arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class SingleKeyRequest extends BaseRequest {

    private String keyword = "";

    protected BaseContent buildContent() {
        return ServerApi.getByKeyword("", "", keyword);
    }

    public SingleKeyRequest(String keyword) {
        super();
        this.keyword = keyword;
    }
}
