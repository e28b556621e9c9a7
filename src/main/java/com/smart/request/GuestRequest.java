/*
 * Fetches the guest list through ServerApi.getGuestList, passing empty strings for both arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class GuestRequest extends BaseRequest {

    protected BaseContent buildContent() {
        return ServerApi.getGuestList("", "");
    }
}
