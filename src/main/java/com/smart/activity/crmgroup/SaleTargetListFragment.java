/*
 * Shows a paged, pull-to-refresh list of sale targets fetched with IntKeyRequest, keyed by the
 * string passed to bindData. bindData must run before onCreateView, which inflates through the
 * stored activity. Pull-to-refresh and refresh load page 1, and the footer tap loads the next page
 * of 20. currentTask lets only one request run: page 1 cancels a running one, and other pages are
 * dropped while one is running. Results build up in targets, which stays null until the first
 * success; setEditMode uses that null to start the first load.
 */
package com.smart.activity.crmgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.CommonUtils;
import com.smart.base.SectionedListAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.adapter.SaleTargetAdapter;
import com.smart.content.BaseContent;
import com.smart.content.SaleTargetContent;
import com.smart.content.SaleTargetListContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.PullToRefreshUITableView;
import com.smart.request.IntKeyRequest;
import com.smart.request.RequestCallback;

import java.util.ArrayList;

public class SaleTargetListFragment extends BaseFragment
{		
	private GroupsBaseActivity activity2;
	private PullToRefreshUITableView refreshTable;
	private LoadMoreFooter loadMoreHelper;
	
	/**
	 * Set from bindData and sent as the key of every page request.
	 */
	private String targetKeyword = "";
	private SaleTargetAdapter adapter = null;
	private IntKeyRequest currentTask = null;
	
	/**
	 * Null means nothing has loaded yet, which setEditMode treats differently from an empty
	 * result.
	 */
	private ArrayList<SaleTargetContent> targets = null;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object arg, int page, TabFragmentAdapter adapter)
	{
		super.bindFragment(activity, page, adapter);
		activity2 = activity;
		
		// The tab argument is cast to String, so any other type throws here.
		targetKeyword = (String)arg;
	}
	
	@Override
	public void setEditMode(boolean editMode)
	{
		// Leaving edit mode with nothing loaded starts a pull refresh, whose listener loads page
		// 1; in every other case the current targets are rebound, even while still null.
		if(!editMode && targets == null)
			refreshTable.startRefresh();
		else
		{
			adapter.setTargets(targets);
			refreshTable.reloadData();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = activity2.getLayoutInflater().inflate(R.layout.fragment_crm_sale_target_list, null);
		refreshTable = (PullToRefreshUITableView)rootView.findViewById(R.id.target_list);
		
		loadMoreHelper = new LoadMoreFooter(activity2, refreshTable, new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				// pages hold 20 items each
				int page =  adapter.getTargetCount()/20+1;
				loadPage(page);							
			}
		});
		
		adapter = new SaleTargetAdapter(activity2);
		refreshTable.setAdapter(adapter);
		refreshTable.setSectionClass(SectionedListAdapter.Section.class);
		refreshTable.setOnRefreshListener(new PullToRefreshUITableView.RefreshListener()
		{		
			@Override
			public void onRefresh()
			{
				loadPage(1);
			}
		});
		
		refreshTable.setEnableRefresh(true);
		return rootView;
	}
	
	public void refresh()
	{
		loadPage(1);
	}
	
	public void loadPage(int page)
	{	
		// A page 1 request replaces whatever is running, so a refresh is never blocked by a
		// pending load-more.
		if(page == 1 && currentTask != null)
		{
			currentTask.cancel();
			currentTask = null;
		}
		
		// A later page asked for while a request is running is dropped instead of queued.
		if(currentTask != null)
			return;
		
		currentTask = new IntKeyRequest(targetKeyword, page);
		currentTask.setListener(new RequestCallback()
				{
					@Override
					public void onStart()
					{	
						// Only later pages show the footer spinner; page 1 progress ends with
						// finishRefresh below.
						if(page > 1)
							loadMoreHelper.showLoading();	
					}

					@Override
					public void onComplete(BaseContent content)
					{
						// Cleared first so the next loadPage is accepted even if this response
						// failed.
						currentTask = null;
						if(page == 1)
							refreshTable.finishRefresh();
						
						if(CommonUtils.checkResponseSuccess(content, activity2, false))
						{
							if(targets == null)
								targets = new ArrayList<SaleTargetContent>();
							
							// Page 1 replaces the list; later pages append to it.
							if(page == 1)
								targets.clear();

							SaleTargetListContent result = (SaleTargetListContent)content;
							
							// A short page marks the end: 13 items hide the footer, while exactly
							// 20 offer another tap, which may bring back an empty page.
							if (result.getData().size() < 20)
								loadMoreHelper.hideFooter();
							else
								loadMoreHelper.showClickToLoad();	
							
							targets.addAll(result.getData());
							adapter.setTargets(targets);
							refreshTable.reloadData();										
						}
						else
						{
							// A failed later page offers the tap again; a failed page 1 leaves the
							// footer as it was.
							if(page > 1)
								loadMoreHelper.showClickToLoad();
						}
					}
				});	
		currentTask.execute2();
	}

}
