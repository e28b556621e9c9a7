package com.melletix.k9.view.messageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.DecodedMessage;
import com.melletix.k9.mailstore.LocalMessage;

/**
 * The message page: header, a loading line, and the body with its attachments.
 */
public class MessageTopView extends LinearLayout {

    private final MessageHeader header;
    private final TextView loadingView;
    private final MessageContainerView containerView;
    private CryptoPendingIntentListener pendingIntentListener;

    public MessageTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new MessageHeader(context);
        addView(header);
        loadingView = new TextView(context);
        loadingView.setText("加载中...");
        loadingView.setVisibility(View.GONE);
        addView(loadingView);
        containerView = new MessageContainerView(context);
        addView(containerView);
    }

    public MessageHeader getMessageHeaderView() {
        return header;
    }

    public void setAttachmentViewListener(MessageHeader.AttachmentCallback callback) {
        containerView.setAttachmentCallback(callback);
    }

    /**
     * Receives the intents an OpenPGP provider would ask to start; none is installed.
     */
    public void setOpenPgpHeaderViewCallback(CryptoPendingIntentListener listener) {
        pendingIntentListener = listener;
    }

    public void resetView() {
        header.clear();
        containerView.clear();
        loadingView.setVisibility(View.GONE);
    }

    public void showLoadingMessage() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void setHeaders(LocalMessage message, Account account) {
        header.populate(message, account);
    }

    public void showMessage(Account account, DecodedMessage decoded) throws MessagingException {
        loadingView.setVisibility(View.GONE);
        if (decoded == null) {
            throw new MessagingException("The message could not be decoded");
        }
        containerView.displayMessage(decoded);
    }
}
