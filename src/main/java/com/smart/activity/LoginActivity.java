/*
 * Runs the sign-in screen by wiring its account and password fields, six third-party sign-in
 * buttons, policy link, forgot-password and register entries to click handlers, most of them
 * through onClick. A password sign-in is validated and then run as LoginTask on the shared request
 * executor. Depending on the result, the user goes to email verification, a first password change
 * or the organization switch, and the profile is stored in UserSession first in the last two
 * cases. Third-party sign-in is delegated to a ThirdLoginDialog, whose callback opens registration
 * when no current user exists and the organization switch otherwise. WeChat broadcast replies and
 * activity results are forwarded into that helper, and forgot-password gathers an account in a
 * dialog and runs PasswordRecoveryTask.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.request.BaseRequest;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.RegisterUserInfo;
import com.smart.content.UserProfile;
import com.smart.custom.ThirdLoginDialog;
import com.smart.net.ServerApi;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class LoginActivity extends GroupsBaseActivity implements View.OnClickListener
{
	private EditText accountEdit;
	private EditText passwordEdit;
	private Button registerGoButton;
	private LinearLayout titleLeftButton;
	private TextView titleText;
	/**
	 * Set by validateInput from the trimmed field text and reset to "" when that check fails;
	 * LoginTask receives these values at construction, so later edits do not change a request in
	 * flight.
	 */
	private String account;
	private String password;
	private LinearLayout weixinButton;
	private LinearLayout qqButton;
	private LinearLayout sinaButton;
	private LinearLayout tencentButton;
	private LinearLayout baiduButton;
	private LinearLayout googleButton;
	/**
	 * Non-null while a password sign-in is running; onClick starts a new task only when it is
	 * null, so repeated taps on the submit button send one request, and handleLoginResult clears
	 * it.
	 */
	private LoginTask loginTask = null;
	/**
	 * Created in restoreConnection during onCreate; onBroadcastEvent null-checks it, while
	 * onActivityResult reads its weiboSsoHandler directly.
	 */
	private ThirdLoginDialog loginHelper = null;
	private LinearLayout forgetPasswordButton;
	private LinearLayout registerButton;
	private TextView     policyText;
	
	/**
	 * Created anew on each WeChat tap and handed to loginHelper.loginWeChat.
	 */
	private IWXAPI wxApi;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_login );
		// Must run before fillSavedAccount, which reads accountEdit assigned here.
		restoreConnection();
		fillSavedAccount();
	}
		
	private void restoreConnection()
	{
		accountEdit = (EditText)findViewById( R.id.groups_register_edit );
		passwordEdit = (EditText)findViewById( R.id.groups_register_password_edit );
		forgetPasswordButton = (LinearLayout)findViewById( R.id.groups_forget_password_btn );
		forgetPasswordButton.setOnClickListener( this );
		registerGoButton = (Button)findViewById( R.id.groups_register_go );
		registerGoButton.setOnClickListener( this );
		policyText = (TextView)findViewById( R.id.groups_register_policy );
		policyText.setOnClickListener(
				new  View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent= new Intent();
						intent.setAction("android.intent.action.VIEW");
					Uri content_url   =   Uri.parse("https://www.app.example/policy");   
					intent.setData(content_url);    
					startActivity(intent);
						
					}
				}
			);
		weixinButton = (LinearLayout)findViewById(R.id.login_weixin);
		weixinButton.setOnClickListener(this);
		qqButton = (LinearLayout)findViewById(R.id.login_qq);
		qqButton.setOnClickListener(this);
		sinaButton = (LinearLayout)findViewById(R.id.login_sina);
		sinaButton.setOnClickListener(this);
		tencentButton = (LinearLayout)findViewById(R.id.login_tencent);
		tencentButton.setOnClickListener(this);
		baiduButton = (LinearLayout)findViewById(R.id.login_baidu);
		baiduButton.setOnClickListener(this);
		googleButton = (LinearLayout)findViewById(R.id.login_google);
		googleButton.setOnClickListener(this);
		
		registerButton = (LinearLayout)findViewById( R.id.groups_register_btn);
		registerButton.setOnClickListener( this );
		
		// padding is the screen width left over after 260dp, split into five gaps with integer
		// division; the n-th button after WeChat gets a left margin of n times (40dp in px plus
		// padding). Example: with 500 px left over and 40dp equal to 120 px, padding is 100, so qq
		// sits at 220, sina at 440 and google at 1100 px.
		int padding = CommonUtils.getScreenWidthMinusDp(this, 260) / 5;
		setViewLeftMargin(qqButton, CommonUtils.dpToPx(40.0F) + padding);
		setViewLeftMargin(sinaButton, CommonUtils.dpToPx(40.0F) * 2 + padding * 2);
		setViewLeftMargin(tencentButton, CommonUtils.dpToPx(40.0F) * 3 + padding * 3);
		setViewLeftMargin(baiduButton, CommonUtils.dpToPx(40.0F) * 4 + padding * 4);
		setViewLeftMargin(googleButton, padding * 5 + CommonUtils.dpToPx(40.0F) * 5);
		// Receives the third-party result; a null current user at that point sends the user to
		// registration, otherwise to the organization switch with the returned company list.
		loginHelper = new ThirdLoginDialog(this, new ThirdLoginDialog.ThirdLoginCallback() {
			
			@Override
			public void onResult(ArrayList<OrganizationInfoContent> companyList) {
				if (UserSession.getCurrentUser() == null) {
					ActivityNavigator.startRegister(LoginActivity.this, false, true);
				} else {
					ActivityNavigator.startSwitchOrganization( LoginActivity.this, companyList, true, false );
				}
			}
		});
		
		titleLeftButton = (LinearLayout)findViewById( R.id.groups_titlebar_left_btn );
		titleLeftButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				LoginActivity.this.finish();
			}
		} );
		titleText = (TextView)findViewById( R.id.groups_titlebar_left_text );
		titleText.setText( "登录" );
	}
	
	private void fillSavedAccount()
	{
		String account = AppSettings.getLastAccount();
		// A saved account is prefilled with the cursor at its end; otherwise both fields lose
		// focus.
		if ( !account.equals( "" ) ) {
			accountEdit.setText( account );
			accountEdit.setSelection( account.length() );
		} else {
			accountEdit.clearFocus();
			passwordEdit.clearFocus();
		}
	}
	
	/**
	 * The cast requires the view's parent to be a RelativeLayout, else getLayoutParams yields
	 * another type and a ClassCastException follows.
	 */
	private void setViewLeftMargin(View view, int padding) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = padding;
		view.setLayoutParams(params);
	}
	
	@Override
	public void onUserChanged( boolean restoreConnection )
	{
	}
	
	@Override
	public void onClick( View v )
	{
		switch (v.getId()) {
		
		case R.id.login_weixin:
			GroupsBaseActivity.lastActivity = this;
			wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
			loginHelper.loginWeChat( wxApi );
			break;
		case R.id.login_qq:
			loginHelper.loginQq();
			break;
		case R.id.login_sina:
			loginHelper.loginSina();
			break;
		case R.id.login_tencent:
			loginHelper.loginTencentWeibo();
			break;
		case R.id.login_baidu:
			loginHelper.loginBaidu();
			break;
		case R.id.login_google:
			loginHelper.loginGoogle();
			break;
		case R.id.groups_register_go:
			if ( validateInput() ) {
				//把键盘隐藏
				CommonUtils.hideKeyboard( this, accountEdit );
				CommonUtils.hideKeyboard( this, passwordEdit );
				// Guard against a second concurrent sign-in; the keyboard is hidden even when a
				// task is already running.
				if ( loginTask == null ) {
					loginTask = new LoginTask( account, password );
					loginTask.executeOnExecutor( BaseRequest.executor, new Void[] {} );
				}
			}
			break;
		case R.id.groups_forget_password_btn:
			showForgotPasswordDialog();
			break;
		case R.id.groups_register_btn:
			//到注册界面
			ActivityNavigator.startRegister( topActivity, false, false );
			
			break;
		default:
			break;
		}
	}
	
	private boolean validateInput()
	{
		boolean canPost = false;
		account = accountEdit.getText().toString().trim();
		//验证该帐号是否为有效的ID、手机号码或邮箱
		if ( StringValidator.isEmail( account )
				|| StringValidator.matchesPattern( account )
				|| StringValidator.isLengthInRange( account ) ) {
			password = passwordEdit.getText().toString().trim();
			if ( "".equals( password ) ) {
				CommonUtils.showAlert( this, "请输入密码。" );
				password = "";
			} else {
				canPost = true;
			}
		} else {
			CommonUtils.showAlert( this, account + "不是一个有效的ExampleID,手机号码或者邮箱,请重新输入" );
			account = "";
		}
		return canPost;
	}
	
	
	@Override
	public void onBroadcastEvent( int eventId, Object object )
	{
		super.onBroadcastEvent( eventId, object );
		// Event 7 carries a SendAuth.Resp, which is cast and forwarded with the constant 27; other
		// events only reach the superclass handler.
		if (eventId == 7 )
		{
			if ( loginHelper != null )
				loginHelper.onWeChatResponse((SendAuth.Resp) object, 27 );
		}
	}
	
	private class LoginTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		private String account;
		private String password;
		private RegisterUserInfo registerUserInfo;
		
		public LoginTask( String account, String password )
		{
			this.account = account;
			this.password = password;
		}
		
		@Override
		protected Void doInBackground( Void... params )
		{
			// Runs off the UI thread; the result is kept in a field and read later on the UI
			// thread by handleLoginResult, which also handles a null result.
			registerUserInfo = ServerApi.newLogin( this.account, this.password );
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result )
		{			
			handleLoginResult( result );
		}
		
		protected void handleLoginResult( Void result )
		{
			// The dialog is dismissed before any navigation or alert so it never stays over the
			// next screen.
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}
			loginTask = null;
			if ( CommonUtils.checkResponseSuccess( registerUserInfo, LoginActivity.this, false ) ) {
				//判断verify是否为0，如果为0,要进行回传邮件验证
				if ( "0".equals( registerUserInfo.getIs_verify() ) ) {
					String avatarUrl = "";
					if ( registerUserInfo.getData() != null ) {
						avatarUrl = registerUserInfo.getData().getAvatar();
					}
					ActivityNavigator.startEmailUnverify( LoginActivity.this, LoginActivity.this.account, LoginActivity.this.account, password, registerUserInfo.getCheck_hint(), avatarUrl );
					return;
				} else {
					AppSettings.setLastAccount( account );
					// The company list is taken before setCompany(null), so it survives for
					// navigation while the profile stored in the session no longer carries it.
					ArrayList<OrganizationInfoContent> companyList = registerUserInfo.getData().getCompany();
					//把company从userprofile里面删除
					UserProfile userProfile = registerUserInfo.getData();
					userProfile.setCompany( null );
					userProfile.setAccount( account );
					UserSession.setCurrentUser( userProfile, false );
					//判断是否是新用户，如果是的话，需要更改密码
					if ( userProfile.getIs_new_user().equals( "1" ) ) {
						ActivityNavigator.startFirstChangePassword( LoginActivity.this, password, companyList );
						return;
					} else {
						ActivityNavigator.startSwitchOrganization( LoginActivity.this, companyList, true, false );
						finish();
					}
				}
			} else {
				// Stays "" when there is no response at all, which falls through to the generic
				// failure alert.
				String errorCode = "";
				if ( registerUserInfo != null ) {
					errorCode = registerUserInfo.getErrorcode();
				}
				// Server codes map to alerts: LOGIN_TOO_MUCH for the daily limit, 60011 or 60002
				// for an unknown user, 60003 for a wrong password, anything else for a generic
				// failure.
				if ( errorCode.equals( "LOGIN_TOO_MUCH" ) ) {
					CommonUtils.showAlert( LoginActivity.this, "今天登陆次数过多，请发邮件到support@app.example，我们将及时为你解决。" );
				} else if ( errorCode.equals( "60011" ) || errorCode.equals( "60002" ) ) {
					//用户不存在，请重新输入
					CommonUtils.showAlert( LoginActivity.this, "用户不存在，请重新输入" );
				} else if ( errorCode.equals( "60003" ) ) {
					//密码不正确，请重新输入
					CommonUtils.showAlert( LoginActivity.this, "密码错误，请重新输入" );
				} else {
					CommonUtils.showAlert( LoginActivity.this, "验证失败，请重试。" );
				}
			}
			loginTask = null;
			super.onPostExecute( result );
		}
		
		@Override
		protected void onPreExecute()
		{
			// The null check keeps one dialog per task instance.
			if ( progressDialog == null ) {
				progressDialog = DialogUtils.createTitledDialog( LoginActivity.this, "提交中..." );
				progressDialog.setCancelable( false );
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
	
	/**
	 * Prefills the dialog with the current account text. Confirmation accepts only text that
	 * passes isEmail or matchesPattern, so an account accepted by validateInput only through
	 * isLengthInRange is rejected here with a toast. Both buttons share one listener, which hides
	 * the keyboard first.
	 */
	private void showForgotPasswordDialog()
	{
		View passwordRecoveryView = DialogUtils2.createTextEntryView( LoginActivity.this );
		final EditText forgottenPasswordEdit = (EditText)passwordRecoveryView.findViewById( R.id.dialog_edit );
		String account = accountEdit.getText().toString().trim();
		forgottenPasswordEdit.setText( account );
		forgottenPasswordEdit.setSelection( account.length() );
		forgottenPasswordEdit.setHint( "请输入注册时的手机号码或邮箱" );
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				CommonUtils.hideKeyboard( LoginActivity.this, forgottenPasswordEdit );
				switch ( which ) {
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					case DialogInterface.BUTTON_POSITIVE:
						String editText = forgottenPasswordEdit.getText().toString();
						if ( !editText.equals( "" ) && ( StringValidator.isEmail( editText )
								|| StringValidator.matchesPattern( editText ) ) ) {
							new PasswordRecoveryTask( editText ).executeOnExecutor( BaseRequest.executor, new Void[] {} );
						} else {
							CommonUtils.showToast( "请输入手机号码或邮箱", 10 );
						}
						break;
					default:
						break;
				}
			}
		};
		DialogUtils2.createTitledDialog( LoginActivity.this, "找回密码" )
				.setView( passwordRecoveryView )
				.setPositiveButton( "确定", onClickListener )
				.setNegativeButton( "取消", onClickListener ).create().show();
		// Called after show() so the keyboard opens over the visible dialog's field.
		CommonUtils.showKeyboardDelayed( this, forgottenPasswordEdit );
	}
	
	/**
	 * A new instance starts on each valid confirmation; unlike LoginTask, there is no field
	 * guarding against overlapping requests.
	 */
	private class PasswordRecoveryTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		private String account;
		private BaseContent baseContent;
		
		public PasswordRecoveryTask( String account )
		{
			this.account = account;
		}
		
		@Override
		protected Void doInBackground( Void... params )
		{
			baseContent = ServerApi.resetPwd( account );
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result )
		{
			handlePasswordResult( result );
		}
		
		protected void handlePasswordResult( Void result )
		{
			// onPreExecute always creates the dialog, so it exists here.
			progressDialog.dismiss();
			if ( CommonUtils.checkResponseSuccess( baseContent, LoginActivity.this, false ) ) {
				// The success message names the email inbox when the account looks like an email
				// and the phone otherwise.
				if ( StringValidator.isEmail( account ) ) {
					CommonUtils.showToast( "你的密码已经发送到你的邮箱中,请注意查收", 10 );
				} else {
					CommonUtils.showToast( "你的密码已经发送到你的手机上,请注意查收", 10 );
				}
			} else if ( baseContent != null ) {
				// Only codes 300002 (too many attempts) and 60002 (unregistered account) get an
				// alert here; other failures show nothing further from this method.
				if ( baseContent.getErrorcode().equals( "300002" ) ) {
					CommonUtils.showAlert( LoginActivity.this, "你尝试找回的次数太多,请发邮件到support@app.example,我们将及时为你解决。(同一个终端,限制每天最多3次)" );
				} else if ( baseContent.getErrorcode().equals( "60002" ) ) {
					CommonUtils.showAlert( LoginActivity.this, "你输入的账号未注册" );
				}
			}
			super.onPostExecute( result );
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = DialogUtils.createTitledDialog( LoginActivity.this, "提交中..." );
			progressDialog.setCancelable( false );
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Activity results are passed to the helper's Weibo SSO handler only once that handler
		// exists.
		if (loginHelper.weiboSsoHandler != null)
		{
		    loginHelper.weiboSsoHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
