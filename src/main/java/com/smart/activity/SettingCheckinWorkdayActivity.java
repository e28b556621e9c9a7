/*
 * Lets the user pick which of seven days count as check-in workdays and returns the edited
 * CheckinSettingContent. The setting arrives in the intent; loadWorkdays copies its day numbers
 * into selectedDays, restoreConnection binds the seven rows and the title bar, and
 * refreshDayStates draws each row and stores its checked state in the row's tag. A row tap toggles
 * its day based on that tag and redraws. Confirm requires at least one day and returns RESULT_OK
 * with the updated setting only when the set of days differs from the one received.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.CheckinSettingContent;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingCheckinWorkdayActivity extends GroupsBaseActivity {
	/**
	 * Index-aligned with workdayImageIds: index i is the row and check image for day i + 1.
	 */
	private static final int[] workdayViewIds = new int[]{
			R.id.setting_workday_1, R.id.setting_workday_2, R.id.setting_workday_3,
			R.id.setting_workday_4, R.id.setting_workday_5, R.id.setting_workday_6,
			R.id.setting_workday_7,
	};
	private static final int[] workdayImageIds = new int[]{
			R.id.setting_workday_1_img, R.id.setting_workday_2_img, R.id.setting_workday_3_img,
			R.id.setting_workday_4_img, R.id.setting_workday_5_img, R.id.setting_workday_6_img,
			R.id.setting_workday_7_img,
	};
	private LinearLayout titlebarLeftBtn;
	private LinearLayout titlebarRightBtn;
	private TextView titlebarLeftText;
	private TextView titlebarRightText;
	private RelativeLayout[] dayLayouts = new RelativeLayout[7];
	private ImageView[] dayImages = new ImageView[7];
	/**
	 * Used as a set of selected day numbers 1 to 7; the values are unused empty strings.
	 */
	private HashMap<Integer, String> selectedDays = new HashMap<Integer, String>();
	private CheckinSettingContent checkinSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_checkin_workday);
		checkinSetting = (CheckinSettingContent)getIntent().getParcelableExtra("INTENT_COMPANY_CHECKIN_TIME_KEY");
		// loadWorkdays must fill selectedDays and restoreConnection must bind the views before
		// refreshDayStates draws them.
		loadWorkdays();
		restoreConnection();
		refreshDayStates();
		// Stays canceled when the user backs out or confirms without changing the days.
		setResult(RESULT_CANCELED);
	}

	private void restoreConnection() {
		for(int i = 0; i < dayLayouts.length; ++i) {
			final int day = i + 1;//第'i + 1'天(所以从一开始)
			dayLayouts[i] = (RelativeLayout)findViewById(workdayViewIds[i]);
			dayImages[i] = (ImageView)findViewById(workdayImageIds[i]);
			dayLayouts[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is set by refreshDayStates, which onCreate runs before any click can
					// arrive.
					boolean checked = (Boolean)v.getTag();
					if(checked) {
						selectedDays.remove(day);
					}else {
						selectedDays.put(day, "");
					}
					refreshDayStates();
				}
			});
		}
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> workdays = collectSelectedDays();
				if(workdays.isEmpty()) {
					CommonUtils.showToast("请至少设置一个工作日", 10);
				}else {
					if(workdaysChanged(workdays)) {
						Intent intent = new Intent();
						// Updates the object received in the intent and sends it back under the
						// same key.
						checkinSetting.setWorkdays(workdays);
						intent.putExtra("INTENT_COMPANY_CHECKIN_TIME_KEY", (Parcelable) checkinSetting);
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			}
		});
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("工作日");
		titlebarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titlebarRightText.setText("确定");
	}

	//刷新天状态
	private void refreshDayStates() {
		for(int i = 0; i < dayLayouts.length; ++i) {
			if(selectedDays.containsKey(i + 1)) {//如果选择了某天,设置为true
				dayLayouts[i].setTag(true);
				dayImages[i].setImageResource(R.drawable.groups_radio_actived);
			}else {
				dayLayouts[i].setTag(false);//反之设置为false
				dayImages[i].setImageResource(R.drawable.groups_radio_disactive);
			}
		}
	}

	private void loadWorkdays() {
		if(checkinSetting.getWorkdays() != null) {
			for(String workday: checkinSetting.getWorkdays()) {
				// A value that does not parse becomes day 0, which no row shows and
				// collectSelectedDays never returns.
				selectedDays.put(CommonUtils.parseIntOrDefault(workday, 0), "");
			}
		}
	}

	private boolean workdaysChanged(ArrayList<String> workdays) {
		// Sets are compared regardless of order. Old ["1","2"] and new ["2","1"] both give 0b110 =
		// 6, so nothing changed; a different count returns true before any bits are built.
		boolean changed = true;
		int dayCount = workdays.size();
		int oldSum = 0;
		int newSum = 0;
		if(dayCount != (checkinSetting.getWorkdays() == null ? 0 : checkinSetting.getWorkdays().size())) {
			return true;//因为工作日的个数变了
		}else {//把每个工作日记为一个位,比较两组工作日是否相同
			for(int i = 0; i < dayCount; ++i) {
				newSum |= 1 << CommonUtils.parseIntOrDefault(workdays.get(i), 0);
				oldSum |= 1 << CommonUtils.parseIntOrDefault(checkinSetting.getWorkdays().get(i), 0);
			}
			changed = !(newSum == oldSum);
		}
		return changed;
	}

	private ArrayList<String> collectSelectedDays() {
		// This local list shadows the field, so the field is reached through this; days come out
		// in ascending order "1" to "7".
		ArrayList<String> selectedDays = new ArrayList<String>();
		for(int i = 0; i < dayLayouts.length; ++i) {
			if(this.selectedDays.containsKey(i + 1)) {
				selectedDays.add(i + 1 + "");//将日期放入 selectedDays
			}
		}
		return selectedDays;
	}

	/**
	 * No handling is needed here when the user changes.
	 */
	@Override
	public void onUserChanged(boolean connected) {
		
	}

}
