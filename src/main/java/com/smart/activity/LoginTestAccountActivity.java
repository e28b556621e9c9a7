/*
 * Screen for signing into a demo account by phone number. The user requests a text or voice
 * verification code through VerifyCodeTask, picks a company size through PeopleNumDialog, and then
 * submits through RegisterTask, which calls ServerApi.getDemoAccount. A successful sign-in stores
 * the returned profile in UserSession with its first company as the login company, then navigates
 * away. countdownHandler drives the 60-second countdown on the code button and later swaps the
 * voice-code hint. verifyTask is shared between the text and voice paths so that only one code
 * request runs at a time.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo;
import com.smart.content.RegisterUserInfo;
import com.smart.content.UserProfile;
import com.smart.custom.PeopleNumDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 模拟演示，登录测试账号。
 * <p>
 * Simulation demonstration, login test account.
 */
public class LoginTestAccountActivity extends GroupsBaseActivity {
	/**
	 * Left empty, so user changes are ignored on this screen.
	 */
	@Override
	public void onUserChanged(boolean tokenChanged) {
	}

	private EditText phoneEdit, verifyEdit;

	private Button nextButton, getVerifyButton;

	private TextView voiceCodeText;

	private RelativeLayout choosePeopleRoot;
	private TextView choosePeopleText;

	private TextView titleText;

	/**
	 * Seconds left on the code button. countdownHandler decrements it and resetVerifyButton
	 * restores it to 60.
	 */
	private int countdownSeconds = 60;

	private LinearLayout titleLeftButton;
	/**
	 * Flipped by taps on contactMeRoot and sent as the last argument of getDemoAccount.
	 */
	private boolean contactMeChecked = true;
	private LinearLayout contactMeRoot;
	private ImageView contactMeIcon;
	private ArrayList<PayLevelInfoAndMemo> levelOptions = new ArrayList<PayLevelInfoAndMemo>();
	/**
	 * Null means the "1000人以上" size: refreshLevelText shows that label and RegisterTask sends it.
	 * An empty level counts as no choice and blocks the next button.
	 */
	private PayLevelInfoAndMemo selectedLevel = new PayLevelInfoAndMemo();

	/**
	 * Non-null while a code request is running. Both the text and the voice path skip starting
	 * another task until onPostExecute clears it.
	 */
	private VerifyCodeTask verifyTask = null;

