/*
 * Carries seven strings from the constructor to ServerApi.submitMultiFields unchanged and in the
 * same order, after two empty-string leading arguments; nothing is validated or encoded here.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class MultiFieldTask extends BaseRequest {

    String token;
    String userId;
    String name;
    String phone;
    String email;
    String address;
    String remark;

    public MultiFieldTask(String token, String userId, String name, String phone,
                           String email, String address, String remark) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.remark = remark;
    }

    @Override
    protected BaseContent buildContent() {
        return ServerApi.submitMultiFields("", "", token, userId, name, phone, email, address, remark);
    }
}
