package com.melletix.k9.ui.crypto;

import android.app.Activity;

import com.melletix.k9.Account;
import com.melletix.k9.mailstore.LocalMessage;

/**
 * Runs the crypto step before a message is decoded for display. Without an OpenPGP provider there
 * are no parts to decrypt, so the callback is told at once.
 */
public class MessageCryptoHelper {

    private final MessageCryptoCallback callback;

    public MessageCryptoHelper(Activity activity, Account account, MessageCryptoCallback callback) {
        this.callback = callback;
    }

    public void decryptOrVerifyMessagePartsIfNecessary(LocalMessage message) {
        callback.onCryptoOperationsFinished(new MessageCryptoProvider());
    }
}
