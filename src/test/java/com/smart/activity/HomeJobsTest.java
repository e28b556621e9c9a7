package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** From home: search tasks and colleagues, and open a web app. */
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

    /** The list of the colleagues' page, which the search screen shows beside the tasks' and the files'. */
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
