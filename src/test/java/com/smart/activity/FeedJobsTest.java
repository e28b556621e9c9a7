package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.HistoryFeedListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Feeds: work given to a colleague shows in the colleague's home feed and history, which marks it read; a join request
 * answered is no longer counted; a member's feed counts the unread announcements, one fewer once one is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FeedJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void aTaskGivenToAColleagueShowsInTheirFeed() throws Exception {
        String company = SignedIn.as(server, "13950000001", "Feed Co");
        String manager = UserSession.getUserId();
        Colleagues.join(server, "13950000002", company);
        Colleagues.signIn("13950000002", company);
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Check the stock");
        app.command("tap create_job_add_owner_btn");
        View avatar = ((View) app.find("User 13950000001").getParent()).findViewById(R.id.member_avatar);
        assertTrue(avatar.isShown());
        avatar.performClick();
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");
        JSONObject task = server.store.find("tasks", "content", "Check the stock");
        assertTrue(task.getJSONArray("owners").toJSONString().contains(manager));

        Colleagues.signIn("13950000001", company);
        app.launch();
        TaskJobsTest.scrollTo(app, "chat_list", "任务动态");
        app.command("tap feed_root");
        assertTrue(app.top() instanceof HistoryFeedActivity);
        assertNotNull(app.find("User 13950000002: Check the stock"));
        app.command("tap flipper_root");

        assertTrue(app.top() instanceof JobDetaiActivity);
        JSONObject feed = server.store.find("feeds", "type", "task_notice");
        assertEquals(manager, feed.getString("user_id"));
        assertEquals(task.getString("id"), feed.getJSONObject("params").getString("identify_id"));
        assertEquals("1", feed.getString("is_read"));
    }

    @Test
    public void aJoinRequestShowsToTheManagerWhoLetsTheUserIn() throws Exception {
        String company = SignedIn.as(server, "13950000011", "Join Co");
        // Seats for more members, set by the test's own call: approving is held to them.
        JSONObject paid = server.store.get("companies", company);
        paid.put("payed_level", "pro-20");
        server.store.put("companies", paid);
        UserSession.setCurrentUser(null, false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        String applicant = ServerApi.register("13950000012", "User 13950000012", "secret12", "", null).getData().getId();
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13950000012");
        app.command("type groups_register_password_edit secret12");
        app.command("tap groups_register_go");
        app.command("tap groups_titlebar_right_btn");
        app.command("type title_bar_search_edit Join Co");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap company_join_btn");
        app.command("type dialog_edit I keep the books");
        app.command("tap 确定");
        assertNotNull(app.find("等待审核"));

        Colleagues.signIn("13950000011", company);
        app.launch();
        TaskJobsTest.scrollTo(app, "chat_list", "申请加入公司");
        app.command("tap feed_root");
        assertTrue(app.top() instanceof ManageJoinOrganizationActivity);
        assertTrue(TaskJobsTest.listShows(app.find("join_list"), "User 13950000012申请加入  I keep the books"));
        app.command("back");
        Colleagues.open(app, "history/list");
        app.command("tap flipper_root");
        assertTrue(app.top() instanceof ManageJoinOrganizationActivity);
        app.command("tap apply_approve_btn");

        assertNotNull(app.find("已同意"));
        assertTrue(server.store.get("companies", company).getJSONArray("members").contains(applicant));
    }

    @Test
    public void theJoinCountFallsWhenARequestIsAnswered() throws Exception {
        String company = SignedIn.as(server, "13950000031", "Count Co");
        UserSession.setCurrentUser(null, false);
        for (String phone : new String[] {"13950000032", "13950000033"}) {
            UserProfile user = ServerApi.register(phone, "User " + phone, "secret12", "", null).getData();
            ServerApi.userApply(user.getId(), user.getToken(), company, "");
        }
        Colleagues.signIn("13950000031", company);
        app.launch();
        assertEquals("2", joinCount());
        app.command("tap feed_root");
        assertTrue(app.top() instanceof ManageJoinOrganizationActivity);
        app.command("tap apply_decline_btn");
        app.command("back");

        assertEquals("1", joinCount());
    }

    @Test
    public void aMembersFeedCountsTheUnreadAnnouncements() throws Exception {
        String company = SignedIn.as(server, "13950000041", "Notice Co");
        UserProfile manager = UserSession.getCurrentUser();
        Colleagues.join(server, "13950000042", company);
        // Sent to the whole company, as the new-announcement screen sends them.
        ServerApi.submitAnnouncement(manager.getId(), manager.getToken(), "", "Office closed on Friday", "Holiday", "0", "");
        ServerApi.submitAnnouncement(manager.getId(), manager.getToken(), "", "New spaces on level 2", "Parking", "0", "");
        Colleagues.signIn("13950000042", company);
        app.launch();
        assertEquals("2", feedCount("公告"));
        app.command("tap 公告");
        assertTrue(app.top() instanceof AnnouncementListActivity);
        app.command("back");
        // Read as the list's row opens it, by its route.
        Colleagues.open(app, "annouce/detail/" + server.store.find("announcements", "title", "Holiday").getString("id"));
        assertTrue(app.top() instanceof AnnouncementDetailActivity);
        app.command("back");

        assertEquals("1", feedCount("公告"));
        // and after logging in again.
        Colleagues.signIn("13950000042", company);
        app.launch();
        assertEquals("1", feedCount("公告"));
        // With one unread, the row opens that announcement.
        app.command("tap 公告");
        assertTrue(app.top() instanceof AnnouncementDetailActivity);
    }

    /** The count that the home feed's 申请加入公司 row shows. */
    private String joinCount() throws Exception {
        return feedCount("申请加入公司");
    }

    /** The count that the home feed's row of that title shows. */
    private String feedCount(String title) throws Exception {
        TaskJobsTest.scrollTo(app, "chat_list", title);
        return ((TextView) ((View) app.find(title).getParent()).findViewById(R.id.feed_count)).getText().toString();
    }

    @Test
    public void theReadCallsChangeWhatIsUnread() throws Exception {
        String company = SignedIn.as(server, "13950000021", "Read Co");
        UserProfile manager = UserSession.getCurrentUser();
        Colleagues.join(server, "13950000022", company);
        String first = give(manager, "Count the chairs");
        String second = give(manager, "Paint the door");
        Colleagues.signIn("13950000022", company);
        UserProfile me = UserSession.getCurrentUser();
        List<HistoryFeedListContent.HistoryFeedItem> feeds = ServerApi.getContactList("", "", 1).getData();
        assertEquals(2, feeds.size());
        assertEquals(Set.of(first, second), unread(me, company));

        HistoryFeedListContent.HistoryFeedItem item = feeds.get(feeds.get(0).getParams().getIdentify_id().equals(second) ? 0 : 1);
        ServerApi.saveTitledRecord("", "", second, item.getFeed_id(), "task");
        assertEquals(Set.of(first), unread(me, company));
        ServerApi.readHomeFeeds2(me.getId(), me.getToken(), "task_" + first, "", "task");
        assertEquals(Set.of(), unread(me, company));
        Colleagues.signIn("13950000021", company);
        String third = give(manager, "Fix the lamp");
        Colleagues.signIn("13950000022", company);
        assertEquals(Set.of(third), unread(me, company));
        ServerApi.markAllFeedsRead("", "", "0", "all", "");
        assertEquals(Set.of(), unread(me, company));
        ServerApi.saveRecordByKeyword("", "", "task");
        assertEquals(0, ServerApi.getContactList("", "", 1).getData().size());
    }

    /** A task the manager gives to the colleague (user 13950000022) as the task screens send it; gives its id. */
    private static String give(UserProfile manager, String content) {
        String colleague = server.store.find("users", "account", "13950000022").getString("id");
        return ServerApi.createTask(manager.getId(), manager.getToken(), "", content, "", "", "", "", "", "", "", colleague,
                "", "", "", "", "", "", "", null, "", "", "", "").getData().getId();
    }

    /** The unread marks that the company's sync gives the user. */
    private static Set<String> unread(UserProfile user, String company) {
        return new HashSet<>(ServerApi.getCompanySyncInfo(user.getId(), user.getToken(), company, "", "").getTasks_update());
    }
}
