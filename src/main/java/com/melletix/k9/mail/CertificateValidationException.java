package com.melletix.k9.mail;

/**
 * The TLS handshake failed, usually because the server's certificate is not trusted.
 */
public class CertificateValidationException extends MessagingException {

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
