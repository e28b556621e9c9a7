package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class CountRequest extends BaseRequest {
    protected BaseContent buildContent() {
        return ServerApi.getCount();
    }
}
