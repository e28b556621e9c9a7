package com.melletix.k9.crypto;

/**
 * OpenPGP state of a message handed to reply and forward. The app has no OpenPGP provider, so it
 * holds nothing.
 */
public class PgpData {
}
