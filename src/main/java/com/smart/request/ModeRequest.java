/*
 * Runs one of several keyword-in-category calls, chosen by the integer mode set at construction.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ModeRequest extends BaseRequest {
    private int mode = 0;
    private String keyword = "";
    private String category = "";

    public ModeRequest(int inMode, String key, String type) {
        super();
        this.mode = inMode;
        this.keyword = key;
        this.category = type;
    }

    /**
     * Modes 0, 1 and 2 call search, filter and query. Mode 3 lists the category and ignores the
     * keyword. Mode 4 makes the same query call as mode 2. Any other mode returns null without a
     * server call.
     */
    @Override
    protected BaseContent buildContent() {
        if (mode == 0) {
            return ServerApi.searchByKeywordInCategory("", "", keyword, category);
        } else if (mode == 1) {
            return ServerApi.filterByKeywordInCategory("", "", keyword, category);
        } else if (mode == 2) {
            return ServerApi.queryByKeywordInCategory("", "", keyword, category);
        } else if (mode == 3) {
            return ServerApi.listByCategory("", "", category);
        } else if (mode == 4) {
            return ServerApi.queryByKeywordInCategory("", "", keyword, category);
        }
        return null;
    }
}
