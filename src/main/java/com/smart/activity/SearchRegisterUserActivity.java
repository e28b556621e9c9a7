package com.smart.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.smart.base.AddMemberTask;
import com.smart.base.CommonUtils;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.SeachUserContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds registered users by name, phone or e-mail, and adds the one tapped to the department
 * given (INTENT_GROUP_ID_KEY).
 */
public class SearchRegisterUserActivity extends GroupsBaseActivity {

	protected String groupId = "";
	protected EditText searchEdit;
	private TextView emptyHint;
	private ListView resultList;
	private final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
	private SearchTask searchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		String group = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupId = group == null ? "" : group;

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("搜索用户");

		emptyHint = (TextView) findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.GONE);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					search(searchEdit.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchEdit.getText().toString().trim());
			}
		});
		resultList = (ListView) findViewById(R.id.search_result_list);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addUser(users.get(position));
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.activity_search_register_user;
	}

	protected void search(String keyword) {
		if (keyword.equals("")) {
			CommonUtils.showToast("请输入搜索内容", 10);
			return;
		}
		CommonUtils.hideKeyboard(this, searchEdit);
		if (searchTask == null) {
			searchTask = new SearchTask(keyword);
			searchTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	private void addUser(GroupUser user) {
		AddMemberTask task = new AddMemberTask(this, groupId, user, new AddMemberTask.AddMemberListener() {
			@Override
			public void onSuccess(Object result) {
				CommonUtils.showToast("添加成功", 10);
				finish();
			}

			@Override
			public void onFailure(Object failureItem) {
				CommonUtils.showToast("添加失败", 10);
			}
		});
		task.addMember(user.getUser_id(), user.getNickname(), groupId);
		task.submit();
	}

	private void showUsers(ArrayList<GroupUser> found) {
		users.clear();
		if (found != null) {
			users.addAll(found);
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (GroupUser user : users) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", user.getNickname());
			row.put("contact", user.getPhoneno() != null && !user.getPhoneno().equals("") ? user.getPhoneno() : user.getEmail());
			rows.add(row);
		}
		resultList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"name", "contact"}, new int[] {android.R.id.text1, android.R.id.text2}));
		emptyHint.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class SearchTask extends AsyncTask<Void, Void, SeachUserContent> {
		private final String keyword;

		SearchTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected SeachUserContent doInBackground(Void... params) {
			return ServerApi.searchRegisteredUsers(currentUser.getId(), currentUser.getToken(), keyword, 1);
		}

		@Override
		protected void onPostExecute(SeachUserContent result) {
			searchTask = null;
			if (CommonUtils.checkResponseSuccess(result, SearchRegisterUserActivity.this, false)
					&& result.getData() != null) {
				showUsers(result.getData().getItems());
			} else {
				showUsers(null);
			}
		}
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}
}
