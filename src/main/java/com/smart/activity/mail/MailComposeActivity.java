package com.smart.activity.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.crypto.PgpData;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.message.Attachment;
import com.melletix.k9.view.messageview.MessageHeader;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.custom.MailEditAttachmentView;
import com.smart.custom.MailEditTokenView;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Writes a new mail, a reply, a reply to all or a forward, or goes on with a draft; sends it
 * with its attachments and the account's signature, or keeps it as a draft.
 */
public class MailComposeActivity extends GroupsBaseActivity {

	private static final String ACTION_REPLY = "com.tornero.ai.intent.action.MAIL_REPLY";
	private static final String ACTION_REPLY_ALL = "com.tornero.ai.intent.action.MAIL_REPLY_ALL";
	private static final String ACTION_FORWARD = "com.tornero.ai.intent.action.MAIL_FORWARD";
	private static final String ACTION_EDIT_DRAFT = "com.tornero.ai.intent.action.MAIL_EDIT_DRAFT";
	private static final String EXTRA_MESSAGE_REFERENCE = "INTENT_MAIL_MESSAGE_REFERENCE";
	private static final int REQUEST_ATTACHMENT = 1;

	private MailEditTokenView toView;
	private MailEditTokenView ccView;
	private EditText subjectEdit;
	private EditText contentEdit;
	private TextView signatureText;
	private MailEditAttachmentView attachmentView;

	private Account account;
	private LocalMessage sourceMessage;
	private String draftUid;
	private boolean reply = false;
	private boolean sending = false;

	public static void editDraft(Activity activity, MessageReference reference) {
		start(activity, ACTION_EDIT_DRAFT, reference);
	}

	public static void actionReply(Activity activity, LocalMessage message, boolean replyAll, PgpData pgpData) {
		start(activity, replyAll ? ACTION_REPLY_ALL : ACTION_REPLY, referenceOf(message));
	}

	public static void actionForward(Activity activity, LocalMessage message, PgpData pgpData) {
		start(activity, ACTION_FORWARD, referenceOf(message));
	}

	private static MessageReference referenceOf(LocalMessage message) {
		return new MessageReference(message.getFolder().getStore().getAccount().getUuid(),
				message.getFolder().getName(), message.getUid(), null);
	}

	private static void start(Activity activity, String action, MessageReference reference) {
		Intent intent = new Intent(activity, MailComposeActivity.class);
		intent.setAction(action);
		intent.putExtra(EXTRA_MESSAGE_REFERENCE, reference);
		activity.startActivityForResult(intent, 81);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_compose);

		MessageReference reference = getIntent().getParcelableExtra(EXTRA_MESSAGE_REFERENCE);
		account = reference != null ? Preferences.getPreferences(this).getAccount(reference.getAccountUuid())
				: Preferences.getPreferences(this).getDefaultAccount();
		if (account == null) {
			finish();
			return;
		}
		initViews();

