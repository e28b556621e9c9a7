/*
 * Lets the user search organizations by name or ID, page through the results, and apply to join
 * one. Submitting a keyword clears the shared organizations list and calls searchPage, which
 * derives the next page number from the list size and starts a SearchTask that appends results and
 * updates the load-more footer. A row's join button opens a message dialog whose confirm button
 * starts a JoinTask. When the application succeeds, the organization is marked as applied,
 * returned as the activity result with RESULT_OK, and the activity finishes.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.SearchOrganizationContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

/**
 * 查找组织机构，若组织存在直接申请加入
 */
public class SearchOrganizationActivity extends GroupsBaseActivity {

	private ListView listView;
	/**
	 * Shared by the adapter and searchPage; its size decides which page is requested next, so it
	 * must only grow by whole pages between clears.
	 */
	private ArrayList<OrganizationInfoContent> organizations = new ArrayList<OrganizationInfoContent>();
	private OrganizationAdapter adapter = null;
	/**
	 * Set by searchPage and nulled in onPostExecute. A cancelled task never reaches onPostExecute,
	 * so it stays non-null, which is how onResume detects an interrupted search.
	 */
	private SearchTask searchTask = null;

	private LinearLayout clearButton;
	private EditText searchEdit;
	private LoadingView loadingView;
	private TextView emptyHint;
	private LoadMoreFooter loadMoreHelper;

	/**
	 * Last non-empty trimmed query that was submitted; load-more reuses it even if the edit text
	 * has changed since.
	 */
	private String keyword = "";

	/*******************************************************************************************/

	public class JoinTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private OrganizationInfoContent organization;
		private String reason;
		private BaseContent result;

