/*
 * Runs the phone verification step: on opening it requests a code for the phone number passed in
 * the intent, counts down before a resend is allowed, and submits the typed code to the server.
 * Requests go through two AsyncTasks on the shared request executor, and the sendTask and
 * submitTask fields guard against overlapping requests. Countdown ticks and the switch to the
 * voice retry prompt arrive as messages on the activity's Handler. On success the verified phone
 * goes back to the caller as an extra with RESULT_OK.
 */
package com.smart.activity;

import com.smart.request.BaseRequest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class VerifyPhoneActivity extends GroupsBaseActivity implements View.OnClickListener {

	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private LinearLayout phoneLayer;
	private RelativeLayout phoneLayer1;
	private RelativeLayout phoneLayer2;
	private LinearLayout timeLayer;
	private TextView phoneText;
	private TextView remainTimeText;
	private EditText codeInput;
	private Button nextButton;
	private SubmitCodeTask submitTask;
	private String identifyCode;
	private String registerPhone;
	/**
	 * Seconds left before a resend is allowed. It is reset to 60 by restoreConnection and
	 * decremented once per tick by the handler.
	 */
	private int countdown;
	private SendCodeTask sendTask;
	private Handler handler;
	private TextView voiceCodeText;
	private int screenHeight;
	
	public VerifyPhoneActivity(){
		sendTask = null;
		countdown = 60;
		submitTask = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_verify_phone);
		initViews();
		
		// -1: a voice call was requested, show the retry prompt; otherwise one countdown tick
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if ( msg.what == -1  )
				{
					suspendConnection(false);
				}
				else
				{
					remainTimeText.setText(countdown+"S");
					countdown -- ;
					if ( countdown == 0 )
						restoreConnection();
					else
						sendEmptyMessageDelayed(0, 1000);
				}
			}
		};
		
		// The caller must supply this extra, because both the send and the submit requests use it
		// as the phone number.
		registerPhone = getIntent().getStringExtra("REGISTER_VERIFY_PHONE");
		phoneText.setText(registerPhone);
		// Defaults the result to canceled, so leaving by the title button or back key reports no
		// verification; only a successful submit replaces it.
		setResult(RESULT_CANCELED);
		
		// sendTask is null after construction, so a text code is always requested once when the
		// activity is created.
		if (sendTask == null) {
			sendTask = new SendCodeTask(registerPhone, false);
			sendTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Ends the countdown and turns the time button into an enabled green resend button. Both the
	 * last countdown tick and a failed submit or send call this.
	 */
	public void restoreConnection()
	{
		// Drops any pending tick so an unfinished countdown cannot keep decrementing after the
		// reset.
		handler.removeMessages(0);
		countdown = 60;
		timeLayer.setBackgroundResource(R.drawable.groups_green_round_bt);
		timeLayer.setOnClickListener(this);
		remainTimeText.setText("重发");
	}
	
	/**
	 * Positions a view at a fraction of the screen height, for example 0.15 of a 1920 pixel screen
	 * gives a 288 pixel top margin. The cast requires the view's parent to be a RelativeLayout.
	 */
	private void applyTopMargin(View view, float position)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.topMargin = (int) (screenHeight * position);
		view.setLayoutParams(layoutParams);
	}
	
	private void initViews() {
		screenHeight = CommonUtils.getScreenHeightMinusDp(this, 0);
		phoneLayer = (LinearLayout) findViewById(R.id.groups_register_phone_layer);
		
		applyTopMargin(phoneLayer, 0.15f);

		phoneLayer1 = (RelativeLayout) findViewById(R.id.groups_register_phone1_layer);
		applyTopMargin(phoneLayer1, 0.33f);
		
		phoneLayer2 = (RelativeLayout) findViewById(R.id.groups_register_phone2_layer);
		applyTopMargin(phoneLayer2, 0.47f);

		phoneText = (TextView) findViewById(R.id.groups_phone);
		remainTimeText = (TextView) findViewById(R.id.groups_register_phone_remain_time);
		codeInput = (EditText) findViewById(R.id.groups_register_phone_identify_code);
		nextButton = (Button) findViewById(R.id.groups_register_phone_next);
		applyTopMargin(nextButton, 0.837f);
		
		nextButton.setOnClickListener(this);
		timeLayer = (LinearLayout) findViewById(R.id.groups_register_phone_time_layer);

		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(this);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("完善联系方式");

		voiceCodeText = (TextView) findViewById(R.id.groups_register_voice_code);

		// Shows the initial voice-code link; the time button has no click listener yet, so a
		// resend is impossible until restoreConnection runs.
		suspendConnection(true);
	}
	
	/**
	 * Asks for confirmation before requesting a voice code. The request starts only if no send is
	 * in flight.
	 */
	private void showVoiceCodeDialog()
	{
		AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(this, "");
		dialog.setMessage("请保持手机" + registerPhone + "畅通,稍后会接听到400-555-0100呼叫并播报验证码");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if ( sendTask == null )
				{
					sendTask = new SendCodeTask(registerPhone, true);
					sendTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
			}
		});
		AlertDialog build = dialog.create();
		build.show();
	}
	
	/**
	 * Fills the hint text under the code field with clickable spans. With init true it offers a
	 * voice code. Otherwise, after a voice code was sent, it offers a retry that reopens the voice
	 * dialog plus a span that dials the service line.
	 */
	private void suspendConnection(boolean init)
	{
		if ( init )
		{
			voiceCodeText.setText("收不到验证码?请");
			SpannableString ss = new SpannableString("使用语音验证码");
			ss.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xFF17CAFE);
					ds.setUnderlineText(true);
				}
		
				@Override
				public void onClick(View widget) {
					showVoiceCodeDialog();
				}			
			}, 0, "使用语音验证码".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(ss);
		}
		else
		{
			voiceCodeText.setText("请");
			SpannableString ss = new SpannableString("重试");
			ss.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xFF17CAFE);
					ds.setUnderlineText(true);
				}
		
				@Override
				public void onClick(View widget) {
					showVoiceCodeDialog();
				}			
			}, 0, "重试".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(ss);
			voiceCodeText.append("或拨打免费客服");
			ss = new SpannableString("400-555-0100");
			ss.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(0xFF17CAFE);
					ds.setUnderlineText(true);
				}		
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(Intent.ACTION_CALL, 
					Uri.parse("tel:4005550100"));
					// The call intent is started only when the call permission check passes;
					// otherwise the tap does nothing.
					if (CommonUtils.checkCallPermission(VerifyPhoneActivity.this))
						startActivity(intent);				
				}			
			}, 0, "400-555-0100".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			voiceCodeText.append(ss);
		}
		// A transparent highlight keeps the tapped span from showing a coloured background.
		voiceCodeText.setHighlightColor(0x00000000);
		// ClickableSpan onClick only fires when the TextView uses a link movement method.
		voiceCodeText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groups_register_phone_next:
	        identifyCode = codeInput.getText().toString().trim();
	        // Only an empty code is rejected here; any other input goes straight to the server.
	        if ( "".equals(identifyCode ) )
	        {
	        	CommonUtils.showAlert(this , "请输入4位数字");
			}
	        else
	        	submitCode();
			break;
		// Resend: the button turns grey and its listener becomes a no-op until the next
		// restoreConnection, so repeated taps send only one request.
		case R.id.groups_register_phone_time_layer:
			timeLayer.setBackgroundResource(R.drawable.groups_round_gray_bt);
			timeLayer.setOnClickListener(new CommonUtils.NoOpClickListener());
			if ( sendTask == null )
			{
				sendTask = new SendCodeTask(registerPhone, false);
				sendTask.executeOnExecutor(BaseRequest.executor);
			}
			break;
		case R.id.groups_titlebar_left_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks the entered code against the server and, on success, returns the phone to the caller;
	 * on failure it alerts and re-enables resending.
	 */
	private class SubmitCodeTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String phone;
		private String code;

		public SubmitCodeTask(String phone, String code){
			this.phone = phone;
			this.code = code;
		}

		@Override
		protected Void doInBackground(Void... ps) {
			result = ServerApi.checkVerifyKey(phone, code);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, which blocks further input while the check runs.
			if ( progressDialog == null )
			{
				progressDialog = DialogUtils.createTitledDialog(VerifyPhoneActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if ( progressDialog != null )
				progressDialog.dismiss();
			if ( CommonUtils.checkResponseSuccess(result, VerifyPhoneActivity.this, false))
			{
				Intent data = new Intent();
				data.putExtra("REGISTER_VERIFY_PHONE", registerPhone);
				setResult(RESULT_OK, data);
				// finishActivityDelayed is used after setResult so the caller receives RESULT_OK
				// and the phone extra.
				IKanApplication.finishActivityDelayed(VerifyPhoneActivity.this);
			}
			else
			{
				CommonUtils.showAlert(VerifyPhoneActivity.this, "短信验证码失效，需要重新获取。");
				restoreConnection();
			}
			// Cleared last so that submitCode can start a new check only after this one has fully
			// finished.
			submitTask = null;
			super.onPostExecute(v);
		}
	}
	
	@Override
	public void onUserChanged(boolean loggingout) {
	}
	
	@Override
	protected void onDestroy() {
		// Removes pending countdown ticks and the delayed voice message so the handler does not
		// update views after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void submitCode() {
		CommonUtils.hideKeyboard(this, codeInput);		
		// Ignores repeated taps on the next button while a check is still running.
		if ( submitTask == null )
		{
			submitTask = new SubmitCodeTask(registerPhone, identifyCode);
			submitTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * Shows a blocking dialog; when finished is true, confirming it also closes the activity.
	 */
	private void showMessageDialog(String body, final boolean finished) {
		AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(this, "");
		dialog.setMessage(body);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (finished)
					finish();
			}
		});
		dialog.setCancelable(false);
		AlertDialog createDialog = dialog.create();
		createDialog.show();
	}
	
	/**
	 * Requests a text or voice code for the phone number. The voice flag chooses the server call
	 * and decides what happens after a success.
	 */
	private class SendCodeTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String phone;
		private boolean voice;

		public SendCodeTask(String phone, boolean voiceFlag){
			this.phone = phone;
			this.voice = voiceFlag;
		}

		@Override
		protected Void doInBackground(Void... ps) {
			if ( voice )
				result = ServerApi.getVoiceVerify(phone);
			else
				result = ServerApi.getPhoneVerifyKey(phone);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			if ( progressDialog == null )
			{
				progressDialog = DialogUtils.createTitledDialog(VerifyPhoneActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Cleared before the result is handled so that the dialogs and resend buttons can
			// start a new request at once.
			sendTask = null;
			if (CommonUtils.checkResponseSuccess(result, VerifyPhoneActivity.this, false)) {
				// A voice success switches the hint to the retry prompt after 5 seconds without
				// starting a countdown. A text success sends tick 0 immediately, so the timer
				// shows 60S, then 59S, and so on down to 1S, and after the sixtieth tick countdown
				// reaches 0 and restoreConnection runs.
				if ( voice )
					handler.sendEmptyMessageDelayed(-1, 5000);
				else
					handler.sendEmptyMessage(0);
			} else {
				if ( !voice )
				{
					// For text requests, error code 60000 gets a dialog that closes the activity
					// and 60016 gets its own dialog that leaves it open; both null checks come
					// first because result may be null.
					if (result != null && result.getErrorcode().equals("60000")) 
						showMessageDialog("该联系方式已经注册,不能绑定", true);
					else if (result != null&& result.getErrorcode().equals("60016")) 
						showMessageDialog("发送语音验证码次数达到一天上限", false);
					else 
						showMessageDialog("获取验证码失败，请重试", false);	
					restoreConnection();
				}
				super.onPostExecute(v);
			}
		}
	}
}
