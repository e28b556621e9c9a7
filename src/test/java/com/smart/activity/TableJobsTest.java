package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.UserProfile;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Table apps, defined in the back end's data folder as the README shows: the manager sets the app up on its first
 * opening (once), then adds two rows, edits one and filters the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TableJobsTest {

    /** The README's record of the table app, in table_apps.json, with the company's and the manager's ids. */
    static final String RECORD = "{'matl':{'id':'matl','app_id':'matl','company_id':'<company>','name':'耗材管理','type':'3',"
            + "'show_id':'matl','showAddBtn':true,'showEidtBtn':true,'config_init':{'name':'耗材管理','be_changed':'0'},"
            + "'data_managers':['<manager>'],'data_operators':['<manager>'],'excel_app':{'app_id':'matl','user_list':["
            + "{'excel_key':'b1','excel_user_type':'1','excel_user_ids':[],'title':'登记','excel_content_list':["
            + "{'key':'kind','name':'类别','show_type':['phone'],'editable':['all'],'value':{'type':'7','options':['五金','电料','油漆']}},"
            + "{'key':'item','name':'材料','show_type':['phone'],'editable':['all'],'value':{'type':'1'}},"
            + "{'key':'proj','name':'项目','show_type':['phone'],'editable':['all'],'is_option':'1','value':{'type':'11'}}]},"
            + "{'excel_key':'b2','excel_user_type':'2','approver_type':'1','title':'审阅','excel_user_ids':[],"
            + "'show_type':['phone'],'is_option':'1'}]}}}";

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void theManagerSetsTheAppUpOnce() throws Exception {
        String company = defineTheApp("13900000061", "Table Co");
        String manager = UserSession.getCurrentUser().getId();
        app.launch();
        Colleagues.open(app, "table/list/matl");
        app.command("tap init_root_1");
        app.command("tap Table Co");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap init_root_2");
        tapBeside("User 13900000061", R.id.member_avatar);
        app.command("tap groups_titlebar_right_btn");
        assertEquals("User 13900000061", ((TextView) app.find("init_text_2")).getText().toString());
        app.command("tap init_btn");

        JSONObject table = server.store.get("table_apps", "matl");
        assertEquals("1", table.getJSONObject("config_init").getString("be_changed"));
        assertTrue(table.getJSONArray("data_operators").contains(manager));
        JSONObject reviewer = table.getJSONObject("excel_app").getJSONArray("user_list").getJSONObject(1);
        assertEquals(manager, reviewer.getString("excel_user_id"));
        assertEquals(manager, reviewer.getJSONArray("excel_user_ids").getString(0));
        assertNull(app.find("init_btn"));

        // The next session finds the app set up.
        Colleagues.signIn("13900000061", company);
        app.launch();
        Colleagues.open(app, "table/list/matl");
        assertTrue(app.top() instanceof ExcelTableActivity);
        assertNull(app.find("init_btn"));
    }

    @Test
    public void addTwoRowsEditOneAndFilter() throws Exception {
        String company = defineTheApp("13900000063", "Rows Co");
        String manager = UserSession.getCurrentUser().getId();
        // The set-up, as the app's first-open screen sends it: the company's department, the manager reviews.
        String root = server.store.get("companies", company).getString("root_group");
        ServerApi.updateTableAppOperators("matl", "[\"" + root + "\"]", "", "[{\"excel_key\":\"b2\",\"excel_user_id\":\"" + manager + "\"}]");
        app.launch();
        Colleagues.open(app, "table/list/matl");
        addRow("五金", "Hex bolt M6");
        addRow("电料", "Cable 2m");
        assertNotNull(app.find("Hex bolt M6"));
        assertNotNull(app.find("Cable 2m"));
        // the table's search, run by the keyboard's action key, finds a row whatever the case
        app.command("type search_view_edit cable");
        app.command("enter search_view_edit");
        assertNotNull(app.find("Cable 2m"));
        assertNull(app.find("Hex bolt M6"));
        app.command("tap clean_btn");

        // The row waits on its reviewer, who opens it from the list and corrects the part.
        app.command("tap Hex bolt M6");
        app.command("type setting_edit Hex bolt M8");
        app.command("tap groups_titlebar_right_btn");
        JSONObject row = null;
        for (JSONObject each : server.store.all("table_items")) {
            row = row == null && company.equals(each.getString("company_id")) ? each : row;
        }
        ExcelAppModuleContent content = JSON.parseObject(row.toJSONString(), ExcelAppModuleContent.class);
        assertEquals("Hex bolt M8", content.getValueInExcelData("item", new boolean[1]).getShowValue());
        assertEquals("五金", content.getValueInExcelData("kind", new boolean[1]).getShowValue());
        assertEquals("b2", row.getString("curr_pos"));

        app.command("tap groups_titlebar_right_image2");
        app.command("tap add_btn");
        app.command("tap 类别");
        app.command("type value_text 电");
        app.command("tap confire_btn");
        assertNotNull(app.find("Cable 2m"));
        assertNull(app.find("Hex bolt M8"));
    }

    @Test
    public void rowsAreFilteredAndSortedByTheirValues() throws Exception {
        String company = SignedIn.as(server, "13900000065", "Sort Co");
        for (String count : new String[] {"10", "9", "100"}) {
            ServerApi.storeTableAppData("", "", "qty", "[{\"excel_key\":\"b1\",\"excel_user_type\":\"1\",\"excel_content_list\":"
                    + "[{\"key\":\"n\",\"value\":{\"type\":\"3\",\"value\":\"" + count + "\"}}]}]", "[]");
        }
        String field = "user_list.b1.excel_content_list.n.value";

        assertEquals("[100, 10, 9]", counts(ServerApi.getTableAppDatas("", "", "qty", "1", field + ".value", true, "", "", "")));
        assertEquals("[9, 10, 100]", counts(ServerApi.getTableAppDatas("", "", "qty", "1", field + ".value", false, "", "", "")));
        assertEquals("[10, 100]", counts(ServerApi.getTableAppDatas("", "", "qty", "1", field + ".value", false, "", "",
                "{\"filters\":[{\"field\":\"" + field + "\",\"type\":\"3\",\"options\":[{\"type\":\"moreThan\",\"content\":\"9\"}]}]}")));
        assertEquals("[9, 10]", counts(ServerApi.getTableAppDatas("", "", "qty", "1", field + ".value", false, "", "",
                "{\"filters\":[{\"field\":\"" + field + "\",\"type\":\"3\",\"options\":[{\"type\":\"between\",\"contents\":[\"9\",\"50\"]}]}]}")));
        assertEquals("[100]", counts(ServerApi.searchTableApps("qty", "100", "", "1")));
        // Only a manager sets an app up.
        Colleagues.join(server, "13900000066", company);
        server.store.put("table_apps", JSON.parseObject(RECORD.replace('\'', '"').replace("<company>", company)).getJSONObject("matl"));
        Colleagues.signIn("13900000066", company);
        assertFalse(ServerApi.updateTableAppOperators("matl", "[]", "", "").getResult().equals("TRUE"));
    }

    /** A sub-table (明细) row with two fields is added from the row's form and saved with it. */
    @Test
    public void aSubTableRowWithTwoFieldsIsSavedWithTheRow() throws Exception {
        String company = SignedIn.as(server, "13900000072", "Lines Co");
        String record = RECORD.replace('\'', '"').replace("<company>", company).replace("<manager>", UserSession.getCurrentUser().getId());
        JSONObject table = JSON.parseObject(record).getJSONObject("matl");
        table.getJSONObject("excel_app").getJSONArray("user_list").getJSONObject(0).put("excel_content_list", JSON.parseArray(
                "[{'key':'lines','name':'明细','show_type':['phone'],'editable':['all'],'value':{'type':'26','table_tpl':{'excel_content_list':["
                + "{'key':'part','name':'材料','show_type':['phone'],'editable':['all'],'value':{'type':'1'}},"
                + "{'key':'qty','name':'数量','show_type':['phone'],'editable':['all'],'value':{'type':'1'}}]}}}]".replace('\'', '"')));
        server.store.put("table_apps", table);
        String root = server.store.get("companies", company).getString("root_group");
        ServerApi.updateTableAppOperators("matl", "[\"" + root + "\"]", "", "[]");
        app.launch();
        Colleagues.open(app, "table/list/matl");
        app.command("tap create_excel_btn");
        app.command("tap setting_array_add");
        app.command("type setting_edit Wire");
        app.command("type setting_edit#2 12");
        app.command("tap create_btn");
        app.command("tap groups_titlebar_right_btn");

        JSONObject row = server.store.all("table_items").stream().filter(i -> company.equals(i.getString("company_id"))).findFirst().orElse(null);
        assertTrue(String.valueOf(row), row != null && row.toJSONString().contains("Wire") && row.toJSONString().contains("12"));
    }

    /** A row whose detail-table (明细) field came with no value opens. */
    @Test
    public void aRowWhoseDetailTableHasNoValueOpens() throws Exception {
        String company = SignedIn.as(server, "13900000074", "Detail Co");
        String record = RECORD.replace('\'', '"').replace("<company>", company).replace("<manager>", UserSession.getCurrentUser().getId());
        JSONObject table = JSON.parseObject(record).getJSONObject("matl");
        table.getJSONObject("excel_app").getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list").add(JSON.parseObject(
                "{'key':'lines','name':'明细','show_type':['phone'],'editable':['all'],'value':{'type':'26','type_extra':'100','table_tpl':"
                + "{'excel_content_list':[{'key':'part','name':'零件','show_type':['phone'],'editable':['all'],'value':{'type':'1'}}]}}}".replace('\'', '"')));
        server.store.put("table_apps", table);
        ServerApi.storeTableAppData("", "", "matl", "[{\"excel_key\":\"b1\",\"excel_user_type\":\"1\",\"excel_content_list\":"
                + "[{\"key\":\"item\",\"value\":{\"type\":\"1\",\"value\":\"Wire\"}},{\"key\":\"lines\"}]}]", "[]");
        String row = server.store.find("table_items", "app_id", "matl").getString("id");
        app.launch();
        Colleagues.open(app, "table/detail/matl/" + row);

        assertTrue(app.top() instanceof ExcelDetailActivity);
    }

    /** Saved filters, sent again whole with no id as the filter screen sends them, stay one record of the user's app. */
    @Test
    public void aSecondSavedFilterIsKeptWithTheFirst() throws Exception {
        SignedIn.as(server, "13900000071", "Filter Co");
        ServerApi.storeDataByJson("{\"app_id\":\"matl\",\"filters\":[{\"name\":\"Bolts\"}]}", "", "customApp_config", "0");
        ServerApi.storeDataByJson("{\"app_id\":\"matl\",\"filters\":[{\"name\":\"Bolts\"},{\"name\":\"Cables\"}]}", "", "customApp_config", "0");
        ServerApi.storeDataByJson("{\"app_id\":\"qty\",\"filters\":[{\"name\":\"Large\"}]}", "", "customApp_config", "0");

        List<JSONObject> saved = server.store.all("filters").stream()
                .filter(f -> UserSession.getUserId().equals(f.getString("user_id"))).collect(java.util.stream.Collectors.toList());
        assertEquals(2, saved.size());
        assertTrue(saved.stream().anyMatch(f -> f.getJSONObject("content").getJSONArray("filters").size() == 2));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aTableAppLinkedToACustomerIsKeptUntilRemoved() throws Exception {
        defineTheApp("13900000069", "Customer Link Co");
        // the app's link field names a customer
        String table = server.store.get("table_apps", "matl").toJSONString();
        server.store.put("table_apps", JSON.parseObject(table.replace("\"type\":\"11\"", "\"type\":\"9\"")));
        String customer = ServerApi.batchCreateCustomers("", "", "[{\"name\":\"He Ping\"}]").getData().get(0).getId();
        app.launch();
        Colleagues.open(app, "customer/detail/" + customer);
        app.command("tap customer_config_app_root");
        app.command("tap 添加关联应用");
        app.command("tap 添加");
        assertNotNull(app.find("移除"));
        app.command("tap groups_titlebar_left_btn");
        app.command("tap groups_titlebar_left_btn");

        Colleagues.open(app, "customer/detail/" + customer);
        assertEquals("1", ((TextView) app.find("customer_config_app_text")).getText().toString());
        app.command("tap customer_config_app_root");
        assertNotNull(app.find("耗材管理"));
        app.command("tap 添加关联应用");
        app.command("tap 移除");
        assertTrue(server.store.get("customers", customer).getJSONArray("table_apps").isEmpty());
    }

    /** The manager's new company, with the README's table app record in its data folder; gives the company's id. */
    private static String defineTheApp(String phone, String companyName) {
        String company = SignedIn.as(server, phone, companyName);
        String record = RECORD.replace('\'', '"').replace("<company>", company).replace("<manager>", UserSession.getCurrentUser().getId());
        server.store.put("table_apps", JSON.parseObject(record).getJSONObject("matl"));
        return company;
    }

    /** A new row from the list's add button: the kind picked from its options, the part typed. */
    private void addRow(String kind, String part) throws Exception {
        app.command("tap create_excel_btn");
        tapBeside("类别", R.id.setting_root);
        tapBeside(kind, R.id.item_root);
        app.command("type setting_edit " + part);
        app.command("tap groups_titlebar_right_btn");
    }

    /** The values of the column n in the rows' order. */
    private static String counts(com.smart.content.ExcelAppModuleListContent rows) {
        ArrayList<String> counts = new ArrayList<>();
        for (ExcelAppModuleContent row : rows.getData()) {
            counts.add(row.getValueInExcelData("n", new boolean[1]).getValue().getValue());
        }
        return counts.toString();
    }

    /** Taps the view of that id beside the shown text (in the text's parent), as the user taps a row's own root. */
    private void tapBeside(String text, int id) throws Exception {
        ((View) app.find(text).getParent()).findViewById(id).performClick();
        app.command("wait");
    }

    @Test
    public void aRowsCommentsListOnReopening() throws Exception {
        defineTheApp("13900000067", "Talk Co");
        ServerApi.storeTableAppData("", "", "matl", "[{\"excel_key\":\"b1\",\"excel_user_type\":\"1\",\"excel_content_list\":"
                + "[{\"key\":\"item\",\"value\":{\"type\":\"1\",\"value\":\"Wire\"}}]}]", "[]");
        String row = server.store.find("table_items", "app_id", "matl").getString("id");
        app.launch();
        for (String comment : new String[] {"Ordered", "Arrived"}) {
            Colleagues.open(app, "table/detail/matl/" + row);
            app.command("tap excel_detail_bottom");
            app.command("type groups_chat_edittext " + comment);
            app.command("tap groups_chat_send_btn");
            app.command("back");
        }
        Colleagues.open(app, "table/detail/matl/" + row);
        assertEquals("2", ((TextView) app.find("excel_detail_bottom_feed_num")).getText().toString());
        app.command("tap excel_detail_bottom");
        assertNotNull(app.find("Ordered"));
        assertNotNull(app.find("Arrived"));
    }

    @Test
    public void aRowNamingAProjectListsUnderTheProjectsLinkedApp() throws Exception {
        String company = defineTheApp("13900000068", "Link Co");
        UserProfile me = UserSession.getCurrentUser();
        String root = server.store.get("companies", company).getString("root_group");
        ServerApi.updateTableAppOperators("matl", "[\"" + root + "\"]", "", "[{\"excel_key\":\"b2\",\"excel_user_id\":\"" + me.getId() + "\"}]");
        ServerApi.createProject("", me.getId(), me.getToken(), "", "Pier 9", "", "", "", "", "", "", "");
        String project = server.store.find("projects", "title", "Pier 9").getString("id");
        for (String[] row : new String[][] {{"Rebar", project}, {"Paint", ""}}) {
            ServerApi.storeTableAppData("", "", "matl", "[{\"excel_key\":\"b1\",\"excel_user_type\":\"1\",\"excel_content_list\":["
                    + "{\"key\":\"item\",\"value\":{\"type\":\"1\",\"value\":\"" + row[0] + "\",\"value_name\":\"" + row[0] + "\"}},"
                    + "{\"key\":\"proj\",\"value\":{\"type\":\"11\",\"value\":\"" + row[1] + "\"}}]}]", "[]");
        }
        app.launch();
        Colleagues.open(app, "project/detail/" + project);
        app.command("tap project_detail_bind_config_app_root");
        app.command("tap 添加关联应用");
        // The app has a project field, so it is linked at once; the title bar's back returns the choice.
        app.command("tap 耗材管理");
        app.command("tap groups_titlebar_left_btn");
        app.command("tap 耗材管理");

        assertTrue(app.top() instanceof ExcelTableActivity);
        assertNotNull(app.find("Rebar"));
        assertNull(app.find("Paint"));
    }
}
