/*
 * Settings screen for the default mail account: it shows the address and signature and opens the
 * account editor or the signature editor. onUserChanged refreshes both texts and underlines and
 * colours the brand keyword in the signature. Results from the account editor are passed on
 * unchanged, so RESULT_OK and the reset code 61 reach this screen's caller.
 */
package com.smart.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.smart.base.ActivityNavigator;

public class MailSettingActivity extends GroupsBaseActivity {

	/**
	 * The same literal that MailAdvancedSetupActivity appends to a new account's default
	 * signature.
	 */
	private static final String BRAND_KEYWORD = "Corvana";
	
	private TextView titleText;
	private LinearLayout leftBtn;
	private RelativeLayout accountBtn;
	private RelativeLayout signatureBtn;
	
	private TextView accountText;
	private TextView signatureText;
	
	/**
	 * Read once in onCreate. If it is null, both texts keep their layout values, but the keyword
	 * search below still runs on the shown text.
	 */
	private Account account;
	
	@Override
	public void onUserChanged(boolean isChanged) {
		if(account != null) {
			signatureText.setText(account.getSignature());
			accountText.setText(account.getEmail());
		}
		//修改签名中的品牌文字为蓝色
		int start = signatureText.getText().toString().indexOf(BRAND_KEYWORD);
		if(start != -1) {
			String str = signatureText.getText().toString();
			int end = start + BRAND_KEYWORD.length();
			//创建一个 SpannableStringBuilder 对象, 因为 SpannableString 不能够删除或者添加新的字符,
			// 但 SpannableStringBuilder 可以在原有字符串的基础上添加删除字符
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			//设置字体下划线
			style.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			//设置字体前景色
			style.setSpan(new ForegroundColorSpan(0xff3fa9f5), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			//设置到TextView中  
			signatureText.setText(style);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting);
		account = Preferences.getPreferences(this).getDefaultAccount();
		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置");
		leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		accountBtn = (RelativeLayout) findViewById(R.id.mail_setting_account_btn);
		accountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Empty provider, name and password with false open the advanced screen in edit
				// mode, which loads the default account itself.
				ActivityNavigator.startMailAdvancedSetup(MailSettingActivity.this, "", "", "", false);
			}
		});
		
		signatureBtn = (RelativeLayout) findViewById(R.id.mail_setting_signature_btn);
		signatureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityNavigator.startMailSettingSignature(MailSettingActivity.this);
			}
		});
		
		accountText = (TextView) findViewById(R.id.mail_setting_account_text);
		signatureText = (TextView) findViewById(R.id.mail_setting_signature_text);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as RESULT_CANCELED from a back press, leaves this screen open.
		if(resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else if(resultCode == 61) {
			setResult(61);
			finish();
		}
	}
}
