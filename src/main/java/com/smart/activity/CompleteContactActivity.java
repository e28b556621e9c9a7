/*
 * Shows which of the signed-in user's contact methods and third-party accounts are linked, and
 * lets the user link or unlink each one. Every row's click handler reads the shared static
 * currentUser to pick a bind flow or an unbind flow. Confirmed actions start AsyncTasks on
 * BaseRequest.executor; their post-execute steps update currentUser or UserSession and then call
 * refreshBindingStatus to redraw the row hints. Third-party linking runs through one
 * ThirdLoginDialog kept in authHelper, which also receives forwarded activity results and WeChat
 * broadcast responses. The deleteTask, bindTask and refreshTask fields stop a second request of
 * the same kind from starting while one is still running.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.UserLoginContent;
import com.smart.custom.ThirdLoginDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Row hints are not drawn in onCreate; refreshBindingStatus draws them when the base-class
 * onUserChanged hook runs or when a task finishes. The click handlers read currentUser at the
 * moment of the click, so they follow the latest state rather than what the hints show.
 */
public class CompleteContactActivity extends GroupsBaseActivity {
    private LinearLayout titleLeftButton;
    private TextView titleText;
    
    /**
     * Passed to the server as the contact type. BindContactTask and DeleteContactTask compare
     * against these constants with ==, so the caller must pass the constants themselves, not equal
     * strings built elsewhere.
     */
    private static final String TYPE_EMAIL = "email";
	private static final String TYPE_PHONE = "phone";
	/**
	 * Each task field is non-null only while its task runs, and the task's own result handler sets
	 * it back to null. A launch is skipped while the field is set.
	 */
	private DeleteContactTask deleteTask = null;
	private BindContactTask bindTask = null;
	private RefreshEmailTask refreshTask = null;
	
	private RelativeLayout bindPhoneRoot = null;
	private TextView bindPhoneHint = null;
	private RelativeLayout bindEmailRoot = null;
	private TextView bindEmailHint = null;
	private RelativeLayout qqRoot = null;
	private TextView qqHint = null;
	private RelativeLayout sinaRoot = null;
	private TextView sinaHint = null;
	private RelativeLayout tencentWeiboRoot = null;
	private TextView tencentWeiboHint = null;
	private RelativeLayout baiduRoot = null;
	private TextView baiduHint = null;
	private RelativeLayout googleRoot = null;
	private TextView googleHint = null;
	private RelativeLayout wechatRoot = null;
	private TextView wechatHint = null;
	
