package com.smart.activity;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.CommonUtils;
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

import java.io.File;
import java.nio.file.Files;

/** Files: a member uploads a file to a department's folder, and downloads it from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FileJobsTest {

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
    public void uploadAFileToADepartmentThenDownloadIt() throws Exception {
        String company = SignedIn.as(server, "13930000001", "Files Co");
        String room = server.store.get("companies", company).getString("root_group");
        File minutes = new File(Environment.getExternalStorageDirectory(), "minutes.txt");
        minutes.getParentFile().mkdirs();
        Files.write(minutes.toPath(), "Minutes of Monday".getBytes("UTF-8"));
        app.launch();
        Colleagues.open(app, "file/list/" + room + "/group/0/");
        app.command("tap groups_titlebar_right_btn");
        tapRow("附件");
        tapRow("minutes.txt");

        JSONObject file = server.store.find("group_files", "title", "minutes.txt");
        assertEquals(room, file.getString("folder_id"));
        assertEquals(UserSessionId(), file.getString("user_id"));
        tapRow("minutes.txt");
        app.command("tap file_download_or_open_btn");
        app.command("wait");
        assertEquals("Minutes of Monday",
                new String(Files.readAllBytes(new File(CommonUtils.buildFallbackCachePath(file.getString("file_url"))).toPath()), "UTF-8"));
    }

    private static String UserSessionId() {
        return com.smart.base.UserSession.getCurrentUser().getId();
    }

    /** Taps the row of a list that shows the text, as a finger on it does. */
    private void tapRow(String text) throws Exception {
        View row = app.find(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        app.command("wait");
    }
}
