/*
 * Offers fixed mute periods for notification sound and stores the one chosen. All option rows
 * share one click handler. It maps the row to a number of hours, passes that to
 * AppSettings.setNotificationSoundOff and closes the screen, and the cancel row passes 0.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppSettings;

/**
 * 静音一段时间设置
 */
public class SoundSettingActivity extends GroupsBaseActivity implements View.OnClickListener {
	private LinearLayout leftButtonLayout, rightButtonLayout;
	private TextView titleText;
	private RelativeLayout cancelOption, oneHourOption, twoHourOption, eightHourOption, twentyFourHourOption, fortyEightHourOption, seventyTwoHourOption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_setting);
		restoreConnection();
	}

	/**
	 * Hides the right title button, makes the left one close the screen, and registers this
	 * activity as the click listener on all seven option rows.
	 */
	public void restoreConnection() {
		rightButtonLayout = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButtonLayout.setVisibility(View.GONE);
		leftButtonLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("静音一段时间");

		cancelOption = (RelativeLayout) findViewById(R.id.sound_cancel);
		cancelOption.setOnClickListener(this);
		oneHourOption = (RelativeLayout) findViewById(R.id.sound_1_hour);
		oneHourOption.setOnClickListener(this);
		twoHourOption = (RelativeLayout) findViewById(R.id.sound_2_hour);
		twoHourOption.setOnClickListener(this);
		eightHourOption = (RelativeLayout) findViewById(R.id.sound_8_hour);
		eightHourOption.setOnClickListener(this);
		twentyFourHourOption = (RelativeLayout) findViewById(R.id.sound_24_hour);
		twentyFourHourOption.setOnClickListener(this);
		fortyEightHourOption = (RelativeLayout) findViewById(R.id.sound_48_hour);
		fortyEightHourOption.setOnClickListener(this);
		seventyTwoHourOption = (RelativeLayout) findViewById(R.id.sound_72_hour);
		seventyTwoHourOption.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * This is a field, so a click from any view not matched below reuses the last value.
	 */
	private int selectedHours = 0;

	@Override
	public void onClick(View v) {
		// Row ids map to hours: cancel gives 0, and the others give 1, 2, 8, 24, 48 and 72.
		int viewId = v.getId();
		if (viewId == R.id.sound_cancel) {
			selectedHours = 0;
		} else if (viewId == R.id.sound_1_hour) {
			selectedHours = 1;
		} else if (viewId == R.id.sound_2_hour) {
			selectedHours = 2;
		} else if (viewId == R.id.sound_8_hour) {
			selectedHours = 8;
		} else if (viewId == R.id.sound_24_hour) {
			selectedHours = 24;

		} else if (viewId == R.id.sound_48_hour) {
			selectedHours = 48;
		} else if (viewId == R.id.sound_72_hour) {
			selectedHours = 72;

		}
		// Every click ends here: the hours are stored and the screen closes.
		AppSettings.setNotificationSoundOff(selectedHours);
		finish();
	}

	@Override
	public void onUserChanged(boolean isLogOut) {
	}

}
