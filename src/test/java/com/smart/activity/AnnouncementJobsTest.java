package com.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Announcements: publish one to a department, and a member of it reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AnnouncementJobsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static StubServer server;
    private final StartDriver app = new StartDriver();

    @BeforeClass
    public static void startBackEnd() throws Exception {
        server = StartDriver.startBackEnd(folder.newFolder("data"));
    }

    @AfterClass
    public static void stopBackEnd() {
        server.stop();
    }

    @Test
    public void publishToADepartmentThenAMemberReadsIt() throws Exception {
        String company = SignedIn.as(server, "13900000001", "Notice Co");
        String member = Colleagues.join(server, "13900000002", company);
        UserProfile manager = UserSession.getCurrentUser();
        String sales = ServerApi.createGroup(manager.getId(), manager.getToken(),
                server.store.get("companies", company).getString("root_group"), "Sales").getData().getGroup_id();
        ServerApi.addGroupMembers(manager.getId(), manager.getToken(), sales, member, false);
        app.launch();
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        Colleagues.open(app, "annouce/create");
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        app.command("type create_announcement_title Holiday");
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        app.command("type create_announcement_content Office closed on Friday");
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        app.command("tap member_root");
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        dump(app.top().getWindow().getDecorView(), "");
        app.command("tap 全体");
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        app.command("tap groups_titlebar_right_btn");
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        app.command("tap groups_titlebar_right_btn");
        System.out.println("DBG " + app.top().getClass().getSimpleName());

        System.out.println("DBG ANN " + server.store.all("announcements"));
        JSONObject announcement = server.store.find("announcements", "title", "Holiday");
        assertEquals("Office closed on Friday", announcement.getString("content"));
        assertTrue(announcement.getJSONArray("user_ids").contains(member));

        Colleagues.signIn("13900000002", company);
        app.launch();
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        Colleagues.open(app, "annouce/detail/" + announcement.getString("id"));
        System.out.println("DBG " + app.top().getClass().getSimpleName());
        assertTrue(app.top() instanceof AnnouncementDetailActivity);
        assertNotNull(app.find("Office closed on Friday"));
        assertTrue(server.store.get("announcements", announcement.getString("id")).getJSONArray("read_ids").contains(member));
    }

    static void dump(android.view.View v, String ind) {
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
