/*
 * Saves a record from three strings given at construction.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class TripleRequest extends BaseRequest {

    private String pageIndex = "";
    private String pageSize = "";
    private String keyword = "";

    /**
     * The arguments are stored as pageIndex, pageSize and keyword in that order and are passed to
     * saveRecord in the same order.
     */
    public TripleRequest(String param, String in, String size) {
        super();
        this.pageIndex = param;
        this.pageSize = in;
        this.keyword = size;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.saveRecord("", "", pageIndex, pageSize, keyword);
    }
}
