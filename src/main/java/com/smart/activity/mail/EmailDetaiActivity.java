/*
 * Shows a swipeable pager of email messages, built from the MessageReference list in the intent
 * and opened at the given index. Each page is a MessageDetailFragment bound to its reference, the
 * activity and the adapter. Fragments can share a uid-keyed cache of decoded messages and a set of
 * checked uids through the public accessors. Bottom buttons act on the current fragment, and
 * delete asks for confirmation and then removes the message through the default account's local
 * folder. After a delete, the activity finishes if that was the last message, or rebuilds the
 * adapter around the shortened list.
 */
package com.smart.activity.mail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.crypto.PgpData;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.mailstore.DecodedMessage;
import com.melletix.k9.view.messageview.MessageHeader;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.DialogUtils2;
import com.smart.base.TabFragmentAdapter;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class EmailDetaiActivity extends GroupsBaseActivity implements MessageDetailFragment.MessageViewFragmentListener {
	private ViewPager pager;
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private LinearLayout deleteBtn;
	private LinearLayout turnBtn;
	private LinearLayout replyBtn;
	private LinearLayout taskBtn;
	
	private TabFragmentAdapter pagerAdapter = null;
	private TabFragmentAdapter.PageProvider pageListener = null;
	/**
	 * Page order follows this list; onCreate makes it non-null even without the extra.
	 */
	private ArrayList<MessageReference> messageRefs = null;
	
	private String titleText = "";
	
	/**
	 * Decoded messages keyed by uid; deleteMessage drops the deleted message's entry.
	 */
	private HashMap<String, DecodedMessage> messageCache = new HashMap<String, DecodedMessage>();
	/**
	 * Used as a set: each key maps to itself, and only key presence is checked.
	 */
	private HashMap<String, String> checkedIds = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		messageRefs = getIntent().getParcelableArrayListExtra("INTENT_EMAIL_LIST_KEY");	
		if (messageRefs == null) {
			messageRefs = new ArrayList<MessageReference>();
		}
		// Defaults to the first page when no index is passed.
		tabIndex = getIntent().getIntExtra("INTENT_EMAIL_INDEX_KEY", 0);
		
		titleText = getIntent().getStringExtra("INTENT_EMAIL_NAME_KEY");
		// A missing or empty name falls back to the default title.
		if (titleText == null || titleText.equals("")) {
			titleText = "邮件";
		}
		
		setContentView(R.layout.activity_email_detai);
		initViews();
	}
	
	public ViewPager restoreConnection() {
		return pager;
	}
	
	public int getMessageCount() {
		return messageRefs.size();
	}
	
	public DecodedMessage getCachedMessage(String uid) {
		return messageCache.get(uid);
	}
	
	public void cacheMessage(String uid, DecodedMessage msg) {
		messageCache.put(uid, msg);
	}
	
	public void markChecked(String uid) {
		checkedIds.put(uid, uid);
	}
	
	public void unmarkChecked(String uid) {
		checkedIds.remove(uid);
	}
	
	public boolean isChecked(String uid) {
		return checkedIds.containsKey(uid);
	}
	
	private void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText(titleText);
		
		pager = (ViewPager) findViewById(R.id.email_detail_page);
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setItems(messageRefs);
		// A fresh fragment is created for each page and bindFragment gives it the reference at
		// that position. Each page change recomputes the title counter.
		pageListener = new TabFragmentAdapter.PageProvider() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
			
			@Override
			public BaseFragment createFragment(int position) {
				return new MessageDetailFragment();
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				MessageDetailFragment mf = (MessageDetailFragment)fragment;
				MessageReference ref = messageRefs.get(position);
				mf.bindData(EmailDetaiActivity.this, ref, position, pagerAdapter);
			}
		};
		pagerAdapter.setPageProvider(pageListener);
		pager.setAdapter(pagerAdapter);
		// The ViewPager keeps up to 3 pages on each side of the current one alive.
		pager.setOffscreenPageLimit(3);
		pagerAdapter.selectTab(tabIndex);
		
		deleteBtn = (LinearLayout)findViewById(R.id.email_detail_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every bottom button works on whichever fragment the adapter reports as current.
				MessageDetailFragment mf = (MessageDetailFragment) pagerAdapter.getCurrentFragment();
				final MessageReference ref = mf.getMessageReference();
				confirmDelete(ref);
			}
		});
		
		turnBtn = (LinearLayout)findViewById(R.id.email_detail_turn_btn);
		turnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDetailFragment mf = (MessageDetailFragment) pagerAdapter.getCurrentFragment();
				mf.forwardMessage();
			}
		});
		
		replyBtn = (LinearLayout)findViewById(R.id.email_detail_reply_btn);
		replyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDetailFragment mf = (MessageDetailFragment) pagerAdapter.getCurrentFragment();
				mf.replyMessage();
			}
		});
		
		taskBtn = (LinearLayout)findViewById(R.id.email_detail_task_btn);
		taskBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDetailFragment mf = (MessageDetailFragment) pagerAdapter.getCurrentFragment();
				mf.composeMessage();
			}
		});		
	}
	
	@Override
	public void onUserChanged(boolean userChanged) {
	}
	
	/**
	 * With one message only the plain title shows; otherwise the 1-based position is appended, so
	 * title "X" on item index 1 of 5 reads "X(2/5)".
	 */
	private void updateTitle() {
		int total = pagerAdapter.getCount();
		if (total == 1) {
			titleLeftText.setText(titleText);
		} else {
			int cur = pager.getCurrentItem() + 1;
			String text = titleText + "(" + cur + "/" + total + ")";
			titleLeftText.setText(text);
		}
	}

	@Override
	public void onForward(LocalMessage mMessage, PgpData mPgpData) {
		MailComposeActivity.actionForward(this, mMessage, null);
	}

	@Override
	public void onNext() {
	}

	@Override
	public void onReplyAll(LocalMessage mMessage, PgpData mPgpData) {
		// Reply-all and reply differ only in the boolean passed to actionReply.
		MailComposeActivity.actionReply(this, mMessage, true, null);
	}

	@Override
	public void onReply(LocalMessage mMessage, PgpData mPgpData) {
		MailComposeActivity.actionReply(this, mMessage, false, null);
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void suspendConnection(boolean temperror) {
	}

	@Override
	public void onPrevious() {
	}
	
	@Override
	public void onHeaderShown(MessageHeader header) {
	}

	@Override
	public void onCloseMessage() {
	}
	
    /**
     * Shows the dialog asking to confirm deleting the given message.
     */
    private void confirmDelete(final MessageReference ref) {
        DialogUtils2.createTitledDialog(this, "是否确认删除邮件?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteMessage(ref);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel only closes the dialog.
					return;
				}
			})
			.create().show();
	}
    
    /**
     * Returns silently when the folder can't be opened. A delete from the inbox also lowers
     * ChatDataManager's total count. A MessagingException is only logged, leaving the list and
     * pager unchanged.
     */
    private void deleteMessage(final MessageReference ref) {
		LocalFolder tmpLocalFolder = getLocalFolder(Preferences.getPreferences(this).getDefaultAccount(), ref.getFolderName());
		if (tmpLocalFolder == null) {
			return;
		}
		LocalMessage messageToRemove;
		try {
			messageToRemove = tmpLocalFolder.getMessage(ref.getUid());
			MessagingController.getInstance(this).deleteMessages(Collections.singletonList(messageToRemove), null);
			if (tmpLocalFolder.getName().equals(Preferences.getPreferences(this).getDefaultAccount().getInboxFolderName())) {
				ChatDataManager.getInstance().decrementTotalCount();
			}
			if (messageRefs.size() == 1) {
				finish();
			}
			else {
				messageCache.remove(ref.getUid());
				messageRefs.remove(ref);
				
				// The index is clamped after rebuilding: with 3 messages and index 2 deleted, the
				// count becomes 2, and 2 is not below 2, so tabIndex becomes 1. At index 0 the
				// adapter's onPageSelected is called directly because the new pager already sits
				// on page 0.
				tabIndex = pager.getCurrentItem();
				// rebuild the adapter so the pager drops the deleted page
				pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
				pagerAdapter.setItems(messageRefs);
				pagerAdapter.setPageProvider(pageListener);
				pager.setAdapter(pagerAdapter);
				pager.setOffscreenPageLimit(3);
				tabIndex = tabIndex < pagerAdapter.getCount() ? tabIndex : (tabIndex -1);
				if (tabIndex == 0) {
					pagerAdapter.onPageSelected(tabIndex);
				}
				else {
					pager.setCurrentItem(tabIndex);									
				}
			}
		} catch (MessagingException e) {
			Log.e("k9", "Something went wrong while fetching a message", e);
		}
	}
    
    /**
     * Any exception from lookup or open yields null, so the caller's null check covers every
     * failure here.
     */
    private LocalFolder getLocalFolder(Account account, String folder) {
		LocalFolder f = null;
		try {
			f = account.getLocalStore().getFolder(folder);
			f.open(1);
		} catch (Exception e) {
			Log.e("k9", "getFolderNameById() failed.", e);
			f = null;
		}
		return f;
	}
    
	/**
	 * Only forwards to the superclass; the pager and caches stay as they are.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
}
