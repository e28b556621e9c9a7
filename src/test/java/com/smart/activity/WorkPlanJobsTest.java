package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;

/** Work plans and daily logs: write a plan and find it in the list, write the day's log, like and comment on a colleague's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WorkPlanJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void writeAWorkPlan() throws Exception {
        String company = SignedIn.as(server, "13930000001", "Plan Co");
        app.launch();
        Colleagues.open(app, "workplan/create");
        app.command("tap time_text");
        app.command("tap 确定");
        app.command("type title_text Q1 plan");
        app.command("type description_text Grow sales");
        app.command("tap groups_titlebar_right_btn");

        JSONObject plan = server.store.find("workplans", "plan_name", "Q1 plan");
        assertEquals("Grow sales", plan.getString("desc"));
        assertEquals("week", plan.getJSONObject("time").getString("type"));
        assertEquals(UserSession.getCurrentUser().getId(), plan.getString("user_id"));
        assertEquals(company, plan.getString("company_id"));
        assertTrue(app.top() instanceof SmartCoverTabActivity);
        Colleagues.open(app, "workplan/list");
        assertTrue(TaskJobsTest.listShows(app.find("plan_list"), "Q1 plan"));
    }

    @Test
    public void aWorkPlanNeedsItsTime() throws Exception {
        String company = SignedIn.as(server, "13930000002", "Timeless Co");
        app.launch();
        Colleagues.open(app, "workplan/create");
        app.command("type title_text Q1 plan");
        app.command("tap groups_titlebar_right_btn");

        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.find("workplans", "company_id", company));
    }

    @Test
    public void writeTodaysLog() throws Exception {
        SignedIn.as(server, "13930000003", "Log Co");
        String me = UserSession.getCurrentUser().getId();
        String today = LocalDate.now().toString();
        app.launch();
        Colleagues.open(app, "log/detail/" + me + "/0/" + today);
        assertEquals("我今天有0条工作记录(点击修改)", ((TextView) app.find("head_user_comment")).getText().toString());
        app.command("tap head_user_comment_root");
        app.command("type appraise_edit Fixed the build");
        app.command("tap groups_titlebar_right_btn");

        assertEquals("Fixed the build", server.store.get("daylogs", me + "_" + today).getString("content"));
        assertTrue(app.top() instanceof UserLogDetailActivity);
        assertEquals("Fixed the build(点击修改)", ((TextView) app.find("head_user_comment")).getText().toString());
    }

    @Test
    public void likeAndCommentOnAColleaguesLog() throws Exception {
        String company = SignedIn.as(server, "13930000004", "Team Co");
        String colleague = Colleagues.join(server, "13930000005", company);
        String today = LocalDate.now().toString();
        UserProfile author = ServerApi.newLogin("13930000005", "secret12").getData();
        ServerApi.addPersonalDailyContent(author.getId(), author.getToken(), "Shipped the release", today, new ArrayList<String>());
        Colleagues.signIn("13930000004", company);
        app.launch();
        Colleagues.open(app, "log/detail/" + colleague + "/0/" + today);
        assertEquals("Shipped the release", ((TextView) app.find("head_user_comment")).getText().toString());
        app.command("tap record_zan_btn");
        app.command("tap record_comment_btn");
        app.command("type groups_chat_edittext Well done");
        app.command("tap groups_chat_send_btn");

        JSONObject log = server.store.get("daylogs", colleague + "_" + today);
        assertTrue(log.getJSONArray("evaluations").contains(UserSession.getCurrentUser().getId()));
        assertEquals("Well done", log.getJSONArray("comments").getJSONObject(0).getString("content"));
        assertEquals(UserSession.getCurrentUser().getId(), log.getJSONArray("comments").getJSONObject(0).getString("user_id"));
    }
}
