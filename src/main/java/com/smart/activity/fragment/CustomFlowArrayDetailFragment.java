/*
 * Shows one row of a sub-table in an approval form as read-only fields and can open the editor for
 * that row. bindData reads the row, app id, index and key from the arguments, so it must run
 * before onCreateView, which renders through ApprovalFormBuilder using the items list filled here.
 * An updated module returned from the editor replaces the row and triggers a re-render.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tornero.ai.R;
import com.smart.activity.CustomFlowArrayDetailActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.ApprovalFormBuilder;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ShenpiCustomItemContent;

import java.util.ArrayList;

public class CustomFlowArrayDetailFragment extends ScrollableAppraiseFragment
{
	private String appId;

	private int itemIndex;

	/***
	 * 选中的子表单数据（CellArray中的一条项）
	 */
	private ExcelAppModuleContent.ExcelAppApproverItem approverItem = null;
	/***
	 * 控件提供者
	 */
	private ApprovalFormBuilder flowView = null;
	/***
	 * 要显示的子表单的控件集
	 */
	private ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
	/***
	 * 父申批列表集合
	 */
	private ExcelAppModuleContent appModule = null;
	private String itemKey;
	private LinearLayout contentRoot;
	private ScrollView scrollView;
	private CustomFlowArrayDetailActivity activity;

	@Override
	public void onChartReady()
	{

	}

	@Override
	public void refreshData(boolean isEditMode)
	{

	}

	@Override
	public void handleTouch(MotionEvent e)
	{
	}
	
	@Override
	public void bindData(Activity activity, Object data, int index)
	{
		this.activity = (CustomFlowArrayDetailActivity) activity;
		Bundle args = getArguments();
		approverItem = (ExcelAppModuleContent.ExcelAppApproverItem) args.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
		appId = args.getString("INTENT_EXCEL_APP_ID");
		itemIndex = args.getInt("INTENT_EXCEL_ITEM_INDEX");
		itemKey = args.getString("INTENT_EXCEL_ITEM_KEY");
		setData(data);
	}

	@Override
	public void setData(Object data)
	{
		// Null data keeps the previous module but still reloads items from approverItem.
		if (data != null)
		{
			this.appModule = (ExcelAppModuleContent) data;
		}
		reloadItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		View root = inflater.inflate(R.layout.fragment_custom_flow_array_detail, container, false);
		contentRoot = (LinearLayout) root.findViewById(R.id.content_root);
		scrollView = (ScrollView) root.findViewById(R.id.scroll);
		// The builder receives the same items list object, so reloadItems refreshes what
		// renderItems draws without building a new builder.
		flowView = new ApprovalFormBuilder(activity,appId, appModule, items, activity.approverFlow,
				contentRoot);
		refreshView();
		return root;
	}
	
	
	/**
	 * Copies the row's fields into items and marks each one non-editable; a row with no list
	 * leaves items empty.
	 */
	private void reloadItems()
	{
		items.clear();
		if (approverItem.getExcel_content_list() != null)
		{
			for (ShenpiCustomItemContent curItem : approverItem.getExcel_content_list())
			{
				items.add(curItem);
				curItem.setCan_edit(false);
			}
		}
	}

	public void refreshView()
	{
		// Old views are removed before renderItems draws into contentRoot again.
		contentRoot.removeAllViews();
		flowView.renderItems();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 63 carries an updated module. The row at itemIndex under itemKey is taken
		// only when the table is long enough (index 2 needs at least 3 rows); otherwise the
		// current row stays.
		if (resultCode == 63)
		{
			ExcelAppModuleContent tempAppContent = (ExcelAppModuleContent) data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
			if(tempAppContent!=null)
			{
				ShenpiCustomItemContent temp=tempAppContent.getValueInExcelData(itemKey, null);
				if(temp!=null&&temp.getValue().getTable().size()>itemIndex)
				{
					this.approverItem=temp.getValue().getTable().get(itemIndex);
				}
				setData(tempAppContent);
				refreshView();
			}
		}
	}

	public void openEditor()
	{
		// Without a module, the stored appId is passed as the app id.
		ActivityNavigator.startCustomFlowArrayEdit(activity, appModule==null?appId:appModule.getApp_id(), appModule, approverItem, itemIndex, itemKey, "");
	}
}
