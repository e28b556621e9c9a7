package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.smart.net.ServerConfig;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Remote help from the visit showcase, and video calls and conferences from a chat, through their SDKs' stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RemoteHelpJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void askForRemoteHelpFromTheVisitShowcaseThenDisconnect() throws Exception {
        openShowcase("13960000001");
        app.command("tap professor_support");
        app.command("tap 确定");
        for (int i = 0; i < 5 && !((TextView) app.find("professor_support")).getText().toString().startsWith("专家已连接"); i++) {
            app.command("wait");
        }
        assertTrue(((TextView) app.find("professor_support")).getText().toString().startsWith("专家已连接"));
        assertEquals(View.VISIBLE, app.find("break_text").getVisibility());
        // Left for three minutes of the app's time, then a few seconds of its threads' own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        app.command("wait");
        app.command("wait");
        // Its remote-help threads wrote some lines to the log meanwhile, not the millions with which a spinning one
        // fills the memory.
        assertTrue(ShadowLog.getLogsForTag("CloudCC").size() < 10000);

        app.command("tap break_text");
        app.command("tap 确定");
        app.command("wait");
        assertEquals("技术支持", ((TextView) app.find("professor_support")).getText().toString());
        assertEquals(View.GONE, app.find("break_text").getVisibility());
    }

    @Test
    public void remoteHelpThatFindsNoBrokerShowsTheFailure() throws Exception {
        System.setProperty(ServerConfig.BROKER_URL, server.broker.lookupUrl().replace("query_broker", "missing"));
        try {
            openShowcase("13960000021");
            app.command("tap professor_support");
            app.command("tap 确定");
            app.command("wait");
        } finally {
            System.setProperty(ServerConfig.BROKER_URL, server.broker.lookupUrl());
        }
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals("技术支持", ((TextView) app.find("professor_support")).getText().toString());
        assertEquals(View.GONE, app.find("break_text").getVisibility());
    }

    @Test
    public void videoCallAColleagueFromAChatReachesTheCallService() throws Exception {
        String company = SignedIn.as(server, "13960000011", "Call Co");
        String manager = server.store.find("users", "account", "13960000011").getString("id");
        Colleagues.join(server, "13960000012", company);
        Colleagues.signIn("13960000012", company);
        app.launch();
        Colleagues.open(app, "msg/create/0/" + manager + "/0/0");
        app.command("tap groups_chat_pic_btn");
        app.command("tap 视频通话");

        assertEquals("呼叫失败", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ChatActivity);
    }

    @Test
    public void startAVideoConferenceFromAGroupChatReachesTheMeetingService() throws Exception {
        String company = SignedIn.as(server, "13960000031", "Meeting Co");
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + server.store.get("companies", company).getString("root_group") + "/0");
        app.command("tap groups_chat_pic_btn");
        app.command("tap 多人视频");

        assertEquals("加入会议失败", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ChatActivity);
    }

    /** Signs in to a new company and opens its visit showcase from the apps tab. */
    private void openShowcase(String phone) throws Exception {
        SignedIn.as(server, phone, "Visit Co " + phone);
        app.launch();
        app.command("tap smart_cover_application_text");
        app.command("tap 应用");
        app.command("tap 拜访演示");
        assertTrue(app.top() instanceof VisitDemonstrationActivity);
        assertEquals("拜访演示", ((TextView) app.find("title_text")).getText().toString());
    }
}
