/*
 * Requests the application config only when the inherited profile field is set; otherwise
 * buildContent returns null and makes no server call.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ConditionalRequest extends BaseRequest {

    @Override
    protected BaseContent buildContent() {
        if (profile != null) {
            return ServerApi.getApplicationConfig("", "");
        }

        return null;
    }
}
