/*
 * Uploads ChatDataManager's bot action list as JSON, filtered through
 * CommonUtils.NonEmptyValueFilter, with the recent scheme and the strings "starApp_config" and
 * "1".
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.smart.base.CommonUtils;
import com.smart.content.BaseContent;
import com.smart.content.StarAppListContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

public class StarAppSyncRequest extends BaseRequest {

    private BaseContent result = null;

    @Override
    protected BaseContent buildContent() {
        StarAppListContent.StarAppContent localContent = new StarAppListContent.StarAppContent();
        localContent.setData(ChatDataManager.getInstance().getBotActionList());
        result = ServerApi.uploadConfig(JSON.toJSONString(localContent, new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]), ChatDataManager.getInstance().getRecentScheme(), "starApp_config", "1");

        // The server reply is kept only in the private result field, and buildContent returns
        // null, so the reply is not handed back as this request's content.
        return null;
    }
}
