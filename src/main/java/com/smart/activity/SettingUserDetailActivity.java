/*
 * Shows one company member's profile (nickname, avatar, title, phone, email, weixin, QQ,
 * department) and, when the current user may, lets them edit it or remove the member from the
 * company. onCreate requires a GroupUser in the launching intent and takes an optional
 * MemberDetailInfo; when the detail is absent, LoadMemberDetailTask fetches it from ServerApi and
 * then calls bindUserInfo. restoreConnection looks up every view and must run before bindUserInfo,
 * which reads those fields and picks editable or read-only row listeners from the current user's
 * rights. Edits and avatar uploads go through ProfileEditor, whose success callbacks update
 * groupUser, memberDetail and the ChatDataManager caches, and finish hands both objects back to
 * the caller.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.EmailSender;
import com.smart.base.ImageCache;
import com.smart.base.ProfileEditor;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.MemberInfoContent;
import com.smart.content.MemberInfoContent.MemberDetailInfo;
import com.smart.custom.TransferDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingUserDetailActivity extends GroupsBaseActivity {
    
    /**
     * Cache path of the temporary upload image "tmpUpload.jpg"; takePhoto and each
     * onActivityResult branch rebuild it from the same name, so it has the same value even if the
     * field was reset.
     */
    private String imagePath;
    
    private LinearLayout titleBarLeftBtn;
    
    private LinearLayout titleBarRightBtn; 
    
    private TextView titleBarLeftText;
    
    private RelativeLayout tuishibenRoot;
    
    private ImageView avatar;
    
    private TextView nickname;
    
    private TextView title;

    private TextView tuishibenId;
    
    private TextView phone;
    
    private TextView email;
    
    private TextView weixin;
    
    private TextView qq;
    
    private TextView belongDep;
    
    private TextView avatarHint;
    
    private TextView nicknameHint;
    
    private TextView titleHint;

    private TextView phoneHint;
    
    private TextView emailHint;

    private TextView belongDepHint;
    
    private TextView weixinHint;
    
    private TextView qqHint;
    
    private LinearLayout avatarLayer;
    
    private LinearLayout nicknameLayer;
    
    private LinearLayout titleLayer;
    
    private LinearLayout phoneLayer;

    private LinearLayout emailLayer;    
    
    private LinearLayout weixinLayer;
    
    private LinearLayout qqLayer;
    
    private LinearLayout belongDepLayer;
    
    private RelativeLayout avatarRoot;
    
    private RelativeLayout nicknameRoot;
    
    private RelativeLayout titleRoot;
    
    private RelativeLayout phoneRoot;
    
    private RelativeLayout emailRoot;
    
    private RelativeLayout weixinRoot;
    
    private RelativeLayout qqRoot;
    
    private RelativeLayout belongDepRoot;
    
    private Button disbandButton;
    
    /**
     * Member being shown, read from the intent in onCreate; the activity finishes at once when it
     * is absent, so the other methods can dereference it. Nickname and avatar updates are written
     * into it and it is returned in finish.
     */
    private GroupUser groupUser;
    
    /**
     * Full profile of the member; stays null until passed in the intent or loaded by
     * LoadMemberDetailTask, and bindUserInfo skips the detail fields while it is null.
     */
    private MemberDetailInfo memberDetail = null; 
    
    /**
     * Intent flag; when true the department row is hidden, the title-bar text is cleared and the
     * removal button stays hidden even for organization managers.
     */
    private boolean onlyChangeInfo;
    
    /**
     * Loads the member's company profile in the background using the current user's id, token and
     * company id plus the shown member's user id, then binds it on the main thread.
     */
    public class LoadMemberDetailTask extends AsyncTask<Void, Void, Void> {
        private MemberInfoContent result;
        @Override
        protected Void doInBackground(Void... params) {
            // The request runs only with a current user whose id is non-empty; otherwise result
            // stays null and onPostExecute receives nothing to apply.
            if(null != currentUser &&!"".equals(currentUser.getId())){
                result = ServerApi.getCompanyUserInfo(currentUser.getId(), currentUser.getToken(),currentUser.getCom_info().getId(),groupUser.getUser_id());
            }
              return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result); 
            // Applies the data only when the response check passes and carries data; a failed or
            // empty response leaves the screen as it is.
            if(CommonUtils.checkResponseSuccess(this.result, null, false) && this.result.getData() != null){
                memberDetail = this.result.getData();
                bindUserInfo();
                // Server-side avatar and nickname are pushed into ChatDataManager only when they
                // differ from the values in groupUser. The rows themselves still show groupUser's
                // nickname and avatar, because bindUserInfo reads those two from groupUser.
                if(!memberDetail.getAvatar().equals(groupUser.getAvatar())){
                    ChatDataManager.getInstance().setUserAvatar(memberDetail.getUser_id(),memberDetail.getAvatar());
                }
                if(!memberDetail.getNickname().equals(groupUser.getNickname())){
                    ChatDataManager.getInstance().setUserNickname(memberDetail.getUser_id(),memberDetail.getNickname());
                }
           }
            
        }
        
    }

    /**
     * Rebinds so the permission-dependent parts (manager status, viewing one's own profile) follow
     * the current user.
     */
    @Override
    public void onUserChanged(boolean isValid) {
        bindUserInfo();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_detail);
        // Without a GroupUser the activity cannot show anything, so it finishes; the finish
        // override then returns a result with no extras.
        groupUser = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
        if(null == groupUser){
            finish();
        } else {
            memberDetail = getIntent().getParcelableExtra("INTENT_USER_DETAIL_INFO_KEY");
            if(null == memberDetail){
                // The profile is fetched only when the caller did not pass one. The task is
                // started before restoreConnection, which is fine because AsyncTask delivers
                // onPostExecute on the main thread, and that only happens after onCreate has
                // returned.
                new LoadMemberDetailTask().executeOnExecutor(BaseRequest.executor);
            }
            restoreConnection();
            onlyChangeInfo = getIntent().getBooleanExtra("INTENT_USER_INFO_ONLY_CHANGE_INFO_KEY", false); 
            if(onlyChangeInfo){
                belongDepRoot.setVisibility(View.GONE);
                titleBarLeftText.setText("");
            }
            // Registers with the base class a group id made from "p2p_" and the member id; for
            // user "42" this gives "p2p_42".
            setGroupId("p2p_" + groupUser.getUser_id());
        }
        
    }
    
    /**
     * Binds every view field and sets the title-bar, long-press and removal-button handlers.
     * bindUserInfo dereferences these fields, so this method has to run first.
     */
    public void restoreConnection() {
        titleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleBarRightBtn.setVisibility(View.GONE);
        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleBarLeftText.setText(groupUser.getNickname());
        
        tuishibenRoot = (RelativeLayout) findViewById(R.id.setting_user_tuishiben_id_root);
        // A long press copies the member's nickname and tuishiben id to the clipboard; the id part
        // is empty while memberDetail has not been loaded.
        tuishibenRoot.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String uid = "";
				if(null != memberDetail){
				    uid = memberDetail.getTuishiben_id();
				}
				CommonUtils.copyToClipboard(SettingUserDetailActivity.this, groupUser.getNickname()+"的ContosoID"+": "+uid,"");
				return true;
			}
		});
        tuishibenId = (TextView) findViewById(R.id.setting_user_tuishiben_id);
        // Cleared here; bindUserInfo fills it once memberDetail is available.
        tuishibenId.setText("");
        
        nicknameHint = (TextView) findViewById(R.id.setting_user_nickname_hint);
        nickname = (TextView) findViewById(R.id.setting_user_nickname);
        nicknameLayer = (LinearLayout) findViewById(R.id.setting_user_nickname_layer);
        nicknameRoot = (RelativeLayout) findViewById(R.id.setting_user_nickname_root);
        
        avatarHint = (TextView) findViewById(R.id.setting_user_avatar_hint);
        avatar = (ImageView) findViewById(R.id.setting_user_avatar);
        avatarLayer = (LinearLayout) findViewById(R.id.setting_user_avatar_layer);
        avatarRoot = (RelativeLayout) findViewById(R.id.setting_user_avatar_root);
        
        titleHint = (TextView) findViewById(R.id.setting_user_title_hint);
        title = (TextView) findViewById(R.id.setting_user_title);
        titleLayer = (LinearLayout) findViewById(R.id.setting_user_title_layer);
        titleRoot = (RelativeLayout) findViewById(R.id.setting_user_title_root);
               
        phoneHint = (TextView) findViewById(R.id.setting_user_phone_hint);
        phone = (TextView) findViewById(R.id.setting_user_phone);
        phoneLayer = (LinearLayout) findViewById(R.id.setting_user_phone_layer);
        phoneRoot = (RelativeLayout) findViewById(R.id.setting_user_phone_root);
               
        emailHint = (TextView) findViewById(R.id.setting_user_email_hint);
        email = (TextView) findViewById(R.id.setting_user_email);
        emailLayer = (LinearLayout) findViewById(R.id.setting_user_email_layer);
        emailRoot = (RelativeLayout) findViewById(R.id.setting_user_email_root);
               
        weixinHint = (TextView) findViewById(R.id.setting_user_weixin_hint);
        weixin = (TextView) findViewById(R.id.setting_user_weixin);
        weixinLayer = (LinearLayout) findViewById(R.id.setting_user_weixin_layer);
        weixinRoot = (RelativeLayout) findViewById(R.id.setting_user_weixin_root);
               
        qqHint = (TextView) findViewById(R.id.setting_user_qq_hint);
        qq = (TextView) findViewById(R.id.setting_user_qq);
        qqLayer = (LinearLayout) findViewById(R.id.setting_user_qq_layer);
        qqRoot = (RelativeLayout) findViewById(R.id.setting_user_qq_root);        
        
        belongDepRoot = (RelativeLayout) findViewById(R.id.setting_user_belong_dep_root);
        belongDep = (TextView) findViewById(R.id.setting_user_belong_dep);
        belongDepHint= (TextView) findViewById(R.id.setting_user_belong_dep_hint); 
        belongDepLayer = (LinearLayout) findViewById(R.id.setting_user_belong_dep_layer);  
        
        disbandButton = (Button) findViewById(R.id.setting_user_disband_root);
        // The removal button opens a TransferDialog whose callback receives an action string and,
        // depending on it, starts RemoveMemberTask or opens the transfer-selection screen.
        disbandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	TransferDialog transferDialog = new TransferDialog(topActivity, new TransferDialog.OnTransferActionListener() {
					@Override
					public void onTransferAction(String action) {
						if(!action.equals("")){
							if(action.equals("")){
								new RemoveMemberTask("").executeOnExecutor(BaseRequest.executor);
							}else if(action.equals("")){
							    // Builds the candidate list from users who share groups with this
							    // member, skipping null users, empty ids and the member themself,
							    // so the member is never offered as their own replacement.
							    List<GroupUser> list = ChatDataManager.getInstance().getCommonGroupUsers(ChatDataManager.getInstance().getGroupsOfUser(groupUser.getUser_id()), groupUser.getUser_id());
							    ArrayList<String> uidList = new ArrayList<String>();
							    if(list != null){
							        for(GroupUser user : list){
							            if(user != null && !user.getUser_id().equals("") && !user.getUser_id().equals(groupUser.getUser_id())){
							                uidList.add(user.getUser_id());
							            }
	                                }
							    }
								StringBuilder sb =new StringBuilder();
								String tip = "";
								List<GroupInfo> groupList = ChatDataManager.getInstance().getGroupsOfUser(groupUser.getUser_id());
								for (GroupInfo groupInfo : groupList) {
									sb.append(groupInfo.getGroup_name()+"");
								}
								if(sb.length()>0){
									tip = tip + sb.replace(sb.length()-1, sb.length(), "").toString();
								}
							    // Opens the transfer-selection screen with the candidate ids, the
							    // member's nickname and the tip text built from the member's group
							    // names.
							    ActivityNavigator.startSelectTransfer(topActivity, 6, uidList,null,1,groupUser.getNickname(),tip);
							}
						}
					}
				});
            	transferDialog.show();
               
            }
        });
    }

    /**
     * Any custom event triggers a membership re-check before the base class handles the event.
     */
    @Override
    public boolean onCustomEvent(Object event) {
        checkGroupMembership();
        return super.onCustomEvent(event);
    }
    
    /**
     * Fills the rows and sets their click behaviour. Nickname and avatar come from groupUser; the
     * remaining fields come from memberDetail. Listeners are replaced on every call, so repeated
     * binds never stack handlers.
     */
    private void bindUserInfo(){
        nickname.setText(groupUser.getNickname());
        // While the image loads, the avatar view shows a transparent placeholder.
        ImageLoader.getInstance().displayImage(groupUser.getAvatar(),avatar,DefaultBitmaps.getTransparent(),resourceHolder);
        if(memberDetail != null){
            email.setText(memberDetail.getEmail());
            phone.setText(memberDetail.getPhoneno());
            qq.setText(memberDetail.getQq());         
            title.setText(memberDetail.getTitle());
            weixin.setText(memberDetail.getWeixin());   
            tuishibenId.setText(memberDetail.getTuishiben_id());
            // The department text is derived from groupUser by UserInfoActivity.showBelongGroups.
            UserInfoActivity.showBelongGroups(belongDep, groupUser);
        }
		// Organization managers get the removal button (unless onlyChangeInfo is set) and a
		// department row that opens the organization chooser for this member. Everyone else gets a
		// hidden button, an invisible department layer and a no-op listener.
		if (currentUser.isOrganizationManager()) {
        	if(onlyChangeInfo){
                disbandButton.setVisibility(View.GONE);
        	}else{
                disbandButton.setVisibility(View.VISIBLE);        	    
        	}
        	belongDepLayer.setVisibility(View.VISIBLE);
		    belongDepRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	ActivityNavigator.startChooseOrganization(SettingUserDetailActivity.this, 2, groupUser.getUser_id(), null);
		        }
		    });
            belongDepHint.setText("修改所属部门");
		} else {
		    disbandButton.setVisibility(View.GONE);
		    belongDepLayer.setVisibility(View.INVISIBLE);
		    belongDepRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            belongDepHint.setText("");
		}
		
		// Rows become editable for managers and for users viewing themselves. For example, a
		// non-manager opening their own profile can edit nickname, title and contact fields, but
		// not the department.
		if (currentUser.isOrganizationManager()
				|| currentUser.getId().equals(groupUser.getUser_id())) {
            nicknameHint.setText("");
            avatarHint.setText("");
            titleHint.setText("");
            phoneHint.setText("");
            emailHint.setText("Email");
            weixinHint.setText("");
            qqHint.setText("QQ");           
            nicknameLayer.setVisibility(View.VISIBLE);
            avatarLayer.setVisibility(View.VISIBLE);
            titleLayer.setVisibility(View.VISIBLE);   
            phoneLayer.setVisibility(View.VISIBLE);   
            emailLayer.setVisibility(View.VISIBLE);   
            phoneLayer.setVisibility(View.VISIBLE);   
            weixinLayer.setVisibility(View.VISIBLE);   
            qqLayer.setVisibility(View.VISIBLE);   
		    // Each editable row opens showEditDialog with a server field key and the text
		    // currently shown. The keys used here ("nickname", "title", "phoneno", "email",
		    // "weixin", "QQ") are the ones onFieldUpdated recognises.
		    nicknameRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		            showEditDialog("nickname",nickname.getText().toString());
		        }
		    });
		    avatarRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		            showAvatarChooser();
		        }
		    });
		    titleRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		            showEditDialog("title", title.getText().toString());
		        }
		    });  
		    
		    phoneRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
	                showEditDialog("phoneno", phone.getText().toString());
		        }
		    });
		    
		    emailRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
	                showEditDialog("email", email.getText().toString());
		        }
		    });		
		    
		    weixinRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
	                showEditDialog("weixin", weixin.getText().toString());
		        }
		    });		
		    
		    qqRoot.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
	                showEditDialog("QQ", qq.getText().toString());
		        }
		    });		
		}else {
            // Read-only mode hides the edit layers and turns most rows inert; only phone and email
            // stay tappable, to call or write to the member.
            nicknameHint.setText("");
            avatarHint.setText("");
            titleHint.setText("");
            phoneHint.setText("");
            emailHint.setText("Email");
            weixinHint.setText("");
            qqHint.setText("QQ");           
            nicknameLayer.setVisibility(View.INVISIBLE);
            avatarLayer.setVisibility(View.INVISIBLE);
            titleLayer.setVisibility(View.INVISIBLE);   
            phoneLayer.setVisibility(View.INVISIBLE);   
            emailLayer.setVisibility(View.INVISIBLE);   
            phoneLayer.setVisibility(View.INVISIBLE);   
            weixinLayer.setVisibility(View.INVISIBLE);   
            qqLayer.setVisibility(View.INVISIBLE);   
            belongDepLayer.setVisibility(View.INVISIBLE);
            nicknameRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            avatarRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            titleRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            
            phoneRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Trims the shown number and does nothing when it is blank, so no empty call
                    // intent is started.
                    String strPhone = phone.getText().toString().trim();
                    if(!strPhone.equals("")){
                        Intent phoneIntent = new Intent("android.intent.action.CALL",  
                                Uri.parse(""+strPhone));   
                          startActivity(phoneIntent);   
                    }
                }
            });
            
            emailRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens an email addressed to the member only when an address is shown.
                    String strEmail = email.getText().toString().trim();
                    if(!strEmail.equals("")){
                        EmailSender sender = new EmailSender(SettingUserDetailActivity.this,groupUser.getNickname(),strEmail);
                        sender.send();
                    }
                }
            });        
            
            weixinRoot.setOnClickListener(new CommonUtils.NoOpClickListener());            
            qqRoot.setOnClickListener(new CommonUtils.NoOpClickListener()); 
            belongDepRoot.setOnClickListener(new CommonUtils.NoOpClickListener());      
		}
    }
    
    /**
     * Shows a text-entry dialog prefilled with the current value and sends the trimmed input to
     * the server under the field key. An empty input only shows a toast. A nickname that fails
     * isValidCompanyName is dropped silently, and because AlertDialog buttons dismiss the dialog,
     * the edit is lost.
     */
    private void showEditDialog(String key,String value){
        String hint = "";
        if(key.equals("nickname")){
            hint = "";
        }else if(key.equals("title")){
            hint = "";
        }else if(key.equals("email")){
            hint = "";
        }else if(key.equals("phoneno")){
            hint = "";
        }else if(key.equals("weixin")){
            hint = "";
        }else if(key.equals("QQ")){
            hint = "";
        }
        // Final copies so the anonymous listeners can capture the hint and the key.
        final String capturedTitle = hint;
        final String fieldKey = key;
        final AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, hint+"");
        final View view = DialogUtils2.createTextEntryView(this);
        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.dialog_edit); 
        editText.setText(value);
        // Places the cursor after the prefilled text so typing appends to it.
        editText.setSelection(value.length());
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String prompt = editText.getText().toString().trim();
                if("".equals(prompt)){
                    CommonUtils.showToast(capturedTitle+"", 10);
                }else{
                	if(fieldKey.equals("nickname") && !CommonUtils.isValidCompanyName(prompt)){
                    	return;
                    }
                    CommonUtils.hideKeyboard(SettingUserDetailActivity.this,editText);
                    // ProfileEditor updates the member's field on the server; a failure is
                    // ignored, so the screen keeps its old value.
                    new ProfileEditor(SettingUserDetailActivity.this,fieldKey,prompt,groupUser.getUser_id(),new ProfileEditor.OnFieldUpdateListener() {
                        
                        @Override
                        public void onFieldUpdateFailed(String field, String value) {
                            
                        }
                        
                        @Override
                        public void onFieldUpdated(String field, String value) {
                            // Local copies change only when memberDetail exists. A nickname change
                            // also updates groupUser and the chat cache, because the nickname row
                            // reads groupUser. bindUserInfo runs in every case to refresh the
                            // rows.
                            if(memberDetail != null){
                                if(field.equals("email")){
                                   memberDetail.setEmail(value);
                                }else if(field.equals("nickname")){
                                    groupUser.setNickname(value);
                                    memberDetail.setNickname(value);
                                    ChatDataManager.getInstance().setUserNickname(groupUser.getUser_id(), value);
                                } else if(field.equals("phoneno")){
                                    memberDetail.setPhoneno(value);
                                }else if(field.equals("QQ")){
                                    memberDetail.setQq(value);
                                } else if(field.equals("title")){
                                    memberDetail.setTitle(value);
                                }else if(field.equals("weixin")){
                                    memberDetail.setWeixin(value);
                                }
                            }
                            bindUserInfo();
                        }
                    }).startUpdate(); 
                            
                }
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {        
                CommonUtils.hideKeyboard(SettingUserDetailActivity.this,editText);
            }
        });

        builder.show();
        // The keyboard is requested after the dialog is shown so it opens for the edit field.
        CommonUtils.showKeyboardDelayed(this,editText);
    }

    private void showTransferDialog() {
        AlertDialog dialog = DialogUtils2.createTitledDialog(this,
                "该成员部分工作正在进行，请将该成员工作交接给其他人。").setPositiveButton(
                "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton("",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<GroupUser> list = ChatDataManager
                                .getInstance()
                                .getCommonGroupUsers(
                                        ChatDataManager.getInstance().getGroupsOfUser(
                                                groupUser.getUser_id()), groupUser.getUser_id());
                        if (list == null || list.size() == 0) {
                            CommonUtils.showToast("没有相同职位的人，请先把配置一个与他职位相同的人", 10);
                        } else {
                            ArrayList<String> uidList = new ArrayList<String>();
                            for (GroupUser user : list) {
                                if (user != null
                                        && !user.getUser_id().equals("")) {
                                    uidList.add(user.getUser_id());
                                }
                            }
                            StringBuilder sb = new StringBuilder();
                            List<GroupInfo> groupList = ChatDataManager
                                    .getInstance().getGroupsOfUser(
                                            groupUser.getUser_id());
                            for (GroupInfo groupInfo : groupList) {
                                sb.append(groupInfo.getGroup_name() + "");
                            }
                            String tip = "";
                            tip = tip
                                    + sb.replace(sb.length() - 1, sb.length(),
                                            "").toString();
                            ActivityNavigator.startSelectTransfer(topActivity,
                                    6,
                                    uidList, null, 1,
                                    groupUser.getNickname(), tip);
                        }
                    }
                }).create();
        dialog.show();
    }
    
    /**
     * Removes the shown member from the current user's company; userId is passed along to
     * delCompanyMember as the last argument. A non-cancelable progress dialog blocks the screen
     * while the request runs.
     */
    public class RemoveMemberTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private String userId;
        private ProgressDialog progressDialog;
        public RemoveMemberTask(String uid) {
            this.userId = uid;
        }
        @Override
        protected Void doInBackground(Void... params) {
            this.result = ServerApi.delCompanyMember(currentUser.getId(),
                    currentUser.getToken(), currentUser.getCom_info().getId(), groupUser.getUser_id(),
                    userId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createTitledDialog(SettingUserDetailActivity.this,
                    "");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            // The progress dialog is closed before the result is handled, so it never outlives the
            // request.
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, SettingUserDetailActivity.this, false)) {
                // When the removed member is the current user, the company id is read before the
                // login company is cleared. That way clearUserFiles receives the company just
                // left, and the user is then sent to switch organization.
                if(groupUser.getUser_id().equals(currentUser.getId())){
                    String id = currentUser.getCom_info().getId();
                    currentUser.setLoginCom_info(null);
                    UserSession.refreshSavedUser(IKanApplication.appContext);
                    ChatDataManager.getInstance().clearUserFiles(id);
                    ActivityNavigator.startSwitchOrganization(IKanApplication.appContext, null, true,false);
                }else{
                   CommonUtils.showToast("", 10);
                   if(ChatDataManager.getInstance().isUserInCrm(groupUser.getUser_id())){
                       ChatDataManager.getInstance().refreshCustomerData();
                   }
                   ChatDataManager.getInstance().removeGroupUser2(
                           groupUser.getUser_id());
                   IKanApplication.finishActivityDelayed(SettingUserDetailActivity.this);
                   ChatDataManager.getInstance().removeGroupChat(groupUser.getUser_id()+ "");
                   ChatDataManager.getInstance().removeGroupChat("ssl_"+groupUser.getUser_id());   
                   ChatDataManager.getInstance().removeUserFromRootGroup(groupUser.getUser_id());
                   ChatDataManager.getInstance().removeContactFav("",groupUser.getUser_id());
                   
                   currentUser.deleteOrganizationManager(groupUser.getUser_id());
                }
            }else{
                CommonUtils.showToast("", 10);
            } 
        }
    }
	
    /**
     * Lists the three avatar options and dispatches on the text of the tapped item to takePhoto or
     * pickFromAlbum; the dialog is dismissed first.
     */
    public void showAvatarChooser(){
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("");
		items.add("");
		items.add("");
		final CharSequence[] finalItems = items.toArray(new CharSequence[items.size()]);
		DialogUtils2.createTitledDialog(this,"").setItems(finalItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				CharSequence selected = finalItems[i];
				if(selected.equals("")) {
					takePhoto();
				} else if(selected.equals("")) {
					pickFromAlbum();
				} 
			}
		}).setTitle("").create().show();		
	}

    
    /**
     * Opens the photo selector; onActivityResult handles a request-code 11 result carrying a
     * "key_photos" list.
     */
    private void pickFromAlbum(){
        ActivityNavigator.startPhotoSelector(this,true);
    }    
	/**
	 * The camera writes the full-size image straight to imagePath through EXTRA_OUTPUT, and the
	 * result comes back as request code 8.
	 */
	public void takePhoto(){
		imagePath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
        startActivityForResult(mIntent, 8);
	}
    /**
     * Runs the avatar pipeline. A picked photo (11) or a camera shot (8) goes to cropping, which
     * returns as 12 and leads to the upload. A 36 request with result 71 carries a chosen user id
     * to RemoveMemberTask. Other codes and any cancelled result do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> imgurls = new ArrayList<String>();
        if(requestCode == 11 && resultCode == Activity.RESULT_OK){
                //处理选择照片返回结果
                Bundle mBundle = data.getExtras();
                // 获取选中照片的路径
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) mBundle.getSerializable("key_photos");
                // Only the first selected path is used, so the selector is expected to return at
                // least one entry.
                Uri imageUri = Uri.fromFile(new File(list.get(0)));
                ActivityNavigator.startCropImage(this, imageUri, 12);
                
        }else if(requestCode == 12 && resultCode == Activity.RESULT_OK){
            if(null != data){
                // The upload reads the file at the cache path tmpUpload.jpg; the returned intent
                // is only checked for null and its contents are not read.
                imagePath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
                ImageCache.loadBitmap(imagePath);
                
                new ProfileEditor(SettingUserDetailActivity.this, "avatar", imagePath, groupUser.getUser_id(),new ProfileEditor.OnFieldUpdateListener() {
                    
                    @Override
                    public void onFieldUpdateFailed(String field, String value) {
                        
                    }
                    
                    @Override
                    public void onFieldUpdated(String field, String value) {
                        // On success the returned value is shown as the new avatar and written
                        // into groupUser, memberDetail (if loaded) and the chat cache, so other
                        // screens pick it up.
                        ImageLoader.getInstance().displayImage(value,avatar,DefaultBitmaps.getTransparent(),resourceHolder);
                        groupUser.setAvatar(value);
                        if(memberDetail != null){
                            memberDetail.setAvatar(value);
                        }
                        ChatDataManager.getInstance().setUserAvatar(groupUser.getUser_id(), value);
                    }
                }).startUpdate();                
            }
        }else if(requestCode == 8 && resultCode == Activity.RESULT_OK){
                imagePath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
                imgurls.add(imagePath);
                // Decodes a scaled copy of the shot. When EXIF reports a rotation, the bitmap is
                // rotated and saved over the same file, so cropping receives an upright image.
                Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(imagePath);
                int rotation = CommonUtils.getExifRotation(imagePath);
                if (rotation != 0){
                    bitmap = CommonUtils.rotateBitmap(rotation, bitmap);
                    CommonUtils.saveBitmapAsJpeg(imagePath, bitmap);
                }
                // Registers the file with the media scanner before cropping starts.
                CommonUtils.scanMediaFile(this, imagePath);
                Uri imageUri = Uri.fromFile(new File(imagePath));
                ActivityNavigator.startCropAvatar(this,imageUri, 12);
        } 
        else if(requestCode == 36 && resultCode == 71){
    		@SuppressWarnings("unchecked")
			ArrayList<String> userIdList = (ArrayList<String>) data.getSerializableExtra("INTENT_TRANFER_USER_ID_KEY");
    		// Only the first chosen id is used, and nothing happens for a null or empty list.
    		if(userIdList != null && !userIdList.isEmpty()){
    			new RemoveMemberTask(userIdList.get(0)).executeOnExecutor(BaseRequest.executor);
        	}
        } 
    }
    
    /**
     * Always returns RESULT_OK and attaches whichever of memberDetail and groupUser exist, so the
     * caller receives edits made here. When onCreate finished early, the result carries no extras.
     */
    @Override
    public void finish(){
        Intent mIntent = new Intent();
        if(null != memberDetail){
            mIntent.putExtra("INTENT_USER_DETAIL_INFO_KEY", memberDetail);    
        }
        if(null != groupUser){
            mIntent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) groupUser);    
        }
        this.setResult(Activity.RESULT_OK, mIntent);
        super.finish();
    }    
}
