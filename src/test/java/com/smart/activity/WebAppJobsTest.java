package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.custom.KeyboardLayout;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A flow app's web pages, which the replacement back end serves at the start's development address. The host's web
 * view runs no script, so the test calls the bridge that the app adds to the page as the page's buttons call it, with
 * the data the page was served with, and reads what the app calls back into the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class WebAppJobsTest {

    /** A flow app with a text field and a colleague field, in the company's app config (app_configs.json). */
    static final String RECORD = "{'id':'application_config_<company>','company_id':'<company>','config':{'iflow_list':[{"
            + "'app_id':'fix','name':'报修','type':'6','show_id':'fix','excel_app':{'app_id':'fix','user_list':["
            + "{'excel_key':'f1','excel_user_type':'1','excel_user_ids':[],'title':'申请','excel_content_list':["
            + "{'key':'what','name':'内容','show_type':['phone'],'editable':['all'],'value':{'type':'1'}},"
            + "{'key':'who','name':'经办人','show_type':['phone'],'editable':['all'],'value':{'type':'12'}}]},"
            + "{'excel_key':'f2','excel_user_type':'2','title':'审批','excel_user_ids':['<manager>'],'actions':['1','2']}]}}]}}";

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void aFlowAppFromTheAssistantShowsTheReplacementsPageWhosePickerGetsAColleague() throws Exception {
        String company = SignedIn.as(server, "13960000011", "Web Co");
        server.store.put("app_configs", JSON.parseObject(RECORD.replace('\'', '"').replace("<company>", company)
                .replace("<manager>", UserSession.getCurrentUser().getId())));
        Colleagues.join(server, "13960000012", company);
        // Signed in anew, the app knows the colleague who joined.
        Colleagues.signIn("13960000011", company);
        app.launch();
        app.command("tap input_text");
        app.command("type input_edit 报修");
        KeyboardLayout screen = (KeyboardLayout) app.top().findViewById(R.id.ai_root);
        app.command("tap voice_root");
        int bottom = screen.getBottom();
        screen.layout(screen.getLeft(), screen.getTop(), screen.getRight(), bottom / 2);
        screen.layout(screen.getLeft(), screen.getTop(), screen.getRight(), bottom);
        app.command("wait");

        WebView view = (WebView) app.top().findViewById(R.id.webView1);
        String list = shadowOf(view).getLastLoadedUrl();
        assertTrue(list, list.startsWith(server.baseUrl() + "mobile/createApp/list/fix/"));
        JSONObject page = served(list);
        // The list's 新建, as its button calls the bridge.
        bridge(view).openNewHtml(new JSONObject().fluentPut("baseUrl", page.getString("base") + "/createApp/add/")
                .fluentPut("flow_id", page.getJSONObject("app").getString("app_id")).toJSONString());
        app.command("wait");
        view = (WebView) app.top().findViewById(R.id.webView1);
        String add = shadowOf(view).getLastLoadedUrl();
        assertTrue(add, add.startsWith(server.baseUrl() + "mobile/createApp/add/fix/"));
        // The new record's 经办人: its 选择 hands the field to the app's picker.
        JSONObject field = served(add).getJSONObject("app").getJSONObject("excel_app").getJSONArray("user_list")
                .getJSONObject(0).getJSONArray("excel_content_list").getJSONObject(1);
        bridge(view).hybridCallMobileWithData(new JSONObject().fluentPut("type", "valueChoose").fluentPut("cus_item", field)
                .toJSONString());
        app.command("wait");
        ChatJobsTest.tapIn(app, "User 13960000012", R.id.member_avatar);
        app.command("tap groups_titlebar_right_btn");

        String back = shadowOf(view).getLastLoadedUrl();
        assertTrue(back, back.startsWith("javascript:NativeMobileModule.getPhoneDataCallBack(") && back.contains("User 13960000012"));
    }

    @Test
    public void aCommentSentOnARecordsPageIsStoredAndListsOnReopening() throws Exception {
        String company = SignedIn.as(server, "13960000013", "Note Co");
        server.store.put("app_configs", JSON.parseObject(RECORD.replace('\'', '"').replace("<company>", company)
                .replace("<manager>", UserSession.getCurrentUser().getId())));
        ServerApi.storeFlowData("fix", "[{\"excel_key\":\"f1\",\"excel_user_type\":\"1\",\"excel_content_list\":"
                + "[{\"key\":\"what\",\"value\":{\"type\":\"1\",\"value\":\"Leaky tap\"}}]}]");
        String record = server.store.find("table_items", "app_id", "fix").getString("id");
        String address = server.baseUrl() + "mobile/createApp/detail/" + record + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
        app.launch();
        for (int opening = 0; opening < 2; opening++) {
            ActivityNavigator.startWebApp(app.top(), address, "报修");
            app.command("wait");
            WebView view = (WebView) app.top().findViewById(R.id.webView1);
            JSONObject shown = served(address).getJSONObject("record");
            // The page gives the app its comments' key and the stored comments, then its 评论 opens the panel.
            bridge(view).hybridCallMobileWithData(new JSONObject().fluentPut("type", "updateDetail").fluentPut("comment_item",
                    new JSONObject().fluentPut("id", shown.getString("id")).fluentPut("module", shown.getString("module"))
                            .fluentPut("flow_id", shown.getString("id")).fluentPut("comments", shown.get("comments"))).toJSONString());
            bridge(view).showComments();
            app.command("wait");
            if (opening == 0) {
                app.command("type groups_chat_edittext Washer ordered");
                app.command("tap groups_chat_send_btn");
            }
        }

        assertNotNull(app.find("Washer ordered"));
        assertEquals(1, served(address).getJSONObject("record").getJSONArray("comments").size());
        assertEquals("Washer ordered", server.store.get("table_items", record).getJSONArray("comments").getJSONObject(0).getString("content"));
    }

    /** The page at that address, which says it is the replacement's; gives the data it was served with. */
    private static JSONObject served(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Replacement back end's page"));
            return JSON.parseObject(html.substring(html.indexOf("var page = ") + 11, html.indexOf(";\n", html.indexOf("var page = "))));
        }
    }

    /** The object that the app adds to the page as window.NativeInterface. */
    private static WebAppActivity.NativeInterface bridge(WebView view) {
        return (WebAppActivity.NativeInterface) shadowOf(view).getJavascriptInterface("NativeInterface");
    }
}
