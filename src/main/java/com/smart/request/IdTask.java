/*
 * Sends one id to ServerApi.requestById, passing empty strings as the first two arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class IdTask extends BaseRequest {

    private String id = "";

    public IdTask(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.requestById("", "", id);
    }

}
