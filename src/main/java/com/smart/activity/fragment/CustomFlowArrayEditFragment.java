/*
 * Builds the editable form for one row of a sub-table and decides for each field whether it may be
 * edited. It offers save and save-and-continue buttons, both handing off to
 * CustomFlowArrayEditActivity.suspendConnection. bindData stores the host and module and calls
 * loadItems, which reads the row and flags from the arguments, so it must precede onCreateView.
 * There CustomItemViewBuilder renders the contents list and afterwards receives voice touches and
 * activity results.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.CustomFlowArrayEditActivity;
import com.smart.base.AppSettings;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CustomFlowArrayEditFragment extends ScrollableAppraiseFragment
{
	/***
	 * 索引
	 */
	private int itemIndex;
	private Button create_btn;//保存按钮
	private LinearLayout buttonRoot;
	/***
	 * 选中的子表单数据（CellArray中的一条项）
	 */
	private ExcelAppModuleContent.ExcelAppApproverItem approverItem = null;
	/***
	 * 控件提供者
	 */
	private CustomItemViewBuilder flowView = null;
	/***
	 * 要显示的子表单的控件集
	 */
	private ArrayList<ShenpiCustomItemContent> contents = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * Filled from each entry of contents via deepCopy() at the end of loadItems.
	 */
	private ArrayList<ShenpiCustomItemContent> editableCopies = new ArrayList<ShenpiCustomItemContent>();
	/***
	 * 父申批列表集合
	 */
	private ExcelAppModuleContent appModule = null;
	private String itemKey;
	private String appId;
	private String action;
	private LinearLayout contentRoot;
	private ScrollView scrollView;
	private GroupsBaseActivity activity;
	private Button nextButton;
	private VoiceRecordHelper viewHelper;
	/**
	 * Read from the arguments. Either flag grants full edit access when the record's position is
	 * another block, and specialFlag also hides the button area.
	 */
	private boolean specialFlag ;
	private boolean typeFlag;
	private ApplicationConfigContent.ApplicationConfigItem applicationConfig=null;

	@Override
	public void bindData(Activity activity, Object data, int index)
	{
		this.activity = (GroupsBaseActivity) activity;
		this.appModule = (ExcelAppModuleContent) data;
		loadItems();
	}

	@Override
	public void setData(Object data)
	{

	}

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
		// flowView exists only after onCreateView, so touches must not be forwarded before it.
		this.flowView.onVoiceTouch(e);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		View root = inflater.inflate(R.layout.fragment_custom_flow_array_edit, container, false);
		viewHelper = new VoiceRecordHelper(activity);
		viewHelper.bindViews(savedInstanceState, root.findViewById(R.id.root));
		// 特殊类型时隐藏按钮区域
		LinearLayout btnLayout = (LinearLayout) root.findViewById(R.id.btn_root);
		if(specialFlag){
			btnLayout.setVisibility(View.GONE);
		}

		contentRoot = (LinearLayout) root.findViewById(R.id.content_root);
		scrollView = (ScrollView) root.findViewById(R.id.scroll);
		final LinearLayout buttonRoot=(LinearLayout) root.findViewById(R.id.btn_root);
		create_btn = (Button) root.findViewById(R.id.create_btn);
		create_btn.setText("保存");
		create_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both buttons act only when the host is a CustomFlowArrayEditActivity; save
				// passes false and save-and-continue passes true.
				if(CustomFlowArrayEditFragment.this.activity instanceof CustomFlowArrayEditActivity)
				{
					((CustomFlowArrayEditActivity)CustomFlowArrayEditFragment.this.activity).suspendConnection(false);
				}
			}
		});
		nextButton=(Button) root.findViewById(R.id.next_btn);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(CustomFlowArrayEditFragment.this.activity instanceof CustomFlowArrayEditActivity)
				{
					((CustomFlowArrayEditActivity)CustomFlowArrayEditFragment.this.activity).suspendConnection(true);
				}
			}
		});
		nextButton.setText("保存并继续添加");
		// An existing record (non-empty id) hides the buttons unless typeFlag is set. This is the
		// same btn_root view hidden for specialFlag, so either condition hides it.
		if (appModule!=null&&!appModule.getId().equals("")&&!typeFlag)
		{
			buttonRoot.setVisibility(View.GONE);
		}
		// Fields are edited in the objects held by contents, which are the row's own items; the
		// change listener here does nothing.
		flowView = new CustomItemViewBuilder(activity,appId,appModule, contents, viewHelper,
				contentRoot,scrollView,new CustomItemViewBuilder.ItemChangeListener()
				{

					@Override
					public void onItemChanged(ShenpiCustomItemContent changedCustomItemContent)
					{

					}
				},0);
		refreshView();
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		viewHelper.loadUserProfile();
	}

	public void refreshView()
	{
		contentRoot.removeAllViews();
		flowView.renderItems();
	}

	private void loadItems()
	{
		contents.clear();
		editableCopies.clear();
		// The arguments must carry the row, its index and key, the action and the flags; the key
		// and index locate the row inside the module.
		Bundle args = getArguments();
		approverItem = (ExcelAppModuleContent.ExcelAppApproverItem) args.getSerializable("INTENT_EXCEL_ITEM_CONTENT");
		appId = args.getString("INTENT_EXCEL_APP_ID");
		itemIndex = args.getInt("INTENT_EXCEL_ITEM_INDEX");
		itemKey = args.getString("INTENT_EXCEL_ITEM_KEY");
		action = args.getString("INTENT_EXCEL_ACTION");
		specialFlag = args.getBoolean("INTENT_EXCEL_SPECIAL_KEY", false);
		typeFlag=args.getBoolean("INTENT_EXCEL_TYPE__KEY", false);
		ExcelAppModuleContent.ExcelAppApproverItem tempAppItem=null;
		// tempAppItem is the block containing itemKey; its excel key is compared with the record's
		// current position.
		if(appModule != null) {
			applicationConfig = AppSettings.getIflowAppById(appModule.getApp_id());
			tempAppItem = appModule.findBlockBySubItemId(itemKey);
		}
		if (appModule != null&&approverItem!=null&&approverItem.getExcel_content_list()!=null)
		{
			
			// fullAccessMode 1 makes every field editable. This happens for a new record (empty
			// id), for the current approver when the record's position is this block, or with
			// specialFlag or typeFlag when the position is elsewhere. If the position is this
			// block but the user is not the approver, the flags are not consulted and each field
			// asks isEditable(curr_pos).
			int fullAccessMode=0;
			if(appModule.getId().equals(""))
			{
				fullAccessMode=1;
			}
			else {
				if(appModule.getCurr_pos().equals(tempAppItem.getExcel_key()))
				{
					if(approverItem.isCurApprover(activity.currentUser.getId()))
					{
						fullAccessMode=1;
					}
				}
				else if(specialFlag||typeFlag){
					fullAccessMode=1;
				}
			}
			for (ShenpiCustomItemContent curItem : approverItem.getExcel_content_list())
			{
				boolean itemAccessMode=fullAccessMode==0?curItem.isEditable(appModule.getCurr_pos()):true;
				contents.add(curItem);
				curItem.setCan_edit(itemAccessMode);
				
				// Prefills an empty, editable type "15" field whose logic is creator.groups.ids on
				// a new record. When the user belongs to exactly one group, that group's name and
				// id are filled in; with zero or several groups the field stays blank.
				if(appModule.getId().equals("")&&itemAccessMode&&curItem.getValue().getType().equals("15")
					&&curItem.getValue_ref4logic()!=null&&curItem.getValue_ref4logic().getLogic().equals("creator.groups.ids")
					&&curItem.getValue().getValue_name().equals(""))
				{
					GroupInfoContent.GroupInfo gInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
					ArrayList<GroupInfoContent.GroupInfo> gInfos=gInfo.getBelongGroups(activity.currentUser.getId());
					if(gInfos!=null&&gInfos.size()==1)
					{
						curItem.getValue().setValue_name(gInfos.get(0).getGroup_name());
						curItem.getValue().setValue(gInfos.get(0).getGroup_id());
					}
				}
			}
		}
		else if (approverItem != null && approverItem.getExcel_content_list() != null)
		{
			// Reached when the module is missing. Every item of the row is editable; a row
			// without items adds none.
			for (ShenpiCustomItemContent curItem : approverItem.getExcel_content_list())
			{
				curItem.setCan_edit(true);
				contents.add(curItem);
			}
		}
		// Runs for both branches above; when neither ran, contents is empty and so are the copies.
		for(ShenpiCustomItemContent curCustomContent:contents)
		{
			editableCopies.add((ShenpiCustomItemContent) curCustomContent.deepCopy());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is forwarded to the builder after the base handling.
		super.onActivityResult(requestCode, resultCode, data);
		flowView.onActivityResult(requestCode, resultCode, data);
	}

}
