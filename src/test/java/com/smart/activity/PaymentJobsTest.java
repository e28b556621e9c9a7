package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/**
 * Payments: behind the plan check a manager renews from the billing stand-in's price table; the payment answers
 * unpaid and the check stays closed. Referral: the companies signed up through the user's link, and those paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PaymentJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void anUnknownAgentCodeShowsOnlyItsNotFoundDialog() throws Exception {
        SignedIn.as(server, "13900000041", "Agent Co");
        app.launch();
        ActivityNavigator.startSettingAgentSearch(app.top());
        app.command("wait");
        app.command("type agent_name_edit 999999");
        app.command("tap setting_agent_next_btn");

        assertNotNull(app.find("找不到该代理商，请联系你的代理商确定其准确代码"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaymentAnswersUnpaidAndThePlanStaysClosed() throws Exception {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        UserProfile user = ServerApi.register("13900000031", "Boss", "secret12", "", null).getData();
        String company = ServerApi.createCompany(user.getId(), user.getToken(), "Unpaid Co").getData().getCompany_info().getId();
        Colleagues.signIn("13900000031", company);
        app.launch();
        Colleagues.open(app, "shenpi/create/0");
        app.command("tap 现在续费");
        assertTrue(app.top() instanceof PaymentActivity);
        app.command("type payment_number_edit 10");
        assertEquals("6-50人", ((TextView) app.find("choose_people_text")).getText().toString());
        app.command("tap confirm_pay_btn");
        app.command("tap payment_alipay");

        assertTrue(app.top() instanceof ChoosePaymentActivity);
        app.command("tap payment_wechat");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ChoosePaymentActivity);
        assertEquals("unpaid", server.store.find("orders", "company_id", company).getString("status"));
        assertTrue(LocalDate.parse(server.store.get("companies", company).getString("payed_time")).isBefore(LocalDate.now()));
        Colleagues.open(app, "shenpi/create/0");
        assertTrue(app.top() instanceof ChoosePaymentActivity);
        assertNotNull(app.find("续费专业版即可继续使用此功能"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aPlanEndingInThreeDaysIsToldInTheCompanyChatWhoseRowOpensTheRenewal() throws Exception {
        String company = SignedIn.as(server, "13900000042", "Ending Co");
        com.alibaba.fastjson.JSONObject ending = server.store.get("companies", company);
        ending.put("payed_time", LocalDate.now().plusDays(3).toString());
        server.store.put("companies", ending);
        Colleagues.signIn("13900000042", company);
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + ending.getString("root_group") + "/0");
        assertNotNull(app.find("本群专业版将于3天后到期"));
        app.command("tap 现在续费");

        assertTrue(app.top() instanceof PaymentActivity);
    }

    @Test
    public void theReferralQueryCountsTheCompaniesSignedUpThroughTheLinkAndThosePaid() throws Exception {
        SignedIn.as(server, "13900000032", "Promoter Co");
        String promoter = UserSession.getUserId();
        for (String phone : new String[] {"13900000033", "13900000034", "13900000035"}) {
            UserProfile user = ServerApi.register(phone, "User " + phone, "secret12", "", null).getData();
            if (!phone.equals("13900000035")) {
                // The sign-up came through the promoter's link.
                JSONObject stored = server.store.get("users", user.getId());
                stored.put("promoter", promoter);
                server.store.put("users", stored);
            }
            ServerApi.createCompany(user.getId(), user.getToken(), "Company of " + phone);
        }
        JSONObject paid = server.store.find("companies", "company_name", "Company of 13900000034");
        paid.put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        Colleagues.signIn("13900000032", server.store.find("companies", "company_name", "Promoter Co").getString("id"));
        app.launch();
        ActivityNavigator.startTuiGuangQuery(app.top());
        app.command("wait");

        assertTrue(app.top() instanceof TuiGuangQueryActivity);
        assertEquals("新注册组织: 2", ((TextView) app.find("head_tuiguang_query_total")).getText().toString());
        assertEquals("未付费: 1", ((TextView) app.find("head_tuiguang_query_no_pay_num")).getText().toString());
        assertEquals("已付费: 1", ((TextView) app.find("head_tuiguang_query_pay_num")).getText().toString());
    }
}
