/*
 * Searches a keyword list one page at a time.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class RangeRequest extends BaseRequest {
    private int pageSize = 10;
    private int pageIndex = 1;
    private String keyword = "";

    /**
     * The constructor takes the page size before the page index, but searchKeywordList receives
     * the index first.
     */
    public RangeRequest(String param, int size, int page) {
        super();
        this.keyword = param;
        this.pageSize = size;
        this.pageIndex = page;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.searchKeywordList(keyword, pageIndex, pageSize);
    }
}
