package com.melletix.k9.mail.store;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.webdav.WebDavStore;

import jakarta.mail.Folder;
import jakarta.mail.Store;

/**
 * The account's incoming (IMAP or POP3) server.
 */
public class RemoteStore {

    protected final ServerSettings settings;

    protected RemoteStore(ServerSettings settings) {
        this.settings = settings;
    }

    public static String createStoreUri(ServerSettings server) {
        return ServerSettings.toUri(server);
    }

    public static ServerSettings decodeStoreUri(String uri) {
        return ServerSettings.fromUri(uri);
    }

    public static RemoteStore getInstance(String storeUri) throws MessagingException {
        if (storeUri == null) {
            throw new MessagingException("No incoming server set");
        }
        ServerSettings settings = decodeStoreUri(storeUri);
        return settings.type == ServerSettings.Type.WebDAV ? new WebDavStore(settings) : new RemoteStore(settings);
    }

    public ServerSettings.Type getType() {
        return settings.type;
    }

    /**
     * Connects and logs in; the caller closes the store.
     */
    public Store connect() throws MessagingException {
        try {
            Store store = settings.createSession().getStore(settings.protocol());
            store.connect(settings.host, settings.port, settings.username, settings.password);
            return store;
        } catch (Exception e) {
            throw MessagingException.from(e);
        }
    }

    /**
     * Logs in and opens the inbox; throws if either fails.
     */
    public void checkSettings() throws MessagingException {
        Store store = connect();
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            inbox.close(false);
        } catch (Exception e) {
            throw MessagingException.from(e);
        } finally {
            try {
                store.close();
            } catch (jakarta.mail.MessagingException ignored) {
                // already disconnected
            }
        }
    }
}
