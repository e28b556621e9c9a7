package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import stubserver.StubServer;

/**
 * Files: a member uploads a file to a department's folder and another downloads it, a file sent in a group chat is
 * told there, uploads need a paid plan, folders are made, filled, opened, renamed and deleted, a file and two groups put
 * in the company's showcase folder show in the visit showcase, a picture sent in a chat lists under its pictures, and
 * a file uploaded in one run downloads in the next.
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

    @Test
    public void createTwoFoldersMoveAFileIntoOneThenRenameAndDeleteTheOtherAndOpenTheFirst() throws Exception {
        String company = SignedIn.as(server, "13930000031", "Folders Co");
        String room = server.store.get("companies", company).getString("root_group");
        attach("report.txt", "Q1 report", "file/list/" + room + "/group/0/", "groups_titlebar_right_btn");
        Colleagues.open(app, "file/alllist");
        for (String name : new String[] {"Contracts", "Drafts"}) {
            app.command("tap groups_titlebar_right_btn");
            ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(com.tornero.ai.R.id.listView);
            menu.performItemClick(null, 1, 0);
            app.command("wait");
            app.command("type folder_name_edit " + name);
            app.command("tap groups_titlebar_right_btn");
        }
        assertNotNull(scrollTo("Contracts"));
        assertNotNull(scrollTo("Drafts"));

        Colleagues.open(app, "file/list/" + room + "/group/0/");
        tapRow("report.txt");
        app.command("tap file_move_folder_btn");
        folderRow("Contracts").performClick();
        app.command("wait");
        JSONObject contracts = server.store.find("folders", "folder_name", "Contracts");
        assertEquals(contracts.getString("id"), server.store.find("group_files", "title", "report.txt").getString("folder_id"));
        app.command("back");

        longPress("Drafts");
        app.command("tap 编辑");
        app.command("type folder_name_edit Old drafts");
        app.command("tap groups_titlebar_right_btn");
        assertNotNull(scrollTo("Old drafts"));
        longPress("Old drafts");
        app.command("tap 删除");
        app.command("tap 确定");
        assertNull(server.store.find("folders", "folder_name", "Old drafts"));
        assertNull(app.find("Old drafts"));

        // A folder that holds a file stays.
        longPress("Contracts");
        app.command("tap 删除");
        app.command("tap 确定");
        assertEquals("只能删除空文件夹", ShadowToast.getTextOfLatestToast());
        assertNotNull(server.store.get("folders", contracts.getString("id")));

        // The folder opens from its row and lists its file.
        folderRow("Contracts").performClick();
        app.command("wait");
        assertTrue(app.top() instanceof GroupFilePicListActivity);
        assertNotNull(app.find("report.txt"));
    }

    @Test
    public void theVisitShowcaseOpensFromTheAppsTabWithTheFileInTheCompanysShowcaseFolder() throws Exception {
        String company = SignedIn.as(server, "13930000041", "Showcase Co");
        // A member puts a quote in the company's showcase folder, as the upload does.
        VisitFileGroupContent showcase = ServerApi.getVisitFileGroupList().getCrmFolder();
        File file = new File(Environment.getExternalStorageDirectory(), "报价单.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Our products".getBytes("UTF-8"));
        String url = ServerApi.uploadFile("files", file.getPath(), null).getData().getUrl();
        ServerApi.addToGroupOrP2PWithField("", "", url, "0", "0", "12", showcase.getFolder_special(), showcase.getId(), false,
                "files", "报价单.txt");
        // Two groups put under the showcase folder.
        for (String group : new String[] {"Price lists", "Case studies"}) {
            ServerApi.createFileFolder(company, group, showcase.getId(), "", "", "");
        }
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap 拜访演示");

        assertTrue(app.top() instanceof VisitDemonstrationActivity);
        assertNotNull(app.find("Price lists"));
        assertNotNull(app.find("Case studies"));
        assertNotNull(app.find("报价单.txt"));
        // a file with a Chinese name downloads and opens
        app.command("tap 报价单.txt");
        app.command("tap 确定");
        // the downloaded file opens in the phone's viewer, which the start command has none of: the row's own click
        View row = app.find("报价单.txt");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        android.content.Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, opened.getAction());
        assertEquals("Our products", new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aPictureSentInAGroupChatListsUnderTheChatsPictures() throws Exception {
        String company = SignedIn.as(server, "13930000051", "Pictures Co");
        String room = server.store.get("companies", company).getString("root_group");
        File picture = new File(Environment.getExternalStorageDirectory(), "site.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        app.command("tap groups_chat_pic_btn");
        tapRow("附件");
        tapRow("site.png");
        // and a sticker, which is no picture of the chat's
        app.command("tap 表情");
        app.command("tap 小蓝领");
        app.command("tap face_img");
        Colleagues.open(app, "file/list/" + room + "/group/0/");
        app.command("tap 图片");

        assertNotNull(app.find("group_file_pic_img1"));
        assertFalse(app.find("group_file_pic_img2").isShown());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aPictureFromTheAlbumUploadedToADepartmentsFilesIsListedByItsName() throws Exception {
        String company = SignedIn.as(server, "13930000081", "Album Co");
        String room = server.store.get("companies", company).getString("root_group");
        File picture = new File(Environment.getExternalStorageDirectory(), "quote.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.launch();
        app.command("picture " + picture);
        Colleagues.open(app, "file/list/" + room + "/group/0/");
        // its title bar, 上传 on it, is at the top
        int[] bar = new int[2];
        app.find("groups_titlebar_right_btn").getLocationInWindow(bar);
        assertTrue(bar[1] < 100);
        app.command("tap groups_titlebar_right_btn");
        app.command("tap 从相册选择");
        app.command("tap quote.png");
        app.command("tap 完成(1/10)");
        app.command("wait");

        JSONObject stored = server.store.all("group_files").stream().filter(f -> f.getString("file_url").endsWith("/quote.png")).findFirst().get();
        assertEquals("quote.png", stored.getString("title"));
    }

    @Test
    public void aFileUploadedInOneRunDownloadsInTheNextOnTheSameData() throws Exception {
        Properties settings = (Properties) System.getProperties().clone();
        File data = backEnd.folder.newFolder("runs");
        StubServer run = StartDriver.startBackEnd(data);
        try {
            String company = SignedIn.as(run, "13930000061", "Runs Co");
            Colleagues.join(run, "13930000062", company);
            String room = run.store.get("companies", company).getString("root_group");
            attach("agenda.txt", "Agenda for Friday", "file/list/" + room + "/group/0/", "groups_titlebar_right_btn");
            new File(CommonUtils.buildFallbackCachePath(run.store.find("group_files", "title", "agenda.txt").getString("file_url"))).delete();
            run.stop();

            // The next run: the back end starts again on the same data, on other ports.
            run = StartDriver.startBackEnd(data);
            File copy = new File(CommonUtils.buildFallbackCachePath(run.store.find("group_files", "title", "agenda.txt").getString("file_url")));
            Colleagues.signIn("13930000062", company);
            app.launch();
            Colleagues.open(app, "file/list/" + room + "/group/0/");
            tapRow("agenda.txt");
            app.command("tap file_download_or_open_btn");
            app.command("wait");
            assertEquals("Agenda for Friday", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        } finally {
            run.stop();
            System.setProperties(settings);
        }
    }

    /** Scrolls the folders' list, once it holds the folder of that name, to that folder, as a finger does; gives its name's view. */
    private View scrollTo(String name) throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            ListView list = (ListView) app.find("folder_list");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof VisitFileGroupContent && ((VisitFileGroupContent) item).getFolder_name().equals(name)) {
                    list.setSelection(i);
                    app.command("wait");
                    return app.find(name);
                }
            }
            app.command("wait");
        }
        return null;
    }

    /** The part of the folder's row that takes a finger (the row's area under its name), scrolled into view. */
    private View folderRow(String name) throws Exception {
        return ((View) scrollTo(name).getParent()).findViewById(com.tornero.ai.R.id.folder_layout);
    }

    /** Holds a finger on the folder's row, as a long press does. */
    private void longPress(String name) throws Exception {
        folderRow(name).performLongClick();
        app.command("wait");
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

    @Test
    public void aFolderForADepartmentShowsToItsMembersAndItsCreatorAlone() throws Exception {
        String company = SignedIn.as(server, "13930000071", "Support Co");
        String wang = Colleagues.join(server, "13930000072", company);
        Colleagues.join(server, "13930000073", company);
        UserProfile manager = UserSession.getCurrentUser();
        String support = ServerApi.createGroup(manager.getId(), manager.getToken(),
                server.store.get("companies", company).getString("root_group"), "Support").getData().getGroup_id();
        ServerApi.addGroupMembers(manager.getId(), manager.getToken(), support, wang, false);
        ServerApi.createFileFolder(company, "Support docs", "", "[\"" + support + "\"]", "", "");

        for (String phone : new String[] {"13930000071", "13930000072", "13930000073"}) {
            Colleagues.signIn(phone, company);
            boolean shown = ServerApi.getVisitFileGroupList().getCanViewFolder().stream().anyMatch(f -> f.getFolder_name().equals("Support docs"));
            assertEquals(phone, !phone.equals("13930000073"), shown);
        }
    }
}
