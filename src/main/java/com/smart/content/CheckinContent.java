/*
 * Response holder whose data is one CheckinItemContent from CheckinListContent, null until set.
 */
package com.smart.content;

import com.smart.content.CheckinListContent.CheckinItemContent;

public class CheckinContent extends  BaseContent{
    private CheckinItemContent data =null;

    public CheckinItemContent getData() {
        return data;
    }

    public void setData(CheckinItemContent data) {
        this.data = data;
    }
}
