/*
 * Wraps one WorkRecordListContent.WorkRecordItemContent as response data. It starts null, and
 * getData returns it without substitution.
 */
package com.smart.content;

/**
 *         工作记录对象详情返回
 */
public class WorkRecordDetailContent extends BaseContent {

    private WorkRecordListContent.WorkRecordItemContent data = null;

    public WorkRecordListContent.WorkRecordItemContent getData() {
        return data;
    }

    public void setData(WorkRecordListContent.WorkRecordItemContent data) {
        this.data = data;
    }

}
