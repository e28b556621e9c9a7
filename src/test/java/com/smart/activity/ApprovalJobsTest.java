package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.ShenpiConfigItemContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.tcp.TcpConnection;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Approvals: in a new company a member picks sick leave from the company's approval types and asks two approvers in
 * turn; the first approver's agreement passes it to the second, who then sees it waiting on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ApprovalJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void askTwoApproversForLeave() throws Exception {
        String company = SignedIn.as(server, "13900000011", "Approve Co");
        String manager = UserSession.getCurrentUser().getId();
        String member = Colleagues.join(server, "13900000012", company);
        String second = Colleagues.join(server, "13900000013", company);
        Colleagues.signIn("13900000012", company);
        app.launch();
        Colleagues.open(app, "shenpi/list/0");
        app.command("tap flow_list_bottom");
        tapRow("考勤 (4)");
        tapRow("请假");
        app.command("tap 类型");
        app.command("tap 病假");
        ((EditText) app.find("setting_days").findViewById(R.id.setting_edit)).setText("2");
        app.command("tap 开始");
        app.command("tap 确定");
        app.command("tap 结束");
        app.command("tap 确定");
        app.command("tap add_approver_root");
        app.command("tap User 13900000011(管理员)");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap add_approver_root");
        app.command("tap User 13900000013");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        JSONObject flow = server.store.find("flows", "flow_uid", member);
        assertEquals("2", flow.getJSONObject("item").getString("subtype"));
        assertEquals(manager, flow.getString("cur_apr_uid"));
        assertTrue(app.top() instanceof FlowListActivity);

        Colleagues.signIn("13900000011", company);
        app.launch();
        Colleagues.open(app, "shenpi/detail/" + flow.getString("id"));
        assertNotNull(app.find("第一审批人"));
        assertNotNull(app.find("第二审批人"));
        app.command("tap approver_operate_agree");
        // Agreeing is confirmed in a dialog whose buttons' labels are hidden strings, so the dialog shows no button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(View.GONE, confirm.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        confirm.dismiss();
        // What the dialog's button sends.
        JSONObject first = flow.getJSONArray("aprs_info").getJSONObject(0);
        ServerApi.handleFlow(manager, token(), flow.getString("id"), "1", "", "Fine", first.getString("apr_id"));

        Colleagues.signIn("13900000013", company);
        app.launch();
        Colleagues.open(app, "shenpi/detail/" + flow.getString("id"));
        assertEquals(second, server.store.get("flows", flow.getString("id")).getString("cur_apr_uid"));
        assertTrue(shown(app.top().getWindow().getDecorView(), R.id.approver_operate_agree));
    }

    @Test
    public void approversActInTurn() throws Exception {
        String company = SignedIn.as(server, "13900000014", "Turn Co");
        String manager = UserSession.getCurrentUser().getId();
        String member = Colleagues.join(server, "13900000015", company);
        String other = Colleagues.join(server, "13900000016", company);
        Colleagues.signIn("13900000015", company);
        String id = apply("[\"" + manager + "\",\"" + other + "\"]");
        JSONArray approvers = server.store.get("flows", id).getJSONArray("aprs_info");

        // Only the approver the flow waits on may act, and only on the flow's own approver entry.
        Colleagues.signIn("13900000016", company);
        assertFalse(ServerApi.handleFlow(other, token(), id, "1", "", "", approvers.getJSONObject(1).getString("apr_id")).getResult().equals("TRUE"));
        // The manager hands it to the member, who comes next, before the other approver.
        Colleagues.signIn("13900000014", company);
        assertTrue(ServerApi.handleFlow(manager, token(), id, "3", member, "", approvers.getJSONObject(0).getString("apr_id")).getResult().equals("TRUE"));
        JSONObject flow = server.store.get("flows", id);
        assertEquals(member, flow.getString("cur_apr_uid"));
        assertEquals("3", flow.getJSONArray("aprs_info").getJSONObject(0).getString("status"));
        assertEquals(other, flow.getJSONArray("aprs_info").getJSONObject(2).getString("user_id"));
        // The member agrees, the other approver rejects: the flow ends rejected.
        Colleagues.signIn("13900000015", company);
        ServerApi.handleFlow(member, token(), id, "1", "", "", "");
        Colleagues.signIn("13900000016", company);
        ServerApi.handleFlow(other, token(), id, "2", "", "No", "");
        flow = server.store.get("flows", id);
        assertEquals("2", flow.getString("flow_status"));
        assertEquals("", flow.getString("cur_apr_uid"));
    }

    @Test
    public void aNewCompanyHasTheBuiltInTypesOnce() throws Exception {
        SignedIn.as(server, "13900000017", "Types Co");
        ServerApi.getDefaultData("", "");
        ArrayList<ShenpiConfigItemContent> types = ServerApi.getDefaultData("", "").getData();

        assertEquals(7, types.size());
        assertEquals("请假", types.get(0).getName());
        assertEquals("1", types.get(0).getFlow_type());
        assertEquals("考勤", types.get(0).getCategory_name());
        assertEquals("自定义", types.get(6).getName());
    }

    @Test
    public void anApplicationWithoutAnApproverIsNotSent() throws Exception {
        SignedIn.as(server, "13900000018", "Lone Co");
        app.launch();
        ActivityNavigator.startCreateApplication(app.top(), "7");
        app.command("wait");
        app.command("type setting_title Day off");
        app.command("type setting_detail Moving house");
        app.command("tap groups_titlebar_right_btn");

        assertNull(server.store.find("flows", "flow_title", "Day off"));
        assertTrue(app.top() instanceof CreateApplicationActivity);
    }

    @Test
    public void aPurchaseShowsTheSumOfItsRowsAsItsTotal() throws Exception {
        String company = SignedIn.as(server, "13900000019", "Buy Co");
        String manager = UserSession.getCurrentUser().getId();
        Colleagues.join(server, "13900000020", company);
        Colleagues.signIn("13900000020", company);
        UserProfile user = UserSession.getCurrentUser();
        // As the purchase screen sends it: each row with its sum.
        ServerApi.submitFlowInfo(user.getId(), user.getToken(), "6", "{}", "{\"title\":\"Chairs\"}",
                "[{\"subtype\":\"1\",\"sum\":\"1000\",\"usage\":\"Desks\"},{\"subtype\":\"1\",\"sum\":\"200.5\",\"usage\":\"Chairs\"}]",
                "[\"" + manager + "\"]", "[]", "");
        app.launch();
        Colleagues.open(app, "shenpi/detail/" + server.store.find("flows", "flow_uid", user.getId()).getString("id"));

        TextView total = (TextView) app.find("setting_total").findViewById(R.id.setting_text);
        assertEquals("1,200.50", total.getText().toString());
    }

    @Test
    public void theApproverAndThenTheApplicantAreToldWithTheRequestsTitle() throws Exception {
        String company = SignedIn.as(server, "13900000021", "Told Co");
        String manager = UserSession.getCurrentUser().getId();
        String member = Colleagues.join(server, "13900000022", company);
        LinkedBlockingQueue<org.json.JSONObject> toManager = new LinkedBlockingQueue<>();
        TcpConnection managerOnline = ChatJobsTest.online(manager, company, toManager);
        Colleagues.signIn("13900000022", company);
        UserProfile user = UserSession.getCurrentUser();
        ServerApi.submitFlowInfo(user.getId(), user.getToken(), "1", "{}", "{\"title\":\"Sick leave\",\"subtype\":\"2\"}", "",
                "[\"" + manager + "\"]", "[]", "");
        assertEquals("User 13900000022: Sick leave", notice(toManager, "need_handle_flow").getString("content"));
        managerOnline.disconnect();

        LinkedBlockingQueue<org.json.JSONObject> toMember = new LinkedBlockingQueue<>();
        TcpConnection memberOnline = ChatJobsTest.online(member, company, toMember);
        Colleagues.signIn("13900000021", company);
        String id = server.store.find("flows", "flow_uid", member).getString("id");
        ServerApi.handleFlow(manager, token(), id, "1", "", "Fine", "");
        org.json.JSONObject told = notice(toMember, "update_flow");
        memberOnline.disconnect();
        assertEquals("flow_notice", told.getString("type"));
        assertEquals("User 13900000021: Sick leave", told.getString("content"));

        // The applicant's approval feed holds it, and opens the application.
        Colleagues.signIn("13900000022", company);
        app.launch();
        TaskJobsTest.scrollTo(app, "chat_list", "[申请审批]动态");
        app.command("tap feed_root");
        assertTrue(app.top() instanceof HistoryFeedActivity);
        assertNotNull(app.find("User 13900000021: Sick leave"));
        app.command("tap flipper_root");
        assertTrue(app.top() instanceof ApplicationDetailActivity);
    }

    @Test
    public void aTypesApproverSetInTheSettingsStandsOnItsNewFormAndSettingItAgainKeepsOneRecord() throws Exception {
        String company = SignedIn.as(server, "13900000025", "Chain Co");
        Colleagues.join(server, "13900000026", company);
        Colleagues.signIn("13900000025", company);
        app.launch();
        for (int i = 0; i < 2; i++) {
            ActivityNavigator.startSettingApplication(app.top(), "1");
            app.command("wait");
            app.command("tap add_approver_root");
            app.command("tap User 13900000026");
            app.command("tap groups_titlebar_right_btn");
            app.command("tap groups_titlebar_right_btn");
            assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, server.store.all("approver_settings").stream().filter(a -> company.equals(a.getString("company_id"))).count());

        Colleagues.open(app, "shenpi/list/0");
        app.command("tap flow_list_bottom");
        tapRow("考勤 (4)");
        tapRow("请假");
        assertNotNull(app.find("User 13900000026"));
    }

    @Test
    public void aBuiltInRequestWithoutATitleIsToldByItsTypesName() throws Exception {
        String company = SignedIn.as(server, "13900000023", "Leave Co");
        String manager = UserSession.getCurrentUser().getId();
        Colleagues.join(server, "13900000024", company);
        LinkedBlockingQueue<org.json.JSONObject> toManager = new LinkedBlockingQueue<>();
        TcpConnection managerOnline = ChatJobsTest.online(manager, company, toManager);
        Colleagues.signIn("13900000024", company);
        UserProfile user = UserSession.getCurrentUser();
        // As the leave form sends it: its type (1) under title, no type_id, a form without a title.
        ServerApi.submitFlowInfo(user.getId(), user.getToken(), "1", "{}", "{\"subtype\":\"2\"}", "", "[\"" + manager + "\"]", "[]", "");

        assertEquals("User 13900000024: 请假", notice(toManager, "need_handle_flow").getString("content"));
        managerOnline.disconnect();
    }

    /** The first notice of that msg_type pushed to the queue (each push's body, as the app's socket reads it). */
    private static org.json.JSONObject notice(LinkedBlockingQueue<org.json.JSONObject> pushes, String msgType) throws Exception {
        for (org.json.JSONObject push = pushes.poll(5, TimeUnit.SECONDS); push != null; push = pushes.poll(5, TimeUnit.SECONDS)) {
            org.json.JSONObject body = new org.json.JSONObject(push.getString("body"));
            if (msgType.equals(body.getJSONObject("params").optString("msg_type"))) {
                return body;
            }
        }
        throw new AssertionError("no " + msgType + " notice");
    }

    private static String token() {
        UserProfile user = UserSession.getCurrentUser();
        return user.getToken();
    }

    /** A leave request of the signed-in user to the approvers in order, as the leave screen sends it; gives its id. */
    private static String apply(String approverIds) {
        UserProfile user = UserSession.getCurrentUser();
        ServerApi.submitFlowInfo(user.getId(), user.getToken(), "1", "{}", "{\"subtype\":\"1\",\"duration\":\"1\"}", "",
                approverIds, "[]", "");
        return server.store.find("flows", "flow_uid", user.getId()).getString("id");
    }

    /** Whether a view of that id under the root is shown (the second approver's buttons, not the first's). */
    private static boolean shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shown(((ViewGroup) root).getChildAt(i), id)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row of the type list that shows the text (the row's own root takes the tap). */
    private void tapRow(String text) throws Exception {
        View shown = app.find(text);
        ((View) shown.getParent()).findViewById(R.id.config_root).performClick();
        app.command("wait");
    }
}
