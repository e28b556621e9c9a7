/*
 * Builds the "me" tab. It shows the user's and organisation's names, ids and avatar, shows the
 * admin entry only to organisation managers, and sets the theme background. Taps on settings rows
 * go to other screens through ActivityNavigator or Router paths. onCreate wires the views in
 * restoreConnection, and refreshUserInfo fills them, running again on a user change and on
 * "system" GroupChatContent events. Logout asks for confirmation, starts a background server
 * logout, clears the session and opens the init screen. When hosted by SmartCoverTabActivity, the
 * unread total is also reflected in the parent's tip.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.GroupChatContent;
import com.smart.content.UserAnalysisContent;
import com.smart.content.UserProfile;
import com.smart.custom.PresentationDialog;
import com.smart.custom.RoundAvatar;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.LogoutRequest;
import com.smart.service.ChatDataManager;

public class HomeMoreActivity extends GroupsBaseActivity implements View.OnClickListener
{
	public static String TAG = "HomeMoreActivity";
	private TextView currentThemeName;
	private RelativeLayout currentThemeRoot, exitRoot, aboutRoot,
			customizeRoot, useHabitRoot, newFunctionRoot, remindRoot, safetyPrivacyRoot;
	private RelativeLayout companyAdminRoot, switchCompanyRoot, settingRoot, recommendRoot, rootLayout;
	private LinearLayout leftButton, rightButton;
	private TextView titleText;
	private TextView companyName;
	private TextView userName;
	private TextView companyId;
	private TextView userId;
	private LinearLayout companyNewMessageTip;
	private ImageView switchDivider;
	private RoundAvatar userAvatar;
	/**
	 * Non-null while a server logout is running, which stops a second task from starting;
	 * finishLogout sets it back to null.
	 */
	private LogoutTask logoutTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_home_more);
		super.onCreate(savedInstanceState);
		// The view lookups in restoreConnection need the layout that setContentView installed
		// above.
		restoreConnection();
	}

	@Override
	public void onUserChanged(boolean isNewUser)
	{
		refreshUserInfo();
	}

	public void updateNewMessageTip(int totalCount)
	{
		// Any positive count shows both this tip and the parent tab's tip, and zero or less hides
		// both. This casts getParent() to SmartCoverTabActivity, so callers must first check the
		// host type, as refreshUserInfo does.
		if (totalCount > 0)
		{
			companyNewMessageTip.setVisibility(View.VISIBLE);
			((SmartCoverTabActivity) getParent()).setNewMessageTipVisible(true);
		}
		else
		{
			companyNewMessageTip.setVisibility(View.INVISIBLE);
			((SmartCoverTabActivity) getParent()).setNewMessageTipVisible(false);
		}
	}

	/**
	 * 初始化界面控件及点击事件
	 */
	public void restoreConnection()
	{
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		exitRoot = (RelativeLayout) findViewById(R.id.setting_exit_root);
		exitRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmLogout();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("我");
		settingRoot = (RelativeLayout) findViewById(R.id.more_setting_root);
		settingRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityNavigator.startSetting(HomeMoreActivity.this);
			}
		});
		currentThemeName = (TextView) findViewById(R.id.setting_current_theme_name);
		currentThemeRoot = (RelativeLayout) findViewById(R.id.setting_current_theme_root);
		companyAdminRoot = (RelativeLayout) findViewById(R.id.more_company_admin_setting_root);
		companyAdminRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityNavigator.startOrganizationManage(HomeMoreActivity.this);
			}
		});
		switchCompanyRoot = (RelativeLayout) findViewById(R.id.more_switch_company_root);
		switchCompanyRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityNavigator.startSwitchOrganization(HomeMoreActivity.this, null, false, false);
			}
		});
		companyName = (TextView) findViewById(R.id.more_company_name);
		recommendRoot = (RelativeLayout) findViewById(R.id.more_recommend_root);
		recommendRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty promotion link opens the promotion screen, and any other value opens
				// the share screen.
				if (currentUser.getTuiguang_link().equals(""))
					ActivityNavigator.startTuiGuang(HomeMoreActivity.this);
				else
					ActivityNavigator.startTuiGuangShare(HomeMoreActivity.this);
			}
		});
		companyNewMessageTip = (LinearLayout) findViewById(R.id.more_company_new_message_tip);
		// The tip starts hidden until refreshUserInfo reads the unread total.
		companyNewMessageTip.setVisibility(View.INVISIBLE);
		userAvatar = (RoundAvatar) findViewById(R.id.more_user_avatar);
		userName = (TextView) findViewById(R.id.more_user_name);
		userId = (TextView) findViewById(R.id.more_user_id);
		companyId = (TextView) findViewById(R.id.more_company_id);
		switchDivider = (ImageView) findViewById(R.id.more_switch_divider);
		aboutRoot = (RelativeLayout) findViewById(R.id.setting_about_root);
		// The about and remind rows, and the new-function row below, go through this activity's
		// onClick switch rather than their own listeners.
		aboutRoot.setOnClickListener(this);
		newFunctionRoot = (RelativeLayout) findViewById(R.id.setting_new_function_root);
		newFunctionRoot.setVisibility(View.GONE);
		newFunctionRoot.setOnClickListener(this);
		remindRoot = (RelativeLayout) findViewById(R.id.setting_remind_root);
		remindRoot.setOnClickListener(this);
		customizeRoot = (RelativeLayout) findViewById(R.id.setting_customize_root);
		customizeRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityNavigator.startSettingTheme(HomeMoreActivity.this);
			}
		});
		useHabitRoot = (RelativeLayout) findViewById(R.id.setting_use_habit_root);
		useHabitRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Router.getInstance().open("set/habit");
			}
		});
		safetyPrivacyRoot = (RelativeLayout) findViewById(R.id.setting_safty_privacy_root);
		safetyPrivacyRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Router.getInstance().open("set/safe");
			}
		});
	}

	private void confirmLogout()
	{
		DialogUtils2.createTitledDialog(this, "确定退出登录?").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (logoutTask == null)
				{
					// The task reads currentUser into its own field when it is constructed, so it
					// must be created before the session is cleared a few lines below.
					logoutTask = new LogoutTask();
					logoutTask.executeOnExecutor(BaseRequest.executor);
				}
				if (UserSession.isTestCompany())
				{
					PresentationDialog.remove();
					// The test-company logout request also reads the user id and token, so it too
					// runs before UserSession.setCurrentUser(null, false).
					LogoutRequest logout = new LogoutRequest(currentUser.getId(), currentUser.getToken(),
							UserSession.getCompanyId());
					logout.execute2();
				}
				// The session is cleared and the init screen opened right away, without waiting
				// for the background logout to finish.
				UserSession.setCurrentUser(null, false);
				UserSession.refreshSavedUser(HomeMoreActivity.this);
				ActivityNavigator.startInitForLogout(HomeMoreActivity.this);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create().show();
	}

	public void refreshUserInfo()
	{
		UserProfile user = currentUser;
		// Without organisation info, both organisation fields are blanked rather than keeping old
		// text.
		if (user.getCom_info() != null)
		{
			companyName.setText(user.getCom_info().getCompany_name());
			companyId.setText("组织ID: " + user.getCom_info().getShow_id());
		}
		else
		{
			companyName.setText("");
			companyId.setText("");
		}
		ImageLoader.getInstance().displayImage(user.getAvatar(), userAvatar, DefaultBitmaps.getTransparent(),
				resourceHolder);
		userName.setText(user.getNickname());
		userId.setText("NovaID: " + user.getTuishiben_id());
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) switchDivider.getLayoutParams();
		// The divider's left margin follows the admin row: 0 when that row is hidden, and 10 dp
		// converted to pixels when it is shown.
		if (!user.isOrganizationManager())
		{
			companyAdminRoot.setVisibility(View.GONE);
			layoutParams.leftMargin = 0;
		}
		else
		{
			companyAdminRoot.setVisibility(View.VISIBLE);
			layoutParams.leftMargin = CommonUtils.dpToPx(10.0F);
		}
		switchDivider.setLayoutParams(layoutParams);
		// 更新当前主题背景
		AppConstants.ThemeStyle style = AppConstants.getThemeStyle(UserSession.getThemeName());
		// The theme row's background comes from the settingRes of the style that matches the saved
		// theme name.
		currentThemeRoot.setBackgroundResource(style.settingRes);
		// Only a SmartCoverTabActivity host gets the unread update, which keeps the cast in
		// updateNewMessageTip valid.
		if (getParent() != null && getParent() instanceof SmartCoverTabActivity)
		{
			int totalCount = ChatDataManager.getInstance().getTotalCount();
			updateNewMessageTip(totalCount);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setting_profile_root:
				ActivityNavigator.startCompleteContact(HomeMoreActivity.this, false);
				break;
			case R.id.setting_about_root:
				Router.getInstance().open("set/about");
				break;
			case R.id.setting_remind_root:
				ActivityNavigator.startSettingRemind(HomeMoreActivity.this);
				break;
		}
	}

	@Override
	public boolean onCustomEvent(Object event)
	{
		// Only chat events of type "system" refresh the user info, and every event is still passed
		// to super.
		if (event instanceof GroupChatContent)
		{
			GroupChatContent chat = (GroupChatContent) event;
			if (chat != null)
			{
				String type = chat.getType();
				if (type.equals("system"))// 系统消息
				{
					refreshUserInfo();
				}
			}
		}
		return super.onCustomEvent(event);
	}

	/**
	 * Runs ServerApi.logout on BaseRequest.executor for the user captured when the task was built.
	 * It clears logoutTask when finished so a later logout can start again.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void>
	{
		private final UserProfile user = currentUser;

		@Override
		protected Void doInBackground(Void... params)
		{
			logout(params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			finishLogout(result);
		}

		protected void finishLogout(Void result)
		{
			logoutTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected void logout(Void... params)
		{
			ServerApi.logout(user.getId(), user.getToken());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		companyNewMessageTip = null;
	}

	private class LoadAnalysisTask extends AsyncTask<Void, Void, Void>
	{
		private UserAnalysisContent analysis = null;
		private ProgressDialog dialog;

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchAnalysis(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			handleResult(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = DialogUtils.createTitledDialog(HomeMoreActivity.this, "请稍候...");
			dialog.setCancelable(false);
			dialog.show();
		}

		protected Void fetchAnalysis(Void... params)
		{
			if (currentUser != null)
			{
				analysis = ServerApi
						.getUserAnalysisResult(currentUser.getId(), currentUser.getToken());
			}
			return null;
		}

		protected void handleResult(Void result)
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (CommonUtils.checkResponseSuccess(analysis, HomeMoreActivity.this, false) && analysis.getData() != null)
			{
				UserAnalysisContent.UserAnalysis data = analysis.getData();
				ActivityNavigator.startAppraise(HomeMoreActivity.this, data);
				ChatDataManager.getInstance().saveMyAnalysis(data);
			}
			else
				CommonUtils.showToast("获取数据失败", 10);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handle = false;
		// The back key always finishes this screen and reports the event as handled; other keys go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handle = true;
			finish();
		}
		else
			handle = super.onKeyDown(keyCode, event);
		return handle;
	}
}