	/**
	 * Kept as a field, not a local, because onActivityResult and onBroadcastEvent deliver later
	 * login responses to the same helper that started the login.
	 */
	private ThirdLoginDialog authHelper = null;
	/**
	 * When true, finish() also navigates back to the cover tab.
	 */
	private boolean chooseOrganization = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_complete_contact);
	    // Defaults to false when the launching intent does not carry the extra.
	    chooseOrganization = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);

	    initViews();
	}
	
	private void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("绑定账号");
        
        bindPhoneRoot = (RelativeLayout) findViewById(R.id.bind_phone_root);
        bindPhoneRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null or empty phone list starts the bind flow. Otherwise the tap offers to
				// unbind, and the unbind uses only the first phone in the list.
				if (GroupsBaseActivity.currentUser.getPhones() == null || GroupsBaseActivity.currentUser.getPhones().isEmpty()) {
					showPhoneBindDialog();
				} else {
					confirmUnbindPhone();
				}
			}
		});
        bindPhoneHint = (TextView) findViewById(R.id.bind_phone_hint);
        bindEmailRoot = (RelativeLayout) findViewById(R.id.bind_email_root);
        bindEmailRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Three cases, chosen from the first entry of emails_check: no email means bind; a
				// checked flag of "0" (unverified) means a menu to resend the mail or unbind; any
				// other flag means a confirmation to unbind.
				if (GroupsBaseActivity.currentUser.getEmails_check() == null || GroupsBaseActivity.currentUser.getEmails_check().isEmpty()) {
					showEmailBindDialog();
				} else if (GroupsBaseActivity.currentUser.getEmails_check().get(0).getChecked().equals("0")) { // need check
					showEmailActionsDialog();
				} else {
					confirmUnbindEmail();
				}
			}
		});
        bindEmailHint = (TextView) findViewById(R.id.bind_email_hint);
        qqRoot = (RelativeLayout) findViewById(R.id.bind_qq_root);
        qqRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A valid flag of "1" marks the account as linked, so the tap asks to unbind. Any
				// other value starts a fresh login for that platform. The same pattern repeats for
				// each third-party row below.
				if (GroupsBaseActivity.currentUser.getQq_valid().equals("1")) {
                    confirmUnbindThirdParty(3);
                } else {
                	startBinding(3);
                }
			}
		});
        qqHint = (TextView) findViewById(R.id.bind_qq_hint);
        sinaRoot = (RelativeLayout) findViewById(R.id.bind_sina_root);
        sinaRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GroupsBaseActivity.currentUser.getSina_weibo_valid().equals("1")) {
                    confirmUnbindThirdParty(2);
                } else {
                	startBinding(2);
                }
			}
		});
        sinaHint = (TextView) findViewById(R.id.bind_sina_hint);
        tencentWeiboRoot = (RelativeLayout) findViewById(R.id.bind_tencent_weibo_root);
        tencentWeiboRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GroupsBaseActivity.currentUser.getTencent_weibo_valid().equals("1")) {
                    confirmUnbindThirdParty(1);
                } else {
                	startBinding(1);
                }
			}
		});
        tencentWeiboHint = (TextView) findViewById(R.id.bind_tencent_weibo_hint);
        baiduRoot = (RelativeLayout) findViewById(R.id.bind_baidu_root);
        baiduRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GroupsBaseActivity.currentUser.getBaidu_valid().equals("1")) {
                    confirmUnbindThirdParty(7);
                } else {
                	startBinding(7);
                }
			}
		});
        baiduHint = (TextView) findViewById(R.id.bind_baidu_hint);
        googleRoot = (RelativeLayout) findViewById(R.id.bind_google_root);
        googleRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GroupsBaseActivity.currentUser.getGoogle_valid().equals("1")) {
                    confirmUnbindThirdParty(5);
                } else {
                	startBinding(5);
                }
			}
		});
        googleHint = (TextView) findViewById(R.id.bind_google_hint);
        wechatRoot = (RelativeLayout) findViewById(R.id.bind_wechat_root);
        wechatRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GroupsBaseActivity.currentUser.getWeixin_valid().equals("1")) {
                    confirmUnbindThirdParty(28);
                } else {
                	startBinding(28);
                }
			}
		});
        wechatHint = (TextView) findViewById(R.id.bind_wechat_hint);
        
	}
	
	// type: 3 QQ, 2 Sina Weibo, 1 Tencent Weibo, 7 Baidu, 5 Google, 28 WeChat
	private void startBinding(int type) {
		// A new helper replaces any earlier one on each tap, so late results from a previous
		// attempt are no longer forwarded. The success callback ignores the organization list it
		// receives and only shows a toast and redraws the hints.
		authHelper = new ThirdLoginDialog(this, new ThirdLoginDialog.ThirdLoginCallback() {
			
			@Override
			public void onResult(ArrayList<OrganizationInfoContent> data) {
				CommonUtils.showToast("绑定成功", 10);
				refreshBindingStatus();
			}
		}, false);
		// A type code with no matching branch starts no login, but authHelper has still been
		// replaced.
		if (type == 3) {
			authHelper.loginQq();
		} else if (type == 2) {
			authHelper.loginSina();
		} else if (type == 1) {
			authHelper.loginTencentWeibo();
		} else if (type == 7) {
			authHelper.loginBaidu();
        } else if (type == 5) {
        	authHelper.loginGoogle();
        } else if (type == 28) {
        	// The activity is recorded in the shared static field before the WeChat login starts.
        	// The response comes back later through onBroadcastEvent, not through this call.
        	GroupsBaseActivity.lastActivity = this;
        	IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        	authHelper.loginWeChat(wxApi);
        }
	}
	
	private void showPhoneBindDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "绑定手机");
		final View loginView = DialogUtils2.createTextEntryView(this);
		builder.setView(loginView);
		final EditText input = (EditText) loginView.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {				
				String content = input.getText().toString().trim();
				// AlertDialog buttons close the dialog on click, so invalid input closes it and
				// shows an alert; the user has to tap the row again to retry.
				if (!StringValidator.matchesPattern(content)) {
					CommonUtils.showAlert(CompleteContactActivity.this, content + "不是一个有效的手机号码，请重新输入");
				} else {
					// No binding happens here. The phone is bound only when onActivityResult
					// receives the verified number and calls bindContact with TYPE_PHONE.
					ActivityNavigator.startVerifyPhone(CompleteContactActivity.this, content);
				}
	        }
	    });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {
	        	CommonUtils.hideKeyboard(CompleteContactActivity.this, input);
	        }
	    });
		
		builder.show();
		// The keyboard request comes after show(), so the input field is already attached to a
		// visible window.
		CommonUtils.showKeyboardDelayed(this, input);
	}
	
	private void showEmailBindDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "绑定邮箱");
		final View loginView = DialogUtils2.createTextEntryView(this);
		builder.setView(loginView);
		final EditText input = (EditText) loginView.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {				
				String content = input.getText().toString().trim();
				// Unlike the phone flow, a valid email is bound right away with no verification
				// screen. The verification mail is explained afterwards by setLabel.
				if (!StringValidator.isEmail(content)) {
					CommonUtils.showAlert(CompleteContactActivity.this, content + "不是一个有效的邮箱，请重新输入");
				} else {
					bindContact(content, TYPE_EMAIL);
				}
	        }
	    });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {
	        	CommonUtils.hideKeyboard(CompleteContactActivity.this, input);
	        }
	    });
		
		builder.show();
		CommonUtils.showKeyboardDelayed(this, input);
	}
	
	private void showEmailActionsDialog() {
		List<CharSequence> entries = new ArrayList<CharSequence>();
		entries.add("重发验证邮件");
		entries.add("解除绑定");
		entries.add("取消");
		// The option labels are kept in an array so the click handler can look up the tapped label
		// by index.
		final CharSequence[] items = entries.toArray(new CharSequence[entries.size()]);
		
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before acting, so any following confirmation or progress
				// dialog is not stacked on top of this menu.
				dialog.dismiss();
				
				CharSequence selectedItem = items[which];
				// Matching is done on the label text. The third option (cancel) matches neither
				// branch, so it only closes the menu.
				if (selectedItem.equals("重发验证邮件")) {
					new ResendEmailTask().executeOnExecutor(BaseRequest.executor);
				} else if (selectedItem.equals("解除绑定")) {
					confirmUnbindEmail();
				}
			}
		});
		
		// Replaces the empty title that was passed to createTitledDialog.
		builder.setTitle("请选择");
		builder.create().show();
	}

	/**
	 * Called only after an email bind succeeds. It tells the user to confirm the address from
	 * their inbox, and the address shows as unverified until refreshed user data says otherwise.
	 */
	public void setLabel(String email) {
	    	AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "绑定邮箱成功");
            builder.setMessage("请在邮箱\"" + email + "\"中查收来自Brightloom的通知邮件，点击其中的链接以完成验证。(若找不到，有可能被放进了垃圾邮件)");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int button)
		        {	
		        }
		    });
            // Not cancelable, so the user must tap the button, which only closes the dialog.
            builder.setCancelable(false);

            builder.create();
            builder.show();
	    }
	
	private void confirmUnbindThirdParty(final int thirdPartyType) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定解除绑定?");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {	
	        	// Maps the row code to the server's platform name; for example 28 becomes
	        	// "weixin". A code with no match sends an empty type.
	        	String type = "";
	    		if (thirdPartyType == 3) {
	    			type = "qq";
	    		} else if (thirdPartyType == 2) {
	    			type = "sina_weibo";
	    		} else if (thirdPartyType == 1) {
	    			type = "tencent_weibo";
	    		} else if (thirdPartyType == 7) {
	    			type = "baidu";
	            } else if (thirdPartyType == 5) {
	            	type = "google";
	            } else if (thirdPartyType == 28) {
	            	type = "weixin";
	            }
	    		// Phone and email are passed as empty strings. This empty-ness is what sends
	    		// UnbindTask.onUnbindResult into its third-party branch.
	    		new UnbindTask(type, "", "").executeOnExecutor(BaseRequest.executor);
	        }
	    });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {
	        }
	    });
		builder.create().show();
	}
	
	private void confirmUnbindPhone() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定解除绑定手机?");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {	
	        	// Only the first phone is sent to the server, yet a successful unbind clears the
	        	// whole local phone list.
	        	String phone = GroupsBaseActivity.currentUser.getPhones().get(0);
	        	new UnbindTask("", phone, "").executeOnExecutor(BaseRequest.executor);
	        }
	    });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {
	        }
	    });
		builder.create().show();
	}
	
	private void confirmUnbindEmail() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定解除绑定邮箱?");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {	
	        	// Reads the first email again when the dialog is confirmed, not when it was
	        	// opened, so it picks up any change made in between.
	        	String email = GroupsBaseActivity.currentUser.getEmails_check().get(0).getEmail();
	        	new UnbindTask("", "", email).executeOnExecutor(BaseRequest.executor);
	        }
	    });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {
	        }
	    });
		builder.create().show();
	}
	
	private void refreshBindingStatus() {
		// Bound rows show the platform nickname in dark grey (ARGB 0xff333333). Unbound rows show
		// the not-bound text in light grey (0xff999999).
		if (currentUser.getQq_valid().equals("1")) {
            qqHint.setText(currentUser.getQq_nickname());
            qqHint.setTextColor(0xff333333);
        } else {
        	qqHint.setText("未绑定");
        	qqHint.setTextColor(0xff999999);
        }
        
        if (currentUser.getSina_weibo_valid().equals("1")) {
            sinaHint.setText(currentUser.getSina_nickname());
            sinaHint.setTextColor(0xff333333);
        } else {
        	sinaHint.setText("未绑定");
        	sinaHint.setTextColor(0xff999999);
        }
        
        if (currentUser.getTencent_weibo_valid().equals("1")) {
            tencentWeiboHint.setText(currentUser.getTencent_nickname());
            tencentWeiboHint.setTextColor(0xff333333);
        } else {
        	tencentWeiboHint.setText("未绑定");
        	tencentWeiboHint.setTextColor(0xff999999);
        }
        if (currentUser.getBaidu_valid().equals("1")) {
        	baiduHint.setText(currentUser.getBaidu_nickname());
        	baiduHint.setTextColor(0xff333333);
        } else {
        	baiduHint.setText("未绑定");
        	baiduHint.setTextColor(0xff999999);
        }
        if (currentUser.getGoogle_valid().equals("1")) {
        	googleHint.setText(currentUser.getGoogle_nickname());
        	googleHint.setTextColor(0xff333333);
        } else {
        	googleHint.setText("未绑定");
        	googleHint.setTextColor(0xff999999);
        }
        if (currentUser.getWeixin_valid().equals("1")) {
        	wechatHint.setText(currentUser.getWeixin_nickname());
        	wechatHint.setTextColor(0xff333333);
        } else {
        	wechatHint.setText("未绑定");
        	wechatHint.setTextColor(0xff999999);
        }
        
        
        
        // The email row shows only the first email. When its checked flag is "0", an unverified
        // marker is added after the address.
        if ((currentUser.getEmails_check() == null) || currentUser.getEmails_check().isEmpty()) {
        	bindEmailHint.setText("推荐绑定,可用来找回密码");
        	bindEmailHint.setTextColor(0xff999999);
        } else {
        	String email = currentUser.getEmails_check().get(0).getEmail();
        	if (currentUser.getEmails_check().get(0).getChecked().equals("0")) {
        		bindEmailHint.setText(email + " (未验证)");
        	} else {
        		bindEmailHint.setText(email);
        	}
        	bindEmailHint.setTextColor(0xff333333);
        }
        
        // Mirrors the email row. With no phone, it shows the same recommendation text used for
        // email.
        if ((currentUser.getPhones() == null) || currentUser.getPhones().isEmpty()) {
        	bindPhoneHint.setText("推荐绑定,可用来找回密码");
        	bindPhoneHint.setTextColor(0xff999999);
        } else {
        	bindPhoneHint.setText(currentUser.getPhones().get(0));
        	bindPhoneHint.setTextColor(0xff333333);
        }
	}
	
	/**
	 * Not tracked in a field, so tapping resend twice runs two requests. It is only reachable from
	 * the email menu, which is shown only when an email exists, so get(0) has an entry.
	 */
	private class ResendEmailTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private BaseContent result;
		
		protected Void sendInBackground(Void... arg0) {
			// Runs on the executor thread and reads currentUser from there.
			String checkEmail = GroupsBaseActivity.currentUser.getEmails_check().get(0).getEmail();
			result = ServerApi.resendVerifyEmail(checkEmail);
			return null;
		}
		
		protected void onSendResult(Void v) {
        	if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
			// Both outcomes end in a toast. The false third argument is passed here and in most
			// other tasks, while BindContactTask passes true.
			if (CommonUtils.checkResponseSuccess(result, CompleteContactActivity.this, false)) {
				CommonUtils.showToast("发送验证邮件成功", 10);
			} else {
				CommonUtils.showToast("发送验证邮件失败,请重试", 10);
			}
		
			// The private result handler ends by calling the base onPostExecute.
			super.onPostExecute(v);
		}
		
		protected void onPreExecute() {
			// The null check means a new task instance always creates and shows its own dialog.
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(CompleteContactActivity.this, "提交中...");
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return sendInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Void v) {
			onSendResult(v);
		}
	}

	/**
	 * Fetches the full user record but copies only emails_check into currentUser, so the
	 * verification state of the address can change without touching other fields.
	 */
	private class RefreshEmailTask extends AsyncTask<Void, Void, Void> {
		UserLoginContent loginResult;
		
		protected Void fetchInBackground(Void... arg0) {
			loginResult = ServerApi.getUserInfo(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken());
			return null;
		}
		
		protected void onFetchResult(Void v) {
			super.onPostExecute(v);
			// Cleared before the success check, so a failed fetch still lets restoreConnection
			// start another one.
			refreshTask = null;
			
			if (CommonUtils.checkResponseSuccess(loginResult, CompleteContactActivity.this, false)) {
				GroupsBaseActivity.currentUser.setEmails_check(loginResult.getData().getEmails_check());
				
				// Saves the updated user before the hints are redrawn.
				UserSession.refreshSavedUser(CompleteContactActivity.this);
				refreshBindingStatus();
			}
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return fetchInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Void v) {
			onFetchResult(v);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		if (chooseOrganization) {
			ActivityNavigator.backToSmartCoverTab(this);
		}
	}
	
	/**
	 * Accepts a string that passes either the email check or the phone-pattern check. For any
	 * other string it shows an alert naming the input and returns false.
	 */
	private boolean isValidContact(String contact) {
		boolean isEmail = StringValidator.isEmail(contact);
		boolean isValid = StringValidator.matchesPattern(contact);
		
        if (!isEmail && !isValid) {
        	CommonUtils.showAlert(this, contact + "不是一个有效的手机号码或者邮箱，请重新输入");
        	return false;
        }
        
        return true;
	}
	
	private void bindContact(String contact, String contactType) {
		// While a bind is in flight, another call is dropped silently and its contact is not
		// queued.
		if (bindTask == null) {
        	bindTask = new BindContactTask(contact, contactType);
        	bindTask.executeOnExecutor(BaseRequest.executor);
        }
	}
	
	@Override
	public void onUserChanged(boolean immediatelyNeedData) {
		refreshBindingStatus();
		
		restoreConnection();
	}
	
	public void restoreConnection() {
		// Starts a lookup only when the first email's checked flag is "0". The refreshTask guard
		// stops repeated calls from stacking lookups.
		if ((currentUser.getEmails_check() != null) && (!currentUser.getEmails_check().isEmpty())) {
			if (currentUser.getEmails_check().get(0).getChecked().equals("0")) { // need check
				if (refreshTask == null) {
					refreshTask = new RefreshEmailTask();
					refreshTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		}
	}
	
	public void confirmDeleteContact(final String contact, final String contactType) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "Brightloom提示");
		builder.setMessage("删除该联系方式？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {	
	        	// Repeated confirmations are ignored until the running delete finishes.
	        	if (deleteTask == null) {
	        		deleteTask = new DeleteContactTask(contact, contactType);
	        		deleteTask.executeOnExecutor(BaseRequest.executor);
	        	}
	        }
	    });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int button)
	        {
	        }
	    });
		builder.show();
	}
	
	/**
	 * A success removes the contact from the stored session by type. A failure changes nothing
	 * locally. Either way deleteTask is cleared so another delete can start.
	 */
	private class DeleteContactTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
    	BaseContent result;
    	String contact;
    	String contactType;
    	
        DeleteContactTask(String c, String type) {
        	contact = c;
        	contactType = type;
        }
    	
        protected Void deleteInBackground(Void... params) {
        	result = ServerApi.deleteContact(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), contact, contactType);
        	return null;
        }
        
        protected void onDeleteResult(Void v) {
        	if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
        	if (CommonUtils.checkResponseSuccess(result, CompleteContactActivity.this, false)) {
        		// Any value that is not the TYPE_EMAIL constant itself is treated as a phone.
        		if (contactType == CompleteContactActivity.TYPE_EMAIL) {
        			UserSession.removeEmailCheck(contact);
        		} else {
        			UserSession.removePhone(contact);
        		}
        	}
        	
        	deleteTask = null;
            super.onPostExecute(v);
        }
        
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss the dialog and start another request
            // while this one runs.
            progressDialog = DialogUtils.createTitledDialog(CompleteContactActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteInBackground(params);
        }
        
        @Override
        protected void onPostExecute(Void v) {
            onDeleteResult(v);
        }
    }
	
	/**
	 * Started only through bindContact: with TYPE_EMAIL from the email dialog and with TYPE_PHONE
	 * from onActivityResult. That makes the == check in onBindResult line up with those constants.
	 */
	private class BindContactTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
    	BaseContent result;
    	String contact;
    	String contactType;
    	
        BindContactTask(String c, String type) {
        	contact = c;
        	contactType = type;
        }
    	
        protected Void bindInBackground(Void... params) {
        	result = ServerApi.bindContact(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), contact, contactType);
        	return null;
        }
        
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(CompleteContactActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
        
        protected void onBindResult(Void v) {
        	if (progressDialog != null) {
    			// Closed before the success check, so it also closes on failure.
    			progressDialog.cancel();
    		}
        	if (CommonUtils.checkResponseSuccess(result, CompleteContactActivity.this, true)) {
        		// A new email is stored with its checked flag false, so the row shows it as
        		// unverified. A phone is stored directly and only gets a toast.
        		if (contactType == CompleteContactActivity.TYPE_EMAIL) {
        			UserSession.setEmailCheck(contact, false);
        			
        			// The email dialog replaces a toast here; it stays until the user taps its
        			// button.
        			setLabel(contact);
        		} else {
        			UserSession.setPhone(contact);
        			CommonUtils.showToast("绑定手机成功", 10);
        		}
        		
        		refreshBindingStatus();
        	}
        	
        	bindTask = null;
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return bindInBackground(params);
        }
        
        @Override
        protected void onPostExecute(Void v) {
            onBindResult(v);
        }
    }
	
	/**
	 * The three string arguments select what is unbound, in this priority: a non-empty phone
	 * first, then a non-empty email, then the platform type. The callers in this class set exactly
	 * one of them and pass empty strings, not null, for the rest.
	 */
	public class UnbindTask extends AsyncTask<Void, Void, Void> {
		private String type = "";
		private String phone = "";
    	private String email = "";
		private ProgressDialog progressDialog;
		private BaseContent result = null;
        
        UnbindTask(String type, String phone, String email) {
        	this.type = type;
        	this.phone = phone;
        	this.email = email;
        }
        
        protected Void unbindInBackground(Void... params) {
        	// The server call receives email before phone, the reverse of this class's constructor
        	// order.
        	result = ServerApi.unbindAccount(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), type, email, phone);
            return null;
        }
        
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.createTitledDialog(CompleteContactActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        protected void onUnbindResult(Void v) {
            super.onPostExecute(v);
            // onPreExecute always sets this dialog before the result arrives, so it is closed here
            // without a null check.
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, CompleteContactActivity.this, false)) {
            	// Phone unbind: if the remembered last login account looks like a phone number, it
            	// is replaced by the user's tuishiben_id, so the saved login no longer points to a
            	// removed phone. The email branch does the same for an address that looks like an
            	// email.
            	if (!this.phone.equals("")) {
            		GroupsBaseActivity.currentUser.setPhones(null);
            		
            		if (StringValidator.matchesPattern(AppSettings.getLastAccount())) {
            			AppSettings.setLastAccount(GroupsBaseActivity.currentUser.getTuishiben_id());
                    }
            	} else if (!this.email.equals("")) {
            		GroupsBaseActivity.currentUser.setEmails_check(null);
            		
            		if (StringValidator.isEmail(AppSettings.getLastAccount())) {
            			AppSettings.setLastAccount(GroupsBaseActivity.currentUser.getTuishiben_id());
                    }
            	} else {
            		if (this.type.equals("qq")) {
                    	GroupsBaseActivity.currentUser.setQq_valid("0");
                    	GroupsBaseActivity.currentUser.setQq_nickname("");
                    } else if (this.type.equals("sina_weibo")) {
                    	GroupsBaseActivity.currentUser.setSina_weibo_valid("0");
                    	GroupsBaseActivity.currentUser.setSina_nickname("");
                    } else if (this.type.equals("tencent_weibo")) {
                    	GroupsBaseActivity.currentUser.setTencent_weibo_valid("0");
                    	GroupsBaseActivity.currentUser.setTencent_nickname("");
                    } else if (this.type.equals("baidu")) {
                    	GroupsBaseActivity.currentUser.setBaidu_valid("0");
                    	GroupsBaseActivity.currentUser.setBaidu_nickname("");
                    } else if (this.type.equals("google")) {
                    	GroupsBaseActivity.currentUser.setGoogle_valid("0");
                    	GroupsBaseActivity.currentUser.setGoogle_nickname("");
                    } else if (this.type.equals("weixin")) {
                    	GroupsBaseActivity.currentUser.setWeixin_valid("0");
                    	GroupsBaseActivity.currentUser.setWeixin_nickname("");
                    }
            	}
            	
            	// Only successful unbinds save the session and redraw; a failure just shows a
            	// toast and leaves currentUser unchanged.
            	UserSession.refreshSavedUser(CompleteContactActivity.this);
                refreshBindingStatus();
                CommonUtils.showToast("解除绑定成功", 10);
            } else {
            	CommonUtils.showToast("解除绑定失败", 10);

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return unbindInBackground(params);
        }
        
        @Override
        protected void onPostExecute(Void v) {
            onUnbindResult(v);
        }
    }
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 13: result of the phone verification screen
		if ((requestCode == 13) && (resultCode == RESULT_OK) && (data != null)) {
			// The verified number is bound with TYPE_PHONE. A null extra would still reach
			// bindContact.
			String contact = data.getStringExtra("REGISTER_VERIFY_PHONE");
			bindContact(contact, TYPE_PHONE);
		} else {
			// Every other result goes to the Weibo single-sign-on handler, and only if a
			// third-party login has created authHelper and that handler exists.
			if (authHelper != null) {
				if (authHelper.weiboSsoHandler != null) {
					authHelper.weiboSsoHandler.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	@Override
	public void onBroadcastEvent(int type, Object data) {
		super.onBroadcastEvent(type, data);

        // 7: WeChat authorization response
        if (type == 7) {
            // A WeChat response that arrives before any login on this screen is ignored. The cast
            // assumes every event of this type carries a SendAuth.Resp.
            if (authHelper != null) {
            	// 28 is the same WeChat code that startBinding used, so the helper knows which
            	// platform the response belongs to.
            	authHelper.onWeChatResponse((SendAuth.Resp) data, 28);
            }
        }
    }
}
