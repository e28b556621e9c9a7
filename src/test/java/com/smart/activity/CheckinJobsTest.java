package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.JobListContent;
import com.smart.custom.ExpireRemindDialog;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Attendance: from the apps tab, a check-in that finds no place to check in at is made with a photo and a remark, and
 * the manager sets the company's rule from the check-in screen; at the place the manager set, the device's fix checks
 * in and the company's tab lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CheckinJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void checkInFromTheAppsTabWithAPhotoAndARemark() throws Exception {
        SignedIn.as(server, "13900000041", "Punch Co");
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        for (int i = 0; i < 5; i++) {
            app.command("swipe smart_app_page up");
        }
        app.command("tap 考勤");
        assertTrue(app.top() instanceof CompanyCheckInActivity);
        app.command("tap tab_my_check_in");
        app.command("tap check_in_button");
        // No place is set and no fix comes: after its wait the screen offers a photo.
        for (int i = 0; i < 4 && app.find("check_in_take_a_photo") == null; i++) {
            app.command("wait");
        }
        assertEquals("还没有设置考勤地点，请尝试拍照说明。", ((TextView) app.find("check_in_fail_text")).getText().toString());
        // the phone's camera takes the photo and answers
        app.command("tap check_in_take_a_photo");
        app.command("type check_in_photo_remark_edit At the client's office");
        app.command("tap groups_titlebar_right_btn");

        JSONObject stored = server.store.find("checkins", "user_id", UserSession.getUserId());
        assertEquals("At the client's office", stored.getString("remark"));
        assertNotNull(server.store.get("group_files", stored.getString("file_id")));
        assertFalse(app.top() instanceof CheckInWithPhotoActivity);
        // the attendance table takes the check-in in at once
        app.command("tap tab_company_check_in");
        assertNotNull(app.find("工作中"));
        // the check-in's time and its duty's show whole in the table's row
        android.view.View duty = app.find("(09:00)");
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(duty.getGlobalVisibleRect(shown) && shown.height() == duty.getHeight());
        // with a place, the check-in opens on the map, its photo the marker
        stored.put("lat", "31.2");
        stored.put("lng", "121.5");
        ActivityNavigator.startUserMap(app.top(), UserSession.getUserId(), "31.2", "121.5",
                JSON.parseObject(stored.toJSONString(), CheckinListContent.CheckinItemContent.class));
        app.command("wait");
        MapView map = (MapView) app.find("map");
        java.lang.reflect.Method markers = AMap.class.getDeclaredMethod("getMarkers");
        markers.setAccessible(true);
        assertEquals(1, ((java.util.List<?>) markers.invoke(map.getMap())).size());
        assertTrue(map.getHeight() > 300);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theManagerSetsTheCompanysDefaultRuleFromTheCheckInScreen() throws Exception {
        String company = SignedIn.as(server, "13900000042", "Rules Co");
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        // 考勤 (办公流程) lies below the default screen's window: the user scrolls the apps page to it.
        for (int i = 0; i < 5; i++) {
            app.command("swipe smart_app_page up");
        }
        app.command("tap 考勤");
        app.command("tap groups_titlebar_right_btn");
        assertTrue(app.top() instanceof SelectCheckRuleActivity);
        assertNotNull(app.find("默认考勤规则"));
        app.command("tap item_root");
        app.command("tap setting_check_addduty_root");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.top() instanceof SelectCheckRuleActivity);
        assertNotNull(app.find("考勤时段:09:00-18:00、19:00-20:00"));
        JSONObject rule = server.store.get("companies", company).getJSONObject("atd_rules").getJSONArray("atd_configs")
                .getJSONObject(0);
        assertEquals("默认考勤规则", rule.getString("atd_name"));
        CheckinSettingContent mine = UserSession.getCurrentUser().getCom_info().getAtd_config();
        assertEquals("19:00:00", mine.getDuty_list().get(1).getOnduty_time());
        assertTrue(UserSession.getCurrentUser().isCheckInManageUser(UserSession.getUserId()));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theManagerPicksThePlaceAtTheFixAndACheckInThereBeforeDutyTimeShowsOnTime() throws Exception {
        String company = SignedIn.as(server, "13900000043", "Fix Co");
        duty("13900000043", company, LocalTime.now().plusHours(2));
        app.launch();
        app.command("location 31.23 121.47");
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        // 考勤 (办公流程) lies below the default screen's window: the user scrolls the apps page to it.
        for (int i = 0; i < 5; i++) {
            app.command("swipe smart_app_page up");
        }
        app.command("tap 考勤");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap item_root");
        app.command("tap setting_check_addlocation_root");
        assertTrue(app.top() instanceof SearchMapActivity);
        app.command("tap groups_titlebar_right_btn2");
        app.command("tap groups_titlebar_right_btn");
        JSONObject place = server.store.get("companies", company).getJSONObject("atd_config")
                .getJSONArray("company_address_list").getJSONObject(0);
        assertEquals("31.230000, 121.470000", place.getString("name"));

        app.command("back");
        app.command("tap tab_my_check_in");
        app.command("tap check_in_button");
        JSONObject checkin = server.store.find("checkins", "user_id", UserSession.getUserId());
        assertEquals("31.230000, 121.470000", checkin.getString("location"));
        assertEquals(0xff74cf2d, ((TextView) app.find("check_in_time_real")).getCurrentTextColor());
        app.command("tap tab_company_check_in");
        assertEquals(0xff008800, ((TextView) app.find("check_in_state_text")).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theManagerAddsThePhonesNetworkToTheRuleAndACheckInOnItIsByWifi() throws Exception {
        SignedIn.as(server, "13900000048", "Wifi Co");
        app.launch();
        app.command("wifi Office 8c:be:be:00:00:01");
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        for (int i = 0; i < 5; i++) {
            app.command("swipe smart_app_page up");
        }
        app.command("tap 考勤");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap item_root");
        app.command("swipe scrollview up");
        app.command("tap setting_check_addwifi_root");
        app.command("tap Office  (8c:be:be:00:00:01)");
        app.command("tap groups_titlebar_right_btn");

        // 考勤 opened again takes the rule in
        app.command("back");
        app.command("back");
        app.command("tap 考勤");
        app.command("tap tab_my_check_in");
        app.command("tap check_in_button");
        // no fix comes: after its wait the check-in goes by the network
        for (int i = 0; i < 4 && server.store.find("checkins", "user_id", UserSession.getUserId()) == null; i++) {
            app.command("wait");
        }
        JSONObject checkin = server.store.find("checkins", "user_id", UserSession.getUserId());
        assertTrue(String.valueOf(checkin), checkin != null && checkin.toJSONString().contains("8c:be:be:00:00:01"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theHomePromptCountsColleaguesNotCheckInsAndNamesTheRankAndTheDaysNeverLate() throws Exception {
        String company = SignedIn.as(server, "13900000044", "Rank Co");
        Colleagues.join(server, "13900000045", company);
        JSONObject stored = server.store.get("companies", company);
        stored.getJSONObject("atd_config").put("company_address_list", JSON.parseArray(
                "[{\"name\":\"Head Office\",\"latitude\":\"31.2301\",\"longitude\":\"121.4701\"}]"));
        server.store.put("companies", stored);
        duty("13900000045", company, LocalTime.now().plusHours(2));
        // The colleague checks in twice on a phone of their own.
        checkInElsewhere();
        checkInElsewhere();
        Colleagues.signIn("13900000044", company);
        app.boot();
        assertEquals("已有 1 位同事打卡上班，赶快打卡吧！", ((TextView) app.find("index_order_text")).getText().toString());

        app.command("location 31.23 121.47");
        app.command("tap index_check_btn_root");
        assertEquals("今日排名 2 ，超过了全公司 0% 的同事，已连续 1 天没有迟到，请再接再厉! ",
                ((TextView) app.find("index_order_text")).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theHomePromptDoesNotShowOnceTheUserCheckedInToday() throws Exception {
        String company = SignedIn.as(server, "13900000046", "Prompt Co");
        duty("13900000046", company, LocalTime.now().plusHours(2));
        checkInElsewhere();
        app.launch();

        assertNull(app.find("index_check_btn_root"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theStartRemindersCompleteTaskCompletesTheTaskAndChecksNoOneIn() throws Exception {
        SignedIn.as(server, "13900000047", "Remind Co");
        String me = UserSession.getUserId();
        String task = ServerApi.createTask(me, UserSession.getCurrentUser().getToken(), "", "Call the supplier", "", "", "", "", "", "",
                "", me, "", "", "", "", "", "", "", null, "", "", "", "").getData().getId();
        app.launch();
        // The reminder shows over the app at the task's start, as the alarm service shows it, with its sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        JobListContent.JobItemContent job = ServerApi.getHomeTasks(me, UserSession.getCurrentUser().getToken(), 20, 1, false, true, false)
                .getData().get(0);
        new ExpireRemindDialog(app.top(), job, ExpireRemindDialog.MODE_REMIND_EXTRA).show();
        app.command("wait");
        app.command("tap job_expire_complete");

        assertEquals("5-complete", server.store.get("tasks", task).getJSONArray("owners").getJSONObject(0).getString("statu"));
        assertTrue(server.store.all("checkins").stream().noneMatch(c -> me.equals(c.getString("user_id"))));
    }

    /** The signed-in user checks in now on another phone of theirs. */
    private static void checkInElsewhere() {
        ServerApi.submitCheckin(UserSession.getUserId(), UserSession.getCurrentUser().getToken(),
                "{\"type\":\"1\",\"time\":\"" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\"}");
    }

    /**
     * The company's one duty: on duty at that time today (the day's last minute at the latest, so that a check-in now
     * comes before it and the duty still starts before it ends), off duty at the day's end.
     */
    private static void duty(String phone, String company, LocalTime onDuty) {
        String on = onDuty.isBefore(LocalTime.now()) ? "23:59:00" : onDuty.withNano(0).toString();
        JSONObject stored = server.store.get("companies", company);
        stored.getJSONObject("atd_config").put("duty_list", JSON.parseArray(
                "[{\"onduty_time\":\"" + (on.length() == 5 ? on + ":00" : on) + "\",\"offduty_time\":\"23:59:59\"}]"));
        server.store.put("companies", stored);
        Colleagues.signIn(phone, company);
    }

}
