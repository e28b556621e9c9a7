package com.melletix.k9.mail;

/**
 * Transport security of a server connection: plain, STARTTLS upgrade, or implicit TLS.
 */
public enum ConnectionSecurity {
    NONE,
    STARTTLS_REQUIRED,
    SSL_TLS_REQUIRED
}
