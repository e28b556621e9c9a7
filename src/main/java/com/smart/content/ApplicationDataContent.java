/*
 * Response holder whose data field carries one ShenpiConfigItemContent, null until setData is
 * called.
 */
package com.smart.content;

public class ApplicationDataContent extends BaseContent{

    private ShenpiConfigItemContent data=null;

    public ShenpiConfigItemContent getData() {
        return data;
    }

    public void setData(ShenpiConfigItemContent data) {
        this.data = data;
    }
}
