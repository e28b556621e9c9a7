package com.melletix.k9.mailstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.message.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One account's mail on this device: an SQLite database of folders, messages and attachments,
 * and a folder of downloaded attachment files.
 */
public class LocalStore {

    private static final int DB_VERSION = 1;

    private final Account account;
    private final Context context;
    private final String databaseName;
    private final SQLiteOpenHelper helper;
    private final File attachmentDirectory;

    public LocalStore(Account account, Context context) {
        this.account = account;
        this.context = context;
        String safeUuid = account.getUuid().replaceAll("[^A-Za-z0-9._@-]", "_");
        this.databaseName = "mail_" + safeUuid + ".db";
        this.attachmentDirectory = new File(context.getFilesDir(), "mail_attachments/" + safeUuid);
        this.helper = new SQLiteOpenHelper(context, databaseName, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, "
                        + "visible_limit INTEGER DEFAULT 25)");
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, folder_id INTEGER, uid TEXT, "
                        + "subject TEXT, date INTEGER, internal_date INTEGER, sender_list TEXT, to_list TEXT, "
                        + "cc_list TEXT, bcc_list TEXT, message_id TEXT, read INTEGER DEFAULT 0, "
                        + "flagged INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, forwarded INTEGER DEFAULT 0, "
                        + "downloaded_full INTEGER DEFAULT 0, attachment_count INTEGER DEFAULT 0, preview TEXT, "
                        + "text_content TEXT, html_content TEXT, mime_type TEXT, UNIQUE(folder_id, uid))");
                db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY, message_id INTEGER, name TEXT, "
                        + "mime_type TEXT, size INTEGER, file TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public Account getAccount() {
        return account;
    }

    SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Runs a read query over this store's tables.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    File getAttachmentDirectory() {
        return attachmentDirectory;
    }

    public LocalFolder getFolder(String name) {
        return new LocalFolder(this, name);
    }

    public LocalFolder getFolderById(long id) throws MessagingException {
        Cursor c = getDatabase().rawQuery("SELECT name FROM folders WHERE id = ?", new String[]{Long.toString(id)});
        try {
            if (!c.moveToFirst()) {
                throw new MessagingException("No folder with id " + id);
            }
            return new LocalFolder(this, c.getString(0));
        } finally {
            c.close();
        }
    }

    public LocalMessage getMessageById(long id) throws MessagingException {
        Cursor c = getDatabase().rawQuery("SELECT m.*, f.name AS folder_name FROM messages m JOIN folders f "
                + "ON m.folder_id = f.id WHERE m.id = ?", new String[]{Long.toString(id)});
        try {
            if (!c.moveToFirst()) {
                throw new MessagingException("No message with id " + id);
            }
            return new LocalMessage(getFolder(c.getString(c.getColumnIndex("folder_name"))), c);
        } finally {
            c.close();
        }
    }

    /**
     * Sets one flag on the given messages in this store only.
     */
    public void setFlag(List<Long> messageIds, Flag flag, boolean value) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put(LocalMessage.flagColumn(flag), value ? 1 : 0);
        for (Long id : messageIds) {
            db.update("messages", cv, "id = ?", new String[]{Long.toString(id)});
        }
    }

    public List<Attachment> getAttachments(long messageId) {
        List<Attachment> result = new ArrayList<Attachment>();
        Cursor c = getDatabase().rawQuery("SELECT id, name, mime_type, size, file FROM attachments "
                + "WHERE message_id = ? ORDER BY id", new String[]{Long.toString(messageId)});
        try {
            while (c.moveToNext()) {
                Attachment a = new Attachment();
                a.id = c.getInt(0);
                a.name = c.getString(1);
                a.contentType = c.getString(2);
                a.size = c.getLong(3);
                String file = c.getString(4);
                a.uri = file == null ? null : Uri.fromFile(new File(file));
                a.state = file == null ? Attachment.LoadingState.METADATA : Attachment.LoadingState.COMPLETE;
                result.add(a);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Removes the message, its attachment rows and their files.
     */
    public void deleteMessage(long messageId) {
        deleteAttachments(messageId);
        getDatabase().delete("messages", "id = ?", new String[]{Long.toString(messageId)});
    }

    void deleteAttachments(long messageId) {
        for (Attachment a : getAttachments(messageId)) {
            if (a.uri != null) {
                new File(a.uri.getPath()).delete();
            }
        }
        getDatabase().delete("attachments", "message_id = ?", new String[]{Long.toString(messageId)});
    }

    /**
     * Deletes the database and every downloaded attachment of this account.
     */
    public void delete() throws UnavailableStorageException {
        helper.close();
        context.deleteDatabase(databaseName);
        deleteRecursively(attachmentDirectory);
        if (attachmentDirectory.exists()) {
            throw new UnavailableStorageException("Could not delete " + attachmentDirectory);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
