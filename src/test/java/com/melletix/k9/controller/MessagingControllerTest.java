package com.melletix.k9.controller;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mailstore.DecodedMessage;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageDecoder;
import com.melletix.k9.provider.EmailProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The mail jobs against GreenMail standing in for the provider, on loopback test ports.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingControllerTest {

    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "secret";

    private GreenMail greenMail;
    private Application context;
    private MessagingController controller;

    @Before
    public void setUp() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        greenMail.setUser(EMAIL, EMAIL, PASSWORD);
        context = RuntimeEnvironment.getApplication();
        controller = MessagingController.getInstance(context);
        Robolectric.setupContentProvider(EmailProvider.class, EmailProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private Account account(ServerSettings.Type incoming, String password) {
        ServerSetup in = incoming == ServerSettings.Type.POP3 ? greenMail.getPop3().getServerSetup()
                : greenMail.getImap().getServerSetup();
        ServerSetup out = greenMail.getSmtp().getServerSetup();
        Preferences preferences = Preferences.getPreferences(context);
        Account account = preferences.getAccount("test_" + incoming);
        account.setEmail(EMAIL);
        account.setStoreUri(RemoteStore.createStoreUri(new ServerSettings(incoming, in.getBindAddress(), in.getPort(),
                ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, password, null)));
        account.setTransportUri(Transport.createTransportUri(new ServerSettings(ServerSettings.Type.SMTP,
                out.getBindAddress(), out.getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, password, null)));
        account.save(preferences);
        return account;
    }

    private void deliver(String subject) {
        GreenMailUtil.sendTextEmail(EMAIL, "sender@example.com", subject, "body of " + subject,
                greenMail.getSmtp().getServerSetup());
    }

    /**
     * Records what a sync or download reports and lets the test wait for its end.
     */
    private static class Recorder extends MessagingListener {
        final CountDownLatch done = new CountDownLatch(1);
        int total = -1;
        int newMessages = -1;
        String failure;
        boolean authFailed;
        LocalMessage downloaded;

        @Override
        public void synchronizeMailboxFinished(Account account, String folder, int total, int newMessages) {
            this.total = total;
            this.newMessages = newMessages;
            done.countDown();
        }

        @Override
        public void synchronizeMailboxFailed(Account account, String folder, String message) {
            failure = message;
            done.countDown();
        }

        @Override
        public void authenticationFailed() {
            authFailed = true;
        }

        @Override
        public void loadMessageRemoteFinished(Account account, String folder, String uid, LocalMessage message) {
            downloaded = message;
            done.countDown();
        }

        @Override
        public void loadMessageRemoteFailed(Account account, String folder, String uid, Throwable t) {
            failure = String.valueOf(t);
            done.countDown();
        }

        @Override
        public void controllerCommandCompleted(boolean more) {
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            assertTrue("timed out", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    private Recorder sync(Account account) throws InterruptedException {
        Recorder recorder = new Recorder();
        controller.synchronizeMailbox(account, account.getInboxFolderName(), recorder);
        return recorder.await();
    }

    private Store serverInbox(Folder[] inbox) throws Exception {
        ServerSetup imap = greenMail.getImap().getServerSetup();
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(imap.getBindAddress(), imap.getPort(), EMAIL, PASSWORD);
        inbox[0] = store.getFolder("INBOX");
        inbox[0].open(Folder.READ_ONLY);
        return store;
    }

    @Test
    public void checksIncomingAndOutgoingServersAndTellsAWrongPasswordApart() throws Exception {
        Account good = account(ServerSettings.Type.IMAP, PASSWORD);
        good.getRemoteStore().checkSettings();
        Transport transport = Transport.getInstance(context, good);
        transport.open();
        transport.close();

        Account bad = account(ServerSettings.Type.IMAP, "wrong");
        try {
            bad.getRemoteStore().checkSettings();
            fail("a wrong password was accepted");
        } catch (AuthenticationFailedException expected) {
            // the check reports the refused login
        }
        Recorder recorder = sync(bad);
        assertTrue(recorder.authFailed);
        assertTrue(recorder.failure != null);
    }

    @Test
    public void syncsTheInboxIntoTheListTheProviderServes() throws Exception {
        Account account = account(ServerSettings.Type.IMAP, PASSWORD);
        deliver("one");
        deliver("two");
        deliver("three");

        Recorder recorder = sync(account);
        assertEquals(3, recorder.total);
        assertEquals(3, recorder.newMessages);

        Uri uri = EmailProvider.getMessagesUri(account.getUuid());
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"id", "uid", "subject", "read",
                "account_uuid", "name"}, null, null, "date DESC, id DESC");
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(account.getUuid(), cursor.getString(4));
        assertEquals("INBOX", cursor.getString(5));
        cursor.close();
        assertEquals(3, account.getLocalStore().getFolder("INBOX").getUnreadMessageCount());

        // A second sync brings nothing new.
        assertEquals(0, sync(account).newMessages);
    }

    @Test
    public void downloadsAnAttachmentOnlyWhenAsked() throws Exception {
        Account account = account(ServerSettings.Type.IMAP, PASSWORD);
        byte[] content = "attached bytes".getBytes("UTF-8");
        GreenMailUtil.sendAttachmentEmail(EMAIL, "sender@example.com", "report", "see attachment", content,
                "application/octet-stream", "report.bin", "the report", greenMail.getSmtp().getServerSetup());
        sync(account);

        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        String uid = inbox.getUidMap().keySet().iterator().next();
        LocalMessage partial = inbox.getMessage(uid);
        assertFalse(partial.isSet(Flag.X_DOWNLOADED_FULL));
        assertEquals("see attachment", partial.getBodyText(false).trim());

        Recorder recorder = new Recorder();
        controller.loadMessageRemote(account, "INBOX", uid, recorder);
        LocalMessage full = recorder.await().downloaded;
        assertTrue(full.isSet(Flag.X_DOWNLOADED_FULL));

        DecodedMessage decoded = MessageDecoder.decode(context, full, null);
        assertEquals(1, decoded.attachments.size());
        assertEquals("report.bin", decoded.attachments.get(0).name);
        InputStream in = context.getContentResolver().openInputStream(decoded.attachments.get(0).uri);
        byte[] read = new byte[content.length];
        assertEquals(content.length, in.read(read));
        in.close();
        assertArrayEquals(content, read);
    }

    @Test
    public void marksReadAndDeletesOnTheServerToo() throws Exception {
        Account account = account(ServerSettings.Type.IMAP, PASSWORD);
        deliver("first");
        deliver("second");
        sync(account);
        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        LocalMessage first = null;
        LocalMessage second = null;
        for (String uid : inbox.getUidMap().keySet()) {
            LocalMessage m = inbox.getMessage(uid);
            if ("first".equals(m.getSubject())) {
                first = m;
            } else {
                second = m;
            }
        }

        controller.setFlag(account, Collections.singletonList(first.getId()), Flag.SEEN, true);
        // Commands run one after another, so the flag is on the server once the delete is done.
        Recorder deleted = new Recorder();
        controller.deleteMessages(Collections.singletonList(second), deleted);
        deleted.await();

        assertEquals(1, inbox.getMessageCount());
        assertEquals(0, inbox.getUnreadMessageCount());
        Folder[] server = new Folder[1];
        Store store = serverInbox(server);
        Message[] left = server[0].getMessages();
        assertEquals(1, left.length);
        assertEquals("first", left[0].getSubject());
        assertTrue(left[0].isSet(Flags.Flag.SEEN));
        store.close();
    }

    @Test
    public void sendsWithAnAttachmentAndKeepsACopyInSent() throws Exception {
        Account account = account(ServerSettings.Type.IMAP, PASSWORD);
        greenMail.setUser("friend@example.com", "friend@example.com", "pw");
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(EMAIL));
        message.setRecipients(Message.RecipientType.TO, "friend@example.com");
        message.setSubject("hello", "UTF-8");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("text\n\n--\nsignature", "UTF-8");
        multipart.addBodyPart(text);
        MimeBodyPart file = new MimeBodyPart();
        file.setText("file content");
        file.setFileName("notes.txt");
        multipart.addBodyPart(file);
        message.setContent(multipart);

        controller.sendMessage(account, message);

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("hello", received.getSubject());
        assertTrue(GreenMailUtil.getBody(received).contains("notes.txt"));
        LocalFolder sent = account.getLocalStore().getFolder(account.getSentFolderName());
        assertEquals(1, sent.getMessageCount());
        LocalMessage copy = sent.getMessage(sent.getUidMap().keySet().iterator().next());
        assertTrue(copy.isSet(Flag.SEEN));
        assertEquals(1, copy.getAttachments().size());
    }

    @Test
    public void syncsAPop3InboxWithoutUndoingTheReadStateSetHere() throws Exception {
        Account account = account(ServerSettings.Type.POP3, PASSWORD);
        deliver("pop one");
        deliver("pop two");
        Recorder recorder = sync(account);
        assertEquals(2, recorder.newMessages);

        LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        LocalMessage message = inbox.getMessage(inbox.getUidMap().keySet().iterator().next());
        controller.setFlag(account, Collections.singletonList(message.getId()), Flag.SEEN, true);
        // POP3 keeps no read state, so a new sync must not undo the one set here.
        sync(account);
        assertEquals(2, inbox.getMessageCount());
        assertEquals(1, inbox.getUnreadMessageCount());
    }
}
