package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.custom.OperateDialog;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The organisation: a manager adds a department, adds a member by name and phone within the paid seats, adds a
 * colleague to a department and makes a colleague a department admin; a user's pending application to join, which the
 * user cancels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class OrganizationJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void theInviteAndMessageSwitchesKeepTheirStateAfterLoggingInAgain() throws Exception {
        String company = SignedIn.as(server, "13960000091", "Switch Co");
        app.launch();
        ActivityNavigator.startOrganizationManage(app.top());
        app.command("wait");
        app.command("tap organization_invite_enable_root");
        assertNotNull(app.find("仅管理员可以邀请成员加入"));
        // 消息功能设置's switch, as its screen sends it.
        UserProfile manager = UserSession.getCurrentUser();
        ServerApi.changeCompanyDisableTrans(manager.getId(), manager.getToken(), company, "1");

        Colleagues.signIn("13960000091", company);
        assertEquals("1", UserSession.getCurrentUser().getCom_info().getExt_config().getDisable_trans());
        app.launch();
        ActivityNavigator.startOrganizationManage(app.top());
        app.command("wait");
        assertNotNull(app.find("仅管理员可以邀请成员加入"));
    }

    @Test
    public void addADepartment() throws Exception {
        String company = SignedIn.as(server, "13920000001", "Tree Co");
        String root = server.store.get("companies", company).getString("root_group");
        app.launch();
        Colleagues.open(app, "group/create/" + root);
        app.command("type department_name_edit Sales");
        app.command("tap groups_titlebar_right_btn");

        JSONObject sales = server.store.find("groups", "group_name", "Sales");
        assertEquals(root, sales.getString("parent_id"));
        assertNotNull(ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(sales.getString("id")));
        assertTrue(app.top() instanceof MemberListActivity);
    }

    @Test
    public void aDepartmentNeedsAName() throws Exception {
        String company = SignedIn.as(server, "13920000005", "Blank Co");
        app.launch();
        Colleagues.open(app, "group/create/" + server.store.get("companies", company).getString("root_group"));
        app.command("type department_name_edit");
        app.command("tap groups_titlebar_right_btn");

        assertEquals("部门名称不能为空", ShadowToast.getTextOfLatestToast());
        // the root and the group of members in no department
        assertEquals(2, server.store.all("groups").stream().filter(g -> company.equals(g.getString("company_id"))).count());
        assertTrue(app.top() instanceof CreateDepartmentActivity);
    }

    @Test
    public void addAMemberByNameAndPhone() throws Exception {
        String company = withSeats("13920000011", "People Co", 20);
        String root = server.store.get("companies", company).getString("root_group");
        Colleagues.open(app, "mate/create/" + root);
        app.command("tap option_input");
        app.command("type dialog_edit Wang Fang");
        app.command("type dialog_edit2 13920000012");
        app.command("tap 确定");

        JSONObject user = server.store.find("users", "account", "13920000012");
        assertEquals("Wang Fang", user.getString("nickname"));
        assertTrue(server.store.get("groups", root).getJSONArray("users").contains(user.getString("id")));
        assertTrue(server.store.get("companies", company).getJSONArray("members").contains(user.getString("id")));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void bothContactsOfThePhoneAreInvited() throws Exception {
        String company = withSeats("13920000063", "Invite Co", 20);
        String root = server.store.get("companies", company).getString("root_group");
        app.command("contact Zhao Lei 13800000071");
        app.command("contact Qian Li 13800000072");
        Colleagues.open(app, "mate/create/" + root);
        app.command("tap option_phone");
        // each row's 邀请 turns to 已邀请, so the next 邀请 in sight is the other row's
        app.command("tap 邀请");
        app.command("tap 邀请");

        for (String phone : new String[] {"13800000071", "13800000072"}) {
            JSONObject user = server.store.find("users", "account", phone);
            assertTrue(server.store.get("companies", company).getJSONArray("members").contains(user.getString("id")));
        }
    }

    @Test
    public void makeAColleagueADepartmentAdmin() throws Exception {
        String company = SignedIn.as(server, "13920000031", "Lead Co");
        String colleague = Colleagues.join(server, "13920000032", company);
        String root = server.store.get("companies", company).getString("root_group");
        // Signed in anew, the app knows the colleague who joined.
        Colleagues.signIn("13920000031", company);
        app.launch();
        Colleagues.open(app, "group/detail/" + root);
        app.command("tap groups_titlebar_right_btn");
        app.command("tap setting_groups_ajust_owner_root");
        View row = app.find("User 13920000032");
        while (row.findViewById(R.id.contact_icon_set_admin) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.contact_icon_set_admin).performClick();
        app.command("wait");
        app.command("tap 确定");

        assertTrue(server.store.get("groups", root).getJSONArray("admins").contains(colleague));
        // an admin, not the department's head
        assertNotNull(app.find("User 13920000032"));
        assertNull(app.find("User 13920000032(负责人)"));
    }

    @Test
    public void addAColleagueToADepartment() throws Exception {
        String company = SignedIn.as(server, "13920000051", "Team Co");
        String colleague = Colleagues.join(server, "13920000052", company);
        UserProfile manager = UserSession.getCurrentUser();
        String support = ServerApi.createGroup(manager.getId(), manager.getToken(),
                server.store.get("companies", company).getString("root_group"), "Support").getData().getGroup_id();
        Colleagues.signIn("13920000051", company);
        app.launch();
        Colleagues.open(app, "mate/create/" + support);
        app.command("tap option_tuishiben");
        app.command("tap User 13920000052");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(server.store.get("groups", support).getJSONArray("users").contains(colleague));
        assertNotNull(ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(support).getUser(colleague));
    }

    @Test
    public void aColleaguesCardOffersACallToTheirPhone() throws Exception {
        String company = SignedIn.as(server, "13920000061", "Card Co");
        String colleague = Colleagues.join(server, "13920000062", company);
        Colleagues.signIn("13920000061", company);
        app.launch();
        ActivityNavigator.startUserInfo(app.top(), colleague);
        app.command("wait");
        assertEquals("13920000062", ((TextView) app.find("user_phone_text")).getText().toString());
        app.command("tap user_phone_root");

        assertNotNull(app.find("拨打电话"));
    }

    @Test
    public void noOneIsAddedWhenTheSeatsAreTaken() throws Exception {
        String company = withSeats("13920000021", "Full Co", 1);
        Colleagues.open(app, "mate/create/" + server.store.get("companies", company).getString("root_group"));
        app.command("tap option_input");

        assertNull(app.find("dialog_edit"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof OperateDialog);
    }

    @Test
    public void aPendingApplicationStaysAfterLoggingInAgainAndIsCancelled() throws Exception {
        String company = SignedIn.as(server, "13920000041", "Queue Co");
        UserSession.setCurrentUser(null, false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        UserProfile user = ServerApi.register("13920000042", "User 13920000042", "secret12", "", null).getData();
        ServerApi.userApply(user.getId(), user.getToken(), company, "");
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13920000042");
        app.command("type groups_register_password_edit secret12");
        app.command("tap groups_register_go");
        assertNotNull(app.find("等待审核"));
        app.command("tap Queue Co");
        app.command("tap 取消申请");

        assertEquals("已取消申请", ShadowToast.getTextOfLatestToast());
        assertEquals("4", server.store.find("join_applies", "user_id", user.getId()).getString("state"));
        assertNull(app.find("Queue Co"));

        // The manager's list keeps it, cancelled, with nothing left to answer.
        Colleagues.signIn("13920000041", company);
        app.launch();
        Colleagues.open(app, "history/list");
        app.command("tap flipper_root");
        assertTrue(app.top() instanceof ManageJoinOrganizationActivity);
        assertNotNull(app.find("已取消申请"));
        assertFalse(app.find("apply_approve_btn").isShown());
    }

    /**
     * The manager of a new company, the app started, with that many paid seats set by the test's own call; the
     * session is taken again after the company's first sync, so it holds them.
     */
    private String withSeats(String phone, String companyName, int seats) throws Exception {
        String company = SignedIn.as(server, phone, companyName);
        app.launch();
        JSONObject paid = server.store.get("companies", company);
        paid.put("payed_level", "pro-" + seats);
        server.store.put("companies", paid);
        Colleagues.signIn(phone, company);
        return company;
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theSalesTeamsMemberPageListsTheMembers() throws Exception {
        String company = SignedIn.as(server, "13920000071", "Team List Co");
        Colleagues.join(server, "13920000072", company);
        Colleagues.signIn("13920000071", company);
        app.launch();
        Colleagues.open(app, "salesteam/list/0");

        assertNotNull(app.find("User 13920000072"));
    }
}
