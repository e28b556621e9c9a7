package com.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.smart.base.UserSession;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Personal settings reached from the "Me" hub: a profile field, and the reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingJobsTest {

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
    public void changeMyNickname() throws Exception {
        SignedIn.as(server, "13970000001", "Profile Co");
        app.launch();
        Colleagues.open(app, "set/detail");
        app.command("tap more_setting_root");
        app.command("tap setting_info_root");
        assertTrue(app.top() instanceof SettingUserDetailActivity);
        app.command("tap setting_user_nickname_root");
        app.command("type dialog_edit Wang Fang");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.command("wait");

        assertEquals("Wang Fang", server.store.find("users", "account", "13970000001").getString("nickname"));
        assertEquals("Wang Fang", ((TextView) app.find("setting_user_nickname")).getText().toString());
    }

    @Test
    public void changeMyPasswordAndStaySignedIn() throws Exception {
        SignedIn.as(server, "13970000021", "Password Co");
        changePassword("secret12", "fresh789");

        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals(server.store.find("users", "account", "13970000021").getString("token"), UserSession.getCurrentUser().getToken());
        assertEquals("TRUE", ServerApi.newLogin("13970000021", "fresh789").getResult());
    }

    @Test
    public void aWrongCurrentPasswordChangesNothing() throws Exception {
        SignedIn.as(server, "13970000031", "Password Co");
        changePassword("wrong999", "fresh789");

        assertEquals("修改密码失败", ShadowToast.getTextOfLatestToast());
        assertEquals(server.store.find("users", "account", "13970000031").getString("token"), UserSession.getCurrentUser().getToken());
        assertEquals("TRUE", ServerApi.newLogin("13970000031", "secret12").getResult());
    }

    private void changePassword(String current, String chosen) throws Exception {
        app.launch();
        Colleagues.open(app, "set/detail");
        app.command("tap more_setting_root");
        app.command("tap setting_psw_root");
        app.command("type dialog_edit " + current);
        app.command("type dialog_edit2 " + chosen);
        app.command("type dialog_edit3 " + chosen);
        app.command("tap 确定");
    }

    @Test
    public void turnOffTheDailyToDoReminderAndSetItsTime() throws Exception {
        SignedIn.as(server, "13970000011", "Remind Co");
        app.launch();
        Colleagues.open(app, "set/detail");
        app.command("tap setting_remind_root");
        assertTrue(app.top() instanceof SettingRemindActivity);
        String before = UserSession.getCurrentUser().getNotice_today_todo();
        app.command("tap setting_day_job_img");

        String after = "1".equals(before) ? "0" : "1";
        assertEquals(after, server.store.find("users", "account", "13970000011").getString("notice_today_todo"));
        assertEquals(after, UserSession.getCurrentUser().getNotice_today_todo());

        app.command("tap setting_day_job_time_root");
        app.command("tap 确定");
        assertEquals("08:00", ((TextView) app.find("setting_day_job_time_text")).getText().toString());
    }
}
