/*
 * Fetches one page of a customer company's sales opportunities. The page number is sent as a
 * string, so page 2 goes out as "2".
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class NamedPagedRequest extends BaseRequest {
    private String targetId = "";
    private int page = 1;

    public NamedPagedRequest(String targetId, int page) {
        super();
        this.targetId = targetId;
        this.page = page;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.getCustomerComSalesOpportunities("", "", targetId, page + "");
    }
}
