package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.CheckInFragment;
import com.smart.activity.fragment.CheckInFragment2;
import com.smart.base.ActivityNavigator;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.CheckinListContent;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

import java.util.ArrayList;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * Attendance: the user's own check-ins (and checking in) on the first tab, the company's
 * attendance table on the second. Opened to check in (INTENT_KAO_QING_LIST_KEY), it starts on
 * the first tab; otherwise an attendance manager starts on the company's table.
 */
public class CompanyCheckInActivity extends GroupsBaseActivity {

	/** The day the screen was opened on. */
	public static DateTime today = DateTime.today(TimeZone.getDefault());
	/** The day whose check-ins the user's own tab shows. */
	public static DateTime selectedDate = today;

	private static final String[] TAB_TITLES = {"我的考勤", "公司考勤"};

	private final TextView[] tabTexts = new TextView[2];
	private TabFragmentAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_check_in);
		today = DateTime.today(TimeZone.getDefault());
		selectedDate = today;

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("考勤");

		final ViewPager pager = (ViewPager) findViewById(R.id.check_in_pager);
		int[] tabIds = {R.id.tab_my_check_in, R.id.tab_company_check_in};
		for (int i = 0; i < 2; i++) {
			final int index = i;
			tabTexts[i] = (TextView) findViewById(tabIds[i]);
			tabTexts[i].setText(TAB_TITLES[i]);
			tabTexts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(index);
				}
			});
		}

		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				fragment.bindData(CompanyCheckInActivity.this, null, position, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabTexts.length; i++) {
					tabTexts[i].setTextColor(i == position ? 0xFF4385F5 : 0xFF999999);
				}
			}
		});
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(CheckInFragment.class);
		pages.add(CheckInFragment2.class);
		pagerAdapter.setItems(pages);
		pager.setAdapter(pagerAdapter);

		boolean toCheckIn = getIntent().getBooleanExtra("INTENT_KAO_QING_LIST_KEY", false);
		boolean manager = currentUser != null && currentUser.isCheckInManageUser(currentUser.getId());
		pagerAdapter.selectTab(!toCheckIn && manager ? 1 : 0);

		// A manager of the company or of its attendance opens the attendance rules from the title bar.
		int shown = manager || currentUser != null && currentUser.isOrganizationManager() ? View.VISIBLE : View.GONE;
		TextView rulesText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rulesText.setText("考勤规则");
		rulesText.setVisibility(shown);
		LinearLayout rulesButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rulesButton.setVisibility(shown);
		rulesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSelectCheckRule(CompanyCheckInActivity.this);
			}
		});
	}

	/** The user's own check-ins changed: the company's table takes the new ones in. */
	public void refreshCheckinList(CheckinListContent checkinList) {
		BaseFragment page = pagerAdapter.getFragment(1);
		if (page instanceof CheckInFragment2) {
			((CheckInFragment2) page).onCheckinLoaded(checkinList);
		}
	}

	/** A photo check-in's result (request 77, started from this screen) goes to the user's own check-ins. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BaseFragment page = pagerAdapter.getFragment(0);
		if (requestCode == 77 && page != null) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}
}
