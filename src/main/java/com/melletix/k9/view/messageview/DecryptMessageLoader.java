/*
 * Decodes a message on a background thread with MessageDecoder and the given crypto provider.
 * Every result passes through setResult, which caches it before delivery, so a restarted loader
 * hands back the cached message and decodes again only when content changed or nothing is cached.
 * A decoding exception is logged and delivered as null.
 */
package com.melletix.k9.view.messageview;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mailstore.DecodedMessage;
import com.melletix.k9.mailstore.MessageDecoder;
import com.melletix.k9.ui.crypto.MessageCryptoProvider;

public class DecryptMessageLoader extends AsyncTaskLoader<DecodedMessage> {

    private final Message message;
    private MessageCryptoProvider cryptoProvider;
    private DecodedMessage cachedResult;

    public DecryptMessageLoader(Context context, Message message,
            MessageCryptoProvider cryptoProvider) {
        super(context);

        this.message = message;
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    protected void onStartLoading() {
        if (cachedResult != null) {
            super.deliverResult(cachedResult);
        }

        // A null result is never treated as cached, so a failed decode is retried on the next
        // start.
        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(DecodedMessage result) {
        setResult(result);
    }

    /**
     * Can also be called directly; a result given here is cached and delivered like one from
     * loadInBackground.
     */
    public void setResult(DecodedMessage result) {
        cachedResult = result;
        super.deliverResult(result);
    }

    @Override
    public DecodedMessage loadInBackground() {
        return decodeMessage();
    }

    public DecodedMessage decodeMessage() {
        DecodedMessage decodedMessage;
        try {
            decodedMessage = MessageDecoder.decode(getContext(), message, cryptoProvider);
        } catch (Exception e) {
            Log.e("k9", "Error while decoding message", e);
            decodedMessage = null;
        }

        return decodedMessage;
    }
}
