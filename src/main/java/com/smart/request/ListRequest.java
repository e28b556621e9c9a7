/*
 * Fetches list data through ServerApi.fetchListData, which takes no arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ListRequest extends BaseRequest {

    protected BaseContent buildContent() {
        return ServerApi.fetchListData();
    }
}
