package com.melletix.k9.mail;

/**
 * Message flags kept in the local store. X_DOWNLOADED_FULL marks a message whose attachments are
 * stored too.
 */
public enum Flag {
    SEEN,
    FLAGGED,
    ANSWERED,
    X_DOWNLOADED_FULL
}
