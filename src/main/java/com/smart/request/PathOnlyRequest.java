/*
 * Confirms a read on the server for the path given at construction, through ServerApi.confirmRead.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class PathOnlyRequest extends BaseRequest {

    String path = "";

    public PathOnlyRequest(String path) {
        super();
        this.path = path;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.confirmRead(path);
    }
}
