/*
 * Abstract support Fragment for paged tabs. bindFragment records the host activity, the page
 * position and the TabFragmentAdapter. Subclasses get setEditMode(true) and
 * onQueryChanged(UserSession.getThemeName()) once their view exists, and setEditMode(false) on
 * resume when the pager points at their page.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;

public abstract class BaseFragment extends Fragment {

	protected GroupsBaseActivity hostActivity;
	protected int position;
	protected TabFragmentAdapter pager;

	public abstract void bindData(GroupsBaseActivity activity,Object obj,int position,TabFragmentAdapter pager);

	protected void bindFragment(GroupsBaseActivity activity,int position,TabFragmentAdapter pager){
		this.hostActivity = activity;
		this.position = position;
		this.pager = pager;
	}

	public abstract void setEditMode(boolean edit);

	public void onQueryChanged(String email){

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.setEditMode(true);
		onQueryChanged(UserSession.getThemeName());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Needs bindFragment to have run, because pager is read here. A matching pending position
		// is consumed so that it applies once.
		if(this.pager.getPendingPosition() == this.position || this.pager.getCurrentPosition() == this.position){
			this.pager.resetPendingPosition();
			setEditMode(false);
		}
	}

	public void onHidden() {

	}

}
