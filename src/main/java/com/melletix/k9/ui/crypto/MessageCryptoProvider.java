package com.melletix.k9.ui.crypto;

/**
 * The outcome of decrypting or verifying a message's parts. With no OpenPGP provider in the app
 * there is nothing to carry, and the message is shown as stored.
 */
public class MessageCryptoProvider {
}
