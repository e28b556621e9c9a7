package com.melletix.k9.view.messageview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.LocalMessage;
import com.smart.base.UserSession;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.MailEditTokenView;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The top of a shown message: subject, date, and sender and recipients as tokens that tell
 * colleagues, customers and the user apart.
 */
public class MessageHeader extends LinearLayout {

    /**
     * What a tap on an attachment asks for.
     */
    public interface AttachmentCallback {
        void onDownloadAttachment(Message message, AttachmentViewInfo attachment);

        void onViewImage(Message message, AttachmentViewInfo attachment);
    }

    private final TextView subjectView;
    private final TextView dateView;
    private final MailEditTokenView fromView;
    private final MailEditTokenView toView;
    private final MailEditTokenView ccView;
    private LocalMessage message;

    public MessageHeader(Context context) {
        this(context, null);
    }

    public MessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        subjectView = new TextView(context);
        subjectView.setTextSize(18);
        addView(subjectView);
        dateView = new TextView(context);
        addView(dateView);
        fromView = addRow(context, "发件人:");
        toView = addRow(context, "收件人:");
        ccView = addRow(context, "抄送:");
    }

    private MailEditTokenView addRow(Context context, String label) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        row.addView(labelView);
        MailEditTokenView tokens = new MailEditTokenView(context);
        tokens.disableEditing();
        row.addView(tokens, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
        return tokens;
    }

    public void setTokenClickListener(MailEditTokenView.TokenListener listener) {
        fromView.setTokenListener(listener);
        toView.setTokenListener(listener);
        ccView.setTokenListener(listener);
    }

    public void populate(LocalMessage message, Account account) {
        this.message = message;
        subjectView.setText(TextUtils.isEmpty(message.getSubject()) ? "(无主题)" : message.getSubject());
        dateView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.getDate())));
        refreshRecipients();
    }

    /**
     * Builds the tokens again, so contacts and customers known since the message was shown are
     * recognised.
     */
    public void refreshRecipients() {
        fromView.clearTokens();
        toView.clearTokens();
        ccView.clearTokens();
        if (message == null) {
            return;
        }
        try {
            addTokens(fromView, message.getFrom());
            addTokens(toView, message.getRecipients(Message.RecipientType.TO));
            addTokens(ccView, message.getRecipients(Message.RecipientType.CC));
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        ((LinearLayout) ccView.getParent()).setVisibility(ccView.getTokenDataSize() == 0 ? GONE : VISIBLE);
    }

    public void clear() {
        message = null;
        subjectView.setText("");
        dateView.setText("");
        refreshRecipients();
    }

    private static void addTokens(MailEditTokenView view, Address[] addresses) {
        for (Address address : addresses) {
            view.addToken(toToken(address.getAddress(), address.getPersonal()));
        }
    }

    /**
     * A token for the address: the user, a colleague, a customer, or an unknown address.
     */
    public static MailEditTokenView.RecipientToken toToken(String address, String personal) {
        MailEditTokenView.RecipientToken token = new MailEditTokenView.RecipientToken();
        token.setAddress(address);
        token.setType(MailEditTokenView.RecipientToken.DEFAULT);
        String name = TextUtils.isEmpty(personal) ? address : personal;
        Object known = ChatDataManager.getInstance().findUserOrCustomerByEmail(address);
        if (known instanceof GroupInfoContent.GroupUser) {
            GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) known;
            boolean myself = UserSession.getCurrentUser() != null
                    && user.getUser_id().equals(UserSession.getCurrentUser().getId());
            token.setType(myself ? MailEditTokenView.RecipientToken.MYSELF : MailEditTokenView.RecipientToken.WORKMATE);
            token.setId(user.getUser_id());
            name = user.getNickname();
        } else if (known instanceof CustomerListContent.CustomerItemContent) {
            CustomerListContent.CustomerItemContent customer = (CustomerListContent.CustomerItemContent) known;
            token.setType(MailEditTokenView.RecipientToken.CUSTOMER);
            token.setId(customer.getId());
            name = customer.getName();
        }
        token.setName(name);
        token.setDisplayName(name);
        return token;
    }
}
