package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Approvals: a member asks the manager for sick leave, and the manager approves it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ApprovalJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void askForLeaveThenTheApproverApproves() throws Exception {
        String company = SignedIn.as(server, "13900000011", "Approve Co");
        String manager = server.store.find("users", "account", "13900000011").getString("id");
        String member = Colleagues.join(server, "13900000012", company);
        Colleagues.signIn("13900000012", company);
        app.launch();
        ActivityNavigator.startCreateApplication(app.top(), "1");
        app.command("wait");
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
        app.command("tap groups_titlebar_right_btn");

        JSONObject flow = server.store.find("flows", "flow_uid", member);
        assertEquals("2", flow.getJSONObject("item").getString("subtype"));
        assertEquals(manager, flow.getString("cur_apr_uid"));
        Colleagues.open(app, "shenpi/detail/" + flow.getString("id"));
        assertEquals(View.GONE, app.find("approver_operate_root").getVisibility());

        Colleagues.signIn("13900000011", company);
        app.launch();
        Colleagues.open(app, "shenpi/detail/" + flow.getString("id"));
        app.command("tap approver_operate_agree");
        Colleagues.confirm(app);
        assertEquals("1", server.store.get("flows", flow.getString("id")).getString("flow_status"));
        assertTrue(app.top() instanceof ApplicationDetailActivity);
    }

    @Test
    public void anApplicationWithoutAnApproverIsNotSent() throws Exception {
        SignedIn.as(server, "13900000013", "Lone Co");
        app.launch();
        ActivityNavigator.startCreateApplication(app.top(), "7");
        app.command("wait");
        app.command("type setting_title Day off");
        app.command("type setting_detail Moving house");
        app.command("tap groups_titlebar_right_btn");

        assertNull(server.store.find("flows", "flow_title", "Day off"));
        assertTrue(app.top() instanceof CreateApplicationActivity);
    }
}
