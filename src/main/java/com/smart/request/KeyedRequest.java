/*
 * Loads one CRM customer company's details by the id given at construction, through
 * ServerApi.getCrmCustomerCompanyDetail.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class KeyedRequest extends BaseRequest {

    private String companyid = "";

    protected BaseContent buildContent() {
        return ServerApi.getCrmCustomerCompanyDetail("", "", companyid);
    }

    public KeyedRequest(String keyword) {
        super();
        this.companyid = keyword;
    }
}
