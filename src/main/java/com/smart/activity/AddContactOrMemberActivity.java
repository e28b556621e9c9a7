/*
 * Builds the screen for adding members to the current company, offering invites by WeChat, QQ,
 * link, phone contacts and manual entry, plus choosing the target department. onCreate reads the
 * intent extras and binds the views through restoreConnection and initOptionViews, and
 * refreshGroupView then shows or hides options for the selected department and the user's rights.
 * The invite channels share one cached invite URL: sendInvite fetches it through InviteUrlTask
 * when empty and re-enters itself once it arrives. Picking a department in a child screen clears
 * that cache, so the next invite fetches a URL for the new department.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.AddMemberTask;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.QQShareHelper;
import com.smart.base.UserSession;
import com.smart.base.WeChatShare;
import com.smart.content.GroupInfoContent;
import com.smart.content.InviteUrlContent;
import com.smart.net.ServerApi;
import com.smart.request.AdvertisementTask;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

public class AddContactOrMemberActivity extends GroupsBaseActivity{

	/**
	 * sendInvite acts only on TYPE_LINK, TYPE_QQ and TYPE_WEIXIN; the phone option opens the
	 * contact screen directly and never reaches sendInvite.
	 */
	private static final int TYPE_WEIXIN	= 0;
	private static final int TYPE_QQ		= 1;
	private static final int TYPE_LINK	= 2;
	private static final int TYPE_PHONE	= 3;

	/**
	 * Both title buttons and the back key end up here; the cover-tab navigation and advertisement
	 * fetch run only when the screen was opened with the choose-organization flag.
	 */
	private void closeAndExit(){
		finish();
		if(chooseOrganization){
			ActivityNavigator.backToSmartCoverTab(this);
			AdvertisementTask.fetchAdvertisement();
		}
	}
	
	/// Title Bar
	private LinearLayout titleLeftBtn; // title bar 左侧按钮
	private TextView titleLeftText; // title bar 左侧按钮的文字
	private LinearLayout titleRightBtn;
	private TextView titleRightText;
	private TextView titleText; // title bar 标题的文字
	
	private LinearLayout optionRoot;
	//composite views
	private RelativeLayout optionInput;
	private RelativeLayout optionChooseGroup;
	private RelativeLayout optionWeixin;
	private RelativeLayout optionQq;
	private RelativeLayout optionPhone;
	private ImageView newContactIcon;
	private RelativeLayout optionTuishiben;
	private RelativeLayout optionLink;
	private RelativeLayout optionSearch;
	
	//header
	private TextView currentGroupName;
	private LinearLayout choseUserRoot;
	
	/**
	 * Cached invite URL for groupId2; "" means not fetched yet, so the next invite triggers
	 * InviteUrlTask.
	 */
	private String inviteUrl = "";
	
	/**
	 * Id of the selected department; "" means none is chosen, and several handlers then fall back
	 * to noDepartmentGroupId.
	 */
	private String groupId2;
	/**
	 * Holds UserSession.getCompanyId(), which is handed to AddMemberTask when a member is entered
	 * by hand.
	 */
	private String userId;

	/**
	 * Set from the intent; it changes the title bar layout and what closeAndExit does after
	 * finish().
	 */
	private boolean chooseOrganization = false;
	private boolean createOrgBindHint = false;
	/**
	 * Group id of the current company's no-department group, or "" when the company has none.
	 */
	private String noDepartmentGroupId = "";
	
	@Override
	public void onUserChanged(boolean newLogin) {
		refreshGroupView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_contact_or_member);
		// getNoDepartment() is read twice: once for the null check, once for the id.
		noDepartmentGroupId = ChatDataManager.getInstance().getCurrentGroupInfo().getNoDepartment()==null?"":
					ChatDataManager.getInstance().getCurrentGroupInfo().getNoDepartment().getGroup_id();
		groupId2 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		// Normalising a missing extra to "" means the equals("") checks elsewhere never see null.
		if(groupId2 ==null){
			groupId2 = "";
		}
		userId = UserSession.getCompanyId();
		
		chooseOrganization = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);
		createOrgBindHint = getIntent().getBooleanExtra("INTENT_CREATE_ORGANIZATION_BIND_HINT_KEY", false);
		this.restoreConnection();
	}

	public void restoreConnection() {
		
		// Option views must be bound before refreshGroupView runs, since it writes to
		// currentGroupName and the option layouts without null checks.
		initOptionViews();
		//TitleBar
        titleLeftBtn	= (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
    	titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndExit();
			}
		});
		titleRightText	= (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("完成");
		titleRightBtn	= (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
    	titleRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndExit();
			}
		});
        titleLeftText	= (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText		= (TextView)findViewById(R.id.groups_titlebar_title);
        
        titleLeftText.setText("添加成员");
        titleText.setText("添加成员");
        // In choose-organization mode the back button is hidden and the centre title and "完成"
        // button both close the screen; otherwise only the left button shows, carrying the title
        // text.
        if(chooseOrganization){
        	titleLeftBtn.setVisibility(View.GONE);
    	}else{
    		titleText.setVisibility(View.GONE);
    		titleRightBtn.setVisibility(View.GONE);
    	}
        choseUserRoot = (LinearLayout)findViewById(R.id.chose_user_root);
	}
	
	/**
	 * Needs initOptionViews to have run. With no department chosen the header prompts "请选择" and
	 * hides the user row; otherwise it shows the name that ChatDataManager holds for groupId2.
	 */
	public void refreshGroupView() {
		if(groupId2.equals("")){
			currentGroupName.setText("请选择");
			choseUserRoot.setVisibility(View.GONE);
		}else{
			GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupId2);
			currentGroupName.setText(group.getGroup_name());
			choseUserRoot.setVisibility(View.VISIBLE);
		}
		// Users without the invite-outside right lose every external invite option; only the
		// department chooser and the contacts-book option stay.
		if(!currentUser.canInviteOutMember()){
			optionQq.setVisibility(View.GONE);
			optionWeixin.setVisibility(View.GONE);
			optionPhone.setVisibility(View.GONE);
			optionLink.setVisibility(View.GONE);
			optionInput.setVisibility(View.GONE);
			optionSearch.setVisibility(View.GONE);
		}
		// The contacts-book option is hidden while the selected department is the no-department
		// group, including when both ids are "".
		if(groupId2.equals(noDepartmentGroupId)){
			optionTuishiben.setVisibility(View.GONE);
		}else{
			optionTuishiben.setVisibility(View.VISIBLE);
		}
	}

	public void initOptionViews(){
		optionRoot = (LinearLayout)findViewById(R.id.option_root);
		optionChooseGroup = (RelativeLayout)findViewById(R.id.option_choose_group);
		optionChooseGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startChooseOrganization(AddContactOrMemberActivity.this, 10, "", null);	
			}
		});
		currentGroupName = (TextView)findViewById(R.id.option_current_group_name);
		optionTuishiben = (RelativeLayout)findViewById(R.id.option_tuishiben);
		optionWeixin = (RelativeLayout)findViewById(R.id.option_weixin);
		optionWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each invite option checks CommonUtils.isPaidLevelSatisfied() first; when it
				// returns true, only the member-limit dialog is shown and the invite step is
				// skipped.
				if(CommonUtils.isPaidLevelSatisfied()){
					CommonUtils.showMemberLimitDialog(AddContactOrMemberActivity.this);
					return;
				}	
				sendInvite(TYPE_WEIXIN);
			}
		});
		optionQq = (RelativeLayout)findViewById(R.id.option_qq);		
		optionQq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CommonUtils.isPaidLevelSatisfied()){
					CommonUtils.showMemberLimitDialog(AddContactOrMemberActivity.this);
					return;
				}				
				sendInvite(TYPE_QQ);
			}
		});
		optionPhone = (RelativeLayout)findViewById(R.id.option_phone);
		optionPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CommonUtils.isPaidLevelSatisfied()){
					CommonUtils.showMemberLimitDialog(AddContactOrMemberActivity.this);
					return;
				}
				ActivityNavigator.startInviteContact(AddContactOrMemberActivity.this, groupId2);
				// Opening the phone-contacts screen counts as seeing the new-contact badge, so it
				// is hidden and the pending-contacts hint is cleared in ChatDataManager.
				if(newContactIcon.getVisibility() == View.VISIBLE){
					newContactIcon.setVisibility(View.INVISIBLE);
					ChatDataManager.getInstance().clearRegisterContactHint();
				}
			}
		});
		newContactIcon = (ImageView) findViewById(R.id.setting_groups_cotanct_new_icon);
		// The badge state is read once, at view binding; it is not refreshed later in this screen.
		if(ChatDataManager.getInstance().hasPendingRegisterContacts()){
			newContactIcon.setVisibility(View.VISIBLE);
		}else{
			newContactIcon.setVisibility(View.INVISIBLE);
		}
		optionLink = (RelativeLayout)findViewById(R.id.option_link);
		optionLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CommonUtils.isPaidLevelSatisfied()){
					CommonUtils.showMemberLimitDialog(AddContactOrMemberActivity.this);
					return;
				}
				sendInvite(TYPE_LINK);
			}
		});
		optionInput = (RelativeLayout)findViewById(R.id.option_input);
		optionInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CommonUtils.isPaidLevelSatisfied()){
					CommonUtils.showMemberLimitDialog(AddContactOrMemberActivity.this);
					return;
				}

		        showContactInputDialog();
			}
		});
		optionTuishiben.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no department chosen, the contacts-book chooser is given the no-department
				// group's id instead.
				String departmentId = groupId2.equals("")?noDepartmentGroupId:groupId2;
				ActivityNavigator.startChooseOrganization(AddContactOrMemberActivity.this, 4, departmentId, null);
			}
		});
		optionSearch = (RelativeLayout)findViewById(R.id.option_search);
		optionSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            //check paied level;
	    		if(CommonUtils.isPaidLevelSatisfied()){
	    			CommonUtils.showMemberLimitDialog(AddContactOrMemberActivity.this);
	    			return;
	    		}
	    		// Same fallback as the contacts-book option: search targets the no-department
	    		// group when none is selected.
	    		String departmentId = groupId2.equals("")?noDepartmentGroupId:groupId2;
	    		ActivityNavigator.startSearchRegisterUser(AddContactOrMemberActivity.this, departmentId);
			}
		});
	}
	
	/**
	 * Shows a two-field dialog for a member name and a phone number or email. Standard AlertDialog
	 * buttons dismiss the dialog after their listener runs, so a validation failure shows a toast
	 * and the user must reopen the dialog.
	 */
	private void showContactInputDialog(){
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(AddContactOrMemberActivity.this, "请输入对方联系方式");
		View layout = DialogUtils2.createTwoTextEntryView(AddContactOrMemberActivity.this);
		builder.setView(layout);
		final EditText nameEdit = (EditText)layout.findViewById(R.id.dialog_edit);
		final EditText contactEdit = (EditText)layout.findViewById(R.id.dialog_edit2);
		nameEdit.setHint("成员名称");
		contactEdit.setHint("手机号码或Email");
        builder.setPositiveButton("确定", 
                new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String contact = contactEdit.getText().toString().trim();
						String name = nameEdit.getText().toString().trim();
						boolean isEmail = StringValidator.isEmail(contact);
						boolean isPhoneNumber = StringValidator.matchesPattern(contact);
						// Checks run in a fixed order: contact format first, then a non-empty
						// name, then a selected department. Only the first failing check is
						// reported.
						if(!isEmail && !isPhoneNumber){
							CommonUtils.showToast("不是一个有效的手机号码或者邮箱，请重新输入",10);
						}else{
							if(name.equals("")){
								CommonUtils.showToast("请输入成员名称",10);
							}else if(groupId2.equals("")){
								CommonUtils.showToast("请选择所属部门", 10);
							}else{
								// The keyboard is hidden before the task is submitted; the member
								// is added to groupId2 using the contact string as entered,
								// trimmed.
								CommonUtils.hideKeyboard(AddContactOrMemberActivity.this, nameEdit);
								AddMemberTask task = new AddMemberTask(AddContactOrMemberActivity.this,userId,null,new AddMemberTask.AddMemberListener() {
									
									@Override
									public void onSuccess(Object object) {
									}
									
									@Override
									public void onFailure(Object object) {

									}
								});
								task.addMember(contact, name, groupId2);
								task.submit();
							}
						}
					}
                });
	
        builder.setNegativeButton("取消", 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
					CommonUtils.hideKeyboard(AddContactOrMemberActivity.this, nameEdit);
                }
            });
        builder.show(); 
        // The keyboard is requested after show() so the name field is attached to a visible
        // window.
        CommonUtils.showKeyboardDelayed(AddContactOrMemberActivity.this, nameEdit);
	}
	

	/**
	 * If no URL is cached, this only starts InviteUrlTask, which calls back here after a
	 * successful fetch; the second pass then takes the share branch. Any type other than link, QQ
	 * or WeChat does nothing once a URL exists.
	 */
	private void sendInvite(int type){
		
		if(inviteUrl ==null || inviteUrl.equals("")){
			new InviteUrlTask(type).executeOnExecutor(BaseRequest.executor);
		}else{
			// Share title is the user's nickname followed by "邀请你加入" and the company name in
			// quotes.
			String title = currentUser.getNickname()+"邀请你加入\""+currentUser.getCom_info().getCompany_name()+"\"";
			if(type == TYPE_LINK){
				// The invite-link screen gets the same department fallback as the other options:
				// the no-department group when none is selected.
				ActivityNavigator.startInviteLink(AddContactOrMemberActivity.this, groupId2.equals("") ? noDepartmentGroupId : groupId2, inviteUrl);
			} else if(type == TYPE_QQ){
				QQShareHelper qqshare = new QQShareHelper(this);
				qqshare.shareWebLinkWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big),
						title, "Brightlane邀请", inviteUrl);
			} else if(type == TYPE_WEIXIN){
				WeChatShare wechat = new WeChatShare(this);
				wechat.shareWebpageWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big),
						title, "Brightlane邀请", inviteUrl, false);
			}
		}
	}
	
	/**
	 * Fetches the invite URL for groupId2 off the UI thread while a non-cancelable progress dialog
	 * blocks the screen. It remembers which channel asked for it, so the invite can continue after
	 * the fetch.
	 */
	public class InviteUrlTask extends AsyncTask<Void,Void,Void> {

		private InviteUrlContent inviteResult;
		private ProgressDialog progressDialog = null;
		
		private int inviteType;

		public InviteUrlTask(int inviteType) {
			this.inviteType = inviteType;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(AddContactOrMemberActivity.this, "请等待...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			fetchInviteUrl(params);
			return null;
		}
		
		protected void fetchInviteUrl(Void... params) {
			// Runs on the background executor; the result is stored in a field because
			// doInBackground returns nothing.
			inviteResult  = ServerApi.getInviteUrl(currentUser.getId(), currentUser.getToken(),groupId2,false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onInviteFetched(result);
		}
		
		protected void onInviteFetched(Void result) {
			progressDialog.cancel();
			// Short-circuit order matters: getData() is only read after the response check passes,
			// and the URL is only compared after getData() is known to be non-null. Any failure
			// shows a toast and leaves inviteUrl empty, so the next tap retries.
			if (!CommonUtils.checkResponseSuccess(inviteResult, AddContactOrMemberActivity.this, false) || inviteResult.getData() == null || inviteResult.getData().getInvite_url().equals("")) {
				CommonUtils.showToast("无法获取邀请链接",10);
		    } else {
		    	//set the invite url
		    	inviteUrl = inviteResult.getData().getInvite_url();
		    	// Re-entering sendInvite with the now non-empty URL continues the original invite
		    	// without another fetch.
		    	AddContactOrMemberActivity.this.sendInvite(inviteType);
		    }
			super.onPostExecute(result);
		}
	}
	
	/**
	 * A non-blank label collapses the option list to height 0; a blank one restores WRAP_CONTENT
	 * only if the list was collapsed. type must not be null, because trim() is called on it
	 * directly.
	 */
	public void setLabel(String type){
		if (!type.trim().equals("")){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)optionRoot.getLayoutParams();
			lp.height = 0;
			optionRoot.setLayoutParams(lp);
		}else{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)optionRoot.getLayoutParams();
			if(lp.height==0)
			{
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				optionRoot.setLayoutParams(lp);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 28 hands back a new invite URL that replaces the cache. Request code 36
		// hands back a department id.
		if (requestCode == 28 && resultCode == Activity.RESULT_OK) {
			 inviteUrl = data.getStringExtra("INTENT_INVITE_URL_KEY");
		}else if (requestCode == 36 && resultCode == Activity.RESULT_OK) {
			 String gId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			 // Only a different department resets the cached URL, because the URL is fetched per
			 // groupId2, and then refreshes the header and options.
			 if(!groupId2.equals(gId)){
				 groupId2 = gId;
				 inviteUrl = "";
				 refreshGroupView();
			 }
		}
	}
	
	/**
	 * Back is consumed here (returns true), so closeAndExit replaces the default finish and the
	 * optional cover-tab navigation still runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnV = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeAndExit();
        	returnV = true;
        }else{
        	returnV = super.onKeyDown(keyCode, event);
        }  
        return returnV;
    } 
	
	/**
	 * Returns true when the member count has reached the paid limit or no positive limit could be
	 * read, and false when company info is missing. The limit is the number after the first "-" in
	 * the paid level.
	 */
	private boolean isMemberQuotaAvailable(){
		boolean res = false;
		if(currentUser.getCom_info()!=null){
			String txtLevel = currentUser.getCom_info().getPayed_level();
			int maxMemberCount = 0;
			// Example: level "x-20" gives index 1, substring "20", so the limit is 20; with
			// person_num "20", 20 >= 20 gives true. A level with no "-", or one ending in "-",
			// leaves the limit at 0, which also gives true.
			int counter = txtLevel.indexOf("-");
			if(counter>0 && counter<txtLevel.length()-1){
				String txtNum = txtLevel.substring(counter+1); 
				maxMemberCount = Integer.valueOf(txtNum);
			}
			int currentMemberCount = Integer.valueOf(currentUser.getCom_info().getPerson_num());
			if(currentMemberCount>=maxMemberCount || maxMemberCount<=0 ){
				res = true;
			}
		}
		return res;
	}
}
