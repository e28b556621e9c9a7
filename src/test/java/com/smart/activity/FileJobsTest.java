package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.CommonUtils;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Files: a member uploads a file to a department's folder and another downloads it, a file sent in a group chat is
 * told there, and uploads need a paid plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FileJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void uploadAFileToADepartmentThenAMemberDownloadsIt() throws Exception {
        String company = SignedIn.as(server, "13930000001", "Files Co");
        Colleagues.join(server, "13930000002", company);
        String room = server.store.get("companies", company).getString("root_group");
        attach("minutes.txt", "Minutes of Monday", "file/list/" + room + "/group/0/", "groups_titlebar_right_btn");

        JSONObject file = server.store.find("group_files", "title", "minutes.txt");
        assertEquals(room, file.getString("folder_id"));
        // The member downloads on a phone of their own: the uploader's cached copy is not there.
        File copy = new File(CommonUtils.buildFallbackCachePath(file.getString("file_url")));
        assertTrue(copy.delete());
        Colleagues.signIn("13930000002", company);
        app.launch();
        Colleagues.open(app, "file/list/" + room + "/group/0/");
        tapRow("minutes.txt");
        app.command("tap file_download_or_open_btn");
        app.command("wait");
        assertEquals("Minutes of Monday", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void sendAFileInAGroupChat() throws Exception {
        String company = SignedIn.as(server, "13930000021", "Plans Co");
        String room = server.store.get("companies", company).getString("root_group");
        attach("plan.txt", "Plan for May", "msg/create/0/0/" + room + "/0", "groups_chat_pic_btn");

        JSONObject told = server.store.find("messages", "type", "upload_file");
        assertEquals(room, told.getString("rid"));
        assertEquals(server.store.find("group_files", "title", "plan.txt").getString("file_url"),
                told.getJSONObject("params").getString("file_url"));
        assertTrue(app.top() instanceof ChatActivity);
        assertNotNull(app.find("上传了文件:plan.txt"));
    }

    @Test
    public void anUnpaidCompanyCannotUpload() throws Exception {
        String company = SignedIn.as(server, "13930000011", "Lapsed Co");
        app.launch();
        JSONObject lapsed = server.store.get("companies", company);
        lapsed.put("payed_time", "2020-01-01");
        server.store.put("companies", lapsed);
        Colleagues.signIn("13930000011", company);
        Colleagues.open(app, "file/list/" + lapsed.getString("root_group") + "/group/0/");
        app.command("tap groups_titlebar_right_btn");

        assertNull(app.find("附件"));
        assertTrue(app.top() instanceof GroupFilePicListActivity);
    }

    /** Puts a file with the text on the phone's storage, then attaches it from the route's screen through its button. */
    private void attach(String name, String text, String route, String button) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        app.launch();
        Colleagues.open(app, route);
        app.command("tap " + button);
        tapRow("附件");
        tapRow(name);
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
