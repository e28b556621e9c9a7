/*
 * Shows the agent details passed in through the intent and lets the user bind the company to that
 * agent. Confirm starts SetAgentTask, one at a time, which sends the user id, token, company id
 * and agent code. A "TRUE" reply sets result code 9, stores the agent on the company info,
 * refreshes the saved user and hides the confirm button and hint. If the company already has an
 * agent with a non-empty code, the button and hint are hidden from the start.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.AgentInfoContent;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class SettingAgentInfoActivity extends GroupsBaseActivity {

	private AgentInfoContent.AgentInfo agentInfo;

	private LinearLayout titlebarLeftBtn, confirmBtn, hintView;
	private TextView titleText, agentNameText, agentContacterText, agentTelephoneText, agentEmailText;

	private SetAgentTask setAgentTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting_agent_info);

		// Read before restoreConnection, which dereferences it to fill the text views, so the
		// extra must be present.
		agentInfo = (AgentInfoContent.AgentInfo)getIntent().getSerializableExtra("INTENT_AGENT_INFO_KEY");

		restoreConnection();
	}

	@Override
	public void onUserChanged(boolean isLogin) {

	}

	private void restoreConnection() {
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置代理商");

		confirmBtn = (LinearLayout) findViewById(R.id.setting_agent_confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while a request runs does nothing, because the field stays set
				// until the result is handled.
				if (setAgentTask == null) {
					setAgentTask = new SetAgentTask();
					setAgentTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
				}
			}
		});

		hintView = (LinearLayout) findViewById(R.id.agent_info_hint);
		if (currentUser.getCom_info().getAgent() != null &&
			!currentUser.getCom_info().getAgent().getCode().equals("")) {
			hideAgentHint();
		}

		agentNameText = (TextView) findViewById(R.id.agent_name);
		agentNameText.setText(agentInfo.getTitle());

		agentContacterText = (TextView) findViewById(R.id.agent_contacter);
		agentContacterText.setText(agentInfo.getContact_name());

		agentTelephoneText = (TextView) findViewById(R.id.agent_telephone);
		agentTelephoneText.setText(agentInfo.getPhoneno());

		agentEmailText = (TextView) findViewById(R.id.agent_email);
		agentEmailText.setText(agentInfo.getEmail());
	}

	private void hideAgentHint() {
		// INVISIBLE keeps the views' layout space, so the rest of the screen does not shift.
		confirmBtn.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
	}

	public class SetAgentTask extends AsyncTask<Void, Void, Void> {

		private BaseContent result;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(SettingAgentInfoActivity.this, "请稍候...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return requestSetAgent(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleSetAgentResult(result);
		}

		protected Void requestSetAgent(Void... params) {

			result = ServerApi.bindAgentCode(currentUser.getId(),
					currentUser.getToken(), currentUser.getCom_info().getId(),
					agentInfo.getCode());

			return null;
		}

		/**
		 * The progress dialog is cancelled and the task field cleared before the reply is checked.
		 * Only "TRUE" and "FALSE" produce a toast, and any other result string shows nothing.
		 */
		protected void handleSetAgentResult(Void unused) {
			super.onPostExecute(unused);
			progressDialog.cancel();

			setAgentTask = null;
			if (CommonUtils.checkResponseSuccess(result, null, false)) {
				if (result.getResult().equals("TRUE")) {
					CommonUtils.showToast("设置代理商成功",
							10);
					// Result code 9 is the value the search screen checks, together with request
					// code 27, to close itself after a successful bind.
					setResult(9);
					currentUser.getCom_info().setAgent(agentInfo);
					UserSession.refreshSavedUser(SettingAgentInfoActivity.this);
					hideAgentHint();
				} else if (result.getResult().equals("FALSE")) {
					CommonUtils.showToast("设置代理商失败",
							10);
				}
			}
		}
	}
}
