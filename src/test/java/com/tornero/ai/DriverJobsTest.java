package com.tornero.ai;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.smart.activity.AnnouncementDetailActivity;
import com.smart.activity.CreateTaskActvityNew;
import com.smart.activity.JobDetaiActivity;
import com.smart.activity.LockAppActivity;
import com.smart.activity.NotificationJobsTest;
import com.smart.activity.RegisterWelcome;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.mail.MailListActivity;
import com.smart.activity.mail.MailSettingActivity;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.base.calendarDatabase.Event;
import com.smart.content.RegisterUserInfo;
import com.smart.content.GroupChatContent;
import com.smart.service.ChatDataManager;
import com.smart.content.GroupFileListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The start driver's jobs: what a user of the start command does on the screens that a phone gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DriverJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void theMessageTabsPlusOpensTheNewChatChoices() throws Exception {
        SignedIn.as(server, "13960000001", "Chat Co");
        app.launch();
        app.command("tap msg_btn");
        app.command("tap groups_titlebar_right_btn2");

        assertTrue(app.find("start_new_chat").isShown());
    }

    @Test
    public void aCompanyTappedRightAfterALateLogInIsChosen() throws Exception {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        RegisterUserInfo user = ServerApi.register("13960000002", "User 13960000002", "secret12", "", null);
        String company = ServerApi.createCompany(user.getData().getId(), user.getData().getToken(), "Acme Works")
                .getData().getCompany_info().getId();
        JSONObject paid = server.store.get("companies", company);
        paid.put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", paid);
        app.launch();
        app.command("tap btn_login");
        app.command("type groups_register_edit 13960000002");
        app.command("type groups_register_password_edit secret12");
        for (int i = 0; i < 7; i++) {
            // a busy machine: the requests' threads are taken for three seconds
            BaseRequest.executor.execute(() -> {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        app.command("tap groups_register_go");
        app.command("tap Acme Works");

        assertTrue(app.top().toString(), app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    public void aProjectWithoutANamePrintsItsToast() throws Exception {
        SignedIn.as(server, "13960000003", "Toast Co");
        app.launch();
        open("project/create/0/0");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            app.command("tap groups_titlebar_right_btn");
        } finally {
            System.setOut(out);
        }

        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("toast: 请输入项目名称"));
    }

    @Test
    public void theMailListsMenuOpensItsSettings() throws Exception {
        GreenMail mail = mailbox("13960000004");
        try {
            app.command("tap groups_titlebar_right_btn");
            assertTrue(app.find("设置").isShown());
            app.command("tap 设置");

            assertTrue(app.top() instanceof MailSettingActivity);
            assertNull(app.find("标记全部为已读"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void theAppsPageEditsItsFavourites() throws Exception {
        SignedIn.as(server, "13960000005", "Apps Co");
        app.launch();
        app.command("tap smart_cover_application_btn");
        assertFalse(app.find("groups_titlebar_right_text").isShown());
        app.command("tap groups_titlebar_right_btn");

        assertTrue(app.find("groups_titlebar_right_text").isShown());
    }

    @Test
    public void aMailSwipedFarRightIsMarkedRead() throws Exception {
        GreenMail mail = mailbox("13960000006");
        try {
            app.command("swipe to mark right");

            Store inbox = mail.getImap().createStore();
            inbox.connect("me@example.com", "pw");
            Folder folder = inbox.getFolder("INBOX");
            waitFor(() -> {
                folder.open(Folder.READ_ONLY);
                boolean seen = folder.getMessage(1).isSet(Flags.Flag.SEEN);
                folder.close();
                return seen;
            });
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aMailDeliveredWhileTheAppIsInTheBackgroundIsFetchedAndToldByItsOwnCheck() throws Exception {
        GreenMail mail = mailbox("13960000048");
        try {
            app.command("home");
            GreenMailUtil.sendTextEmail("me@example.com", "boss@example.com", "Budget approved", "body", mail.getSmtp().getServerSetup());
            // the app checks again once its last check is ten minutes old: the last one is forgotten, as if that long ago
            ChatDataManager.getInstance().clearEmailCheck();
            android.app.NotificationManager shade = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 60 && org.robolectric.Shadows.shadowOf(shade).getAllNotifications().isEmpty(); i++) {
                app.command("wait");
            }

            assertFalse(org.robolectric.Shadows.shadowOf(shade).getAllNotifications().isEmpty());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aTaskStartedWhereTheDeviceIs() throws Exception {
        SignedIn.as(server, "13960000007", "Field Co");
        app.launch();
        String id = createTask("Visit the site").getString("id");
        open("job/detail/" + id);
        app.command("location 31.23 121.47");
        app.command("tap 开始");

        JSONObject work = server.store.find("work_sessions", "task_id", id);
        assertEquals(31.23, work.getDoubleValue("lat"), 1e-9);
        assertEquals(121.47, work.getDoubleValue("lng"), 1e-9);
        assertTrue(app.find("停止").isShown());
    }

    @Test
    public void aSyncedTaskIsInTheDevicesCalendarUntilDeleted() throws Exception {
        SignedIn.as(server, "13960000008", "Calendar Co");
        app.launch();
        open("set/habit");
        app.command("tap setting_sync_calendar_root");
        app.command("back");
        String id = createTask("Meet the bank").getString("id");
        app.command("back");
        app.command("home");
        assertEquals(1, events(id));

        open("job/detail/" + id);
        app.command("tap groups_titlebar_right_btn2");
        app.command("tap 删除");
        app.command("tap 是");

        assertNull(server.store.get("tasks", id));
        assertEquals(0, events(id));
    }

    @Test
    public void threeWrongGesturesReachTheLogIn() throws Exception {
        SignedIn.as(server, "13960000009", "Lock Co");
        UserSession.setNoMoneyKey("0124");
        app.launch();
        app.command("home");
        for (int i = 0; i < 3; i++) {
            app.command("swipe pass_word_view right");
        }

        assertTrue(app.top().toString(), app.top() instanceof RegisterWelcome);
    }

    @Test
    public void tappingOnesOwnFaceLeavesTheDriverOnTheAppsScreen() throws Exception {
        SignedIn.as(server, "13960000010", "Face Co");
        app.launch();
        app.command("tap msg_btn");
        app.command("tap 成员");
        app.command("tap contact_avatar");
        app.command("tap 消息");

        assertTrue(app.top().toString(), app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    public void backOverADialogClosesOnlyTheDialog() throws Exception {
        SignedIn.as(server, "13960000011", "Dialog Co");
        app.launch();
        String id = createTask("Paint the wall").getString("id");
        open("job/detail/" + id);
        Activity task = app.top();
        app.command("tap groups_titlebar_right_btn2");
        app.command("tap 删除");
        app.command("back");

        assertNull(app.find("是"));
        assertSame(task, app.top());
    }

    @Test
    public void aTaskOpenedFromAListOfTwoIsCompleted() throws Exception {
        SignedIn.as(server, "13960000012", "Pager Co");
        app.launch();
        open("job/list/0/0/0/0/0/0/0");
        for (String content : new String[] {"First job", "Second job"}) {
            app.command("tap bottom_create");
            app.command("type create_job_content " + content);
            app.command("tap groups_titlebar_right_btn");
        }
        tomorrowsTab("Second job");
        app.command("tap Second job");
        app.command("tap job_complete_root");

        assertEquals("5-complete", server.store.find("tasks", "content", "Second job").getString("statu"));
        assertNotEquals("5-complete", server.store.find("tasks", "content", "First job").getString("statu"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aShortcutDraggedUpByItsHandleKeepsItsNewPlace() throws Exception {
        SignedIn.as(server, "13960000044", "Order Co");
        app.launch();
        // two shortcuts, as the app grid's stars give them
        ChatDataManager.getInstance().setBotActionList(new ArrayList<>(com.alibaba.fastjson.JSON.parseArray(
                "[{\"title\":\"任务\",\"url\":{\"android\":\"job/list/0/0/0/0/0/0/0\"}},"
                + "{\"title\":\"项目\",\"url\":{\"android\":\"project/alllist/0\"}}]", GroupChatContent.BotAction.class)));
        app.command("tap smart_cover_application_text");
        app.command("tap groups_titlebar_right_btn");
        app.command("swipe move_icon#2 up");
        app.command("tap groups_titlebar_right_btn");

        assertEquals("项目", ChatDataManager.getInstance().getBotActionList().get(0).getTitle());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aLowerTaskRowSwipedRightIsCompletedAndNoNewTaskOpens() throws Exception {
        String company = SignedIn.as(server, "13960000043", "Swipe Co");
        app.launch();
        open("job/list/0/0/0/0/0/0/0");
        for (String content : new String[] {"Crate one", "Crate two", "Crate three", "Crate four"}) {
            app.command("tap bottom_create");
            app.command("type create_job_content " + content);
            app.command("tap groups_titlebar_right_btn");
        }
        tomorrowsTab("Crate two");
        Activity list = app.top();
        app.command("swipe home_task_my_task_root#3 right");

        assertEquals(1, server.store.all("tasks").stream().filter(t -> "5-complete".equals(t.getString("statu"))
                && company.equals(t.getString("company_id"))).count());
        assertSame(list, app.top());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aListLongerThanTheScreenIsScrolledToItsLastRow() throws Exception {
        SignedIn.as(server, "13960000014", "Scroll Co");
        app.launch();
        open("job/list/0/0/0/0/0/0/0");
        for (int i = 1; i <= 4; i++) {
            app.command("tap bottom_create");
            app.command("type create_job_content Job " + i);
            app.command("tap groups_titlebar_right_btn");
        }
        tomorrowsTab("Job 1");
        assertNull(app.find("Job 4"));
        for (int i = 0; i < 3; i++) {
            app.command("swipe task_list up");
        }
        app.command("tap Job 4");

        assertEquals("Job 4", ((TextView) app.find("head_job_detail_content")).getText().toString());
    }

    @Test
    public void aLeavesFollowerIsPickedByNameInTheFaceGrid() throws Exception {
        String company = SignedIn.as(server, "13960000015", "Leave Co");
        String manager = UserSession.getCurrentUser().getId();
        UserSession.setCurrentUser(null, false);
        UserProfile user = ServerApi.register("13960000016", "User 13960000016", "secret12", "", null).getData();
        ServerApi.userApply(user.getId(), user.getToken(), company, "");
        ServerApi.approveJoinApply(server.store.find("join_applies", "user_id", user.getId()).getString("id"),
                manager, ServerApi.newLogin("13960000015", "secret12").getData().getToken(), "1");
        user = ServerApi.newLogin("13960000016", "secret12").getData();
        user.setCom_info(user.getCompany().get(0));
        UserSession.setCurrentUser(user, false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        JSONObject flow = leave();
        app.launch();
        open("shenpi/detail/" + flow.getString("id"));
        app.command("swipe scroll_root up");
        app.command("tap application_follower_name_root");
        app.command("tap User 13960000015");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(server.store.get("flows", flow.getString("id")).getJSONArray("follower_uids").contains(manager));
    }

    @Test
    public void aTasksBodyIsTypedSavedAndShown() throws Exception {
        SignedIn.as(server, "13960000013", "Body Co");
        app.launch();
        String id = createTask("Fix the roof").getString("id");
        open("job/detail/" + id);
        app.command("tap head_job_detail_content_root");
        app.command("tap groups_titlebar_right_btn");
        app.command("type 详细描述 Bring the long ladder");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(server.store.get("tasks", id).getString("content_rich").contains("Bring the long ladder"));
        assertEquals("Bring the long ladder", ((TextView) app.find("head_job_detail_rich_content")).getText().toString().trim());
    }

    @Test
    public void anApplicationsSerialNumberIsCopiedByALongPress() throws Exception {
        SignedIn.as(server, "13960000018", "Serial Co");
        JSONObject flow = leave();
        app.launch();
        open("shenpi/detail/" + flow.getString("id"));
        app.command("swipe scroll_root up");
        app.command("longpress approver_base_info_root");

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(flow.getString("flow_no"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backOnTheLockScreenStaysThere() throws Exception {
        SignedIn.as(server, "13960000019", "Key Co");
        UserSession.setNoMoneyKey("0124");
        app.launch();
        app.command("home");
        app.command("back");

        assertTrue(app.top().toString(), app.top() instanceof LockAppActivity);
    }

    @Test
    public void backOnANewTaskWithTextAsksToDiscardIt() throws Exception {
        SignedIn.as(server, "13960000020", "Draft Co");
        app.launch();
        open("job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Half a thought");
        // the first back closes the keyboard, the second asks
        app.command("back");
        app.command("back");
        assertNotNull(app.find("确定放弃已编辑的内容?"));
        assertTrue(app.top() instanceof CreateTaskActvityNew);
    }

    @Test
    public void aTaskAColleagueGivesWhileTheAppIsInTheBackgroundIsOnTheShadeAndItsTapOpensIt() throws Exception {
        String company = SignedIn.as(server, "13960000031", "Shade Co");
        String me = UserSession.getUserId();
        String colleague = join("13960000031", "13960000032", company);
        app.launch();
        app.command("home");
        NotificationJobsTest.asColleague(colleague, company, "task/createTask", "content", "Sweep the yard", "owner_user_ids", me);
        app.command("notifications");
        app.command("tap Sweep the yard");

        assertTrue(app.top().toString(), app.top() instanceof JobDetaiActivity);
        assertEquals("Sweep the yard", ((TextView) app.find("head_job_detail_content")).getText().toString());
    }

    @Test
    public void aTaskAColleagueGivesWhileTheDriverWaitsForALineIsToldWithoutOne() throws Exception {
        String company = SignedIn.as(server, "13960000045", "Waiting Co");
        String me = UserSession.getUserId();
        String colleague = join("13960000045", "13960000046", company);
        java.io.PipedOutputStream typed = new java.io.PipedOutputStream();
        java.io.InputStream keyboard = System.in;
        System.setIn(new java.io.PipedInputStream(typed));
        Thread user = new Thread(() -> {
            try {
                typed.write("home\n".getBytes());
                typed.flush();
                Thread.sleep(8000);
                NotificationJobsTest.asColleague(colleague, company, "task/createTask", "content", "Mop the hall", "owner_user_ids", me);
                Thread.sleep(5000);
                typed.write("quit\n".getBytes());
                typed.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        try {
            app.run();
        } finally {
            System.setIn(keyboard);
        }

        android.app.NotificationManager shade = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(org.robolectric.Shadows.shadowOf(shade).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.get(android.app.Notification.EXTRA_TEXT)).contains("Mop the hall")));
        // its tap brings the app back to the front
        app.command("notifications");
        app.command("tap Mop the hall");
        assertTrue(app.top() instanceof JobDetaiActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h470dp")
    public void aShotTakenWithADateDialogOpenShowsTheDialog() throws Exception {
        SignedIn.as(server, "13960000047", "Shot Co");
        app.launch();
        open("project/create/0/0");
        app.command("swipe scrollView1 up");
        File before = new File(backEnd.folder.getRoot(), "before.png");
        File after = new File(backEnd.folder.getRoot(), "after.png");
        app.command("shot " + before);
        app.command("tap create_project_end_root");
        app.command("shot " + after);

        assertFalse(android.graphics.BitmapFactory.decodeFile(before.getPath()).sameAs(android.graphics.BitmapFactory.decodeFile(after.getPath())));
    }

    @Test
    public void aDialogOfAScreenUnderTheLockIsNeitherPrintedNorTapped() throws Exception {
        SignedIn.as(server, "13960000021", "Under Co");
        UserSession.setNoMoneyKey("0124");
        app.launch();
        String id = createTask("Mend the gate").getString("id");
        open("job/detail/" + id);
        app.command("tap groups_titlebar_right_btn2");
        app.command("tap 删除");
        app.command("home");
        app.command("tap 是");

        assertTrue(app.top().toString(), app.top() instanceof LockAppActivity);
        assertNull(app.find("是"));
        assertNotNull(server.store.get("tasks", id));
    }

    @Test
    public void aColleagueOnThePagersNeighbouringPageIsOutsideTheWindow() throws Exception {
        SignedIn.as(server, "13960000022", "Pager Two Co");
        app.launch();
        app.command("tap msg_btn");
        String printed = printed("tap User 13960000022");

        assertTrue(printed, printed.contains("outside the window: "));
        assertTrue(app.top() instanceof SmartCoverTabActivity);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aDialogCoversTheScreenUnderItAndBackOnTheHomeTabsEndsTheAppUntilItsStartedAgain() throws Exception {
        String company = SignedIn.as(server, "13960000041", "Cover Co");
        app.launch();
        app.command("tap mine_btn");
        app.command("tap setting_exit_root");
        for (String touch : new String[] {"tap msg_btn", "longpress msg_btn", "swipe mine_btn up"}) {
            String printed = printed(touch);
            assertTrue(printed, printed.contains("covered by ") && printed.contains("_btn\n"));
        }
        app.command("back");
        app.command("tap msg_btn");
        assertNotNull(app.find("成员"));

        // the app's own exit ends its process; the next touch starts it afresh
        Activity ended = app.top();
        app.command("back");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        app.command("tap msg_btn");
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNotSame(ended, app.top());
        // started afresh, it connects to the chat server again: a text reaches the company's chat
        open("msg/create/0/0/" + server.store.get("companies", company).getString("root_group") + "/0");
        app.command("type groups_chat_edittext Back again");
        app.command("tap groups_chat_send_btn");
        app.command("wait");
        assertNotNull(server.store.find("messages", "content", "Back again"));
    }

    @Test
    public void theTaskEditorsBodyTakesNoTextBeforeEdit() throws Exception {
        SignedIn.as(server, "13960000024", "Refuse Co");
        app.launch();
        String id = createTask("Oil the hinge").getString("id");
        open("job/detail/" + id);
        app.command("tap head_job_detail_content_root");
        String printed = printed("type 详细描述 Too early");

        assertTrue(printed, printed.contains("not editable: "));
        assertEquals("", ((TextView) app.find("详细描述")).getText().toString());
    }

    @Test
    public void aFieldUnderADialogTakesNoText() throws Exception {
        SignedIn.as(server, "13960000042", "Typed Co");
        app.launch();
        open("job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content Fix the gate");
        // 确定放弃已编辑的内容? covers the form (the first back closes the keyboard)
        app.command("back");
        app.command("back");
        String printed = printed("type create_job_content Paint the gate");

        assertTrue(printed, printed.contains("covered by "));
        assertEquals("Fix the gate", ((TextView) app.find("create_job_content")).getText().toString());
    }

    @Test
    public void anAnnouncementsTitleOnItsAuthorsListOpensIt() throws Exception {
        SignedIn.as(server, "13960000025", "Notice Two Co");
        UserProfile author = UserSession.getCurrentUser();
        ServerApi.submitAnnouncement(author.getId(), author.getToken(), "", "New spaces on level 2", "Parking", "0", "");
        app.launch();
        open("annouce/list");
        app.command("tap Parking");

        assertTrue(app.top().toString(), app.top() instanceof AnnouncementDetailActivity);
        assertNotNull(server.store.find("announcements", "title", "Parking"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureTakenWithThePhonesCameraAndOneFromItsAlbumAreSentToThePeer() throws Exception {
        String company = SignedIn.as(server, "13960000026", "Picture Co");
        String peer = join("13960000026", "13960000027", company);
        app.launch();
        open("msg/create/1/" + peer + "/0/0");
        app.command("tap groups_chat_pic_btn");
        app.command("tap 相机");
        app.command("wait");
        JSONObject sent = server.store.find("messages", "target", peer);
        assertEquals("pic", sent.getJSONObject("params").getString("msg_type"));

        File photo = new File(Environment.getExternalStorageDirectory(), "harbour.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.command("picture " + photo);
        app.command("tap groups_chat_pic_btn");
        app.command("tap 从相册选择");
        app.command("tap harbour.png");
        app.command("tap 完成(1/10)");
        app.command("wait");

        assertEquals(2, server.store.all("messages").stream().filter(m -> peer.equals(m.getString("target"))).count());
        // the chat's 文件 names each picture by its file
        UserProfile me = UserSession.getCurrentUser();
        java.util.List<GroupFileListContent.GroupFileContent> files = ServerApi.getGroupFiles(me.getId(), me.getToken(), "p2p_" + peer, false, 1).getData();
        assertEquals(2, files.size());
        for (GroupFileListContent.GroupFileContent file : files) {
            assertTrue(file.getTitle(), file.getTitle().endsWith(".png") || file.getTitle().endsWith(".jpg"));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void twoContactsOfThePhoneAreImportedAsCustomers() throws Exception {
        SignedIn.as(server, "13960000028", "Book Co");
        app.launch();
        app.command("contact Zhao Lei 13800000011");
        app.command("contact Qian Li qian@example.com");
        open("customer/add");
        // its search finds a contact by name; 确定 imports the chosen ones
        app.command("tap 搜索");
        app.command("type search_title_bar_search_edit Qian");
        assertNull(app.find("Zhao Lei"));
        app.command("tap Qian Li");
        app.command("tap 取消");
        app.command("tap Zhao Lei");
        app.command("tap 确定");

        assertTrue(server.store.find("customers", "name", "Zhao Lei").toString().contains("13800000011"));
        assertTrue(server.store.find("customers", "name", "Qian Li").toString().contains("qian@example.com"));
    }

    @Test
    public void aTaskSaidForVoiceCreationIsMade() throws Exception {
        SignedIn.as(server, "13960000029", "Voice Co");
        app.launch();
        open("job/list/0/0/0/0/0/0/0");
        app.command("say 明天下午三点开会");
        app.command("tap bottom_voice");
        app.command("tap groups_titlebar_right_btn");

        JSONObject task = server.store.find("tasks", "content", "明天下午三点开会");
        assertNotNull(task);
        assertTrue(task.getString("end_date"), task.getString("end_date").startsWith(LocalDate.now().plusDays(1) + " 15:00"));
    }

    @Test
    public void button1OnASystemDialogPressesIt() throws Exception {
        SignedIn.as(server, "13960000030", "Button Co");
        app.launch();
        String id = createTask("Sweep the yard").getString("id");
        open("job/detail/" + id);
        app.command("tap groups_titlebar_right_btn2");
        app.command("tap 删除");
        app.command("tap button1");

        assertNull(server.store.get("tasks", id));
    }

    /** Late in the day a new task's preset times, one and two hours on, fall tomorrow: the list then shows it under its second tab. */
    private void tomorrowsTab(String content) throws Exception {
        if (app.find(content) == null) {
            app.command("tap click_root_2");
        }
    }

    /** A leave request of the signed-in user with the user as its approver, as the leave screen sends it. */
    private static JSONObject leave() {
        UserProfile user = UserSession.getCurrentUser();
        ServerApi.submitFlowInfo(user.getId(), user.getToken(), "1", "{}", "{\"subtype\":\"1\",\"duration\":\"1\"}", "",
                "[\"" + user.getId() + "\"]", "[]", "");
        return server.store.find("flows", "flow_uid", user.getId());
    }

    /** Signs in with a mailbox on GreenMail that holds one mail, "to mark", and sets it up in the app, its inbox shown. */
    private GreenMail mailbox(String phone) throws Exception {
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mail.start();
        mail.setUser("me@example.com", "me@example.com", "pw");
        GreenMailUtil.sendTextEmail("me@example.com", "boss@example.com", "to mark", "body", mail.getSmtp().getServerSetup());
        SignedIn.as(server, phone, "Mail Co");
        app.launch();
        open("email/alllist/1");
        app.command("tap mail_provider_other");
        app.command("type setup_mail_address me@example.com");
        app.command("type setup_mail_incoming_account_passwd pw");
        app.command("type setup_mail_incoming_server " + mail.getImap().getServerSetup().getBindAddress());
        app.command("type setup_mail_incoming_port " + mail.getImap().getServerSetup().getPort());
        app.command("tap setup_mail_incoming_ssl_switch_root");
        app.command("type setup_mail_outgoing_server " + mail.getSmtp().getServerSetup().getBindAddress());
        app.command("type setup_mail_outgoing_port " + mail.getSmtp().getServerSetup().getPort());
        app.command("tap setup_mail_outgoing_ssl_switch_root");
        app.command("tap groups_titlebar_right_btn");
        waitFor(() -> app.top() instanceof MailListActivity && app.find("to mark") != null);
        return mail;
    }

    /** The device calendar's events that link to the task. */
    private static int events(String taskId) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Event.EVENTS_URI, null,
                "description LIKE ?", new String[]{"%/" + taskId + "?%"}, null)) {
            return cursor.getCount();
        }
    }

    /** Creates a task from the task list's new button, as a user does; gives the task the back end stored. */
    private JSONObject createTask(String content) throws Exception {
        open("job/list/0/0/0/0/0/0/0");
        app.command("tap bottom_create");
        app.command("type create_job_content " + content);
        app.command("tap groups_titlebar_right_btn");
        return server.store.find("tasks", "content", content);
    }

    /** Opens a route from the screen on top, as the assistant bar and the app grid do. */
    private void open(String route) throws Exception {
        Router.getInstance().open(route);
        app.command("wait");
    }

    /** What the driver prints for the command. */
    private String printed(String command) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            app.command(command);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * A user of that phone joins the company, let in by its manager, who then signs in anew, so the app knows the
     * colleague; gives the user's id.
     */
    private static String join(String managerPhone, String phone, String company) {
        UserProfile manager = UserSession.getCurrentUser();
        UserSession.setCurrentUser(null, false);
        UserProfile user = ServerApi.register(phone, "User " + phone, "secret12", "", null).getData();
        ServerApi.userApply(user.getId(), user.getToken(), company, "");
        UserSession.setCurrentUser(manager, false);
        ServerApi.approveJoinApply(server.store.find("join_applies", "user_id", user.getId()).getString("id"),
                manager.getId(), manager.getToken(), "1");
        UserSession.setCurrentUser(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        UserProfile again = ServerApi.newLogin(managerPhone, "secret12").getData();
        again.setCom_info(again.getCompany().get(0));
        UserSession.setCurrentUser(again, false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        return user.getId();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 10 && !condition.call(); i++) {
            app.command("wait");
        }
        assertTrue(condition.call());
    }
}
