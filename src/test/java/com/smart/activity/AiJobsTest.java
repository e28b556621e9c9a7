package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.smart.base.UserSession;
import com.smart.tcp.TcpConnection;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The assistant bar of the home screen: a text that names one of the company's apps opens it, one that names several
 * offers them to pick from, one that names none gives the search labels, the request for a person reaches a
 * manager of the company as a chat, the examples of what to ask open the screens they name (for the colleague named),
 * and an answer rated 有用 is stored and shows chosen. The company's apps are those the back end gives a new company.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AiJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void aTextThatNamesAnAppOpensIt() throws Exception {
        SignedIn.as(server, "13950000001", "Bar Co");
        app.launch();
        ask("打开新手教程");

        assertTrue(app.top() instanceof GuideListActivity);
    }

    @Test
    public void aSentenceThatNamesNoAppGivesTheSearchLabels() throws Exception {
        SignedIn.as(server, "13950000021", "Ask Co");
        app.launch();
        ask("明天会下雨吗");

        assertNotNull(app.find("百度一下"));
        assertNotNull(app.find("内部搜索"));
    }

    @Test
    public void aTextThatNamesTwoAppsOffersThemAndTheOnePickedOpens() throws Exception {
        String company = SignedIn.as(server, "13950000011", "Pick Co");
        app.launch();
        ask("项目和公告");
        ChatJobsTest.tapIn(app, "公告", R.id.content_root);

        assertTrue(app.top() instanceof AnnouncementListActivity);
        assertEquals("项目和公告", server.store.find("ai_intents", "company_id", company).getJSONObject("gather").getString("query"));
    }

    @Test
    public void askingForAPersonReachesAManager() throws Exception {
        String company = SignedIn.as(server, "13950000031", "Help Co");
        String manager = UserSession.getCurrentUser().getId();
        String member = Colleagues.join(server, "13950000032", company);
        BlockingQueue<org.json.JSONObject> pushes = new LinkedBlockingQueue<>();
        TcpConnection managerOnline = ChatJobsTest.online(manager, company, pushes);
        Colleagues.signIn("13950000032", company);
        app.launch();
        ask("明天会下雨吗");
        app.command("tap 人工帮助");

        org.json.JSONObject pushed = pushes.poll(30, TimeUnit.SECONDS);
        managerOnline.disconnect();
        assertNotNull(pushed);
        org.json.JSONObject chat = new org.json.JSONObject(pushed.getString("body"));
        assertEquals("你好，我需要人工服务！", chat.getString("content"));
        assertEquals(member, chat.getString("from"));
        assertEquals("true", chat.getString("isSendByP2P"));
        assertNotNull(app.find("我是您的客户顾问User 13950000031,请问有什么可以帮助您?"));
    }

    @Test
    public void theExamplesOpenTheScreensTheyNameForTheColleagueNamed() throws Exception {
        String company = SignedIn.as(server, "13950000041", "Say Co");
        Colleagues.join(server, "13950000042", company);
        Colleagues.join(server, "13950000043", company);
        Colleagues.signIn("13950000041", company);
        app.launch();
        ask("打电话给 王小明");
        assertNull(app.find("打电话给王小明"));
        ask("打电话给 User 13950000043");
        assertNotNull(app.find("打电话给User 13950000043"));
        ShadowDialog.getLatestDialog().dismiss();
        ask("签到");

        assertTrue(app.top() instanceof SearchMapActivity);
    }

    @Test
    public void theExamplesWithoutANameOpenTodaysTasksAndANewTask() throws Exception {
        SignedIn.as(server, "13950000061", "Todo Co");
        app.launch();
        ask("我今天有哪些待办事项");
        assertTrue(app.top() instanceof TaskActivity);
        app.command("back");
        ask("新建任务");

        assertTrue(app.top() instanceof CreateTaskActvityNew);
    }

    @Test
    public void anAnswerRatedHelpfulReachesTheBackEndAndShowsChosen() throws Exception {
        String company = SignedIn.as(server, "13950000051", "Rate Co");
        app.launch();
        ask("明天会下雨吗");
        app.command("tap 有用");

        assertEquals("1", server.store.find("ai_feedback", "company_id", company).getString("helpful_flag"));
        assertEquals(0xff4385f5, ((TextView) app.find("有用")).getCurrentTextColor());
        assertNotEquals(0xff4385f5, ((TextView) app.find("没用")).getCurrentTextColor());
    }

    @Test
    public void theBackKeyClosesTheBarsKeyboardFirstAndTheBarGoesDown() throws Exception {
        SignedIn.as(server, "13950000071", "Key Co");
        app.launch();
        app.command("tap input_text");
        app.command("type input_edit 明天");
        app.command("back");

        assertTrue(app.top() instanceof SmartCoverTabActivity);
        assertFalse(app.find("send_root").isShown());
    }

    /** Types the text in the assistant bar and sends it; the keyboard then goes away, as a phone's does. */
    private void ask(String text) throws Exception {
        app.command("tap input_text");
        app.command("type input_edit " + text);
        app.command("tap voice_root");
        app.command("wait");
    }
}
