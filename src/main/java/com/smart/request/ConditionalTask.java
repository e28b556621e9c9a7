/*
 * Requests the AI app map list only when the inherited profile field is set; otherwise
 * buildContent returns null without a server call.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ConditionalTask extends BaseRequest {

    public ConditionalTask() {

    }

    @Override
    protected BaseContent buildContent() {
        return profile != null ? ServerApi.getAiAppMapList() : null;
    }
}
