/*
 * One text editor with two modes. With INTENT_EDIT_TYPE_KEY set, it edits the passed
 * INTENT_EDIT_CONTENT in a 180 dp box and returns the trimmed text and the type as a RESULT_OK
 * intent. Without that extra, it loads and saves the default account's mail signature. The title
 * is '签名' unless INTENT_WORK_PLAN_TITLE is given.
 */
package com.smart.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.smart.base.CommonUtils;

public class MailSettingSignatureActivity extends GroupsBaseActivity {

	private TextView titleText;
	private TextView rightText;
	private LinearLayout leftBtn;
	private LinearLayout rightBtn;
	private EditText contentEdit;
	
	private String workPlanTitle; //标题
	/**
	 * Overwritten in onCreate by the extra, so it can end up null.
	 */
	private String editContent = "";
	private String editType; //修改项目的类型
	
	private Account account;
	
	@Override
	public void onUserChanged(boolean isChanged) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting_signature);
		editContent = getIntent().getStringExtra("INTENT_EDIT_CONTENT");
		editType = getIntent().getStringExtra("INTENT_EDIT_TYPE_KEY");
		workPlanTitle = getIntent().getStringExtra("INTENT_WORK_PLAN_TITLE");
		account = Preferences.getPreferences(this).getDefaultAccount();
		initViews();
	}
	
	private void initViews() {
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("签名");
		if (!TextUtils.isEmpty(workPlanTitle)) {
			titleText.setText(workPlanTitle);
		}
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The text is trimmed before use. In signature mode with no default account
				// nothing is saved, but the screen still closes.
				String content = contentEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(editType)) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_EDIT_CONTENT", content);
					intent.putExtra("INTENT_PROJECT_TYPE", editType);
					setResult(RESULT_OK, intent);
				} else {
					if(account != null) {
						account.setSignature(content);
						account.save(Preferences.getPreferences(MailSettingSignatureActivity.this));
					}
				}
				finish();
			}
		});
		
		contentEdit = (EditText) findViewById(R.id.setup_mail_incoming_account_name);
		if (editType != null) {
			LinearLayout.LayoutParams para = (android.widget.LinearLayout.LayoutParams) contentEdit
					.getLayoutParams();
			// Only the height is changed on the existing layout params, turning the editor into a
			// 180 dp box when editing passed content.
			para.height = CommonUtils.dpToPx(180.0F);
			contentEdit.setText(editContent);
			contentEdit.setSelection(contentEdit.getText().toString().length());
		} else {
			if(account != null) {
				contentEdit.setText(account.getSignature());
				contentEdit.setSelection(contentEdit.getText().toString().length());
			}
		}
	}
}
