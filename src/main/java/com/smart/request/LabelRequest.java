/*
 * Fetches data for one category string, passed to ServerApi.getByCategory after two empty-string
 * arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class LabelRequest extends BaseRequest {
    private String category = "";

    public LabelRequest(String category) {
        super();
        this.category = category;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.getByCategory("", "", category);
    }
}
