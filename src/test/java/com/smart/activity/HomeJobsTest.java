package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.activity.mail.MailChooseProviderActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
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
import org.robolectric.shadows.ShadowWebView;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * From home: search tasks, files and colleagues, open a web app, open the company's apps from the apps tab and the assistant bar,
 * follow a tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void searchATaskThenAColleague() throws Exception {
        String company = SignedIn.as(server, "13980000001", "Search Co");
        String manager = UserSession.getUserId();
        Colleagues.join(server, "13980000002", company);
        Colleagues.signIn("13980000002", company);
        UserProfile me = UserSession.getCurrentUser();
        ServerApi.createTask(me.getId(), me.getToken(), "", "Quarterly budget review", "", "", "", "", "", "", "", me.getId(),
                "", "", "", "", "", "", "", null, "", "", "", "");
        app.launch();
        // The app grid's search tile and the pull-down search open the search screen this way (the host starts no tab's screen).
        ActivityNavigator.startSearch(app.top(), "", "");
        app.command("wait");
        app.command("type title_bar_search_edit budget");
        app.command("tap groups_titlebar_right_btn");
        ListView tasks = (ListView) app.find("page_search_list");
        assertEquals("Quarterly budget review", ((JobListContent.JobItemContent) tasks.getAdapter().getItem(0)).getContent());

        app.command("tap 同事");
        app.command("type title_bar_search_edit 13980000001");
        app.command("tap groups_titlebar_right_btn");
        assertEquals(manager, ((GroupInfoContent.GroupUser) colleagues().getItem(0)).getUser_id());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theColleagueSearchFindsPhoneContactsByNameAndInvitesOne() throws Exception {
        SignedIn.as(server, "13980000061", "Invite Search Co");
        app.launch();
        app.command("contact Qian Li 13700000005");
        app.command("contact Qian Bo 13700000006");
        ActivityNavigator.startSearch(app.top(), "", "");
        app.command("wait");
        app.command("tap 同事");
        app.command("type title_bar_search_edit Qian");
        app.command("tap groups_titlebar_right_btn");

        assertNotNull(app.find("Qian Li"));
        assertNotNull(app.find("Qian Bo"));
        app.command("tap 邀请");
        assertNotNull(app.find("已邀请"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theFileSearchMatchesWithoutCaseAndLeavesOutWhatTheCallerMayNotSee() throws Exception {
        String company = SignedIn.as(server, "13980000051", "Find Co");
        String manager = UserSession.getUserId();
        ServerApi.createFileFolder(company, "Board", null, "", manager, "");
        // The manager shares a report, keeps a draft to herself and puts minutes in a folder only she sees.
        upload("Quarterly report.txt", "common", server.store.get("companies", company).getString("root_group"));
        upload("Quarterly draft.txt", "personal", "private_folder");
        upload("Quarterly minutes.txt", "common", server.store.find("folders", "folder_name", "Board").getString("id"));
        Colleagues.join(server, "13980000052", company);
        Colleagues.signIn("13980000052", company);
        app.launch();
        ActivityNavigator.startSearch(app.top(), "", "");
        app.command("wait");
        app.command("tap 文件");
        app.command("type title_bar_search_edit quarterly");
        app.command("tap groups_titlebar_right_btn");

        assertEquals(List.of("Quarterly report.txt"), files());
    }

    @Test
    public void openAWebAppWithTheSession() throws Exception {
        SignedIn.as(server, "13980000011", "Web Co");
        app.launch();
        Colleagues.open(app, "iflow/create/app42");
        assertTrue(app.top() instanceof WebAppActivity);

        UserProfile me = UserSession.getCurrentUser();
        ShadowWebView web = shadowOf((WebView) app.find("webView1"));
        assertTrue(web.getLastLoadedUrl().endsWith("/createApp/list/app42/" + me.getId() + "/" + me.getToken()));
        assertEquals(me.getCom_info().getId(), web.getLastAdditionalHttpHeaders().get("COMPANY-ID"));
    }

    @Test
    public void theAppsTabListsANewCompanysAppsInTheirGroupsEachOnceAndOpensThem() throws Exception {
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        ServerApi.register("13980000021", "User 13980000021", "secret12", "", null);
        UserSession.setCurrentUser(ServerApi.newLogin("13980000021", "secret12").getData(), false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        app.launch();
        for (String step : new String[] {"tap company_btn", "type company_name Grid Co", "tap 10人及以下", "tap next",
                "tap right_img_root", "tap finish", "tap start_btn", "tap index_close_img_black", "tap smart_cover_application_text",
                "tap 应用"}) {
            app.command(step);
        }

        Map<String, List<String>> groups = appGroups();
        assertEquals(Arrays.asList("任务"), groups.get("常用"));
        assertTrue(groups.get("工作协同").containsAll(Arrays.asList("任务", "项目", "文件", "日历")));
        assertTrue(groups.get("销售管理").containsAll(Arrays.asList("客户", "销售目标")));
        assertTrue(groups.get("办公流程").containsAll(Arrays.asList("考勤", "公告", "申请", "邮箱")));
        List<String> all = new ArrayList<>();
        groups.entrySet().stream().filter(g -> !g.getKey().equals("常用")).forEach(g -> all.addAll(g.getValue()));
        assertEquals(new HashSet<>(all).size(), all.size());
        assertTrue(all.contains("拜访演示"));
        assertEquals(Arrays.asList("新手教程", "Dreamix客服"), groups.get("帮助"));

        Object[][] opens = {{"项目", ChooseProjectTabActivity.class}, {"文件", UserFileActivity.class},
            {"公告", AnnouncementListActivity.class}, {"申请", FlowListActivity.class},
            {"考勤", CompanyCheckInActivity.class}, {"邮箱", MailChooseProviderActivity.class},
            {"Dreamix客服", CustomerServiceActivity.class}, {"新手教程", GuideListActivity.class}};
        for (Object[] open : opens) {
            app.command("tap " + open[0]);
            assertEquals(open[0] + " opens its screen", open[1], app.top().getClass());
            app.command("back");
        }
    }

    @Test
    public void theTutorialsListAGuideThatOpensAndShowsItsSteps() throws Exception {
        SignedIn.as(server, "13980000041", "Guide Co");
        app.launch();
        Colleagues.open(app, "noviceguide/list");
        assertEquals("认识应用", ((TextView) app.find("guide_name")).getText().toString());
        app.command("tap guide_download_btn");
        app.command("wait");
        app.command("tap 认识应用");
        app.command("wait");

        assertEquals(2, ((GuideDetailActivity) app.top()).guideItems.size());
        assertTrue(app.find("guide_detail_gif").getBackground() instanceof GifDrawable);
    }

    @Test
    public void typeAnAppsNameInTheAssistantBarToListAndOpenIt() throws Exception {
        SignedIn.as(server, "13980000031", "Bar Co");
        app.launch();
        app.command("tap input_text");
        app.command("type input_edit 项目");
        assertNotNull(app.find("项目"));
        app.command("tap voice_root");

        assertTrue(app.top() instanceof ChooseProjectTabActivity);
        // its list of all projects tells no "none" beside them
        assertNull(app.find("没有进行中的项目"));
    }

    /** The groups of the apps tab as it shows them: each group's name and its apps' names. */
    private Map<String, List<String>> appGroups() {
        ViewGroup root = (ViewGroup) app.find("app_group_root");
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (int i = 0; i + 1 < root.getChildCount(); i += 2) {
            ViewGroup grid = (ViewGroup) root.getChildAt(i + 1);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < grid.getChildCount(); j++) {
                names.add(((TextView) ((ViewGroup) grid.getChildAt(j)).getChildAt(1)).getText().toString());
            }
            groups.put(((TextView) root.getChildAt(i)).getText().toString(), names);
        }
        return groups;
    }

    /** The list of the colleagues' page, which the search screen shows beside the tasks' and the files'. */
    /** The titles the search screen's file page lists. */
    private List<String> files() {
        ViewGroup pages = (ViewGroup) app.find("search_page");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            Adapter list = ((ListView) pages.getChildAt(i).findViewById(com.tornero.ai.R.id.page_search_list)).getAdapter();
            for (int row = 0; row < list.getCount(); row++) {
                if (list.getItem(row) instanceof GroupFileListContent.GroupFileContent) {
                    titles.add(((GroupFileListContent.GroupFileContent) list.getItem(row)).getTitle());
                }
            }
        }
        return titles;
    }

    /** The signed-in user uploads a file of that name and puts it in the folder, as the file screens do. */
    private static void upload(String name, String special, String folder) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        String url = ServerApi.uploadFile("files", file.getPath(), null).getData().getUrl();
        ServerApi.addToGroupOrP2PWithField("", "", url, "0", "0", "1", special, folder, false, "files", name);
    }

    private Adapter colleagues() {
        ViewGroup pages = (ViewGroup) app.find("search_page");
        for (int i = 0; i < pages.getChildCount(); i++) {
            Adapter list = ((ListView) pages.getChildAt(i).findViewById(com.tornero.ai.R.id.page_search_list)).getAdapter();
            if (list.getCount() > 0 && list.getItem(0) instanceof GroupInfoContent.GroupUser) {
                return list;
            }
        }
        return null;
    }
}
