/*
 * Marks messages as read by sending their ids as one pipe-separated string.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class JoinListRequest extends BaseRequest {

    private ArrayList<String> items;

    public JoinListRequest(ArrayList<String> ids) {
        super();
        this.items = ids;
    }

    /**
     * Puts "|" between items but not after the last one, so ["a","b","c"] becomes "a|b|c" and a
     * single item is sent as it is.
     */
    private String joinItems() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); ++i) {
            builder.append(items.get(i));
            if (i != items.size() - 1) {
                builder.append("|");
            }
        }

        return builder.toString();
    }

    @Override
    protected BaseContent buildContent() {
        // A null or empty list makes no server call, and buildContent returns null.
        if (items == null || items.isEmpty()) {
            return null;
        }

        String joinedIds = joinItems();

        return ServerApi.markMessagesRead("", "", joinedIds);
    }
}
