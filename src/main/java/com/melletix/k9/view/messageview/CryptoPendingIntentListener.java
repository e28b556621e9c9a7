package com.melletix.k9.view.messageview;

import android.app.PendingIntent;

/**
 * Callback for a PendingIntent that must be started. The implementer decides how to launch it.
 */
public interface CryptoPendingIntentListener {

    /**
     * Handles a PendingIntent that needs to be started.
     */
    void startPendingIntent(PendingIntent pendingIntent);
}
