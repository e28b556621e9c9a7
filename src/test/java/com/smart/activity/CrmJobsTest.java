package com.smart.activity;

import static com.smart.activity.NotificationJobsTest.asColleague;
import static com.smart.activity.NotificationJobsTest.latest;
import static com.smart.activity.NotificationJobsTest.text;
import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.activity.crm.CrmCreateCustomerActivity;
import com.smart.activity.crm.CrmCreateWorkRecordActivity;
import com.smart.activity.crm.CrmCustomerDetailActivity;
import com.smart.activity.crm.CrmWorkRecordDetailActivity;
import com.smart.activity.crm.CrmSaleTargetListActivity;
import com.smart.base.UserSession;
import com.smart.content.SaleTargetContent;
import com.smart.content.WorkRecordListContent;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.apache.http.message.BasicNameValuePair;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** CRM: create a customer, then write a work record about the customer; the sales targets by the user's role. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
// by name: the notices' test first, as the app's pushes don't reach it after some earlier tests of the class (see notes)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrmJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void createACustomerThenAWorkRecord() throws Exception {
        String company = SignedIn.as(server, "13900000021", "Crm Co");
        app.launch();
        Colleagues.open(app, "customer/create/0");
        app.command("type customer_name_edit Wang Fang");
        app.command("tap groups_titlebar_right_btn");

        JSONObject customer = server.store.find("customers", "name", "Wang Fang");
        assertNotNull(customer);
        assertEquals(company, customer.getString("company_id"));

        Colleagues.open(app, "workrecord/create/0/" + customer.getString("id"));
        assertTrue(app.top() instanceof CrmCreateWorkRecordActivity);
        app.command("type record_edit_text Visited, wants a quote");
        app.command("tap groups_titlebar_right_btn");

        JSONObject record = server.store.find("work_records", "customer_id", customer.getString("id"));
        assertEquals("Visited, wants a quote", record.getString("content"));
    }

    @Test
    public void openTheCrmThenACustomersRecordIsCountedAndListedUnderIt() throws Exception {
        SignedIn.as(server, "13900000025", "Open Co");
        String customer = ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Li Na\"}]").getData().get(0).getId();
        app.launch();
        app.command("tap mine_btn");
        app.command("tap more_company_admin_setting_root");
        app.command("tap organization_crm_function_root");
        app.command("tap 开通");
        app.command("tap Open Co");
        app.command("tap 确定");
        assertEquals("已到期", ((TextView) app.find("crm_pay_state")).getText().toString());
        assertEquals("续费", ((TextView) app.find("crm_pay_btn")).getText().toString());
        Colleagues.open(app, "customer/alllist/0");
        assertNotNull(app.find("Li Na"));

        Colleagues.open(app, "workrecord/create/0/" + customer);
        app.command("type record_edit_text Called about the order");
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "customer/detail/" + customer);
        assertEquals("1", ((TextView) app.find("customer_record_text")).getText().toString());
        app.command("tap customer_record_root");
        assertEquals("Li Na", ((TextView) app.find("record_customer_text")).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void allCustomersAreExportedToThePhonesAddressBook() throws Exception {
        SignedIn.as(server, "13900000037", "Export Co");
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Sun Mei\",\"phones\":[\"13800000061\"]},"
                + "{\"name\":\"Zhou Bo\",\"phones\":[\"13800000062\"]}]");
        app.launch();
        app.command("contact Qian Li 13700000005");
        app.command("tap mine_btn");
        app.command("tap more_company_admin_setting_root");
        app.command("swipe scroll_root up");
        app.command("swipe scroll_root up");
        app.command("tap organization_crm_function_root");
        app.command("tap 开通");
        app.command("tap Export Co");
        app.command("tap 确定");
        Colleagues.open(app, "customer/alllist/0");
        app.command("tap 导出");
        app.command("tap 将全部客户导出到手机通讯录");
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());

        Colleagues.open(app, "customer/add");
        assertNotNull(app.find("Sun Mei"));
        assertNotNull(app.find("13800000061"));
        assertNotNull(app.find("13800000062"));
    }

    @Test
    public void anOpportunitysPictureShowsOnItsPageOnceSaved() throws Exception {
        SignedIn.as(server, "13900000038", "Photo Deal Co");
        ServerApi.upsertSaleChance("", "", "create", "0", "Photo deal", "", "", "", "500", "", "", "", "", "", "初步接触", "10", "");
        String id = server.store.find("opportunities", "name", "Photo deal").getString("id");
        app.launch();
        Colleagues.open(app, "opportunity/detail/" + id);
        app.command("tap sales_opportunity_add_file_btn");
        // the menu's rows are blank (hidden strings): each takes a picture with the phone's camera
        app.command("tap text1");
        assertEquals(1, server.store.get("opportunities", id).getJSONArray("file_ids").size());
        assertTrue(app.find("pic_scrollview").isShown());
        // a second picture lies beside the first
        app.command("tap sales_opportunity_add_file_btn");
        app.command("tap text1");
        android.view.ViewGroup tiles = (android.view.ViewGroup) app.find("pic_root");
        assertEquals(2, tiles.getChildCount());
        assertEquals(tiles.getChildAt(0).getTop(), tiles.getChildAt(1).getTop());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void twoPicturesOnANewOpportunityAndOnANewWorkRecordLieInOneRow() throws Exception {
        String company = SignedIn.as(server, "13900000039", "Photo Form Co");
        ServerApi.requestWithFlag("", "", server.store.get("companies", company).getString("root_group"), false);
        JSONObject paid = server.store.get("companies", company);
        paid.getJSONObject("module_crm").put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        Colleagues.signIn("13900000039", company);
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Gao Yan\"}]");
        String customer = server.store.find("customers", "name", "Gao Yan").getString("id");
        app.launch();
        Colleagues.open(app, "opportunity/create/0");
        app.command("tap sales_opportunity_add_file_btn");
        app.command("tap text1");
        app.command("tap sales_opportunity_add_file_btn");
        app.command("tap text1");
        assertTwoInOneRow();

        Colleagues.open(app, "workrecord/create/0/" + customer);
        app.command("tap record_pic_btn");
        app.command("tap 相机");
        app.command("tap record_pic_btn");
        app.command("tap 相机");
        assertTwoInOneRow();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void twoPicturesSavedWithACustomerAWorkRecordAndACompanyShowInOneRowOnTheirPages() throws Exception {
        SignedIn.as(server, "13900000040", "Photo Page Co");
        app.launch();
        Colleagues.open(app, "customer/create/0");
        app.command("type customer_name_edit Lu Ping");
        for (int i = 0; i < 2; i++) {
            app.command("tap customer_add_file_btn");
            app.command("tap text1");
        }
        app.command("tap groups_titlebar_right_btn");
        String customer = server.store.find("customers", "name", "Lu Ping").getString("id");
        Colleagues.open(app, "customer/detail/" + customer);
        app.command("tap customer_info_root");
        assertTwoInOneRow();
        // the edit form shows them, and saving it keeps them
        app.command("tap groups_titlebar_right_btn");
        assertTwoInOneRow();
        app.command("tap groups_titlebar_right_btn");
        assertEquals(2, server.store.get("customers", customer).getJSONArray("file_ids").size());

        Colleagues.open(app, "workrecord/create/0/" + customer);
        app.command("type record_edit_text Left a brochure");
        for (int i = 0; i < 2; i++) {
            app.command("tap record_pic_btn");
            app.command("tap 相机");
        }
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "workrecord/detail/" + server.store.find("work_records", "content", "Left a brochure").getString("id"));
        assertTwoInOneRow();
        // a record with no place shows no map
        assertFalse(app.find("record_location_map").isShown());

        Colleagues.open(app, "crmcompany/create");
        app.command("type name_edit Lu Trading");
        app.command("swipe scroll up");
        for (int i = 0; i < 2; i++) {
            app.command("tap customer_add_file_btn");
            app.command("tap text1");
        }
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "crmcompany/detail/" + server.store.find("crm_companies", "title", "Lu Trading").getString("id"));
        app.command("tap company_info_root");
        assertTwoInOneRow();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aWorkRecordWithAPlaceShowsItsMapAndNameAndItsMapOpensTheMapPage() throws Exception {
        SignedIn.as(server, "13900000041", "Place Co");
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Fang Yu\"}]");
        app.launch();
        app.command("location 31.23 121.47");
        Colleagues.open(app, "workrecord/create/0/" + server.store.find("customers", "name", "Fang Yu").getString("id"));
        app.command("type record_edit_text Met at the fair");
        app.command("tap record_location_btn");
        app.command("tap 31.230000, 121.470000");
        app.command("tap 确定");
        app.command("tap 确定");
        Colleagues.open(app, "workrecord/detail/" + server.store.find("work_records", "content", "Met at the fair").getString("id"));

        assertTrue(app.find("record_location_map").isShown());
        assertEquals("31.230000, 121.470000", ((TextView) app.find("record_location_name")).getText().toString());
        // a tap on the map beside the place's marker (at its middle, which takes its own taps)
        app.command("tap record_location_map 10 10");
        assertTrue(app.top().toString(), app.top() instanceof UserAMapActivity);
    }

    /** The screen on top shows two pictures side by side. */
    private void assertTwoInOneRow() {
        ViewGroup tiles = (ViewGroup) app.find("pic_root");
        assertEquals(2, tiles.getChildCount());
        assertTrue(tiles.isShown());
        assertEquals(tiles.getChildAt(0).getTop(), tiles.getChildAt(1).getTop());
    }

    @Test
    public void aCustomerCompanysDetailListsItsCustomer() throws Exception {
        SignedIn.as(server, "13900000026", "Holding Co");
        String company = ServerApi.createOrUpdateCrmCompany("", "", "", "{\"title\":\"Acme Ltd\"}").getData().getId();
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Zhao Lei\",\"customer_com_id\":\"" + company + "\"}]");
        app.launch();
        Colleagues.open(app, "crmcompany/detail/" + company);

        assertEquals("Acme Ltd", ((TextView) app.find("company_name")).getText().toString());
        assertEquals("Zhao Lei", ((TextView) app.find("customer_name")).getText().toString());
    }

    @Test
    public void aCustomerTheUserOnlyFollowsIsListedButNotAnOwnerlessOne() throws Exception {
        String company = SignedIn.as(server, "13900000027", "Follow Co");
        ServerApi.requestWithFlag("", "", server.store.get("companies", company).getString("root_group"), false);
        String seller = Colleagues.join(server, "13900000028", company);
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Followed\",\"follower_uids\":[\"" + seller + "\"]},"
                + "{\"name\":\"Ownerless\",\"owner_uids\":[]}]");
        Colleagues.signIn("13900000028", company);
        app.launch();
        Colleagues.open(app, "customer/alllist/0");

        assertNotNull(app.find("Followed"));
        assertNull(app.find("Ownerless"));
    }

    /** The list of all customers runs by their names' letters, as its A to Z side bar reads. */
    @Test
    public void allCustomersAreListedByTheirNamesLetters() throws Exception {
        SignedIn.as(server, "13900000042", "Order Co");
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Zoe Wu\"},{\"name\":\"Amy Li\"},{\"name\":\"Max Hu\"}]");
        app.launch();
        Colleagues.open(app, "customer/alllist/0");

        List<String> names = new ArrayList<>();
        collect(app.find("contact_list"), com.tornero.ai.R.id.name, names);
        assertEquals(Arrays.asList("Amy Li", "Max Hu", "Zoe Wu"), names);
    }

    @Test
    public void aLikeShowsTheUsersNameAndIsTakenBack() throws Exception {
        SignedIn.as(server, "13900000029", "Like Co");
        ServerApi.submitMultiFields("", "", "", "", "Met the buyer", "", "", "", "");
        String record = server.store.find("work_records", "content", "Met the buyer").getString("id");
        app.launch();
        Colleagues.open(app, "workrecord/detail/" + record);
        app.command("tap record_zan_btn");
        app.command("back");
        Colleagues.open(app, "workrecord/detail/" + record);
        assertEquals("User 13900000029点了赞", ((TextView) app.find("record_zan_user_text")).getText().toString());

        app.command("tap record_zan_btn");
        assertEquals("", ((TextView) app.find("record_zan_user_text")).getText().toString());
        assertTrue(server.store.get("work_records", record).getJSONArray("evaluations").isEmpty());
    }

    @Test
    public void eachSalesTargetTabListsTheTargetsOfTheCallersRole() throws Exception {
        String company = SignedIn.as(server, "13900000023", "Targets Co");
        String manager = UserSession.getUserId();
        String root = server.store.get("companies", company).getString("root_group");
        ServerApi.requestWithFlag("", "", root, false);
        String seller = Colleagues.join(server, "13900000024", company);
        Colleagues.signIn("13900000024", company);
        target("Owned", manager, null);
        target("Followed", seller, manager);
        Colleagues.signIn("13900000023", company);
        target("Assigned", seller, null);
        app.launch();
        Colleagues.open(app, "salegoal/list/0");

        assertEquals(Arrays.asList("Owned"), shownTargets());
        app.command("tap " + CrmSaleTargetListActivity.TAB_ASSIGNED_LABEL);
        assertEquals(Arrays.asList("Assigned"), shownTargets());
        app.command("tap " + CrmSaleTargetListActivity.TAB_FOLLOWED_LABEL);
        assertEquals(Arrays.asList("Followed"), shownTargets());
    }

    @Test
    public void aTargetsProgressCountsTheDealsItsOwnerWonWithinItsDates() throws Exception {
        String company = SignedIn.as(server, "13900000035", "Goal Co");
        String manager = UserSession.getUserId();
        ServerApi.requestWithFlag("", "", server.store.get("companies", company).getString("root_group"), false);
        Colleagues.signIn("13900000035", company);
        target("Year goal", manager, null);
        // won today and within the dates, won before them, and one still open
        ServerApi.upsertSaleChance("", "", "create", "0", "Won deal", "", "", "", "500", "500", LocalDate.now() + " 10:00", "", "", "",
                "赢单", "100", "");
        ServerApi.upsertSaleChance("", "", "create", "0", "Old deal", "", "", "", "300", "300", "2019-06-01 10:00", "", "", "",
                "赢单", "100", "");
        ServerApi.upsertSaleChance("", "", "create", "0", "Open deal", "", "", "", "900", "", "", "", "", "", "初步接触", "10", "");
        app.launch();
        Colleagues.open(app, "salegoal/list/0");

        assertNotNull(app.find("完成度50%"));
    }

    @Test
    public void aStatusChangeAndAWorkRecordStampTheCustomersRecentTimes() throws Exception {
        SignedIn.as(server, "13900000036", "Stamp Co");
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Hal\",\"status_str\":\"初步接触\"}]");
        String id = server.store.find("customers", "name", "Hal").getString("id");
        String minute = LocalDate.now().toString();
        ServerApi.updateCustomer("", "", id, new ArrayList<>(Arrays.asList(new BasicNameValuePair("status_str", "意向客户"))));
        assertTrue(server.store.get("customers", id).getString("status_change_time").startsWith(minute));
        ServerApi.submitMultiFields("", "", "", id, "Called Hal", "", "", "", "");

        assertTrue(server.store.get("customers", id).getString("latest_wr_time").startsWith(minute));
    }

    /** A target of the signed-in user, as the create screen sends it: owned by the owner, followed by the follower. */
    private static SaleTargetContent target(String title, String owner, String follower) {
        SaleTargetContent target = new SaleTargetContent();
        target.setTitle(title);
        target.setOwner_uids(new ArrayList<>(Arrays.asList(owner)));
        target.setGroup_ids(new ArrayList<String>());
        target.setFollower_uids(follower == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(follower)));
        target.setSum_target("1000");
        target.setDate_start("2020-01-01 00:00:00");
        target.setDate_end("2099-12-31 00:00:00");
        return ServerApi.saveSaleTarget("", "", JSON.toJSONString(target), "").getData();
    }

    /** The titles of the targets that the tab on screen lists. */
    private List<String> shownTargets() {
        return shown("target_list_page", com.tornero.ai.R.id.sales_target_name);
    }

    /** The texts of the views with the id that the pager's page on screen shows. */
    private List<String> shown(String pagerName, int id) {
        ViewPager pager = (ViewPager) app.find(pagerName);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                collect(pager.getChildAt(i), id, titles);
            }
        }
        return titles;
    }

    private static void collect(View view, int id, List<String> titles) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, titles);
            }
        }
    }

    @Test
    public void eachOpportunityTabListsItsOwnAndTheSortByAmountReordersThem() throws Exception {
        String company = SignedIn.as(server, "13900000030", "Deals Co");
        ServerApi.requestWithFlag("", "", server.store.get("companies", company).getString("root_group"), false);
        JSONObject paid = server.store.get("companies", company);
        paid.getJSONObject("module_crm").put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        Colleagues.signIn("13900000030", company);
        ServerApi.upsertSaleChance("", "", "", "0", "Small deal", "", "", "2030-01-01", "100", "", "", "", "", "", "初步接触", "10", "");
        ServerApi.upsertSaleChance("", "", "", "0", "Big deal", "", "", "2030-02-01", "900", "", "", "", "", "", "初步接触", "10", "");
        ServerApi.upsertSaleChance("", "", "", "0", "Won deal", "", "", "2030-01-01", "300", "300", "2030-01-01", "", "", "", "赢单", "100", "");
        ServerApi.upsertSaleChance("", "", "", "1", "Lost deal", "", "", "2030-01-01", "200", "", "", "", "", "", "初步接触", "10", "");
        app.launch();
        Colleagues.open(app, "opportunity/alllist/0");

        assertEquals(Arrays.asList("Small deal", "Big deal"), shown("sales_opportunity_list_page", com.tornero.ai.R.id.sales_opportunity_name));
        assertEquals("共有2个销售机会", ((TextView) app.find("sales_opportunity_sum_text")).getText().toString());
        app.command("tap filter_sort_btn");
        app.command("tap 预计成交金额从大到小");
        app.command("swipe sales_opportunity_list down");
        assertEquals(Arrays.asList("Big deal", "Small deal"), shown("sales_opportunity_list_page", com.tornero.ai.R.id.sales_opportunity_name));
        app.command("tap 已流失");
        assertEquals(Arrays.asList("Lost deal"), shown("sales_opportunity_list_page", com.tornero.ai.R.id.sales_opportunity_name));
    }

    @Test
    public void theAllRecordsFeedListsAColleaguesRecordAndPagesOnFromTheLastOnesTime() throws Exception {
        String company = SignedIn.as(server, "13900000031", "Records Co");
        Colleagues.join(server, "13900000032", company);
        Colleagues.signIn("13900000032", company);
        ServerApi.submitMultiFields("", "", "", "", "Wang's visit", "", "", "", "");
        JSONObject older = server.store.find("work_records", "content", "Wang's visit");
        older.put("created", "2020-01-01 09:00:00");
        server.store.put("work_records", older);
        Colleagues.signIn("13900000031", company);
        ServerApi.submitMultiFields("", "", "", "", "Li's call", "", "", "", "");
        app.launch();
        Colleagues.open(app, "workrecord/list/0/0/0");

        assertNotNull(app.find("Wang's visit"));
        assertNotNull(app.find("Li's call"));
        // the next page, as load-more asks for it after the newer record: the records made before it
        String after = server.store.find("work_records", "content", "Li's call").getString("created");
        assertEquals(Arrays.asList("Wang's visit"), ServerApi.listByCategory("", "", after).getData().stream()
                .map(WorkRecordListContent.WorkRecordItemContent::getContent).collect(Collectors.toList()));
    }

    @Test
    public void aColleaguesCommentOnTheUsersRecordAndACustomerGivenTellTheUserAndShowInTheHistory() throws Exception {
        String company = SignedIn.as(server, "13900000033", "Told Co");
        String me = UserSession.getUserId();
        String colleague = Colleagues.join(server, "13900000034", company);
        Colleagues.signIn("13900000033", company);
        ServerApi.submitMultiFields("", "", "", "", "Met the buyer", "", "", "", "");
        String record = server.store.find("work_records", "content", "Met the buyer").getString("id");
        app.launch();
        asColleague(colleague, company, "crm/addWorkRecordComment", "record_id", record, "content", "Send the quote");
        app.command("wait");
        Notification notification = latest();
        assertEquals("User 13900000034: Send the quote", text(notification));
        notification.contentIntent.send();
        app.command("wait");
        assertTrue(app.top() instanceof CrmWorkRecordDetailActivity);

        asColleague(colleague, company, "crm/batchCreateCustomers", "obj_json", "[{\"name\":\"Zhou Min\",\"owner_uids\":[\"" + me + "\"]}]");
        app.command("wait");
        notification = latest();
        assertEquals("User 13900000034: Zhou Min", text(notification));
        notification.contentIntent.send();
        app.command("wait");
        assertTrue(app.top() instanceof CrmCustomerDetailActivity);
        Colleagues.open(app, "history/list");
        assertNotNull(app.find("User 13900000034: Send the quote"));
        assertNotNull(app.find("User 13900000034: Zhou Min"));
    }

    @Test
    public void aCustomerWithoutANameIsNotCreated() throws Exception {
        String company = SignedIn.as(server, "13900000022", "Nameless Co");
        app.launch();
        Colleagues.open(app, "customer/create/0");
        app.command("tap groups_titlebar_right_btn");

        assertNull(server.store.find("customers", "company_id", company));
        assertTrue(app.top() instanceof CrmCreateCustomerActivity);
    }
}
