package com.tornero.ai;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.activity.FirstChangePasswordActivity;
import com.smart.activity.LoginTestAccountActivity;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.SwitchOrganizationActivity;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.net.ServerApi;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (a forgotten password, the demo account, a bound e-mail, the ID), driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Before
    public void signedOut() {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithTheNewOne() throws Exception {
        ServerApi.register("13700000001", "User 13700000001", "secret12", "", null);
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13700000001");
        app.command("tap groups_forget_password_btn");
        app.command("tap 确定");
        assertEquals("你的密码已经发送到你的手机上,请注意查收", ShadowToast.getTextOfLatestToast());
        String sent = server.store.get("sent_passwords", "13700000001").getString("password");
        app.command("type groups_register_password_edit " + sent);
        app.command("tap groups_register_go");

        assertTrue(app.top() instanceof SwitchOrganizationActivity);
        assertEquals("60003", ServerApi.newLogin("13700000001", "secret12").getErrorcode());
    }

    @Test
    public void aDemoAccountReachesItsHomeThenBecomesARealAccount() throws Exception {
        app.launch();
        app.command("tap btn_test");
        app.command("type phone_edittext 13700000002");
        app.command("tap btn_get_verify");
        app.command("type verify_edittext " + server.store.get("verify_codes", "13700000002").getString("code"));
        app.command("tap choose_people_root");
        app.command("tap 11-20人");
        app.command("tap btn_next");

        JSONObject company = server.store.get("companies", server.store.find("users", "account", "13700000002").getString("company_id"));
        assertEquals("11-20", company.getJSONObject("config_init").getString("level"));
        assertEquals(company.getString("id"), UserSession.getCurrentUser().getCom_info().getId());
        assertTrue(app.top() instanceof SmartCoverTabActivity);
        app.command("tap presentation_build_button");
        app.command("type name Zhao Min");
        app.command("type password_1 secret12");
        app.command("type password_2 secret12");
        app.command("tap btn_next");

        JSONObject user = server.store.find("users", "account", "13700000002");
        assertEquals("Zhao Min", user.getString("nickname"));
        assertNull(user.getString("is_test_company"));
        assertEquals("TRUE", ServerApi.newLogin("13700000002", "secret12").getResult());
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
        assertNotNull(app.find("Zhao Min创建"));
    }

    @Test
    public void aPhoneThatAnotherAccountUsesIsRefusedForADemoAndForBinding() throws Exception {
        ServerApi.register("13700000011", "Zhang San", "secret12", "", null);
        app.launch();
        app.command("tap btn_test");
        app.command("type phone_edittext 13700000011");
        app.command("tap btn_get_verify");
        assertNotNull(app.find("该联系方式已经注册,请直接登录"));
        assertNull(server.store.get("verify_codes", "13700000011"));

        SignedIn.as(server, "13700000012", "Bind Co");
        app.launch();
        Router.getInstance().open("set/bind_account");
        app.command("wait");
        app.command("tap bind_phone_root");
        app.command("type dialog_edit 13700000011");
        app.command("tap 确定");
        assertNotNull(app.find("该联系方式已经注册,不能绑定"));
        app.command("tap 确定");

        assertNull(server.store.find("users", "account", "13700000012").get("phones"));
        assertNull(server.store.get("verify_codes", "13700000011"));
    }

    @Test
    public void anEmailThatAnotherAccountSignedUpWithIsRefusedForBinding() throws Exception {
        ServerApi.register("zhang@example.com", "Zhang Mail", "secret12", "", null);
        SignedIn.as(server, "13700000013", "Mail Bind Co");
        app.launch();
        Router.getInstance().open("set/bind_account");
        app.command("wait");
        app.command("tap bind_email_root");
        app.command("type dialog_edit zhang@example.com");
        app.command("tap 确定");

        assertNotNull(app.find("该联系方式已经注册,不能绑定"));
        assertNull(server.store.find("users", "account", "13700000013").get("emails_check"));
    }

    @Test
    public void aForgottenPasswordAndLogInByABoundPhoneReachItsAccount() throws Exception {
        SignedIn.as(server, "13700000021", "Phone Co");
        String id = UserSession.getUserId();
        ServerApi.bindContact(id, UserSession.getCurrentUser().getToken(), "13700000022", "phone");
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13700000022");
        app.command("tap groups_forget_password_btn");
        app.command("tap 确定");
        assertEquals("你的密码已经发送到你的手机上,请注意查收", ShadowToast.getTextOfLatestToast());
        app.command("type groups_register_password_edit " + server.store.get("sent_passwords", "13700000022").getString("password"));
        app.command("tap groups_register_go");
        app.command("tap Phone Co");

        assertEquals(id, UserSession.getUserId());
        assertTrue(app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    public void aMemberTheManagerAddedChangesTheSentPasswordAtTheFirstLogIn() throws Exception {
        String company = SignedIn.as(server, "13700000031", "First Co");
        ServerApi.createGroupMembers(UserSession.getUserId(), UserSession.getCurrentUser().getToken(),
                "[\"13700000032|Wang Fang|\"]", server.store.get("companies", company).getString("root_group"));
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13700000032");
        app.command("tap groups_forget_password_btn");
        app.command("tap 确定");
        app.command("type groups_register_password_edit " + server.store.get("sent_passwords", "13700000032").getString("password"));
        app.command("tap groups_register_go");
        assertTrue(app.top() instanceof FirstChangePasswordActivity);
        app.command("type editText1 fresh123");
        app.command("type editText2 fresh123");
        app.command("tap go_next");

        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof SwitchOrganizationActivity);
        assertNotNull(ServerApi.newLogin("13700000032", "fresh123").getData());
        assertNull(server.store.find("users", "account", "13700000032").get("is_new_user"));
    }

    @Test
    public void aMemberTheManagerAddedWhoSignsUpWithThatPhoneChangesTheSentPasswordFirst() throws Exception {
        String company = SignedIn.as(server, "13700000033", "Second Co");
        ServerApi.createGroupMembers(UserSession.getUserId(), UserSession.getCurrentUser().getToken(),
                "[\"13700000034|Zhao Lei|\"]", server.store.get("companies", company).getString("root_group"));
        // the password the member is sent, as 忘记密码 sends it
        ServerApi.resetPwd("13700000034");
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        app.launch();
        app.command("tap btn_register");
        app.command("type register_username 13700000034");
        app.command("tap register_btn");
        app.command("type groups_register_welcome_edt_psw " + server.store.get("sent_passwords", "13700000034").getString("password"));
        app.command("tap groups_register_welcome_next");

        assertTrue(app.top() instanceof FirstChangePasswordActivity);
    }

    @Test
    public void aWrongDemoCodeIsRefused() throws Exception {
        app.launch();
        app.command("tap btn_test");
        app.command("type phone_edittext 13700000003");
        app.command("tap btn_get_verify");
        String code = server.store.get("verify_codes", "13700000003").getString("code");
        app.command("type verify_edittext " + (code.equals("000000") ? "000001" : "000000"));
        app.command("tap choose_people_root");
        app.command("tap 1-10人");
        app.command("tap btn_next");

        assertNotNull(app.find("验证码输入错误"));
        assertTrue(app.top() instanceof LoginTestAccountActivity);
        assertNull(server.store.find("users", "account", "13700000003"));
    }

    @Test
    public void bindAnEmailAndConfirmItByItsLink() throws Exception {
        SignedIn.as(server, "13700000004", "Mail Co");
        app.launch();
        Router.getInstance().open("set/bind_account");
        app.command("wait");
        app.command("tap bind_email_root");
        app.command("type dialog_edit wang@example.com");
        app.command("tap 确定");
        app.command("tap 确定");
        assertEquals("wang@example.com (未验证)", ((TextView) app.find("bind_email_hint")).getText().toString());
        StartJobsTest.openLink("wang@example.com");
        app.command("back");
        Router.getInstance().open("set/bind_account");
        app.command("wait");

        assertEquals("wang@example.com", ((TextView) app.find("bind_email_hint")).getText().toString());
    }

    @Test
    public void logInWithTheIdThatTheMePageShows() throws Exception {
        SignedIn.as(server, "13700000005", "Id Co");
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        String id = server.store.find("users", "account", "13700000005").getString("tuishiben_id");
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit " + id);
        app.command("type groups_register_password_edit secret12");
        app.command("tap groups_register_go");
        app.command("tap Id Co");
        app.command("tap index_close_img_black");
        app.command("tap mine_btn");

        assertEquals("NovaID: " + id, ((TextView) app.find("more_user_id")).getText().toString());
    }
}
