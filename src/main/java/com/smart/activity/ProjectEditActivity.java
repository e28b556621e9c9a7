/*
 * Lets the user edit a project's description and submit it to the server. onCreate reads the
 * project id and current description from the intent, builds the title bar and a length-limiting
 * text field through restoreConnection, and defaults the result to cancelled. Confirming runs
 * UpdateProjectTask on the shared request executor. That task shows a non-cancelable progress
 * dialog, calls the server, and on success sets the new text on the matching project from
 * ChatDataManager before closing the activity.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.content.BaseContent;
import com.smart.content.ProjectListContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

public class ProjectEditActivity extends GroupsBaseActivity {
	private LinearLayout titlebarLeftBtn;
	private TextView titlebarLeftText;
	private LinearLayout titlebarRightBtn;
	private TextView titlebarRightText;
	private EditText descEdit;
	private String projectId;
	private String projectDesc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		projectDesc = getIntent().getStringExtra("INTENT_PROJECT_DESC_KEY");
		// A missing description becomes empty, so setText and setSelection(projectDesc.length())
		// in restoreConnection never see null.
		if(projectDesc==null){
			projectDesc="";
		}
		setContentView(R.layout.activity_project_edit);
		// restoreConnection looks up views, so it must run after setContentView.
		restoreConnection();
		// The result stays cancelled unless a successful update also finds the project locally.
		setResult(RESULT_CANCELED);
	}
	
	public void restoreConnection() {
		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is what gets sent, so leading and trailing whitespace is never
				// saved; an empty description is submitted as-is.
				String content = descEdit.getText().toString().trim();
				CommonUtils.hideKeyboard(ProjectEditActivity.this,descEdit);
				new UpdateProjectTask(content).executeOnExecutor(BaseRequest.executor, new Void[0]);
			}
		});
		titlebarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titlebarRightText.setText("确定");
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProjectEditActivity.this.finish();
			}
		});
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("编辑项目说明");
		descEdit = (EditText) findViewById(R.id.project_edit_edit);
		descEdit.setText(projectDesc);
		descEdit.setSelection(projectDesc.length());
		descEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence previousText;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The limit below is checked against this captured text, not against the edited
				// result.
				previousText = s;
			}
			@Override
			public void afterTextChanged(Editable s) {
				// truncate descriptions longer than 1000 characters
				if(previousText.length()>1000){
					CommonUtils.showToast("项目说明不能超过1000个字",10);
					// Everything from index 1000 onward is dropped, so for example 1005 characters
					// become 1000.
					s.delete(1000, s.length());
					int cursor = s.length();
					// setText moves the cursor, so the saved length puts it back at the end.
					descEdit.setText(s);
					descEdit.setSelection(cursor);
				}
			}
		});
	}
	
	private class UpdateProjectTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private BaseContent response;
		private String description;
		public UpdateProjectTask(String description) {
			this.description=description;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread using the static current user's id and token; the reply is
			// kept in response for onPostExecute.
			response = ServerApi.changeProjectContent(GroupsBaseActivity.currentUser.getId(),GroupsBaseActivity.currentUser.getToken(), projectId, description);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(ProjectEditActivity.this, "提交中...");
			// Non-cancelable, so the user cannot act again until the request returns.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (CommonUtils.checkResponseSuccess(response, ProjectEditActivity.this,false)) {
				ProjectListContent.ProjectItemContent projectContent = ChatDataManager.getInstance().findProjectById(projectId);
				// If the project is not found locally, the server change still stands, but the
				// result remains RESULT_CANCELED.
				if(projectContent!=null){
					projectContent.setContent(description);
					setResult(RESULT_OK);
				}
				// Reached on any successful response, whether or not the project was found.
				IKanApplication.finishActivityDelayed(ProjectEditActivity.this);
			}else{
				// On failure the activity stays open with the text intact, so the user can retry.
				CommonUtils.showToast("修改名字失败", 10);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onUserChanged(boolean isLogin) {	
	}

}
