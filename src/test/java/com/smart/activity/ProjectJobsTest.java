package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.AppConstants;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Projects: create one, add a task to it from its detail screen and see it in the project's tasks, find it among all
 * projects; a cross-department one names its owners; the categories tab opens the cross-department and favourite
 * projects.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void createAProjectThenAddATaskToIt() throws Exception {
        String company = SignedIn.as(server, "13920000001", "Project Co");
        app.launch();
        Colleagues.open(app, "project/create/0/0");
        // the fields are told apart by their hints, the rows by their words
        assertNotNull(app.find("项目负责人"));
        app.command("type 项目名称 Moon Base");
        app.command("type 项目说明 Build it");
        app.command("tap groups_titlebar_right_btn");

        JSONObject project = server.store.find("projects", "title", "Moon Base");
        assertEquals("Build it", project.getString("content"));
        assertEquals(company, project.getString("company_id"));
        assertEquals(UserSession.getCurrentUser().getId(), project.getString("user_id"));
        assertTrue(app.top() instanceof ProjectDetailActivity);
        assertEquals("Moon Base", ((TextView) app.find("project_detail_name_text")).getText().toString());

        app.command("tap project_detail_add_task_root");
        app.command("type create_job_content Pour concrete");
        app.command("tap groups_titlebar_right_btn");

        assertEquals(project.getString("id"), server.store.find("tasks", "content", "Pour concrete").getString("project_id"));
        assertTrue(app.top() instanceof ProjectDetailActivity);
        assertEquals("0/1", ((TextView) app.find("project_detail_doing_task_num")).getText().toString());
        app.command("tap project_detail_doing_task_root");
        assertTrue(app.top() instanceof GroupTaskListActivity);
        assertTrue(TaskJobsTest.listShows(app.find("task_list"), "Pour concrete"));
        Colleagues.open(app, "project/alllist/0");
        assertTrue(TaskJobsTest.listShows(app.find("project_list"), "Moon Base"));
    }

    @Test
    public void aNewProjectsEndIsPickedOnAnotherDay() throws Exception {
        SignedIn.as(server, "13920000009", "Date Co");
        app.launch();
        Colleagues.open(app, "project/create/0/0");
        app.command("type project_name_edit Sun Deck");
        app.command("swipe scrollView1 up");
        app.command("tap create_project_end_root");
        // the day's wheel (the third: year, month, day) turns on
        app.command("swipe hour up");
        app.command("tap 确定");
        app.command("tap groups_titlebar_right_btn");

        String end = server.store.find("projects", "title", "Sun Deck").getString("date_end");
        assertFalse(end, end.isEmpty() || end.startsWith(java.time.LocalDate.now().toString()));
    }

    @Test
    public void aCrossDepartmentProjectShowsItsOwners() throws Exception {
        SignedIn.as(server, "13920000003", "Cross Co");
        app.launch();
        Colleagues.open(app, "project/create/0/1");
        app.command("type project_name_edit Joint Fair");
        app.command("tap create_project_member_root");
        app.command("tap member_avatar");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap create_project_owner_root");
        app.command("tap member_avatar");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");

        JSONObject project = server.store.find("projects", "title", "Joint Fair");
        assertEquals("", project.getString("from_group_id"));
        assertTrue(project.getJSONArray("owner_uids").contains(UserSession.getCurrentUser().getId()));
        assertTrue(app.top() instanceof ProjectDetailActivity);
        assertEquals("负责人:User 13920000003", ((TextView) app.find("project_detail_owner_text")).getText().toString());
    }

    @Test
    public void aProjectNeedsAName() throws Exception {
        String company = SignedIn.as(server, "13920000002", "Nameless Co");
        app.launch();
        Colleagues.open(app, "project/create/0/0");
        app.command("type project_desc_edit Build it");
        app.command("tap groups_titlebar_right_btn");

        assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.find("projects", "company_id", company));
        assertTrue(app.top() instanceof CreateProjectActivity);
    }
    @Test
    public void theCategoriesTabOpensCrossDepartmentAndFavouriteProjects() throws Exception {
        SignedIn.as(server, "13920000004", "Sorted Co");
        app.launch();
        Colleagues.open(app, "project/create/0/0");
        app.command("type project_name_edit Moon Base");
        app.command("tap groups_titlebar_right_btn");
        app.command("tap project_fav_img");
        UserProfile me = UserSession.getCurrentUser();
        ServerApi.createProject("", me.getId(), me.getToken(), "", "Joint Fair", "", "", "", "", "", "", "");
        Colleagues.open(app, "project/alllist/0");
        app.command("tap 项目分类");
        app.command("tap 跨部门项目");
        assertTrue(app.top() instanceof GroupProjectListActivity);
        assertTrue(TaskJobsTest.listShows(app.find("project_list"), "Joint Fair"));
        assertFalse(TaskJobsTest.listShows(app.find("project_list"), "Moon Base"));
        app.command("back");
        app.command("tap 我收藏的项目");
        assertTrue(app.top() instanceof GroupProjectListActivity);
        assertTrue(TaskJobsTest.listShows(app.find("project_list"), "Moon Base"));
    }

    @Test
    public void searchMoreFindsAProjectWhateverTheCase() throws Exception {
        SignedIn.as(server, "13920000005", "Search Co");
        UserProfile me = UserSession.getCurrentUser();
        ServerApi.createProject("", me.getId(), me.getToken(), "", "Mars Base", "", "", "", "", "", "", "");
        app.launch();
        Colleagues.open(app, "project/alllist/0");
        app.command("tap search_button");
        app.command("type search_title_bar_search_edit mars");
        app.command("tap search_result_foot_root");

        assertTrue(TaskJobsTest.listShows(app.find("search_list"), "Mars Base"));
    }

    @Test
    public void aProjectsFilesCountItsUpload() throws Exception {
        SignedIn.as(server, "13920000006", "Filed Co");
        UserProfile me = UserSession.getCurrentUser();
        ServerApi.createProject("", me.getId(), me.getToken(), "", "Venus Dome", "", "", "", "", "", "", "");
        String project = server.store.find("projects", "title", "Venus Dome").getString("id");
        // As the project's 文件 list registers an upload into the project's folder.
        ServerApi.addToGroupOrP2PWithField(me.getId(), me.getToken(), server.baseUrl() + "files/plan.txt", "", "", "12",
                AppConstants.FILE_SPECIAL_PROJECT, project, false, "file", "plan.txt");
        app.launch();
        Colleagues.open(app, "project/detail/" + project);

        assertEquals("1", ((TextView) app.find("project_detail_file_num")).getText().toString());
    }

    @Test
    public void aNewProjectsMemberFindsItInTheirFeed() throws Exception {
        String company = SignedIn.as(server, "13920000007", "Team Co");
        String member = Colleagues.join(server, "13920000008", company);
        // Signed in anew, the app knows the colleague who joined.
        Colleagues.signIn("13920000007", company);
        app.launch();
        Colleagues.open(app, "project/create/0/0");
        app.command("type project_name_edit Saturn Ring");
        app.command("tap create_project_member_root");
        ChatJobsTest.tapIn(app, "User 13920000008", R.id.member_avatar);
        app.command("tap groups_titlebar_right_btn");
        app.command("tap groups_titlebar_right_btn");
        assertTrue(server.store.find("projects", "title", "Saturn Ring").getJSONArray("member_uids").contains(member));

        Colleagues.signIn("13920000008", company);
        app.launch();
        TaskJobsTest.scrollTo(app, "chat_list", "项目动态");
        app.command("tap feed_root");
        assertNotNull(app.find("User 13920000007: Saturn Ring"));
        app.command("tap flipper_root");
        assertTrue(app.top() instanceof ProjectDetailActivity);
    }
}
