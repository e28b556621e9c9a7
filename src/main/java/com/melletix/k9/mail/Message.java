package com.melletix.k9.mail;

/**
 * A mail message as the screens read it: headers, recipients and flags.
 */
public abstract class Message {

    public enum RecipientType {
        TO, CC, BCC
    }

    public abstract String getUid();

    public abstract String getSubject();

    public abstract Address[] getFrom();

    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

    public abstract boolean isSet(Flag flag);
}
