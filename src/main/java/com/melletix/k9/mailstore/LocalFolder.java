package com.melletix.k9.mailstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One folder of the local store. Its row is created the first time it is used.
 */
public class LocalFolder {

    public static final int DEFAULT_VISIBLE_LIMIT = 25;

    private final LocalStore store;
    private final String name;
    private long id = -1;

    LocalFolder(LocalStore store, String name) {
        this.store = store;
        this.name = name;
    }

    /**
     * Local folders are always readable and writable, so the mode is not checked.
     */
    public void open(int mode) throws MessagingException {
        getId();
    }

    public void close() {
    }

    public String getName() {
        return name;
    }

    public LocalStore getStore() {
        return store;
    }

    public synchronized long getId() {
        if (id == -1) {
            SQLiteDatabase db = store.getDatabase();
            Cursor c = db.rawQuery("SELECT id FROM folders WHERE name = ?", new String[]{name});
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("name", name);
                    db.insertWithOnConflict("folders", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                    return getIdAfterInsert(db);
                }
            } finally {
                c.close();
            }
        }
        return id;
    }

    private long getIdAfterInsert(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id FROM folders WHERE name = ?", new String[]{name});
        try {
            c.moveToFirst();
            id = c.getLong(0);
            return id;
        } finally {
            c.close();
        }
    }

    public int getMessageCount() throws MessagingException {
        return count("SELECT COUNT(*) FROM messages WHERE folder_id = ?");
    }

    public int getUnreadMessageCount() throws MessagingException {
        return count("SELECT COUNT(*) FROM messages WHERE folder_id = ? AND read = 0");
    }

    private int count(String sql) {
        Cursor c = store.getDatabase().rawQuery(sql, new String[]{Long.toString(getId())});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The stored message with this uid, or null.
     */
    public LocalMessage getMessage(String uid) throws MessagingException {
        Cursor c = store.getDatabase().rawQuery("SELECT * FROM messages WHERE folder_id = ? AND uid = ?",
                new String[]{Long.toString(getId()), uid});
        try {
            return c.moveToFirst() ? new LocalMessage(this, c) : null;
        } finally {
            c.close();
        }
    }

    public int getVisibleLimit() {
        Cursor c = store.getDatabase().rawQuery("SELECT visible_limit FROM folders WHERE id = ?",
                new String[]{Long.toString(getId())});
        try {
            return c.moveToFirst() ? c.getInt(0) : DEFAULT_VISIBLE_LIMIT;
        } finally {
            c.close();
        }
    }

    public void setVisibleLimit(int limit) {
        ContentValues cv = new ContentValues();
        cv.put("visible_limit", limit);
        store.getDatabase().update("folders", cv, "id = ?", new String[]{Long.toString(getId())});
    }

    /**
     * Maps the uid of each stored message to its row id.
     */
    public Map<String, Long> getUidMap() {
        Map<String, Long> result = new HashMap<String, Long>();
        Cursor c = store.getDatabase().rawQuery("SELECT uid, id FROM messages WHERE folder_id = ?",
                new String[]{Long.toString(getId())});
        try {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.getLong(1));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Stores a message under the uid, replacing an earlier copy. The text parts are always kept;
     * attachment contents are written to files only when full is set, and then the message is
     * marked as fully downloaded (as it also is when it has no attachments).
     */
    public LocalMessage storeMessage(String uid, jakarta.mail.Message message, boolean full) throws MessagingException {
        try {
            Parts parts = new Parts();
            collect(message, parts);

            ContentValues cv = new ContentValues();
            cv.put("folder_id", getId());
            cv.put("uid", uid);
            cv.put("subject", message.getSubject());
            Date sent = message.getSentDate();
            Date received = message.getReceivedDate();
            long now = System.currentTimeMillis();
            cv.put("date", sent != null ? sent.getTime() : received != null ? received.getTime() : now);
            cv.put("internal_date", received != null ? received.getTime() : now);
            cv.put("sender_list", Address.pack(Address.fromJakarta(message.getFrom())));
            cv.put("to_list", Address.pack(Address.fromJakarta(message.getRecipients(jakarta.mail.Message.RecipientType.TO))));
            cv.put("cc_list", Address.pack(Address.fromJakarta(message.getRecipients(jakarta.mail.Message.RecipientType.CC))));
            cv.put("bcc_list", Address.pack(Address.fromJakarta(message.getRecipients(jakarta.mail.Message.RecipientType.BCC))));
            if (message instanceof MimeMessage) {
                cv.put("message_id", ((MimeMessage) message).getMessageID());
            }
            cv.put("read", message.isSet(Flags.Flag.SEEN) ? 1 : 0);
            cv.put("flagged", message.isSet(Flags.Flag.FLAGGED) ? 1 : 0);
            cv.put("answered", message.isSet(Flags.Flag.ANSWERED) ? 1 : 0);
            cv.put("downloaded_full", full || parts.attachments.isEmpty() ? 1 : 0);
            cv.put("attachment_count", parts.attachments.size());
            cv.put("preview", preview(parts.text != null ? parts.text : parts.html));
            cv.put("text_content", parts.text);
            cv.put("html_content", parts.html);
            String contentType = message.getContentType();
            cv.put("mime_type", contentType == null ? "text/plain" : contentType.split(";")[0].trim().toLowerCase());

            SQLiteDatabase db = store.getDatabase();
            db.beginTransaction();
            try {
                LocalMessage existing = getMessage(uid);
                long messageId;
                if (existing != null) {
                    messageId = existing.getId();
                    store.deleteAttachments(messageId);
                    db.update("messages", cv, "id = ?", new String[]{Long.toString(messageId)});
                } else {
                    messageId = db.insert("messages", null, cv);
                }

                for (Part part : parts.attachments) {
                    ContentValues acv = new ContentValues();
                    acv.put("message_id", messageId);
                    String fileName = part.getFileName();
                    acv.put("name", fileName != null ? decodeFileName(fileName) : "attachment");
                    acv.put("mime_type", part.getContentType().split(";")[0].trim().toLowerCase());
                    acv.put("size", Math.max(part.getSize(), 0));
                    long attachmentId = db.insert("attachments", null, acv);
                    if (full) {
                        File file = new File(store.getAttachmentDirectory(), Long.toString(attachmentId));
                        long size = writeContent(part, file);
                        ContentValues fcv = new ContentValues();
                        fcv.put("file", file.getAbsolutePath());
                        fcv.put("size", size);
                        db.update("attachments", fcv, "id = ?", new String[]{Long.toString(attachmentId)});
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return getMessage(uid);
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw MessagingException.from(e);
        }
    }

    private static class Parts {
        String text;
        String html;
        List<Part> attachments = new ArrayList<Part>();
    }

    /**
     * The first inline text/plain and text/html parts are the body; every part with a file name
     * or an attachment disposition, and every other non-multipart part, is an attachment.
     */
    private static void collect(Part part, Parts parts) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collect(multipart.getBodyPart(i), parts);
            }
            return;
        }
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
        if (!attachment && part.isMimeType("text/plain") && parts.text == null) {
            parts.text = textOf(part);
        } else if (!attachment && part.isMimeType("text/html") && parts.html == null) {
            parts.html = textOf(part);
        } else {
            parts.attachments.add(part);
        }
    }

    private static String textOf(Part part) throws Exception {
        Object content = part.getContent();
        return content instanceof String ? (String) content : "";
    }

    private static String decodeFileName(String fileName) {
        try {
            return jakarta.mail.internet.MimeUtility.decodeText(fileName);
        } catch (Exception e) {
            return fileName;
        }
    }

    private static long writeContent(Part part, File file) throws Exception {
        file.getParentFile().mkdirs();
        InputStream in = part.getInputStream();
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (Exception e) {
            in.close();
            throw e;
        }
        long total = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                total += n;
            }
        } finally {
            out.close();
            in.close();
        }
        return total;
    }

    private static String preview(String body) {
        if (body == null) {
            return "";
        }
        String plain = body.replaceAll("(?s)<style.*?</style>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        return plain.length() > 200 ? plain.substring(0, 200) : plain;
    }
}
