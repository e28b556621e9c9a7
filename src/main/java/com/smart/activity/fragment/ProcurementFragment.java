/*
 * Builds the input page for a procurement application: a fixed first row of item, estimated amount
 * and usage, any number of extra rows appended below, a description with attachments, and a
 * read-only total. bindData stores the activity and wrapper, onCreateView inflates and wires the
 * views, and refreshData then copies the wrapper into them through bindWrapper. Amount edits, row
 * removal and keyboard state -2 all lead to updateTotal, which sums the first row and each extra
 * row. Attachments arrive through onActivityResult into the AttachmentListController, and the
 * title's right button runs submit, which validates every row and the approvers before handing the
 * items to the activity.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.CreateApplicationActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.ApplicationContent.ApplicationWrapper;
import com.smart.content.ApplicationContent.ItemsData;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationSettingItemView;
import com.smart.custom.KeyboardLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields hold the views of the fixed first row only; extra rows are found again by the ids
 * setting_1, setting_2 and setting_3 inside each child of itemsContainer, so the row layout must
 * keep those ids.
 */
public class ProcurementFragment extends BaseAppraiseFragment {

	// 通用
	private CreateApplicationActivity activity;
	private int mode = 0;
	/**
	 * Kept from onCreateView so addItemRow can inflate rows later; rows can only be added once the
	 * view has been created.
	 */
	private LayoutInflater inflater = null;
	
	// 初始数据
	private ApplicationWrapper wrapper;
	
	// Views
	private ApplicationSettingItemView projectView;
	private ApplicationSettingItemView amountView;
	private ApplicationSettingItemView usageView;
	private ApplicationSettingItemView totalView;
	private ApplicationSettingItemView descView;
	private LinearLayout itemsContainer;
	private LinearLayout addNewRoot;
	private TextView addNewText;
	
	// 附件
	private HorizontalScrollView attachScrollView;
	private LinearLayout attachmentLayout;
	private LinearLayout filesRoot;
	private LinearLayout addFileLayout;
	private AttachmentListController attachmentHelper;
	
	// 临时图片
	private String photoPath = "";

	@Override
	public void bindData(Activity whichActivity, Object data, int mode) {
		// The activity must be a CreateApplicationActivity, or this cast throws
		// ClassCastException; it must also be bound before onCreateView, because initViews hands
		// it to the attachment controller and registers listeners on it.
		this.activity = (CreateApplicationActivity) whichActivity;
		this.mode = mode;
		this.wrapper = (ApplicationWrapper) data;
	}
	
	@Override
	public void refreshData(boolean force) {
		// The force flag is not used; with no wrapper, the fields keep whatever they already show.
		// bindWrapper needs the views from onCreateView, so this must run after it.
		if(wrapper != null)
			bindWrapper(wrapper);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.inflater = inflater;

		View view = this.inflater.inflate(
				R.layout.page_create_application_procurement, container, false);
		
		// Every view field is assigned here, so bindWrapper, updateTotal and submit all depend on
		// this having run.
		initViews(view);
		
		return view;
	}
	
	private void initViews(View view) {
		
		projectView = (ApplicationSettingItemView)view.findViewById(R.id.setting_1);
		projectView.setData(1, "待购项目", new ApplicationSettingItemView.ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(projectView);
		
		amountView = (ApplicationSettingItemView)view.findViewById(R.id.setting_2);
		amountView.setNumberDecima(2);
		amountView.setData(1, "预计金额", new ApplicationSettingItemView.ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(amountView);
		// Each change to the first amount recomputes the total immediately, the same as the amount
		// fields of extra rows.
		amountView.setApplicationEditTextListener(new ApplicationSettingItemView.ApplicationEditTextListener() {
            @Override
            public void onValueChanged(String s) {
                updateTotal();
            }
        });
		
		usageView = (ApplicationSettingItemView)view.findViewById(R.id.setting_3);
		usageView.setData(1, "用途", new ApplicationSettingItemView.ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});
		
		descView = (ApplicationSettingItemView)view.findViewById(R.id.setting_detail);
		descView.setData(1, "说明", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		
		totalView = (ApplicationSettingItemView)view.findViewById(R.id.setting_total);
		totalView.setData(0, "合计金额", new ApplicationSettingItemView.ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});	
		// The total starts at "0.00" and is only written by updateTotal and bindWrapper.
		totalView.setTextContent("0.00");
		totalView.setTextMode();

		// 附件
		attachScrollView = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		// The attachment strip and file list start hidden and are handed to the controller below,
		// which manages them from then on.
		attachScrollView.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);
		
		AttachmentListController.ActionListener actionListener = new AttachmentListController.ActionListener() {
			
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result,
					String msg) {
			}
			
			@Override
			public void onDelete(Object item) {
				// Upload results are ignored here; only deletion is acted on, by dropping the item
				// from the controller's list.
				attachmentHelper.remove(item);
			}
		};
		attachmentHelper = new AttachmentListController(activity, true, 
				attachScrollView, attachmentLayout, filesRoot, null, actionListener);
		
