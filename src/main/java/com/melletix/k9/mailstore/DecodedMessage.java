package com.melletix.k9.mailstore;

import com.melletix.k9.mail.Message;

import java.util.List;

/**
 * What the message view shows: the body, as HTML or plain text, and the attachments.
 */
public class DecodedMessage {

    public final Message message;
    public final String text;
    public final boolean html;
    public final List<AttachmentViewInfo> attachments;

    public DecodedMessage(Message message, String text, boolean html, List<AttachmentViewInfo> attachments) {
        this.message = message;
        this.text = text;
        this.html = html;
        this.attachments = attachments;
    }
}
