/*
 * Looks up data by the code given at construction, passing it to ServerApi.getByCode after two
 * empty-string arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class CodeRequest extends BaseRequest {

    private String code = "";

    protected BaseContent buildContent() {
        return ServerApi.getByCode("", "", code);
    }

    public CodeRequest(String code) {
        super();
        this.code = code;
    }
}
