package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Table apps: a user adds a row to the company's table. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TableJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void addARow() throws Exception {
        String company = SignedIn.as(server, "13900000061", "Table Co");
        // The company's table app, as its designer keeps it: one block with one text field.
        JSONObject table = JSON.parseObject("{\"app_id\":\"stock\",\"name\":\"Stock\",\"excel_app\":{\"app_id\":\"stock\","
                + "\"user_list\":[{\"excel_key\":\"b1\",\"excel_user_type\":\"1\",\"excel_user_ids\":[],"
                + "\"excel_content_list\":[{\"key\":\"part\",\"name\":\"Part\",\"value\":{\"type\":\"1\"}}]}]}}");
        table.put("company_id", company);
        server.store.put("table_apps", table);
        app.launch();
        Colleagues.open(app, "table/create/stock");
        app.command("type setting_edit Hex bolt M6");
        app.command("tap groups_titlebar_right_btn");

        JSONObject row = server.store.find("table_items", "app_id", "stock");
        assertEquals("Hex bolt M6", row.getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list")
                .getJSONObject(0).getJSONObject("value").getString("value"));
    }
}
