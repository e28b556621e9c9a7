package com.tornero.ai;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.mail.MailListActivity;
import com.smart.activity.mail.MailSettingActivity;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.base.calendarDatabase.Event;
import com.smart.content.RegisterUserInfo;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.Callable;

/** The start driver's jobs: what a user of the start command does on the screens that a phone gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DriverJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void theMessageTabsPlusOpensTheNewChatChoices() throws Exception {
        SignedIn.as(server, "13960000001", "Chat Co");
        app.launch();
        app.command("tap msg_btn");
        app.command("tap groups_titlebar_right_btn2");

        assertTrue(app.find("start_new_chat").isShown());
    }

    @Test
    public void aCompanyTappedRightAfterALateLogInIsChosen() throws Exception {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        RegisterUserInfo user = ServerApi.register("13960000002", "User 13960000002", "secret12", "", null);
        String company = ServerApi.createCompany(user.getData().getId(), user.getData().getToken(), "Acme Works")
                .getData().getCompany_info().getId();
        JSONObject paid = server.store.get("companies", company);
        paid.put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13960000002");
        app.command("type groups_register_password_edit secret12");
        for (int i = 0; i < 7; i++) {
            // a busy machine: the requests' threads are taken for three seconds
            BaseRequest.executor.execute(() -> {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        app.command("tap groups_register_go");
        app.command("tap Acme Works");

        assertTrue(app.top().toString(), app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    public void aProjectWithoutANamePrintsItsToast() throws Exception {
        SignedIn.as(server, "13960000003", "Toast Co");
        app.launch();
        open("project/create/0/0");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            app.command("tap groups_titlebar_right_btn");
        } finally {
            System.setOut(out);
        }

        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("toast: 请输入项目名称"));
    }

    @Test
    public void theMailListsMenuOpensItsSettings() throws Exception {
        GreenMail mail = mailbox("13960000004");
        try {
            app.command("tap groups_titlebar_right_btn");
            assertTrue(app.find("设置").isShown());
            app.command("tap 设置");

            assertTrue(app.top() instanceof MailSettingActivity);
            assertNull(app.find("标记全部为已读"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void theAppsPageEditsItsFavourites() throws Exception {
        SignedIn.as(server, "13960000005", "Apps Co");
        app.launch();
        app.command("tap smart_cover_application_btn");
        assertFalse(app.find("groups_titlebar_right_text").isShown());
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.find("groups_titlebar_right_text").isShown());
    }

    @Test
    public void aMailSwipedFarRightIsMarkedRead() throws Exception {
        GreenMail mail = mailbox("13960000006");
        try {
            app.command("swipe to mark right");

            Store inbox = mail.getImap().createStore();
            inbox.connect("me@example.com", "pw");
            Folder folder = inbox.getFolder("INBOX");
            waitFor(() -> {
                folder.open(Folder.READ_ONLY);
                boolean seen = folder.getMessage(1).isSet(Flags.Flag.SEEN);
                folder.close();
                return seen;
            });
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aTaskStartedWhereTheDeviceIs() throws Exception {
        SignedIn.as(server, "13960000007", "Field Co");
        app.launch();
        String id = createTask("Visit the site").getString("id");
        open("job/detail/" + id);
        app.command("location 31.23 121.47");
        app.command("tap 开始");

        JSONObject work = server.store.find("work_sessions", "task_id", id);
        assertEquals(31.23, work.getDoubleValue("lat"), 1e-9);
        assertEquals(121.47, work.getDoubleValue("lng"), 1e-9);
        assertTrue(app.find("停止").isShown());
    }

    @Test
    public void aSyncedTaskIsInTheDevicesCalendarUntilDeleted() throws Exception {
        SignedIn.as(server, "13960000008", "Calendar Co");
        app.launch();
        open("set/habit");
        app.command("tap setting_sync_calendar_root");
        app.command("back");
        String id = createTask("Meet the bank").getString("id");
        app.command("back");
        app.command("home");
        assertEquals(1, events(id));

        open("job/detail/" + id);
        app.command("tap groups_titlebar_right_btn2");
        app.command("tap 删除");
        app.command("tap 是");

        assertNull(server.store.get("tasks", id));
        assertEquals(0, events(id));
    }

    /** Signs in with a mailbox on GreenMail that holds one mail, "to mark", and sets it up in the app, its inbox shown. */
    private GreenMail mailbox(String phone) throws Exception {
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mail.start();
        mail.setUser("me@example.com", "me@example.com", "pw");
        GreenMailUtil.sendTextEmail("me@example.com", "boss@example.com", "to mark", "body", mail.getSmtp().getServerSetup());
        SignedIn.as(server, phone, "Mail Co");
        app.launch();
        open("email/alllist/1");
        app.command("tap mail_provider_other");
        app.command("type setup_mail_address me@example.com");
        app.command("type setup_mail_incoming_account_passwd pw");
        app.command("type setup_mail_incoming_server " + mail.getImap().getServerSetup().getBindAddress());
        app.command("type setup_mail_incoming_port " + mail.getImap().getServerSetup().getPort());
        app.command("tap setup_mail_incoming_ssl_switch_root");
        app.command("type setup_mail_outgoing_server " + mail.getSmtp().getServerSetup().getBindAddress());
        app.command("type setup_mail_outgoing_port " + mail.getSmtp().getServerSetup().getPort());
        app.command("tap setup_mail_outgoing_ssl_switch_root");
        app.command("tap groups_titlebar_right_btn");
        waitFor(() -> app.top() instanceof MailListActivity && app.find("to mark") != null);
        return mail;
    }

    /** The device calendar's events that link to the task. */
    private static int events(String taskId) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Event.EVENTS_URI, null,
                "description LIKE ?", new String[]{"%/" + taskId + "?%"}, null)) {
            return cursor.getCount();
        }
    }

    /** Creates a task from the task list's new button, as a user does; gives the task the back end stored. */
    private JSONObject createTask(String content) throws Exception {
        open("job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content " + content);
        app.command("tap groups_titlebar_right_btn");
        return server.store.find("tasks", "content", content);
    }

    /** Opens a route from the screen on top, as the assistant bar and the app grid do. */
    private void open(String route) throws Exception {
        Router.getInstance().open(route);
        app.command("wait");
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 10 && !condition.call(); i++) {
            app.command("wait");
        }
        assertTrue(condition.call());
    }
}
