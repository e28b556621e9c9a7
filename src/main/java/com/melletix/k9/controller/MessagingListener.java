package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.mailstore.LocalMessage;

/**
 * Progress of the controller's background work. Every method does nothing unless overridden; the
 * calls come on the controller's thread.
 */
public class MessagingListener {

    public void synchronizeMailboxStarted(Account account, String folder) {
    }

    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
                                           int numNewMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folder, String message) {
    }

    public void authenticationFailed() {
    }

    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }

    public void loadMessageRemoteStarted(Account account, String folder, String uid) {
    }

    public void loadMessageRemoteFinished(Account account, String folder, String uid, LocalMessage message) {
    }

    public void loadMessageRemoteFailed(Account account, String folder, String uid, Throwable t) {
    }
}
