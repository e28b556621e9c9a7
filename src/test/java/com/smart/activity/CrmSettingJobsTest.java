package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** CRM settings: a manager adds a customer status, an opportunity phase and a source, then, with the CRM
 * module paid for by the test's own call, creates an opportunity; the CRM's intro counts its sales team, and the
 * customer list's 最近推进 puts the customer changed last first. */
// The app asks the back end for the CRM settings at most once in two minutes (ConfigLoadTask), so the settings test,
// which starts from its company's stored settings, runs before the customer list loads them for another company.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CrmSettingJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    /** On the start's default screen: the company's page, the customer's page and the new opportunity scroll. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void addAStatusAPhaseAndASourceThenCreateAnOpportunity() throws Exception {
        String company = SignedIn.as(server, "13900000041", "Sales Co");
        app.launch();
        app.command("tap mine_btn");
        app.command("tap more_company_admin_setting_root");
        app.command("swipe scroll_root up");
        app.command("swipe scroll_root up");
        app.command("tap organization_crm_setting_root");
        add("crm_setting_customer_status_root", "type dialog_edit Hot lead");
        add("crm_setting_step_root", "type dialog_edit Won", "type dialog_edit2 100");
        add("crm_setting_source_root", "type dialog_edit Referral");
        JSONObject config = server.store.find("crm_config", "company_id", company);
        assertTrue(config.getJSONArray("customer_status_config").contains("Hot lead"));
        assertEquals("Won", config.getJSONArray("phase_config").getJSONObject(0).getString("key"));

        JSONObject paid = server.store.get("companies", company);
        paid.getJSONObject("module_crm").put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        Colleagues.signIn("13900000041", company);
        app.launch();
        Colleagues.open(app, "customer/create/0");
        app.command("type customer_name_edit Wang Fang");
        app.command("tap groups_titlebar_right_btn");
        JSONObject customer = server.store.find("customers", "name", "Wang Fang");
        Colleagues.open(app, "customer/detail/" + customer.getString("id"));
        app.command("swipe scroll up");
        app.command("tap customer_create_sale_btn");
        app.command("type sales_opportunity_name_edit Big deal");
        app.command("swipe scroll up");
        app.command("tap sales_opportunity_phase_edit");
        app.command("tap Won");
        // the real amount's dialog has no button (a hidden string): the user closes its keyboard, then it
        app.command("back");
        app.command("back");
        assertEquals("Won 100%", ((TextView) app.find("sales_opportunity_phase_edit")).getText().toString());
        app.command("tap sales_opportunity_source_edit");
        app.command("tap Referral");
        app.command("tap groups_titlebar_right_btn");

        JSONObject opportunity = server.store.find("opportunities", "name", "Big deal");
        assertEquals(customer.getString("id"), opportunity.getString("customer_id"));
        assertEquals("Referral", opportunity.getString("sale_source"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theCrmIntroCountsTheSalesTeam() throws Exception {
        String company = SignedIn.as(server, "13900000042", "Team Co");
        Colleagues.join(server, "13900000043", company);
        Colleagues.join(server, "13900000044", company);
        // Signed in anew, the app knows the colleagues who joined.
        Colleagues.signIn("13900000042", company);
        app.launch();
        app.command("tap mine_btn");
        app.command("tap more_company_admin_setting_root");
        app.command("swipe scroll_root up");
        app.command("swipe scroll_root up");
        app.command("tap organization_crm_function_root");
        app.command("tap 开通");
        app.command("tap Team Co");
        app.command("tap 确定");

        assertEquals("授权用户: 3人", ((TextView) app.find("crm_user_count")).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void recentProgressPutsTheCustomerChangedLastFirst() throws Exception {
        String company = SignedIn.as(server, "13900000045", "Progress Co");
        // The CRM module opened with the whole company as its sales team and paid for by the test's own call: a user
        // outside the sales team finds the customer list under the 请开通 cover.
        JSONObject paid = server.store.get("companies", company);
        paid.getJSONObject("module_crm").put("group_id", paid.getString("root_group"));
        paid.getJSONObject("module_crm").put("init_date", stubserver.Store.stamp());
        paid.getJSONObject("module_crm").put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        Colleagues.signIn("13900000045", company);
        DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        // Zoe was made earlier, so the list (newest first) starts with Aaron however fast the two are made.
        ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Aaron\",\"status_change_time\":\""
                + LocalDateTime.now().minusDays(10).format(minutes) + "\"},{\"name\":\"Zoe\",\"status_change_time\":\""
                + LocalDateTime.now().minusHours(1).format(minutes) + "\",\"created\":\""
                + LocalDateTime.now().minusDays(20).format(minutes) + ":00\"}]");
        app.launch();
        Colleagues.open(app, "customer/alllist/0");
        assertEquals("Aaron", firstCustomer());
        app.command("tap 最近推进");

        assertEquals("Zoe", firstCustomer());
    }

    /** The name in the customer list's first row. */
    private String firstCustomer() {
        ListView list = (ListView) app.find("contact_list");
        return ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    /** Opens a setting from the CRM settings, adds one entry by its footer row and saves with 完成. */
    private void add(String setting, String... typing) throws Exception {
        app.command("tap " + setting);
        app.command("tap Add");
        for (String line : typing) {
            app.command(line);
        }
        app.command("tap 确定");
        app.command("tap 完成");
    }
}
