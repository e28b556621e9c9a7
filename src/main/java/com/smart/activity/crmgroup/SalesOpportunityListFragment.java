/*
 * Shows one tab of sales opportunities, chosen by the phase label passed to bindData. initViews
 * maps that label to a filter type and default sort, sets up the filter view, list and load-more
 * footer. loadPage sends the filter, type and page number in an AttachmentRequest, with
 * currentTask keeping one request at a time. Page 1 replaces the cached opportunities, later pages
 * append, and the total count is shown. onActivityResult passes picker results to the filter view,
 * reloads on one request code and patches an edited opportunity in place on another. bindData must
 * run before onCreateView, since initViews reads phaseName.
 */
package com.smart.activity.crmgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.adapter.SalesOpportunityAdapter;
import com.smart.content.BaseContent;
import com.smart.content.SaleStepContent.SaleStep;
import com.smart.content.SalesOpportunityAllListContent;
import com.smart.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.smart.content.SortOptionContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.SalesOpportunityFilterView;
import com.smart.request.AttachmentRequest;
import com.smart.request.RequestCallback;

import java.util.ArrayList;

public class SalesOpportunityListFragment extends BaseFragment
{
	private LayoutInflater inflater = null;
	
	private ArrayList<SalesOpportunityContent> opportunities = null;
	
	
	private SalesOpportunityAdapter adapter;
	private SalesOpportunityFilterView filterView;
	private PullToRefreshListView listView;

	private LoadMoreFooter loadMoreHelper;
	private AttachmentRequest currentTask = null;
	
	/**
	 * Set from bindData and compared against three labels in initViews.
	 */
	private String phaseName = ""; 
	private TextView sumText;
	private SortOptionContent filter = new SortOptionContent();
	/**
	 * Set to 1, 2 or 3 by initViews and sent with every page request; an unmatched label leaves it
	 * 0.
	 */
	private int filterType;
	/**
	 * Set from outside through setLoadFailed and cleared on each successful response; setEditMode
	 * reads it to show the empty hint.
	 */
	private boolean loadFailed = false;
	
