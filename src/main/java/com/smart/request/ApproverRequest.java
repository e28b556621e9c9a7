/*
 * Sends a list of approver items for one reference id to the server: the list is serialized to
 * JSON through CommonUtils.NonEmptyValueFilter and passed with the id to ServerApi.saveApprovers.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.smart.base.CommonUtils;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ApproverRequest extends BaseRequest {

    private String refid = "";
    ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> array = new ArrayList<>();

    /**
     * The list is serialized when the content is built, not when the request is constructed, so
     * changes made to the same list in between are sent.
     */
    protected BaseContent buildContent() {
        return ServerApi.saveApprovers(refid, JSON.toJSONString(array,
                new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]));
    }

    public ApproverRequest(String refid, ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> array) {
        super();
        this.refid = refid;
        this.array = array;
    }
}
