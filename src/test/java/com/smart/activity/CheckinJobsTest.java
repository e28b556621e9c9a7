package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.CheckinSettingContent;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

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
    public void checkInFromTheAppsTabWithAPhotoAndARemark() throws Exception {
        SignedIn.as(server, "13900000041", "Punch Co");
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap 考勤");
        assertTrue(app.top() instanceof CompanyCheckInActivity);
        app.command("tap tab_my_check_in");
        app.command("tap check_in_button");
        // No place is set and no fix comes: after its wait the screen offers a photo.
        for (int i = 0; i < 4 && app.find("check_in_take_a_photo") == null; i++) {
            app.command("wait");
        }
        assertEquals("还没有设置考勤地点，请尝试拍照说明。", ((TextView) app.find("check_in_fail_text")).getText().toString());
        app.command("tap check_in_take_a_photo");
        camera();
        app.command("type check_in_photo_remark_edit At the client's office");
        app.command("tap groups_titlebar_right_btn");

        JSONObject stored = server.store.find("checkins", "user_id", UserSession.getUserId());
        assertEquals("At the client's office", stored.getString("remark"));
        assertNotNull(server.store.get("group_files", stored.getString("file_id")));
        assertFalse(app.top() instanceof CheckInWithPhotoActivity);
    }

    @Test
    public void theManagerSetsTheCompanysRuleFromTheCheckInScreen() throws Exception {
        String company = SignedIn.as(server, "13900000042", "Rules Co");
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap 考勤");
        app.command("tap groups_titlebar_right_btn");
        assertTrue(app.top() instanceof SelectCheckRuleActivity);
        app.command("tap item_root");
        app.command("type setting_check_name_text Office hours");
        app.command("tap setting_check_addduty_root");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.top() instanceof SelectCheckRuleActivity);
        assertNotNull(app.find("考勤时段:09:00-18:00、19:00-20:00"));
        JSONObject rule = server.store.get("companies", company).getJSONObject("atd_rules").getJSONArray("atd_configs")
                .getJSONObject(0);
        assertEquals("Office hours", rule.getString("atd_name"));
        CheckinSettingContent mine = UserSession.getCurrentUser().getCom_info().getAtd_config();
        assertEquals("19:00:00", mine.getDuty_list().get(1).getOnduty_time());
        assertTrue(UserSession.getCurrentUser().isCheckInManageUser(UserSession.getUserId()));
    }

    @Test
    public void checkInAtThePlaceTheManagerSetIsRecordedAndListedToday() throws Exception {
        String company = SignedIn.as(server, "13900000043", "Fix Co");
        JSONObject stored = server.store.get("companies", company);
        stored.getJSONObject("atd_config").put("company_address_list", JSON.parseArray(
                "[{\"name\":\"Head Office\",\"latitude\":\"31.2301\",\"longitude\":\"121.4701\"}]"));
        server.store.put("companies", stored);
        Colleagues.signIn("13900000043", company);
        app.launch();
        app.command("location 31.23 121.47");
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap 考勤");
        app.command("tap tab_my_check_in");
        app.command("tap check_in_button");

        JSONObject checkin = server.store.find("checkins", "user_id", UserSession.getUserId());
        assertEquals("Head Office", checkin.getString("location"));
        assertEquals("打卡成功", ShadowToast.getTextOfLatestToast());
        app.command("tap tab_company_check_in");
        assertNotNull(app.find("(" + checkin.getString("rule_time").substring(0, 5) + ")"));
    }

    /** The camera's part: it writes a photo where the screen asked and answers OK. */
    private void camera() throws Exception {
        Intent asked = shadowOf(app.top()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        File photo = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app.top()).receiveResult(asked, Activity.RESULT_OK, null);
        app.command("wait");
    }
}
