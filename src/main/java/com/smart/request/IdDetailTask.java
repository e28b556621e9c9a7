/*
 * Requests detail for one id through ServerApi.requestDetailById, passing empty strings as the
 * first two arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class IdDetailTask extends BaseRequest {

    private String id = "";

    public IdDetailTask(String id) {
        this.id = id;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.requestDetailById("", "", id);
    }

}
