/*
 * Base for appraisal page fragments, where subclasses receive data through bindData and load it in
 * refreshData. refreshData is called with skipCache true right after each view is created.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseAppraiseFragment extends Fragment {
	
	public abstract void refreshData(boolean skipCache);
	public abstract void bindData(Activity activity, Object data, int position);

	
	// This event is triggered soon after onCreateView().
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.refreshData(true);
	}
	
}
