package com.melletix.k9.ui.crypto;

/**
 * Told when the crypto work on a message is done.
 */
public interface MessageCryptoCallback {
    void onCryptoOperationsFinished(MessageCryptoProvider cryptoProvider);
}
