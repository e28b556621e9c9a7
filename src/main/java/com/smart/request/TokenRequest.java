/*
 * Counts all viewable work records for the string given at construction, through
 * ServerApi.getAllCanViewWorkRecordsCount.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class TokenRequest extends BaseRequest {

    private String token = "";

    protected BaseContent buildContent() {
        return ServerApi.getAllCanViewWorkRecordsCount("", "", token);
    }

    public TokenRequest(String token) {
        super();
        this.token = token;
    }
}
