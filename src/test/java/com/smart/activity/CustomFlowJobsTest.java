package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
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

/**
 * Custom flow apps, defined in the back end's data folder as the README shows: a member starts a record, sees it
 * among the records they started, and the manager, whose step it waits on, approves it; the approved record shows its
 * progress. A 收文 app's record is confirmed by its receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CustomFlowJobsTest {

    /** The README's record of the custom flow app, in app_configs.json, with the company's and the manager's ids. */
    static final String RECORD = "{'application_config_<company>':{'id':'application_config_<company>','company_id':'<company>',"
            + "'config':{'iflow_list':[{'app_id':'buy','name':'采购申请','type':'6','show_id':'buy','excel_app':{'app_id':'buy',"
            + "'user_list':[{'excel_key':'f1','excel_user_type':'1','excel_user_ids':[],'title':'申请','excel_content_list':["
            + "{'key':'what','name':'采购内容','show_type':['phone'],'editable':['all'],'value':{'type':'1'}}]},"
            + "{'excel_key':'f2','excel_user_type':'2','title':'部门审批','excel_user_ids':['<manager>'],'actions':['1','2']}]}}]}}}";

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void startARecordThatTheManagerApproves() throws Exception {
        String company = defineTheApp("13900000051", "Flow Co");
        Colleagues.join(server, "13900000052", company);
        Colleagues.signIn("13900000052", company);
        openTheApp();
        app.command("tap groups_titlebar_right_btn");
        app.command("type setting_edit Ten chairs");
        app.command("tap create_btn");
        app.command("tap 我发起的");
        assertEquals("部门审批(User 13900000051)", status());

        Colleagues.signIn("13900000051", company);
        openTheApp();
        assertEquals("部门审批(User 13900000051)", status());
        open();
        assertNotNull(app.find("Ten chairs"));
        app.command("tap 部门审批: 立刻审批");
        app.command("tap 通过");
        assertTrue(app.top() instanceof CustomFlowDetailActivity);

        Colleagues.signIn("13900000052", company);
        openTheApp();
        app.command("tap 我发起的");
        assertEquals("已通过", status());
        // The approved record's progress row (after its form, before its buttons) opens the steps.
        open();
        ViewGroup form = (ViewGroup) app.find("content_root");
        form.getChildAt(form.getChildCount() - 2).findViewById(R.id.setting_root).performClick();
        app.command("wait");
        assertTrue(app.top() instanceof CustomFlowProgressListActivity);
        assertNotNull(app.find("部门审批"));
        assertNotNull(app.find("User 13900000051"));
    }

    /** 转承办人 (action 8, the chosen ids sent as a JSON list) hands the record on: the chosen colleague's step has it. */
    @Test
    public void aStepHandedOnReachesTheChosenColleagueWhoApprovesIt() throws Exception {
        String company = defineTheApp("13900000057", "Hand Co");
        String wang = Colleagues.join(server, "13900000058", company);
        JSONObject config = server.store.get("app_configs", "application_config_" + company);
        com.alibaba.fastjson.JSONArray blocks = config.getJSONObject("config").getJSONArray("iflow_list").getJSONObject(0)
                .getJSONObject("excel_app").getJSONArray("user_list");
        blocks.getJSONObject(1).put("actions", JSON.parseArray("[\"8\"]"));
        blocks.add(JSON.parseObject("{\"excel_key\":\"f3\",\"excel_user_type\":\"2\",\"title\":\"承办\",\"excel_user_ids\":[],\"actions\":[\"1\",\"2\"]}"));
        server.store.put("app_configs", config);
        openTheApp();
        app.command("tap groups_titlebar_right_btn");
        app.command("type setting_edit Ten chairs");
        app.command("tap create_btn");
        String item = server.store.all("table_items").stream().filter(i -> company.equals(i.getString("company_id")))
                .findFirst().get().getString("id");
        ServerApi.saveDocument(item, "f2", "8", "Over to you", "[\"" + wang + "\"]", "");

        Colleagues.signIn("13900000058", company);
        openTheApp();
        assertEquals("承办(User 13900000058)", status());
        open();
        app.command("tap 承办: 立刻审批");
        app.command("tap 通过");
        assertEquals("1", server.store.get("table_items", item).getString("status"));
    }

    /** A 收文 app's record: the receiver, whose step it waits on, confirms reading it. */
    @Test
    public void theReceiverConfirmsAReceivedDocument() throws Exception {
        String company = defineTheApp("13900000055", "Paper Co");
        JSONObject config = server.store.get("app_configs", "application_config_" + company);
        config.getJSONObject("config").getJSONArray("iflow_list").getJSONObject(0).put("flow_type", "FLOW_APP_TYPE_SHOUWEN");
        server.store.put("app_configs", config);
        Colleagues.join(server, "13900000056", company);
        Colleagues.signIn("13900000056", company);
        ServerApi.storeFlowData("buy", config.getJSONObject("config").getJSONArray("iflow_list").getJSONObject(0)
                .getJSONObject("excel_app").getJSONArray("user_list").toJSONString());

        Colleagues.signIn("13900000055", company);
        openTheApp();
        assertEquals("未确认", status());
        open();
        app.command("tap 确认收文");
        openTheApp();
        assertEquals("已确认", status());
    }

    @Test
    public void theListsHoldTheirOwnRecords() throws Exception {
        String company = defineTheApp("13900000053", "Lists Co");
        Colleagues.join(server, "13900000054", company);
        Colleagues.signIn("13900000054", company);
        JSONObject blocks = JSON.parseObject(RECORD.replace('\'', '"')).getJSONObject("application_config_<company>")
                .getJSONObject("config").getJSONArray("iflow_list").getJSONObject(0).getJSONObject("excel_app");
        ServerApi.storeFlowData("buy", blocks.getJSONArray("user_list").toJSONString()
                .replace("<manager>", server.store.find("users", "account", "13900000053").getString("id")));

        // The record waits on the manager's step, not on the member's own.
        JSONObject record = server.store.find("table_items", "company_id", company);
        assertEquals("f2", record.getString("curr_pos"));
        assertEquals(1, ServerApi.searchObjectList("buy", "creator", 1, 20).getData().size());
        assertEquals(0, ServerApi.searchObjectList("buy", "signing_done", 1, 20).getData().size());
        Colleagues.signIn("13900000053", company);
        assertEquals(0, ServerApi.searchObjectList("buy", "creator", 1, 20).getData().size());
        assertEquals(1, ServerApi.searchObjectList("buy", "signing_done", 1, 20).getData().size());
    }

    /** The manager's new company, with the README's custom flow app record in its data folder; gives the company's id. */
    private static String defineTheApp(String phone, String companyName) {
        String company = SignedIn.as(server, phone, companyName);
        String record = RECORD.replace('\'', '"').replace("<company>", company).replace("<manager>", UserSession.getCurrentUser().getId());
        server.store.put("app_configs", JSON.parseObject(record).getJSONObject("application_config_" + company));
        return company;
    }

    /** Starts the app and opens the custom flow app's records, as the app grid opens an app of type 6. */
    private void openTheApp() throws Exception {
        app.launch();
        ActivityNavigator.startCustomFlowList(app.top(), "buy");
        app.command("wait");
    }

    /** Opens the first shown record from the list, as a tap on its row does. */
    private void open() throws Exception {
        View row = shown(app.top().getWindow().getDecorView(), R.id.flow_list_promotion_date);
        ((View) row.getParent()).findViewById(R.id.flipper_root).performClick();
        app.command("wait");
    }

    /** The status that the first shown record's line ends with. */
    private String status() {
        String line = ((TextView) shown(app.top().getWindow().getDecorView(), R.id.flow_list_promotion_date)).getText().toString();
        return line.substring(line.lastIndexOf(" · ") + 3);
    }

    /** The first view of that id under the root that is shown. */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
