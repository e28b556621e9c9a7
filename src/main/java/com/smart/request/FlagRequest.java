/*
 * Sets an assigner on the server, passing the value and the boolean flag from the constructor to
 * ServerApi.setAssigner after two empty-string arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class FlagRequest extends BaseRequest {

    private String assigner = "";
    private boolean newAssigner = false;

    protected BaseContent buildContent() {
        return ServerApi.setAssigner("", "", assigner, newAssigner);
    }

    public FlagRequest(String value, boolean newValue) {
        super();
        this.assigner = value;
        this.newAssigner = newValue;
    }
}
