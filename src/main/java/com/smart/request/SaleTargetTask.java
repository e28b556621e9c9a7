/*
 * Serializes the given SaleTargetContent to JSON with fastjson and saves it with the code through
 * ServerApi.saveSaleTarget.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.content.BaseContent;
import com.smart.content.SaleTargetContent;
import com.smart.net.ServerApi;

public class SaleTargetTask extends BaseRequest {

    private String code = "";
    private SaleTargetContent saleTarget = null;

    public SaleTargetTask(String code, SaleTargetContent saleTarget) {
        this.code = code;
        this.saleTarget = saleTarget;
    }

    @Override
    protected BaseContent buildContent() {
        // The object is held by reference and serialized only here, so changes made to it before
        // the request runs are sent.
        String jsonStr = JSON.toJSONString(saleTarget);
        return ServerApi.saveSaleTarget("", "", jsonStr, code);
    }
}
