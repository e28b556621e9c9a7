/*
 * Wraps one WorkPlanContent as a response's data, null until setData is called.
 */
package com.smart.content;

/**
 * 工作计划 对象封装类
 */
public class WorkPlanDataContent extends BaseContent {

    private WorkPlanContent data;

    public WorkPlanContent getData() {
        return data;
    }
    public void setData(WorkPlanContent data) {
        this.data = data;
    }

}
