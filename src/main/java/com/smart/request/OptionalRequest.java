/*
 * Saves a record in one of two forms, chosen by which constructor was used.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class OptionalRequest extends BaseRequest {
    private boolean isSingleKey = false;
    private String keyword = "";
    private String title = "";
    private String content = "";

    /**
     * Keyword-only form: buildContent calls saveRecordByKeyword with just this keyword.
     */
    public OptionalRequest(String key) {
        super();
        this.keyword = key;
        this.isSingleKey = true;
    }

    /**
     * Titled form: buildContent sends title, content and keyword to saveTitledRecord, in that
     * order.
     */
    public OptionalRequest(String title, String content, String key) {
        super();
        this.keyword = key;
        this.title = title;
        this.content = content;
        this.isSingleKey = false;
    }

    @Override
    protected BaseContent buildContent() {
        if (isSingleKey) {
            return ServerApi.saveRecordByKeyword("", "", keyword);
        } else {
            return ServerApi.saveTitledRecord("", "", title, content, keyword);
        }
    }
}
