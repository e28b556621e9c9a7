package com.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.smart.service.ChatDataManager;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The organisation: a manager adds a department, and adds a member to it by name and phone. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationJobsTest {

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
    public void addAMemberByNameAndPhone() throws Exception {
        String company = SignedIn.as(server, "13920000011", "People Co");
        String root = server.store.get("companies", company).getString("root_group");
        app.launch();
        seats(company, 20);
        Colleagues.signIn("13920000011", company);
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

    /** The company's paid seats, set by the test's own call. */
    private static void seats(String company, int count) {
        JSONObject paid = server.store.get("companies", company);
        paid.put("payed_level", "pro-" + count);
        server.store.put("companies", paid);
    }
}
