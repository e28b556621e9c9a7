package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.base.UserSession;
import com.smart.widget.WidgetBaseProvider;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The task widget on the host's home screen: made through the host's widget manager and configured with
 * WidgetConfigActivity, it lists the tasks of the chosen list, redraws when the app asks, and a tap opens the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WidgetJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();
    private final ShadowAppWidgetManager host =
            shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    @Test
    public void aWidgetShowsMyDoingTasksAndATapOpensTheHomeScreen() throws Exception {
        SignedIn.as(server, "13990000001", "Widget Co");
        app.launch();
        createTask("Write the report");
        int widget = addWidget("my_task_btn");
        assertTrue(widgetShows(widget, "Write the report"));

        createTask("Book the room");
        assertTrue(widgetShows(widget, "Book the room"));

        host.getViewFor(widget).performClick();
        app.command("wait");
        assertTrue(app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    public void onlyTheAllTasksChoiceAddsTasksGivenToOthers() throws Exception {
        String company = SignedIn.as(server, "13990000011", "Widget Co");
        String colleague = Colleagues.join(server, "13990000012", company);
        UserSession.clearSession();
        Colleagues.signIn("13990000011", company);
        app.launch();
        // a task given to the colleague: the route that names its owner
        Colleagues.open(app, "job/create/" + colleague + "/0/0/Sort the mail");
        app.command("tap groups_titlebar_right_btn");
        createTask("Call the bank");
        int mine = addWidget("my_task_btn");
        int all = addWidget("all_task_btn");
        WidgetBaseProvider.sendRefreshBroadcast();
        app.command("wait");

        assertTrue(widgetShows(mine, "Call the bank"));
        assertFalse(widgetShows(mine, "Sort the mail"));
        assertTrue(widgetShows(all, "Call the bank"));
        assertTrue(widgetShows(all, "Sort the mail"));
    }

    @Test
    public void signingOutEmptiesTheWidget() throws Exception {
        SignedIn.as(server, "13990000021", "Widget Co");
        app.launch();
        createTask("Water the plants");
        int widget = addWidget("my_task_btn");
        assertTrue(widgetShows(widget, "Water the plants"));
        Colleagues.open(app, "set/detail");
        app.command("tap setting_exit_root");
        app.command("tap 确定");

        assertEquals(0, ((ViewGroup) host.getViewFor(widget)).getChildCount());
    }

    /** Creates a task from the task list's new button, as a user does, then refreshes the list, which keeps it. */
    private void createTask(String content) throws Exception {
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content " + content);
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");
    }

    /** A widget the host's widget manager makes, then configured on WidgetConfigActivity by the choice's button. */
    private int addWidget(String choice) throws Exception {
        int widget = host.createWidget(WidgetBaseProvider.class, R.layout.widget_big);
        Activity top = app.top();
        top.startActivity(new Intent(top, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        app.command("wait");
        assertTrue(app.top() instanceof WidgetConfigActivity);
        assertTrue(app.find(choice).isShown());
        app.command("tap " + choice);
        assertFalse(app.top() instanceof WidgetConfigActivity);
        return widget;
    }

    private boolean widgetShows(int widget, String text) {
        ViewGroup rows = (ViewGroup) host.getViewFor(widget);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
