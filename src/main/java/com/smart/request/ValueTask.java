/*
 * Passes a single string value to ServerApi.requestByValue as the whole request.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ValueTask extends BaseRequest {

    private String value;

    public ValueTask(String value) {
        this.value = value;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.requestByValue(value);
    }
}
