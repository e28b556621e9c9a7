/*
 * Sends one string value and a boolean flag to ServerApi.requestWithFlag, with empty strings as
 * its first two arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class FlagTask extends BaseRequest {

    private String value = "";
    private boolean flag = true;

    public FlagTask(String value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.requestWithFlag("", "", value, flag);
    }


}
