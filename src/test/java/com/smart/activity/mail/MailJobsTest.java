package com.smart.activity.mail;

import static com.tornero.ai.BackEnd.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.RemoteStore;
import com.smart.activity.WebAppActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.custom.MailEditTokenView;
import com.tornero.ai.BackEnd;
import com.tornero.ai.R;
import com.tornero.ai.SignedIn;
import com.tornero.ai.StartDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The mail jobs, each driven through the app's own mail screens against GreenMail standing in for the provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MailJobsTest {

    private static final String EMAIL = "me@example.com";

    @ClassRule
    public static final BackEnd backEnd = new BackEnd();
    private static long phone = 13700000001L;
    private final StartDriver app = new StartDriver();
    private GreenMail greenMail;

    @Before
    public void signedInWithAMailbox() throws Exception {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        greenMail.setUser(EMAIL, EMAIL, "pw");
        SignedIn.as(server, String.valueOf(phone++), "Mail Co");
        app.launch();
    }

    @After
    public void stopMail() {
        greenMail.stop();
    }

    private void deliver(String subject) {
        GreenMailUtil.sendTextEmail(EMAIL, "boss@example.com", subject, "body of " + subject,
                greenMail.getSmtp().getServerSetup());
    }

    /** Opens mail by its route, as the home's mail entries do, then sets the account up under "other" on GreenMail's ports
     * and taps 下一步. */
    private void addAccount(String password) throws Exception {
        Router.getInstance().open("email/alllist/1");
        app.command("wait");
        app.command("tap mail_provider_other");
        app.command("type setup_mail_address " + EMAIL);
        app.command("type setup_mail_incoming_account_passwd " + password);
        app.command("type setup_mail_incoming_server " + greenMail.getImap().getServerSetup().getBindAddress());
        app.command("type setup_mail_incoming_port " + greenMail.getImap().getServerSetup().getPort());
        app.command("tap setup_mail_incoming_ssl_switch_root");
        // on the start's default screen the outgoing server's fields lie below the window
        app.command("swipe scroll up");
        app.command("swipe scroll up");
        app.command("type setup_mail_outgoing_server " + greenMail.getSmtp().getServerSetup().getBindAddress());
        app.command("type setup_mail_outgoing_port " + greenMail.getSmtp().getServerSetup().getPort());
        app.command("tap setup_mail_outgoing_ssl_switch_root");
        app.command("tap 下一步");
    }

    /** The account set up with the right password, its inbox shown. */
    private void addAccount() throws Exception {
        addAccount("pw");
        waitFor(() -> app.top() instanceof MailListActivity);
    }

    @Test
    public void addAnAccountAndHaveItChecked() throws Exception {
        deliver("welcome");
        addAccount("wrong");
        waitFor(() -> "账号验证失败，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.top() instanceof MailAdvancedSetupActivity);
        assertNull(Preferences.getPreferences(RuntimeEnvironment.getApplication()).getDefaultAccount());

        app.command("type setup_mail_incoming_account_passwd pw");
        app.command("tap groups_titlebar_right_btn");
        waitFor(() -> app.find("welcome") != null);
        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getDefaultAccount();
        assertEquals(EMAIL, account.getEmail());
        assertTrue(app.top() instanceof MailListActivity);
    }

    @Test
    public void pullTheInboxToFetchNewMail() throws Exception {
        addAccount();
        deliver("news");
        assertNull(app.find("news"));
        View list = app.find("mail_list");
        gesture(list, list.getWidth() / 2f, 5, 0, list.getHeight() / 2f);
        waitFor(() -> app.find("news") != null);
        assertEquals("收件箱(1)", ((TextView) app.find("groups_titlebar_title")).getText().toString());
    }

    @Test
    public void loadMoreThanTheFirstScreenful() throws Exception {
        for (int i = 1; i <= 27; i++) {
            deliver("mail " + i);
        }
        addAccount();
        ListView list = (ListView) app.find("mail_list");
        waitFor(() -> rows(list) == 25);
        assertEquals(25, rows(list));
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.woniu_list_loadmore_root).getVisibility());
        footer.findViewById(R.id.woniu_list_loadmore_root).performClick();
        waitFor(() -> rows(list) == 27);
        assertEquals(27, rows(list));
        assertEquals(View.GONE, footer.findViewById(R.id.woniu_list_loadmore_root).getVisibility());
    }

    @Test
    public void readAMessageThenDownloadAndOpenItsAttachment() throws Exception {
        GreenMailUtil.sendAttachmentEmail(EMAIL, "boss@example.com", "report", "see attachment",
                "attached text".getBytes("UTF-8"), "text/plain", "report.txt", "the report",
                greenMail.getSmtp().getServerSetup());
        addAccount();
        tapRow("report");
        assertTrue(app.top() instanceof EmailDetaiActivity);
        waitFor(() -> app.find("see attachment") != null);
        View attachment = findStart(app.top().getWindow().getDecorView(), "📎 report.txt");
        assertTrue(((TextView) attachment).getText().toString().contains("未下载"));

        attachment.performClick();
        waitFor(() -> !((TextView) findStart(app.top().getWindow().getDecorView(), "📎 report.txt")).getText()
                .toString().contains("未下载"));
        assertTrue(serverInbox().get(0).isSet(Flags.Flag.SEEN));

        findStart(app.top().getWindow().getDecorView(), "📎 report.txt").performClick();
        Intent opened = shadowOf(app.top()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getType().startsWith("text/plain"));
        assertEquals("attached text", new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void markAMessageReadBySwipingItFarRight() throws Exception {
        deliver("to mark");
        addAccount();
        View list = app.find("mail_list");
        View row = row("to mark");
        gesture(list, CommonUtils.dpToPx(20), row.getTop() + row.getHeight() / 2f, CommonUtils.dpToPx(200), 0);
        waitFor(() -> serverInbox().get(0).isSet(Flags.Flag.SEEN));
        waitFor(() -> "收件箱".equals(((TextView) app.find("groups_titlebar_title")).getText().toString()));
    }

    @Test
    public void deleteAMessageWhileReadingIt() throws Exception {
        deliver("keep");
        deliver("drop");
        addAccount();
        tapRow("drop");
        app.command("tap email_detail_delete_btn");
        app.command("tap 确定");
        waitFor(() -> serverInbox().size() == 1);
        List<StoredMessage> left = serverInbox();
        assertEquals(1, left.size());
        assertEquals("keep", left.get(0).getMimeMessage().getSubject());
    }

    @Test
    public void sendAMailThatArrives() throws Exception {
        greenMail.setUser("friend@example.com", "friend@example.com", "pw");
        addAccount();
        app.command("tap mail_list_bottom_create");
        assertTrue(app.top() instanceof MailComposeActivity);
        writeTo("friend@example.com", "Lunch", "See you at noon");
        app.command("tap 发送");

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage received = greenMail.getReceivedMessagesForDomain("friend@example.com")[0];
        assertEquals("Lunch", received.getSubject());
        assertEquals("See you at noon\n\n--\n" + Preferences.getPreferences(RuntimeEnvironment.getApplication())
                .getDefaultAccount().getSignature(), ((String) received.getContent()).replace("\r\n", "\n"));
        waitFor(() -> app.top() instanceof MailListActivity);
    }

    /** On the start's default screen: the set-up and the composer scroll, and the phone's file picker gives the file. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void sendAMailWithAnAttachmentFromTheDefaultScreen() throws Exception {
        greenMail.setUser("friend@example.com", "friend@example.com", "pw");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "harbour.png");
        Files.write(picture.toPath(), "a picture".getBytes("UTF-8"));
        app.command("picture " + picture);
        addAccount();
        app.command("tap mail_list_bottom_create");
        writeTo("friend@example.com", "Photos", "The harbour");
        app.command("swipe scroll up");
        app.command("tap mail_compose_add_attachment");
        app.command("tap 发送");

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage received = greenMail.getReceivedMessagesForDomain("friend@example.com")[0];
        jakarta.mail.Multipart parts = (jakarta.mail.Multipart) received.getContent();
        assertEquals("harbour.png", parts.getBodyPart(1).getFileName());
        assertEquals("a picture", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void keepADraftThenSendItFromTheDrafts() throws Exception {
        greenMail.setUser("friend@example.com", "friend@example.com", "pw");
        addAccount();
        app.command("tap mail_list_bottom_create");
        writeTo("friend@example.com", "Plan", "Draft text");
        app.command("tap groups_titlebar_left_btn");
        app.command("tap 保存");
        app.command("tap groups_titlebar_center_btn");
        app.command("tap btn_draft");
        assertEquals("草稿箱(1)", ((TextView) app.find("groups_titlebar_title")).getText().toString());
        tapRow("Plan");
        assertEquals("Draft text", ((TextView) app.find("mail_compose_content")).getText().toString());
        app.command("tap groups_titlebar_right_btn");

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        assertEquals("Plan", greenMail.getReceivedMessagesForDomain("friend@example.com")[0].getSubject());
        waitFor(() -> app.top() instanceof MailListActivity);
        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getDefaultAccount();
        assertEquals(0, account.getLocalStore().getFolder(account.getDraftsFolderName()).getMessageCount());
    }

    @Test
    public void searchTheInboxThenCancel() throws Exception {
        deliver("alpha");
        deliver("beta");
        deliver("gamma");
        addAccount();
        waitFor(() -> app.find("gamma") != null);
        assertTrue(drawn("alpha") && drawn("beta") && drawn("gamma"));
        app.command("tap mail_list_search_btn");
        app.command("type search_edit alp");
        waitFor(() -> app.find("alpha") != null);
        assertNull(app.find("beta"));

        app.command("tap 取消");
        assertFalse(app.find("search_edit").isShown());
        assertTrue(drawn("beta"));
    }

    @Test
    public void aSearchTypedOnBeforeItsFirstResultsCameFindsWhatWasTyped() throws Exception {
        deliver("alpha");
        deliver("beta");
        addAccount();
        waitFor(() -> app.find("beta") != null);
        // the letters come before the empty search that the button starts has its results
        app.find("mail_list_search_btn").performClick();
        ((TextView) app.find("search_edit")).setText("alp");
        app.command("wait");
        waitFor(() -> app.find("alpha") != null);
        assertNull(app.find("beta"));
    }

    @Test
    public void changeTheSignatureThatNewMailCarries() throws Exception {
        addAccount();
        openSettings();
        app.command("tap mail_setting_signature_btn");
        app.command("type setup_mail_incoming_account_name Best, Me");
        app.command("tap groups_titlebar_right_btn");
        assertEquals("Best, Me", ((TextView) app.find("mail_setting_signature_text")).getText().toString());
        app.command("back");
        app.command("tap mail_list_bottom_create");
        assertEquals("Best, Me", ((TextView) app.find("mail_compose_signature")).getText().toString());
    }

    @Test
    public void resetTheAccountFromItsSettings() throws Exception {
        deliver("old");
        addAccount();
        openSettings();
        app.command("tap mail_setting_account_btn");
        app.command("tap setup_reset_account_btn");
        app.command("tap 确定");
        assertNull(Preferences.getPreferences(RuntimeEnvironment.getApplication()).getDefaultAccount());
        assertTrue(app.top() instanceof MailChooseProviderActivity);
        assertEquals(1, serverInbox().size());
    }

    @Test
    public void replyToTheSender() throws Exception {
        greenMail.setUser("boss@example.com", "boss@example.com", "pw");
        deliver("question");
        addAccount();
        tapRow("question");
        app.command("tap email_detail_reply_btn");
        assertTrue(((TextView) app.find("mail_compose_content")).getText().toString().contains("> body of question"));
        app.command("type mail_compose_content Yes");
        app.command("tap groups_titlebar_right_btn");

        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
        MimeMessage reply = greenMail.getReceivedMessagesForDomain("boss@example.com")[0];
        assertEquals("Re: question", reply.getSubject());
        assertEquals(serverInbox().get(0).getMimeMessage().getMessageID(), reply.getHeader("In-Reply-To", null));
        assertTrue(GreenMailUtil.getBody(reply).startsWith("Yes"));
    }

    @Test
    public void aChangedPasswordIsAskedForAgainAndKept() throws Exception {
        addAccount();
        greenMail.getManagers().getUserManager().getUserByEmail(EMAIL).setPassword("new");
        deliver("after");
        View list = app.find("mail_list");
        gesture(list, list.getWidth() / 2f, 5, 0, list.getHeight() / 2f);
        waitFor(() -> app.find("设置") != null);
        app.command("tap 设置");
        assertTrue(app.top() instanceof MailAdvancedSetupActivity);
        app.command("type setup_mail_incoming_account_passwd new");
        app.command("tap groups_titlebar_right_btn");
        waitFor(() -> app.find("after") != null);

        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getDefaultAccount();
        assertEquals("new", RemoteStore.decodeStoreUri(account.getStoreUri()).password);
        assertTrue(app.top() instanceof MailListActivity);
    }

    /** Picks the settings from the inbox's menu. */
    private void openSettings() throws Exception {
        app.command("tap groups_titlebar_right_btn");
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listView);
        menu.performItemClick(null, 1, 0);
        app.command("wait");
    }

    /** Types the address into the recipients, moves on to the subject and writes the mail. */
    private void writeTo(String address, String subject, String text) throws Exception {
        app.find("edit").requestFocus();
        app.command("type edit " + address);
        app.find("mail_compose_subject").requestFocus();
        app.command("type mail_compose_subject " + subject);
        app.command("type mail_compose_content " + text);
    }

    /** The server's copy of the inbox. */
    private List<StoredMessage> serverInbox() throws Exception {
        return greenMail.getManagers().getImapHostManager()
                .getInbox(greenMail.getManagers().getUserManager().getUserByEmail(EMAIL)).getMessages();
    }

    /** The mails the list shows. */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Lets the app answer until the condition holds, for twenty seconds at most. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 10 && !condition.call(); i++) {
            app.command("wait");
        }
        assertTrue(condition.call());
    }

    /** Whether the inbox draws the mail's row: a list draws only the rows its height reaches. */
    private boolean drawn(String subject) throws Exception {
        View row = row(subject);
        return row.isShown() && row.getBottom() <= ((View) row.getParent()).getHeight();
    }

    /** The list row that shows the subject. */
    private View row(String subject) throws Exception {
        waitFor(() -> app.find(subject) != null);
        View view = app.find(subject);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger's tap on the row that shows the subject. */
    private void tapRow(String subject) throws Exception {
        View row = row(subject);
        gesture((View) row.getParent(), row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, 0);
    }

    /** A finger put down on the view, moved by dx, dy in a few steps, and lifted; then the app answers. */
    private void gesture(View view, float x, float y, float dx, float dy) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        app.command("wait");
    }

    /** The text view whose text starts so. */
    private static View findStart(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findStart(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCustomerWithTwoAddressesIsOfferedAtBothWhenTheRecipientIsTyped() throws Exception {
        Router.getInstance().open("customer/create/0");
        app.command("wait");
        app.command("type customer_name_edit Wang Fang");
        app.command("tap customer_email_add_btn");
        app.command("tap customer_email_add_btn");
        ViewGroup addresses = (ViewGroup) app.find("customer_email_add_root");
        ((TextView) addresses.getChildAt(0).findViewById(R.id.customer_contact_edit)).setText("wang@home.example");
        ((TextView) addresses.getChildAt(1).findViewById(R.id.customer_contact_edit)).setText("wang@work.example");
        app.command("tap groups_titlebar_right_btn");
        addAccount();
        app.command("tap mail_list_bottom_create");
        app.command("type edit Wang");
        app.command("wait");

        ListAdapter offers = ((AutoCompleteTextView) app.find("edit")).getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < offers.getCount(); i++) {
            offered.add(((MailEditTokenView.RecipientToken) offers.getItem(i)).getAddress());
        }
        assertTrue(String.valueOf(offered), offered.contains("wang@home.example") && offered.contains("wang@work.example"));
    }

    @Test
    public void aPageSharedByMailGivesTheNewMailItsTitleTextAndLink() throws Exception {
        addAccount();
        ActivityNavigator.startWebApp(app.top(), server.baseUrl() + "mobile/", "Prices");
        app.command("wait");
        WebView page = (WebView) app.top().findViewById(R.id.webView1);
        // the page's share button, as it calls the bridge that the app adds to the page
        ((WebAppActivity.NativeInterface) shadowOf(page).getJavascriptInterface("NativeInterface"))
                .shareContent("Price list", "This year's prices", "https://example.com/prices");
        app.command("wait");
        app.command("tap share_mail_btn");

        assertEquals("Price list", ((TextView) app.find("mail_compose_subject")).getText().toString());
        String body = ((TextView) app.find("mail_compose_content")).getText().toString();
        assertTrue(body, body.contains("This year's prices") && body.contains("https://example.com/prices"));
    }

    @Test
    public void aMailBecomesATaskFromItsTaskButton() throws Exception {
        deliver("quote");
        addAccount();
        tapRow("quote");
        app.command("tap 转为任务");

        assertTrue(app.top() instanceof com.smart.activity.CreateTaskActvityNew);
        assertTrue(((TextView) app.find("create_job_content")).getText().toString().contains("quote"));
    }
}
