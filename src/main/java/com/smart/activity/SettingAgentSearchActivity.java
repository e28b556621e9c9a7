/*
 * Asks for an agent code, looks it up on the server through SearchAgentTask, and opens the agent
 * info screen when a match comes back. If the call fails or returns no data, it shows a not-found
 * dialog instead. The screen closes itself when the info screen reports a successful bind.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.AgentInfoContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class SettingAgentSearchActivity extends GroupsBaseActivity {

	private TextView titleText;
	private LinearLayout titlebarLeftBtn, nextBtn;
	private EditText agentNameEdit;

	private SearchAgentTask searchTask;
	private String agentCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_agent);

		restoreConnection();
	}

	@Override
	public void onUserChanged(boolean isLogin) {

	}

	private void restoreConnection() {
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置代理商");

		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		agentNameEdit = (EditText) findViewById(R.id.agent_name_edit);

		nextBtn = (LinearLayout) findViewById(R.id.setting_agent_next_btn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an exactly empty string is rejected. The code is stored untrimmed, so
				// surrounding spaces are sent to the server.
				if (agentNameEdit.getText().toString().equals("")) {
					CommonUtils.showToast("代理商代码不可为空",
							10);
				} else {
					// Stored in a field because the background task reads it when it builds the
					// request.
					agentCode = agentNameEdit.getText().toString();
					CommonUtils.hideKeyboard(SettingAgentSearchActivity.this, agentNameEdit);

					if (searchTask == null) {
						searchTask = new SearchAgentTask();
						searchTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
					}
				}
			}
		});
	}

	private void showNotFoundDialog() {
		// A null title leaves only the message. The button does nothing beyond the builder's
		// default dismissal.
		AlertDialog.Builder ad = DialogUtils2.createTitledDialog(this, null);
		ad.setMessage("找不到该代理商，请联系你的代理商确定其准确代码");
		ad.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		ad.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 27 with result 9 means the info screen bound the agent, so this search screen is
		// no longer needed.
		if (requestCode == 27
			&& resultCode == 9) {
			finish();
		}
	}

	public class SearchAgentTask extends AsyncTask<Void, Void, Void> {
		private AgentInfoContent result;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(SettingAgentSearchActivity.this, "请稍候...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return requestAgentSearch(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleSearchResult(result);
		}

		protected Void requestAgentSearch(Void... params) {

			result = ServerApi
					.getAgentInfo(currentUser.getId(), currentUser.getToken(),
							currentUser.getCom_info().getId(), agentCode);

			return null;
		}

		protected void handleSearchResult(Void unused) {
			// The progress dialog is cancelled and searchTask cleared before the branch, so
			// another search can start either way.
			super.onPostExecute(unused);
			progressDialog.cancel();

			searchTask = null;

			// Both a failed response and a successful one with null data lead to the not-found
			// dialog. The null context and false are passed through to checkResponseSuccess as
			// they stand.
			if (CommonUtils.checkResponseSuccess(result, null, false)
					&& result.getData() != null) {
				ActivityNavigator.startSettingAgentInfo(SettingAgentSearchActivity.this, result.getData());
			} else {

				showNotFoundDialog();
			}

		}
	}

}
