/*
 * Searches by a keyword together with an integer contact id, both given to the constructor and
 * passed to ServerApi.searchByKeywordAndId.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class IntKeyRequest extends BaseRequest {

    private String keyword = "";
    private int contactId = 0;

    protected BaseContent buildContent() {
        return ServerApi.searchByKeywordAndId("", "", keyword, contactId);
    }

    public IntKeyRequest(String key, int id) {
        super();
        this.keyword = key;
        this.contactId = id;
    }
}