		addFileLayout = (LinearLayout)view.findViewById(R.id.setting_add_file);
		addFileLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddMenu();
			}
		});
		
		// 监听键盘状态变化,刷新输入项
		final Runnable refresh = new Runnable() {
			
			@Override
			public void run() {
				refreshAll();
			}
		};
		
		// When the activity reports keyboard state -2, refreshAll is posted with a 100 ms delay on
		// attachScrollView, re-reading every row and recomputing the total.
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				if (state == -2) {
					attachScrollView.postDelayed(refresh, 100);
				}
			}
		});
		
		// footer
		itemsContainer = (LinearLayout)view.findViewById(R.id.setting_item_root);
		
		addNewRoot = (LinearLayout)view.findViewById(R.id.add_new_root);
		addNewRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing null appends an empty row with no prefilled values.
				addItemRow(null);
			}
		});
		
		addNewText = (TextView)view.findViewById(R.id.add_new_text);
		
		// 标题右按钮
		activity.setRightButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 提交数据
				submit();
			}
		});
		
	}
	
	public void bindWrapper(ApplicationWrapper data) {
		
		// A null description skips both the text and the attachment list, leaving whatever they
		// already held.
		if(data.getDesc() != null) {
			descView.setTextContent(data.getDesc().getContent());
			ArrayList<FileItemContent> items = data.getDesc().getAttachments();
			attachmentHelper.setFileItems(items);
		}
		
		// 无论数量多少，第一个都是显示内容
		if(data.getItems() != null && !data.getItems().isEmpty()) {
			
			// The first entry fills the fixed top row, and the loop below adds the remaining
			// entries as extra rows, in place of those of an earlier binding.
			ItemsData item = data.getItems().get(0);

			projectView.setTextContent(item.getSubtype());
			amountView.setTextContent(item.getSum());
			usageView.setTextContent(item.getUsage());
			
			// 剩下的数据都在footer上添加
			itemsContainer.removeAllViews();
			// subList(1, size) skips the entry already placed in the top row; with one entry the
			// loop adds nothing, and with three it adds two rows.
			for(ItemsData items : data.getItems().subList(1, data.getItems().size())) {
				addItemRow(items);
			}
		}

		// refreshAll ends with updateTotal, which sums the rows, but the lines below then replace
		// that total with the wrapper's own amount.
		refreshAll();
		refreshSubtypes();
		
		// A null or unparsable amount falls back to 0.0, so the total shows the two-decimal form
		// of 0.0 rather than failing.
		Double total = CommonUtils.parseDoubleOrDefault(data.getAmount(), 0.0);
		totalView.setTextContent(CommonUtils.formatDecimal(total + "", 2));
	}

	private void addItemRow(final ItemsData items) {
		
		// Inflated without a parent and then added with width -1 (MATCH_PARENT) and height -2
		// (WRAP_CONTENT), so the row stretches across the container.
		final View itemView = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemsContainer.addView(itemView, -1, -2);
		
		final ApplicationSettingItemView projectView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_1);
		projectView.setData(1, "待购项目", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(projectView);

		final ApplicationSettingItemView amountView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_2);
		amountView.setNumberDecima(2);
		amountView.setData(1, "预计金额", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}
		});
		amountView.setApplicationEditTextListener(new ApplicationSettingItemView.ApplicationEditTextListener() {

			@Override
			public void onValueChanged(String s) {
				
				updateTotal();
			}
		});
		setHalfWidth(amountView);

		final ApplicationSettingItemView usageView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_3);
		usageView.setData(1, "用途", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}
		});

		// Only extra rows get a visible delete button, so the fixed first row can never be
		// removed.
		LinearLayout deleteButton = (LinearLayout)itemView.findViewById(R.id.setting_3_delete);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				confirmRemoveItem(itemView);
			}
		});

		// With data, the row is filled after all listeners are set, so filling the amount may
		// already trigger updateTotal.
		if(items != null) {
			projectView.setTextContent(items.getSubtype());
			amountView.setTextContent(items.getSum());
			usageView.setTextContent(items.getUsage());
		}

	}

	// 计算合计金额
	private void updateTotal() {

		// Blank amounts are skipped and unparsable ones count as 0.0. For example, a first amount
		// of "10" with rows "2.5" and "" gives 12.5, which is then formatted to two decimals.
		Double total = 0d;
		
		// 第1个
		String firstValue = amountView.getTextContent();
		if(!firstValue.equals("")) {
			total += CommonUtils.parseDoubleOrDefault(firstValue, 0.0);
		}

		// 剩下的
		for(int i = 0; i < itemsContainer.getChildCount(); i ++) {

			View itemView = itemsContainer.getChildAt(i);
			// This local amountView belongs to the extra row and hides the field of the same name
			// for the rest of the loop.
			ApplicationSettingItemView amountView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_2);
			
			String value = amountView.getTextContent();

			if(value.equals("")) continue;
			
			total += CommonUtils.parseDoubleOrDefault(value, 0.0);
		}
		
		// A zero sum is written as "0.00" directly instead of going through formatDecimal.
		if(total == 0) {
			totalView.setTextContent("0.00");

		} else {
			totalView.setTextContent(CommonUtils.formatDecimal(total + "", 2));
		}

	}

	private void confirmRemoveItem(final View itemView) {

		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "确定移除采购项目?");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row is removed before the total is recomputed, so the sum no longer includes
				// its amount; the negative button does nothing beyond closing the dialog.
				itemsContainer.removeView(itemView);
				updateTotal();
			}
		};

		builder.setPositiveButton("确定", listener);
		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		builder.setNegativeButton("取消", negListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Refreshes all three fields of each row plus the description, then recomputes the total from
	 * the refreshed values.
	 */
	private void refreshAll() {
		// 第1个
		projectView.refresh();
		amountView.refresh();
		usageView.refresh();
		descView.refresh();
		// 剩下的
		for(int i = 0; i < itemsContainer.getChildCount(); i ++) {
			View itemView = itemsContainer.getChildAt(i);
			ApplicationSettingItemView subView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_1);
			subView.refresh();
			ApplicationSettingItemView sumView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_2);
			sumView.refresh();
			ApplicationSettingItemView useView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_3);
			useView.refresh();
		}
		
		updateTotal();
	}
	
	/**
	 * Refreshes only the item field of the first row and of each extra row, leaving amounts and
	 * usage as they are.
	 */
	private void refreshSubtypes() {
		// 第1个
		projectView.refresh();
		// 剩下的
		for(int i = 0; i < itemsContainer.getChildCount(); i ++) {
			View itemView = itemsContainer.getChildAt(i);
			ApplicationSettingItemView subView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_1);
			subView.refresh();
		}
	}
	
	public void showAddMenu() {
		
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();  
		
		items.add("相机");
		items.add("从相册选择");
		items.add("附件");
		items.add("取消");
		
		// Kept final so the click listener can map the clicked index back to its label.
		final CharSequence[] mItems = items.toArray(new CharSequence[items.size()]);

		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
		builder.setItems(mItems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	dialog.dismiss();
		    	CharSequence itemText = mItems[item];

		    	// Choices are matched by their label text, so "取消" matches no branch and only
		    	// dismisses the dialog.
		    	if(itemText.equals("相机")) {
		    		openCamera();
		    	} else if(itemText.equals("从相册选择")) {
		    		openAlbum();
		    	} else if(itemText.equals("附件")) {
					ActivityNavigator.startFileChooser(activity);
		    	}
		    }
		});

		AlertDialog dlg = builder.setTitle("请选择").create();
		dlg.show();   
	}
	
	public void openCamera() {
		// 打开拍照获取图片
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		// Request code 8 must match the camera branch in onActivityResult.
		startActivityForResult(intent, 8); // 直接拍照
	}
	
	public void openAlbum() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}
	
	public void addPhotos(List<String> images) {
		for(String path : images) {
			FileItemContent content = new FileItemContent();
			content.setFile_path(path);
			// Each path becomes an attachment of type "1"; addFileItem tags other files "3" and
			// also stores their name.
			content.setType("1");
			attachmentHelper.add(content);
		}
	}
	
	private void addFileItem(String path, String name) {
		FileItemContent content = new FileItemContent();
		content.setFile_path(path);
		content.setType("3");
		content.setFile_name(name);
		attachmentHelper.add(content);
	}
	
	private void setHalfWidth(View view) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		// The screen width, less 0 dp, is halved, so on a 1080-pixel-wide screen the view gets 540
		// pixels.
		int width = CommonUtils.getScreenWidthMinusDp((Context) activity, 0);
		params.width = width / 2;
		view.setLayoutParams(params);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 8 is the camera, 11 delivers a serializable list of paths under "key_photos",
		// and 31 delivers a file path and name; any other code or a non-OK result is ignored.
		if(requestCode == 8 && resultCode == Activity.RESULT_OK) {    
			// The captured file is passed through createTempUploadImage, and a null or empty
			// result adds nothing.
			String path = CommonUtils.createTempUploadImage(photoPath);
			if(path != null && !path.equals("")) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(path);
				addPhotos(paths);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			@SuppressWarnings("unchecked")
			List<String> images = (List<String>) data.getExtras().getSerializable(
					"key_photos");
			addPhotos(images);
		} else if(requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			
			// An empty or missing path is dropped; otherwise image files are added as photos and
			// everything else as a named file attachment.
			if(filePath == null || filePath.equals(""))
				return;

			if(CommonUtils.isImageFile(filePath)) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(filePath);
				addPhotos(paths);
			} else {
				addFileItem(filePath, fileName);
			}
		}
	}
	
	/**
	 * Returns true as soon as any input is found; extra rows count even when all their fields are
	 * empty.
	 */
	public boolean hasData() {

		if(!descView.getTextContent().equals("")) {
			return true;
		}
		
		if(!attachmentHelper.getFileItems().isEmpty()) {
			return true;
		}
		
		if(!activity.getApproverIds().isEmpty()) {
			return true;
		}
		
		if(!projectView.getTextContent().equals("") || !amountView.getTextContent().equals("") || !usageView.getTextContent().equals("")) {
			return true;
		}
		
		if(itemsContainer.getChildCount() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks run in order, and the first failure shows a toast and returns, so nothing is
	 * submitted until every row and the approver list pass.
	 */
	private void submit() {
		
		String desc = descView.getTextContent();

		String subType = projectView.getTextContent();
		String sum = amountView.getTextContent();
		String usage = usageView.getTextContent();

		if(subType.equals("")) {
			CommonUtils.showToast("请输入待购项目",10);
			return;
		}
		
		if(sum.equals("")) {
			CommonUtils.showToast("请输入预计金额",10);
			return;
		}
		
		// Catches amounts that are not positive numbers even though the field is not blank.
		if(!CommonUtils.isPositiveNumber(sum)) {
			CommonUtils.showToast("预计金额不合法",10);
			return;
		}
		
		if(usage.equals("")) {
			CommonUtils.showToast("请输入用途",10);
			return;
		}
		
		// The first row always goes at index 0, which is where bindWrapper reads the fixed top row
		// from.
		ArrayList<ItemsData> items = new ArrayList<ItemsData>();
		
		ItemsData item = new ItemsData();
		item.setSubtype(subType);
		item.setSum(sum);
		item.setUsage(usage);
		items.add(item);
		
		// 剩下的
		if(itemsContainer.getChildCount() > 0) {
			// Extra rows are checked and added in their on-screen order, and one invalid row stops
			// the whole submission.
			for(int i = 0; i < itemsContainer.getChildCount(); i ++) {
				
				View itemView = itemsContainer.getChildAt(i);
				
				ApplicationSettingItemView projectView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_1);
				ApplicationSettingItemView amountView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_2);
				ApplicationSettingItemView usageView = (ApplicationSettingItemView)itemView.findViewById(R.id.setting_3);
				
				String projectValue = projectView.getTextContent();
				String amountValue = amountView.getTextContent();
				String usageValue = usageView.getTextContent();
				
				if(projectValue.equals("")) {
					CommonUtils.showToast("请输入代购项目",10);
					return;
				}
				
				if(amountValue.equals("")) {
					CommonUtils.showToast("请输入预计金额",10);
					return;
				}
				
				if(!CommonUtils.isPositiveNumber(amountValue)) {
					CommonUtils.showToast("预计金额不合法",10);
					return;
				}
				
				if(usageValue.equals("")) {
					CommonUtils.showToast("请输入用途",10);
					return;
				}
				
				ItemsData value = new ItemsData();
				value.setSubtype(projectValue);
				value.setSum(amountValue);
				value.setUsage(usageValue);
				
				items.add(value);
			}
			
		}
		
		ArrayList<String> approvers = activity.getApproverIds();
		
		// At least one approver is required; followers may be empty.
		if(approvers.isEmpty()) {
			CommonUtils.showToast("请选择审批人",10);
			return;
		}

		ArrayList<String> followers = activity.getFollowerIds();
		
		// Attachments are taken from the controller at submit time, so deletions made earlier are
		// already reflected.
		activity.submitApplication(activity.getApplicationType(), null, items, approvers, followers, desc, "", attachmentHelper.getFileItems());
	}
}
