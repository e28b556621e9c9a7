package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.LocalSearch;
import com.smart.activity.fragment.AppGridFragment;
import com.smart.activity.mail.MailListActivity;
import com.smart.base.UserSession;
import com.smart.custom.DatePick.WheelView;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;
import com.solmevia.utility.CryptoUtils;
import com.tornero.ai.BackEnd;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Personal settings reached from the "Me" hub: a profile field, the reminders, an unbound e-mail; a colleague's details;
 * the customer service app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void editingMyNicknameStopsAtItsHiddenButton() throws Exception {
        SignedIn.as(server, "13970000001", "Profile Co");
        app.launch();
        Colleagues.open(app, "set/detail");
        app.command("tap more_setting_root");
        app.command("tap setting_info_root");
        assertTrue(app.top() instanceof SettingUserDetailActivity);
        app.command("tap setting_user_nickname_root");
        app.command("type dialog_edit Wang Fang");

        // the dialog's buttons have blank labels (hidden strings), so a user has none to save with
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals("User 13970000001", server.store.find("users", "account", "13970000001").getString("nickname"));
    }

    @Test
    public void mailAColleagueFromTheirDetailsOpensTheirMails() throws Exception {
        String company = SignedIn.as(server, "13970000091", "Mail Co");
        JSONObject colleague = server.store.find("users", "account", "13970000091");
        colleague.put("email", "boss@example.com");
        server.store.put("users", colleague);
        Colleagues.join(server, "13970000092", company);
        Colleagues.signIn("13970000092", company);
        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccount("mine");
        account.setEmail("me@example.com");
        account.save(Preferences.getPreferences(RuntimeEnvironment.getApplication()));
        app.launch();
        Colleagues.open(app, "mate/detail/" + colleague.getString("id"));
        app.command("tap user_info_view");
        assertEquals("boss@example.com", ((TextView) app.find("setting_user_email")).getText().toString());
        assertTrue(app.find("setting_user_email_root").isShown());
        app.command("tap setting_user_email_root");

        assertTrue(app.top() instanceof MailListActivity);
        assertNotNull(app.find("User 13970000091"));
        LocalSearch search = app.top().getIntent().getParcelableExtra("INTENT_MAIL_SEARCH_CONTENT_KEY");
        assertEquals("boss@example.com", search.getName());
    }

    @Test
    public void theCustomerServiceAppOpensItsScreen() throws Exception {
        SignedIn.as(server, "13970000101", "Service Co");
        app.launch();
        // as a found app of that name is opened by the app search
        AppGridFragment.openAppByName(GroupsBaseActivity.topActivity, "Dreamix客服");
        app.command("wait");

        assertTrue(app.top() instanceof CustomerServiceActivity);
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
    public void repairDataLoadsTheCompanyAnew() throws Exception {
        String company = SignedIn.as(server, "13970000041", "Repair Co");
        app.launch();
        String member = Colleagues.join(server, "13970000042", company);
        Colleagues.open(app, "set/detail");
        app.command("tap setting_safty_privacy_root");
        app.command("tap setting_repair_root");
        app.command("tap 确定");
        app.command("wait");

        assertEquals("修复成功", ShadowToast.getTextOfLatestToast());
        assertEquals("User 13970000042", ChatDataManager.getInstance().getGroupUser(member).getNickname());
    }

    @Test
    public void anUnboundEmailIsGoneAfterSigningInAgain() throws Exception {
        String company = SignedIn.as(server, "13970000111", "Unbind Co");
        app.launch();
        Colleagues.open(app, "set/bind_account");
        app.command("tap bind_email_root");
        app.command("type dialog_edit li@example.com");
        app.command("tap 确定");
        app.command("tap 确定");
        app.command("tap bind_email_root");
        app.command("tap 解除绑定");
        app.command("tap 确定");
        assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
        Colleagues.signIn("13970000111", company);
        app.launch();
        Colleagues.open(app, "set/bind_account");

        assertEquals("推荐绑定,可用来找回密码", ((TextView) app.find("bind_email_hint")).getText().toString());
    }

    @Test
    public void chooseATheme() throws Exception {
        SignedIn.as(server, "13970000071", "Theme Co");
        app.launch();
        Colleagues.open(app, "set/detail");
        app.command("tap setting_customize_root");
        app.command("tap 星空");

        assertEquals("星空", UserSession.getThemeName());
        assertTrue(app.top() instanceof HomeMoreActivity);
    }

    @Test
    public void checkForUpdatesOffersOnlyANewerRelease() throws Exception {
        SignedIn.as(server, "13970000081", "Update Co");
        app.launch();
        Colleagues.open(app, "set/detail");
        app.command("tap setting_about_root");
        app.command("tap about_update");
        assertNotNull(app.find("您正在使用最新版的Dreamix"));
        app.command("tap 确定");

        System.setProperty("stub.app.version", "999999");
        try {
            app.command("tap about_update");
        } finally {
            System.clearProperty("stub.app.version");
        }
        assertNotNull(app.find("立即升级"));
    }

    @Test
    public void setAGestureLock() throws Exception {
        SignedIn.as(server, "13970000051", "Lock Co");
        app.launch();
        Colleagues.open(app, "set/safe");
        app.command("tap setting_lock_app_root");
        app.command("tap setting_psw_enable_img");
        draw(0, 1, 2, 5);
        assertEquals("请重复绘制", ((TextView) app.find("login_toast")).getText().toString());
        draw(0, 1, 2, 5);

        assertEquals("设置密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals(CryptoUtils.hash(UserSession.KEY_PREFIX + "0125"), UserSession.getNoMoneyKey());
        assertTrue(app.top() instanceof SettingLockAppActivity);
        assertEquals(View.VISIBLE, app.find("setting_psw_root").getVisibility());
    }

    @Test
    public void threeWrongOldGesturesSignTheUserOut() throws Exception {
        SignedIn.as(server, "13970000061", "Lock Co");
        UserSession.setNoMoneyKey("0125");
        app.launch();
        Colleagues.open(app, "set/safe");
        app.command("tap setting_lock_app_root");
        app.command("tap setting_psw_root");
        draw(3, 4, 5);
        draw(3, 4, 5);
        assertNotNull(UserSession.getCurrentUser());
        draw(3, 4, 5);

        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(UserSession.getCurrentUser());
        assertEquals("", UserSession.getNoMoneyKey());
    }

    /** Draws a pattern through the pad's points (0 to 8, by rows) with one finger, as a user does. */
    private void draw(int... points) throws Exception {
        View pad = app.find("pass_word_view");
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        int action = MotionEvent.ACTION_DOWN;
        for (int point : points) {
            float x = (pad.getWidth() - cell * 3) / 2f + cell * (point % 3 + 0.5f);
            float y = (pad.getHeight() - cell * 3) / 2f + cell * (point / 3 + 0.5f);
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        app.command("wait");
    }

    @Test
    public void switchTheDailyToDoReminderAndSetItsTime() throws Exception {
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
        ((WheelView) app.find("hour")).setCurrentItem(21);
        ((WheelView) app.find("second")).setCurrentItem(30);
        app.command("tap 确定");
        assertEquals("21:30", ((TextView) app.find("setting_day_job_time_text")).getText().toString());
    }
}
