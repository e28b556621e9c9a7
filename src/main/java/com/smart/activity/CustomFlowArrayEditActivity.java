/*
 * Lets the user edit one row of an array-valued form item received through the launching Intent,
 * then either returns the row to the caller or sends it to the server. onCreate reads the app
 * content, the row, and its key and index, and keeps a deep copy of the row for change detection.
 * It then hosts a CustomFlowArrayEditFragment that is given the same row object. The title bar's
 * confirm button chooses the path: restoreConnection uploads attachments, rebuilds the array value
 * and posts an ExcelUpdateRequest, finishing with result code 63; suspendConnection validates and
 * hands the row back through finishWithResult with RESULT_OK.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.CustomFlowArrayEditFragment;
import com.smart.activity.fragment.ScrollableAppraiseFragment;
import com.smart.base.AppSettings;
import com.smart.base.AutoComputeManager;
import com.smart.base.AutoComputeManager.ComputeCallback;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.ShenpiItemViewBuilder;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.content.ExcelDetailContent;
import com.smart.content.ExcelUpdateContent;
import com.smart.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.smart.content.FileItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.request.ExcelUpdateRequest;
import com.smart.request.FileUploader;
import com.smart.request.FileUploader.UploadListener;
import com.smart.request.RequestCallback;

import java.util.ArrayList;

public class CustomFlowArrayEditActivity extends GroupsBaseActivity {

	private ScrollableAppraiseFragment detailFragment;

	private ExcelAppModuleContent appContent = null;
	private ExcelAppApproverItem approverItem = null;
	/**
	 * Snapshot of the row taken in onCreate before any editing; isItemChanged compares current
	 * items against it by key, so it has to stay a separate object from approverItem.
	 */
	private ExcelAppApproverItem originalItem = null;

	/**
	 * Row position inside the array item's table, -1 when the Intent lacks it; updateBlockItems
	 * indexes the table with it directly, so the server path needs a valid row index.
	 */
	private int itemIndex;
	private String itemKey;
	private String appId;
	private String title;
	/**
	 * Mode flags from the Intent: either one routes the confirm button to suspendConnection, and
	 * isSpecialType additionally requires at least one changed editable item there.
	 */
	private boolean isExtraType;
	private boolean isSpecialType;

	public VoiceRecordHelper viewHelper;

	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private LinearLayout titleRightButton;
	private TextView titleRightText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_custom_flow_array_edit);
		appContent = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
		approverItem = (ExcelAppApproverItem) getIntent().getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
		// Requires the row extra to be present. The deep copy keeps an unedited baseline for
		// isItemChanged.
		originalItem = (ExcelAppApproverItem) approverItem.deepCopy();
		appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		title = getIntent().getStringExtra("INTENT_EXCEL_TITLE_KEY");
		itemIndex = getIntent().getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
		itemKey = getIntent().getStringExtra("INTENT_EXCEL_ITEM_KEY");
		isExtraType = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", false);
		isSpecialType = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE__KEY", false);
		// Closes the screen unless one of these holds: appId equals the literal shown, appId is
		// non-null and isExtraType is set, appId is non-null and isSpecialType is set, or
		// AppSettings finds an iflow app for appId. With appId null, only that last lookup can
		// keep the screen open.
		if ((appId == null || (appId != null && !appId.equals("申请"))) && (appId == null || !isExtraType)
				&& (appId == null || !isSpecialType) && AppSettings.getIflowAppById(appId) == null) {
			finish();
			return;
		}

		// Title bar and voice helper are set up before the fragment, which receives the data read
		// above.
		initTitleBar();

		viewHelper = new VoiceRecordHelper(this);
		viewHelper.bindViews(savedInstanceState, findViewById(R.id.root));

		detailFragment_init();
	}

	@Override
	public void onUserChanged(boolean isLogin) {
		// Reloads the voice helper's user profile after a login change.
		viewHelper.loadUserProfile();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any playback while the screen is paused.
		viewHelper.cancelPlayback();
	}

	private void initTitleBar() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		if (title != null && !title.equals("")) {
			titleLeftText.setText(title);
		} else {
			// Fallback titles when no title extra was given; the second label is used when
			// appContent is null or has another flow type.
			if (appContent != null && appContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
				titleLeftText.setText("申购明细");
			} else {
				titleLeftText.setText("明细");
			}
		}

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// Order matters: hiding happens first, then isExtraType re-shows the button, so with the
		// extra type it is visible even for missing or empty app content.
		if (appContent == null || appContent.getId().equals("") || isSpecialType) {
			titleRightButton.setVisibility(View.GONE);
		}
		if (isExtraType) {
			titleRightButton.setVisibility(View.VISIBLE);
		}
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isExtraType || isSpecialType) {
					suspendConnection(false);
				} else {
					restoreConnection();
				}
			}
		});
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
	}

	/**
	 * Server path for an existing record. Validates each editable or logic-default item, stopping
	 * at the first failure. It collects every item of the row and gathers files from attachment
	 * items and from attachment cells inside nested array rows. It then requires at least one
	 * changed editable item and a satisfied required group. Finally it uploads files, if any, and
	 * calls updateBlockItems.
	 */
	public void restoreConnection() {
		ArrayList<ShenpiCustomItemContent> contents = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<ShenpiCustomItemContent> editedItems = new ArrayList<ShenpiCustomItemContent>();
		boolean flag = false;
		// 附件检查
		ArrayList<FileItemContent> blockAttachments = new ArrayList<FileItemContent>();//子项附件
		for (int i = 0; i < approverItem.getExcel_content_list().size(); i++) {
			ShenpiCustomItemContent itemContent = approverItem.getExcel_content_list().get(i);
			if (itemContent.isCan_edit() || itemContent.isLogicDefaultValue()) {
				if (!CustomItemViewBuilder.validateItem(itemContent)) {
					return;
				}
			}
			contents.add(itemContent);
			if (itemContent.isCan_edit() || itemContent.isLogicDefaultValue()) {
				editedItems.add(itemContent);
			}
			// An attachment item contributes its own files; only otherwise is it checked as an
			// array, whose rows are scanned one level deep.
			if (ShenpiItemViewBuilder.isAttachmentType(itemContent) && itemContent.getValue().getFiles() != null) {// 子项中有附件需上传
				blockAttachments.addAll(itemContent.getValue().getFiles());
			}else if(ShenpiItemViewBuilder.isArrayType(itemContent)){//子项中数组类型可能有附件需上传
				if(itemContent.getValue().getTable() != null){
					for(int k=0; k<itemContent.getValue().getTable().size(); k++){
						ExcelAppApproverItem subItem = itemContent.getValue().getTable().get(k);
						if(subItem.getExcel_content_list() != null){
							for(int j=0; j<subItem.getExcel_content_list().size(); j++){
								ShenpiCustomItemContent content = subItem.getExcel_content_list().get(j);
								if(ShenpiItemViewBuilder.isAttachmentType(content)){
									if (content.getValue().getFiles() != null) {
										blockAttachments.addAll(content.getValue().getFiles());
									}
								}
							}
						}
					}
				}
			}
		}
		// Only editable or logic-default items are checked for change; the loop stops at the first
		// one isItemChanged reports as true.
		for (int i = 0; i < editedItems.size(); i++) {
			ShenpiCustomItemContent itemContent = editedItems.get(i);
			if (isItemChanged(itemContent)) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			CommonUtils.showToast("没有编辑", 10);
			return;
		}
		
		if(!validateRequiredGroup(approverItem.getExcel_content_list())){//校验配置项的必填组
			return;
		}
		
		// Uploads must finish before the update is built, so updateBlockItems runs from
		// onUploadSuccess; on failure the progress is dismissed and nothing is sent.
		if (!blockAttachments.isEmpty()) {// 先上传子项附件，再提交更新
			FileUploader uploader = new FileUploader(blockAttachments, new UploadListener() {

				@Override
				public void onUploadStart() {
					showSubmitProgress();
				}

				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> fileItems) {
					updateBlockItems(contents);
				}

				@Override
				public void onUploadFailed() {
					dismissProgress();
					CommonUtils.showToast("附件上传失败，请重试", 10);
				}
			});
			uploader.start();
		} else {
			updateBlockItems(contents);
		}
	}

	/**
	 * Writes the edited row back into appContent and submits it. Looks up the block that owns
	 * itemKey and the array item itself, replaces the row at itemIndex with contents, then builds
	 * one ExcelUpdateContent carrying the block's key and user fields. Nothing happens when the
	 * array item has no table.
	 */
	private void updateBlockItems(ArrayList<ShenpiCustomItemContent> contents) { //更新某个子项(子项是二维数组)
		ExcelAppApproverItem flowItem = appContent.findBlockBySubItemId(itemKey);
		ShenpiCustomItemContent itemContent = appContent.getValueInExcelData(itemKey, null);
		if (itemContent.getValue().getTable() != null) {
			ExcelAppApproverItem subItem = itemContent.getValue().getTable().get(itemIndex);
			subItem.setExcel_content_list(contents);
			ExcelUpdateContent excelItemContent = new ExcelUpdateContent();
			ArrayList<ExcelUpateValueContent> mValueList = new ArrayList<ExcelUpateValueContent>();
			ExcelUpateValueContent mValueSubContent = new ExcelUpateValueContent();
			mValueSubContent.setKey(itemKey);
			mValueSubContent.setValue(itemContent.getValue());
			// Each auto-compute item of the block is recomputed against the block's items and
			// added before the array value, so the array entry is always last. Example: a block
			// with two auto-compute items yields three entries.
			AutoComputeManager computeManager = new AutoComputeManager();
			for (ShenpiCustomItemContent content : flowItem.getExcel_content_list()) {
				if (content.isAutoComputeValue()) {
					computeManager.computeAutoValue(content, flowItem.getExcel_content_list());
					ExcelUpateValueContent vi = new ExcelUpateValueContent();
					vi.setKey(content.getKey());
					vi.setValue(content.getValue());
					mValueList.add(vi);
				}
			}
			mValueList.add(mValueSubContent);
			excelItemContent.setExcel_key(flowItem.getExcel_key());
			excelItemContent.setExcel_content_list(mValueList);
			excelItemContent.setExcel_user_id(flowItem.getExcel_user_id());
			excelItemContent.setExcel_user_type(flowItem.getExcel_user_type());
			final ArrayList<ExcelUpdateContent> updates = new ArrayList<ExcelUpdateContent>();
			updates.add(excelItemContent);
			// If the compute manager is still busy, submitUpdate sends nothing and returns false.
			// The listener then retries on each onComputed callback, and the request goes out only
			// once the manager reports idle.
			if (!submitUpdate(computeManager, updates)) {
				computeManager.setListener(new ComputeCallback() {

					@Override
					public void onComputed(AutoComputeManager c, ShenpiCustomItemContent item) {
						submitUpdate(c, updates);
					}
				});
			}
		}
	}

	/**
	 * Sends updateItems for appContent's id only when computeManager is idle. Returns true
	 * whenever it was idle, even if the list was empty and no request was made, and false when
	 * busy so the caller can wait.
	 */
	public boolean submitUpdate(AutoComputeManager computeManager, ArrayList<ExcelUpdateContent> updateItems) {
		if (computeManager.isIdle()) {
			if (!updateItems.isEmpty()) {
				ExcelUpdateRequest request = new ExcelUpdateRequest(appContent.getId(), updateItems, "");
				request.setListener(new RequestCallback() {

					@Override
					public void onStart() {
						showSubmitProgress();
					}

					@Override
					public void onComplete(BaseContent result) {
						dismissProgress();
						// On success the server's refreshed data is passed back with result code
						// 63 and the screen closes; on failure the screen stays open with a toast.
						if (CommonUtils.checkResponseSuccess(result, CustomFlowArrayEditActivity.this, false)) {
							ExcelDetailContent mresource = (ExcelDetailContent) result;
							CommonUtils.showToast("处理成功", 10);
							Intent intent = new Intent();
							intent.putExtra("INTENT_EXCEL_APP_CONTENT", mresource.getData());
							setResult(63, intent);
							finish();

						} else {
							CommonUtils.showToast("处理失败", 10);
						}
					}
				});
				request.execute2();
			}
			return true;
		}
		return false;
	}

	/**
	 * Local path that returns the row to the caller instead of posting it. With no app content or
	 * an empty id, every item must pass validation and the required groups must hold. Otherwise it
	 * acts only for the extra or special type, and the special type also demands a changed
	 * editable item. In any other case it returns without effect. isCreate is only passed through
	 * to the result.
	 */
	public void suspendConnection(boolean isCreate) {
		if (appContent == null || appContent.getId().equals("")) {
			for (ShenpiCustomItemContent itemContent : approverItem.getExcel_content_list()) {
				if (!CustomItemViewBuilder.validateItem(itemContent)) {
					return;
				}
			}
			if(validateRequiredGroup(approverItem.getExcel_content_list())){//校验配置项的必填组
				finishWithResult(isCreate);
			}
		} else {
			// Unlike restoreConnection, every item of the row is validated here, not only editable
			// ones.
			if (isExtraType || isSpecialType) {
				boolean flag = false;
				ArrayList<ShenpiCustomItemContent> editedItems = new ArrayList<ShenpiCustomItemContent>();
				for (ShenpiCustomItemContent item : approverItem.getExcel_content_list()) {
					if (!CustomItemViewBuilder.validateItem(item)) {
						return;
					}
					if (isSpecialType) {
						if (item.isCan_edit()  || item.isLogicDefaultValue()) {
							editedItems.add(item);
						}
					}
				}
				if (isSpecialType) {// 检查是否有编辑
					flag = false;
					for (int i = 0; i < editedItems.size(); i++) {
						ShenpiCustomItemContent item = editedItems.get(i);
						if (isItemChanged(item)) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						CommonUtils.showToast("没有编辑", 10);
						return;
					}
				}
				
				if(validateRequiredGroup(approverItem.getExcel_content_list())){//校验配置项的必填组
					finishWithResult(isCreate);
				}
			}
		}
	}

	/**
	 * Groups item type codes. Each type helper compares the value's type string against fixed
	 * codes, and a code in none of the groups is accepted by validateItem without a check.
	 */
	private boolean isTextType(ShenpiCustomItemContent item) {
		if (item.getValue().getType().equals("1") || item.getValue().getType().equals("2")
				|| item.getValue().getType().equals("3")) {
			return true;
		}
		return false;
	}

	private boolean isSelectType(ShenpiCustomItemContent item) {
		if (item.getValue().getType().equals("9") || item.getValue().getType().equals("10")
				|| item.getValue().getType().equals("11") || item.getValue().getType().equals("12")
				|| item.getValue().getType().equals("13") || item.getValue().getType().equals("14")
				|| item.getValue().getType().equals("15")) {
			return true;
		}
		return false;
	}

	private boolean isDateType(ShenpiCustomItemContent item) {
		if (item.getValue().getType().equals("5") || item.getValue().getType().equals("6")) {
			return true;
		}
		return false;
	}

	private boolean isOptionType(ShenpiCustomItemContent item) {
		if (item.getValue().getType().equals("7") || item.getValue().getType().equals("8")
				|| item.getValue().getType().equals("16")) {
			return true;
		}
		return false;
	}

	/**
	 * Checks one item by its type code, showing a message with the item's name and returning false
	 * when it is empty. Type "17" and items whose is_option is "1" pass unchecked here. Example:
	 * type "5" with value "" is caught by isDateType and fails; type "7" needs a non-empty values
	 * list; type "4" needs at least one file.
	 */
	private boolean validateItem(ShenpiCustomItemContent itemContent) {// 校验明细中的各配置项
		if (itemContent.getValue().getType().equals("17") || itemContent.getIs_option().equals("1")) {

		} else if (isTextType(itemContent)) {
			if (itemContent.getValue().getValue().equals("")) {
				CommonUtils.showToast("请填写\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (isSelectType(itemContent)) {
			if (itemContent.getValue().getValue().equals("")) {
				CommonUtils.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (isDateType(itemContent)) {
			if (itemContent.getValue().getValue().equals("")) {
				CommonUtils.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (isOptionType(itemContent)) {
			if (itemContent.getValue().getValues() == null || itemContent.getValue().getValues().isEmpty()) {
				CommonUtils.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (isListType(itemContent)) {
			if (itemContent.getValue().getValues() == null || itemContent.getValue().getValues().isEmpty()) {
				CommonUtils.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		} else if (itemContent.getValue().getType().equals("4")) {
			if (itemContent.getValue().getFiles() == null || itemContent.getValue().getFiles().isEmpty()) {
				CommonUtils.showToast("请选择\"" + itemContent.getName() + "\"", 10);
				return false;
			}
		}
		return true;
	}

	private boolean isListType(ShenpiCustomItemContent item) {
		if (item.getValue().getType().equals("25") || item.getValue().getType().equals("24")) {
			return true;
		}
		return false;
	}

	/**
	 * Re-checks every item with the local validateItem, stopping at the first failure, and
	 * collects the files of type "4" items. If there are files, they are uploaded first and the
	 * result is set only in onUploadSuccess; otherwise it is set at once. Both outcomes return the
	 * same extras: the row, its index and key, a changed flag of true, and isCreate.
	 */
	private void finishWithResult(boolean isCreate) {
		ArrayList<ShenpiCustomItemContent> contents = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> fileItemList = new ArrayList<FileItemContent>();
		for (int i = 0; i < approverItem.getExcel_content_list().size(); i++) {
			ShenpiCustomItemContent item = approverItem.getExcel_content_list().get(i);
			if (!validateItem(item)) {
				return;
			}
			contents.add(item);
			if (item.getValue().getType().equals("4")) {
				if (item.getValue().getFiles() != null) {
					fileItemList.addAll(item.getValue().getFiles());
				}
			}
		}

		if (!fileItemList.isEmpty()) {// 先上传附件，再返回编辑结果
			FileUploader uploader = new FileUploader(fileItemList, new UploadListener() {

				@Override
				public void onUploadStart() {
					showSubmitProgress();
				}

				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> fileItems) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", approverItem);
					intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
					intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
					intent.putExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", true);
					intent.putExtra("INTENT_EXCEL_ITEM_CREATE_KEY", isCreate);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

				@Override
				public void onUploadFailed() {
					dismissProgress();
					CommonUtils.showToast("附件上传失败，请重试", 10);
				}
			});
			uploader.start();
		} else {
			Intent intent = new Intent();
			intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", approverItem);
			intent.putExtra("INTENT_EXCEL_ITEM_INDEX", itemIndex);
			intent.putExtra("INTENT_EXCEL_ITEM_KEY", itemKey);
			intent.putExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", true);
			intent.putExtra("INTENT_EXCEL_ITEM_CREATE_KEY", isCreate);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 对明细中的必填组进行检测
	 */
	private boolean validateRequiredGroup(ArrayList<ShenpiCustomItemContent> contents){
		// For each editable item with is_option "1" that has no value, looks up the keys of its
		// group in appContent and gathers those items from contents in list order. The gathering
		// stops as soon as all keys are found. The check fails only when no item of the group has
		// a value. With appContent null nothing is checked and true is returned.
		for (ShenpiCustomItemContent content : contents) {
			if(appContent != null){
				if(content.isCan_edit() && content.getIs_option().equals("1")){
					if(!CustomItemViewBuilder.hasValue(content)){//必填项没有填写
						ArrayList<String> keys = appContent.findMuxtexBySubItemId(content.getKey());//与当前必填项同组的配置项
						if(keys != null){
							ArrayList<ShenpiCustomItemContent> groupContents = new ArrayList<ShenpiCustomItemContent>();
							for (ShenpiCustomItemContent item : contents) {
								if(keys.contains(item.getKey())){
									groupContents.add(item);
								}
								if(groupContents.size() == keys.size()){
									break;
								}
							}
							if(!groupContents.isEmpty()){
								StringBuilder sb = new StringBuilder();
								// count grows until the first group item with a value, so it
								// equals the group size only when all items are empty. Example: in
								// a group of three where the second has a value, count stops at 1
								// and the check passes.
								int count = 0;//同组没有值的个数
								for (ShenpiCustomItemContent item : groupContents) {
									if(CustomItemViewBuilder.hasValue(item)){
										break;
									}else{
										count ++;
										sb.append(item.getName()).append(",");
									}
								}
								if(groupContents.size() == count){
									// Drops the trailing comma, so names A and B appear as "A,B"
									// in the message.
									if(sb.length() > 0){//格式：请填写ABC中至少一项
										sb.replace(sb.length() - 1, sb.length(), "");
									}
									CommonUtils.showToast("请填写" + sb.toString() + "中至少一项", 10);
									return false;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Finds the baseline entry with the same key in originalItem and returns
	 * CustomItemViewBuilder.isSameValue for the pair; an item whose key is absent from the
	 * baseline returns false.
	 */
	public boolean isItemChanged(ShenpiCustomItemContent item) {
		for (ShenpiCustomItemContent oldItem : originalItem.getExcel_content_list()) {
			if (oldItem.getKey().equals(item.getKey())) {
				return CustomItemViewBuilder.isSameValue(item, oldItem);
			}
		}
		return false;
	}

	/**
	 * The fragment receives the same row, index, key and both flags as arguments, and appContent
	 * through bindData. commitAllowingStateLoss lets the transaction commit even after state has
	 * been saved, at the cost of that transaction possibly being lost on restore.
	 */
	private void detailFragment_init() {
		detailFragment = new CustomFlowArrayEditFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("INTENT_EXCEL_ITEM_CONTENT", approverItem);
		arguments.putInt("INTENT_EXCEL_ITEM_INDEX", itemIndex);
		arguments.putString("INTENT_EXCEL_ITEM_KEY", itemKey);
		arguments.putBoolean("INTENT_EXCEL_SPECIAL_KEY", isExtraType);
		arguments.putBoolean("INTENT_EXCEL_TYPE__KEY", isSpecialType);
		detailFragment.setArguments(arguments);
		detailFragment.bindData(this, appContent, 0);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_root, detailFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the fragment after the default handling.
		detailFragment.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The fragment sees each touch event before normal dispatch, whatever view it targets.
		detailFragment.handleTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
}
