/*
 * Lets the user write an appraisal comment for a date, pick follower users, and submit both to the
 * server. onCreate reads the date, any earlier comment and the follower uid list from the
 * launching Intent, then initViews wires the title bar, the follower row and the text box. The
 * confirm button starts a SubmitTask that posts the trimmed text, the date formatted as YYYY-MM-DD
 * and followerUids. On success the activity returns RESULT_OK with the comment and followers, then
 * closes after a delay. followerUids is shared state: the picker result replaces its contents, and
 * both the follower label and the submission read it.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class AppraiseEditActivity extends GroupsBaseActivity 
{
	private LinearLayout leftButton;
	private LinearLayout rightButton; 
	private TextView rightText;
	private TextView leftText;
	private EditText commentEdit;
	/**
	 * Non-null while a submission is in flight. The confirm button ignores taps until
	 * onCommentSent sets it back to null, so only one request runs at a time.
	 */
	private SubmitTask submitTask = null;
	private DateTime date;
	private String comment;
	private RelativeLayout followerRoot;
	private TextView followerText;
	private ArrayList<String> followerUids = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appraise_edit);
		
		// The Intent must carry this extra, because doInBackground calls date.format on it without
		// a null check.
		this.date = (DateTime) this.getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
		this.comment = this.getIntent().getStringExtra("INTENT_COMMENT_CONTENT_KEY");
		// Normalised to an empty string so that setText and setSelection(comment.length()) in
		// initViews never receive null.
		this.comment = (comment == null ? "" : comment);
		
		// Replaces the field's initial empty list with the list carried by the Intent.
		this.followerUids = (ArrayList<String>) this.getIntent().getSerializableExtra("INTENT_FOLLWER_UIDS_KEY");
		
		initViews();
		// The default result is 0 (RESULT_CANCELED), so leaving through the back button reports no
		// change. Only a successful submit overrides it with RESULT_OK.
		setResult(0);
	}
	
	public void updateFollowerText()
	{
		// Rebuilds the label from the current followerUids. It runs once from initViews;
		// onActivityResult sets the same text directly after a new selection.
		followerText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
	}
	
	public void initViews()
	{			
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		
		rightButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (submitTask == null)
				{
					// Trimming makes whitespace-only input count as empty. For example, "   "
					// becomes "", so the toast shows and nothing is submitted.
					String content = commentEdit.getText().toString().trim();
					if (content.equals(""))
					{
						CommonUtils.showToast("请输入评价内容", 10);
					}
					else
					{
						submitTask = new SubmitTask(content);
						submitTask.executeOnExecutor(BaseRequest.executor);
					}
				}
			}		
		});
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		followerRoot = (RelativeLayout) findViewById(R.id.application_follower_root);
		followerRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Opens the user picker with the current followers, resolved to GroupUser objects,
				// passed along as the existing selection.
				ActivityNavigator.startSelectGroupUserWithCaller(AppraiseEditActivity.this, 28, "", getGroupUsers(followerUids));
			}
		});
		followerText = (TextView) findViewById(R.id.application_follower); 
		leftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				AppraiseEditActivity.this.finish();
			}
		});
		
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("添加评价");
		
		commentEdit = (EditText) findViewById(R.id.appraise_edit);
		commentEdit.setText(comment);
		// Places the caret after any prefilled comment so typing continues at the end.
		commentEdit.setSelection(comment.length());
		CommonUtils.showKeyboardDelayed(this, commentEdit);
		updateFollowerText();
	}
	
	@Override
	public void onUserChanged(boolean isCurrentUserChanged) {
		
	}
	
	/**
	 * Resolves uids through ChatDataManager and drops any uid it does not know. For example,
	 * ["a","b"] with only "a" cached yields one user. A null list yields an empty list.
	 */
	private ArrayList<GroupInfoContent.GroupUser> getGroupUsers(ArrayList<String> uids)
	{
		ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
		if (uids != null)
		{
			for (String uid : uids)
			{
				GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
				if (user != null)
				{
					users.add(user);
				}
			}
		}
		
		return users;
	}
	
	/**
	 * Joins the ids with "|" and no leading or trailing separator: ["1","2","3"] gives "1|2|3",
	 * and an empty list gives "".
	 */
	private String joinIds(ArrayList<String> ids)
	{
		StringBuilder sb = new StringBuilder();
		for (String id : ids)
		{
			if (sb.length() > 0)
			{
				sb.append("|");
			}
			
			sb.append(id);
		}
		
		return sb.toString();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 36)
		{
			if (resultCode == 58)
			{
				// The picker's selection replaces the old followers rather than being added to
				// them, because followerUids is cleared before it is refilled.
				ArrayList<GroupInfoContent.GroupUser> follwers = 
						data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
				followerUids.clear();
				for (GroupInfoContent.GroupUser follower : follwers)
				{
					followerUids.add(follower.getUser_id());
				}
				
				followerText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
			}
		}
	}
	
	private class SubmitTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set by doInBackground on the worker thread and read only in onCommentSent, back on the
		 * UI thread.
		 */
		private BaseContent result = null;
		private ProgressDialog progressDialog = null;
		private String comment = null;
		
		public SubmitTask(String comment)
		{
			this.comment = comment;
		}
		
		@Override
		protected void onPreExecute() 
		{				
			progressDialog = DialogUtils.createTitledDialog(AppraiseEditActivity.this, "");
			progressDialog.setMessage("提交中...");
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the dialog cannot be dismissed while the request is pending. The
			// flow then stays blocked until onCommentSent closes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Runs off the UI thread and reads currentUser, date and followerUids from the
			// activity at the moment it executes.
			result = ServerApi.addPersonalDailyContent(currentUser.getId(), currentUser.getToken(), 
					this.comment, date.format("YYYY-MM-DD"), followerUids);
	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void data) 
		{
			onCommentSent(data);
		}
		
		protected void onCommentSent(Void data)
		{
			// Cleared before the result is checked so that, after a failure, another tap on
			// confirm can retry.
			submitTask = null;			
			progressDialog.cancel();	
			
			if (CommonUtils.checkResponseSuccess(result, AppraiseEditActivity.this, false))
			{
				Intent intent = new Intent();
				
				intent.putExtra("INTENT_COMMENT_CONTENT_KEY", this.comment);
				// The submitted comment and followers are echoed back so the caller can update its
				// own display.
				intent.putExtra("INTENT_FOLLWER_UIDS_KEY", followerUids);
				setResult(RESULT_OK, intent);
				
				CommonUtils.showToast("提交评论成功!", 10);
				// Finishes after a delay rather than at once. The result set just above is what
				// the caller receives.
				IKanApplication.finishActivityDelayed(AppraiseEditActivity.this);
			}
			else
			{
				CommonUtils.showToast("提交评论失败!", 10);
			}
		}
	}
}
