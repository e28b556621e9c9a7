package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Custom flow apps: a user starts a record of the company's app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CustomFlowJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void startARecord() throws Exception {
        String company = SignedIn.as(server, "13900000051", "Flow Co");
        String manager = server.store.find("users", "account", "13900000051").getString("id");
        // The company's app, as its designer keeps it: the initiator's block with one text field, then the approver's.
        JSONObject config = JSON.parseObject("{\"config\":{\"iflow_list\":[{\"app_id\":\"purchase\",\"name\":\"Purchase\","
                + "\"excel_app\":{\"app_id\":\"purchase\",\"user_list\":[{\"excel_key\":\"b1\",\"excel_user_type\":\"1\","
                + "\"excel_user_ids\":[],\"excel_content_list\":[{\"key\":\"what\",\"name\":\"What\",\"value\":{\"type\":\"1\"}}]},"
                + "{\"excel_key\":\"b2\",\"excel_user_type\":\"2\",\"title\":\"Approve\",\"excel_user_ids\":[\"" + manager + "\"]}]}}]}}");
        config.put("id", "application_config_" + company);
        config.put("company_id", company);
        server.store.put("app_configs", config);
        app.launch();
        ActivityNavigator.startCreateCustomFlow(app.top(), "purchase", null);
        app.command("wait");
        app.command("type setting_edit Ten chairs");
        app.command("tap create_btn");

        JSONObject record = server.store.find("table_items", "app_id", "purchase");
        assertEquals("Ten chairs", record.getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list")
                .getJSONObject(0).getJSONObject("value").getString("value"));
        assertEquals("0", record.getString("status"));
    }
}
