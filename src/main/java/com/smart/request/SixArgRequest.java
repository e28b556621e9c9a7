/*
 * Saves a document described by six strings given at construction.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class SixArgRequest extends BaseRequest {

    String userId = "", folderId = "", title = "", doctypeId = "", comment = "", type = "";

    /**
     * Constructor order is doc type id, folder id, title, comment, type, user id, and saveDocument
     * receives them in the same order.
     */
    public SixArgRequest(String doctypeId, String folderId, String title,
            String comment, String type, String userId) {
        super();
        this.doctypeId = doctypeId;
        this.folderId = folderId;
        this.title = title;
        this.comment = comment;
        this.type = type;
        this.userId = userId;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.saveDocument(doctypeId, folderId, title, comment, type, userId);
    }
}
