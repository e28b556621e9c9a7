package com.melletix.k9.mail;

import android.content.Context;

import com.melletix.k9.Account;

import jakarta.mail.internet.MimeMessage;

/**
 * The account's outgoing (SMTP) server.
 */
public class Transport {

    private final ServerSettings settings;
    private jakarta.mail.Transport transport;

    private Transport(ServerSettings settings) {
        this.settings = settings;
    }

    public static String createTransportUri(ServerSettings server) {
        return ServerSettings.toUri(server);
    }

    public static ServerSettings decodeTransportUri(String uri) {
        return ServerSettings.fromUri(uri);
    }

    public static Transport getInstance(Context context, Account account) throws MessagingException {
        if (account.getTransportUri() == null) {
            throw new MessagingException("No outgoing server set");
        }
        return new Transport(decodeTransportUri(account.getTransportUri()));
    }

    /**
     * Connects and logs in.
     */
    public void open() throws MessagingException {
        try {
            transport = settings.createSession().getTransport(settings.protocol());
            transport.connect(settings.host, settings.port, settings.username, settings.password);
        } catch (Exception e) {
            transport = null;
            throw MessagingException.from(e);
        }
    }

    public void close() {
        if (transport != null) {
            try {
                transport.close();
            } catch (jakarta.mail.MessagingException ignored) {
                // the connection is gone either way
            }
            transport = null;
        }
    }

    /**
     * Sends the message to all its To, Cc and Bcc recipients, opening the connection first if
     * needed.
     */
    public void sendMessage(MimeMessage message) throws MessagingException {
        if (transport == null) {
            open();
        }
        try {
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
        } catch (Exception e) {
            throw MessagingException.from(e);
        }
    }
}
