/*
 * Runs the phone-verification step of registration: it shows the number passed in the
 * REGISTER_LOGINNAME_NAME extra, counts down before a code can be re-sent, and checks the code the
 * user enters. One Handler drives two things. Message 0 is the per-second countdown, and message
 * -1 switches the help text to its retry form. restoreConnection ends the countdown and turns the
 * timer label into a resend button. SendCodeTask requests an SMS or voice code and, on success,
 * restarts the countdown or schedules the retry text; SubmitCodeTask checks the entered code and,
 * on success, moves to the email step.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class RegisterPhoneActivity extends GroupsBaseActivity implements View.OnClickListener {
    private TextView titleBarLeftText;
    private LinearLayout titleBarLeftBtn;

    private String phoneNumber;
    private String identifyCode;

    private TextView remainTimeText;
    private EditText codeInput;
    private Button nextButton;
    private TextView phoneText;

    private TextView voiceCodeText;

    /**
     * Seconds left before a resend is allowed. Each message-0 tick shows and then decrements it;
     * restoreConnection and a successful SMS resend reset it to 60.
     */
    private int countdown = 60;
    private Handler timerHandler;

    /**
     * Non-null only while a code check is running. submitCode uses it to ignore repeat taps, and
     * SubmitCodeTask sets it back to null when it finishes.
     */
    private SubmitCodeTask submitTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_register_phone);

        initViews();

        // Message -1 swaps the help line to its retry form with the hotline link. Any other
        // message is a countdown tick: it shows the current value, decrements it and reschedules
        // itself one second later until the count reaches zero. Starting from 60, the first tick
        // shows 60S at once, and the tick that shows 1S brings the count to 0. restoreConnection
        // then resets it, so the 60 ticks span about 59 seconds.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == -1) {
                    suspendConnection(false);
                } else {
                    remainTimeText.setText(countdown+"S");
                    countdown--;
                    if (countdown == 0) {
                        restoreConnection();
                    } else {
                        sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }
        };

        phoneNumber = getIntent().getStringExtra("REGISTER_LOGINNAME_NAME");
        phoneText.setText(phoneNumber);
        // Starts the countdown right away. The timer label has no click listener until
        // restoreConnection adds one, so no resend is possible before the count reaches zero.
        timerHandler.sendEmptyMessage(0);

    }

    @Override
    protected void onDestroy() {
        // Removes queued ticks and any delayed -1 message, so none of them runs after the activity
        // is destroyed.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initViews() {
        phoneText = (TextView) findViewById(R.id.groups_phone);
        remainTimeText = (TextView) findViewById(R.id.groups_register_phone_remain_time);
        codeInput = (EditText) findViewById(R.id.groups_register_phone_identify_code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        nextButton = (Button) findViewById(R.id.groups_register_phone_next);
        nextButton.setOnClickListener(this);

        voiceCodeText = (TextView) findViewById(R.id.groups_register_voice_code);

        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleBarLeftText.setText("手机验证");

        // Shows the first form of the help line, with the voice-code link; the retry form appears
        // only after a voice request.
        suspendConnection(true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.groups_register_phone_next:
                identifyCode = codeInput.getText().toString().trim();
                // Only an empty entry is rejected here. Any other value, whatever its length, goes
                // to the server check.
                if (("".equals(identifyCode))) {
                    CommonUtils.showAlert((Context) this, "请输入4位数字");
                } else {
                    submitCode();
                }
                break;

            // Reached only after restoreConnection has made the timer label clickable; it requests
            // a new SMS code.
            case R.id.groups_register_phone_remain_time:
                new SendCodeTask(phoneNumber, false).executeOnExecutor(BaseRequest.executor);
                break;

            default:
                break;
        }
    }

	@Override
	public void onUserChanged(boolean isLogout) {
	}

    /**
     * Ends the countdown: removes pending ticks, resets the count for the next run and turns the
     * label into a red resend link handled by onClick. Called when the count hits zero and when an
     * SMS request fails.
     */
    public void restoreConnection() {
        timerHandler.removeMessages(0);
        countdown = 60;
        remainTimeText.setText("重新发送");
        remainTimeText.setTextColor(0xffdc4437);
        remainTimeText.setOnClickListener(this);
    }

    /**
     * Asks the user to confirm the voice call before anything is sent. OK starts a voice
     * SendCodeTask and schedules the retry help text five seconds later; cancel does nothing.
     */
    private void showVoiceCodeDialog() {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        builder.setMessage("请保持手机" + phoneNumber + "畅通," + "稍后会接听到400-555-0100呼叫并播报验证码");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SendCodeTask(phoneNumber, true).executeOnExecutor(BaseRequest.executor);
                timerHandler.sendEmptyMessageDelayed(-1, 5000);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Rebuilds the help line under the code field. With true, it reads as a prompt followed by a
     * voice-code link. With false, it offers a retry voice-code link plus a hotline link that
     * places a call. Both voice links open showVoiceCodeDialog.
     */
    private void suspendConnection(boolean norecoveNetwrok) {

        // 收不到验证码?请

        if (norecoveNetwrok) {
            voiceCodeText.setText("收不到验证码?请");

            SpannableString spannableStr = new SpannableString("使用语音验证码");
            spannableStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showVoiceCodeDialog();
                }

                // Draws the link blue and without an underline instead of in the default link
                // style.
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff4187ed);
                    ds.setUnderlineText(false);
                }
            }, 0, "使用语音验证码".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            voiceCodeText.append(spannableStr);
        } else {
            voiceCodeText.setText("重试");

            SpannableString spannableStr = new SpannableString("语音验证码");
            spannableStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showVoiceCodeDialog();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff4187ed);
                    ds.setUnderlineText(false);
                }
            }, 0, "语音验证码".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            voiceCodeText.append(spannableStr);
            voiceCodeText.append("或拨打免费客服");

            SpannableString spannableStr2 = new SpannableString("400-555-0100");
            spannableStr2.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // ACTION_CALL dials straight away and needs the CALL_PHONE permission; without
                    // it the permission is asked for, and a later tap dials.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4005550100"));
                    if (CommonUtils.checkCallPermission(RegisterPhoneActivity.this))
                        startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xff4187ed);
                    ds.setUnderlineText(false);
                }
            }, 0, "400-555-0100".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            voiceCodeText.append(spannableStr2);
        }

        voiceCodeText.setHighlightColor(0);// 设置选中后文本颜色不变
        // Without LinkMovementMethod, the ClickableSpans in this TextView would not receive taps.
        voiceCodeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Requests a verification code by SMS or by voice call, depending on isVoice, and shows the
     * base activity's progress display while the request runs.
     */
    private class SendCodeTask extends AsyncTask<Void, Void, Void> {
        private BaseContent baseContent;
        private String phoneNumber;
        private boolean isVoice;

        public SendCodeTask(String phoneNumber, boolean isVoice) {
            this.phoneNumber = phoneNumber;
            this.isVoice = isVoice;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isVoice) {
                baseContent = ServerApi.getVoiceVerify(phoneNumber);
            } else {
                baseContent = ServerApi.getPhoneVerifyKey(phoneNumber);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RegisterPhoneActivity.this.dismissProgress();

            // On success, an SMS resend restarts the countdown from 60 and greys out and disables
            // the label, while a voice request schedules the retry help text. On failure, an SMS
            // request re-enables resend, and the error code picks the dialog. Code 60000 uses a
            // dialog whose OK closes this screen. Code 60016 reports the daily limit for the
            // channel used. Any other code, or a null response, gives a generic retry message.
            if (CommonUtils.checkResponseSuccess(baseContent, RegisterPhoneActivity.this, false)) {
                if (isVoice) {
                    timerHandler.sendEmptyMessageDelayed(-1, 5000);
                } else {
                    countdown = 60;
                    timerHandler.sendEmptyMessage(0);
                    remainTimeText.setOnClickListener(null);
                    remainTimeText.setTextColor(0xff999999);
                }
            } else {
                if (!isVoice) {
                    restoreConnection();
                }

                if (baseContent != null && baseContent.getErrorcode().equals("60000")) {
                    showMessageDialog("该联系方式已经注册,请直接登录", true);
                } else if (baseContent != null && baseContent.getErrorcode().equals("60016")) {
                    if (isVoice) {
                        showMessageDialog("发送语音验证码次数达到一天上限", false);
                    } else {
                        showMessageDialog("发送短信验证码次数达到一天上限", false);
                    }
                } else
                    showMessageDialog("获取验证码失败，请重试", false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RegisterPhoneActivity.this.showSubmitProgress();
        }
    }

    /**
     * Sends the typed code for checking. Its own non-cancellable progress dialog blocks other
     * input while the request runs.
     */
    private class SubmitCodeTask extends AsyncTask<Void, Void, Void> {
        private BaseContent baseContent;
        private ProgressDialog progressDialog;
        private String phoneNumber;
        private String code;

        public SubmitCodeTask(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }

        @Override
        protected Void doInBackground(Void... params) {
            baseContent = ServerApi.checkVerifyKey(phoneNumber, code);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On success, this screen closes and the email step starts with the activity's phone
            // number. Any failure, including a null response, shows one code-expired alert.
            // Clearing submitTask afterwards allows another attempt.
            if (CommonUtils.checkResponseSuccess(baseContent, RegisterPhoneActivity.this, false)) {
                // success
                RegisterPhoneActivity.this.finish();
                ActivityNavigator.startRegisterEmail(RegisterPhoneActivity.this, RegisterPhoneActivity.this.phoneNumber);
            } else {
                CommonUtils.showAlert((Context) RegisterPhoneActivity.this, "短信验证码失效，需要重新获取。");
            }
            submitTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(RegisterPhoneActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    private void submitCode() {
        CommonUtils.hideKeyboard(this, codeInput);

        // Ignores the tap while an earlier check is still running.
        if (submitTask == null) {
            submitTask = new SubmitCodeTask(phoneNumber, identifyCode);
            submitTask.executeOnExecutor(BaseRequest.executor);
        }
    }

    /**
     * Shows a message that cannot be cancelled. When register is true, its OK also closes this
     * activity.
     */
    private void showMessageDialog(String message, final boolean register) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (register)
                    RegisterPhoneActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
}
