package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

/** CRM settings: a manager adds a customer status, an opportunity phase and a source, then, with the CRM
 * module paid for by the test's own call, creates an opportunity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CrmSettingJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void addAStatusAPhaseAndASourceThenCreateAnOpportunity() throws Exception {
        String company = SignedIn.as(server, "13900000041", "Sales Co");
        app.launch();
        app.command("tap mine_btn");
        app.command("tap more_company_admin_setting_root");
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
        app.command("tap customer_create_sale_btn");
        app.command("type sales_opportunity_name_edit Big deal");
        app.command("tap sales_opportunity_phase_edit");
        app.command("tap Won");
        app.command("tap sales_opportunity_source_edit");
        app.command("tap Referral");
        app.command("tap groups_titlebar_right_btn");

        JSONObject opportunity = server.store.find("opportunities", "name", "Big deal");
        assertEquals(customer.getString("id"), opportunity.getString("customer_id"));
        assertEquals("Referral", opportunity.getString("sale_source"));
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
