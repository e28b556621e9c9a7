package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class EmptyArgsRequest extends BaseRequest {

    @Override
    protected BaseContent buildContent() {
        return ServerApi.getAllCrmCompanies("", "");
    }
}
