package com.tornero.ai;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.activity.CompanyFunctionFinishActivity;
import com.smart.activity.EmailUnverifyActivity;
import com.smart.activity.LoginActivity;
import com.smart.activity.RegisterWelcome;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.SwitchOrganizationActivity;
import com.smart.base.UserSession;
import com.smart.content.RegisterUserInfo;
import com.smart.net.ServerApi;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;

/** The jobs of the start (sign-up, company, log-in, home, log-out), each driven through the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Before
    public void signedOut() {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpWithPhoneThenChooseACompany() throws Exception {
        app.launch();
        app.command("tap btn_register");
        app.command("type register_username 13800000001");
        app.command("tap register_btn");
        app.command("type groups_register_phone_identify_code " + server.store.get("verify_codes", "13800000001").getString("code"));
        app.command("tap groups_register_phone_next");
        app.command("type groups_register_psw_1_edt secret12");
        app.command("type groups_register_psw_2_edt secret12");
        app.command("tap groups_register_email_next");
        app.command("tap groups_user_head_pic1_layer");
        app.command("type groups_register_name_edt Li Lei");
        app.command("tap groups_register_head_name_next");

        JSONObject user = server.store.find("users", "account", "13800000001");
        assertEquals("Li Lei", user.getString("nickname"));
        assertEquals(user.getString("id"), UserSession.getCurrentUser().getId());
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
    }

    @Test
    public void signUpByEmailWaitsForItsLink() throws Exception {
        app.launch();
        app.command("tap btn_register");
        app.command("tap register_mail");
        app.command("type register_username li@example.com");
        app.command("tap register_btn");
        app.command("type groups_register_psw_1_edt secret12");
        app.command("type groups_register_psw_2_edt secret12");
        app.command("tap groups_register_email_next");
        app.command("tap groups_user_head_pic1_layer");
        app.command("type groups_register_name_edt Li Lei");
        app.command("tap groups_register_head_name_next");
        assertTrue(app.top() instanceof EmailUnverifyActivity);
        app.command("tap groups_email_unverify_btn");
        assertEquals("邮箱验证不通过", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof EmailUnverifyActivity);
        openLink("li@example.com");
        app.command("tap groups_email_unverify_btn");

        assertEquals(server.store.find("users", "account", "li@example.com").getString("id"), UserSession.getCurrentUser().getId());
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
    }

    @Test
    public void createACompany() throws Exception {
        ServerApi.register("13800000002", "User 13800000002", "secret12", "", null);
        UserSession.setCurrentUser(ServerApi.newLogin("13800000002", "secret12").getData(), false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        app.launch();
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
        app.command("tap company_btn");
        app.command("type company_name Acme Works");
        app.command("tap 10人及以下");
        app.command("tap next");
        app.command("tap right_img_root");
        app.command("tap finish");

        JSONObject company = server.store.find("companies", "company_name", "Acme Works");
        assertEquals(server.store.find("users", "account", "13800000002").getString("id"), company.getString("creator_uid"));
        assertEquals(company.getString("id"), UserSession.getCurrentUser().getCom_info().getId());
        assertTrue(app.top() instanceof CompanyFunctionFinishActivity);
        assertEquals("Acme Works", ((TextView) app.find("company_name")).getText().toString());
    }

    @Test
    public void logInWithPasswordAndChooseTheCompany() throws Exception {
        String companyId = account("13800000003", "Blue Harbour");
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13800000003");
        app.command("type groups_register_password_edit secret12");
        app.command("tap groups_register_go");
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
        app.command("tap Blue Harbour");

        assertEquals(companyId, UserSession.getCurrentUser().getCom_info().getId());
        assertTrue(app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() throws Exception {
        account("13800000006", "Grey Stone");
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13800000006");
        app.command("type groups_register_password_edit secret13");
        app.command("tap groups_register_go");

        assertNotNull(app.find("密码错误，请重新输入"));
        assertTrue(app.top() instanceof LoginActivity);
        assertNull(UserSession.getCurrentUser());
    }

    @Test
    public void signUpWithATakenPhoneLogsInInstead() throws Exception {
        account("13800000007", "Old Mill");
        app.launch();
        app.command("tap btn_register");
        app.command("type register_username 13800000007");
        app.command("tap register_btn");
        assertTrue(app.top() instanceof RegisterWelcome);
        app.command("type groups_register_welcome_edt_psw secret12");
        app.command("tap groups_register_welcome_next");

        assertEquals(server.store.find("users", "account", "13800000007").getString("id"), UserSession.getCurrentUser().getId());
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
        assertNotNull(app.find("Old Mill"));
    }

    @Test
    public void homeShowsItsTabs() throws Exception {
        SignedIn.as(server, "13800000004", "Green Field");
        app.launch();

        assertTrue(app.top() instanceof SmartCoverTabActivity);
        assertEquals(5, ((TabActivity) app.top()).getTabWidget().getTabCount());
        app.command("tap mine_btn");
        assertEquals(4, ((TabActivity) app.top()).getTabHost().getCurrentTab());
        assertEquals("Green Field", ((TextView) app.find("more_company_name")).getText().toString());
    }

    @Test
    public void logOut() throws Exception {
        SignedIn.as(server, "13800000005", "Red Hill");
        String token = server.store.find("users", "account", "13800000005").getString("token");
        app.launch();
        app.command("tap mine_btn");
        app.command("tap setting_exit_root");
        app.command("tap 确定");

        assertNull(UserSession.getCurrentUser());
        assertTrue(app.top() instanceof InitActivity);
        assertNotEquals(token, server.store.find("users", "account", "13800000005").getString("token"));
    }

    /** Opens the confirmation link that the back end keeps for the e-mail, as its owner would from the mailbox. */
    static void openLink(String email) throws Exception {
        try (InputStream page = new URL(server.store.get("email_confirmations", email).getString("link")).openStream()) {
            page.readAllBytes();
        }
    }

    /** A user with the password secret12 and a company of that name paid for a year, through the back end's own actions. */
    private static String account(String phone, String companyName) {
        RegisterUserInfo user = ServerApi.register(phone, "User " + phone, "secret12", "", null);
        String id = ServerApi.createCompany(user.getData().getId(), user.getData().getToken(), companyName).getData()
                .getCompany_info().getId();
        JSONObject company = server.store.get("companies", id);
        company.put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", company);
        return id;
    }
}
