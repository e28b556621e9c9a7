package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.activity.crm.CrmCustomerListActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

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
        app.command("swipe job_detail_list up");
        app.command("tap head_job_sub_btn");
        app.command("type create_job_content Buy paper");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(shown("Buy paper"));
        assertTrue(shown("非常重要"));
        assertTrue(shown("User 13920000001"));
        app.command("swipe job_detail_list up");
        app.command("tap head_job_detail_info_btn");
        assertTrue(shown(app.find("job_detail_info_end_text")));
    }

    @Test
    public void theUserGuideOpensWithItsThreePages() throws Exception {
        SignedIn.as(server, "13920000073", "Guide Co");
        app.launch();
        ActivityNavigator.startUserGuide(app.top());
        app.command("wait");

        assertTrue(app.top() instanceof UserGuideActivity);
        assertEquals(3, ((AdapterView<?>) app.find("user_guide_gallery")).getCount());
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
        app.command("tap 应用");
        app.command("tap search_button");

        assertTrue(shown(app.find("search_title_bar_search_edit")));
        assertTrue(shown(app.find("application_list")));
        // each result keeps to its 90dp place, so no result's name lies under the next one's
        app.command("type search_title_bar_search_edit 销售");
        for (String result : new String[] {"item_title_search", "item_title_search#2"}) {
            assertTrue(result, app.find(result).getWidth() <= CommonUtils.dpToPx(90));
        }
    }

    @Test
    public void theSalesTeamChooserListsTheCompanyAndCrmOpens() throws Exception {
        SignedIn.as(server, "13920000011", "Sales Co");
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        app.command("tap 客户");
        app.command("tap contact_manager_btn");
        assertTrue(shown("Sales Co"));
        app.command("tap Sales Co");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap 客户");

        assertTrue(app.top() instanceof CrmCustomerListActivity);
        assertNull(app.find("contact_manager_btn"));
        // it opens on its 全部/我的 tabs, the search hidden until 搜索
        assertTrue(shown(app.find("tag_type_all_btn")));
        assertFalse(shown(app.find("contact_search_edit")));
    }

    @Test
    public void aNewMembersDepartmentIsChosenFromTheTree() throws Exception {
        String company = SignedIn.as(server, "13920000012", "Member Co");
        app.launch();
        Colleagues.open(app, "group/create/" + server.store.get("companies", company).getString("root_group"));
        app.command("type department_name_edit Sales");
        app.command("tap groups_titlebar_right_btn");
        Colleagues.open(app, "mate/create/0");
        app.command("tap 选择部门");
        assertTrue(shown("Sales"));
        app.command("tap Sales");

        assertEquals("Sales", ((TextView) app.find("option_current_group_name")).getText().toString());
    }

    @Test
    public void aLeaveRequestGetsANoteAndTwoApproversFromTheTree() throws Exception {
        String company = SignedIn.as(server, "13920000013", "Leave Co");
        String member = Colleagues.join(server, "13920000014", company);
        Colleagues.join(server, "13920000015", company);
        Colleagues.signIn("13920000014", company);
        app.launch();
        Colleagues.open(app, "shenpi/list/0");
        app.command("tap flow_list_bottom");
        app.command("tap 考勤 (4)");
        app.command("tap 请假");
        app.command("tap 类型");
        app.command("tap 病假");
        fill("说明", "See the doctor");
        fill("时长(天)", "2");
        app.command("tap 开始");
        app.command("tap 确定");
        app.command("tap 结束");
        app.command("tap 确定");
        for (String approver : new String[] {"User 13920000013(管理员)", "User 13920000015"}) {
            app.command("swipe scroll up");
            app.command("tap add_approver_root");
            assertTrue(shown(approver));
            app.command("tap " + approver);
            app.command("tap groups_titlebar_right_btn");
        }
        app.command("tap groups_titlebar_right_btn");

        JSONObject flow = server.store.find("flows", "flow_uid", member);
        assertEquals(2, flow.getJSONArray("aprs_info").size());
        assertTrue(flow.toJSONString().contains("See the doctor"));
    }

    @Test
    public void anAnnouncementsReadersArePicked() throws Exception {
        String company = SignedIn.as(server, "13920000016", "Notice Co");
        String member = Colleagues.join(server, "13920000017", company);
        app.launch();
        Colleagues.open(app, "annouce/create");
        app.command("type create_announcement_title Holiday");
        app.command("type create_announcement_content Office closed on Friday");
        app.command("tap default_icon");
        assertTrue(shown("Notice Co"));
        app.command("tap Notice Co");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(server.store.find("announcements", "title", "Holiday").getJSONArray("user_ids").contains(member));
    }

    @Test
    public void aTableAppIsSetUpForADepartmentThenLinkedToAProjectWhereItOpens() throws Exception {
        String company = SignedIn.as(server, "13920000018", "Table Co");
        server.store.put("table_apps", JSON.parseObject(TableJobsTest.RECORD.replace('\'', '"').replace("<company>", company)
                .replace("<manager>", UserSession.getUserId())).getJSONObject("matl"));
        app.launch();
        Colleagues.open(app, "table/list/matl");
        app.command("tap init_root_1");
        assertTrue(shown("Table Co"));
        app.command("tap Table Co");
        app.command("tap groups_titlebar_right_btn");
        assertEquals("Table Co", ((TextView) app.find("init_text_1")).getText().toString());
        app.command("tap init_root_2");
        app.command("tap member_avatar");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap init_btn");
        assertEquals("1", server.store.get("table_apps", "matl").getJSONObject("config_init").getString("be_changed"));

        Colleagues.open(app, "project/create/0/0");
        app.command("type project_name_edit Parts Store");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap project_detail_bind_config_app_root");
        app.command("tap 添加关联应用");
        app.command("tap 耗材管理");
        app.command("tap groups_titlebar_left_btn");
        app.command("tap groups_titlebar_left_btn");
        JSONObject project = server.store.find("projects", "title", "Parts Store");
        assertEquals("matl", project.getJSONArray("table_apps").getJSONObject(0).getString("app_id"));
        Colleagues.open(app, "project/detail/" + project.getString("id"));
        app.command("tap project_detail_bind_config_app_root");
        app.command("tap 耗材管理");

        assertTrue(app.top() instanceof ExcelTableActivity);
    }

    @Test
    public void theProjectListShowsTheProjectsAndItsSearchFindsOne() throws Exception {
        SignedIn.as(server, "13920000019", "Project Co");
        app.launch();
        for (String name : new String[] {"Moon Base", "Sea Lab"}) {
            Colleagues.open(app, "project/create/0/0");
            app.command("type project_name_edit " + name);
            app.command("tap groups_titlebar_right_btn");
        }
        Colleagues.open(app, "project/alllist/0");
        assertTrue(shown("Moon Base"));
        assertTrue(shown("Sea Lab"));
        app.command("tap search_button");
        app.command("type search_title_bar_search_edit Sea");

        assertTrue(shown(app.find("search_list")));
        assertFalse(shown(app.find("organization_page")));
        assertTrue(shown("Sea Lab"));
    }

    @Test
    public void theManagerTapsAJoinRequestFromHomeAndClearsTheQuestions() throws Exception {
        String company = SignedIn.as(server, "13920000020", "Home Co");
        UserProfile manager = UserSession.getCurrentUser();
        UserSession.setCurrentUser(null, false);
        UserProfile user = ServerApi.register("13920000021", "User 13920000021", "secret12", "", null).getData();
        ServerApi.userApply(user.getId(), user.getToken(), company, "");
        UserSession.setCurrentUser(manager, false);
        app.launch();
        app.command("tap 申请加入公司");
        assertTrue(app.top() instanceof ManageJoinOrganizationActivity);
        app.command("back");
        app.command("tap input_text");
        app.command("type input_edit hello there");
        app.command("tap voice_root");
        // the keyboard went down with the question sent; the bar's field shows the history again
        app.command("tap input_text");
        assertTrue(shown(app.find("histroy_list")));
        app.command("tap clear_histroy");

        assertFalse(shown(app.find("histroy_list")));
        assertTrue(shown(app.find("chat_list")));
    }

    @Test
    public void theTaskListShowsThreeTasks() throws Exception {
        SignedIn.as(server, "13920000022", "Tasks Co");
        app.launch();
        String[] tasks = {"First task", "Second task", "Third task"};
        for (String content : tasks) {
            Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
            app.command("tap bottom_create");
            app.command("type create_job_content " + content);
            app.command("tap groups_titlebar_right_btn");
            app.command("back");
        }
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap 任务");
        // Late in the day the preset times, one and two hours on, fall tomorrow: the tasks are then under the second tab.
        if (app.find(tasks[0]) == null) {
            app.command("tap click_root_2");
        }
        for (String content : tasks) {
            assertTrue(shown(content));
        }
    }

    @Test
    public void aFileIsMovedToAFolderFromItsMenu() throws Exception {
        String company = SignedIn.as(server, "13920000026", "Files Co");
        String room = server.store.get("companies", company).getString("root_group");
        File file = new File(Environment.getExternalStorageDirectory(), "report.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Q1 report".getBytes("UTF-8"));
        app.launch();
        Colleagues.open(app, "file/list/" + room + "/group/0/");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap 附件");
        app.command("tap report.txt");
        ServerApi.createFileFolder(company, "Contracts", "", "", "", "");
        Colleagues.open(app, "file/list/" + room + "/group/0/");
        app.command("tap report.txt");
        app.command("tap 移动到文件夹");
        app.command("swipe folder_list up");
        app.command("tap Contracts");

        assertEquals(server.store.find("folders", "folder_name", "Contracts").getString("id"),
                server.store.find("group_files", "title", "report.txt").getString("folder_id"));
    }

    @Test
    public void theHomePromptStartsACheckIn() throws Exception {
        String company = SignedIn.as(server, "13920000023", "Punch Co");
        // The prompt shows until the day's off-duty time, here set late by the test's own call so that any hour has it.
        JSONObject rule = server.store.get("companies", company);
        rule.getJSONObject("atd_config").getJSONArray("duty_list").getJSONObject(0).put("offduty_time", "23:59:59");
        server.store.put("companies", rule);
        Colleagues.signIn("13920000023", company);
        app.boot();
        app.command("location 31.23 121.47");
        app.command("tap 立即打卡");

        // The check-in ran: the company has no check-in place yet, which the prompt then tells.
        assertTrue(shown("还没有设置考勤地点，请尝试拍照说明。"));
        assertFalse(shown(app.find("index_check_btn")));
    }

    @Test
    public void aProcurementApplicationIsSubmitted() throws Exception {
        String company = SignedIn.as(server, "13920000024", "Buy Co");
        String member = Colleagues.join(server, "13920000025", company);
        Colleagues.signIn("13920000025", company);
        app.launch();
        Colleagues.open(app, "shenpi/list/0");
        app.command("tap flow_list_bottom");
        app.command("tap 财务 (2)");
        app.command("tap 采购");
        fill("待购项目", "Ten chairs");
        fill("预计金额", "500");
        fill("用途", "Meeting room");
        app.command("swipe scroll up");
        app.command("tap add_approver_root");
        app.command("tap User 13920000024(管理员)");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        JSONObject item = server.store.find("flows", "flow_uid", member).getJSONArray("items").getJSONObject(0);
        assertEquals("Ten chairs", item.getString("subtype"));
        assertEquals("500", item.getString("sum"));
        assertEquals("Meeting room", item.getString("usage"));
    }

    @Test
    public void aChatOpensWithoutTheRecorderShowsItOverTheMessagesWhileHeldAndALongPressCopiesAMessage() throws Exception {
        String company = SignedIn.as(server, "13920000030", "Voice Co");
        String room = server.store.get("companies", company).getString("root_group");
        app.launch();
        Colleagues.open(app, "project/create/0/0");
        assertFalse(shown(app.find("record_dialog_prepare_bar")));
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        assertFalse(shown(app.find("record_dialog_prepare_bar")));
        app.command("type groups_chat_edittext Lunch at noon");
        app.command("tap groups_chat_send_btn");
        app.command("tap groups_chat_voice_mode_btn");
        View list = app.find("page_groups_chat_chat_list");
        int height = list.getHeight();
        View hold = app.find("groups_chat_voice_btn");
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        View decor = app.top().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        assertTrue(shown(app.find("record_dialog_prepare_bar")));
        assertEquals(height, list.getHeight());
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -300, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -300, 0));
        app.command("wait");
        app.command("longpress Lunch at noon");

        ClipboardManager clipboard = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lunch at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aStickerIsPickedAndSent() throws Exception {
        String company = SignedIn.as(server, "13920000042", "Sticker Co");
        String room = server.store.get("companies", company).getString("root_group");
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        app.command("tap 表情");
        app.command("tap 小蓝领");
        app.command("tap face_img");

        JSONObject sent = server.store.find("messages", "rid", room);
        assertEquals("1", sent.getJSONObject("params").getString("face_type"));
    }

    @Test
    public void aTasksCommentPanelListsItsTwoComments() throws Exception {
        SignedIn.as(server, "13920000031", "Panel Co");
        app.launch();
        Colleagues.open(app, "job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Book the hall");
        app.command("tap groups_titlebar_right_btn");
        String id = server.store.find("tasks", "content", "Book the hall").getString("id");
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_detail_bottom");
        for (String comment : new String[] {"Asked the caretaker", "Booked for Friday"}) {
            app.command("type groups_chat_edittext " + comment);
            app.command("tap groups_chat_send_btn");
        }
        Colleagues.open(app, "job/detail/" + id);
        app.command("tap job_detail_bottom");

        assertTrue(shown("Asked the caretaker"));
        assertTrue(shown("Booked for Friday"));
    }

    @Test
    public void aLeaveApplicationsSerialNumberIsCopiedByALongPress() throws Exception {
        SignedIn.as(server, "13920000032", "Serial Co");
        UserProfile user = UserSession.getCurrentUser();
        ServerApi.submitFlowInfo(user.getId(), user.getToken(), "1", "{}", "{\"subtype\":\"1\",\"duration\":\"1\"}", "",
                "[\"" + user.getId() + "\"]", "[]", "");
        JSONObject flow = server.store.find("flows", "flow_uid", user.getId());
        app.launch();
        Colleagues.open(app, "shenpi/detail/" + flow.getString("id"));
        assertTrue(shown("复制流水号"));
        app.command("swipe scroll_root up");
        app.command("swipe scroll_root up");
        app.command("longpress approver_base_info_root");

        ClipboardManager clipboard = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(flow.getString("flow_no"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theFilesScreenShowsItsFoldersAndSearchesOnlyAfterSearch() throws Exception {
        SignedIn.as(server, "13920000033", "Folder Co");
        app.launch();
        Colleagues.open(app, "file/alllist");
        assertFalse(shown(app.find("search_title_bar_search_edit")));
        assertTrue(shown("Folder Co"));
        assertTrue(shown("拜访演示"));
        app.command("tap 搜索");
        app.command("type search_title_bar_search_edit 拜访");

        assertTrue(shown(app.find("search_result_list")));
        assertTrue(TaskJobsTest.listShows(app.find("search_result_list"), "拜访演示"));
        assertFalse(TaskJobsTest.listShows(app.find("search_result_list"), "Folder Co"));
    }

    @Test
    public void aNewPlanSavesTwoActionsTypedOnItsScreen() throws Exception {
        SignedIn.as(server, "13920000034", "Action Co");
        app.launch();
        Colleagues.open(app, "workplan/create");
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        assertTrue(inWindow(app.find("time_text")));
        app.command("tap time_text");
        app.command("tap 确定");
        app.command("swipe scroll up");
        assertTrue(inWindow(app.find("add_action")));
        app.command("tap add_action");
        app.command("type action_content Call ten clients");
        app.command("swipe scroll up");
        app.command("tap add_action");
        app.command("type action_content#2 Visit two fairs");
        // back up to the title, as a finger reaches it
        for (int i = 0; i < 4 && !inWindow(app.find("title_text")); i++) {
            app.command("swipe scroll down");
        }
        app.command("type title_text Q2 plan");
        app.command("tap groups_titlebar_right_btn");

        JSONArray actions = server.store.find("workplans", "plan_name", "Q2 plan").getJSONArray("actions");
        assertEquals("Call ten clients", actions.getJSONObject(0).getString("content"));
        assertEquals("Visit two fairs", actions.getJSONObject(1).getString("content"));
    }

    @Test
    public void theDailyLogListsThreeColleaguesAndOnesLogOpens() throws Exception {
        String company = SignedIn.as(server, "13920000035", "Daily Co");
        Colleagues.join(server, "13920000036", company);
        Colleagues.join(server, "13920000037", company);
        Colleagues.signIn("13920000035", company);
        app.launch();
        Colleagues.open(app, "log/list/0");
        for (String name : new String[] {"你", "User 13920000036", "User 13920000037"}) {
            assertTrue(shown(name));
        }
        // A day's count in a colleague's row opens that day's log: the row's count is the n-th that shows.
        ViewGroup list = (ViewGroup) app.find("user_log_list");
        View row = app.find("User 13920000037");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int n = 0;
        for (int i = 0; i <= list.indexOfChild(row); i++) {
            n += list.getChildAt(i).findViewById(com.tornero.ai.R.id.log_score_text_1) != null ? 1 : 0;
        }
        app.command("tap log_score_text_1#" + n);

        assertTrue(app.top() instanceof UserLogDetailActivity);
        assertNotNull(app.find("User 13920000037"));
    }

    @Test
    public void theSalesTeamsOrganizationShowsItsDepartmentsAndAddAtOnce() throws Exception {
        SignedIn.as(server, "13920000038", "Team Co");
        app.launch();
        app.command("tap mine_btn");
        app.command("tap more_company_admin_setting_root");
        app.command("swipe scroll_root up");
        app.command("swipe scroll_root up");
        app.command("tap organization_crm_function_root");
        app.command("tap 开通");
        app.command("tap Team Co");
        app.command("tap 确定");
        ActivityNavigator.startCrmOrganization(app.top());
        app.command("wait");
        app.command("tap 部门");

        assertFalse(shown(app.find("search_title_bar_search_edit")));
        assertTrue(shown("Team Co"));
        assertTrue(shown("添加部门"));
    }

    @Test
    public void theSalesTeamsSearchFindsAColleagueAndCancelBringsTheTreeBack() throws Exception {
        String company = SignedIn.as(server, "13920000043", "Find Co");
        Colleagues.join(server, "13920000044", company);
        Colleagues.signIn("13920000043", company);
        app.launch();
        Colleagues.open(app, "salesteam/list/0");
        app.command("tap search_button");
        app.command("type search_title_bar_search_edit User 1392");

        assertTrue(shown(app.find("search_list")));
        assertTrue(shown("User 13920000044"));
        app.command("tap 取消");
        assertFalse(shown(app.find("search_list")));
        assertTrue(shown(app.find("organization_page")));
    }

    @Test
    public void theThirdTabReadsAsTheCodeNamesIt() throws Exception {
        SignedIn.as(server, "13920000039", "Tab Co");
        app.launch();

        assertEquals("通识学习", ((TextView) app.find("tongshi_text")).getText().toString());
        assertTrue(shown("通识学习"));
    }

    @Test
    public void newFunctionsShowsAPictureAndAWordedButton() throws Exception {
        SignedIn.as(server, "13920000040", "New Co");
        app.launch();
        ActivityNavigator.startNewFunction(app.top());
        app.command("wait");
        Button close = (Button) app.find("button1");
        assertTrue(shown(close));
        assertTrue(inWindow(close));
        assertEquals("关闭", close.getText().toString());
        ImageView picture = (ImageView) ((ViewGroup) close.getParent()).getChildAt(0);
        assertTrue(shown(picture));
        assertNotNull(picture.getDrawable());
        app.command("tap button1");

        assertFalse(app.top() instanceof NewFucntionActivity);
    }

    @Test
    public void everyHabitAndPrivacyRowNamesItsSwitch() throws Exception {
        SignedIn.as(server, "13920000041", "Habit Co");
        app.launch();
        Colleagues.open(app, "set/habit");
        for (String word : new String[] {"同步日历", "通讯录显示过期任务数", "显示子级任务", "工作台显示工作记录", "听筒模式"}) {
            assertTrue(word, shown(word));
        }
        assertEquals(app.find("setSpeakerphone_root"), app.find("setting_show_speaker_phone_img").getParent());
        app.command("tap 显示子级任务");
        assertTrue(com.smart.base.AppSettings.isShowChildTask(UserSession.getCurrentUser().getId()));
        Colleagues.open(app, "set/safe");
        assertTrue(shown("手势密码"));
        app.command("tap 手势密码");

        assertTrue(app.top() instanceof SettingLockAppActivity);
    }

    /** Taps the form's row of that title, as a user does to edit it, and types the text in the box it then shows. */
    private void fill(String title, String text) throws Exception {
        app.command("tap " + title);
        EditText edit = ((View) app.find(title).getParent()).findViewById(com.tornero.ai.R.id.setting_edit);
        assertTrue(shown(edit));
        edit.setText(text);
    }

    /** Whether the screen shows the text: drawn in its window (a list draws only the rows its height reaches). */
    private boolean shown(String text) {
        return shown(app.find(text));
    }

    /** Whether the view lies wholly inside its window, where a finger reaches it. */
    private static boolean inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        return at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight();
    }

    private static boolean shown(View view) {
        assertNotNull(view);
        return view.isShown() && view.isAttachedToWindow() && view.getHeight() > 0;
    }
}
