package com.melletix.k9.mail;

/**
 * How the client authenticates to a mail server.
 */
public enum AuthType {
    PLAIN
}
