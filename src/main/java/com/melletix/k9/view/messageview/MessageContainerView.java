package com.melletix.k9.view.messageview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.DecodedMessage;

/**
 * The body of a shown message and its list of attachments. A tap on an attachment not yet on
 * this device downloads it; a tap on a downloaded image shows it, and on any other downloaded
 * file opens it in the app the platform chooses for its type.
 */
public class MessageContainerView extends LinearLayout {

    private final TextView bodyView;
    private final LinearLayout attachmentList;
    private MessageHeader.AttachmentCallback attachmentCallback;

    public MessageContainerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        bodyView = new TextView(context);
        bodyView.setTextIsSelectable(true);
        addView(bodyView);
        attachmentList = new LinearLayout(context);
        attachmentList.setOrientation(VERTICAL);
        addView(attachmentList);
    }

    public void setAttachmentCallback(MessageHeader.AttachmentCallback attachmentCallback) {
        this.attachmentCallback = attachmentCallback;
    }

    public void displayMessage(final DecodedMessage decoded) {
        bodyView.setText(decoded.html ? Html.fromHtml(decoded.text) : decoded.text);
        attachmentList.removeAllViews();
        for (final AttachmentViewInfo attachment : decoded.attachments) {
            TextView item = new TextView(getContext());
            String size = Formatter.formatShortFileSize(getContext(), attachment.size);
            item.setText("📎 " + attachment.name + " (" + size + (attachment.isContentAvailable() ? "" : ", 未下载") + ")");
            item.setPadding(0, 16, 0, 16);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (attachmentCallback == null) {
                        return;
                    }
                    if (!attachment.isContentAvailable()) {
                        attachmentCallback.onDownloadAttachment(decoded.message, attachment);
                    } else if (attachment.mimeType != null && attachment.mimeType.startsWith("image/")) {
                        attachmentCallback.onViewImage(decoded.message, attachment);
                    } else {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.setDataAndType(attachment.uri, attachment.mimeType);
                        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            getContext().startActivity(view);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), "无法打开此附件", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            attachmentList.addView(item);
        }
    }

    public void clear() {
        bodyView.setText("");
        attachmentList.removeAllViews();
    }
}
