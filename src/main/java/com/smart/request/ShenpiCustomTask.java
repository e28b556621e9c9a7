/*
 * Builds a submission from a list of ShenpiCustomItemContent and two id lists. The items are
 * serialized to JSON through CommonUtils.NonEmptyValueFilter, the id lists are serialized plainly,
 * and everything is sent with the title and content text to ServerApi.submitShenpiCustom.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils;
import com.smart.content.BaseContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ShenpiCustomTask extends BaseRequest {

    private String title = "";
    /**
     * Holds the constructor's content argument, kept apart from the local JSON string named
     * content in buildContent.
     */
    private String content3 = "";
    private ArrayList<ShenpiCustomItemContent> items;
    private ArrayList<String> selectedIds;
    private ArrayList<String> extraIds;

    public ShenpiCustomTask(String title, String content, ArrayList<ShenpiCustomItemContent> items,
                            ArrayList<String> selectedIds, ArrayList<String> extraIds) {
        this.title = title;
        this.content3 = content;
        this.items = items;
        this.selectedIds = selectedIds;
        this.extraIds = extraIds;
    }

    @Override
    protected BaseContent buildContent() {
        // The filter applies only to the items; both id lists below are serialized without it.
        String content = JSON.toJSONString(items, new CommonUtils.NonEmptyValueFilter());
        String selectedIds_string = JSON.toJSONString(selectedIds);
        String extraIds_string = JSON.toJSONString(extraIds);
        return ServerApi.submitShenpiCustom("", "", content, selectedIds_string, extraIds_string, title, content3);
    }
}
