/*
 * Lets the user edit the ordered list of approvers for one application type and submit it to the
 * server. onCreate reads the type from the intent, binds the views, sets the title from the type,
 * and fills the AddApproverView from approver items cached in ChatDataManager. Tapping an approver
 * or the add control opens an organization chooser with the current list, and users picked there
 * come back through onActivityResult to be added or to replace an entry. The right title-bar
 * button builds an ApproverListContent and runs SubmitApproverTask, which saves it on the server,
 * then stores the returned id and the list locally and finishes.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.SettingApplicationListContent.ApproverItemContent;
import com.smart.content.SettingApplicationListContent.ApproverListContent;
import com.smart.content.SettingApplicationListIdContent;
import com.smart.content.UserProfile;
import com.smart.custom.AddApproverView;
import com.smart.custom.AddApproverView.ApproverListener;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.KeyboardLayout.OnKeyboardStateListener;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class SettingApplicationActivity extends GroupsBaseActivity{
	private AddApproverView approverView;
	private LinearLayout titlebarLeftBtn;
	private LinearLayout titlebarRightBtn;
	private TextView titlebarLeftText;
	private TextView titlebarRightText;
	private ScrollView scrollView;
	private KeyboardLayout keyboardLayout;
	/**
	 * Overwritten in onCreate by the intent extra; it selects the title, the cached approvers and
	 * the type sent on submit.
	 */
	private String applicationType="1";
	/**
	 * Non-null while a submission is running, which blocks a second one until onSubmitResult
	 * clears it.
	 */
	private SubmitApproverTask submitTask=null;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_application);
		applicationType=getIntent().getStringExtra("INTENT_APPLICATION_TYPE_KEY");
		// initViews must run first, because restoreConnection and loadApprovers both use the views
		// it binds.
		initViews();
		restoreConnection();
		loadApprovers();
		// Nothing in this class sets any other result, so callers always receive RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}
	public void restoreConnection() {
		// Maps each type code to its title text; a code not listed here leaves the layout's title
		// text unchanged.
		if(applicationType.equals("1")){
			titlebarLeftText.setText("请假流程设置");
		}else if(applicationType.equals("4")){
			titlebarLeftText.setText("外勤流程设置");
		}else if(applicationType.equals("6")){
			titlebarLeftText.setText("采购流程设置");
		}else if(applicationType.equals("5")){
			titlebarLeftText.setText("报销流程设置");
		}else if(applicationType.equals("3")){
			titlebarLeftText.setText("出差流程设置");
		}else if(applicationType.equals("2")){
			titlebarLeftText.setText("加班流程设置");
		}else if(applicationType.equals("7")){
			titlebarLeftText.setText("自定义流程设置");
		}
	}
	private void initViews(){
		approverView = (AddApproverView)findViewById(R.id. setting_add_approver);
		approverView.setSetting(true);//是否是设置
		approverView.setApproverListener(new ApproverListener(){
			
			@Override
			public void onApproverClick(GroupUser approver) {
				ArrayList<GroupUser> approverList = approverView.getApproverList();
				ArrayList<Parcelable> list = new ArrayList<Parcelable>();
				int index = 0;
				for(int i=0; i<approverList.size(); i++){
					list.add(approverList.get(i));
					// Matches by reference, not equals; if the tapped approver is not in the list
					// the index stays 0. Tapping the third approver sends index "2".
					if(approver == approverList.get(i)){
						index = i;
					}
				}
				// 14: 选择审批人的请求码
				ActivityNavigator.startChooseOrganization(SettingApplicationActivity.this, 14, index+"",list);
			}

			@Override
			public void onAddClick() {
				ArrayList<GroupUser> approverList = approverView.getApproverList();
				ArrayList<Parcelable> userIds = new ArrayList<Parcelable>();
				for(int i=0;i<approverList.size();i++) {
					userIds.add(approverList.get(i));
				}
				// Sends an empty index string, where onApproverClick sends the tapped position.
				ActivityNavigator.startChooseOrganization(SettingApplicationActivity.this,
						14, "", userIds);
			}

			@Override
			public void onApproverRemoved() {
				refreshScroll();
			}

			// Adding above an entry has no effect on this screen.
			@Override
			public void onAddAboveClick() {
			}
		});
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<GroupUser> approverList = approverView.getApproverList();
				ApproverListContent content = new ApproverListContent();
				content.setType(applicationType);
				for(int i=0;i<approverList.size();i++){
					ApproverItemContent item = new ApproverItemContent();
					// A status other than "0" marks a placeholder entry, sent as its nickname in
					// hint with no user id; status "0" sends only the user id. loadApprovers turns
					// these items back into views.
					if(!approverList.get(i).getApproverHintStatus().equals("0")){
						item.setHint(approverList.get(i).getNickname());
					}else{
						item.setUser_id(approverList.get(i).getUser_id());
					}
					content.getList().add(item);
				}
				// 提交审批人设置
				if(submitTask == null){
					// One submission at a time; taps while it runs are ignored.
					submitTask = new SubmitApproverTask(content);
					submitTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
				}
			}
		});
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titlebarRightText.setText("提交");
		keyboardLayout = (KeyboardLayout) findViewById(R.id.create_job_root);
		scrollView = (ScrollView) findViewById(R.id.scroll);
	}
	public void loadApprovers(){
		// A null list leaves the approver view empty.
		ArrayList<ApproverItemContent> approverList = ChatDataManager.getInstance().getApproverItems(applicationType);
		if(approverList!=null){
			for(int i=0;i<approverList.size(); i++){
				// An item with no user id becomes a nickname-only placeholder when it has a hint
				// and is skipped when the hint is empty too; items with an id are resolved through
				// getGroupUser and dropped if that user is unknown.
				if(approverList.get(i).getUser_id().equals("")){
					if(!approverList.get(i).getHint().equals("")){
						GroupUser hintUser = new GroupUser();
						hintUser.setNickname(approverList.get(i).getHint());
						approverView.addApprover(hintUser);
					}
				}else{
					GroupUser user = ChatDataManager.getInstance().getGroupUser(approverList.get(i).getUser_id());
					if(user!=null){
						approverView.appendApprover(user);
					}
				}
			}
		}
	}
	public void refreshScroll(){
		// Asks the scroll view to redraw after an approver is removed.
		scrollView.postInvalidate();
	}
	/**
	 * Forwards the listener to the root KeyboardLayout bound in initViews.
	 */
	public void setKeyboardListener(OnKeyboardStateListener listener) {
		keyboardLayout.setOnkbdStateListener(listener);
	}
	/**
	 * Shows a blocking progress dialog, saves the approver list on a background thread, and on the
	 * UI thread either stores the outcome and closes the screen or reports failure.
	 */
	public class SubmitApproverTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private SettingApplicationListIdContent result;
		private ApproverListContent approverListContent = null;

		public SubmitApproverTask(ApproverListContent content){
			super();
			approverListContent = content;
		}
		protected Void submit(Void... params) {
			UserProfile loginProfile = UserSession.getCurrentUser();
			// With no logged-in user no request is made and result stays null.
			if (loginProfile != null) {
				// The list is merged by ChatDataManager before being serialized to JSON with
				// NonEmptyValueFilter, and is sent with the stored application id.
				result = ServerApi.saveApproverSetting(loginProfile.getId(), loginProfile.getToken(),loginProfile.getCom_info().getId(),
						JSON.toJSONString(ChatDataManager.getInstance().mergeApprover(approverListContent),
								new CommonUtils.NonEmptyValueFilter(),
								new SerializerFeature[] {}),"shenpi_custom",ChatDataManager.getInstance().getApplicationId());
			}
			return null;
		}

		protected void onSubmitResult(Void out) {
			super.onPostExecute(out);
			// Cleared before anything else so the user can submit again after a failure.
			submitTask = null;
			progressDialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, null, false)) {
				// Keeps the id the server returned so the next submission sends it.
				ChatDataManager.getInstance().setApplicationId(result.getData().getId());
				CommonUtils.showToast("设置成功", 10);
				//相应的申请列表到本地数据库
				ChatDataManager.getInstance().updateApprover(approverListContent);
				finish();
			}else{
				CommonUtils.showToast("设置失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(
					SettingApplicationActivity.this, "提交中...");
			// The dialog cannot be dismissed, so the screen takes no input until the result
			// arrives.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return submit(params);
		}

		@Override
		protected void onPostExecute(Void out) {
			onSubmitResult(out);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择审批人后返回的结果
		if(requestCode == 36 && resultCode == 52) {
			// The chooser returns both the newly picked users and, when an entry was being edited,
			// the user it replaces.
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
			ArrayList<GroupUser> editUsers = data.getParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY");
			// Nothing picked means the list stays as it was.
			if(users == null || users.isEmpty())
				return;
			//添加  替换
			if(editUsers == null || editUsers.isEmpty()) {
				if(users != null && !users.isEmpty()){
					// Only the first picked user is added.
					approverView.addApprover(users.get(0));
				}
			}else if(editUsers != null && !editUsers.isEmpty()){
				// Replaces the first old user with the first new one.
				approverView.replaceApprover(editUsers.get(0), users.get(0));
			}
		}
	}
	/**
	 * No handling is needed here when the user changes.
	 */
	@Override
	public void onUserChanged(boolean connected) {
		
	}

}
