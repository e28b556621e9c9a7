/*
 * Fetches one page of sales opportunities for an owner id, by customer id in mode 1 or by target
 * id in mode 2.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class TypedRequest extends BaseRequest {

    private int mode = 0;
    private String ownerId = "";
    private int page = 1;

    public TypedRequest(String customerId, int mode, int page) {
        super();
        this.ownerId = customerId;
        this.page = page;
        this.mode = mode;
    }

    @Override
    protected BaseContent buildContent() {
        // Any other mode returns null without a server call. The page number is sent as a string,
        // so 3 goes out as "3".
        if (mode == 1) {
            return ServerApi.getSalesOpportunitiesByCustomerId("", "", ownerId, page + "");
        } else if (mode == 2){
            return ServerApi.getSalesOpportunitiesByTargetId("", "", ownerId, page + "");
        }
        return null;
    }
}
