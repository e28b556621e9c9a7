/*
 * Loads contacts for an integer id, searching by keyword only when a keyword is given.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class TypedIdRequest extends BaseRequest {
    private String keyword = "";
    private int contactId = 0;

    public TypedIdRequest(String key, int id) {
        super();
        this.keyword = key;
        this.contactId = id;
    }

    @Override
    protected BaseContent buildContent() {
        // An empty keyword lists all contacts for the id through getContactList; any other keyword
        // searches through searchContactList.
        if (this.keyword.equals("")) {
            return ServerApi.getContactList("", "", contactId);
        }
        return ServerApi.searchContactList("", "", keyword, contactId);
    }
}
