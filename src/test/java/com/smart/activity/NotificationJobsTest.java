package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
}
