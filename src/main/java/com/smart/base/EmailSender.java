/*
 * Starts an email action for one address, routed by the default mail account found at send time.
 * With an account, search mode opens a mail list of that account's inbox and sent messages
 * involving the address, and compose mode opens the compose screen with address, subject and body.
 * Without an account, it asks once whether to use in-app mail while the guide setting is on, and
 * otherwise opens the system email chooser.
 */
package com.smart.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.search.ConditionsTreeNode;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;

import java.util.ArrayList;

public class EmailSender {
	
	private Activity activity;

	private boolean useSearch = false;
	private String searchTitle = "";
	private String address = "";
	private String subject = "";
	private String body = "";

	/**
	 * Read fresh by each send() call; sendSearchResults() relies on it being non-null, which
	 * send() checks before routing there.
	 */
	private Account account;

	public EmailSender(Activity activity, String searchTitle, String address) {
		this.activity = activity;
		this.searchTitle = searchTitle;
		this.address = address;
		useSearch = true;
	}
	
	public EmailSender(Activity activity, String address, String subject, String body) {
		this.activity = activity;
		this.address = address;
		this.subject = subject;
		this.body = body;
		useSearch = false;
	}

	public void send() {
		account = com.melletix.k9.Preferences.getPreferences(activity).getDefaultAccount();

		if (account == null) {
			if (AppSettings.isShowSendMailGuide()) {
				promptAccountSetup();
			}
			else {
				sendByIntent();
			}
		}
		else {
			onHidden();
		}
	}

	private void onHidden() {
		if (useSearch) {
			sendSearchResults();
		}
		else {
			sendToList();
		}
	}

	
	/**
	 * ACTION_SENDTO with a bare mailto: URI keeps the chooser to mail apps, and the recipient goes
	 * in EXTRA_EMAIL as a one-element array; in search mode subject and body are empty strings
	 * here.
	 */
	private void sendByIntent() {
		String[] mailto = {address};
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("mailto:"));
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(sendIntent,"电子邮件"));
	}

	private void sendSearchResults() {
		LocalSearch tmpSearch = new LocalSearch(address);
		tmpSearch.addAccountUuid(account.getUuid());

		SearchCondition sc1 = new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, account.getInboxFolderName());
		SearchCondition sc2 = new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, account.getSentFolderName());
		// Two folder conditions (the inbox and the sent folder) and three address conditions matching
		// TO, SENDER or CC.
		ConditionsTreeNode conditions = new ConditionsTreeNode(sc2).or(sc1);

		SearchCondition sc3 = new SearchCondition(SearchField.TO, Attribute.CONTAINS, address);
		SearchCondition sc4 = new SearchCondition(SearchField.SENDER, Attribute.CONTAINS, address);
		SearchCondition sc5 = new SearchCondition(SearchField.CC, Attribute.CONTAINS, address);


		// The final tree is (TO or SENDER or CC contains the address) AND (folder is sent or
		// inbox), limited to this account's UUID.
		ConditionsTreeNode conditions3 = new ConditionsTreeNode(sc3).or(sc4).or(sc5);

		// A failure while joining conditions is only logged, and the mail list still opens with
		// whatever the search already holds.
		try {
			tmpSearch.and(conditions3.and(conditions));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ActivityNavigator.startMailList(activity, tmpSearch, searchTitle);
	}


	private void sendToList() {
		ArrayList<String> toList = new ArrayList<String>();

		// An empty address gives an empty recipient list instead of a list holding one blank
		// entry.
		if (!address.equals("")) {
			toList.add(address);
		}
		ActivityNavigator.startMailCompose(activity, toList, subject,body);
	}

	/**
	 * Confirming opens the provider chooser and cancelling falls back to the system chooser. The
	 * guide flag is cleared right after show(), not on a button press, so dismissing the dialog
	 * still uses up the one prompt.
	 */
	private void promptAccountSetup() {

		DialogUtils2.createTitledDialog(activity, "是否使用Orbitnote收发邮件?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityNavigator.startMailChooseProvider(activity);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendByIntent();
					}
				}).create().show();

		// 只提示一次
		AppSettings.disableSendMailGuide();
	}

}