		Intent intent = getIntent();
		if (reference != null) {
			try {
				sourceMessage = Preferences.getPreferences(this).getAccount(reference.getAccountUuid())
						.getLocalStore().getFolder(reference.getFolderName()).getMessage(reference.getUid());
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		String action = intent.getAction();
		try {
			if (sourceMessage != null && ACTION_EDIT_DRAFT.equals(action)) {
				fillFromDraft(sourceMessage);
			} else if (sourceMessage != null && (ACTION_REPLY.equals(action) || ACTION_REPLY_ALL.equals(action))) {
				reply = true;
				fillReply(sourceMessage, ACTION_REPLY_ALL.equals(action));
			} else if (sourceMessage != null && ACTION_FORWARD.equals(action)) {
				fillForward(sourceMessage);
			} else {
				ArrayList<String> to = intent.getStringArrayListExtra("INTENT_MAIL_TO_ADDRESS");
				if (to != null) {
					for (String address : to) {
						toView.addToken(MessageHeader.toToken(address, null));
					}
				}
				setTextIfPresent(subjectEdit, intent.getStringExtra("INTENT_MAIL_SUBJECT"));
				setTextIfPresent(contentEdit, intent.getStringExtra("INTENT_MAIL_CONTENT"));
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}

	private void initViews() {
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("取消");
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("发送");
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLeave();
			}
		});
		((LinearLayout) findViewById(R.id.groups_titlebar_right_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		toView = (MailEditTokenView) findViewById(R.id.mail_compose_to);
		ccView = (MailEditTokenView) findViewById(R.id.mail_compose_cc);
		setupRecipients(toView, R.id.mail_compose_to, "收件人");
		setupRecipients(ccView, R.id.mail_compose_cc, "抄送");

		subjectEdit = (EditText) findViewById(R.id.mail_compose_subject);
		contentEdit = (EditText) findViewById(R.id.mail_compose_content);

		signatureText = (TextView) findViewById(R.id.mail_compose_signature);
		String signature = account.getSignature();
		signatureText.setText(signature == null ? "" : signature);
		signatureText.setVisibility(TextUtils.isEmpty(signature) ? View.GONE : View.VISIBLE);

		attachmentView = (MailEditAttachmentView) findViewById(R.id.mail_compose_attachments);
		attachmentView.setEditable(true);
		attachmentView.setListener(new MailEditAttachmentView.AttachmentListener() {
			@Override
			public void onAttachmentClicked(View view) {
				attachmentView.removeAttachment(view);
			}

			@Override
			public void onRecipientChanged(MailEditTokenView.RecipientToken recipient) {
			}

			@Override
			public void onContainerClicked() {
			}
		});
		findViewById(R.id.mail_compose_add_attachment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("*/*");
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(pick, "添加附件"), REQUEST_ATTACHMENT);
			}
		});
	}

	/**
	 * A picked suggestion becomes a token; a tap on a token or delete on an empty field removes one.
	 */
	private void setupRecipients(final MailEditTokenView view, int anchorId, String hint) {
		view.setupAutoComplete(this, anchorId);
		view.setHint(hint);
		view.setTokenListener(new MailEditTokenView.TokenListener() {
			@Override
			public void onTokenAdded(MailEditTokenView.RecipientToken token) {
				view.addToken(token);
			}

			@Override
			public void onTokenClicked(MailEditTokenView.RecipientToken token) {
				view.removeToken(token);
			}

			@Override
			public void onTokenRemoved(MailEditTokenView.RecipientToken token) {
				view.removeToken(token);
			}

			@Override
			public void onAreaClicked() {
			}

			@Override
			public void onTextEntered(String text) {
			}
		});
	}

	private static void setTextIfPresent(EditText edit, String text) {
		if (text != null) {
			edit.setText(text);
		}
	}

	private void addTokens(MailEditTokenView view, Address[] addresses) {
		for (Address address : addresses) {
			if (!address.getAddress().equalsIgnoreCase(account.getEmail())) {
				view.addToken(MessageHeader.toToken(address.getAddress(), address.getPersonal()));
			}
		}
	}

	private void fillFromDraft(LocalMessage draft) throws MessagingException {
		draftUid = draft.getUid();
		addTokens(toView, draft.getRecipients(Message.RecipientType.TO));
		addTokens(ccView, draft.getRecipients(Message.RecipientType.CC));
		setTextIfPresent(subjectEdit, draft.getSubject());
		contentEdit.setText(draft.getBodyText(false));
		addStoredAttachments(draft);
	}

	/**
	 * The reply goes to the sender; replying to all adds the other To and Cc recipients, leaving
	 * out this account's own address. The original is quoted below.
	 */
	private void fillReply(LocalMessage message, boolean replyAll) throws MessagingException {
		addTokens(toView, message.getFrom());
		if (replyAll) {
			addTokens(toView, message.getRecipients(Message.RecipientType.TO));
			addTokens(ccView, message.getRecipients(Message.RecipientType.CC));
		}
		subjectEdit.setText(prefixed("Re: ", message.getSubject()));
		StringBuilder quote = new StringBuilder("\n\n");
		quote.append("在 ").append(formatDate(message.getDate())).append(", ")
				.append(Address.pack(message.getFrom())).append(" 写道:\n");
		for (String line : message.getBodyText(false).split("\n")) {
			quote.append("> ").append(line).append("\n");
		}
		contentEdit.setText(quote.toString());
	}

	/**
	 * The original's header lines and text go into the body, and its downloaded attachments are
	 * attached again.
	 */
	private void fillForward(LocalMessage message) throws MessagingException {
		subjectEdit.setText(prefixed("Fwd: ", message.getSubject()));
		String body = "\n\n---------- 转发的邮件 ----------\n"
				+ "发件人: " + Address.pack(message.getFrom()) + "\n"
				+ "日期: " + formatDate(message.getDate()) + "\n"
				+ "主题: " + (message.getSubject() == null ? "" : message.getSubject()) + "\n"
				+ "收件人: " + Address.pack(message.getRecipients(Message.RecipientType.TO)) + "\n\n"
				+ message.getBodyText(false);
		contentEdit.setText(body);
		addStoredAttachments(message);
	}

	private void addStoredAttachments(LocalMessage message) {
		for (Attachment attachment : message.getAttachments()) {
			if (attachment.state == Attachment.LoadingState.COMPLETE) {
				attachmentView.addAttachment(attachment);
			}
		}
	}

	private static String prefixed(String prefix, String subject) {
		if (subject == null) {
			return prefix;
		}
		return subject.regionMatches(true, 0, prefix, 0, prefix.length()) ? subject : prefix + subject;
	}

	private static String formatDate(long date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(date));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ATTACHMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			attachmentView.addAttachment(describe(data.getData()));
		}
	}

	/**
	 * Name, size and type of a picked file, from its provider where it tells them.
	 */
	private Attachment describe(Uri uri) {
		Attachment attachment = new Attachment();
		attachment.uri = uri;
		attachment.state = Attachment.LoadingState.COMPLETE;
		attachment.name = uri.getLastPathSegment();
		attachment.contentType = getContentResolver().getType(uri);
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
						attachment.name = cursor.getString(nameIndex);
					}
					if (sizeIndex >= 0) {
						attachment.size = cursor.getLong(sizeIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (attachment.contentType == null) {
			attachment.contentType = "application/octet-stream";
		}
		return attachment;
	}

	/**
	 * The mail as typed: sent mail carries the signature under the text, a draft does not.
	 */
	private MimeMessage buildMessage(boolean withSignature) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(account.getEmail(), account.getName(), "UTF-8"));
		message.setRecipients(jakarta.mail.Message.RecipientType.TO, toAddresses(toView));
		message.setRecipients(jakarta.mail.Message.RecipientType.CC, toAddresses(ccView));
		message.setSubject(subjectEdit.getText().toString(), "UTF-8");
		message.setSentDate(new Date());
		if (reply && sourceMessage.getMessageId() != null) {
			message.setHeader("In-Reply-To", sourceMessage.getMessageId());
			message.setHeader("References", sourceMessage.getMessageId());
		}
		String text = contentEdit.getText().toString();
		String signature = account.getSignature();
		if (withSignature && !TextUtils.isEmpty(signature)) {
			text = text + "\n\n--\n" + signature;
		}
		List<Attachment> attachments = attachmentView.getAttachments();
		if (attachments.isEmpty()) {
			message.setText(text, "UTF-8");
			return message;
		}
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(text, "UTF-8");
		multipart.addBodyPart(textPart);
		for (Attachment attachment : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new jakarta.activation.DataHandler(
					new ByteArrayDataSource(readAll(attachment.uri), attachment.contentType)));
			part.setFileName(MimeUtility.encodeText(attachment.name, "UTF-8", null));
			part.setDisposition(jakarta.mail.Part.ATTACHMENT);
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);
		return message;
	}

	private static InternetAddress[] toAddresses(MailEditTokenView view) throws Exception {
		List<String> addresses = view.getRecipientAddress();
		InternetAddress[] result = new InternetAddress[addresses.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new InternetAddress(addresses.get(i), true);
		}
		return result;
	}

	private byte[] readAll(Uri uri) throws Exception {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void send() {
		if (sending) {
			return;
		}
		if (toView.getRecipientAddress().isEmpty()) {
			CommonUtils.showToast("请填写收件人", 10);
			return;
		}
		final MimeMessage message;
		try {
			message = buildMessage(true);
		} catch (Exception e) {
			CommonUtils.showToast("邮件地址或附件有误", 10);
			return;
		}
		sending = true;
		showProgress("发送中...");
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					MessagingController controller = MessagingController.getInstance(MailComposeActivity.this);
					controller.sendMessage(account, message);
					if (draftUid != null) {
						controller.deleteMessages(Collections.singletonList(sourceMessage), null);
					} else if (reply) {
						controller.setFlag(account, Collections.singletonList(sourceMessage.getId()), Flag.ANSWERED, true);
					}
					return null;
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception error) {
				dismissProgress();
				sending = false;
				if (error != null) {
					CommonUtils.showToast("发送失败: " + error.getMessage(), 10);
				} else {
					CommonUtils.showToast("发送成功", 10);
					setResult(RESULT_OK);
					finish();
				}
			}
		}.execute();
	}

	private void saveDraft() {
		try {
			MessagingController.getInstance(this).saveDraft(account, buildMessage(false), draftUid);
			CommonUtils.showToast("已保存到草稿箱", 10);
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			CommonUtils.showToast("草稿保存失败", 10);
		}
	}

	/**
	 * Leaving with anything typed asks whether to keep it as a draft.
	 */
	private void confirmLeave() {
		boolean empty = toView.getRecipientAddress().isEmpty() && ccView.getRecipientAddress().isEmpty()
				&& subjectEdit.getText().length() == 0 && contentEdit.getText().toString().trim().length() == 0
				&& attachmentView.getAttachments().isEmpty();
		if (empty) {
			finish();
			return;
		}
		DialogUtils2.createTitledDialog(this, "是否保存为草稿?")
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveDraft();
					}
				})
				.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmLeave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
