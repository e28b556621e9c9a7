package com.melletix.k9.controller;

import android.content.Context;
import android.util.Log;

import com.melletix.k9.Account;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalStore;
import com.melletix.k9.provider.EmailProvider;
import com.melletix.k9.settings.AccountServerDefaults;

import org.eclipse.angus.mail.pop3.POP3Folder;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the mail work between the servers and the local store, one command at a time on its own
 * thread, and reports to the listeners.
 */
public class MessagingController {

    /**
     * Messages made on this device (drafts, sent copies) carry uids with this prefix and have no
     * copy on the server.
     */
    public static final String LOCAL_UID_PREFIX = "local:";

    private static MessagingController instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<MessagingListener> listeners = new CopyOnWriteArraySet<MessagingListener>();

    private MessagingController(Context context) {
        this.context = context;
    }

    public static synchronized MessagingController getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new MessagingController(appContext);
        }
        return instance;
    }

    public void addListener(MessagingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessagingListener listener) {
        listeners.remove(listener);
    }

    private Set<MessagingListener> listeners(MessagingListener listener) {
        Set<MessagingListener> all = new LinkedHashSet<MessagingListener>(listeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    private interface Command {
        void run() throws Exception;
    }

    private void execute(final String description, final Command command) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Exception e) {
                    Log.e("k9", description + " failed", e);
                }
            }
        });
    }

    private void notifyChange(Account account) {
        context.getContentResolver().notifyChange(EmailProvider.getMessagesUri(account.getUuid()), null);
    }

    /**
     * Makes sure the account's inbox, drafts, sent and trash folders exist locally, and with
     * refreshRemote every folder of the server too.
     */
    public void listFolders(final Account account, final boolean refreshRemote, final MessagingListener listener) {
        execute("listFolders", new Command() {
            @Override
            public void run() throws Exception {
                try {
                    LocalStore localStore = account.getLocalStore();
                    for (String name : new String[]{account.getInboxFolderName(), account.getDraftsFolderName(),
                            account.getSentFolderName(), account.getTrashFolderName()}) {
                        localStore.getFolder(name).getId();
                    }
                    if (refreshRemote) {
                        Store store = account.getRemoteStore().connect();
                        try {
                            for (Folder folder : store.getDefaultFolder().list("*")) {
                                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                                    localStore.getFolder(folder.getFullName()).getId();
                                }
                            }
                        } finally {
                            store.close();
                        }
                    }
                } finally {
                    for (MessagingListener l : listeners(listener)) {
                        l.controllerCommandCompleted(false);
                    }
                }
            }
        });
    }

    /**
     * Brings the newest messages of the folder (as many as its visible limit) into the local
     * store, updates the flags of those already there and drops the ones gone from the server.
     * New messages keep their text; attachments wait for {@link #loadMessageRemote}.
     */
    public void synchronizeMailbox(final Account account, final String folder, final MessagingListener listener) {
        execute("synchronizeMailbox", new Command() {
            @Override
            public void run() throws Exception {
                Set<MessagingListener> all = listeners(listener);
                for (MessagingListener l : all) {
                    l.synchronizeMailboxStarted(account, folder);
                }
                try {
                    int[] counts = synchronizeFolder(account, folder);
                    for (MessagingListener l : all) {
                        l.synchronizeMailboxFinished(account, folder, counts[0], counts[1]);
                    }
                } catch (Exception e) {
                    Log.e("k9", "Synchronizing " + folder + " failed", e);
                    if (e instanceof AuthenticationFailedException) {
                        for (MessagingListener l : all) {
                            l.authenticationFailed();
                        }
                    }
                    for (MessagingListener l : all) {
                        l.synchronizeMailboxFailed(account, folder, String.valueOf(e.getMessage()));
                    }
                }
                notifyChange(account);
            }
        });
    }

    /**
     * Raises the folder's visible limit by one page, then synchronizes it.
     */
    public void loadMoreMessages(final Account account, final String folder, final MessagingListener listener) {
        execute("loadMoreMessages", new Command() {
            @Override
            public void run() throws Exception {
                LocalFolder localFolder = account.getLocalStore().getFolder(folder);
                localFolder.setVisibleLimit(localFolder.getVisibleLimit() + LocalFolder.DEFAULT_VISIBLE_LIMIT);
            }
        });
        synchronizeMailbox(account, folder, listener);
    }

    private int[] synchronizeFolder(Account account, String folderName) throws Exception {
        LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
        LocalStore localStore = localFolder.getStore();
        Store store = account.getRemoteStore().connect();
        try {
            Folder remoteFolder = store.getFolder(folderName);
            remoteFolder.open(Folder.READ_ONLY);
            try {
                Message[] all = remoteFolder.getMessages();
                FetchProfile uidProfile = new FetchProfile();
                uidProfile.add(UIDFolder.FetchProfileItem.UID);
                remoteFolder.fetch(all, uidProfile);

                Map<String, Long> localUids = localFolder.getUidMap();
                Set<String> remoteUids = new HashSet<String>();
                for (Message message : all) {
                    remoteUids.add(getUid(remoteFolder, message));
                }
                for (Map.Entry<String, Long> entry : localUids.entrySet()) {
                    if (!entry.getKey().startsWith(LOCAL_UID_PREFIX) && !remoteUids.contains(entry.getKey())) {
                        localStore.deleteMessage(entry.getValue());
                    }
                }

                Message[] window = Arrays.copyOfRange(all, Math.max(0, all.length - localFolder.getVisibleLimit()),
                        all.length);
                FetchProfile profile = new FetchProfile();
                profile.add(FetchProfile.Item.ENVELOPE);
                profile.add(FetchProfile.Item.FLAGS);
                profile.add(FetchProfile.Item.CONTENT_INFO);
                remoteFolder.fetch(window, profile);
                // POP3 keeps no flags, so its read state stays as set on this device.
                boolean serverFlags = remoteFolder.getPermanentFlags().contains(Flags.Flag.SEEN);

                int newMessages = 0;
                for (Message message : window) {
                    String uid = getUid(remoteFolder, message);
                    Long id = localUids.get(uid);
                    if (id == null) {
                        LocalMessage stored = localFolder.storeMessage(uid, message, false);
                        if (!stored.isSet(Flag.SEEN)) {
                            newMessages++;
                        }
                    } else if (serverFlags) {
                        List<Long> ids = Collections.singletonList(id);
                        localStore.setFlag(ids, Flag.SEEN, message.isSet(Flags.Flag.SEEN));
                        localStore.setFlag(ids, Flag.FLAGGED, message.isSet(Flags.Flag.FLAGGED));
                    }
                }
                return new int[]{all.length, newMessages};
            } finally {
                remoteFolder.close(false);
            }
        } finally {
            store.close();
        }
    }

    private static String getUid(Folder folder, Message message) throws jakarta.mail.MessagingException {
        if (folder instanceof UIDFolder) {
            return Long.toString(((UIDFolder) folder).getUID(message));
        }
        return ((POP3Folder) folder).getUID(message);
    }

    private static Message findRemoteMessage(Folder folder, String uid) throws jakarta.mail.MessagingException {
        if (folder instanceof UIDFolder) {
            return ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
        }
        for (Message message : folder.getMessages()) {
            if (uid.equals(getUid(folder, message))) {
                return message;
            }
        }
        return null;
    }

    private static Flags.Flag remoteFlag(Flag flag) {
        switch (flag) {
            case SEEN:
                return Flags.Flag.SEEN;
            case FLAGGED:
                return Flags.Flag.FLAGGED;
            case ANSWERED:
                return Flags.Flag.ANSWERED;
            default:
                return null;
        }
    }

    /**
     * Sets the flag on the messages here at once, then on the server.
     */
    public void setFlag(final Account account, final List<Long> messageIds, final Flag flag, final boolean newState) {
        execute("setFlag", new Command() {
            @Override
            public void run() throws Exception {
                LocalStore localStore = account.getLocalStore();
                localStore.setFlag(messageIds, flag, newState);
                notifyChange(account);
                for (MessagingListener l : listeners(null)) {
                    l.controllerCommandCompleted(false);
                }
                Flags.Flag remote = remoteFlag(flag);
                if (remote == null) {
                    return;
                }
                Store store = null;
                try {
                    for (Long id : messageIds) {
                        LocalMessage message = localStore.getMessageById(id);
                        if (message.getUid().startsWith(LOCAL_UID_PREFIX)) {
                            continue;
                        }
                        if (store == null) {
                            store = account.getRemoteStore().connect();
                        }
                        Folder folder = store.getFolder(message.getFolder().getName());
                        folder.open(Folder.READ_WRITE);
                        try {
                            Message remoteMessage = findRemoteMessage(folder, message.getUid());
                            if (remoteMessage != null && folder.getPermanentFlags().contains(remote)) {
                                remoteMessage.setFlag(remote, newState);
                            }
                        } finally {
                            folder.close(false);
                        }
                    }
                } finally {
                    if (store != null) {
                        store.close();
                    }
                }
            }
        });
    }

    /**
     * Marks every message of the folder as read, here and on the server.
     */
    public void markAllMessagesRead(final Account account, final String folderName) {
        execute("markAllMessagesRead", new Command() {
            @Override
            public void run() throws Exception {
                LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
                localFolder.getStore().setFlag(new java.util.ArrayList<Long>(localFolder.getUidMap().values()),
                        Flag.SEEN, true);
                notifyChange(account);
                for (MessagingListener l : listeners(null)) {
                    l.controllerCommandCompleted(false);
                }
                Store store = account.getRemoteStore().connect();
                try {
                    Folder folder = store.getFolder(folderName);
                    folder.open(Folder.READ_WRITE);
                    try {
                        if (folder.getPermanentFlags().contains(Flags.Flag.SEEN)) {
                            folder.setFlags(folder.getMessages(), new Flags(Flags.Flag.SEEN), true);
                        }
                    } finally {
                        folder.close(false);
                    }
                } finally {
                    store.close();
                }
            }
        });
    }

    /**
     * Deletes the messages here, and on the server when the delete policy of the account's server
     * type says so; an account keeps no policy of its own.
     */
    public void deleteMessages(final List<LocalMessage> messages, final MessagingListener listener) {
        execute("deleteMessages", new Command() {
            @Override
            public void run() throws Exception {
                try {
                    for (LocalMessage message : messages) {
                        if (message != null) {
                            deleteMessage(message);
                        }
                    }
                } finally {
                    for (MessagingListener l : listeners(listener)) {
                        l.controllerCommandCompleted(false);
                    }
                }
            }
        });
    }

    private void deleteMessage(LocalMessage message) throws Exception {
        LocalStore localStore = message.getFolder().getStore();
        Account account = localStore.getAccount();
        localStore.deleteMessage(message.getId());
        notifyChange(account);
        if (message.getUid().startsWith(LOCAL_UID_PREFIX)) {
            return;
        }
        RemoteStore remoteStore = account.getRemoteStore();
        if (AccountServerDefaults.getDeletePolicy(remoteStore.getType()) != Account.DeletePolicy.ON_DELETE) {
            return;
        }
        Store store = remoteStore.connect();
        try {
            Folder folder = store.getFolder(message.getFolder().getName());
            folder.open(Folder.READ_WRITE);
            boolean expunge = false;
            try {
                Message remoteMessage = findRemoteMessage(folder, message.getUid());
                if (remoteMessage != null) {
                    remoteMessage.setFlag(Flags.Flag.DELETED, true);
                    expunge = true;
                }
            } finally {
                folder.close(expunge);
            }
        } finally {
            store.close();
        }
    }

    /**
     * Downloads the whole message, attachments included, into the local store.
     */
    public void loadMessageRemote(final Account account, final String folder, final String uid,
                                  final MessagingListener listener) {
        execute("loadMessageRemote", new Command() {
            @Override
            public void run() throws Exception {
                Set<MessagingListener> all = listeners(listener);
                for (MessagingListener l : all) {
                    l.loadMessageRemoteStarted(account, folder, uid);
                }
                try {
                    LocalMessage message = downloadMessage(account, folder, uid);
                    for (MessagingListener l : all) {
                        l.loadMessageRemoteFinished(account, folder, uid, message);
                    }
                } catch (Exception e) {
                    for (MessagingListener l : all) {
                        l.loadMessageRemoteFailed(account, folder, uid, e);
                    }
                }
                notifyChange(account);
            }
        });
    }

    private LocalMessage downloadMessage(Account account, String folderName, String uid) throws Exception {
        LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
        if (uid.startsWith(LOCAL_UID_PREFIX)) {
            return localFolder.getMessage(uid);
        }
        Store store = account.getRemoteStore().connect();
        try {
            Folder folder = store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
            try {
                Message remoteMessage = findRemoteMessage(folder, uid);
                if (remoteMessage == null) {
                    throw new MessagingException("The message is no longer on the server");
                }
                return localFolder.storeMessage(uid, remoteMessage, true);
            } finally {
                folder.close(false);
            }
        } finally {
            store.close();
        }
    }

    /**
     * The stored message, marked as read since it is being opened.
     */
    public LocalMessage loadMessage(Account account, String folder, String uid) throws MessagingException {
        LocalMessage message = account.getLocalStore().getFolder(folder).getMessage(uid);
        if (message != null && !message.isSet(Flag.SEEN)) {
            setFlag(account, Collections.singletonList(message.getId()), Flag.SEEN, true);
        }
        return message;
    }

    /**
     * Sends the message over the account's outgoing server and keeps a copy in its sent folder.
     * Runs on the caller's thread.
     */
    public void sendMessage(Account account, MimeMessage message) throws MessagingException {
        Transport transport = Transport.getInstance(context, account);
        try {
            transport.sendMessage(message);
        } finally {
            transport.close();
        }
        try {
            message.setFlag(Flags.Flag.SEEN, true);
        } catch (jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        }
        account.getLocalStore().getFolder(account.getSentFolderName())
                .storeMessage(LOCAL_UID_PREFIX + UUID.randomUUID(), message, true);
        notifyChange(account);
    }

    /**
     * Keeps the message in the drafts folder, replacing the draft with draftUid when given, and
     * returns the draft's uid. Runs on the caller's thread.
     */
    public String saveDraft(Account account, MimeMessage message, String draftUid) throws MessagingException {
        String uid = draftUid != null ? draftUid : LOCAL_UID_PREFIX + UUID.randomUUID();
        try {
            message.saveChanges();
            message.setFlag(Flags.Flag.SEEN, true);
        } catch (jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        }
        account.getLocalStore().getFolder(account.getDraftsFolderName()).storeMessage(uid, message, true);
        notifyChange(account);
        return uid;
    }
}
