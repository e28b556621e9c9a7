package com.melletix.k9.mailstore;

import android.database.Cursor;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.message.Attachment;

import java.util.List;

/**
 * A message as the local store holds it.
 */
public class LocalMessage extends Message {

    private final LocalFolder folder;
    private final long id;
    private final String uid;
    private final String subject;
    private final long date;
    private final String from;
    private final String to;
    private final String cc;
    private final String bcc;
    private final String messageId;
    private final boolean read;
    private final boolean flagged;
    private final boolean answered;
    private final boolean downloadedFull;
    private final String textContent;
    private final String htmlContent;
    private final String mimeType;

    LocalMessage(LocalFolder folder, Cursor c) {
        this.folder = folder;
        this.id = c.getLong(c.getColumnIndex("id"));
        this.uid = c.getString(c.getColumnIndex("uid"));
        this.subject = c.getString(c.getColumnIndex("subject"));
        this.date = c.getLong(c.getColumnIndex("date"));
        this.from = c.getString(c.getColumnIndex("sender_list"));
        this.to = c.getString(c.getColumnIndex("to_list"));
        this.cc = c.getString(c.getColumnIndex("cc_list"));
        this.bcc = c.getString(c.getColumnIndex("bcc_list"));
        this.messageId = c.getString(c.getColumnIndex("message_id"));
        this.read = c.getInt(c.getColumnIndex("read")) == 1;
        this.flagged = c.getInt(c.getColumnIndex("flagged")) == 1;
        this.answered = c.getInt(c.getColumnIndex("answered")) == 1;
        this.downloadedFull = c.getInt(c.getColumnIndex("downloaded_full")) == 1;
        this.textContent = c.getString(c.getColumnIndex("text_content"));
        this.htmlContent = c.getString(c.getColumnIndex("html_content"));
        this.mimeType = c.getString(c.getColumnIndex("mime_type"));
    }

    static String flagColumn(Flag flag) {
        switch (flag) {
            case SEEN:
                return "read";
            case FLAGGED:
                return "flagged";
            case ANSWERED:
                return "answered";
            default:
                return "downloaded_full";
        }
    }

    public long getId() {
        return id;
    }

    public LocalFolder getFolder() {
        return folder;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public long getDate() {
        return date;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public Address[] getFrom() {
        return Address.unpack(from);
    }

    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        switch (type) {
            case TO:
                return Address.unpack(to);
            case CC:
                return Address.unpack(cc);
            default:
                return Address.unpack(bcc);
        }
    }

    @Override
    public boolean isSet(Flag flag) {
        switch (flag) {
            case SEEN:
                return read;
            case FLAGGED:
                return flagged;
            case ANSWERED:
                return answered;
            default:
                return downloadedFull;
        }
    }

    /**
     * The HTML body when asked for and present, otherwise the plain text (converted from HTML when
     * that is all there is).
     */
    public String getBodyText(boolean html) {
        if (html && htmlContent != null) {
            return htmlContent;
        }
        if (textContent != null) {
            return textContent;
        }
        return htmlContent == null ? "" : android.text.Html.fromHtml(htmlContent).toString();
    }

    public boolean hasHtml() {
        return htmlContent != null;
    }

    /**
     * True for an OpenPGP or S/MIME encrypted message, which this app cannot open.
     */
    public boolean isEncrypted() {
        return "multipart/encrypted".equals(mimeType) || "application/pkcs7-mime".equals(mimeType);
    }

    public List<Attachment> getAttachments() {
        return folder.getStore().getAttachments(id);
    }
}
