/*
 * Shows the current organization's group tree, or the CRM group tree in CRM mode, in a list backed
 * by GroupTreeAdapter with a fixed footer view. bindData reads the mode and footer flags from the
 * extra map. It must run before onCreateView, because the adapter is built with those flags there.
 * setEditMode later reloads the group into the existing adapter.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.GroupTreeAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.service.ChatDataManager;

import java.util.HashMap;

public class OrganizationTreeFragment extends BaseFragment {
    private LayoutInflater inflater = null;
    private ListView treeList;
    GroupTreeAdapter treeAdapter;
    
    private HashMap<String, Object> arguments = new HashMap<String, Object>();
    /**
     * Both flags stay false when their key is absent from the map.
     */
    private boolean crmMode = false;
    private boolean hideFooter = false;
    
    @Override
    public void bindData(GroupsBaseActivity activity, Object extra, int position, TabFragmentAdapter adapter) {
        super.bindFragment(activity, position, adapter);
       
        // extra must be a HashMap holding Boolean values under these keys, or the casts throw.
        arguments = (HashMap<String, Object>) extra;  
    	if( arguments.containsKey(AppConstants.KEY_CRM_MODE )) {
    		crmMode  = (Boolean) arguments.get(AppConstants.KEY_CRM_MODE);
    	}
    	if( arguments.containsKey(AppConstants.KEY_HIDE_FOOTER ))
    		hideFooter  = (Boolean) arguments.get(AppConstants.KEY_HIDE_FOOTER);
    }
 
    @Override
    public void setEditMode(boolean editing) { 
    	// The editing flag is ignored; the call reloads the current group into the tree, and
    	// treeAdapter must already have been created by onCreateView.
    	GroupInfo selfGroup = crmMode ? 
    							ChatDataManager.getInstance().getCrmGroup("crm") : ChatDataManager.getInstance().getCurrentGroupInfo();
    	
    	treeAdapter.refresh(selfGroup, hideFooter);
    	treeAdapter.notifyDataSetChanged();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.page_organization_tree, container, false);
		
		treeList = (ListView)rootView.findViewById(R.id.organization_list);

		// The footer view is always added; hideFooter is passed to the adapter instead.
		View footer = inflater.inflate(R.layout.listarray_organization_tree_footview, null);
        treeList.addFooterView(footer);

     	GroupInfo selfGroup = crmMode ? 
				ChatDataManager.getInstance().getCrmGroup("crm") : ChatDataManager.getInstance().getCurrentGroupInfo();
        
        treeAdapter = new GroupTreeAdapter(hostActivity,  selfGroup, hideFooter);
        treeList.setAdapter(treeAdapter);
        
		return rootView;
	}
}
