package com.melletix.k9.mailstore;

import android.content.Context;

import com.melletix.k9.mail.Message;
import com.melletix.k9.message.Attachment;
import com.melletix.k9.ui.crypto.MessageCryptoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a stored message into what the message view shows.
 */
public class MessageDecoder {

    /**
     * The crypto result carries nothing to apply, as there is no OpenPGP support.
     */
    public static DecodedMessage decode(Context context, Message message, MessageCryptoProvider cryptoProvider) {
        LocalMessage localMessage = (LocalMessage) message;
        List<AttachmentViewInfo> attachments = new ArrayList<AttachmentViewInfo>();
        for (Attachment a : localMessage.getAttachments()) {
            attachments.add(new AttachmentViewInfo(a.name, a.contentType, a.size, a.uri));
        }
        return new DecodedMessage(message, localMessage.getBodyText(true), localMessage.hasHtml(), attachments);
    }
}
