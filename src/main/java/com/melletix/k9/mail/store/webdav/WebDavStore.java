package com.melletix.k9.mail.store.webdav;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.RemoteStore;

import jakarta.mail.Store;

/**
 * A WebDAV (Exchange) incoming server. The mail library has no WebDAV provider, so connecting
 * fails with a clear message; the app itself only creates IMAP accounts.
 */
public class WebDavStore extends RemoteStore {

    public WebDavStore(ServerSettings settings) {
        super(settings);
    }

    @Override
    public Store connect() throws MessagingException {
        throw new MessagingException("WebDAV servers are not supported");
    }
}
