/*
 * Loads one stored message through MessagingController, using the account plus the folder name and
 * uid from the MessageReference. Results are cached in setResult before delivery; on start the
 * cached message is handed back at once, and a new load runs only when content changed or nothing
 * is cached. Any exception during loading is logged and yields null.
 */
package com.melletix.k9.view.messageview;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;

public class LocalMessageLoader extends AsyncTaskLoader<LocalMessage> {
    private final MessagingController messagingController;
    private final Account account;
    private final MessageReference messageReference;
    private LocalMessage cachedResult;


    public LocalMessageLoader(Context context, MessagingController messagingController,
            Account account, MessageReference messageReference) {
        super(context);

        this.messagingController = messagingController;
        this.account = account;
        this.messageReference = messageReference;
    }

    @Override
    protected void onStartLoading() {
        if (cachedResult != null) {
            super.deliverResult(cachedResult);
        }

        // Because a null result leaves nothing cached, a failed load is retried each time loading
        // starts.
        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(LocalMessage result) {
        setResult(result);
    }

    public void setResult(LocalMessage result) {
        this.cachedResult = result;
        super.deliverResult(result);
    }

    @Override
    public LocalMessage loadInBackground() {
        return loadMessage();
    }

    public LocalMessage loadMessage() {
        LocalMessage localMessage;
        try {
            localMessage = queryMessage();
        } catch (Exception e) {
            Log.e("k9", "Error while loading message from database", e);
            localMessage = null;
        }

        return localMessage;
    }

    private LocalMessage queryMessage() throws MessagingException {
        return messagingController.loadMessage(account, messageReference.getFolderName(),
                messageReference.getUid());
    }
}
