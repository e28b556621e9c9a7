/*
 * Shows a full-screen chooser for three mail folders of the default account: the inbox, the drafts
 * folder and the sent folder. Construction inflates the layout, binds the rows, then reads each
 * folder's message count and name from the account's local store. Each row's tag is set to its
 * folder's name, and a row tap passes that tag to the listener. A tap on the empty top or bottom
 * area closes the dialog without calling the listener.
 */
package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalStore;

public class SwitchMailFolderDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private Window window = null;
	private RelativeLayout inboxLayout;
	private RelativeLayout draftLayout;
	private RelativeLayout outboxLayout;
	
	private TextView inboxText;
	private TextView draftText;
	private TextView outboxText;
	
	/**
	 * Receives the tag of the tapped folder row; it may be null, in which case taps only dismiss.
	 */
	private OnFolderSelectedListener listener;
	
	public SwitchMailFolderDialog(Context context, OnFolderSelectedListener listener) {
		super(context, R.style.transparent_bg_dialog);
		this.listener = listener;
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// The content view must be set before bindViews, because findViewById searches this
		// layout.
		this.setContentView(R.layout.dialog_switch_mail_folder);
		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Filling the whole screen lets the transparent top and bottom areas act as the outside of
		// the dialog.
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
		bindViews();
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		// Runs after bindViews because it writes to the bound text views and row tags.
		loadFolderCounts();
	}

	private void bindViews() {
		inboxLayout = (RelativeLayout)findViewById(R.id.btn_inbox);
		inboxLayout.setOnClickListener(this);
		draftLayout = (RelativeLayout)findViewById(R.id.btn_draft);
		draftLayout.setOnClickListener(this);
		outboxLayout = (RelativeLayout)findViewById(R.id.btn_outbox);
		outboxLayout.setOnClickListener(this);
		
		inboxText = (TextView)findViewById(R.id.text_inbox);
		draftText = (TextView)findViewById(R.id.text_draft);
		outboxText = (TextView)findViewById(R.id.text_outbox);
		
		// The same local variable is reused for both empty areas; each gets its own listener that
		// only dismisses.
		LinearLayout layout2 = (LinearLayout)findViewById(R.id.bottom_empty);
		layout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		layout2 = (LinearLayout)findViewById(R.id.top_empty);
		layout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Opens, reads and closes each folder in turn, reusing one variable. The inbox shows its
	 * unread count, while drafts and sent show their total count, for example "(3)", or nothing
	 * when the count is 0.
	 */
	private void loadFolderCounts() {
		try {
			Account account = com.melletix.k9.Preferences.getPreferences(context).getDefaultAccount();
			LocalStore store = account.getLocalStore();
			
			LocalFolder localFolder = store.getFolder(account.getInboxFolderName());
			localFolder.open(1);
			int unread = localFolder.getUnreadMessageCount();
			if(unread > 0) {
				inboxText.setText("(" + unread + ")");
			} else {
				inboxText.setText("");
			}
			// The folder name stored here is the value onClick hands to the listener.
			inboxLayout.setTag(localFolder.getName());
			localFolder.close();
			
			localFolder = store.getFolder(account.getDraftsFolderName());
			localFolder.open(1);
			if(localFolder.getMessageCount() > 0) {
				draftText.setText("(" + localFolder.getMessageCount() + ")");
			} else {
				draftText.setText("");
			}
			draftLayout.setTag(localFolder.getName());
			localFolder.close();
			
			localFolder = store.getFolder(account.getSentFolderName());
			localFolder.open(1);
			if(localFolder.getMessageCount() > 0) {
				outboxText.setText("(" + localFolder.getMessageCount() + ")");
			} else {
				outboxText.setText("");
			}
			outboxLayout.setTag(localFolder.getName());
			localFolder.close();
			
		} catch (MessagingException e) {
			// If any folder step throws, the folders after it keep the layout's text and get no
			// tag.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// A row whose tag was never set yields null here, and that null is passed to the listener.
		String tag = (String)v.getTag();
		if(listener != null) {
			listener.onFolderSelected(tag);
		}
		dismiss();
	}
	
	public interface OnFolderSelectedListener {
		public void onFolderSelected(String tag);
	}
}
