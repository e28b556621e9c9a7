package com.melletix.k9;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mailstore.LocalStore;

import java.util.HashSet;
import java.util.Set;

/**
 * One mail account: its servers, special folder names and signature. It is kept in the app's
 * preferences under its uuid by {@link Preferences}.
 */
public class Account {

    public enum CheckDirection {
        INCOMING, OUTGOING
    }

    public enum SortType {
        SORT_DATE(false),
        SORT_ARRIVAL(false),
        SORT_SUBJECT(true),
        SORT_SENDER(true),
        SORT_UNREAD(true),
        SORT_FLAGGED(true),
        SORT_ATTACHMENT(true);

        final boolean ascendingByDefault;

        SortType(boolean ascendingByDefault) {
            this.ascendingByDefault = ascendingByDefault;
        }
    }

    public enum DeletePolicy {
        NEVER, ON_DELETE
    }

    private final Context context;
    private final String uuid;
    private String name;
    private String email;
    private String storeUri;
    private String transportUri;
    private String signature;
    private String inboxFolderName = "INBOX";
    private String draftsFolderName = "Drafts";
    private String sentFolderName = "Sent";
    private String trashFolderName = "Trash";
    private String archiveFolderName = "Archive";
    private String incomingServer;
    private String outgoingServer;
    private boolean enabled;
    private final Set<NetworkType> networkAccess = new HashSet<NetworkType>();
    private boolean saved;
    private LocalStore localStore;

    Account(Context context, String uuid) {
        this.context = context;
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The text a list of this account's mail is titled with.
     */
    public String getDescription() {
        return email != null ? email : name;
    }

    public String getStoreUri() {
        return storeUri;
    }

    public void setStoreUri(String storeUri) {
        this.storeUri = storeUri;
    }

    public String getTransportUri() {
        return transportUri;
    }

    public void setTransportUri(String transportUri) {
        this.transportUri = transportUri;
    }

    /**
     * Records the host and port the user typed for one direction.
     */
    public void setServer(String host, int port, CheckDirection direction) {
        if (direction == CheckDirection.INCOMING) {
            incomingServer = host + ":" + port;
        } else {
            outgoingServer = host + ":" + port;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNetworkAccess(NetworkType type, boolean allowed) {
        if (allowed) {
            networkAccess.add(type);
        } else {
            networkAccess.remove(type);
        }
    }

    public String getSignature() {
        return signature;
    }

    /**
     * A saved account keeps the new signature at once.
     */
    public void setSignature(String signature) {
        this.signature = signature;
        if (saved) {
            save(Preferences.getPreferences(context));
        }
    }

    public String getInboxFolderName() {
        return inboxFolderName;
    }

    public String getDraftsFolderName() {
        return draftsFolderName;
    }

    public void setDraftsFolderName(String name) {
        draftsFolderName = name;
    }

    public String getSentFolderName() {
        return sentFolderName;
    }

    public void setSentFolderName(String name) {
        sentFolderName = name;
    }

    public String getTrashFolderName() {
        return trashFolderName;
    }

    public void setTrashFolderName(String name) {
        trashFolderName = name;
    }

    public void setArchiveFolderName(String name) {
        archiveFolderName = name;
    }

    public SortType getSortType() {
        return SortType.SORT_DATE;
    }

    public boolean isSortAscending(SortType sortType) {
        return sortType.ascendingByDefault;
    }

    public synchronized LocalStore getLocalStore() throws MessagingException {
        if (localStore == null) {
            localStore = new LocalStore(this, context);
        }
        return localStore;
    }

    public RemoteStore getRemoteStore() throws MessagingException {
        return RemoteStore.getInstance(storeUri);
    }

    /**
     * Writes the account to the preferences and makes it known to the registry.
     */
    public void save(Preferences preferences) {
        saved = true;
        preferences.saveAccount(this);
    }

    boolean isSaved() {
        return saved;
    }

    void write(SharedPreferences.Editor e) {
        String p = uuid + ".";
        e.putString(p + "name", name);
        e.putString(p + "email", email);
        e.putString(p + "storeUri", storeUri);
        e.putString(p + "transportUri", transportUri);
        e.putString(p + "signature", signature);
        e.putString(p + "inboxFolderName", inboxFolderName);
        e.putString(p + "draftsFolderName", draftsFolderName);
        e.putString(p + "sentFolderName", sentFolderName);
        e.putString(p + "trashFolderName", trashFolderName);
        e.putString(p + "archiveFolderName", archiveFolderName);
        e.putString(p + "incomingServer", incomingServer);
        e.putString(p + "outgoingServer", outgoingServer);
        e.putBoolean(p + "enabled", enabled);
        Set<String> access = new HashSet<String>();
        for (NetworkType t : networkAccess) {
            access.add(t.name());
        }
        e.putStringSet(p + "networkAccess", access);
    }

    void read(SharedPreferences sp) {
        String p = uuid + ".";
        name = sp.getString(p + "name", null);
        email = sp.getString(p + "email", null);
        storeUri = sp.getString(p + "storeUri", null);
        transportUri = sp.getString(p + "transportUri", null);
        signature = sp.getString(p + "signature", null);
        inboxFolderName = sp.getString(p + "inboxFolderName", inboxFolderName);
        draftsFolderName = sp.getString(p + "draftsFolderName", draftsFolderName);
        sentFolderName = sp.getString(p + "sentFolderName", sentFolderName);
        trashFolderName = sp.getString(p + "trashFolderName", trashFolderName);
        archiveFolderName = sp.getString(p + "archiveFolderName", archiveFolderName);
        incomingServer = sp.getString(p + "incomingServer", null);
        outgoingServer = sp.getString(p + "outgoingServer", null);
        enabled = sp.getBoolean(p + "enabled", false);
        for (String t : sp.getStringSet(p + "networkAccess", new HashSet<String>())) {
            networkAccess.add(NetworkType.valueOf(t));
        }
        saved = true;
    }

    void remove(SharedPreferences.Editor e) {
        String p = uuid + ".";
        for (String key : new String[]{"name", "email", "storeUri", "transportUri", "signature", "inboxFolderName",
                "draftsFolderName", "sentFolderName", "trashFolderName", "archiveFolderName", "incomingServer",
                "outgoingServer", "enabled", "networkAccess"}) {
            e.remove(p + key);
        }
        saved = false;
    }
}
