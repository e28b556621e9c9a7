/*
 * Shows one mail message inside a pager page, loading it in stages. Activation either reuses the
 * host's cached decoded view or runs the local message loader. The loaded message's headers are
 * shown and it is handed to the crypto helper, whose completion starts the decrypt loader. The
 * decoded result is then cached on the host and drawn. The attachment button starts a full remote
 * load of the message, guarded by a per-uid flag on the host, and reruns the same header and
 * crypto path when it finishes. Reply, reply-all and forward hand the current message to the host
 * through MessageViewFragmentListener, so the host must implement that interface and be an
 * EmailDetaiActivity.
 */
package com.smart.activity.mail;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.crypto.PgpData;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.DecodedMessage;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.setup.MessageSender;
import com.melletix.k9.ui.crypto.MessageCryptoCallback;
import com.melletix.k9.ui.crypto.MessageCryptoHelper;
import com.melletix.k9.ui.crypto.MessageCryptoProvider;
import com.melletix.k9.view.messageview.CryptoPendingIntentListener;
import com.melletix.k9.view.messageview.DecryptMessageLoader;
import com.melletix.k9.view.messageview.LocalMessageLoader;
import com.melletix.k9.view.messageview.MessageHeader;
import com.melletix.k9.view.messageview.MessageTopView;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.MailEditTokenView;
import com.smart.custom.ScanImageDialog;
import com.smart.service.ChatDataManager;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * One pager page showing the message named by messageReference. Nothing loads until the page
 * becomes active through setEditMode(false). Decrypted view info is cached in the host activity
 * under messageReference.getUid(), so revisiting a page skips the loaders.
 */
public class MessageDetailFragment extends BaseFragment implements MessageCryptoCallback, CryptoPendingIntentListener {

    /**
     * Each restart destroys and re-inits a loader by its id, so every run builds a new loader from
     * the current field values instead of redelivering an old result.
     */
    private static final int LOADER_ID_MESSAGE = 1;
    private static final int LOADER_ID_DECRYPT = 2;

    private AttachmentDownloadListener attachmentListener = new AttachmentDownloadListener();
    private LoaderManager.LoaderCallbacks<LocalMessage> messageLoaderCallbacks = new LocalMessageLoaderCallbacks();
    private LoaderManager.LoaderCallbacks<DecodedMessage> decryptLoaderCallbacks = new DecryptedMessageLoaderCallbacks();

    private MessageReference messageReference;

    /**
     * Rebuilt on each activation from the reference's account UUID.
     */
    private Account account;
    /**
     * Read by DecryptedMessageLoaderCallbacks.onCreateLoader, so it must be set before the decrypt
     * loader is created.
     */
    private MessageCryptoProvider cryptoResult;
    private MessageCryptoHelper cryptoHelper;
    /**
     * Written by the local loader, by a cache hit and by a finished attachment download. Reply,
     * forward and compose do nothing while it is null.
     */
    private LocalMessage message;
    private DecodedMessage messageViewInfo;
    private MessagingController messagingController;
    private Context appContext;
    private MessageViewFragmentListener listener;
    private PgpData pgpData;
    /**
     * Bound to the looper of the thread that constructs the fragment. The download listener posts
     * its toasts and re-rendering through it.
     */
    private Handler handler = new Handler();

    private MessageTopView messageTopView;

