package com.melletix.k9.view.messageview;

/**
 * Package-private callback that hands over a MessageContainerView to attach.
 */
interface MessageContainerCallback {
    /**
     * Receives the message container view to attach.
     */
    void attachContainer(MessageContainerView containerView);
}
