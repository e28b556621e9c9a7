/*
 * Loads customer detail for the id given at construction, calling ServerApi.getCustomerDetail
 * after two empty-string arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class IdRequest extends BaseRequest {

    private String id = "";

    protected BaseContent buildContent() {
        return ServerApi.getCustomerDetail("", "", id);
    }

    public IdRequest(String keyword) {
        super();
        this.id = keyword;
    }
}
