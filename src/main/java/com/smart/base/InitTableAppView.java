/*
 * Covers the activity window with a full-screen panel for setting up a table app, driven by the
 * entry for its title in the bundled table_app_init_config.json. An organization manager gets up
 * to two input rows and a submit button; other users get a notice and a button that offers the
 * company's managers. Tapping a row opens a chooser activity and remembers that row in
 * pendingView. The host activity has to forward its results to onActivityResult, which stores the
 * chosen groups or users as that row's view tag and redraws the row. submitInit turns those tags
 * into a ModifyRequest and reports the server's answer through InitTableListener.
 */
package com.smart.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.InitTableAppConfig;
import com.smart.content.InitTableAppResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.ModifyRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class InitTableAppView {
	private GroupsBaseActivity activity;
	private ViewGroup decorView = null;
	private View contentView = null;
	private int statusBarHeight = 0;
	private InitTableAppConfig.InitTableAppWrapper initConfig = null;
	private String title;
	ApplicationConfigContent.ApplicationConfigItem appConfig = null;
	TextView valueText1;
	TextView valueText2;
	private String appId;
	/**
	 * Row tags hold the current selection: a list of GroupInfo for a type "1" row and a list of
	 * GroupUser for type "2" or "3".
	 */
	RelativeLayout rootLayout1;
	RelativeLayout rootLayout2;
	/**
	 * Row that launched the latest chooser; onActivityResult writes the result into its tag.
	 */
	private View pendingView = null;
	private InitTableListener listener;
	
	public InitTableAppView(GroupsBaseActivity activity,String appId,String title,InitTableListener listener) {
		this.activity = activity;
		this.title = title;
		this.appId = appId;
		// Null when no config entry matches the title; show() then adds nothing and returns false.
		this.initConfig = loadInitConfig(this.title);
		this.listener = listener;
		// Inside a parent activity, the parent's decor view is used so the panel covers the whole
		// window.
		if(this.activity.getParent() != null)
			decorView = (ViewGroup)this.activity.getParent().getWindow().getDecorView();
		else
			decorView = (ViewGroup)activity.getWindow().getDecorView();
	}
	
	/**
	 * Reads the platform's internal status_bar_height dimension by reflection; any failure yields
	 * 0, so the panel gets no top padding.
	 */
	private int getStatusBarHeight() {
		int result = 0;
        try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object instance = c.newInstance();
			int resourceId = Integer.parseInt(c.getField("status_bar_height").get(instance).toString());
			result = activity.getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }
	
	public void dismiss() {
		decorView.removeView(contentView);
	}

	/**
	 * Returns whether the panel was added; false only when no config entry was found.
	 */
	public boolean show() {
		if(this.initConfig == null) {
			return false;
		}
		statusBarHeight = getStatusBarHeight();
		contentView = activity.getLayoutInflater().inflate(
				R.layout.view_init_table_app,
				null);
		// Consuming every touch stops taps from reaching the views under the panel.
		contentView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Top padding keeps the panel's title bar below the status bar.
		contentView.setPadding(0, statusBarHeight, 0, 0);
		Button initButton = (Button) contentView.findViewById(R.id.init_btn);
		TextView title1 = (TextView) contentView.findViewById(R.id.init_title_1);
		valueText1 = (TextView) contentView.findViewById(R.id.init_text_1);
		TextView name1 = (TextView) contentView.findViewById(R.id.init_name_1);
		rootLayout1 = (RelativeLayout) contentView.findViewById(R.id.init_root_1);
		TextView title2 = (TextView) contentView.findViewById(R.id.init_title_2);
		valueText2 = (TextView) contentView.findViewById(R.id.init_text_2);
		TextView name2 = (TextView) contentView.findViewById(R.id.init_name_2);
		rootLayout2 = (RelativeLayout) contentView.findViewById(R.id.init_root_2);
		// Only the first two config entries are used; with an empty or missing list both rows keep
		// their layout defaults.
		if(initConfig.getConfig_list() != null && !initConfig.getConfig_list().isEmpty()) {
			title1.setText(initConfig.getConfig_list().get(0).getHint());
			name1.setText(initConfig.getConfig_list().get(0).getName());
			// The row type is kept on the value text's tag, where refreshValue reads it to know
			// what the row tag holds.
			valueText1.setTag(initConfig.getConfig_list().get(0).getType());
			bindClickAction(rootLayout1, initConfig.getConfig_list().get(0).getType());
			// With a single entry the second row is hidden, and submitInit skips it because it
			// checks that row's visibility.
			if(initConfig.getConfig_list().size() == 1) {
				title2.setVisibility(View.GONE);
				rootLayout2.setVisibility(View.GONE);
			}
			else {
				title2.setVisibility(View.VISIBLE);
				rootLayout2.setVisibility(View.VISIBLE);
				title2.setText(initConfig.getConfig_list().get(1).getHint());
				name2.setText(initConfig.getConfig_list().get(1).getName());
				valueText2.setTag(initConfig.getConfig_list().get(1).getType());
				bindClickAction(rootLayout2, initConfig.getConfig_list().get(1).getType());
			}
		}
		TextView empty_hint = (TextView) contentView.findViewById(R.id.init_empty_hint);
		empty_hint.setText("该应用还没有初始化\n\n请联系管理员运行一次应用以初始化该应用");
		//没有管理权限的则展示“没有初始化的说明”，否则就展示输入框
		LinearLayout init_root = (LinearLayout) contentView.findViewById(R.id.init_root);
		TextView initTitle = (TextView)contentView.findViewById(R.id.groups_titlebar_left_text);
		initTitle.setText(title);
		// Managers get the input rows and a submit action; other users get the notice and a button
		// that lists managers.
		if(UserSession.getCurrentUser().isOrganizationManager()) {
			init_root.setVisibility(View.VISIBLE);
			empty_hint.setVisibility(View.GONE);
			initButton.setText("");
			initButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					submitInit();
				}
			});
		}
		else {
			init_root.setVisibility(View.GONE);
			empty_hint.setVisibility(View.VISIBLE);
			initButton.setText("");
			initButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showManagers(activity);
				}
			});
		}
		android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout backbtn = (LinearLayout)this.contentView.findViewById(R.id.groups_titlebar_left_btn);
		backbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
		// Added to the decor view rather than the activity's content, so it also covers the
		// activity's own title bar.
		decorView.addView(contentView, layoutParams);
		return true;
	}

	/**
	 * Type "1" opens the group chooser with request 29, type "3" a user chooser limited to members
	 * of the groups in row 1 (request 6), and type "2" a user chooser with no owner list (request
	 * 8); any other type leaves the row without a click action.
	 */
	private void bindClickAction(View root,String init_type) {
		if(init_type.equals("1")) {
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					//选择分组
					pendingView = view;
					ArrayList<GroupInfoContent.GroupInfo> selectedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
					// Groups already held in the row's tag are passed as the preselection.
					ArrayList<GroupInfoContent.GroupInfo> tagsObj = (ArrayList<GroupInfoContent.GroupInfo>)view.getTag();
					if(tagsObj != null)
						selectedGroups.addAll(tagsObj);
					ActivityNavigator.startChooseOrganization(activity, 29, selectedGroups);
				}
			});
		}
		else if(init_type.equals("3")) {
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					//从所选分组的成员中选人
					ArrayList<GroupInfoContent.GroupInfo> tagsObj_1 = (ArrayList<GroupInfoContent.GroupInfo>)rootLayout1.getTag();
					// Users can be chosen only after row 1 has groups; the toast shows the first
					// config entry's name.
					if(tagsObj_1 == null || tagsObj_1.isEmpty()) {
						CommonUtils.showToast("" + initConfig.getConfig_list().get(0).getName(), 10);
					}
					else {
						pendingView = arg0;
						//已选中的人员
						ArrayList<GroupInfoContent.GroupUser> selected_tagsObj = (ArrayList<GroupInfoContent.GroupUser>)arg0.getTag();
						ArrayList<String> selectedUsers = new ArrayList<String>();
						if(selected_tagsObj != null) {
							for(GroupInfoContent.GroupUser li : selected_tagsObj) {
								selectedUsers.add(li.getUser_id());
							}
						}
						
						//找到所选择分组下的用户
						ArrayList<String> ownerUsers = new ArrayList<String>();
						if(tagsObj_1 != null) {
							for(GroupInfoContent.GroupInfo li : tagsObj_1) {
								if(li != null) {
									for(GroupInfoContent.GroupUser li_2 : li.getGroup_users()) {
										if(!ownerUsers.contains(li_2.getUser_id()))
											ownerUsers.add(li_2.getUser_id());
									}
								}
							}
						}
						
						ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, 6, ownerUsers, selectedUsers);
					}
				}
			});
		}
		else if(init_type.equals("2")) {
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					//选择人员
					pendingView = arg0;
					ArrayList<GroupInfoContent.GroupUser> tagsObj = (ArrayList<GroupInfoContent.GroupUser>)arg0.getTag();
					ArrayList<String> users = new ArrayList<String>();
					if(tagsObj != null) {
						for(GroupInfoContent.GroupUser user : tagsObj) {
							users.add(user.getUser_id());
						}
					}
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, 8, (ArrayList<String>)null, users);
				}
			});
		}
	}
	
	/**
	 * Called after a successful submit: onInitSaved when the current user still manages or
	 * operates the app's data, onAppCleared when the app config was removed.
	 */
	public static interface InitTableListener {
		void onInitSaved();
		void onAppCleared();
	}
	
	/**
	 * Row 1 must hold at least one group, sent as a JSON array of ids such as ["g1","g2"]; a
	 * visible row 2 must be non-empty. For type "2" its user ids go out as reporters; for type "3"
	 * a single approver item pairs the first stable approver's excel key with the first chosen
	 * user. Any part not filled stays an empty string.
	 */
	public void submitInit() {
		ArrayList<GroupInfoContent.GroupInfo> tagsObj_1 = (ArrayList<GroupInfoContent.GroupInfo>)rootLayout1.getTag();
		ArrayList<GroupInfoContent.GroupUser> tagsObj_2 = (ArrayList<GroupInfoContent.GroupUser>)rootLayout2.getTag();
		String group_ids = "";
		String reporters = "";
		String approver = "";
		if(tagsObj_1 == null || tagsObj_1.isEmpty()) {
			CommonUtils.showToast("" + initConfig.getConfig_list().get(0).getName(), 10);
			return;
		}
		else {
			ArrayList<String> group_ids_list = new ArrayList<String>();
			for(GroupInfoContent.GroupInfo li : tagsObj_1) {
				group_ids_list.add(li.getGroup_id());
			}
			group_ids = JSON.toJSONString(group_ids_list);
		}
		if(rootLayout2.getVisibility() == View.VISIBLE) {
			if(tagsObj_2 == null || tagsObj_2.isEmpty()) {
				CommonUtils.showToast("" + initConfig.getConfig_list().get(1).getName(), 10);
				return;
			}
			else {
				if(initConfig.getConfig_list().get(1).getType().equals("2")) {
					ArrayList<String> ids = new ArrayList<String>();
					for(GroupInfoContent.GroupUser li : tagsObj_2) {
						ids.add(li.getUser_id());
					}
					reporters = JSON.toJSONString(ids);
				}
				else if(initConfig.getConfig_list().get(1).getType().equals("3")) {
					// If the stored app or its first stable approver is missing, approver stays
					// empty and the request is still sent.
					appConfig = AppSettings.getTableAppById(this.appId);
					if(appConfig != null) {
						ExcelAppModuleContent.ExcelAppApproverItem first_approver = appConfig.getExcel_app().getFirstStableApprover();
						if(first_approver != null) {
							ExcelAppModuleContent.ExcelAppApproverItem app_item = new ExcelAppModuleContent.ExcelAppApproverItem();
							app_item.setExcel_key(first_approver.getExcel_key());
							app_item.setExcel_user_id(tagsObj_2.get(0).getUser_id());
							ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approvers = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
							approvers.add(app_item);
							approver = JSON.toJSONString(approvers,new CommonUtils.NonEmptyValueFilter());
						}
					}
				}
			}
		}
		ModifyRequest req = new ModifyRequest(appId,group_ids,reporters,approver);
		req.setListener(new RequestCallback() {
			@Override
			public void onComplete(BaseContent content) {
				// Progress is dismissed before the response is checked, so it closes whatever the
				// outcome.
				activity.dismissProgress();
				if(!CommonUtils.checkResponseSuccess(content, activity,false)) {
					CommonUtils.showToast("操作失败,请重试", 10);
				}
				else {
					InitTableAppResultContent wrapper = (InitTableAppResultContent)content;
					ApplicationConfigContent.ApplicationConfigItem refresh_app = wrapper.getData();
					// The returned item is given this view's app id before it is stored in
					// AppSettings.
					refresh_app.setApp_id(appId);
					if(refresh_app.isDataManager(activity.currentUser.getId()) || refresh_app.isDataOperator(activity.currentUser.getId())) {
						// Before storing, the returned item's config_init, when present, is marked
						// be_changed "1".
						if(refresh_app.getConfig_init() != null)
							refresh_app.getConfig_init().setBe_changed("1");
						AppSettings.addTableApp(refresh_app);
						if(listener != null)
							listener.onInitSaved();
					}
					else {
						//没有权限了，应该整个appconfig被清掉
						AppSettings.removeTableAppById(appId);
						if(listener != null)
							listener.onAppCleared();
					}
					CommonUtils.showToast("", 10);
				}
			}
	
			@Override
			public void onStart() {
				activity.showSubmitProgress();
			}
		});
		req.execute2();
	}
	
	/**
	 * Collects the company's managers with the current user moved to the end, and opens the assign
	 * dialog only when at least two of those ids resolve to known group users. Example: managers
	 * [m1, me] become [m1, me] after the remove and re-add, so both are looked up.
	 */
	public static void showManagers(Activity joinActivity) {
		UserProfile profile = UserSession.getCurrentUser();
		ArrayList<String> li = new ArrayList<String>();
		if(profile != null && profile.getCom_info().getManagers() != null)
			li.addAll(profile.getCom_info().getManagers());
		if(li != null) {
			li.remove(profile.getId());
			li.add(profile.getId());
			if(li.size() > 1) {
				ArrayList<GroupInfoContent.GroupUser> userInfos = new ArrayList<GroupInfoContent.GroupUser>();
				for(String currOwner : li) {
					GroupInfoContent.GroupUser userInfo = ChatDataManager.getInstance().getGroupUser(currOwner);
					if(userInfo != null)
						userInfos.add(userInfo);
				}
				if(userInfos.size() > 1) {
					CommonUtils.assignUsers(joinActivity, userInfos);
				}
			}
		}
	}
	
	/**
	 * Chooses the value text that belongs to the row, falling back to row 1's, and redraws it from
	 * the row's tag according to the type stored on that text.
	 */
	private void refreshValue(View rootLayout) {
		TextView valueText = valueText1;
		if(rootLayout == rootLayout1)
			valueText = this.valueText1;
		else if(rootLayout == rootLayout2)
			valueText = this.valueText2;
		String type = (String)valueText.getTag();
		if(type.equals("1")) {
			ArrayList<GroupInfoContent.GroupInfo> li_1 = (ArrayList<GroupInfoContent.GroupInfo>)rootLayout.getTag();
			valueText.setText(CommonUtils.joinGroupNames(li_1));
			//1变化的同时，过滤与之相应的2
			if(rootLayout2.getVisibility() == View.VISIBLE) {
				ArrayList<GroupInfoContent.GroupUser> li_2 = (ArrayList<GroupInfoContent.GroupUser>)rootLayout2.getTag();
				// Example: the chosen group A holds u1 and u2 and the selected users are u1 and
				// u3, so only u1 is kept; an empty user selection is left as it is.
				if(li_1 == null || li_1.isEmpty()) {
					rootLayout2.setTag(null);
					valueText2.setText("");
				}
				else {
					if(li_2 != null && !li_2.isEmpty()) {
						ArrayList<GroupInfoContent.GroupUser> remain_li_2 = new ArrayList<GroupInfoContent.GroupUser>();
						for(GroupInfoContent.GroupUser lj : li_2) {
							//只保留仍在所选分组中的人员
							for(GroupInfoContent.GroupInfo li : li_1) {
								if(li.isUserInGroup(lj.getUser_id())) {
									remain_li_2.add(lj);
									break;
								}
							}
						}
						rootLayout2.setTag(remain_li_2);
						valueText2.setText(CommonUtils.joinUserNames(remain_li_2));
					}
				}
			}
		}
		else if(type.equals("2") || type.equals("3")) {
			ArrayList<GroupInfoContent.GroupUser> li = (ArrayList<GroupInfoContent.GroupUser>)rootLayout.getTag();
			valueText.setText(CommonUtils.joinUserNames(li));
		}
	}
	
	/**
	 * Only request code 36 is handled: result code 3 carries users under INTENT_JOB_OWNERS_KEY,
	 * and RESULT_OK carries groups under INTENT_GROUP_LIST_KEY.
	 */
	public void onActivityResult(int code,int resultCode, Intent data) {
		if(code == 36 && resultCode == 3) {
			if(data != null) {
				ArrayList<GroupInfoContent.GroupUser> li = (ArrayList<GroupInfoContent.GroupUser>)data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
				pendingView.setTag(li);
				refreshValue(pendingView);
			}
		}
		else if(code == 36 && resultCode == Activity.RESULT_OK) {
			if(data != null) {
				ArrayList<GroupInfoContent.GroupInfo> li = (ArrayList<GroupInfoContent.GroupInfo>)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
				ArrayList<GroupInfoContent.GroupInfo> fixed_li = new ArrayList<GroupInfoContent.GroupInfo>();
				if(li != null) {
					for(GroupInfoContent.GroupInfo group : li) {
						// Each returned group is replaced by ChatDataManager's copy with the same
						// id, so refreshValue and the type "3" chooser read membership from that
						// copy.
						fixed_li.add(ChatDataManager.getInstance().findGroupInfo(group.getGroup_id()));
					}
					
				}
				pendingView.setTag(fixed_li);
				refreshValue(pendingView);
			}
		}
	}
	
	/**
	 * Returns the first entry whose name equals app_name, or null when nothing matches or reading
	 * or parsing the asset throws.
	 */
	private InitTableAppConfig.InitTableAppWrapper loadInitConfig(String app_name) {
		AssetManager am = IKanApplication.appContext.getAssets(); 
		try {
			String content = CommonUtils.readStreamToString(am.open("table_app_init_config.json"));
			InitTableAppConfig config = ServerApi.parseContent(content, InitTableAppConfig.class);
			if(config != null && config.getData() != null) {
				for(InitTableAppConfig.InitTableAppWrapper li : config.getData()) {
					if(li.getName().equals(app_name)) {
						return li;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
