/*
 * Runs a reimbursement application form: one fixed expense line (type, amount, usage), any number
 * of extra expense rows added at runtime, a description field and a list of attachments. The host
 * activity hands over its data through bindData, and refreshData then fills the form through
 * bindApplication, so onCreateView must already have built the views. Any amount edit recomputes
 * the read-only total. The activity's right button calls submit, which checks every line and
 * passes items, approvers, followers, description and attachments back to the activity. Camera
 * shots, picked photos and chosen files return through onActivityResult and are added to the
 * attachment controller.
 */
package com.smart.activity.fragment;

import android.app.Activity;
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
import com.smart.content.ApplicationContent;
import com.smart.content.ApplicationContent.ApplicationWrapper;
import com.smart.content.ApplicationContent.ItemsData;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationSettingItemView;
import com.smart.custom.KeyboardLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateReimbursementFragment extends BaseAppraiseFragment {

	/**
	 * Set in bindData and used directly while initViews runs (keyboard listener, right button,
	 * attachment controller), so bindData must run before onCreateView.
	 */
	private CreateApplicationActivity activity;

	private ApplicationSettingItemView typeItem;
	private ApplicationSettingItemView amountItem;
	private ApplicationSettingItemView usageItem;
	private ApplicationSettingItemView totalItem;
	private ApplicationSettingItemView detailItem;
	
	/**
	 * Holds the extra expense rows; in each child the ids setting_1, setting_2 and setting_3 are
	 * the type, amount and usage fields, and updateTotal, resetItems, refreshTypeItems and submit
	 * all find them by these ids.
	 */
	private LinearLayout itemsContainer;

	private LinearLayout addNewRoot;

	private TextView addNewText;

	private HorizontalScrollView attachmentScroll;

	private LinearLayout attachmentLayout;

	private LinearLayout filesRoot;

	private LinearLayout addFileButton;

	private AttachmentListController attachmentManager;

	/**
	 * Position i stands for subtype i + 1 both when saving in submit and when loading in
	 * bindApplication and addItemRow, so reordering entries changes what saved subtypes mean.
	 */
	private static final String[] TYPE_LABELS = {
		"", 
		"", 
		"", 
		"",
		"", 
		"", 
		"", 
		"" 
	};

	private int mode = 0;

	private LayoutInflater inflater = null;

	/**
	 * The application passed to bindData; refreshData reloads it into the form each time it is
	 * called.
	 */
	private ApplicationWrapper wrapper = null;

	/**
	 * Written by openCamera just before the camera starts and read back when the result with
	 * request code 8 arrives.
	 */
	private String cameraImagePath = "";

	/**
	 * Only stores references and touches no views, so it may run before the fragment's views
	 * exist.
	 */
	@Override
	public void bindData(Activity activity, Object object, int mode) {
		this.activity = (CreateApplicationActivity) activity;
		this.mode = mode;
		this.wrapper = (ApplicationWrapper) object;
	}

	/**
	 * The followerChanged flag is not used; the form is refilled only when a wrapper was bound,
	 * and the views must already exist because bindApplication writes to them.
	 */
	@Override
	public void refreshData(boolean followerChanged) {
		if (wrapper != null) {
			bindApplication(wrapper);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = this.inflater.inflate(R.layout.page_create_application_reimbursement, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View view) {
		typeItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
		// Tapping the type field opens the activity's choice dialog; a chosen label is written
		// into the field and dismissing the dialog refreshes the field.
		typeItem.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
				activity.showChoiceDialog(TYPE_LABELS, new CreateApplicationActivity.ItemChoiceListener() {
					@Override
					public void onItemChosen(String chosenLabel) {
						typeItem.setTextContent(chosenLabel);
					}

					@Override
					public void onDismissed() {
						typeItem.refresh();
					}
				});
			}
		});
		setHalfWidth(typeItem);
		
		amountItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
		// Passes 2 to setNumberDecima, the same count of decimals that updateTotal uses when
		// formatting the sum.
		amountItem.setNumberDecima(2);
		amountItem.setData(1, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(amountItem);
		// Each edit of the fixed amount recomputes the total across the fixed line and all rows.
		amountItem.setApplicationEditTextListener(new ApplicationSettingItemView.ApplicationEditTextListener() {
			@Override
			public void onValueChanged(String value) {
				updateTotal();
			}
		});
		amountItem.setSingleLine(true);

		usageItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
		usageItem.setData(1, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		
		detailItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_detail);
		detailItem.setData(1, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		
		totalItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_total);
		totalItem.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		// The total is never typed in; only updateTotal and bindApplication write it, starting
		// from 0.00.
		totalItem.setTextContent("0.00");
		totalItem.setTextMode();
		
		attachmentScroll = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
		attachmentScroll.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout) view.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);

		// Deleting an attachment in the list removes it from the controller, so later getFileItems
		// calls in hasContent and submit no longer include it.
		attachmentManager = new AttachmentListController(activity, true, attachmentScroll, attachmentLayout, filesRoot, null, new AttachmentListController.ActionListener() {

			@Override
			public void onDelete(Object data) {
				attachmentManager.remove(data);
			}

			@Override
			public void onUploadResult(Object data, UploadFileResultContent result, String picPath) {
			}
		});

		addFileButton = (LinearLayout) view.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddFileMenu();
			}
		});

		// Refreshes every field and recomputes the total; it is posted 100 ms later through
		// attachmentScroll when the keyboard listener reports a height of -2.
		final Runnable refreshRunnable = new Runnable() {
			public void run() {
				resetItems();
			}
		};
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int keyboardHeight) {
				if (keyboardHeight == -2) {
					attachmentScroll.postDelayed(refreshRunnable, 100);
				}
			}
		});
		
		itemsContainer = (LinearLayout)view.findViewById(R.id.setting_item_root);
		
		addNewRoot = (LinearLayout)view.findViewById(R.id.add_new_root);
		// Each tap appends a new empty row, because addItemRow fills fields only when it is given
		// data.
		addNewRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addItemRow(null);
			}
		});
		addNewText = (TextView)view.findViewById(R.id.add_new_text);
		
		// The activity's right button is the only path to submit.
		activity.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * Inflates one expense row, appends it to itemsContainer at full width and wires its fields
	 * the same way as the fixed line; a null argument leaves the row empty.
	 */
	private void addItemRow(ItemsData data) {
		final View itemRoot = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemsContainer.addView(itemRoot, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final ApplicationSettingItemView rowTypeItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_1);
		rowTypeItem.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
				activity.showChoiceDialog(TYPE_LABELS, new CreateApplicationActivity.ItemChoiceListener() {
					@Override
					public void onItemChosen(String chosenLabel) {
						rowTypeItem.setTextContent(chosenLabel);
					}

					@Override
					public void onDismissed() {
						rowTypeItem.refresh();
					}
				});
			}
		});
		setHalfWidth(rowTypeItem);
		
		final ApplicationSettingItemView rowAmountItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_2);
		rowAmountItem.setNumberDecima(2);
		rowAmountItem.setData(1, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(rowAmountItem);
		rowAmountItem.setApplicationEditTextListener(new ApplicationSettingItemView.ApplicationEditTextListener() {
			@Override
			public void onValueChanged(String value) {
				updateTotal();
			}
		});
		
		final ApplicationSettingItemView rowUsageItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_3);
		rowUsageItem.setData(1, "", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		
		// Rows show a delete panel that asks for confirmation before removing the row.
		LinearLayout rowRemovePanel = (LinearLayout)itemRoot.findViewById(R.id.setting_3_delete);
		rowRemovePanel.setVisibility(View.VISIBLE);
		rowRemovePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRemoveItem(itemRoot);
			}
		});
		
		if (data != null) {
			// The saved subtype is 1-based and parses to 0 when it is not a number; for example
			// subtype "3" shows TYPE_LABELS[2].
			int typeIndex = CommonUtils.parseIntOrDefault(data.getSubtype(), 0);
			rowTypeItem.setTextContent(TYPE_LABELS[typeIndex - 1]);
			rowAmountItem.setTextContent(data.getSum());
			rowUsageItem.setTextContent(data.getUsage());
		}
	}
	
	/**
	 * Sums the fixed amount and every row amount: empty fields are skipped and text that does not
	 * parse counts as 0.0. For example 12.5 and 7.25 give 19.75, which becomes the string "19.75"
	 * and is formatted to two decimals.
	 */
	private void updateTotal() {
		Double total = 0.0;

		String totalAmount = amountItem.getTextContent();
		if (!totalAmount.equals("")) {
			total += CommonUtils.parseDoubleOrDefault(totalAmount, 0.0);
		}
		
		for (int i = 0; i < itemsContainer.getChildCount(); i++) {
			final View itemRoot = itemsContainer.getChildAt(i);
			final ApplicationSettingItemView rowAmountItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_2);
			String itemAmount = rowAmountItem.getTextContent();
			if (!itemAmount.equals("")) {
				total += CommonUtils.parseDoubleOrDefault(itemAmount, 0.0);
			}
		}
		
		// A zero sum is written as 0.00 directly instead of going through formatDecimal.
		if (total == 0) {
			totalItem.setTextContent("0.00");
		} else {
			totalItem.setTextContent(CommonUtils.formatDecimal(total + "", 2));
		}
	}
	
	/**
	 * Only the positive button removes the row and recomputes the total; the negative button just
	 * closes the dialog.
	 */
	private void confirmRemoveItem(final View itemRoot) {
		DialogUtils2.createTitledDialog(activity, "").setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				itemsContainer.removeView(itemRoot);
				updateTotal();
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
	}

	/**
	 * Refreshes the fixed and row amount and usage fields, then recomputes the total; type fields
	 * are left to refreshTypeItems.
	 */
	private void resetItems() {
		amountItem.refresh();
		usageItem.refresh();
		detailItem.refresh();
		for (int i = 0; i < itemsContainer.getChildCount(); i++) {
			final View itemRoot = itemsContainer.getChildAt(i);
			final ApplicationSettingItemView rowAmountItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_2);
			final ApplicationSettingItemView rowUsageItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_3);
			rowAmountItem.refresh();
			rowUsageItem.refresh();
		}
		updateTotal();
	}
	
	/**
	 * Refreshes the fixed type field and each row's type field, which resetItems does not touch.
	 */
	private void refreshTypeItems() {
		typeItem.refresh();
		for (int i = 0; i < itemsContainer.getChildCount(); i++) {
			final View itemRoot = itemsContainer.getChildAt(i);
			final ApplicationSettingItemView rowTypeItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_1);
			rowTypeItem.refresh();
		}
	}

	/**
	 * Offers four entries and dispatches on the clicked entry's text to the camera, the album or
	 * the file chooser; a click matching none of the checks does nothing.
	 */
	public void showAddFileMenu() {
		ArrayList<String> dataList = new ArrayList<String>();
		dataList.add("");
		dataList.add("");
		dataList.add("");
		dataList.add("");

		final CharSequence[] items = dataList.toArray(new CharSequence[dataList.size()]);
		DialogUtils2.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence clickedName = items[item];
				if (clickedName.equals("")) {
					openCamera();
				} else if (clickedName.equals("")) {
					openAlbum();
				} else if (clickedName.equals("")) {
					ActivityNavigator.startFileChooser(activity);
				}
			}
		}).setTitle("").create().show();
	}

	public void openCamera() {
		// The photo file is named by the current time in milliseconds under IMAGE_DIR, and the
		// camera writes to it through EXTRA_OUTPUT.
		cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Request code 8 must match the first branch of onActivityResult, which turns this file
		// into an upload image.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
		// 这里没有直接使用Activity#startActivity(Intent)方法，是便于接收结果
		startActivityForResult(i, 8);
	}

	public void openAlbum() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}

	/**
	 * Each path becomes a FileItemContent with type "1"; files that are not images are added by
	 * addFileAttachment with type "3" and their display name.
	 */
	public void addPhotos(List<String> paths) {
		for (String path : paths) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");
			attachmentManager.add(item);
		}
	}

	private void addFileAttachment(String path, String fileName) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		item.setType("3");
		item.setFile_name(fileName);
		attachmentManager.add(item);
	}
	
	/**
	 * Sets the view to half the screen width so two such items sit side by side; the view's layout
	 * params must be LinearLayout params or the cast fails.
	 */
	private void setHalfWidth(View item) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
		params.width = (CommonUtils.getScreenWidthMinusDp(activity, 0) / 2);
		item.setLayoutParams(params);
	}
	
	/**
	 * The first item fills the fixed line and every later item becomes a row; existing rows are
	 * removed first, so binding again does not add rows twice. When items is null or empty, the
	 * fixed fields and rows are left as they were.
	 */
	public void bindApplication(ApplicationWrapper wrapper) {
		if (wrapper.getDesc() != null) {
			detailItem.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> attachments = wrapper.getDesc().getAttachments();
			if (attachments != null) {
				attachmentManager.setFileItems(attachments);
			}
		}
		
		if (wrapper.getItems() != null && !wrapper.getItems().isEmpty()) {
			ItemsData itemsData = wrapper.getItems().get(0);
			
			int typeIndex = CommonUtils.parseIntOrDefault(itemsData.getSubtype(), 0);
			// Subtypes outside 1 to TYPE_LABELS.length show an empty type.
			typeItem.setTextContent(typeIndex >= 1 && typeIndex <= TYPE_LABELS.length ? TYPE_LABELS[typeIndex - 1] : "");

			amountItem.setTextContent(itemsData.getSum());
			usageItem.setTextContent(itemsData.getUsage());
			
			itemsContainer.removeAllViews();
			for (ItemsData data : wrapper.getItems().subList(1, wrapper.getItems().size())) {
				addItemRow(data);
			}
		}
		
		// resetItems recomputes the total, but the lines below overwrite it with the application's
		// stored amount.
		resetItems();
		refreshTypeItems();
		
		// A missing or unparseable amount becomes 0.0; for example "30" gives 30.0, formatted from
		// "30.0" to two decimals.
		Double amount = CommonUtils.parseDoubleOrDefault(wrapper.getAmount(), 0.0);
		totalItem.setTextContent(CommonUtils.formatDecimal(amount + "", 2));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Results that are not RESULT_OK are ignored for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// The camera file is turned into an upload image; a null or empty path means nothing
			// is added.
			String tempImagePath = CommonUtils.createTempUploadImage(cameraImagePath);
			if (tempImagePath != null && !tempImagePath.equals("")) {
				ArrayList<String> imagePaths = new ArrayList<String>();
				imagePaths.add(tempImagePath);
				addPhotos(imagePaths);
			}

		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {

			// The result carries its chosen photo paths as a serializable list under key_photos.
			@SuppressWarnings("unchecked")
			List<String> photoList = (List<String>) data.getExtras().getSerializable("key_photos");
			addPhotos(photoList);

		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			// A chosen image file is added as a photo, any other file as a file attachment with
			// its name; an empty path is ignored.
			if (filePath != null && !filePath.equals("")) {
				if (CommonUtils.isImageFile(filePath)) {
					ArrayList<String> imagePaths = new ArrayList<String>();
					imagePaths.add(filePath);
					addPhotos(imagePaths);
				} else {
					addFileAttachment(filePath, fileName);
				}
			}
		}
	}

	/**
	 * True once any field, attachment, approver or extra row is present.
	 */
	public boolean hasContent() {
		return !detailItem.getTextContent().equals("") || !attachmentManager.getFileItems().isEmpty() || 
				!activity.getApproverIds().isEmpty() || !typeItem.getTextContent().equals("") || !amountItem.getTextContent().equals("") || 
				!usageItem.getTextContent().equals("") || itemsContainer.getChildCount() > 0;
	}

	/**
	 * Reads the fixed line, checks every field, builds the item list and hands it to the activity;
	 * each failed check shows a toast and returns before anything is sent.
	 */
	private void submit() {
		String content = detailItem.getTextContent();
		String type = typeItem.getTextContent();
		String amount = amountItem.getTextContent();
		String usage = usageItem.getTextContent();
		
		// subtype is 1-based; a label that is not found falls back to 1
		int typeIndex = 1;
		// A type must be chosen on the fixed line; without one only the toast at the end is shown.
		if (!type.equals("")) {
			for (int i = 0; i < TYPE_LABELS.length; i++) {
				if (type.equals(TYPE_LABELS[i])) {
					typeIndex = i + 1;
					break;
				}
			}
			// The fixed amount must be non-empty and positive and the usage non-empty, checked in
			// that order.
			if (amount.equals("")) {
				CommonUtils.showToast("", 10);
				return;
			}
			if (!CommonUtils.isPositiveNumber(amount)) {
				CommonUtils.showToast("", 10);
				return;
			}
			if (usage.equals("")) {
				CommonUtils.showToast("", 10);
				return;
			}
			
			// The fixed line becomes item 0 and rows follow in screen order, matching how
			// bindApplication splits get(0) from the remaining items.
			ArrayList<ItemsData> items = new ArrayList<ApplicationContent.ItemsData>();
			ItemsData item = new ItemsData();
			item.setSubtype("" + typeIndex);
			item.setSum(amount);
			item.setUsage(usage);
			items.add(item);
			
			if (itemsContainer.getChildCount() > 0) {
				for (int i = 0; i < itemsContainer.getChildCount(); i++) {
					final View itemRoot = itemsContainer.getChildAt(i);
					final ApplicationSettingItemView rowTypeItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_1);
					final ApplicationSettingItemView rowAmountItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_2);
					final ApplicationSettingItemView rowUsageItem = (ApplicationSettingItemView) itemRoot.findViewById(R.id.setting_3);
					
					String rowType = rowTypeItem.getTextContent();
					String rowAmount = rowAmountItem.getTextContent();
					String rowUsage = rowUsageItem.getTextContent();
					// Each row needs its own type, a positive amount and a usage; the first row
					// that fails stops the whole submission, so no partial list is sent.
					if (rowType.equals("")) {
						CommonUtils.showToast("", 10);
						return;
					}
					
					int rowTypeIndex = 1;
					for (int j = 0; j < TYPE_LABELS.length; j++) {
						if (rowType.equals(TYPE_LABELS[j])) {
							rowTypeIndex = j + 1;
							break;
						}
					}
					if (rowAmount.equals("")) {
						CommonUtils.showToast("", 10);
						return;
					}
					if (!CommonUtils.isPositiveNumber(rowAmount)) {
						CommonUtils.showToast("", 10);
						return;
					}
					if (rowUsage.equals("")) {
						CommonUtils.showToast("", 10);
						return;
					}
					
					item = new ItemsData();
					item.setSubtype("" + rowTypeIndex);
					item.setSum(rowAmount);
					item.setUsage(rowUsage);
					items.add(item);
				}
			}
			
			// At least one approver is required; followers may be empty.
			ArrayList<String> approvers = activity.getApproverIds();
			if (approvers.isEmpty()) {
				CommonUtils.showToast("\u8bf7\u9009\u62e9\u5ba1\u6279\u4eba", 10);
				return;
			}
			ArrayList<String> copiers = activity.getFollowerIds();
			activity.submitApplication(activity.getApplicationType(), null, items, approvers, copiers, content, "", attachmentManager.getFileItems());
			
		} else {
			CommonUtils.showToast("", 10);
		}
	}
}
