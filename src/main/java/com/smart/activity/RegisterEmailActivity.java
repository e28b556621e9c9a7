/*
 * Takes a password twice for an address received through the intent. It checks the password with
 * the same rules as the quick-register screen: empty, then pattern and length, then match. On
 * success it closes itself and opens the head/name step with the address and password.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.TuishibenIDContent;

/**
 * Sets the password for an email sign-up. The address arrives as REGISTER_LOGINNAME_NAME and no
 * TorneroID data is passed on.
 */
public class RegisterEmailActivity extends GroupsBaseActivity {

	private TextView usernameText;

	private EditText passwordEdit1;

	private EditText passwordEdit2;

	private Button nextButton;

	/**
	 * Must agree with the number in the alert text below.
	 */
	private final int minPasswordLength = 6;

	private String loginName;

	private LinearLayout backLayout;

	private TextView titleText;

	@Override
	public void onUserChanged(boolean val) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is set; restoreConnection then shows it in the username label.
		loginName = getIntent().getStringExtra(
				"REGISTER_LOGINNAME_NAME");
		setContentView(R.layout.groups_register_email);

		restoreConnection();
	}

	private void restoreConnection() {

		usernameText = (TextView) findViewById(R.id.groups_username);
		usernameText.setText(loginName);

		passwordEdit1 = (EditText) findViewById(R.id.groups_register_psw_1_edt);
		passwordEdit2 = (EditText) findViewById(R.id.groups_register_psw_2_edt);

		nextButton = (Button) findViewById(R.id.groups_register_email_next);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 密码验证，两次密码是否相同
				String inputpsw1 = passwordEdit1.getText().toString()
						.trim();
				String inputpsw2 = passwordEdit2.getText().toString()
						.trim();

				// Only the first failing check is shown. Trimming means surrounding spaces are
				// dropped rather than rejected.
				if ("".equals(inputpsw1)) {
					CommonUtils.showAlert((Context) RegisterEmailActivity.this,"请输入密码");
				} else if (!StringValidator.matchesPatternMinLength(inputpsw1, minPasswordLength)) {
					CommonUtils.showAlert((Context) RegisterEmailActivity.this,
							"请输入至少6位密码，密码只允许英文，数字，不能有空格。");
				} else if (!inputpsw1.equals(inputpsw2)) {
					CommonUtils.showAlert((Context) RegisterEmailActivity.this, "两次输入的密码不一致，请重新输入。");
					// On a mismatch only the confirmation field is cleared.
					passwordEdit2.setText("");
				} else {
					CommonUtils.hideKeyboard(RegisterEmailActivity.this, passwordEdit2);
					// The activity is finished as it hands off, so back from the head/name step
					// does not return here.
					finish();
					// null marks that no TorneroID data comes with an email sign-up.
					ActivityNavigator.startRegisterHeadName((Activity) RegisterEmailActivity.this,
							loginName, inputpsw1, (TuishibenIDContent.DataWrapper) null);
				}
			}
		});

		// 返回事件
        backLayout =    (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        // The title-bar back simply closes this screen, unlike the quick-register screen, which
        // returns through the logout init screen.
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置密码");
	}
}
