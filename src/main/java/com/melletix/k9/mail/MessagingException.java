package com.melletix.k9.mail;

import javax.net.ssl.SSLException;
import java.security.cert.CertificateException;

/**
 * Any failure of a mail operation, local or remote.
 */
public class MessagingException extends Exception {

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Turns a library failure into this type: a refused login becomes
     * AuthenticationFailedException, a failed TLS handshake or certificate check becomes
     * CertificateValidationException.
     */
    public static MessagingException from(Exception e) {
        if (e instanceof MessagingException) {
            return (MessagingException) e;
        }
        if (e instanceof jakarta.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage(), e);
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                return new CertificateValidationException(t.getMessage(), e);
            }
        }
        return new MessagingException(String.valueOf(e.getMessage()), e);
    }
}
