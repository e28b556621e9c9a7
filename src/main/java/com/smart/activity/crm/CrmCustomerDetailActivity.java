/*
 * Shows one CRM customer: the header, contacts and permission-dependent rows are bound first from
 * the customer cached in ChatDataManager, then an IdRequest fetches the server detail that fills
 * the counts and the discussion comments. onCreate only finds views and attaches listeners;
 * onUserChanged then runs refreshFromCache, followed by loadDetail when shouldRefresh is set. Two
 * copies of the customer are shared by the handlers: customerItem (cached) and detailContent
 * (server), and click handlers read whichever is current at click time. A TaskChatDialog panel
 * holds the discussion; while it is open it receives comment events, activity results and the back
 * key.
 */
package com.smart.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.request.ConfigLoadTask;
import com.smart.request.IdRequest;
import com.smart.request.CustomerSaveRequest;
import com.smart.request.RequestCallback;
import com.smart.request.BaseRequest;
import com.smart.activity.AddConfigAppActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.Router;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.EmailSender;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskChatDialog;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.CustomerDetailContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.custom.CircleAvatar;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrmCustomerDetailActivity extends GroupsBaseActivity{
	/**
	 * Read from the intent extra; used in every route string, request, cache lookup and read-mark
	 * key on this screen.
	 */
	private String customerId;

	private TextView titleText;
	private LinearLayout leftButton;
	private LinearLayout discussButton;
	private LinearLayout createRecordButton;
	private LinearLayout createSaleButton;
	private LinearLayout createTaskButton;

	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	private RelativeLayout infoRoot;
	private RelativeLayout stateRoot;
	private RelativeLayout recordRoot;
	private RelativeLayout saleRoot;
	private RelativeLayout ownerRoot;
	private RelativeLayout watcherRoot;
	private RelativeLayout configAppRoot;
	private TextView configAppText;
	private RelativeLayout taskRoot;

	private CircleAvatar avatarView;
	private TextView nameText;
	private TextView companyText;
	private TextView ownerText;
	private TextView watcherText;
	private TextView stateText;
	private TextView recordText;
	private TextView saleText;
	private TextView taskText;

	private LinearLayout phoneRoot;
	private LinearLayout emailRoot;

	private TextView discussNum;

	/**
	 * Stays null until the first successful detail response, so every reader checks it or falls
	 * back to null or 0.
	 */
	private CustomerDetailContent detailContent = null;
	/**
	 * Non-null while a detail request exists; onComplete clears it so the next loadDetail builds a
	 * fresh request with a new callback.
	 */
	private IdRequest detailRequest = null;
	/**
	 * Non-null while the discussion panel exists; showPopup returns early when it is set, and
	 * onPanelHidden(false) clears it.
	 */
	private TaskChatDialog popupView = null;

	/**
	 * First filled by refreshFromCache from the cache, then replaced in bindCounts by a
	 * comment-free clone of the server data; the create buttons and canManageCustomer dereference
	 * it.
	 */
	private CustomerListContent.CustomerItemContent customerItem;

	public static final String ACTION_NOTIFY_CUSTOMER_DETAIL = "action.notify.ai.customerdetail";

	/**
	 * When set, the discussion panel opens by itself once, after the first successful detail load,
	 * and the flag is then cleared so later reloads do not reopen it.
	 */
	private boolean fromFeed = false;
	/**
	 * Set again on every pause; onActivityResult may then clear it when the open panel consumed a
	 * result, so the next onUserChanged skips the network reload.
	 */
	private boolean shouldRefresh = true;

	@Override
	public void onUserChanged(boolean restored) {
		// Cached data is bound first so the screen is filled before the network answer; a cache
		// miss finishes the activity there.
		refreshFromCache();
		if (shouldRefresh) {
			loadDetail();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Makes the next onUserChanged reload the detail unless a result handled by the panel
		// clears the flag first.
		shouldRefresh = true;
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_crm_customer_detail);
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		fromFeed = (getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false));

		// Only wires views here; data binding waits for onUserChanged.
		restoreConnection();
	}

	/**
	 * Looks up each view and attaches listeners that read detailContent, customerItem and
	 * customerId when clicked, not when attached, so they see later updates.
	 */
	private void restoreConnection() {
		rootLayout = (RelativeLayout)findViewById(R.id.customer_detail_root);
		contentLayout = (RelativeLayout)findViewById(R.id.customer_detail_content);
		infoRoot = (RelativeLayout)findViewById(R.id.customer_info_root);
		infoRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes null when the server detail has not arrived yet.
				CustomerListContent.CustomerItemContent customerItem = detailContent == null ? null : detailContent.getData();
				ActivityNavigator.startCrmCustomerInfo(CrmCustomerDetailActivity.this, customerId, customerItem);
			}
		});
		avatarView = (CircleAvatar)findViewById(R.id.customer_avatar);
		nameText = (TextView)findViewById(R.id.customer_name);
		companyText = (TextView)findViewById(R.id.customer_company);
		stateText = (TextView)findViewById(R.id.customer_state_text);
		recordText = (TextView)findViewById(R.id.customer_record_text);
		saleText = (TextView)findViewById(R.id.customer_sale_text);
		taskText = (TextView)findViewById(R.id.customer_task_text);
		ownerText = (TextView)findViewById(R.id.customer_owner_text);
		watcherText = (TextView)findViewById(R.id.customer_watcher_text);

		stateRoot = (RelativeLayout)findViewById(R.id.customer_state_root);
		recordRoot = (RelativeLayout)findViewById(R.id.customer_record_root);
		recordRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For customer id 42 this opens "workrecord/list/42/0/0".
				Router.getInstance().open("workrecord/list/" + customerId + "/0/0");
			}
		});
		taskRoot = (RelativeLayout)findViewById(R.id.customer_task_root);
		taskRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stay null before the detail arrives; Java string concatenation then writes
				// "null", e.g. "job/list/0/0/42/0/0/null/null".
				String taskCount = null;
				String taskCompleteCount = null;
				if (detailContent != null) {
					taskCount = detailContent.getData().getTask_count();
					taskCompleteCount = detailContent.getData().getComplete_count();
				}
				Router.getInstance().open("job/list/0/0/" + customerId + "/0/0" + "/" + taskCount + "/" + taskCompleteCount);
			}
		});

		saleRoot = (RelativeLayout)findViewById(R.id.customer_sale_root);
		saleRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Router.getInstance().open("opportunity/list/" + customerId + "/" + (0));
			}
		});
		ownerRoot = (RelativeLayout)findViewById(R.id.customer_owner_root);
		watcherRoot = (RelativeLayout)findViewById(R.id.customer_watcher_root);
		configAppText = (TextView)findViewById(R.id.customer_config_app_text);
		configAppRoot = (RelativeLayout)findViewById(R.id.customer_config_app_root);
		configAppRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to an empty list, so the config screen always receives a list;
				// canManageCustomer decides whether it may edit.
				if(detailContent != null && detailContent.getData() != null && detailContent.getData().getTable_apps() != null) {
					ActivityNavigator.startAddConfigApp(topActivity, detailContent.getData().getTable_apps(), customerId, false,
							canManageCustomer(), AddConfigAppActivity.TYPE_CUSTOMER);
				}else {
						ActivityNavigator.startAddConfigApp(topActivity, new ArrayList<ApplicationConfigContent.ApplicationConfigItem>(), customerId,
								false, canManageCustomer(), AddConfigAppActivity.TYPE_CUSTOMER );
				}
			}
		});

		phoneRoot = (LinearLayout)findViewById(R.id.customer_phone_root);
		emailRoot = (LinearLayout)findViewById(R.id.customer_email_root);

		createRecordButton = (LinearLayout)findViewById(R.id.customer_create_record_btn);
		createRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The access check handles the refusal itself; this handler just stops.
				if (!CommonUtils.checkProfessionalOrCrmAccess(CrmCustomerDetailActivity.this, ""))
					return;

				// Only managers get a record pre-linked to this customer; for others the id
				// segment is 0, e.g. "workrecord/create/0/0" instead of "workrecord/create/0/42".
				if (customerItem.isCustomerManager(currentUser.getId())) {
					Router.getInstance().open("workrecord/create/0/" + customerId);
				}
				else {
					Router.getInstance().open("workrecord/create/0/" + 0);
				}
			}
		});

		createTaskButton = (LinearLayout)findViewById(R.id.customer_create_task_btn);
		createTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.checkProfessionalAccess(CrmCustomerDetailActivity.this, ""))
					return;

				ActivityNavigator.startCreateTask(CrmCustomerDetailActivity.this, "", "", customerId, false);
			}
		});

		createSaleButton = (LinearLayout)findViewById(R.id.customer_create_sale_btn);
		createSaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtils.checkCrmAccess(CrmCustomerDetailActivity.this, ""))
					return;

				// Same rule as the record button: managers pass the customer id, others pass 0.
				if (customerItem.isCustomerManager(currentUser.getId())) {
					Router.getInstance().open("opportunity/create/" + customerId);
				}
				else {
					Router.getInstance().open("opportunity/create/" + 0);
				}
			}
		});

		discussButton = (LinearLayout)findViewById(R.id.customer_discuss_btn);
		discussButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup();
			}
		});

		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("客户");

		discussNum = (TextView)findViewById(R.id.customer_discuss_num);

		// detailContent is still null here, so this shows 0 until the detail loads.
		updateDiscussCount();
	}

	/**
	 * If a request object already exists it is cancelled and the same object is executed again;
	 * otherwise a new one is built with a callback that clears the field on completion.
	 */
	private void loadDetail() {
		if (detailRequest != null) {
			detailRequest.cancel();
		}
		else {
			detailRequest = new IdRequest(customerId);
			detailRequest.setListener(new RequestCallback() {
				@Override
				public void onStart() {

				}

				@Override
				public void onComplete(BaseContent content) {
					detailRequest = null;
					if (CommonUtils.checkResponseSuccess(content, CrmCustomerDetailActivity.this, false)) {
						detailContent = (CustomerDetailContent)content;
						// Runs before the panel update below, so customerItem and the counts
						// already hold the new data when the panel is refreshed.
						bindCounts();

						// An open panel gets the fresh data; otherwise, when opened from the feed,
						// the panel opens now that data is there.
						if (popupView != null) {
							popupView.updateContent(detailContent == null
									? null
									: detailContent.getData());
						}
						else if (fromFeed) {
							fromFeed = false;
							showPopup();
						}

						// The key is "customer_" plus the id, e.g. "customer_42".
						ChatDataManager.getInstance().removeReadMark("customer_" + customerId);
					}
				}
			});
		}

		detailRequest.execute2();
	}

	/**
	 * Only one panel can exist; it may open with null data before the detail loads and receives
	 * data later through updateContent.
	 */
	private void showPopup() {
		if (popupView != null) {
			return;
		}

		popupView = new TaskChatDialog(this, rootLayout, detailContent == null ? null : detailContent.getData(), new TaskChatDialog.PanelListener() {
			@Override
			public void onPanelShown(boolean shown) {
				if (shown) {
					// Shrinks the screen behind the panel to 95% over 300 ms while the panel is
					// shown.
					ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
				}
			}

			@Override
			public void onPanelHidden(boolean removed) {
				// removed false drops the panel reference and recounts comments that may have
				// changed inside it; removed true only animates the content back to full size.
				if (!removed) {
					popupView = null;
					updateDiscussCount();
				}
				else {
					ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(1).scaleY(1);
				}
			}
		});
		popupView.show2(true);
	}

	/**
	 * Caps the badge at 99: 150 comments show "99", and missing detail or comment list shows "0".
	 */
	private void updateDiscussCount() {
		int count;
		if (detailContent == null || detailContent.getData() == null || detailContent.getData().getComments() == null)
			count = 0;
		else
			count = Math.min(detailContent.getData().getComments().size(), 99);
		discussNum.setText("" + count);
	}

	/**
	 * Stores a clone of the server customer in the cache, then writes the record, task and sale
	 * counts, where an empty string is shown as "0".
	 */
	private void bindCounts() {
		if (detailContent != null){
			// Cloning lets the cached copy drop its comments while detailContent keeps its own
			// list for the discussion badge and panel.
			customerItem = ((CustomerListContent.CustomerItemContent)(detailContent.getData().clone()));
			customerItem.setComments(null);

			ChatDataManager.getInstance().updateCustomer(customerItem);
		}

		// An empty count string from the server is shown as "0" rather than blank.
		if (detailContent.getData().getWorkrecord_count().equals("")){
			recordText.setText("0");
		}else{
			recordText.setText(detailContent.getData().getWorkrecord_count());
		}

		if (detailContent.getData().getTask_count().equals("")){
			taskText.setText("0");
		}else{
			taskText.setText(detailContent.getData().getTask_count());
		}

		if (detailContent.getData().getSale_chance_count().equals("")){
			saleText.setText("0");
		}else{
			saleText.setText(detailContent.getData().getSale_chance_count());
		}

		if (detailContent != null && detailContent.getData() != null && detailContent.getData().getTable_apps() != null) {
			// Shows how many config apps are linked; 0 when the list is missing.
			configAppText.setText("" + detailContent.getData().getTable_apps().size());
		}else {
			configAppText.setText("0");
		}
		updateDiscussCount();
	}

	/**
	 * A cache miss is treated as no permission: the screen closes with a toast and nothing else is
	 * bound.
	 */
	private void refreshFromCache() {
		customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
		if (customerItem == null) {
			finish();
			CommonUtils.showToast("无权限查看此客户", 10);
			return;
		}

		ImageLoader.getInstance().displayImage(customerItem.getAvatar(), avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
		nameText.setText(customerItem.getName());
		String companyName = customerItem.getShowCompanyname();
		final String companyId = customerItem.getCustomer_com_id();
		// An empty company id leaves the company text unclickable; any other id routes to that
		// company's detail.
		if (!companyId.equals("")){
			companyText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Router.getInstance().open("crmcompany/detail/" + companyId);
				}

			});
		}else {
			companyText.setOnClickListener(null);
		}
		companyText.setText(companyName);

		ownerText.setText(CommonUtils.joinUserNamesFromIds(customerItem.getOwner_uids()));
		watcherText.setText(CommonUtils.joinUserNamesFromIds(customerItem.getFollower_uids()));
		stateText.setText(customerItem.getStatus_str());

		bindPhones();
		bindEmails();

		// Managers may edit owners, watchers and status; other users get only a watcher tap, and
		// only when they follow the customer, which offers unfollowing.
		if (canManageCustomer()) {
			watcherRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CrmCustomerDetailActivity.this, 1,
							customerId, customerItem.getFollower_uids());
				}
			});
			ownerRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CrmCustomerDetailActivity.this, 0,
							customerId, customerItem.getOwner_uids());
				}
			});
			stateRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStatusDialog();
				}
			});
		}
		else {
			if (isFollower()) {
				watcherRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showUnfollowDialog();
					}
				});
			}
			else {
				watcherRoot.setOnClickListener(null);
			}
			ownerRoot.setOnClickListener(null);
			stateRoot.setOnClickListener(null);
		}

		updateDiscussCount();
	}

	private void showUnfollowDialog() {
		// A one-entry menu; its item text is also what the click handler compares against.
		final String[] items = new String[] { "取消关注" }  ;

		android.app.AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		List<String> itemsList = new ArrayList<String>();
		for (String item : items) {
			itemsList.add(item);
		}
		final CharSequence[] chars = itemsList.toArray(new CharSequence[itemsList.size()]);

		builder.setItems(chars, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				CharSequence item = chars[which];
				if (item.equals("取消关注")) {
					// Asks for confirmation naming the customer before the unfollow task starts.
					DialogUtils2.createTitledDialog(CrmCustomerDetailActivity.this, "是否确认不再关注" + customerItem.getName() + "？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The unfollow call runs on BaseRequest.executor.
									new UnfollowTask(customerId).executeOnExecutor(BaseRequest.executor);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.show();
				}
			}
		});

		android.app.AlertDialog optionDialog = builder.create();
		optionDialog.show();
	}

	/**
	 * Posts the unfollow: onPreExecute shows a non-cancelable progress dialog, doInBackground
	 * calls the server, and onPostExecute on the UI thread updates local state. Its own customerId
	 * field, set by the constructor, is the one these methods read.
	 */
	public class UnfollowTask extends AsyncTask<Void, Void, Void> {
		public UnfollowTask(String id) {
			customerId = id;
		}

		private ProgressDialog progressDialog;
		private BaseContent result;
		private String customerId;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread; the response is kept in result for onPostExecute.
			result = ServerApi.cancelCustomerFollow(currentUser.getId(), currentUser.getToken(), customerId);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = DialogUtils.createTitledDialog(CrmCustomerDetailActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);

			progressDialog.cancel();
			// On failure only a toast is shown and local data is left unchanged.
			if (!CommonUtils.checkResponseSuccess(result, CrmCustomerDetailActivity.this, false)) {
				CommonUtils.showToast("操作失败", 10);
			}
			else {
				// Removes the current user from the in-memory follower list; users who cannot
				// manage the customer also lose it from the cache, so the refresh below can close
				// the screen.
				customerItem.getFollower_uids().remove(currentUser.getId());
				if (!canManageCustomer()) {
					ChatDataManager.getInstance().removeCustomer(customerId);
				}
				refreshFromCache();

				CommonUtils.showToast("修改成功", 10);
			}
		}
	}

	/**
	 * && binds tighter than ||: true for a customer manager, or for a CRM admin when the customer
	 * has no owners. An admin viewing a customer with one owner who is someone else gets false.
	 */
	private boolean canManageCustomer() {
		return customerItem.isCustomerManager(currentUser.getId()) ||
				(customerItem.getOwner_uids() == null || customerItem.getOwner_uids().isEmpty()) &&
						ChatDataManager.getInstance().isCrmAdmin(currentUser.getId());
	}

	/**
	 * Linear scan of the follower ids; false for a null or empty list.
	 */
	private boolean isFollower() {
		if (customerItem.getFollower_uids() != null && !customerItem.getFollower_uids().isEmpty()) {
			for (String userId : customerItem.getFollower_uids()) {
				if (userId.equals(currentUser.getId())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Loads the cached status list and appends a cancel entry; picking cancel or the current
	 * status does nothing, any other status opens the remark dialog. A failed load shows nothing.
	 */
	private void showStatusDialog() {
		ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_CUSTOMER_STATUS, new ConfigLoadTask.ResultCallback() {
			@Override
			public void onResult(boolean success, Object result) {
				if (success) {
					final android.app.AlertDialog.Builder builder = DialogUtils2.createTitledDialog(CrmCustomerDetailActivity.this, "");
					List<String> itemsList = new ArrayList<>();
					// A null result still yields a menu holding only the cancel entry.
					ArrayList<String> items = (ArrayList<String>)result;
					if (items != null) {
						for (String item : items) {
							itemsList.add(item);
						}
					}
					itemsList.add("取消");
					final CharSequence[] chars = itemsList.toArray(new CharSequence[itemsList.size()]);

					builder.setItems(chars, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							CharSequence item = chars[which];
							if (!item.equals("取消")) {
								String statusStr = item.toString();
								if (!customerItem.getStatus_str().equals(statusStr)) {
									showStatusRemarkDialog(statusStr);
								}
							}
						}
					});

					android.app.AlertDialog optionDialog = builder.create();
					optionDialog.show();
				}
			}
		});
	}

	/**
	 * The remark is trimmed and may be empty; cancel only hides the keyboard.
	 */
	private void showStatusRemarkDialog(final String status) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "客户状态变更");
		View entryView = DialogUtils2.createTextEntryView(CrmCustomerDetailActivity.this);
		builder.setView(entryView);

		final EditText editText = (EditText)entryView.findViewById(R.id.dialog_edit);
		editText.setHint("备忘(可选)");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String remark = editText.getText().toString().trim();
				changeStatus(status, remark);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				CommonUtils.hideKeyboard(CrmCustomerDetailActivity.this, editText);
			}
		});

		builder.show();
	}

	/**
	 * Sends the new status and remark; on success updates the shown item, the label and the cached
	 * entry with the current minute as change time, then saves the cached list.
	 */
	private void changeStatus(final String status, String remark) {
		UmengEvents.recordEvent(this, "CHANGE_CUSTOMER_STATUS");
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair(CustomerSaveRequest.statusStrKey, status));
		params.add(new BasicNameValuePair(CustomerSaveRequest.statusRemarkKey, remark));

		CustomerSaveRequest saveRequest = new CustomerSaveRequest(customerId, params);
		saveRequest.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				showSubmitProgress();
			}

			@Override
			public void onComplete(BaseContent content) {
				dismissProgress();
				if (CommonUtils.checkResponseSuccess(content, CrmCustomerDetailActivity.this, false)) {
					customerItem.setStatus_str(status);
					stateText.setText(customerItem.getStatus_str());
					// Looked up again so the cached entry is updated and saved even when it is a
					// different object from customerItem.
					CustomerListContent.CustomerItemContent updateCustomerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
					if (updateCustomerItem != null){
						updateCustomerItem.setStatus_str(status);
						updateCustomerItem.setStatus_change_time(CommonUtils.getCurrentMinuteString());
						ChatDataManager.getInstance().saveCustomerList();
					}
					CommonUtils.showToast("修改成功", 10);
				}
				else {
					CommonUtils.showToast("修改失败", 10);
				}
			}
		});
		saveRequest.execute2();
	}

	/**
	 * Hides the container when there are no phones; otherwise clears it and rebuilds one row per
	 * number, so repeated refreshes do not duplicate rows.
	 */
	private void bindPhones() {
		if (customerItem.getPhones() == null || customerItem.getPhones().isEmpty()) {
			phoneRoot.setVisibility(View.GONE);
			return;
		}

		phoneRoot.setVisibility(View.VISIBLE);

		phoneRoot.removeAllViews();
		for (final String phone : customerItem.getPhones()) {
			View phoneView = getLayoutInflater()
					.inflate(R.layout.listarray_crm_customer_detail_contact_item, null);
			((ImageView)phoneView.findViewById(R.id.right_arrow_icon)).setVisibility(View.VISIBLE);
			((LinearLayout)phoneView.findViewById(R.id.contact_root)).setVisibility(View.GONE);

			phoneRoot.addView(phoneView);
			TextView phoneText = (TextView)phoneView.findViewById(R.id.contact_text);
			phoneText.setText(phone);
			// Tapping the number opens the menu of call, SMS and copy; the two buttons call or
			// text directly.
			phoneText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoneActions(phone);
				}
			});

			((LinearLayout)phoneView.findViewById(R.id.contact_btn_1)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callPhone(phone);
				}
			});
			((LinearLayout)phoneView.findViewById(R.id.contact_btn_2)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendSms(phone);
				}
			});

			((ImageView)phoneView.findViewById(R.id.contact_icon_1)).setImageResource(R.drawable.ic_phone);
			((ImageView)phoneView.findViewById(R.id.contact_icon_2)).setImageResource(R.drawable.ic_message);
		}
	}

	/**
	 * The call option starts only when checkCallPermission passes; the cancel entry matches no
	 * branch and just closes the menu.
	 */
	private void showPhoneActions(final String phone) {
		final String[] items = new String[] { "拨打电话", "发送短信", "复制", "取消" }  ;

		android.app.AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		List<String> itemsList = new ArrayList<String>();
		for (String item : items) {
			itemsList.add(item);
		}
		final CharSequence[] chars = itemsList.toArray(new CharSequence[itemsList.size()]);

		builder.setItems(chars, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				CharSequence item = chars[which];
				if (item.equals("拨打电话")) {
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + phone));
					if (CommonUtils.checkCallPermission(CrmCustomerDetailActivity.this))
						startActivity(phoneIntent);
				}
				else if (item.equals("发送短信")) {
					Uri uri = Uri.parse("smsto:" + phone);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					// Opens the messaging app for this number with an empty prefilled body.
					it.putExtra("sms_body", "");
					startActivity(it);
				}
				else if(item.equals("复制")){
					CommonUtils.copyToClipboard(topActivity,phone,"号码复制成功");
				}
			}
		});

		android.app.AlertDialog optionDialog = builder.create();
		optionDialog.show();
	}

	/**
	 * Like bindPhones, but each row shows only the second button, and both it and the address text
	 * open the email sender.
	 */
	private void bindEmails() {
		if (customerItem.getEmails() == null || customerItem.getEmails().isEmpty()) {
			emailRoot.setVisibility(View.GONE);
			return;
		}

		emailRoot.setVisibility(View.VISIBLE);

		emailRoot.removeAllViews();
		for (final String email : customerItem.getEmails()) {
			View emailView = getLayoutInflater()
					.inflate(R.layout.listarray_crm_customer_detail_contact_item, null);
			emailRoot.addView(emailView);
			((ImageView)emailView.findViewById(R.id.right_arrow_icon)).setVisibility(View.GONE);
			((LinearLayout)emailView.findViewById(R.id.contact_root)).setVisibility(View.VISIBLE);
			((ImageView)emailView.findViewById(R.id.right_arrow_icon)).setVisibility(View.GONE);

			TextView emailText = (TextView)emailView.findViewById(R.id.contact_text);
			emailText.setText(email);
			emailText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLabel(email);
				}
			});

			((LinearLayout)emailView.findViewById(R.id.contact_btn_1)).setVisibility(View.GONE);
			((ImageView)emailView.findViewById(R.id.contact_divider)).setVisibility(View.GONE);

			((LinearLayout)emailView.findViewById(R.id.contact_btn_2)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLabel(email);
				}
			});

			((ImageView)emailView.findViewById(R.id.contact_icon_2)).setImageResource(R.drawable.ic_email);
		}
	}

	/**
	 * Starts the call directly, without the permission check used by the phone menu.
	 */
	private void callPhone(final String phone) {
		CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
		Intent phoneIntent = new Intent("android.intent.action.CALL",
				Uri.parse("tel:" + phone));
		startActivity(phoneIntent);
	}

	private void sendSms(final String phone) {
		Uri uri = Uri.parse("smsto:" + phone);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", "");
		startActivity(it);
	}

	/**
	 * Opens the email sender for this address with the customer's name.
	 */
	public void setLabel(final String emailAddress) {
		new EmailSender(this, customerItem.getName(), emailAddress).send();
	}

	/**
	 * Handles only chat events for this customer of type customer_notice carrying a comment,
	 * picture or voice message. An open panel receives the event and its answer is returned;
	 * otherwise the comment is appended to the detail data and the badge updated. Everything else
	 * returns false.
	 */
	@Override
	public boolean onCustomEvent(Object eventObject) {
		if (eventObject instanceof GroupChatContent) {
			GroupChatContent chatContent = (GroupChatContent)eventObject;
			// The identify id is reduced to a plain id before comparing with customerId.
			if (chatContent != null && customerId.equals(CommonUtils.extractIdFromKey(chatContent.getParams().getIdentify_id()))) {
				if (chatContent.getType().equals("customer_notice") &&
						(chatContent.getParams().getMsg_type().equals("customer_comment") ||
								chatContent.getParams().getMsg_type().equals("pic") ||
								chatContent.getParams().getMsg_type().equals("voice"))) {
					// A deep copy is changed below, so the original event object is left
					// untouched.
					GroupChatContent newChat = (GroupChatContent)chatContent.deepClone();
					if (popupView != null) {
						return popupView.matchesIdentity(newChat);
					}
					else if (detailContent != null && detailContent.getData() != null) {
						ArrayList<CustomerCommentsItemContent> comments = detailContent.getData().getComments();
						// Creates the list on first use so the first incoming comment is not
						// dropped.
						if (comments == null) {
							comments = new ArrayList<>();
							detailContent.getData().setComments(comments);
						}
						// A non-empty msg_data replaces the content before the event becomes a
						// comment.
						if (!newChat.getParams().getMsg_data().equals("")){
							newChat.setContent(newChat.getParams().getMsg_data());
						}
						comments.add(TaskChatDialog.toComment(newChat));
						updateDiscussCount();
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// result of the config app screen
		if (resultCode == 69 && requestCode == 92) {
			// An existing list is cleared and replaced by the returned one, and the count label
			// follows its size.
			ArrayList<ApplicationConfigContent.ApplicationConfigItem> configDataList = (ArrayList<ApplicationConfigContent.ApplicationConfigItem>)data.getSerializableExtra("PROJECT_CONFIG_RESULT_TO_DETAIL");
			if (detailContent != null && configDataList != null) {
				if (detailContent.getData().getTable_apps() != null) {
					detailContent.getData().getTable_apps().clear();
				}
				detailContent.getData().setTable_apps(configDataList);
				configAppText.setText(""+ detailContent.getData().getTable_apps().size());
			}
		}
		else if (popupView != null) {
			// The panel reports whether it handled the result; when it did, the next onUserChanged
			// skips the network reload.
			shouldRefresh = !popupView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open panel first and is consumed, so a second back press leaves the
		// screen.
		if (popupView != null && keyCode == KeyEvent.KEYCODE_BACK) {
			popupView.hide(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