	/**
	 * Each label becomes one size option, shown with "人" appended, so "11-20" displays as
	 * "11-20人".
	 */
	private String[] levelLabels = { "1-10", "11-20", "21-50", "51-100", "101-200", "201-500", "501-1000" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_test_account);
		setupViews();
		buildLevelOptions();
		// Runs after the options are built, to paint the initial size label.
		refreshLevelText();
	}

	@Override
	protected void onDestroy() {
		// Drops pending countdown ticks and any delayed voice-hint message, so the handler does
		// not touch views after destroy.
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void setupViews() {
		choosePeopleRoot = (RelativeLayout) findViewById(R.id.choose_people_root);
		choosePeopleRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showLevelDialog();
			}
		});
		choosePeopleText = (TextView) findViewById(R.id.choose_people_text);

		phoneEdit = (EditText) findViewById(R.id.phone_edittext);
		verifyEdit = (EditText) findViewById(R.id.verify_edittext);
		getVerifyButton = (Button) findViewById(R.id.btn_get_verify);
		getVerifyButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String phone = phoneEdit.getText().toString().trim();
				// An invalid number only raises a toast and sends no request.
				if (!StringValidator.matchesPattern(phone))
					CommonUtils.showToast("请输入一个有效的手机号码", 10);
				else {
					if (verifyTask == null) {
						verifyTask = new VerifyCodeTask(phone, false);
						verifyTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
					}

				}
			}
		});

		contactMeRoot = (LinearLayout) findViewById(R.id.contact_me_root);
		contactMeRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				contactMeChecked = !contactMeChecked;
				if (contactMeChecked) {
					contactMeIcon.setImageResource(R.drawable.icon_contact_select);
				} else {
					contactMeIcon.setImageResource(R.drawable.icon_contact_unselect);
				}
			}
		});

		// Assigned after the toggle listener is registered, which is fine because the listener
		// reads it only on click.
		contactMeIcon = (ImageView) findViewById(R.id.contact_me_icon);

		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// 获取填写的数据
				String phone = phoneEdit.getText().toString().trim();
				String verify = verifyEdit.getText().toString().trim();

				// Checks run in order: phone format, then a non-empty code, then a chosen size.
				// Only the first failure is reported.
				if (!StringValidator.matchesPattern(phone)) {
					CommonUtils.showToast("请输入一个有效的手机号码", 10);
				} else if (verify.equals("")) {
					CommonUtils.showAlert((Context) LoginTestAccountActivity.this, "请输入4位验证码");
				} else if (selectedLevel != null && selectedLevel.getLevel().equals("")) {
					CommonUtils.showAlert((Context) LoginTestAccountActivity.this, "请选择公司规模");
				} else {
					// 请求登录
					new RegisterTask(phone, verify).executeOnExecutor(BaseRequest.executor, new Void[0]);
				}
			}
		});

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("模拟演示");

		voiceCodeText = (TextView) findViewById(R.id.groups_register_voice_code);
		// Starts in the "use voice code" form. Five seconds after a successful voice request, the
		// -1 message switches it to the retry-or-call form.
		updateVoiceCodeHint(true);
	}

	private void showVoiceCodeConfirm() {
		// 获取填写的数据
		final String phone = phoneEdit.getText().toString().trim();
		if (!StringValidator.matchesPattern(phone)) {
			CommonUtils.showToast("请输入一个有效的手机号码", 10);
		} else {
			AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
			builder.setMessage("请保持手机" + phone + "畅通,稍后会接听到400-000-0000呼叫并播报验证码");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 发送语音验证码
					if (verifyTask == null) {
						verifyTask = new VerifyCodeTask(phone, true);
						verifyTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.create().show();
		}
	}

	/**
	 * With true, the text ends in a link to the voice confirmation. With false, a "重试" link opens
	 * the same confirmation and a second link starts a phone call.
	 */
	private void updateVoiceCodeHint(boolean doing) {
		if (doing) {
			voiceCodeText.setText("收不到验证码?请");

			SpannableString ss2 = new SpannableString("使用语音验证码");
			ss2.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xff17cafe);
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
					showVoiceCodeConfirm();
				}
			}, 0, "使用语音验证码".length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(ss2);

		} else {
			voiceCodeText.setText("请");

			SpannableString ss2 = new SpannableString("重试");
			ss2.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xff17cafe);
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
					showVoiceCodeConfirm();
				}
			}, 0, "重试".length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(ss2);

			voiceCodeText.append("或拨打免费客服");

			ss2 = new SpannableString("400-000-0000");
			ss2.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xff17cafe);
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
					// The call starts only when the permission check passes; otherwise the tap
					// does nothing here.
					if (CommonUtils.checkCallPermission(LoginTestAccountActivity.this))
						startActivity(i);
				}
			}, 0, "400-000-0000".length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(ss2);
		}

		// LinkMovementMethod is required for the ClickableSpans to receive taps. The transparent
		// highlight hides the tap flash.
		voiceCodeText.setHighlightColor(Color.TRANSPARENT);
		voiceCodeText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void resetVerifyButton() {
		// Removes only the what==0 countdown ticks, so a pending -1 hint message survives.
		countdownHandler.removeMessages(0);
		countdownSeconds = 60;
		getVerifyButton.setBackgroundResource(R.drawable.blue_btn_bg);
		getVerifyButton.setEnabled(true);
		getVerifyButton.setText("获取验证码");
	}

	private void buildLevelOptions() {
		for (int i = 0; i < levelLabels.length; i++) {
			PayLevelInfoAndMemo level = new PayLevelInfoAndMemo();
			level.setLevel(levelLabels[i]);
			levelOptions.add(level);
		}
	}

	/**
	 * Null shows the over-1000 label in dark text, an empty level shows the grey placeholder, and
	 * any other level shows the range plus "人".
	 */
	private void refreshLevelText() {
		if (selectedLevel == null) {
			choosePeopleText.setText("1000人以上");
			choosePeopleText.setTextColor(0xff333333);
		} else if (selectedLevel.getLevel().equals("")) {
			choosePeopleText.setText("公司规模");
			choosePeopleText.setTextColor(0xffaeaeae);
		} else {
			choosePeopleText.setText(selectedLevel.getLevel() + "人");
			choosePeopleText.setTextColor(0xff333333);
		}
	}

	public void showLevelDialog() {
		PeopleNumDialog dialog = new PeopleNumDialog(this, new PeopleNumDialog.LevelSelectListener() {

			@Override
			public void onLevelSelected(PayLevelInfoAndMemo level) {
				// Stores whatever the dialog returns, null included, and repaints the label.
				selectedLevel = level;
				refreshLevelText();
			}
		}, levelOptions, selectedLevel);
		dialog.show();
	}

	/**
	 * Requests a voice or text code off the main thread. The progress dialog is shown in
	 * onPreExecute and dismissed in onPostExecute, where the outcome is applied on the main
	 * thread.
	 */
	private class VerifyCodeTask extends AsyncTask<Void, Void, Void> {
		private String phone;
		private BaseContent result;
		private boolean voice;

		public VerifyCodeTask(String phone, boolean voice) {
			this.phone = phone;
			this.voice = voice;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (voice) {
				result = ServerApi.getVoiceVerify(phone);
			} else {
				result = ServerApi.getPhoneVerifyKey(phone);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			dismissProgress();
			if (CommonUtils.checkResponseSuccess(result, LoginTestAccountActivity.this, false)) {
				if (voice) {
					// On voice success there is no countdown. After 5000 ms, message -1 turns the
					// hint into the retry form.
					countdownHandler.sendEmptyMessageDelayed(-1, 5000);
				} else {
					// On text success the button is disabled and greyed, and message 0 starts the
					// countdown at once.
					getVerifyButton.setEnabled(false);
					getVerifyButton.setBackgroundColor(0xffaeaeae);
					countdownHandler.sendEmptyMessage(0);
				}
			} else {
				// Only the text path restores the button, because the voice path never disabled
				// it.
				if (!voice) {
					resetVerifyButton();
				}
				// The result can be null, so it is checked before its error code is read. Code
				// 60000 shows a dialog that closes the screen on confirm; 60016 and other failures
				// keep the screen open.
				if (result != null && result.getErrorcode().equals("60000")) {
					showErrorDialog("该联系方式已经注册,请直接登录", true);
				} else if (result != null && result.getErrorcode().equals("60016")) {
					showErrorDialog("发送语音验证码次数达到一天上限", false);
				} else {
					showErrorDialog("获取验证码失败，请重试", false);
				}
			}
			// Cleared on success and on failure, so a later tap can start a new request.
			verifyTask = null;

			super.onPostExecute(result2);
		}

		@Override
		protected void onPreExecute() {
			showSubmitProgress();
			super.onPreExecute();
		}
	}

	private void showErrorDialog(String msg, final boolean exit) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (exit) {
					finish();
				}
			}
		});
		// Not cancelable, so the dialog closes only through its button, which also finishes the
		// activity when exit is true.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * 请求登录
	 */
	public class RegisterTask extends AsyncTask<Void, Void, Void> {

		private RegisterUserInfo result;

		private String phone, verify;

		public RegisterTask(String phone, String verify) {
			this.phone = phone;
			this.verify = verify;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Used when selectedLevel is null.
			String userCount = "1000人以上";
			if (selectedLevel != null) {
				userCount = selectedLevel.getLevel();
			}
			// Reads the selectedLevel and contactMeChecked fields from the background thread.
			result = ServerApi.getDemoAccount(phone, userCount, verify, contactMeChecked);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			dismissProgress();
			if (CommonUtils.checkResponseSuccess(result, LoginTestAccountActivity.this, false)) {

				// A success with a null or empty company list changes nothing and keeps the screen
				// open, because the method returns here.
				if (result.getData() != null && result.getData().getCompany() != null
						&& !result.getData().getCompany().isEmpty()) {

					// 取得第一个公司
					OrganizationInfoContent company = result.getData().getCompany().get(0);
					// 登录用户信息
					UserProfile loginProfile = result.getData();
					// 去掉多公司字段信息
					loginProfile.setCompany(null);
					// The profile is marked with the typed phone as its account and "1" as the
					// test-company flag before it is stored.
					loginProfile.setAccount(phone);
					loginProfile.setIs_test_company("1");

					// Order matters: the profile is set first, then the session's copy is read
					// back, given the first company, and saved, so the persisted user includes the
					// login company.
					UserSession.setCurrentUser(loginProfile, false);
					currentUser = UserSession.getCurrentUser();
					currentUser.setLoginCom_info(company);
					UserSession.refreshSavedUser(LoginTestAccountActivity.this);
					ChatDataManager.getInstance().removeCompanyId(company.getId());

					ActivityNavigator.backToSmartCoverTab(LoginTestAccountActivity.this);

					finish();
				}

				return;
			}
			// Codes 60018 and 60023 show the wrong-code message and 60015 shows the wrong-phone
			// message. A null result or any other code shows a generic login failure.
			if (result != null && (result.getErrorcode().equals("60018") || result.getErrorcode().equals("60023"))) {
				showErrorDialog("验证码输入错误", false);
			} else if (result != null && result.getErrorcode().equals("60015")) {
				showErrorDialog("手机号码输入错误", false);
			} else {
				showErrorDialog("登录失败，请重试", false);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showSubmitProgress();
		}
	}

	/**
	 * 倒计时确定时间
	 */
	private Handler countdownHandler = new Handler() {
		// Each tick shows the current count and then decrements it. Starting at 60, the button
		// reads "60S" down to "1S"; the count then reaches 0 and the button resets, so there are
		// 60 ticks one second apart. Message -1 only swaps the voice hint.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1) {
				updateVoiceCodeHint(false);
				return;
			}
			getVerifyButton.setText(countdownSeconds + "S");
			countdownSeconds--;
			if (countdownSeconds == 0) {
				// 还原获取验证码按钮
				resetVerifyButton();
			} else {
				this.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

}
