package com.smart.activity;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;
import com.smart.tcp.DataEvent;
import com.smart.tcp.DataEventListener;
import com.smart.tcp.JsonCallback;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Chat: group and private messages go through the gateway to the other member, a colleague's face opens a chat with
 * them, a group talk goes on past the first message and shows in both members' 消息 lists, a colleague's message
 * shows in the open chat, earlier history loads from the top of the list, a group chat starts with chosen colleagues,
 * a voice message in a private chat reaches the peer, and a secret message shows to its receiver as a secret chat, not
 * in the ordinary one, a chat row's 删除 takes it off the 消息 list, 消息's search finds a chat by a word of its last
 * message, holding the home's 按住说话 sends what is said, and started again the app lists each message once and counts
 * only a new one. The other member is online through the app's own socket class. The screen is tall, so a list shows
 * its rows; the 消息 list's jobs, the home's bar and the new start run on the start's default screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ChatJobsTest {

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private final StartDriver app = new StartDriver();

    @Test
    public void groupMessageArrivesAtAnotherMember() throws Exception {
        String company = SignedIn.as(server, "13910000001", "Chat Co");
        String member = Colleagues.join(server, "13910000002", company);
        String room = server.store.get("companies", company).getString("root_group");
        BlockingQueue<org.json.JSONObject> pushes = new LinkedBlockingQueue<>();
        TcpConnection other = online(member, company, pushes);
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        app.command("type groups_chat_edittext Lunch at noon");
        app.command("tap groups_chat_send_btn");

        org.json.JSONObject pushed = pushes.poll(10, TimeUnit.SECONDS);
        other.disconnect();
        assertNotNull(pushed);
        assertEquals("Lunch at noon", new org.json.JSONObject(pushed.getString("body")).getString("content"));
        JSONObject stored = server.store.find("messages", "content", "Lunch at noon");
        assertEquals(room, stored.getString("rid"));
        assertEquals(server.store.find("users", "account", "13910000001").getString("id"), stored.getString("from"));
    }

    @Test
    public void theFacePanelsDeleteTakesOneCharacterOffATextEndingInABracket() throws Exception {
        String company = SignedIn.as(server, "13910000161", "Bracket Co");
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + server.store.get("companies", company).getString("root_group") + "/0");
        app.command("type groups_chat_edittext ok]");
        EditText input = (EditText) app.find("groups_chat_edittext");
        // the caret where typing leaves it
        input.setSelection(input.length());
        app.command("tap show_face_button");
        app.command("tap chat_delete_btn");

        assertEquals("ok", input.getText().toString());
    }

    @Test
    public void privateMessageReachesThePeer() throws Exception {
        String company = SignedIn.as(server, "13910000041", "Pair Co");
        String peer = Colleagues.join(server, "13910000042", company);
        // Signed in anew, the app knows the colleague who joined.
        Colleagues.signIn("13910000041", company);
        BlockingQueue<org.json.JSONObject> pushes = new LinkedBlockingQueue<>();
        TcpConnection other = online(peer, company, pushes);
        app.launch();
        Colleagues.open(app, "msg/create/0/" + peer + "/0/0");
        app.command("type groups_chat_edittext See you at three");
        app.command("tap groups_chat_send_btn");

        org.json.JSONObject pushed = pushes.poll(10, TimeUnit.SECONDS);
        other.disconnect();
        assertNotNull(pushed);
        assertEquals("See you at three", new org.json.JSONObject(pushed.getString("body")).getString("content"));
        // Its mid is its time, a number, as the app reads it (a message with none counts as unsent).
        assertEquals(new org.json.JSONObject(pushed.getString("body")).getString("time"),
                new org.json.JSONObject(pushed.getString("body")).getString("mid"));
        assertEquals(peer, server.store.find("messages", "content", "See you at three").getString("target"));
    }

    @Test
    public void voiceMessageInAPrivateChatReachesThePeer() throws Exception {
        String company = SignedIn.as(server, "13910000081", "Voice Co");
        String peer = Colleagues.join(server, "13910000082", company);
        Colleagues.signIn("13910000081", company);
        BlockingQueue<org.json.JSONObject> pushes = new LinkedBlockingQueue<>();
        TcpConnection other = online(peer, company, pushes);
        app.launch();
        Colleagues.open(app, "msg/create/0/" + peer + "/0/0");
        app.command("tap groups_chat_voice_mode_btn");
        // 按住说话 held for a few seconds, then let go.
        View voice = app.find("groups_chat_voice_btn");
        long down = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        voice.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        app.command("wait");

        org.json.JSONObject pushed = pushes.poll(10, TimeUnit.SECONDS);
        other.disconnect();
        assertNotNull(pushed);
        org.json.JSONObject params = new org.json.JSONObject(pushed.getString("body")).getJSONObject("params");
        assertEquals("voice", params.getString("msg_type"));
        // the microphone records in real time: a few seconds of sound are a few kilobytes
        try (java.io.InputStream sound = new java.net.URL(params.getString("file_url")).openStream()) {
            int size = sound.readAllBytes().length;
            assertTrue(String.valueOf(size), size > 0 && size < 20000);
        }
    }

    @Test
    public void aSecretMessageShowsToItsReceiverAsASecretChatAndNotInTheOrdinaryOne() throws Exception {
        String company = SignedIn.as(server, "13910000091", "Secret Co");
        String me = UserSession.getCurrentUser().getId();
        String peer = Colleagues.join(server, "13910000092", company);
        TcpConnection other = online(peer, company, new LinkedBlockingQueue<>());
        // As the peer's secret chat sends one (ChatDataManager.sendSslMessage).
        other.request(new Object[] {"chat.chatHandler.sendByP2P4Ssl", new org.json.JSONObject().put("rid", "ssl_" + me)
                .put("target", me).put("type", "chat4ssl").put("ssl", "true").put("content", "The code is 4711")
                .put("params", new org.json.JSONObject().put("msg_type", "text")), null});
        // and an ordinary one in their 1:1 chat.
        other.request(new Object[] {"chat.chatHandler.sendByP2P", new org.json.JSONObject().put("target", me)
                .put("isSendByP2P", "true").put("type", "chat").put("content", "Lunch?").put("company_id", company)
                .put("params", new org.json.JSONObject().put("msg_type", "text")), null});
        for (int i = 0; i < 100 && server.store.find("messages", "content", "Lunch?") == null; i++) {
            Thread.sleep(50);
        }
        other.disconnect();
        Colleagues.signIn("13910000091", company);
        app.launch();
        app.command("tap msg_btn");
        // and again after logging in again.
        Colleagues.signIn("13910000091", company);
        app.launch();
        app.command("tap msg_btn");

        // Both chats have their row, and each opens its own chat.
        ListView chats = (ListView) ((ActivityGroup) app.top()).getCurrentActivity().findViewById(R.id.chat_list);
        assertEquals(2, chats.getChildCount());
        assertNotNull(app.find("Lunch?"));
        app.command("tap Lunch?");
        assertTrue(app.top() instanceof ChatActivity);
        assertNull(app.find("The code is 4711"));
        app.command("back");
        chats = (ListView) ((ActivityGroup) app.top()).getCurrentActivity().findViewById(R.id.chat_list);
        int secret = chats.getChildAt(0).findViewById(R.id.group_last_chat) == app.find("Lunch?") ? 1 : 0;
        chats.performItemClick(chats.getChildAt(secret), secret, secret);
        app.command("wait");
        assertTrue(app.top() instanceof PrivateChatActivity);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aSecretPictureShowsWhileItsWatchButtonIsHeldAndThenGoes() throws Exception {
        String company = SignedIn.as(server, "13910000131", "Secret Picture Co");
        String me = UserSession.getCurrentUser().getId();
        String peer = Colleagues.join(server, "13910000132", company);
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "plan.png");
        picture.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = com.smart.net.ServerApi.uploadFile("files", picture.getPath(), null).getData().getUrl();
        TcpConnection other = online(peer, company, new LinkedBlockingQueue<>());
        other.request(new Object[] {"chat.chatHandler.sendByP2P4Ssl", new org.json.JSONObject().put("rid", "ssl_" + me)
                .put("target", me).put("type", "chat4ssl").put("ssl", "true").put("content", "")
                .put("params", new org.json.JSONObject().put("msg_type", "pic").put("file_url", url)), null});
        for (int i = 0; i < 100 && server.store.find("messages", "ssl", "true") == null; i++) {
            Thread.sleep(50);
        }
        other.disconnect();
        Colleagues.signIn("13910000131", company);
        app.launch();
        app.command("tap msg_btn");
        ListView chats = (ListView) ((ActivityGroup) app.top()).getCurrentActivity().findViewById(R.id.chat_list);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        app.command("wait");
        app.command("longpress chat_img_watch_btn");

        // the picture showed while the button was held, and the message is gone after it
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof com.smart.custom.ImageScanDialog);
        assertNotNull(((android.widget.ImageView) shown.findViewById(R.id.groups_scan_imageview)).getDrawable());
        assertNull(app.find("chat_img_watch_btn"));
        // nor does it come back when the chat opens again
        app.command("back");
        chats = (ListView) ((ActivityGroup) app.top()).getCurrentActivity().findViewById(R.id.chat_list);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        app.command("wait");
        assertTrue(app.top() instanceof PrivateChatActivity);
        assertNull(app.find("chat_img_watch_btn"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aForwardedFileOpensItsMenuOnTheReceiversTapAndAForwardedPictureItsPreviewThatSavesItToTheAlbum() throws Exception {
        String company = SignedIn.as(server, "13910000141", "Forward Co");
        String me = UserSession.getCurrentUser().getId();
        String peer = Colleagues.join(server, "13910000142", company);
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "plan.png");
        picture.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = com.smart.net.ServerApi.uploadFile("files", picture.getPath(), null).getData().getUrl();
        // as the colleague's app forwards a picture (sendImageMessage) and a file (ChatDataManager.shareFileToP2P)
        TcpConnection other = online(peer, company, new LinkedBlockingQueue<>());
        other.request(new Object[] {"chat.chatHandler.sendByP2P", new org.json.JSONObject().put("target", me)
                .put("isSendByP2P", "true").put("type", "chat").put("content", "").put("company_id", company)
                .put("params", new org.json.JSONObject().put("msg_type", "pic").put("file_url", url).put("file_id", "f2")
                        .put("width", "8").put("height", "8")), null});
        other.request(new Object[] {"chat.chatHandler.sendByP2P", new org.json.JSONObject().put("target", me)
                .put("isSendByP2P", "true").put("type", "share_file").put("content", "User 13910000142转发了文件:报价单.txt")
                .put("company_id", company).put("params", new org.json.JSONObject().put("msg_type", "files")
                        .put("file_url", url.replace("plan.png", "报价单.txt")).put("file_id", "f1").put("title", "报价单.txt")), null});
        for (int i = 0; i < 100 && server.store.all("messages").stream().filter(m -> me.equals(m.getString("target"))).count() < 2; i++) {
            Thread.sleep(50);
        }
        other.disconnect();
        Colleagues.signIn("13910000141", company);
        app.launch();
        Colleagues.open(app, "msg/create/0/" + peer + "/0/0");
        app.command("tap 转发了文件:报价单.txt");
        assertNotNull(app.find("下载"));
        app.command("back");
        app.command("swipe page_groups_chat_chat_list down");
        app.command("tap chat_img");

        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.smart.custom.ImagePreviewDialog);
        // saved to the album, the picture is listed among the album's to send
        app.command("longpress image_pager");
        app.command("tap 保存到相册");
        assertEquals("图片下载成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        app.command("back");
        app.command("tap groups_chat_pic_btn");
        app.command("tap 从相册选择");
        java.io.File[] saved = new java.io.File(com.smart.base.AppConstants.PHOTO_DIR).listFiles((dir, name) -> name.endsWith("plan.png"));
        assertNotNull(app.find(saved[0].getName()));
    }

    @Test
    public void tappingAColleaguesFaceOpensAChatThatReachesThem() throws Exception {
        String company = SignedIn.as(server, "13910000051", "Face Co");
        String peer = Colleagues.join(server, "13910000052", company);
        // Signed in anew, the app knows the colleague who joined.
        Colleagues.signIn("13910000051", company);
        BlockingQueue<org.json.JSONObject> pushes = new LinkedBlockingQueue<>();
        TcpConnection other = online(peer, company, pushes);
        app.launch();
        app.command("tap msg_btn");
        app.command("tap 成员");
        tapIn(app, "User 13910000052", R.id.contact_avatar);
        app.command("type groups_chat_edittext Are you free?");
        app.command("tap groups_chat_send_btn");

        org.json.JSONObject pushed = pushes.poll(10, TimeUnit.SECONDS);
        other.disconnect();
        assertTrue(app.top() instanceof ChatActivity);
        assertNotNull(pushed);
        assertEquals("Are you free?", new org.json.JSONObject(pushed.getString("body")).getString("content"));
        assertEquals(peer, server.store.find("messages", "content", "Are you free?").getString("target"));
    }

    @Test
    public void twoMembersTalkInAGroupAndBothSeeItInTheirMessages() throws Exception {
        String company = SignedIn.as(server, "13910000061", "Talk Co");
        String other = Colleagues.join(server, "13910000062", company);
        String room = server.store.get("companies", company).getString("root_group");
        String roomName = server.store.get("groups", room).getString("group_name");
        BlockingQueue<org.json.JSONObject> pushes = new LinkedBlockingQueue<>();
        TcpConnection member = online(other, company, pushes);
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        app.command("type groups_chat_edittext Who has the keys?");
        app.command("tap groups_chat_send_btn");
        send(member, room, company, "I do");
        app.command("wait");
        app.command("type groups_chat_edittext Thanks, on my way");
        app.command("tap groups_chat_send_btn");

        org.json.JSONObject first = pushes.poll(10, TimeUnit.SECONDS);
        org.json.JSONObject third = pushes.poll(10, TimeUnit.SECONDS);
        member.disconnect();
        assertNotNull(app.find("I do"));
        assertEquals("Who has the keys?", new org.json.JSONObject(first.getString("body")).getString("content"));
        assertEquals("Thanks, on my way", new org.json.JSONObject(third.getString("body")).getString("content"));
        app.command("back");
        app.command("tap msg_btn");
        assertTrue(messagesShow(roomName));
        assertNotNull(app.find("Thanks, on my way"));
        // The other member, signed in on a phone of their own, finds the chat in the list too, with its last message.
        Colleagues.signIn("13910000062", company);
        app.launch();
        app.command("tap msg_btn");
        assertTrue(messagesShow(roomName));
        assertNotNull(app.find("Thanks, on my way"));
    }

    @Test
    public void anotherMembersMessageShowsInTheOpenChat() throws Exception {
        String company = SignedIn.as(server, "13910000031", "Live Co");
        String other = Colleagues.join(server, "13910000032", company);
        String room = server.store.get("companies", company).getString("root_group");
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        TcpConnection sender = online(other, company, new LinkedBlockingQueue<>());
        send(sender, room, company, "Coffee is ready");
        app.command("wait");
        sender.disconnect();

        assertNotNull(app.find("Coffee is ready"));
    }

    @Test
    public void memberReadsEarlierHistory() throws Exception {
        String company = SignedIn.as(server, "13910000011", "History Co");
        String other = Colleagues.join(server, "13910000012", company);
        String room = server.store.get("companies", company).getString("root_group");
        // Signed out while a colleague writes more than the sync's page of 30.
        UserSession.setCurrentUser(null, false);
        TcpConnection sender = online(other, company, new LinkedBlockingQueue<>());
        for (int i = 1; i <= 31; i++) {
            send(sender, room, company, "Note " + i);
        }
        for (int i = 0; i < 100 && server.store.find("messages", "content", "Note 31") == null; i++) {
            Thread.sleep(50);
        }
        sender.disconnect();
        Colleagues.signIn("13910000011", company);
        app.launch();
        Colleagues.open(app, "msg/create/0/0/" + room + "/0");
        assertNotNull(app.find("Note 31"));
        assertNull(app.find("Note 1"));
        // Scrolled to the top, where the row that loads earlier messages is.
        ListView list = (ListView) app.find("page_groups_chat_chat_list");
        for (int i = 0; i < 100 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        app.command("tap head_loadmore_root");

        assertNotNull(app.find("Note 1"));
    }

    @Test
    public void startAGroupChatWithTwoColleagues() throws Exception {
        String company = SignedIn.as(server, "13910000021", "Team Co");
        String first = Colleagues.join(server, "13910000022", company);
        String second = Colleagues.join(server, "13910000023", company);
        Colleagues.join(server, "13910000024", company);
        // Signed in anew, the app knows the colleagues who joined.
        Colleagues.signIn("13910000021", company);
        app.launch();
        ArrayList<GroupInfoContent.GroupUser> me = new ArrayList<>();
        me.add(ChatDataManager.getInstance().getGroupUser(UserSession.getCurrentUser().getId()));
        // As the new-chat button of the home screen's chat menu does.
        ActivityNavigator.startSelectGroupUser(app.top(), 3, "", me);
        app.command("wait");
        tapIn(app, "User 13910000022", R.id.member_avatar);
        tapIn(app, "User 13910000023", R.id.member_avatar);
        app.command("tap groups_titlebar_right_btn");

        JSONObject group = server.store.find("groups", "is_temp", "1");
        assertTrue(group.getJSONArray("users").containsAll(java.util.List.of(first, second, UserSession.getCurrentUser().getId())));
        assertTrue(app.top() instanceof ChatActivity);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aChatRowsDeleteTakesItOffTheList() throws Exception {
        String company = SignedIn.as(server, "13910000101", "Tidy Co");
        String room = writtenTo(company, "13910000102", "The desks are moved");
        String roomName = server.store.get("groups", room).getString("group_name");
        Colleagues.signIn("13910000101", company);
        app.launch();
        app.command("tap msg_btn");
        assertTrue(messagesShow(roomName));
        app.command("tap group_del_btn");

        Colleagues.signIn("13910000101", company);
        app.launch();
        app.command("tap msg_btn");
        assertFalse(messagesShow(roomName));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theMessagesSearchFindsAChatByAWordOfItsLastMessage() throws Exception {
        String company = SignedIn.as(server, "13910000111", "Search Co");
        writtenTo(company, "13910000112", "The printer is fixed");
        Colleagues.signIn("13910000111", company);
        app.launch();
        app.command("tap msg_btn");
        app.command("tap search_button");
        app.command("type search_title_bar_search_edit printer");

        assertTrue(TaskJobsTest.listShows(app.find("search_list"), "The printer is fixed"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void holdingTheHomesBarSendsWhatIsSaid() throws Exception {
        SignedIn.as(server, "13910000121", "Voice Bar Co");
        app.launch();
        app.command("say 项目");
        app.command("longpress input_text");
        app.command("wait");

        assertTrue(app.top() instanceof ChooseProjectTabActivity);
    }

    /** A colleague who joins the company writes the text to its whole-company chat while the user is away; gives the room. */
    private static String writtenTo(String company, String colleague, String text) throws Exception {
        String other = Colleagues.join(server, colleague, company);
        String room = server.store.get("companies", company).getString("root_group");
        UserSession.setCurrentUser(null, false);
        TcpConnection sender = online(other, company, new LinkedBlockingQueue<>());
        send(sender, room, company, text);
        for (int i = 0; i < 100 && server.store.find("messages", "content", text) == null; i++) {
            Thread.sleep(50);
        }
        sender.disconnect();
        return room;
    }

    /** Taps the view of that id (a colleague's face, an action) in the row that shows the text. */
    static void tapIn(StartDriver app, String text, int id) throws Exception {
        View row = app.find(text);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(id).performClick();
        app.command("wait");
    }

    /** Whether the 消息 page's list of chats has a row of that name. */
    private boolean messagesShow(String name) {
        return unread(name) != null;
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void startedAgainTheAppListsEachMessageOnceAndCountsOnlyANewOne() throws Exception {
        String company = SignedIn.as(server, "13910000151", "Again Co");
        String room = writtenTo(company, "13910000152", "The van is back");
        String roomName = server.store.get("groups", room).getString("group_name");
        Colleagues.signIn("13910000151", company);
        app.launch();
        app.command("tap msg_btn");
        assertEquals("1", unread(roomName));
        // ended on the home tabs (back) and started again (the next touch), twice
        for (int i = 0; i < 2; i++) {
            app.command("back");
            app.command("tap msg_btn");
        }
        assertEquals("1", unread(roomName));
        // a text that a colleague sends while the app is ended arrives and counts once
        app.command("back");
        TcpConnection sender = online(server.store.find("users", "account", "13910000152").getString("id"), company,
                new LinkedBlockingQueue<>());
        send(sender, room, company, "The keys are in it");
        for (int i = 0; i < 100 && server.store.find("messages", "content", "The keys are in it") == null; i++) {
            Thread.sleep(50);
        }
        sender.disconnect();
        app.command("tap msg_btn");

        assertEquals("2", unread(roomName));
        for (String text : new String[] {"The van is back", "The keys are in it"}) {
            assertEquals(text, 1, ChatDataManager.getInstance().getGroupMessages(room).stream()
                    .filter(message -> text.equals(message.getContent())).count());
        }
    }

    /** The unread count that the 消息 page's row of that name shows ("" when none); null when there is no such row. */
    private String unread(String name) {
        ListView chats = (ListView) ((ActivityGroup) app.top()).getCurrentActivity().findViewById(R.id.chat_list);
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (name.contentEquals(((TextView) chats.getChildAt(i).findViewById(R.id.group_name)).getText())) {
                TextView count = chats.getChildAt(i).findViewById(R.id.group_message_num);
                return count.isShown() ? count.getText().toString() : "";
            }
        }
        return null;
    }

    /** A text to the room, as the app sends one. */
    private static void send(TcpConnection sender, String room, String company, String text) throws Exception {
        sender.request(new Object[] {"chat.chatHandler.send", new org.json.JSONObject().put("rid", room).put("target", "*")
                .put("type", "chat").put("content", text).put("company_id", company)
                .put("params", new org.json.JSONObject().put("msg_type", "text")), null});
    }

    /** The member online at the gateway through the app's own socket class; the pushes it gets go to the queue. */
    static TcpConnection online(String userId, String companyId, BlockingQueue<org.json.JSONObject> pushes)
            throws Exception {
        BlockingQueue<org.json.JSONObject> replies = new LinkedBlockingQueue<>();
        JsonCallback reply = replies::add;
        TcpConnection gate = new TcpConnection("127.0.0.1", server.gateway.gatePort(), null, true);
        gate.connect();
        gate.request(new Object[] {"gate.gateHandler.queryEntry", new org.json.JSONObject().put("user_id", userId), reply});
        org.json.JSONObject entry = replies.poll(5, TimeUnit.SECONDS);
        gate.disconnect();
        TcpConnection connector = new TcpConnection(entry.getString("host"), entry.getInt("port"), null, false);
        DataEventListener push = (DataEvent event) -> pushes.add(event.getMessage());
        connector.on("onChat", push);
        connector.connect();
        connector.request(new Object[] {"connector.entryHandler.enter",
                new org.json.JSONObject().put("user_id", userId).put("company_id", companyId), reply});
        assertEquals("200", replies.poll(5, TimeUnit.SECONDS).getString("code"));
        return connector;
    }
}
