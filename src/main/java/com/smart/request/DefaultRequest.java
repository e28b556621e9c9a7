package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class DefaultRequest extends BaseRequest {

    @Override
    protected BaseContent buildContent() {
        return ServerApi.listOwnCustomers("", "");
    }
}
