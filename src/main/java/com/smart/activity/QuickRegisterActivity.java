/*
 * Fetches a newly assigned ID from the server in the background as the screen opens, shows it, and
 * takes a password typed twice. LoadInfoTask fills userData on the UI thread, and the register
 * button later passes that same field, which is null until the fetch succeeds, to the head/name
 * step with an empty second argument. If the fetch fails, a toast appears and the screen closes
 * itself after a delay. Both the back key and the underlined back link leave through the logout
 * init screen rather than returning to the previous activity.
 */
package com.smart.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.TuishibenIDContent;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

/**
 * Second step of quick registration: shows the TorneroID fetched from the server, takes the
 * password twice, then hands both to the head/name screen together with the fetched data.
 */
public class QuickRegisterActivity extends GroupsBaseActivity {
	private LoadingView loadingView;
	private RelativeLayout rootLayout;
	private EditText passwordEdit1;
	private EditText passwordEdit2;
	private Button registerButton;
	/**
	 * Minimum length given to the pattern check. The alert text states the same number, so the two
	 * must be changed together.
	 */
	private final int minPasswordLength = 6;

	private TextView idText;
	private TextView backButton;

	/**
	 * Set only in LoadInfoTask.onPostExecute after a successful response. Until then it is null
	 * and updateIdText leaves the label blank.
	 */
	private TuishibenIDContent.DataWrapper userData = null;

	@Override
	public void onUserChanged(boolean loggedIn) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_register);
		// Views must be bound before the task starts, because onPreExecute touches loadingView and
		// rootLayout straight away.
		restoreConnection();
		// Runs on BaseRequest.executor instead of AsyncTask's default executor.
		new LoadInfoTask().executeOnExecutor(BaseRequest.executor);
	}

	private void restoreConnection() {
		idText = ((TextView) findViewById(R.id.quick_tuishiben_id));
		idText.setText("");

		passwordEdit1 = ((EditText) findViewById(R.id.quick_register_psw_1_edt));
		passwordEdit2 = ((EditText) findViewById(R.id.quick_register_psw_2_edt));

		registerButton = ((Button) findViewById(R.id.quick_register_btn));
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String inputpsw1 = passwordEdit1.getText().toString().trim();
				String inputpsw2 = passwordEdit2.getText().toString().trim();

				// Checks run in order: empty, then pattern and length, then match. Only the first
				// failure is reported, and trimming means "  abc123 " is treated as "abc123".
				if ("".equals(inputpsw1)) {
					CommonUtils.showAlert((Context) QuickRegisterActivity.this,
							"请输入密码");
				} else if (!StringValidator.matchesPatternMinLength(inputpsw1,
						minPasswordLength)) {
					CommonUtils
							.showAlert((Context) QuickRegisterActivity.this,
									"请输入至少6位密码，密码只允许英文，数字，不能有空格。");
				} else if (!inputpsw1.equals(inputpsw2)) {
					CommonUtils.showAlert((Context) QuickRegisterActivity.this,
							"两次输入的密码不一致，请重新输入。");
					// On a mismatch only the confirmation field is cleared, so the first entry
					// stays for the retry.
					passwordEdit2.setText("");
				} else {
					CommonUtils.hideKeyboard(QuickRegisterActivity.this,
							passwordEdit2);
					// The activity is finished as it hands off, so back from the next screen does
					// not return here.
					finish();
					// The second argument is empty here, whereas RegisterEmailActivity passes the
					// email address in that position and null for the data.
					ActivityNavigator.startRegisterHeadName(
							QuickRegisterActivity.this, "", inputpsw1,
							userData);
				}
			}
		});

		// 返回
		backButton = ((TextView) findViewById(R.id.quick_register_back_btn));
		backButton.setText(Html
				.fromHtml("<u>" + "返回重新输入账号" + "</u>"));
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startInitForLogout((Context) QuickRegisterActivity.this);
				finish();
			}
		});

		// Starts hidden; LoadInfoTask.onPreExecute shows it while hiding rootLayout, and
		// onPostExecute reverses both.
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		rootLayout = (RelativeLayout) findViewById(R.id.quick_init_root);
	}

	private class LoadInfoTask extends
			AsyncTask<Void, Void, Void> {

		private TuishibenIDContent tuishibenIdContent;

		@Override
		protected Void doInBackground(Void... params) {
			tuishibenIdContent = ServerApi.getLatestTuishibenId();
			return null;
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
			rootLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {

			loadingView.setVisibility(View.INVISIBLE);
			rootLayout.setVisibility(View.VISIBLE);

			// On failure userData stays null, and the activity closes after the toast rather than
			// letting the user continue without a fetched ID.
			if (CommonUtils.checkResponseSuccess(tuishibenIdContent,
					QuickRegisterActivity.this, false)) {

				userData = tuishibenIdContent.getData();

				updateIdText();
			} else {
				CommonUtils.showToast("获取信息失败，请重试!", 10);
				IKanApplication.finishActivityDelayed(QuickRegisterActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	private void updateIdText() {
		// Guards the case where the response counted as successful but carried no data object.
		if (userData != null)
			idText.setText("TorneroID: " + userData.getTuishiben_id());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed by returning true, so the default back handling does not also
		// run after the logout navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityNavigator.startInitForLogout((Context) this);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
