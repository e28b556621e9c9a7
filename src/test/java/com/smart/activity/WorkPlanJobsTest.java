package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.GroupUserLogScoreListContent;
import com.smart.content.UserLogDetailContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkPlanContent;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Work plans and daily logs: write a plan and find it with its period in the list, write the day's log, see a
 * colleague's in the overview (日报), like and comment on it.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkPlanJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void writeAWorkPlan() throws Exception {
        String company = SignedIn.as(server, "13930000001", "Plan Co");
        app.launch();
        Colleagues.open(app, "workplan/create");
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        app.command("tap time_text");
        app.command("tap 确定");
        // the time names the plan; the user's own title and description are typed over it, back at the top
        app.command("swipe scroll down");
        app.command("swipe scroll down");
        app.command("type title_text Q1 plan");
        app.command("type description_text Grow sales");
        app.command("tap groups_titlebar_right_btn");

        JSONObject plan = server.store.find("workplans", "plan_name", "Q1 plan");
        assertEquals("Grow sales", plan.getString("desc"));
        assertEquals("week", plan.getJSONObject("time").getString("type"));
        assertEquals(UserSession.getCurrentUser().getId(), plan.getString("user_id"));
        assertEquals(company, plan.getString("company_id"));
        String start = LocalDate.now().withDayOfMonth(1).toString();
        assertEquals(start + " 00:00:00", plan.getJSONObject("time").getString("date_start"));
        String end = plan.getJSONObject("time").getString("date_end");
        assertTrue(end.endsWith(" 23:59:59"));
        assertTrue(app.top() instanceof SmartCoverTabActivity);
        Colleagues.open(app, "workplan/list");
        assertTrue(TaskJobsTest.listShows(app.find("plan_list"), "Q1 plan"));
        assertTrue(TaskJobsTest.listShows(app.find("plan_list"), start + "~" + end.substring(0, 10)));
    }

    /** On the start's default screen: the plan's more menu (its rows are blank) edits it; its form scrolls to 时间. */
    @Test
    public void aPlansMembersFollowersAndTimeAreChangedFromItsPage() throws Exception {
        String company = SignedIn.as(server, "13930000091", "Edit Co");
        String colleague = Colleagues.join(server, "13930000092", company);
        Colleagues.signIn("13930000091", company);
        app.launch();
        Colleagues.open(app, "workplan/create");
        app.command("type title_text Q3 plan");
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        app.command("tap time_text");
        app.command("tap 确定");
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "workplan/detail/" + server.store.find("workplans", "company_id", company).getString("id"));
        app.command("tap groups_titlebar_right_btn");
        app.command("tap menu_item_text");
        app.command("tap member_root");
        app.command("tap User 13930000092");
        app.command("tap groups_titlebar_right_btn");
        app.command("swipe scroll up");
        app.command("tap follower_root");
        app.command("tap User 13930000092");
        app.command("tap groups_titlebar_right_btn");
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        app.command("tap time_text");
        app.command("tap 确定");
        app.command("tap groups_titlebar_right_btn");

        JSONObject plan = server.store.find("workplans", "company_id", company);
        assertEquals(List.of(colleague), plan.getJSONArray("member_uids").toJavaList(String.class));
        assertEquals(List.of(colleague), plan.getJSONArray("follower_uids").toJavaList(String.class));
        assertEquals("week", plan.getJSONObject("time").getString("type"));
    }

    @Test
    public void aPlansPeriodFollowsItsTime() throws Exception {
        SignedIn.as(server, "13930000006", "Period Co");
        assertEquals(List.of("2026-01-01 00:00:00", "2026-12-31 23:59:59"), period("year", "2026"));
        assertEquals(List.of("2026-04-01 00:00:00", "2026-06-30 23:59:59"), period("quarter", "2026-2"));
        assertEquals(List.of("2028-02-01 00:00:00", "2028-02-29 23:59:59"), period("month", "2028-02"));
        assertEquals(List.of("2026-03-02 00:00:00", "2026-03-05 23:59:59"), period("custom", ""));
    }

    @Test
    public void anActionDeletedFromAPlansPageIsDeletedFromThePlan() throws Exception {
        SignedIn.as(server, "13930000093", "Action Co");
        JSONObject time = new JSONObject();
        time.put("type", "year");
        time.put("show", "2026");
        JSONObject plan = new JSONObject();
        plan.put("plan_name", "Q4 plan");
        plan.put("time", time);
        String id = ServerApi.upsertWorkPlan(plan.toJSONString(), "").getData().getId();
        JSONObject stored = server.store.get("workplans", id);
        stored.put("actions", com.alibaba.fastjson.JSON.parseArray("[{\"content\":\"Call the supplier\",\"status\":\"0\",\"remark\":\"\"}]"));
        server.store.put("workplans", stored);
        app.launch();
        Colleagues.open(app, "workplan/detail/" + id);
        app.command("swipe scroll_view up");
        app.command("swipe scroll_view up");
        app.command("tap action_delete");

        assertTrue(server.store.get("workplans", id).getJSONArray("actions").isEmpty());
    }

    /** The period the back end gives a new plan of that time (a custom one keeps the dates it was sent). */
    private static List<String> period(String type, String show) {
        JSONObject time = new JSONObject();
        time.put("type", type);
        time.put("show", show);
        time.put("date_start", type.equals("custom") ? "2026-03-02 00:00:00" : "");
        time.put("date_end", type.equals("custom") ? "2026-03-05 23:59:59" : "");
        JSONObject plan = new JSONObject();
        plan.put("plan_name", "Plan " + type);
        plan.put("time", time);
        WorkPlanContent.PlanTime given = ServerApi.upsertWorkPlan(plan.toJSONString(), "").getData().getTime();
        return List.of(given.getDate_start(), given.getDate_end());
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
        Colleagues.open(app, "log/list/0");
        assertTrue(app.top() instanceof WorkLogActivity);
        assertEquals("1", todaysCount(app.find("user_log_list"), "User 13930000005"));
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

    @Test
    public void aCommentOnAColleaguesDayWithNothingWrittenIsStored() throws Exception {
        String company = SignedIn.as(server, "13930000014", "Quiet Co");
        String colleague = Colleagues.join(server, "13930000015", company);
        String today = LocalDate.now().toString();
        app.launch();
        Colleagues.open(app, "log/detail/" + colleague + "/0/" + today);
        app.command("tap record_comment_btn");
        app.command("type groups_chat_edittext Anything to add?");
        app.command("tap groups_chat_send_btn");

        assertEquals("Anything to add?", server.store.get("daylogs", colleague + "_" + today).getJSONArray("comments")
                .getJSONObject(0).getString("content"));
        assertNotNull(app.find("Anything to add?"));
    }

    @Test
    public void theLogOverviewCountsEachMemberAndDepartment() throws Exception {
        String company = SignedIn.as(server, "13930000007", "Overview Co");
        UserProfile manager = UserSession.getCurrentUser();
        Colleagues.join(server, "13930000008", company);
        String today = LocalDate.now().toString();
        ServerApi.addPersonalDailyContent(manager.getId(), manager.getToken(), "Paid the post", today, new ArrayList<String>());
        UserProfile author = ServerApi.newLogin("13930000008", "secret12").getData();
        ServerApi.addPersonalDailyContent(author.getId(), author.getToken(), "Packed the boxes", today, new ArrayList<String>());
        ServerApi.addPersonalDailyContent(author.getId(), author.getToken(), "Sent the boxes", today, new ArrayList<String>());

        GroupUserLogScoreListContent.GroupUserLogListItem people = ServerApi.listPersonalDailyLogs("", "", "").getData().get(0);
        assertEquals(today, people.getDate());
        assertEquals(Set.of(author.getId() + "=2", manager.getId() + "=1"), counts(people, false));
        GroupUserLogScoreListContent.GroupUserLogListItem groups = ServerApi.listDeptDailyLogs("", "", today).getData().get(0);
        String root = server.store.get("companies", company).getString("root_group");
        String none = server.store.all("groups").stream().filter(g -> company.equals(g.getString("company_id"))
                && "no_group".equals(g.getString("group_special"))).findFirst().get().getString("id");
        // both are in no department: the root and the no-department group count the three
        assertEquals(Set.of(root + "=3", none + "=3"), counts(groups, true));
    }

    @Test
    public void todaysWorkRecordsAreTheUsersEntriesInTheLog() throws Exception {
        SignedIn.as(server, "13930000016", "Record Log Co");
        String me = UserSession.getCurrentUser().getId();
        String today = LocalDate.now().toString();
        ServerApi.submitMultiFields("", "", "", "", "Called the bank", "", "", "", "");
        ServerApi.submitMultiFields("", "", "", "", "Visited the bank", "", "", "", "");
        app.launch();
        Colleagues.open(app, "log/list/0");
        assertEquals("2", todaysCount(app.find("user_log_list"), "你"));
        Colleagues.open(app, "log/detail/" + me + "/0/" + today);

        assertEquals("我今天有2条工作记录(点击修改)", ((TextView) app.find("head_user_comment")).getText().toString());
        assertNotNull(app.find("Called the bank"));
    }

    @Test
    public void aDepartmentsDayListsItsMembersEntriesAndKeepsItsCommentsAndLikes() throws Exception {
        String company = SignedIn.as(server, "13930000017", "Dept Day Co");
        Colleagues.join(server, "13930000018", company);
        String root = server.store.get("companies", company).getString("root_group");
        String today = LocalDate.now().toString();
        UserProfile author = ServerApi.newLogin("13930000018", "secret12").getData();
        ServerApi.addPersonalDailyContent(author.getId(), author.getToken(), "Swept the floor", today, new ArrayList<String>());
        Colleagues.signIn("13930000017", company);
        ServerApi.addDailyLogComment("", "", "", root, today, "", "Nice work, all");
        ServerApi.addDailyLogEvaluation("", "", "", root, today, "1");

        UserLogDetailContent.UserLogDetailWrapper day = ServerApi.saveRecord("", "", "", root, today).getData();
        assertEquals("Swept the floor", day.getWr_list().get(0).getContent());
        assertEquals("Nice work, all", day.getComments().get(0).getContent());
        assertTrue(day.getEvaluations().contains(UserSession.getUserId()));
    }

    /** The counts of the day, as user_id=count (or group_id=count). */
    private static Set<String> counts(GroupUserLogScoreListContent.GroupUserLogListItem day, boolean byGroup) {
        Set<String> counts = new HashSet<>();
        for (GroupUserLogScoreListContent.GroupUserLogItem item : day.getList()) {
            counts.add((byGroup ? item.getGroup_id() : item.getUser_id()) + "=" + item.getWr_count());
        }
        return counts;
    }

    /** Today's count on the overview's row of that person. */
    private static String todaysCount(View list, String name) {
        ListAdapter rows = ((ListView) list).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, (ViewGroup) list);
            TextView nameText = row.findViewById(R.id.log_name_text);
            if (nameText != null && nameText.getText().toString().equals(name)) {
                return ((TextView) row.findViewById(R.id.log_score_text_1)).getText().toString();
            }
        }
        return null;
    }
}
