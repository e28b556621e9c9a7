package com.melletix.k9.search;

import android.app.Application;
import android.database.Cursor;
import android.os.Parcel;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.provider.EmailProvider;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * Searches of the mail list, as the list screen and the customer view build them.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlQueryBuilderTest {

    private static void store(LocalStore store, String folder, String uid, String from, String subject)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, "me@example.com");
        message.setSubject(subject);
        message.setText("text of " + subject);
        store.getFolder(folder).storeMessage(uid, message, false);
    }

    private static int count(Application context, Account account, LocalSearch search) {
        StringBuilder query = new StringBuilder();
        List<String> args = new ArrayList<String>();
        SqlQueryBuilder.buildWhereClause(account, search.getConditions(), query, args);
        Cursor cursor = context.getContentResolver().query(EmailProvider.getMessagesUri(account.getUuid()),
                new String[]{"id", "subject"}, query.toString(), args.toArray(new String[0]), "date DESC, id DESC");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void searchStaysInItsFolderAndMatchesAnyField() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailProvider.AUTHORITY);
        Account account = Preferences.getPreferences(context).getAccount("search");
        LocalStore store = account.getLocalStore();
        store(store, "INBOX", "1", "client@acme.com", "Quote");
        store(store, "INBOX", "2", "boss@example.com", "Acme order");
        store(store, "INBOX", "3", "other@example.com", "Lunch");
        store(store, "Sent", "4", "me@example.com", "Acme reply");

        LocalSearch inbox = new LocalSearch("inbox");
        inbox.addAccountUuid(account.getUuid());
        inbox.addAllowedFolder("INBOX");
        assertEquals(3, count(context, account, inbox));

        // As the list's search box: subject or sender contains the text, within the folder.
        LocalSearch search = inbox.clone();
        search.and(new ConditionsTreeNode(new SearchCondition(SearchField.SUBJECT, Attribute.CONTAINS, "acme"))
                .or(new SearchCondition(SearchField.SENDER, Attribute.CONTAINS, "acme")));
        assertEquals(2, count(context, account, search));
        assertEquals(3, count(context, account, inbox));

        // As the customer view: the address in the inbox or the sent folder.
        LocalSearch customer = new LocalSearch("client@acme.com");
        customer.addAccountUuid(account.getUuid());
        ConditionsTreeNode folders = new ConditionsTreeNode(
                new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, "Sent"))
                .or(new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, "INBOX"));
        customer.and(new ConditionsTreeNode(new SearchCondition(SearchField.SENDER, Attribute.CONTAINS, "acme"))
                .or(new SearchCondition(SearchField.TO, Attribute.CONTAINS, "acme")).and(folders));
        assertEquals(1, count(context, account, customer));
    }

    @Test
    public void searchAndReferencesSurviveAnIntent() {
        LocalSearch search = new LocalSearch("name");
        search.addAccountUuid("uuid");
        search.addAllowedFolder("INBOX");
        search.and(new ConditionsTreeNode(new SearchCondition(SearchField.SUBJECT, Attribute.CONTAINS, "x"))
                .or(new SearchCondition(SearchField.CC, Attribute.CONTAINS, "y")));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(search, 0);
        parcel.writeParcelable(new MessageReference("uuid", "INBOX", "42", null), 0);
        parcel.setDataPosition(0);
        LocalSearch copy = parcel.readParcelable(LocalSearch.class.getClassLoader());
        MessageReference reference = parcel.readParcelable(MessageReference.class.getClassLoader());

        assertEquals("name", copy.getName());
        assertEquals("uuid", copy.getAccountUuids()[0]);
        assertEquals("INBOX", copy.getFolderNames().get(0));
        StringBuilder original = new StringBuilder();
        List<String> originalArgs = new ArrayList<String>();
        SqlQueryBuilder.buildWhereClause(null, search.getConditions(), original, originalArgs);
        StringBuilder restored = new StringBuilder();
        List<String> restoredArgs = new ArrayList<String>();
        SqlQueryBuilder.buildWhereClause(null, copy.getConditions(), restored, restoredArgs);
        assertEquals(original.toString(), restored.toString());
        assertEquals(originalArgs, restoredArgs);
        assertEquals(new MessageReference("uuid", "INBOX", "42", null), reference);
    }
}
