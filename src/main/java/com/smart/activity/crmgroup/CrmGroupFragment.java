/*
 * Shows, as a tree list, the group that ChatDataManager returns for the "crm" key, and reloads it
 * whenever this fragment's tab is the active one. onCreateView fetches the group, builds the
 * GroupTreeAdapter and adds a footer row. setEditMode fetches the same group again and pushes it
 * into the adapter. onResume calls setEditMode only when the host's selected index or tab index
 * equals this fragment's position. setEditMode uses groupTree, so onCreateView must have run
 * first.
 */
package com.smart.activity.crmgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.GroupTreeAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

public class CrmGroupFragment extends BaseFragment{
	
	private LayoutInflater inflater = null;
    GroupTreeAdapter groupTree;

    @Override
	public void bindData(GroupsBaseActivity activity, Object data, int position, TabFragmentAdapter tabAdapter) {
		// Only the host, position and tab adapter are recorded; the data argument is not used.
		super.bindFragment(activity, position, tabAdapter);
	}

	@Override
	public void setEditMode(boolean refresh) {
        // The refresh flag is ignored. The group is fetched again on every call, so changes made
        // since the view was created show up; false is passed here just as it was to the
        // constructor.
        groupTree.refresh(ChatDataManager.getInstance().getCrmGroup("crm"), false);
        groupTree.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_crm_group_tree, container, false);
		
		ListView organizationList = (ListView) view.findViewById(R.id.organization_list);
		
		View footview = inflater.inflate(R.layout.listarray_organization_tree_footview, null);
		// The footer is added before setAdapter, an order that older Android versions require for
		// footers to appear.
		organizationList.addFooterView(footview);

        GroupInfoContent.GroupInfo crmGroup = ChatDataManager.getInstance().getCrmGroup("crm");

        groupTree = new GroupTreeAdapter(
				this.hostActivity, 
                crmGroup,false);
		organizationList.setAdapter(groupTree);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.hostActivity.getSelectedIndex() == this.position || this.hostActivity.getTabIndex() == this.position) {
			// Clearing the selected index means a later resume refreshes only if the tab index
			// still equals this position.
			this.hostActivity.resetSelectedIndex(); 
			this.setEditMode(false);
		} 
	}
	
}
