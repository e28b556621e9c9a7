package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs whose screens' layouts decide what a user sees and taps, on Robolectric's default screen (320x470dp). */
@RunWith(RobolectricTestRunner.class)
public class LayoutJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void aTaskPageShowsItsSubtasksPriorityOwnersAndInfo() throws Exception {
        SignedIn.as(server, "13920000001", "Page Co");
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Write the report");
        app.command("tap groups_titlebar_right_btn");
        JSONObject task = server.store.find("tasks", "content", "Write the report");
        task.put("level", "3-very_important");
        server.store.put("tasks", task);
        Colleagues.open(app, "job/detail/" + task.getString("id"));
        app.command("tap head_job_sub_btn");
        app.command("type create_job_content Buy paper");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(shown("Buy paper"));
        assertTrue(shown("非常重要"));
        assertTrue(shown("User 13920000001"));
        app.command("tap head_job_detail_info_btn");
        assertTrue(shown(app.find("job_detail_info_end_text")));
    }

    @Test
    public void aDaysTasksShowUnderTheCalendar() throws Exception {
        SignedIn.as(server, "13920000002", "Calendar Co");
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Send the invoice");
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "job/detail/" + server.store.find("tasks", "content", "Send the invoice").getString("id"));
        app.command("tap job_complete_root");
        Colleagues.open(app, "calendar/detail");

        assertTrue(app.top() instanceof MyCalendarActivity);
        assertTrue(shown("Send the invoice"));
    }

    @Test
    public void tappingAServiceRowsNameDoesWhatTheRowDoes() throws Exception {
        SignedIn.as(server, "13920000003", "Service Co");
        app.launch();
        Colleagues.open(app, "customservice/list");
        app.command("tap QQ客服");

        ClipboardManager clipboard = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theAppSearchPullsDown() throws Exception {
        SignedIn.as(server, "13920000005", "Search Co");
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap search_button");

        assertTrue(shown(app.find("search_title_bar_search_edit")));
        assertTrue(shown(app.find("application_list")));
    }

    /** Whether the screen shows the text: drawn in its window (a list draws only the rows its height reaches). */
    private boolean shown(String text) {
        return shown(app.find(text));
    }

    private static boolean shown(View view) {
        assertNotNull(view);
        return view.isShown() && view.isAttachedToWindow() && view.getHeight() > 0;
    }
}
