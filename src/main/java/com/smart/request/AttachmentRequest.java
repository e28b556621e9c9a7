/*
 * Fetches one page of the sales opportunity list filtered by a SortOptionContent, sending empty
 * strings for the first two arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.content.SortOptionContent;
import com.smart.net.ServerApi;

public class AttachmentRequest extends BaseRequest {
    public static final int MODE_LIST = 1;
    public static final int MODE_DETAIL = 2;
    public static final int MODE_SEARCH = 3;

    private SortOptionContent config = null;
    private int page = 1;
    private int pageSize = 10;

    /**
     * The second argument is the page size and the third the page number, so (query, 20, 3) asks
     * for page 3 of 20 items.
     */
    public AttachmentRequest(SortOptionContent query, int size, int target) {
        super();
        this.config = query;
        this.pageSize = size;
        this.page = target;
    }

    @Override
    protected BaseContent buildContent() {
        // The numbers are sent as strings, so a size of 20 and page 3 go out as "20" and "3".
        return ServerApi.getSalesOpportunityAllList("", "", pageSize + "", page + "", config);
    }
}
