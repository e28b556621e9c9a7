/*
 * Searches objects by a keyword and an object string, one page at a time.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class SortedPagedRequest extends BaseRequest {

    private int pageSize = 10;
    private int pageIndex = 1;
    private String keyword = "";
    private String object = "";

    /**
     * The constructor takes the size before the page, while searchObjectList receives the page
     * index before the page size.
     */
    public SortedPagedRequest(String param, String in, int size, int page) {
        super();
        this.keyword = param;
        this.object = in;
        this.pageSize = size;
        this.pageIndex = page;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.searchObjectList(keyword, object, pageIndex, pageSize);
    }
}
