package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

/** Payments: behind the plan check a manager renews; the payment answers unpaid and the check stays closed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PaymentJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void aPaymentAnswersUnpaidAndThePlanStaysClosed() throws Exception {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        UserProfile user = ServerApi.register("13900000031", "Boss", "secret12", "", null).getData();
        String company = ServerApi.createCompany(user.getId(), user.getToken(), "Unpaid Co").getData().getCompany_info().getId();
        Colleagues.signIn("13900000031", company);
        JSONObject level = new JSONObject();
        level.put("level", "6-50");
        level.put("price", JSONArray.parseArray("[{\"days\":\"365\",\"display_price\":\"990\",\"real_price\":\"990\"}]"));
        server.store.put("pay_levels", level);
        app.launch();
        Colleagues.open(app, "shenpi/create/0");
        Colleagues.confirm(app);
        app.command("type payment_number_edit 10");
        app.command("tap confirm_pay_btn");
        app.command("tap payment_alipay");

        assertTrue(app.top() instanceof ChoosePaymentActivity);
        assertEquals("unpaid", server.store.find("orders", "company_id", company).getString("status"));
        assertTrue(LocalDate.parse(server.store.get("companies", company).getString("payed_time")).isBefore(LocalDate.now()));
        Colleagues.open(app, "shenpi/create/0");
        assertTrue(app.top() instanceof ChoosePaymentActivity);
    }
}
