package com.smart.activity;

import android.os.Bundle;

import com.tornero.ai.R;

/**
 * The user search opened with a keyword already given (INTENT_SEARCH_KEY): it searches at once,
 * and the user tapped is added to the department given.
 */
public class SearchUserActivity extends SearchRegisterUserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String keyword = getIntent().getStringExtra("INTENT_SEARCH_KEY");
		if (keyword != null && !keyword.equals("")) {
			searchEdit.setText(keyword);
			search(keyword);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_user;
	}
}
