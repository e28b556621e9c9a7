/*
 * Requests one page of app reference data matching a keyword, an id and an object-types string.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class IndexedQueryRequest extends BaseRequest {
    private int page = 1;
    private int size = 10;
    private String value = "";
    private String id = "";
    private String objectTypes = "";

    /**
     * Argument order is keyword, id, object types, page number, then page size; for example, index
     * 2 with size 10 asks for the second page of ten.
     */
    public IndexedQueryRequest(String inKeyword, String inId, String inObjectTypes, int index, int inSize) {
        super();
        this.value = inKeyword;
        this.id = inId;
        this.objectTypes = inObjectTypes;
        this.page = index;
        this.size = inSize;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.getAppRefDataList(this.value, this.id, this.objectTypes, this.page, this.size);
    }
}
