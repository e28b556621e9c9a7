/*
 * Searches by a name keyword, passing it to ServerApi.searchByName after two empty-string
 * arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class NameOnlyRequest extends BaseRequest {

    private String keyword = "";

    protected BaseContent buildContent() {
        return ServerApi.searchByName("", "", keyword);
    }

    public NameOnlyRequest(String keyword) {
        super();
        this.keyword = keyword;
    }
}
