package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

/** Announcements: publish one to the whole company, and a member reads it; one published from the list shows there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AnnouncementJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void publishToEveryoneThenAMemberReadsIt() throws Exception {
        String company = SignedIn.as(server, "13900000001", "Notice Co");
        String member = Colleagues.join(server, "13900000002", company);
        app.launch();
        Colleagues.open(app, "annouce/create");
        app.command("type create_announcement_title Holiday");
        app.command("type create_announcement_content Office closed on Friday");
        app.command("tap default_icon");
        app.command("tap 全体");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        JSONObject announcement = server.store.find("announcements", "title", "Holiday");
        assertEquals("Office closed on Friday", announcement.getString("content"));
        assertTrue(announcement.getJSONArray("user_ids").contains(member));

        Colleagues.signIn("13900000002", company);
        app.launch();
        Colleagues.open(app, "annouce/detail/" + announcement.getString("id"));
        assertTrue(app.top() instanceof AnnouncementDetailActivity);
        assertNotNull(app.find("Office closed on Friday"));
        assertTrue(server.store.get("announcements", announcement.getString("id")).getJSONArray("read_ids").contains(member));
    }

    @Test
    public void anAnnouncementToADepartmentCountsItsReadersButNotItsAuthor() throws Exception {
        String company = SignedIn.as(server, "13900000005", "Desk Co");
        String member = Colleagues.join(server, "13900000006", company);
        UserProfile manager = UserSession.getCurrentUser();
        String sales = ServerApi.createGroup(manager.getId(), manager.getToken(),
                server.store.get("companies", company).getString("root_group"), "Sales").getData().getGroup_id();
        ServerApi.addGroupMembers(manager.getId(), manager.getToken(), sales, member, false);
        Colleagues.signIn("13900000005", company);
        app.launch();
        Colleagues.open(app, "annouce/list");
        app.command("tap groups_titlebar_right_btn");
        app.command("type create_announcement_title Targets");
        app.command("type create_announcement_content Sales targets for May");
        app.command("tap default_icon");
        app.command("tap Sales");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.top() instanceof AnnouncementListActivity);
        assertNotNull(app.find("0人已读,1人未读"));
    }

    @Test
    public void aPublishedAnnouncementShowsInTheListOnReturn() throws Exception {
        SignedIn.as(server, "13900000004", "Board Co");
        app.launch();
        Colleagues.open(app, "annouce/list");
        app.command("tap groups_titlebar_right_btn");
        app.command("type create_announcement_title Parking");
        app.command("type create_announcement_content New spaces on level 2");
        app.command("tap default_icon");
        app.command("tap 全体");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.top() instanceof AnnouncementListActivity);
        assertNotNull(app.find("Parking"));
    }

    @Test
    public void anAnnouncementWithoutReadersIsNotSent() throws Exception {
        SignedIn.as(server, "13900000003", "Quiet Co");
        app.launch();
        Colleagues.open(app, "annouce/create");
        app.command("type create_announcement_title Fire drill");
        app.command("type create_announcement_content At noon");
        app.command("tap groups_titlebar_right_btn");

        assertNull(server.store.find("announcements", "title", "Fire drill"));
        assertTrue(app.top() instanceof CreateAnnouncementActivity);
    }
}