    /**
     * True until the first activation after the view is created. On a cache hit only that first
     * activation redraws the message; later activations only refresh the recipients.
     */
    private boolean firstLoad = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        try {
            // The cast is checked here so a host missing the interface fails at attach time, not
            // at the first reply or forward.
            listener = (MessageViewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass() + " must implement MessageViewFragmentListener");
        }
    }

    @Override
    public void bindData(GroupsBaseActivity activity, Object data, int position, TabFragmentAdapter adapter) {
        super.bindFragment(activity, position, adapter);
        // The reference is only stored here. Nothing loads until setEditMode(false).
        this.messageReference = (MessageReference) data;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        View view = inflater.inflate(R.layout.email_page_detail_message, container, false);
        initMessageView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view starts out empty, so the next activation must draw the message even when
        // it comes from the cache.
        firstLoad = true;
    }

    private void initMessageView(View view) {
        messageTopView = (MessageTopView) view.findViewById(R.id.message_view);
        messageTopView.setAttachmentViewListener(new MessageHeader.AttachmentCallback() {
            @Override
            public void onDownloadAttachment(Message message, AttachmentViewInfo attachment) {
                // The host's per-uid flag blocks a second remote load of the same message while
                // one is running. AttachmentDownloadListener clears the flag when the load
                // finishes or fails.
                if (getDetailActivity().isChecked(messageReference.getUid())) {
                    CommonUtils.showToast("附件正在下载中...",10);
                } else {
                    getDetailActivity().markChecked(messageReference.getUid());
                    messagingController.loadMessageRemote(account, messageReference.getFolderName(), messageReference.getUid(), attachmentListener);
                }
            }

            @Override
            public void onViewImage(Message message, AttachmentViewInfo attachment) {
                try {
                    // The stream is closed in finally even if decoding throws. Error is caught as
                    // well, so failures such as OutOfMemoryError on a large image are only logged.
                    InputStream in = hostActivity.getContentResolver().openInputStream(attachment.uri);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    ScanImageDialog dialog = new ScanImageDialog(hostActivity);
                    dialog.setBackgroundColor(0xCC000000);
                    dialog.showBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        });
        messageTopView.setOpenPgpHeaderViewCallback(this);
        messageTopView.getMessageHeaderView().setTokenClickListener(new MailEditTokenView.TokenListener() {
            @Override
            public void onTokenAdded(MailEditTokenView.RecipientToken token) {

            }

            @Override
            public void onTokenRemoved(MailEditTokenView.RecipientToken token) {

            }

            @Override
            public void onTokenClicked(final MailEditTokenView.RecipientToken token) {
                handleTokenClick(token);
            }

            @Override
            public void onAreaClicked() {

            }

            @Override
            public void onTextEntered(String text) {

            }
        });
    }

    private void handleTokenClick(final MailEditTokenView.RecipientToken token) {
        // Dispatches on the token type string; other types are ignored.
        if (token.getType().equals("TYPE_MYSELF")) {//当前用户
            GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(
                    GroupsBaseActivity.currentUser.getId());
            if (groupUser != null) {
                ActivityNavigator.startUserInfo(this.getActivity(), groupUser);
            }
        } else if (token.getType().equals("TYPE_CUSTOMER")) {//客户
            Router.getInstance().open("customer/detail/" + token.getId());
        } else if (token.getType().equals("TYPE_WORKMATE")) {//同事
            GroupInfoContent.GroupUser groupUser =
                    ChatDataManager.getInstance().getGroupUser(token.getId());
            if (groupUser != null) {
                ActivityNavigator.startUserInfo(this.getActivity(), groupUser);
            }
        } else if (token.getType().equals("TYPE_DEFAULT")) {//默认
            showTokenMenu(token);
        }
    }

    private void showTokenMenu(final MailEditTokenView.RecipientToken token) {
        ArrayList<CharSequence> list = new ArrayList<>();
        list.add("新建客户");
        list.add("复制邮箱");
        // The labels are kept in a final array so the click handler can map the index back to a
        // label. Dispatch compares labels, so reordering the list does not change what each item
        // does.
        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        Dialog listDialog =
                DialogUtils2
                        .createTitledDialog(getActivity(), "")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CharSequence key = items[which];
                                if (key.equals("新建客户")) {
                                    // Runs only if checkCrmAccess returns true. The new customer
                                    // starts with the token's address as its only email and the
                                    // token's name, plus fixed source and visibility values.
                                    if (CommonUtils.checkCrmAccess(getActivity(), "")) {
                                        CustomerListContent.CustomerItemContent customerItemContent =
                                                new CustomerListContent.CustomerItemContent();
                                        customerItemContent
                                                .setEmails(new ArrayList<String>());
                                        customerItemContent.getEmails().add(
                                                token.getAddress());
                                        customerItemContent.setName(token.getName());
                                        customerItemContent.setSource_type("1");
                                        customerItemContent.setIs_top_leaders_visible("on");
                                        ActivityNavigator.startCrmCreateCustomer(getActivity(),
                                                customerItemContent);
                                    }
                                } else if (key.equals("复制邮箱")) {
                                    CommonUtils.copyToClipboard((Context) getActivity(), token.getAddress(),
                                            "已复制到剪贴板");
                                }
                            }
                        }).create();
        listDialog.show();
    }

    private void displayMessage(MessageReference ref) {
        System.out.println("displayMessage " + ref.getUid());
        // The view is reset and shows a loading state before the loader runs, so content from an
        // earlier message is not left on screen.
        messageTopView.resetView();
        messageTopView.showLoadingMessage();
        startMessageLoader();
    }

    private void startMessageLoader() {
        // Destroying the loader first matters: initLoader alone would reuse an existing loader
        // with this id and redeliver its old result.
        getLoaderManager().destroyLoader(LOADER_ID_MESSAGE);
        getLoaderManager().initLoader(LOADER_ID_MESSAGE, null, messageLoaderCallbacks);
    }

    private EmailDetaiActivity getDetailActivity() {
        // The host must be an EmailDetaiActivity, otherwise this cast throws ClassCastException.
        return (EmailDetaiActivity) hostActivity;
    }

    @Override
    public void setEditMode(boolean editMode) {
        // Only the false case does anything. The account, crypto helper and controller are looked
        // up again on every activation, while pgpData is created once and reused.
        if (!editMode) {
            System.out.println("onPageActive " + position);
            Context applicationContext = getActivity().getApplicationContext();

            Preferences mgr = Preferences.getPreferences(applicationContext);
            account = mgr.getAccount(messageReference.getAccountUuid());
            cryptoHelper = new MessageCryptoHelper(getActivity(), account, this);

            messagingController = MessagingController.getInstance(applicationContext);
            if (pgpData == null) {
                pgpData = new PgpData();
            }

            DecodedMessage cachedMessage = getDetailActivity().getCachedMessage(messageReference.getUid());
            // A cache hit skips both loaders. The cached message becomes the current message so
            // reply and forward work at once.
            if (cachedMessage != null) {
                message = (LocalMessage) cachedMessage.message;
                onDecryptedMessage(cachedMessage, firstLoad);
            } else {
                displayMessage(messageReference);
            }

            // Cleared after the first activation, so further activations with a cache hit do not
            // redraw.
            firstLoad = false;
        }
    }

    @Override
    public void onCryptoOperationsFinished(MessageCryptoProvider crypto) {
        // The result is stored before the restart because the decrypt loader's onCreateLoader
        // reads cryptoResult and message.
        this.cryptoResult = crypto;
        getLoaderManager().destroyLoader(LOADER_ID_DECRYPT);
        getLoaderManager().initLoader(LOADER_ID_DECRYPT, null, decryptLoaderCallbacks);
    }

    class DecryptedMessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<DecodedMessage> {

        @Override
        public Loader<DecodedMessage> onCreateLoader(int id, Bundle args) {
            return new DecryptMessageLoader(hostActivity, message, cryptoResult);
        }

        @Override
        public void onLoadFinished(Loader<DecodedMessage> loader, DecodedMessage data) {
            onDecryptedLoaded(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<DecodedMessage> loader) {

        }

        public void onDecryptedLoaded(Loader<DecodedMessage> loader, DecodedMessage data) {
            // A fresh decrypt result is always drawn, unlike a cache hit on a later activation.
            onDecryptedMessage(data, true);
        }
    }

    @Override
    public void startPendingIntent(PendingIntent pendingIntent) {

    }

    class LocalMessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<LocalMessage> {
        @Override
        public Loader<LocalMessage> onCreateLoader(int id, Bundle args) {
            return new LocalMessageLoader(hostActivity, messagingController, account, messageReference);
        }

        @Override
        public void onLoadFinished(Loader<LocalMessage> loader, LocalMessage message) {
            onLocalMessageLoaded(loader, message);
        }

        @Override
        public void onLoaderReset(Loader<LocalMessage> loader) {

        }

        public void onLocalMessageLoaded(Loader<LocalMessage> loader, LocalMessage localMessage) {
            // The field is assigned even when the result is null, so a missing message also turns
            // reply and forward into no-ops.
            message = localMessage;
            if (localMessage == null) {
                onMessageMissing();
                return;
            }

            handleLoadedMessage(localMessage);
        }
    }

    private void handleLoadedMessage(LocalMessage localMessage) {
        // Headers are shown before any crypto work starts. For a message that is not encrypted,
        // the crypto helper was built with this fragment as its callback and continues through
        // onCryptoOperationsFinished.
        showMessageHeaders(localMessage);
        if (localMessage.isEncrypted()) {
            onEncryptedMessageLoaded(localMessage);
        } else {
            cryptoHelper.decryptOrVerifyMessagePartsIfNecessary(localMessage);
        }
    }

    private void onEncryptedMessageLoaded(LocalMessage message) {

    }

    private void showMessageHeaders(LocalMessage localMessage) {
        messageTopView.setHeaders(localMessage, account);
    }

    private String getSubjectOrDefault(LocalMessage message) {
        String subject = message.getSubject();
        // TextUtils.isEmpty covers both null and "", so either one gets the placeholder subject.
        if (TextUtils.isEmpty(subject)) {
            return "(无主题)";
        }
        return subject;
    }

    private void onDecryptedMessage(DecodedMessage messageViewInfo, boolean switchToMessageView) {
        this.messageViewInfo = messageViewInfo;
        // Every decoded result is cached on the host under the uid, even when it is not drawn.
        // Later activations of this page therefore skip the loaders.
        getDetailActivity().cacheMessage(messageReference.getUid(), messageViewInfo);

        if (switchToMessageView) {
            displayDecryptedMessage(messageViewInfo);
        }

        messageTopView.getMessageHeaderView().refreshRecipients();
    }

    private void displayDecryptedMessage(DecodedMessage messageViewInfo) {
        try {
            // A MessagingException here is only logged; no toast is shown.
            messageTopView.showMessage(account, messageViewInfo);
        } catch (MessagingException me) {
            Log.e("k9", "Error while trying to display message", me);
        }
    }

    private void onMessageMissing() {

    }

    private void onMessageLoadError(Throwable throwable) {
        CommonUtils.showToast("获取邮件详情失败", 10);
        getDetailActivity().unmarkChecked(message.getUid());
    }

    public void forwardMessage() {

        if (message != null) {
            // A message with its full download flag set is forwarded at once. Otherwise a dialog
            // warns that undownloaded attachments cannot be forwarded, and only the positive
            // button goes on to forward. Cancel does nothing.
            if (message.isSet(Flag.X_DOWNLOADED_FULL)) {
                listener.onForward(message, pgpData);
            } else {
                DialogUtils2.createTitledDialog(hostActivity, "").setMessage("附件还没有下载，附件将无法转发, 是否继续?")
                        .setPositiveButton("转发", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onForward(message, pgpData);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        }
    }

    public void replyMessage() {
        if (message != null) {
            // Counts TO, CC and BCC recipients, with null arrays counting as 0. For example, one
            // TO and one CC give 2 and open the menu, while a single TO replies to the sender
            // directly. The additions come after all three reads, so a MessagingException leaves
            // the count at 0 and leads to a plain reply.
            int count = 0;
            try {
                Address[] to_addresses = message.getRecipients(Message.RecipientType.TO);
                Address[] cc_addresses = message.getRecipients(Message.RecipientType.CC);
                Address[] bcc_addresses = message.getRecipients(Message.RecipientType.BCC);
                if (to_addresses != null) {
                    count += to_addresses.length;
                }
                if (cc_addresses != null) {
                    count += cc_addresses.length;
                }
                if (bcc_addresses != null) {
                    count += bcc_addresses.length;
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            }

            if (count >= 2) {
                showReplyMenu();
            } else {
                listener.onReply(message, pgpData);
            }
        }
    }

    private void showReplyMenu() {
        ArrayList<CharSequence> list = new ArrayList<>();
        list.add("回复发件人");
        list.add("回复全部");
        // The cancel label matches no branch in the handler, so choosing it only dismisses the
        // dialog.
        list.add("取消");
        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        Dialog listDialog =
                DialogUtils2
                        .createTitledDialog(hostActivity, "")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CharSequence key = items[which];
                                if (key.equals("回复发件人")) {
                                    listener.onReply(message, pgpData);
                                } else if (key.equals("回复全部")) {
                                    listener.onReplyAll(message, pgpData);
                                }
                            }
                        }).create();
        listDialog.show();
    }

    /**
     * The arguments are evaluated before construction, so a MessagingException while reading
     * headers means send() is never called; the exception is only logged.
     */
    public void composeMessage() {

        // The new message takes this message's From, TO and CC addresses, its subject and its body
        // text; BCC is not passed.
        if(message != null) {
            try {
                new MessageSender(getActivity(),
                        message.getFrom(),
                        message.getRecipients(Message.RecipientType.TO),
                        message.getRecipients(Message.RecipientType.CC),
                        message.getSubject(),
                        message
                                .getBodyText(true)).send();

            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    public MessageReference getMessageReference() {
        return messageReference;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume " + position);
    }

    /**
     * Callbacks this fragment triggers on its host activity.
     */
    public interface MessageViewFragmentListener {
        void onForward(LocalMessage message, PgpData pgpData);

        void onHeaderShown(MessageHeader header);

        void onReplyAll(LocalMessage message, PgpData pgpData);

        void suspendConnection(boolean down);

        void onReply(LocalMessage message, PgpData pgpData);

        void setTitle(String title);

        void onNext();

        void onPrevious();

        void onCloseMessage();
    }

    /**
     * unmarkChecked runs directly in each callback before the UI work is posted, so the download
     * flag is cleared before the toast and the re-render.
     */
    private class AttachmentDownloadListener extends MessagingListener {
        @Override
        public void loadMessageRemoteStarted(Account account, String folder, String message) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    CommonUtils.showToast("附件开始下载...",10);
                }
            });

        }

        @Override
        public void loadMessageRemoteFinished(Account account, String folder, String message, final LocalMessage localMessage) {
            // After a full download, the new local message goes back through the header and crypto
            // path. That path ends by caching and drawing the new decoded view.
            getDetailActivity().unmarkChecked(messageReference.getUid());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    CommonUtils.showToast("附件下载成功",10);
                    showMessage(localMessage);
                }
            });
        }

        @Override
        public void loadMessageRemoteFailed(Account account, String folder, String message, final Throwable error) {
            // A failure clears the flag so the user can press download again, and then shows the
            // load error toast.
            getDetailActivity().unmarkChecked(messageReference.getUid());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    CommonUtils.showToast("附件下载失败",10);
                    onMessageLoadError(error);
                }
            });
        }
    }

    private void showMessage(LocalMessage localMessage) {
        // The field is replaced first because the decrypt loader, created later in this path,
        // reads message.
        message = localMessage;
        handleLoadedMessage(message);
    }
}
