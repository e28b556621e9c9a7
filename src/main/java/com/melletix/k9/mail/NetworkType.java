package com.melletix.k9.mail;

/**
 * Kinds of network an account may be allowed to use.
 */
public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER
}