	public void setLoadFailed(boolean loadFailed)
	{
		this.loadFailed = loadFailed;
	}
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object arg0, int position, TabFragmentAdapter adapter)
	{
		super.bindFragment(activity, position, adapter);
		this.phaseName = (String) arg0;
	}
	
	@Override
	public void setEditMode(boolean editMode)
	{
		// With nothing loaded and no request running, only the empty hint is shown. After a
		// failure with no request running the hint is shown again, and otherwise the cached list
		// is rebound.
		if(opportunities == null && currentTask == null)
		{
			listView.addEmptyHintView();
			return;
		}
		else if(currentTask == null && loadFailed)
		{
			listView.addEmptyHintView();
		}
		else
		{
			adapter.setItems(opportunities);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View fragmentView = this.inflater.inflate(R.layout.fragment_crm_sales_opportunity_list, container, false);
		initViews(fragmentView);
		return fragmentView;
	}
	
	private void initViews(View rootView)
	{
		filterView = (SalesOpportunityFilterView)rootView.findViewById(R.id.sales_opportunity_filtrate_root);
		// A new filter condition is stored and the empty hint is shown; the list is not reloaded
		// here, and the next loadPage sends the new condition.
		filterView.setup(hostActivity,new SalesOpportunityFilterView.FilterChangeListener()
		{

			@Override
			public void onFilterChanged(SortOptionContent newCondition)
			{				
				filter = newCondition;
				listView.addEmptyHintView();
			}
		});
		
		// Any label other than these three skips initView and leaves filterType 0 and the filter's
		// default sort.
		if (phaseName.equals("进行中"))
		{
			filterView.initView(1);
			filterType = 1;
			filter.applySort("预计成交时间从前到后");
		}
		else if(phaseName.equals("已完成"))
		{
			filterView.initView(2);
			filterType = 2;
			filter.applySort("成交时间从前到后");
		}
		else if(phaseName.equals("已流失"))
		{
			filterView.initView(3);
			filterType = 3;
			filter.applySort("最新创建的销售机会");
		}
	
		listView = (PullToRefreshListView)rootView.findViewById(R.id.sales_opportunity_list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		listView.setEnableRefresh(true);
		
		adapter = new SalesOpportunityAdapter(hostActivity);
		listView.setAdapter(adapter);

		loadMoreHelper = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// pages hold 20 items each
				loadPage(opportunities.size() / 20 + 1);
			}
		});
		listView.addEmptyHintView();
		sumText = (TextView)rootView.findViewById(R.id.sales_opportunity_sum_text);
		
	}
	
	public void showTotal(String sum)
	{
		sumText.setText("共有"+sum+"个销售机会");
	}
	
	public void refresh()
	{
		loadPage(1);
	}
	
	private void loadPage(int page)
	{
		// Page 1 cancels a running request so a refresh always goes through; later pages are
		// ignored while one is running.
		if(page == 1 && currentTask != null)
		{
			currentTask.cancel();
			currentTask = null;
		}
		
		if(currentTask == null)
		{
			currentTask = new AttachmentRequest(filter,filterType,page);
			currentTask.setListener(new RequestCallback(){

				@Override
				public void onStart()
				{	
					if(page > 1)
						loadMoreHelper.showLoading();	
				}

				@Override
				public void onComplete(BaseContent content)
				{
					// Cleared first so a new load can start whether this one succeeded or not.
					currentTask = null;
					
					if(page == 1)
						listView.finishRefresh();
					
					if(CommonUtils.checkResponseSuccess(content, hostActivity, false))
					{
						
						if(opportunities == null)
							opportunities = new ArrayList<SalesOpportunityContent>();
						
						loadFailed = false;
						SalesOpportunityAllListContent result = (SalesOpportunityAllListContent)content;
						if(page == 1)
						{
							opportunities.clear();
						}
						
						// A missing data block or list leaves both the cached items and the footer
						// unchanged.
						if(result.getData() != null && result.getData().getList() != null )
						{
							opportunities.addAll(result.getData().getList());
							// Exactly 20 items suggests more pages and offers the tap to load;
							// fewer hide the footer.
							if(result.getData().getList().size() == 20 )
								loadMoreHelper.showClickToLoad();
							else
								loadMoreHelper.hideFooter();
						}
						
						adapter.setItems(opportunities);
						// The count comes back as a string; with "12" the label reads 共有12个销售机会.
						if(result.getData() != null)
							showTotal(result.getData().getCount());
					}
					else
					{
						// A failed later page offers the tap again, while a failed first page
						// hides the footer.
						if(page > 1)
							loadMoreHelper.showClickToLoad();
						else
							loadMoreHelper.hideFooter();
					}
				}
				
			});		
			currentTask.execute2();			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Source picker result, handed on to the filter view.
		if(requestCode==68&&resultCode== Activity.RESULT_OK)//来源
		{
			String chooseSource = data.getStringExtra("INTENT_SOURCE_NAME_KEY");
			filterView.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode==69&&resultCode== Activity.RESULT_OK)//阶段
		{
			SaleStep choosePhase = (SaleStep)data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
		}
		else if(requestCode==71&&resultCode== Activity.RESULT_OK)
		{
			// Request code 71 reloads from page 1.
			refresh();
		}
		else if(requestCode==72&&resultCode== Activity.RESULT_OK)//返回的更改过得销售机会
		{
			// The edited opportunity is matched by id. Five fields are copied onto the cached
			// object so its list position stays the same, and the loop stops at the first match.
			// The list is redrawn even when no id matches.
			SalesOpportunityContent opportunity = (SalesOpportunityContent)data.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
			if (opportunities!=null)
			{
				for (SalesOpportunityContent oldOpprtunity : opportunities)
				{
					if (oldOpprtunity.getId().equals(opportunity.getId()))
					{
						oldOpprtunity.setCustomer_id(opportunity.getCustomer_id());
						oldOpprtunity.setEstimated_deal_sum(opportunity.getEstimated_deal_sum());
						oldOpprtunity.setName(opportunity.getName());
						oldOpprtunity.setSale_phase_key(opportunity.getSale_phase_key());
						oldOpprtunity.setSale_phase_value(opportunity.getSale_phase_value());
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
		else if(requestCode==36&&resultCode==54)	
		{		
			// This request code comes back with result code 54 rather than RESULT_OK and is handed
			// to the filter view.
			filterView.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode==67&&resultCode==Activity.RESULT_OK)
		{
			// Handed on to the filter view, like code 65 below.
			filterView.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode==65&&resultCode==Activity.RESULT_OK)
		{
			filterView.onActivityResult(requestCode, resultCode, data);
		}

	}
}
