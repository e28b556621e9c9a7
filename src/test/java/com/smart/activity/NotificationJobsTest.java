package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.net.ServerApi;

import com.smart.tcp.TcpConnection;
import com.tornero.ai.BackEnd;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Notifications: a tap on one opens the screen it names. The app posts it wrapped for NotifyJumpActivity, which keeps
 * the wrapped intent only when one of the app's screens answers its action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class NotificationJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void tappingAChatMessagesNotificationOpensThatChat() throws Exception {
        String company = SignedIn.as(server, "13960000001", "Notice Co");
        String peer = Colleagues.join(server, "13960000002", company);
        String room = server.store.get("companies", company).getString("root_group");
        // Signed in anew, the app knows the colleague who joined.
        Colleagues.signIn("13960000001", company);
        app.launch();
        // In a private chat, a message to the company's room is told by a notification.
        Colleagues.open(app, "msg/create/0/" + peer + "/0/0");
        TcpConnection sender = ChatJobsTest.online(peer, company, new LinkedBlockingQueue<>());
        sender.request(new Object[] {"chat.chatHandler.send", new org.json.JSONObject().put("rid", room).put("target", "*")
                .put("type", "chat").put("content", "Meeting moved to four").put("company_id", company)
                .put("params", new org.json.JSONObject().put("msg_type", "text")), null});
        app.command("wait");
        sender.disconnect();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The tap: the system sends the notification's intent.
        notification.contentIntent.send();
        app.command("wait");

        assertTrue(app.top() instanceof ChatActivity);
        assertEquals(room, ((ChatActivity) app.top()).getGroupId());
        assertNotNull(app.find("Meeting moved to four"));
    }

    @Test
    public void aTaskAColleagueGivesAndCommentsOnIsToldWithItsTextAndOpensTheTask() throws Exception {
        String company = SignedIn.as(server, "13960000011", "Given Co");
        String me = UserSession.getUserId();
        String colleague = Colleagues.join(server, "13960000012", company);
        Colleagues.signIn("13960000011", company);
        app.launch();
        String id = asColleague(colleague, company, "task/createTask", "content", "Fill in the form", "owner_user_ids", me)
                .getJSONObject("data").getString("id");
        app.command("wait");
        assertEquals("Fill in the form", text(latest()));
        asColleague(colleague, company, "task/addTaskComment", "task_id", id, "content", "Due at noon", "type", "task_comment");
        app.command("wait");
        Notification notification = latest();
        assertEquals("Due at noon", text(notification));
        notification.contentIntent.send();
        app.command("wait");

        assertTrue(app.top() instanceof JobDetaiActivity);
        assertEquals("Fill in the form", ((TextView) app.find("head_job_detail_content")).getText().toString());
    }

    @Test
    public void aColleagueCompletingATaskTheUserGaveTellsTheUserAndShowsInTheHistory() throws Exception {
        String company = SignedIn.as(server, "13960000021", "Finish Co");
        String colleague = Colleagues.join(server, "13960000022", company);
        Colleagues.signIn("13960000021", company);
        String id = ServerApi.createTask("", "", "", "Print the posters", "", "", "", "", "", "", "", colleague, "", "", "", "", "", "",
                "", null, "", "", "", "").getData().getId();
        app.launch();
        asColleague(colleague, company, "task/changeOwnerStatus", "task_id", id, "owner_id", colleague, "status", "5-complete");
        app.command("wait");
        Notification notification = latest();
        assertEquals("Print the posters", text(notification));
        notification.contentIntent.send();
        app.command("wait");

        assertTrue(app.top() instanceof JobDetaiActivity);
        assertEquals("Print the posters", ((TextView) app.find("head_job_detail_content")).getText().toString());
        Colleagues.open(app, "history/list");
        assertNotNull(app.find("User 13960000022: Print the posters"));
    }

    /** A task whose end comes within half an hour is told to its owner, and shows in the owner's history. */
    @Test
    public void aTaskThatEndsWithinHalfAnHourIsToldToItsOwner() throws Exception {
        String company = SignedIn.as(server, "13960000031", "Soon Co");
        String me = UserSession.getUserId();
        String colleague = Colleagues.join(server, "13960000032", company);
        Colleagues.signIn("13960000031", company);
        app.launch();
        String end = LocalDateTime.now().plusMinutes(20).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        asColleague(colleague, company, "task/createTask", "content", "Return the keys", "owner_user_ids", me, "end_date", end);
        app.command("wait");

        assertEquals("任务即将到期: Return the keys", text(latest()));
        Colleagues.open(app, "history/list");
        assertNotNull(app.find("任务即将到期: Return the keys"));
    }

    /** The last notification the app posted. */
    public static Notification latest() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.get(all.size() - 1);
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A call the colleague's own app makes to the back end (`module/action`, with the colleague's id and token). */
    public static JSONObject asColleague(String userId, String companyId, String action, String... params) throws Exception {
        StringBuilder form = new StringBuilder("company_id=" + companyId + "&user_id=" + userId
                + "&token=" + server.store.get("users", userId).getString("token"));
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "services/rest/" + action).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