		JoinTask(final OrganizationInfoContent organization, final String reason) {
			this.organization = organization;
			this.reason = reason;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.userApply(currentUser.getId(), currentUser.getToken(), organization.getId(), reason);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			boolean apply_success = CommonUtils.checkResponseSuccess(this.result, SearchOrganizationActivity.this,
					false);

			if (apply_success) {
				// Marks the application as pending before handing the object back, so anything
				// reading it sees the "1" state the adapter shows as awaiting review.
				organization.setIs_apply("1");

				Intent data = new Intent();
				data.putExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY", (Parcelable) organization);
				// The result is set before finish so the caller receives it; otherwise the
				// RESULT_CANCELED set in onCreate would be returned.
				SearchOrganizationActivity.this.setResult(Activity.RESULT_OK, data);
				SearchOrganizationActivity.this.finish();

				CommonUtils.showToast("已发出申请，请耐心等待", 10);
			} else {
				CommonUtils.showToast("申请失败，请重试", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(SearchOrganizationActivity.this, "提交中...");
			// Not cancelable, so the user cannot leave the dialog while the request is in flight.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Fetches one 1-based page of matches for a keyword and merges it into the shared list on the
	 * UI thread.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {
		private SearchOrganizationContent result;
		private String keyword;
		private int page;

		SearchTask(final String keyword, final int page) {
			this.keyword = keyword;
			this.page = page;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			result = ServerApi.searchCompanies(currentUser.getId(), currentUser.getToken(), keyword, page);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			// Clearing the reference marks the search as finished, so onResume will not restart
			// it.
			searchTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);

			boolean success = CommonUtils.checkResponseSuccess(this.result, SearchOrganizationActivity.this, true);

			if (success && this.result.getData() != null && this.result.getData().getItems() != null) {

				// A page holds at most 20 items, and a short page is treated as the last one. For
				// example, 45 matches arrive as 20, 20 and 5; only after the 5-item page is the
				// footer hidden.
				if (this.result.getData().getItems().size() < 20) {
					loadMoreHelper.hideFooter();
					if (this.result.getData().getItems().size() == 0) {
						if (page == 1) {
							CommonUtils.showToast("没有符合的组织", 10);
						} else {
							CommonUtils.showToast("没有更多结果了", 10);
						}
					}
				} else {
					loadMoreHelper.showClickToLoad();
				}

				// Appends rather than replaces; a new search has already cleared the list before
				// requesting page 1.
				organizations.addAll(this.result.getData().getItems());
				adapter.notifyDataSetChanged();

			} else {
				// On failure, a first page leaves no footer, while a later page restores
				// click-to-load so the user can retry.
				if (page == 1) {
					loadMoreHelper.hideFooter();
				} else {
					loadMoreHelper.showClickToLoad();
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The first page swaps the whole list for a loading view; later pages only show a
			// spinner in the footer.
			if (page == 1) {
				loadingView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			} else {
				loadMoreHelper.showLoading();
			}
		}
	}

/*********************************************************************************************/

	@Override
	public void onUserChanged(boolean isNewUser) {

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_search_company);

		restoreConnection();
		// Defaults the result to cancelled, so leaving without a successful application reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Any running search is cancelled first, so only one task writes to the list at a time.
	 */
	private void searchPage() {

		if (searchTask != null) {
			searchTask.cancel(true);
		}


		// Page is derived from loaded items: an empty list gives 1, and 40 items gives 40/20+1 =
		// 3.
		int page = organizations.size() / 20 + 1;
		searchTask = new SearchTask(keyword, page);
		searchTask.executeOnExecutor(BaseRequest.executor);
	}

	/**
	 * Binds all views and listeners; it must run after setContentView. The listeners reference
	 * fields assigned further down, which is fine because they only fire later.
	 */
	public void restoreConnection() {

		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchOrganizationActivity.this.finish();
			}
		});

		((LinearLayout) findViewById(R.id.groups_titlebar_right_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String key = searchEdit.getText().toString().trim();
				// Blank or whitespace-only input only shows a hint; otherwise the list is cleared,
				// so searchPage computes page 1.
				if (key.equals("")) {
					CommonUtils.showToast("请输入组织名称或ID", 10);
				} else {
					keyword = key;
					CommonUtils.hideKeyboard(SearchOrganizationActivity.this, searchEdit);
					organizations.clear();
					searchPage();
				}
			}
		});

		clearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips setText on an already empty field, avoiding a needless TextWatcher round.
				if (searchEdit.getText().toString().equals("")) {
					return;
				}
				searchEdit.setText("");
			}
		});

		searchEdit = (EditText) findViewById(R.id.title_bar_search_edit);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					final String key = searchEdit.getText().toString().trim();
					if (key.equals("")) {
						CommonUtils.showToast("请输入组织名称或ID", 10);
					} else {
						keyword = key;
						CommonUtils.hideKeyboard(SearchOrganizationActivity.this, searchEdit);
						organizations.clear();
						searchPage();
					}
					// The search action is consumed even when the input is blank, so the
					// keyboard's default handling does not run.
					return true;
				}
				return false;
			}
		});
		searchEdit.setHint("组织名称或ID");


		searchEdit.requestFocus();

		searchEdit.addTextChangedListener(new TextWatcher() {
			// Holds the text reported by onTextChanged; afterTextChanged uses it to show the clear
			// button only when the field is non-empty.
			private CharSequence lastText = "";

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastText = s;
			}

			public void afterTextChanged(Editable s) {
				if (lastText.toString().equals("")) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

		});

		listView = (ListView) findViewById(R.id.search_list);
		loadMoreHelper = new LoadMoreFooter(this, listView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer click requests the next page for the current keyword.
				searchPage();
			}
		});

		adapter = new OrganizationAdapter();
		listView.setAdapter(adapter);

		emptyHint = (TextView) findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.INVISIBLE);

		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (searchTask != null) {
			// Stops network work while paused; onResume relies on the cancelled state to resume
			// it.
			searchTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restart a search that was stopped by onPause.
		if (searchTask != null && searchTask.isCancelled()) {
			// The cancelled page never added items, so the recomputed page number is the same page
			// that was interrupted.
			searchPage();
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public class ViewHolder{
		ImageView avatar;
		Button joinButton;
		TextView nameText;
		RelativeLayout root;
		TextView infoText;
		TextView applyStateText;
	}

	public class OrganizationAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return organizations == null ? 0 : organizations.size();
		}

		@Override
		public Object getItem(int position) {
			return organizations == null ? null : organizations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified only by position.
			return 0;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches views only when no recycled row is supplied.
			if (convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_organization_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.company_avatar);
				holder.joinButton = (Button) convertView.findViewById(R.id.company_join_btn);
				holder.nameText = (TextView) convertView.findViewById(R.id.company_name);
				holder.root = (RelativeLayout)convertView.findViewById(R.id.company_root);
				holder.infoText = (TextView)convertView.findViewById(R.id.company_info);
				holder.applyStateText = (TextView)convertView.findViewById(R.id.company_apply_state);
				holder.applyStateText = (TextView)convertView.findViewById(R.id.company_apply_state);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder)convertView.getTag();
			}

			
			final OrganizationInfoContent info = (OrganizationInfoContent) this.getItem(position);
			
			ImageLoader.getInstance().displayImage(info.getCompany_logo(), holder.avatar,
					DefaultBitmaps.getCompanyIcon(), resourceHolder);

			holder.nameText.setText(info.getCompany_name());
			// The listener is set on every bind because recycled rows are reused for other
			// organizations.
			holder.joinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showApplyDialog(info);
				}
			});
			
			StringBuilder mark = new StringBuilder();
			// An empty creator nickname leaves the info line blank.
			if (!info.getCreator_nickname().equals("")){
				mark.append("创建人:" + info.getCreator_nickname() + " ");
			}
			holder.infoText.setText(mark.toString());
			
			// 如果 is_apply == 1 ，不可以再重新申请 is_member = 0, is_apply = 4, 申请被拒绝

			if (info.getIs_member().equals("1")) {	// 已是组织成员
				holder.applyStateText.setVisibility(View.VISIBLE);
				holder.applyStateText.setText("已是组织成员");
				holder.joinButton.setVisibility(View.GONE);
			} 
			else if (info.getIs_apply().equals("0")) {		// 还没有提交申请
				holder.applyStateText.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.VISIBLE);
			}
			else if (info.getIs_apply().equals("1")) {	// 已提交申请, 等待批准
				holder.applyStateText.setText("等待审核");
				holder.applyStateText.setVisibility(View.VISIBLE);
				holder.joinButton.setVisibility(View.GONE);
			} 
			else if (info.getIs_apply().equals("4")) {		// 申请被拒绝
				holder.applyStateText.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.VISIBLE);
			}
			
	
			
			return convertView;
		}	
	}

	/**
	 * 输入申请附言的dialog
	 * 
	 * @param organization 要申请加入的组织
	 */
	private void showApplyDialog(final OrganizationInfoContent organization) {
		// Asks for an application message prefilled from the current user's nickname. A blank
		// reply reopens the dialog; a non-blank one starts a JoinTask.
		final AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SearchOrganizationActivity.this, "附言");

		final View view = DialogUtils2.createTextEntryView(this);
		builder.setView(view);

		final EditText reasonEdit = (EditText) view.findViewById(R.id.dialog_edit);
		reasonEdit.setText("我是" + currentUser.getNickname());
		// Places the cursor after the prefilled text so the user can continue typing.
		reasonEdit.setSelection(reasonEdit.getText().toString().length());

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final String reason = reasonEdit.getText().toString().trim();
				if ("".equals(reason)) {
					CommonUtils.showToast("请输入附言", 10);
					// The button press dismisses this dialog, so a fresh dialog is built and shown
					// to ask again.
					showApplyDialog(organization);
				} else {
					new JoinTask(organization, reason).executeOnExecutor(BaseRequest.executor);
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.hideKeyboard(SearchOrganizationActivity.this, reasonEdit);
			}
		});

		builder.show();
		// The keyboard is shown after a delay, once the dialog's edit field can take focus.
		CommonUtils.showKeyboardDelayed(this, reasonEdit);
	}

}
