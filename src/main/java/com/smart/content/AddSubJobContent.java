/*
 * Wraps a single JobDetailResultContent.SubJobContent as data. getData returns null until setData
 * has been called.
 */
package com.smart.content;

public class AddSubJobContent extends BaseContent {

    private JobDetailResultContent.SubJobContent data;

    public JobDetailResultContent.SubJobContent getData() {
        return data;
    }

    public void setData(JobDetailResultContent.SubJobContent data) {
        this.data = data;
    }
}
