package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.smart.activity.crm.CrmCreateCustomerActivity;
import com.smart.activity.crm.CrmCreateWorkRecordActivity;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CRM: create a customer, then write a work record about the customer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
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
    public void aCustomerWithoutANameIsNotCreated() throws Exception {
        String company = SignedIn.as(server, "13900000022", "Nameless Co");
        app.launch();
        Colleagues.open(app, "customer/create/0");
        app.command("tap groups_titlebar_right_btn");

        assertNull(server.store.find("customers", "company_id", company));
        assertTrue(app.top() instanceof CrmCreateCustomerActivity);
    }
}
