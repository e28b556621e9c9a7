package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.CheckinListContent;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Attendance: check in with a photo and a remark. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CheckinJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void checkInWithAPhotoAndARemark() throws Exception {
        String company = SignedIn.as(server, "13900000041", "Punch Co");
        app.launch();
        // The camera's part: the photo it took, and the check-in that the check-in prompt then opens.
        File photo = backEnd.folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CheckinListContent.CheckinItemContent checkin = new CheckinListContent.CheckinItemContent();
        checkin.setType("1");
        checkin.setUpload_type("on");
        checkin.setUser_id(UserSession.getUserId());
        checkin.setCompany_id(company);
        ActivityNavigator.startCheckInWithPhoto(app.top(), photo.getPath(), null, checkin);
        app.command("wait");
        app.command("type check_in_photo_remark_edit At the client's office");
        app.command("tap groups_titlebar_right_btn");

        JSONObject stored = server.store.find("checkins", "user_id", UserSession.getUserId());
        assertEquals("At the client's office", stored.getString("remark"));
        assertNotNull(server.store.get("group_files", stored.getString("file_id")));
        assertFalse(app.top() instanceof CheckInWithPhotoActivity);
    }
}
