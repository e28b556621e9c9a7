package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Tasks: create one, see it in the list, open it, comment on it (and see the comments on opening it again), set it to
 * repeat, complete it, add a subtask to it, give one to a colleague by a route, follow one (关注), work on it from the
 * work board, whose 今日 counts the day's work. On a current phone's screen size, where the new task form's
 * list has room to lay out the content field it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TaskJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void createATaskAndSeeItInTheList() throws Exception {
        SignedIn.as(server, "13910000001", "Task Co");
        app.launch();
        JSONObject task = createTask("Write the report");

        assertEquals(UserSession.getCurrentUser().getId(), task.getJSONArray("owners").getJSONObject(0).getString("user_id"));
        assertEquals(CommonUtils.getTwoHoursLater(), task.getString("end_date"));
        assertTrue(app.top() instanceof TaskActivity);
        app.command("tap groups_titlebar_right_btn");
        // Late in the day the preset times, one and two hours on, fall tomorrow: the task is then under the second tab.
        if (!listShows(app.find("task_list"), "Write the report")) {
            app.command("tap click_root_2");
        }
        assertTrue(listShows(app.find("task_list"), "Write the report"));
    }

    @Test
    public void aTaskWithoutContentIsNotSaved() throws Exception {
        SignedIn.as(server, "13910000002", "Empty Co");
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.top() instanceof CreateTaskActvityNew);
        assertEquals("任务内容不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.find("tasks", "company_id", UserSession.getCurrentUser().getCom_info().getId()));
    }

    @Test
    public void openATaskAndCommentOnIt() throws Exception {
        SignedIn.as(server, "13910000003", "Comment Co");
        app.launch();
        String id = createTask("Plan the trip").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        assertEquals("Plan the trip", ((TextView) app.find("head_job_detail_content")).getText().toString());
        app.command("tap job_detail_bottom");
        app.command("type groups_chat_edittext Half done");
        app.command("tap groups_chat_send_btn");

        JSONObject comment = server.store.get("tasks", id).getJSONArray("comments").getJSONObject(0);
        assertEquals("Half done", comment.getString("content"));
        assertEquals(UserSession.getCurrentUser().getId(), comment.getString("user_id"));
        assertNotNull(app.find("Half done"));
    }

    @Test
    public void completeMyTask() throws Exception {
        SignedIn.as(server, "13910000004", "Done Co");
        app.launch();
        String id = createTask("Send the invoice").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_complete_root");

        JSONObject task = server.store.get("tasks", id);
        assertEquals("5-complete", task.getJSONArray("owners").getJSONObject(0).getString("statu"));
        assertEquals("5-complete", task.getString("statu"));
        assertTrue(app.top() instanceof TaskActivity);
    }

    /** Reopening asks first; the dialog's buttons are hidden strings (blank, so not shown): the job stops there. */
    @Test
    public void reopenACompletedTaskStopsAtItsBlankConfirmation() throws Exception {
        SignedIn.as(server, "13910000005", "Reopen Co");
        app.launch();
        String id = createTask("Call the bank").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_complete_root");
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_completed_root");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(app.find("把该任务标记为未完成"));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("5-complete", server.store.get("tasks", id).getString("statu"));
    }

    /** On the start's default screen: the form scrolls to its owner and 截止时间 rows. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void addASubtaskWithAnOwnerAndAnEndDateOnTheTaskPage() throws Exception {
        String company = SignedIn.as(server, "13910000006", "Sub Co");
        String colleague = Colleagues.join(server, "13910000091", company);
        Colleagues.signIn("13910000006", company);
        app.launch();
        String id = createTask("Write the minutes").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("swipe job_detail_list up");
        app.command("tap head_job_sub_btn");
        app.command("type create_job_content Draft the outline");
        app.command("swipe create_job_scrollview up");
        app.command("tap create_job_add_owner_btn");
        app.command("tap User 13910000091");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap 截止时间");
        app.command("tap setting_end_time_text");
        app.command("tap set_job_time_btn5");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        JSONObject subtask = server.store.find("tasks", "content", "Draft the outline");
        assertEquals(id, subtask.getString("parent_id"));
        assertTrue(subtask.getString("end_date").startsWith(LocalDate.now().plusDays(1) + " "));
        assertTrue(subtask.getJSONArray("owners").toJSONString().contains(colleague));
        assertTrue(server.store.get("tasks", id).getJSONArray("child_ids").contains(subtask.getString("id")));
        assertTrue(app.top() instanceof JobDetaiActivity);
        app.command("back");
        Colleagues.open(app, "job/detail/" + id);
        assertTrue(listShows(app.find("job_detail_list"), "Draft the outline"));
    }

    /** A route that names a user (as the assistant's actions give) makes the task that user's, given by me; it is then under 分给别人. */
    /** On the start's default screen: a picture and a voice attachment are each removed by the delete button on its tile. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void removeATasksPictureAndVoiceByTheirDeleteButtons() throws Exception {
        SignedIn.as(server, "13910000031", "Tile Co");
        app.launch();
        String id = createTask("Photograph the shelf").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("swipe job_detail_list up");
        app.command("tap head_job_detail_pic_btn");
        // the menu's rows are blank (hidden strings): each takes a picture with the phone's camera
        app.command("tap text1");
        String picture = server.store.get("tasks", id).getJSONArray("resource").getString(0);
        app.command("swipe job_detail_list up");
        app.command("tap attachment_delete_btn");
        app.command("tap 确定");
        assertTrue(server.store.get("tasks", id).getJSONArray("resource").isEmpty());
        assertTrue(server.store.get("tasks", id).getJSONArray("resource_length").isEmpty());

        // a voice message of three seconds on the task, as the task editor records one
        JSONObject task = server.store.get("tasks", id);
        task.getJSONArray("resource").add(picture.replaceFirst("[^/.]+$", "amr"));
        task.put("resource_length", JSON.parseArray("[\"3\"]"));
        server.store.put("tasks", task);
        Colleagues.open(app, "job/detail/" + id);
        app.command("swipe job_detail_list up");
        app.command("tap attachment_delete_btn");
        app.command("tap 确定");
        assertTrue(server.store.get("tasks", id).getJSONArray("resource").isEmpty());
        assertTrue(server.store.get("tasks", id).getJSONArray("resource_length").isEmpty());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void twoVoiceNotesAndAPhotoFromMoreSettingsAreStoredWithTheNewTask() throws Exception {
        SignedIn.as(server, "13910000041", "Voice Note Co");
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Paint the door");
        // the pop-up closes as the keyboard goes down, and opens again
        app.command("tap create_job_more_setting");
        app.command("say 用蓝色");
        app.command("tap create_job_voice_btn");
        app.command("tap create_job_more_setting");
        app.command("say 两遍");
        app.command("tap create_job_voice_btn");
        app.command("tap create_job_file_btn");
        app.command("tap text1#1");
        app.command("back");
        app.command("tap groups_titlebar_right_btn");

        JSONObject task = server.store.find("tasks", "content", "Paint the door用蓝色两遍");
        assertEquals(3, task.getJSONArray("resource").size());
        assertEquals(2, task.getJSONArray("resource").stream().filter(r -> r.toString().endsWith(".amr")).count());
        assertEquals(3, task.getJSONArray("resource_length").size());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void anOwnersHoursOnATaskAreStoredAndReadBackAfterReopening() throws Exception {
        SignedIn.as(server, "13910000042", "Hours Co");
        app.launch();
        String id = createTask("Fix the fence").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("swipe job_detail_list up");
        app.command("swipe job_detail_list up");
        app.command("tap job_detail_spend_time_text_root");
        app.command("tap set_job_last_30_min");
        app.command("tap set_job_last_1_hour");
        app.command("tap 确定");
        String shown = ((TextView) app.find("job_detail_spend_time_text")).getText().toString();

        assertEquals("90", server.store.get("tasks", id).getJSONArray("owners").getJSONObject(0).getString("duration"));
        // the owner's row and the total row under it, both in hours
        app.command("swipe job_detail_list up");
        assertEquals("1.5", ((TextView) app.find("job_detail_spend_time_text#1")).getText().toString());
        assertEquals("1.5", ((TextView) app.find("job_detail_spend_time_text#2")).getText().toString());
        Colleagues.open(app, "job/detail/" + id);
        app.command("swipe job_detail_list up");
        app.command("swipe job_detail_list up");
        assertEquals(shown, ((TextView) app.find("job_detail_spend_time_text")).getText().toString());
    }

    @Test
    public void aRouteGivesTheNewTaskToItsUserAndItIsGivenToOthers() throws Exception {
        String company = SignedIn.as(server, "13910000009", "Route Co");
        String colleague = Colleagues.join(server, "13910000010", company);
        UserSession.clearSession();
        Colleagues.signIn("13910000009", company);
        app.launch();
        Colleagues.open(app, "job/create/" + colleague + "/0/0/Fix the door");
        app.command("tap groups_titlebar_right_btn");

        JSONArray owners = server.store.find("tasks", "content", "Fix the door").getJSONArray("owners");
        assertEquals(1, owners.size());
        assertEquals(colleague, owners.getJSONObject(0).getString("user_id"));
        assertEquals(UserSession.getCurrentUser().getId(), owners.getJSONObject(0).getString("who_add"));
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap click_root_4");
        assertTrue(listShows(app.find("task_list"), "Fix the door"));
    }

    /** The route's other form, with a group: the create screen gets the route's text, and the task goes to its user. */
    @Test
    public void aRouteWithAGroupGivesTheNewTaskToItsUserToo() throws Exception {
        String company = SignedIn.as(server, "13910000011", "Group Route Co");
        String colleague = Colleagues.join(server, "13910000012", company);
        UserSession.clearSession();
        Colleagues.signIn("13910000011", company);
        app.launch();
        String group = server.store.get("companies", company).getString("root_group");
        Colleagues.open(app, "job/create/" + colleague + "/" + group + "/0/Fix the window");
        assertEquals("Fix the window", ((TextView) app.find("create_job_content")).getText().toString());
        app.command("tap groups_titlebar_right_btn");

        JSONArray owners = server.store.find("tasks", "content", "Fix the window").getJSONArray("owners");
        assertEquals(1, owners.size());
        assertEquals(colleague, owners.getJSONObject(0).getString("user_id"));
    }

    @Test
    public void startWorkOnTheWorkBoardOpenItsTaskAndStop() throws Exception {
        SignedIn.as(server, "13910000007", "Board Co");
        app.launch();
        String id = createTask("Sort the mail").getString("id");
        Colleagues.open(app, "workboard/info");
        app.command("tap task_root");
        assertTrue(app.top() instanceof ApplicationChooseRelatedActivity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        app.command("tap task_root");

        JSONObject work = server.store.find("work_sessions", "task_id", id);
        assertEquals("", work.getString("end_time"));
        assertTrue(app.top() instanceof WorkTimeCountBoardActivity);
        assertEquals("Sort the mail", ((TextView) app.find("task_name")).getText().toString());
        app.command("tap task_root");
        assertTrue(app.top() instanceof JobDetaiActivity);
        assertEquals("Sort the mail", ((TextView) app.find("head_job_detail_content")).getText().toString());
        assertTrue(app.find("停止").isShown());
        app.command("back");
        app.command("tap stop_btn");
        assertTrue(server.store.get("work_sessions", work.getString("id")).getLongValue("end_time") > 0);
        assertEquals("你现在正在做什么任务?", ((TextView) app.find("task_name")).getText().toString());
    }

    @Test
    public void aTaskWithOnlyAnEndDayShowsThatDayWhenWorkIsChosen() throws Exception {
        SignedIn.as(server, "13910000093", "End Day Co");
        app.launch();
        String id = createTask("Stack the chairs").getString("id");
        LocalDate end = LocalDate.now().plusDays(10);
        for (JobListContent.JobItemContent job : ChatDataManager.getInstance().getJobList()) {
            if (job.getId().equals(id)) {
                job.setStart_date("");
                job.setEnd_date(end + " 18:00");
                job.setEnd_date_normal(end + " 18:00");
            }
        }
        Colleagues.open(app, "workboard/info");
        app.command("tap task_root");

        assertEquals(end.toString().substring(5), ((TextView) app.find("task_time")).getText().toString());
    }

    @Test
    public void aTaskMadeFromTheSearchHeaderWhenWorkIsChosenIsKeptWithItsText() throws Exception {
        SignedIn.as(server, "13910000094", "Header Co");
        app.launch();
        Colleagues.open(app, "workboard/info");
        app.command("tap task_root");
        app.command("tap choose_related_search_btn");
        app.command("type search_edit Sweep the yard");
        app.command("tap task_start");

        String id = server.store.find("tasks", "content", "Sweep the yard").getString("id");
        String kept = ChatDataManager.getInstance().getCacheValue(TaskSyncTask.buildTaskUrl(id));
        assertEquals("Sweep the yard", JSON.parseObject(kept).getJSONObject("data").getString("content"));
    }

    /** Work from before midnight counts in no part of 今日 (the server's calendar day); work since midnight does. */
    @Test
    public void theWorkBoardsTodayCountsOnlyTodaysWork() throws Exception {
        SignedIn.as(server, "13910000008", "Count Co");
        app.launch();
        ServerApi.submitLocation("", "Sort the mail", 60, "", 31.2, 121.5);
        ServerApi.submitLocation("", "File the letters", 60, "", 31.2, 121.5);
        ServerApi.checkOutWork("");
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        long now = System.currentTimeMillis() / 1000;
        work("Sort the mail", midnight - 61 * 60, midnight - 60);
        work("File the letters", midnight, now);
        Colleagues.open(app, "workboard/info");

        long minutes = (now - midnight) / 60;
        assertEquals("今日 " + minutes / 60 + "." + minutes % 60 / 6 + "h", ((TextView) app.find("work_today")).getText().toString());
    }

    @Test
    public void aTaskWithTwoCommentsOpensAgainAndShowsThem() throws Exception {
        SignedIn.as(server, "13910000013", "Talk Co");
        app.launch();
        String id = createTask("Book the hall").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_detail_bottom");
        for (String comment : new String[] {"Asked the caretaker", "Booked for Friday"}) {
            app.command("type groups_chat_edittext " + comment);
            app.command("tap groups_chat_send_btn");
        }
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_detail_bottom");

        assertEquals("Book the hall", ((TextView) app.find("head_job_detail_content")).getText().toString());
        // In the order typed: the newest at the bottom.
        int[] first = new int[2];
        int[] second = new int[2];
        app.find("Asked the caretaker").getLocationOnScreen(first);
        app.find("Booked for Friday").getLocationOnScreen(second);
        assertTrue(first[1] < second[1]);
    }

    @Test
    public void twoSubtasksWrittenWithANewTaskAreFinishedFromItsPage() throws Exception {
        SignedIn.as(server, "13910000023", "Parts Co");
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Move the office");
        for (String subtask : new String[] {"Pack the books", "Label the boxes"}) {
            app.command("tap create_job_sub_task_btn");
            app.command("type create_job_content " + subtask);
            app.command("tap groups_titlebar_right_btn");
        }
        app.command("tap groups_titlebar_right_btn");
        String id = server.store.find("tasks", "content", "Move the office").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        // both rows in sight: the second's finish button, then the first's
        scrollTo(app, "job_detail_list", "Label the boxes");
        scrollTo(app, "job_detail_list", "Pack the books");
        app.command("tap sub_task_finish_btn#2");
        assertEquals("5-complete", server.store.find("tasks", "content", "Label the boxes").getString("statu"));
        app.command("tap sub_task_finish_btn");

        for (String subtask : new String[] {"Pack the books", "Label the boxes"}) {
            JSONObject child = server.store.find("tasks", "content", subtask);
            assertEquals(id, child.getString("parent_id"));
            assertEquals("5-complete", child.getString("statu"));
        }
    }

    @Test
    public void twoTasksMadeOnACustomersPageAreListedUnderIt() throws Exception {
        SignedIn.as(server, "13910000024", "Client Co");
        String customer = ServerApi.batchCreateCustomers("", "", "[{\"name\":\"Zhou Min\"}]").getData().get(0).getId();
        app.launch();
        for (String content : new String[] {"Send the quote", "Call back"}) {
            Colleagues.open(app, "customer/detail/" + customer);
            app.command("tap customer_create_task_btn");
            app.command("type create_job_content " + content);
            app.command("tap groups_titlebar_right_btn");
        }
        Colleagues.open(app, "customer/detail/" + customer);

        assertEquals("2", ((TextView) app.find("customer_task_text")).getText().toString());
        app.command("tap customer_task_root");
        assertTrue(listShows(app.find("task_list"), "Send the quote"));
        assertTrue(listShows(app.find("task_list"), "Call back"));
    }

    /** 内部搜索 (the assistant's label opens the search screen with the words asked) finds a task whatever the case, and says when it finds nothing. */
    @Test
    public void theInternalSearchFindsATaskWhateverTheCase() throws Exception {
        SignedIn.as(server, "13910000025", "Search Co");
        app.launch();
        createTask("Quarterly report");
        for (String keyword : new String[] {"quarterly", "Quarterly"}) {
            ActivityNavigator.startSearch(app.top(), keyword, "");
            app.command("wait");

            assertTrue(listShows(app.find("page_search_list"), "Quarterly report"));
            // the page beside it, not chosen yet, doesn't say that it found nothing
            ViewGroup pages = (ViewGroup) app.find("search_page");
            for (int i = 0; i < pages.getChildCount(); i++) {
                assertTrue(pages.getChildAt(i).findViewById(R.id.page_search_result_hint).getVisibility() != View.VISIBLE);
            }
            app.command("back");
        }
        // a search with no result says so
        ActivityNavigator.startSearch(app.top(), "Zzq", "");
        app.command("wait");
        assertTrue(app.find("没有找到相关结果").isShown());
    }

    @Test
    public void aWeeklyRepeatIsStillSetOnReopening() throws Exception {
        SignedIn.as(server, "13910000014", "Repeat Co");
        app.launch();
        String id = createTask("Water the plants").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        assertFalse(app.find("head_job_detail_repeat_btn").isShown());
        app.command("tap head_job_detail_info_btn");
        app.command("tap job_detail_info_circle_root");
        app.command("tap repeat_type_root");
        app.command("tap repeat_week");
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "job/detail/" + id);

        assertTrue(app.find("head_job_detail_repeat_btn").isShown());
        assertEquals("every_week", server.store.get("tasks", id).getString("cycle_type"));
    }

    /** 关注 lists a colleague's task that names the user a follower, and not the user's own task. */
    @Test
    public void theFollowTabListsOnlyTheTasksTheUserFollows() throws Exception {
        String company = SignedIn.as(server, "13910000015", "Follow Co");
        String me = UserSession.getCurrentUser().getId();
        Colleagues.join(server, "13910000016", company);
        Colleagues.signIn("13910000016", company);
        ServerApi.createTask("", "", "", "Check the stock", "", "", "", "", "", "", "", "", me, "", "", "", "", "", "", null, "", "", "", "");
        Colleagues.signIn("13910000015", company);
        app.launch();
        createTask("Order the paper");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap click_root_5");

        assertTrue(listShows(app.find("task_list"), "Check the stock"));
        assertFalse(listShows(app.find("task_list"), "Order the paper"));
    }

    /** 消息 → 成员: a colleague's current work is liked once, which they are told of, and answered by 回复. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aColleaguesCurrentWorkIsLikedOnceAndAnswered() throws Exception {
        String company = SignedIn.as(server, "13910000033", "Vote Co");
        String wang = Colleagues.join(server, "13910000034", company);
        String root = server.store.get("companies", company).getString("root_group");
        ServerApi.createGroupMembers(UserSession.getUserId(), UserSession.getCurrentUser().getToken(), "[\"" + wang + "||" + root + "\"]", root);
        Colleagues.signIn("13910000034", company);
        app.launch();
        String id = createTask("Count the stock").getString("id");
        ServerApi.submitLocation(id, "Count the stock", 60, "", 31.2, 121.5);
        Colleagues.signIn("13910000033", company);
        app.launch();
        app.command("tap msg_btn");
        app.command("tap 成员");
        app.command("tap User 13910000034");
        app.command("swipe member_list up");
        app.command("tap task_like");

        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.all("messages").stream().anyMatch(m -> wang.equals(m.getString("target"))
                && "task_vote_up".equals(m.getJSONObject("params").getString("msg_type"))));
        app.command("tap task_like");
        assertEquals("请勿重复操作", ShadowToast.getTextOfLatestToast());
        app.command("tap 回复");
        app.command("type chat_reply_edit Well done");
        app.command("tap chat_reply_btn");
        assertEquals("Well done", server.store.get("tasks", id).getJSONArray("comments").getJSONObject(0).getString("content"));
        Colleagues.signIn("13910000034", company);
        app.launch();
        app.command("tap msg_btn");
        app.command("tap User 13910000033");
        assertNotNull(app.find("Count the stock"));
    }

    /** 执行力's charts: the asked figure of the department's members, or of one member, per period, this one first. */
    @Test
    public void theExecutionChartsCountTheMembersTasksPerPeriod() throws Exception {
        String company = SignedIn.as(server, "13910000032", "Chart Co");
        String root = server.store.get("companies", company).getString("root_group");
        app.launch();
        for (String content : new String[] {"Count the crates", "Stack the crates"}) {
            JSONObject task = createTask(content);
            task.put("end_date", LocalDate.now() + " 09:00");
            server.store.put("tasks", task);
        }
        Colleagues.open(app, "job/detail/" + server.store.find("tasks", "content", "Count the crates").getString("id"));
        app.command("tap job_complete_root");

        UserProfile me = UserSession.getCurrentUser();
        java.util.List<String> days = ServerApi.getGroupAnalysis(me.getId(), me.getToken(), root, "complete_count", "day", 30, 1).getData().getItems();
        assertEquals(30, days.size());
        assertEquals("1", days.get(0));
        assertEquals("0", days.get(1));
        java.util.List<String> weeks = ServerApi.getGroupUserAnalysis(me.getId(), me.getToken(), root, "progress", "", me.getId(), 30, 1).getData().getItems();
        assertEquals("50", weeks.get(0));
        // the percent chart: the completed task counts whole, the other by its owner's progress
        JSONObject stacking = server.store.find("tasks", "content", "Stack the crates");
        stacking.getJSONArray("owners").getJSONObject(0).put("progress", "40");
        server.store.put("tasks", stacking);
        assertEquals("70", ServerApi.getGroupUserAnalysis(me.getId(), me.getToken(), root, "percent", "", me.getId(), 30, 1).getData().getItems().get(0));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theSevenDayScoreShowsTheUsersFigureAndADepartmentsPeriodIsChosen() throws Exception {
        String company = SignedIn.as(server, "13910000043", "Score Co");
        app.launch();
        JSONObject task = createTask("Count the boxes");
        task.put("end_date", LocalDate.now() + " 23:59");
        server.store.put("tasks", task);
        Colleagues.open(app, "job/detail/" + task.getString("id"));
        app.command("tap job_complete_root");
        Colleagues.open(app, "analysis/list");
        app.command("tap user_execution_btn");
        // the score is the third page
        app.command("swipe appraise_page left");
        app.command("swipe appraise_page left");

        assertTrue(((TextView) app.find("score_hint")).getText().toString().startsWith("你的执行力指数100"));
        int[] share = new int[2];
        app.find("share_weixin_btn").getLocationInWindow(share);
        assertTrue(share[1] + app.find("share_weixin_btn").getHeight() <= app.top().getWindow().getDecorView().getHeight());
        ActivityNavigator.startGroupAppraise(app.top(), server.store.get("companies", company).getString("root_group"));
        app.command("wait");
        app.command("tap select_time_root");
        assertNotNull(app.find("按周"));
    }

    /** Gives the user's stored work session on that content the start and end (seconds). */
    private static void work(String content, long start, long end) {
        JSONObject work = server.store.find("work_sessions", "content", content);
        work.put("start_time", String.valueOf(start));
        work.put("end_time", String.valueOf(end));
        server.store.put("work_sessions", work);
    }

    /** Creates a task from the task list's new button, as a user does; gives the task the back end stored. */
    private JSONObject createTask(String content) throws Exception {
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content " + content);
        app.command("tap groups_titlebar_right_btn");
        return server.store.find("tasks", "content", content);
    }

    /** Whether a row of the list, as its adapter makes it, shows the text (among the icons it may bear). */
    static boolean listShows(View list, String text) {
        Adapter adapter = ((AdapterView<?>) list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shows(adapter.getView(i, null, (ViewGroup) list), text)) {
                return true;
            }
        }
        return false;
    }

    /** Scrolls the list, as a user's swipe does, to its first row that shows the text (or to its end). */
    static void scrollTo(StartDriver app, String list, String text) throws Exception {
        AdapterView<?> rows = (AdapterView<?>) app.find(list);
        int position = rows.getAdapter().getCount() - 1;
        for (int i = position; i >= 0; i--) {
            position = text != null && shows(rows.getAdapter().getView(i, null, (ViewGroup) rows), text) ? i : position;
        }
        rows.setSelection(position);
        app.command("wait");
    }

    /** The list's row on the screen that shows the text. */
    private static View rowShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMemberClaimsADepartmentsTask() throws Exception {
        String company = SignedIn.as(server, "13910000021", "Claim Co");
        String manager = UserSession.getUserId();
        String member = Colleagues.join(server, "13910000022", company);
        String group = server.store.get("companies", company).getString("root_group");
        app.launch();
        Colleagues.open(app, "job/create/" + manager + "/" + group + "/0/Paint the hall");
        app.command("tap groups_titlebar_right_btn");
        // The department, which a task made from its list doesn't carry (a hidden string, see the README).
        JSONObject task = server.store.find("tasks", "content", "Paint the hall");
        task.put("from_group_id", group);
        server.store.put("tasks", task);

        Colleagues.signIn("13910000022", company);
        app.launch();
        Colleagues.open(app, "job/detail/" + task.getString("id"));
        app.command("tap head_job_accpet_btn");

        JSONArray owners = server.store.get("tasks", task.getString("id")).getJSONArray("owners");
        assertTrue(owners.stream().anyMatch(o -> member.equals(((JSONObject) o).getString("user_id"))));
    }
}
