/*
 * Shows a form for creating or editing a CRM sales opportunity and sends it to the server.
 * onCreate reads an optional customer id and an existing opportunity from the intent and builds
 * the views. fillForm then picks the mode: TYPE_CREATE when no opportunity was passed,
 * TYPE_UPDATE_ALL otherwise, and in update mode it copies the stored values into the form. Pickers
 * for customer, source, phase, dates and attachments report back through onActivityResult and
 * dialog callbacks, which fill the fields, the date calendars and the shared files list. On save,
 * the title-bar handler validates the form. submitCreate or submitUpdate then fills saveContent,
 * attachments are uploaded first when needed, and submit posts the request and finishes with a
 * result.
 */
package com.smart.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.request.SalesOpportunitySaveRequest;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 新建/编辑 销售机会
 */
public class CrmCreateSalesOpportunityActivity extends GroupsBaseActivity {

	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private TextView titleRightText;
	private LinearLayout titleRightBtn;
	private EditText nameEdit;
	private TextView customerText;
	private TextView turnoverTimeText;
	private EditText turnoverMoneyEdit;
	private LinearLayout estimateInfoRoot;
	private LinearLayout realInfoRoot;
	private TextView turnoverTimeRealText;
	private EditText turnoverMoneyRealEdit;
	private EditText describeEdit;
	private LinearLayout addFileButton;
	private TextView sourceEdit;
	private TextView phaseText;
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot ,fileRoot;
	
	/**
	 * Draws the files list as picture and file rows. It has to be given the list again through
	 * setFileItems after every change, because nothing else refreshes it.
	 */
	private AttachmentListController attachmentManager;
	/**
	 * Holds the current attachments, both those loaded from the existing opportunity and those
	 * added here. Upload callbacks and the delete callback all work on this one list.
	 */
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
	/**
	 * Set by addPhotos, addFile and the delete callback. submitUpdate re-uploads the attachments
	 * only when this is true; submitCreate ignores it and uploads whenever files is non-empty.
	 */
	private boolean filesChanged = false;
	
	/**
	 * Null in create mode. In update mode submitUpdate edits this same object in place and returns
	 * it to the caller.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent salesOpportunity;
	private CustomerListContent.CustomerItemContent customer;
	private String customerId = ""; //上个页面传进来的默认客户
	
	/**
	 * Stays null until a date is restored or picked. The submit methods read the dates from these
	 * calendars, not from the text views, and send a blank date when a calendar is null.
	 */
	private  GregorianCalendar estimatedDealCalendar=null ;	// 预计成交时间
	private  GregorianCalendar realDealCalendar=null ;			// 实际成交时间
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private SaleStepContent.SaleStep salePhase=null;			// 销售阶段

	/**
	 * Set only by fillForm. It decides validation, which submit method runs, the phase chooser's
	 * modify flag and the result returned on success.
	 */
	private String mode = ""; // 当前执行的是哪种操作
	/**
	 * Written by takePhoto and read back in onActivityResult. The field must keep its value
	 * between the camera launch and its result.
	 */
	private String photoPath = ""; // 拍照后图片存储的位置
	/**
	 * In create mode this is a fresh object. submitUpdate replaces it with salesOpportunity
	 * itself.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent saveContent = new SalesOpportunityDetailContent.SalesOpportunityContent(); // 提交的销售机会
	
	
	@Override
	public void onUserChanged(boolean success) {
	}

	// 从已有销售机会恢复预计成交时间和实际成交时间
	private void restoreConnection() {
		// Only an existing opportunity has stored dates to restore. In create mode both calendars
		// stay null.
		if(salesOpportunity != null) {
			// 预计成交时间
			if(salesOpportunity.getEstimated_deal_date() != null && !salesOpportunity.getEstimated_deal_date().equals("")) {
				 Date d;
				// When parsing throws, the calendar keeps its previous value, which is null on
				// first load. The date picker then opens on today.
				try {
					d = dateFormat.parse(salesOpportunity.getEstimated_deal_date());
					estimatedDealCalendar = new GregorianCalendar();
					estimatedDealCalendar.setTime(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				estimatedDealCalendar = null;
			}
			// 实际成交时间
			if(salesOpportunity.getReal_deal_date() != null && !salesOpportunity.getReal_deal_date().equals("")) {
				 Date d;
				try {
					d = dateFormat.parse(salesOpportunity.getReal_deal_date());
					realDealCalendar = new GregorianCalendar();
					realDealCalendar.setTime(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				realDealCalendar = null;
			}
		}
	}

	private void fillForm() {
		if(!customerId.equals("")) {
			customer = ChatDataManager.getInstance().getCustomerItem(customerId);
			if(customer != null) {
				customerText.setText(customer.getName());
			}
		}

		if(salesOpportunity == null) {
			// 有可能客户名称不为空
			mode = "TYPE_CREATE";
			titleLeftText.setText("");
		} else {
			mode = "TYPE_UPDATE_ALL";
			titleLeftText.setText("修改销售机会");
			
			customerId = salesOpportunity.getCustomer_id();
			customer = ChatDataManager.getInstance().getCustomerItem(customerId);
			if(customer != null) {
				customerText.setText(customer.getName());
			}
			nameEdit.setText(salesOpportunity.getName());
			turnoverTimeText.setText(salesOpportunity.getEstimated_deal_date());
			turnoverMoneyEdit.setText(salesOpportunity.getEstimated_deal_sum());
			sourceEdit.setText(salesOpportunity.getSale_source());
			// For a missed opportunity, the phase text shows the placeholder step's key and the
			// real-deal section is hidden.
			if (salesOpportunity.getIs_miss().equals("1")) {
				salePhase=new SaleStepContent.SaleStep("", "");	 // 过期显示
				phaseText.setText(salePhase.getKey());
				realInfoRoot.setVisibility(View.GONE);
			} else {
				if (!salesOpportunity.getSale_phase_key().equals("")) {
					salePhase = new SaleStepContent.SaleStep(salesOpportunity.getSale_phase_key(), salesOpportunity.getSale_phase_value());
					phaseText.setText(formatPhaseText());
					// A phase value of "100" is treated as closed. Only then are the real amount
					// and date shown. For example, key Signed with value 100 is displayed as
					// "Signed 100%".
					if(salePhase.getValue().equals("100")) {
						realInfoRoot.setVisibility(View.VISIBLE);
						turnoverMoneyRealEdit.setText(salesOpportunity.getReal_deal_sum());
						turnoverTimeRealText.setText(salesOpportunity.getReal_deal_date());
					} else {
						realInfoRoot.setVisibility(View.GONE);
					}
				}
			}
			describeEdit.setText(salesOpportunity.getDesc());
			if(salesOpportunity.getFiles() != null)
				files.addAll(salesOpportunity.getFiles());
			
			// Re-renders the attachment rows for the copied list. Existing files start with
			// filesChanged false.
			attachmentManager.setFileItems(files);
			
			// Runs last so the calendars match the stored dates. Without it, submitUpdate would
			// send a blank estimated date whenever the user left the date unchanged, since it
			// formats the calendar and not the text.
			restoreConnection();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_create_sales_opportunity);
		
		// A missing extra comes back null and is replaced with "" just below, so later equals
		// calls cannot throw.
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		salesOpportunity = (SalesOpportunityDetailContent.SalesOpportunityContent) getIntent().getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
		if(customerId == null) {
			customerId = "";
		}

		// Must run before fillForm, which writes into these views and into attachmentManager.
		initViews();

		fillForm();
	}

	private void initViews() {
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("");

		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The checks run in order, and the first failing one shows a toast and stops the
				// save. Name, customer, phase and source are required in both modes.
				if(nameEdit.getText().toString().trim().equals("")) {
					CommonUtils.showToast("名称不能为空", 10);
					return;
				}
				if(customerId.equals("")) {
					CommonUtils.showToast("客户不能为空", 10);
					return;
				}
				if(phaseText.getText().toString().trim().equals(""))
				{
					CommonUtils.showToast("销售阶段不能为空", 10);
					return;
				}
				// The estimated date may be blank only when creating with a phase valued 100. In
				// that case the estimate section was hidden in onActivityResult and submitCreate
				// replaces the estimate with the real date.
				if(!((mode.equals("TYPE_CREATE") && salePhase != null && salePhase.getValue().equals("100")) || 
					!turnoverTimeText.getText().toString().trim().equals("")
				)) {
					CommonUtils.showToast("预计成交时间不能为空", 10);
					return;
				}
				if(sourceEdit.getText().toString().trim().equals("")) {
					CommonUtils.showToast("机会来源不能为空", 10);
					return;
				}
				
				
				if(mode.equals("TYPE_CREATE"))
					submitCreate();
				else
					submitUpdate();
			}
		});
		
		nameEdit = (EditText) findViewById(R.id.sales_opportunity_name_edit);
		customerText = (TextView) findViewById(R.id.sales_opportunity_customer_text);
		customerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the current user's customer list. The chosen id comes back in
				// onActivityResult, which updates customerId and the label.
				ActivityNavigator.startCrmUserCustomerList(CrmCreateSalesOpportunityActivity.this, currentUser.getId(), 1);
			}
		});
		turnoverTimeText = (TextView) findViewById(R.id.sales_opportunity_turnover_time_text);
		turnoverTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passing false makes the picker read and write estimatedDealCalendar. The
				// real-date field below passes true.
				showDatePicker(turnoverTimeText,false);
			}
		});
		
		turnoverMoneyEdit = (EditText) findViewById(R.id.sales_opportunity_tunrover_money_edit);
		turnoverMoneyEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int index = text.indexOf(".");
				// Keeps at most two digits after the first dot. For "12.3456": index 2, length 7,
				// 7-2-1=4>2, so chars 5..7 are deleted, giving "12.34". A leading dot (index 0) is
				// not trimmed.
				if (index > 0 && text.length() - index - 1 > 2)
					s.delete(index + 3, text.length());
			}
		});
		estimateInfoRoot = (LinearLayout) findViewById(R.id.sales_opportunity_estimate_info_root);
		realInfoRoot = (LinearLayout) findViewById(R.id.sales_opportunity_real_info_root);
		turnoverTimeRealText = (TextView) findViewById(R.id.sales_opportunity_turnover_time_real_text);
		turnoverTimeRealText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDatePicker(turnoverTimeRealText,true);
			}
		});
		turnoverMoneyRealEdit = (EditText) findViewById(R.id.sales_opportunity_tunrover_money_real_edit);
		turnoverMoneyRealEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int index = text.indexOf(".");
				if (index > 0 && text.length() - index - 1 > 2)
					s.delete(index + 3, text.length());
				
			}
		});
		describeEdit = (EditText) findViewById(R.id.sales_opportunity_describe_edit);
		addFileButton = (LinearLayout) findViewById(R.id.sales_opportunity_add_file_btn);
		addFileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// false asks for the full action list, including the file chooser entry, with
				// results routed to the attachment branches.
				suspendConnection(false);
			}
		});

		sourceEdit = (TextView) findViewById(R.id.sales_opportunity_source_edit);
		sourceEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityNavigator.startCrmChooseSource(CrmCreateSalesOpportunityActivity.this);
			}
		});
		
		phaseText=(TextView)findViewById(R.id.sales_opportunity_phase_edit);
		phaseText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tells the phase chooser whether an existing opportunity is being changed or a
				// new one created.
				boolean modify = !mode.equals("TYPE_CREATE");
				ActivityNavigator.startCrmChoosePhase(CrmCreateSalesOpportunityActivity.this,modify);
			}
		});

		
		picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) findViewById(R.id.file_root);
		// The delete callback removes the item, redraws, and marks files changed so that an update
		// re-uploads the remaining list.
		attachmentManager=new AttachmentListController(this,true,picScrollView, picRoot,fileRoot, null, new AttachmentListController.ActionListener() {
			
			@Override
			public void onDelete(Object file) {
				files.remove(file);
				attachmentManager.setFileItems(files);
        		filesChanged = true;
			}

        	@Override
        	public void onUploadResult(Object file, UploadFileResultContent result, String message) {
        		
        	}
        });
		// Tapping anywhere in the description block moves focus to the editor and brings up the
		// keyboard after a delay.
		final RelativeLayout describeRootView = (RelativeLayout) findViewById(R.id.sales_opportunity_describe_root);
		describeRootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				describeEdit.requestFocus();
				CommonUtils.showKeyboardDelayed(CrmCreateSalesOpportunityActivity.this, describeEdit);
			}
		});
	}
	
	
	/** 弹出时间选择框 */
	private void showDatePicker(final TextView target,final boolean isReal) {

		// 获取日期控件
		final DateTimePicker picker=new DateTimePicker(this);
		
	    // Seeds the picker from the matching calendar, or from today when none is set yet.
	    int year,month,day;
	    // 初始化数据
	    GregorianCalendar g=isReal?realDealCalendar:estimatedDealCalendar;
		if (g == null) {
			GregorianCalendar calendar = new GregorianCalendar();
			year = calendar.get(GregorianCalendar.YEAR); // 初始化时间
			// GregorianCalendar months are zero-based, so 1 is added here and subtracted again in
			// initDate, which is given the zero-based month.
			month = calendar.get(GregorianCalendar.MONTH) + 1;
			day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
		} else {
			year = g.get(GregorianCalendar.YEAR); // 初始化时间
			month = g.get(GregorianCalendar.MONTH) + 1;
			day = g.get(GregorianCalendar.DAY_OF_MONTH);
		}

		picker.initDate(year,month-1,day);

		// 弹出自定义的dialog
		DialogUtils2.createTitledDialog(this, "").setView(picker.getView())
		.setPositiveButton("", 	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker's month is treated as one-based, so month-1 is passed to
				// GregorianCalendar. Picking year 2024, month 3, day 5 stores March 5 at 00:00 and
				// shows "2024-03-05".
				int year = picker.getYear();
				int month = picker.getMonth();
				int day = picker.getDay();
				new GregorianCalendar(year , month-1 , day);
				if(isReal){
					realDealCalendar=new GregorianCalendar(year, month-1, day,0,0);
					target.setText(dateFormat.format(realDealCalendar.getTime()));
				} else {
					estimatedDealCalendar=new GregorianCalendar(year, month-1, day,0,0);
					target.setText(dateFormat.format(estimatedDealCalendar.getTime()));
				}

			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		}).show();
	}	
	
	public void suspendConnection(boolean singleChoice) {
		
		// Hides the amount keyboard so it does not cover the action dialog.
		CommonUtils.hideKeyboard(this, turnoverMoneyEdit);
		
		final boolean compact = singleChoice;

		ArrayList<String> actions = new ArrayList<String>();
		actions.add("");
		actions.add("");
		// In compact (single-choice) mode the third entry, the file-chooser action, is left out.
		if (!compact)
			actions.add("");
		actions.add("");

		final CharSequence[] items = actions.toArray(new CharSequence[actions.size()]);

		DialogUtils2.createTitledDialog(this, "")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						CharSequence select = items[item];
						if (select.equals("")) {
							takePhoto(compact);
						} else if (select.equals("")) {
							chooseImage(compact);
						} else if (select.equals("")) {
							ActivityNavigator.startFileChooser(CrmCreateSalesOpportunityActivity.this);
						}
					}
				}).setTitle("").create().show();

	}
	
	public void takePhoto(boolean singleChoice) {
		
		// Each photo gets a new name from the current millisecond under IMAGE_DIR. The camera
		// writes to this path and the result handler reads it back.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		
		// Request 59 sends the photo on to cropping, while 8 adds it as an attachment.
		if (singleChoice)
			startActivityForResult(cameraIntent, 59);
		else
			startActivityForResult(cameraIntent, 8);
	}
	
	public void chooseImage(boolean singleChoice) {
		
		// The single-choice picker reports under request 60, which also leads to cropping.
		if (singleChoice)
			ActivityNavigator.startPhotoSelector(this, true, 60);
		else
			ActivityNavigator.startPhotoSelector(this, false);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 8
				&& resultCode == RESULT_OK) {

			// The camera output is copied into an upload file first. Nothing is added when the
			// copy returns null or blank.
			String imagePath = CommonUtils.createTempUploadImage(photoPath);
			if (imagePath != null && !imagePath.equals("")) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(imagePath);
				addPhotos(paths);
			}

		} else if (requestCode == 11
				&& resultCode == RESULT_OK) {

			// The photo selector returns its chosen paths as a list under "key_photos".
			List<String> paths = (List<String>) data.getExtras().getSerializable("key_photos");
			addPhotos(paths);

		} else if (requestCode == 31
				&& resultCode == RESULT_OK) {

			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileSizeText = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals("")) {
				// A chosen file that is an image is stored as a picture attachment. Anything else
				// becomes a file attachment named by the second extra.
				if (CommonUtils.isImageFile(filePath)) {
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(filePath);
					addPhotos(paths);
				} else {
					addFile(filePath, fileSizeText);
				}
			}

		} else if (requestCode == 59
				&& resultCode == RESULT_OK) {

			// Single-choice photo: scales the image down, rotates it upright from its EXIF angle
			// and saves it back when needed, registers it with the media scanner, then opens
			// cropping under request 12.
			String imagePath = CommonUtils.createTempUploadImage(photoPath);

			Bitmap newBitmap = CommonUtils.decodeScaledBitmap1024(imagePath);

			int degree = CommonUtils.getExifRotation(imagePath);

			if (degree != 0) {
				newBitmap = CommonUtils.rotateBitmap(degree, newBitmap);
				CommonUtils.saveBitmapAsJpeg(imagePath, newBitmap);
			}
			
			CommonUtils.scanMediaFile(this, imagePath);
			
			ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(imagePath)), 12);
			
		} else if (requestCode == 60
				&& resultCode == RESULT_OK) {
			
			List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
			
			// Only the first selected photo is cropped.
			ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(photos.get(0))), 12);
			
		} else if (requestCode == 12
				&& resultCode == RESULT_OK) {
			
			if (data != null) {
				
				// After cropping, the cached tmpUpload.jpg image is loaded.
				ImageCache.loadBitmap(CommonUtils.buildCacheDataPath("tmpUpload.jpg"));
				
			}
			
		} else if (requestCode == 68
				&& resultCode == RESULT_OK) {
			String source = data.getStringExtra("INTENT_SOURCE_NAME_KEY");
			sourceEdit.setText(source);
		}
		else if (requestCode == 69
				&& resultCode == RESULT_OK) {
			// The phase chooser returns a SaleStep. Only its value, not its key, decides which
			// sections are shown.
			salePhase=(SaleStepContent.SaleStep) data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
			if(salePhase.getValue().equals("")){	// 过期
				phaseText.setText("");	 // 过期显示
				realInfoRoot.setVisibility(View.GONE);
			}
			else{
				phaseText.setText(formatPhaseText());
				if(salePhase.getValue().equals("100")){	// 成交显示成交信息
					// Reaching phase 100 opens a dialog for the real amount, prefilled with the
					// estimated amount.
					setLabel(turnoverMoneyEdit.getText().toString());
					// 创建时隐藏预计成交信息，修改时保持预计成交信息的显示状态
					if(mode.equals("TYPE_CREATE")) { 
						realInfoRoot.setVisibility(View.VISIBLE);
						estimateInfoRoot.setVisibility(View.GONE);
					} else {
						realInfoRoot.setVisibility(View.VISIBLE);
					}
				}else{
					estimateInfoRoot.setVisibility(View.VISIBLE);
					realInfoRoot.setVisibility(View.GONE);
				}
			}
		} 
		else if(requestCode == 61
				&& resultCode == RESULT_OK){
					// Refreshes the customer label only when the id is non-empty and the lookup
					// finds the customer.
					customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
					if(!customerId.equals("")) {
						customer = ChatDataManager.getInstance().getCustomerItem(customerId);
						if(customer != null) {
							customerText.setText(customer.getName());
						}
					}
		} 
	}
	
	private void addPhotos(List<String> paths) {

		// Photos are stored with type "1" and other files with type "3" in addFile. Each call
		// redraws the list and marks the files as changed.
		for (String path : paths) {
			FileItemContent bean = new FileItemContent();
			bean.setFile_path(path);
			bean.setType("1");
			files.add(bean);
		}
		attachmentManager.setFileItems(files);
		filesChanged = true;
	}

	private void addFile(String path, String name) {

		FileItemContent bean = new FileItemContent();
		bean.setFile_path(path);
		bean.setType("3");
		bean.setFile_name(name);
		files.add(bean);
		attachmentManager.setFileItems(files);
		filesChanged = true;
	}
	
	private void submitCreate() {
		String name = nameEdit.getText().toString().trim(); // 名称
		String estimated_deal_date = "";
		String real_deal_sum=turnoverMoneyRealEdit.getText().toString();
		String real_deal_date="";
		String estimated_deal_sum=turnoverMoneyEdit.getText().toString(); 
		if(estimatedDealCalendar !=null)
			estimated_deal_date = dateFormat.format(estimatedDealCalendar.getTime());// 预计成交时间
		if(realDealCalendar!=null)
			real_deal_date=dateFormat.format(realDealCalendar.getTime());// 实际成交时间
		String desc = describeEdit.getText().toString().trim();
		
		// Normalises the amount to two decimals, so "1234.5" becomes "1234.50". Input that cannot
		// be parsed falls back to 0.0. A blank amount is sent blank.
		DecimalFormat df = new DecimalFormat("0.00");		// 保留两位小数
		if(!estimated_deal_sum.equals(""))
			estimated_deal_sum  = df.format(CommonUtils.parseDoubleOrDefault(estimated_deal_sum, 0.0));
		
		String sale_source= sourceEdit.getText().toString();


		// 保存之前处理数据
		if(salePhase != null && salePhase.getValue().equals("100")){
				estimated_deal_sum=real_deal_sum;
				estimated_deal_date=real_deal_date;
			}else{	// 还没成交
				real_deal_sum="";
				real_deal_date="";
		}
			
		saveContent.setName(name);
		// Customer fields are set only when the lookup found a customer, even though validation
		// only checked customerId.
		if(customer != null) {
			saveContent.setCustomer_id(customerId);
			saveContent.setCustomer_com_id(customer.getCustomer_com_id());
		}
		saveContent.setEstimated_deal_date(estimated_deal_date);
		saveContent.setEstimated_deal_sum(estimated_deal_sum);
		saveContent.setReal_deal_date(real_deal_date);
		saveContent.setReal_deal_sum(real_deal_sum);
		saveContent.setDesc(desc);
		saveContent.setSale_source(sale_source);
		
		// A phase with a blank value is saved as missed, with no phase key or value set. Any other
		// phase stores its key and value and clears the real data unless the value is 100.
		if(salePhase!=null){
			if(salePhase.getValue().equals("")){
				saveContent.setIs_miss("1");
			} else {
				saveContent.setIs_miss("0");
				saveContent.setSale_phase_key(salePhase.getKey());
				saveContent.setSale_phase_value(salePhase.getValue());
				if(!saveContent.getSale_phase_value().equals("100")){
					saveContent.setReal_deal_date("");
					saveContent.setReal_deal_sum("");
				}
			}
		}

		// Creation uploads whenever any attachment exists, whatever filesChanged holds.
		if (files.isEmpty()) {
			submit(); // 直接提交
		} else { // 上传图片
			ArrayList<FileItemContent> attachmentFiles = new ArrayList<FileItemContent>();
			// Hands the uploader its own copy so later edits to files cannot change an upload
			// already running.
			attachmentFiles.addAll(files);
			FileUploader uploader = new FileUploader(attachmentFiles, new FileUploader.UploadListener() {
						@Override
						public void onUploadStart() {
							showSubmitProgress();
						}

						@Override
						public void onUploadSuccess(ArrayList<FileItemContent> results) {
							// File ids are collected in result order. When no results come back,
							// the file fields keep whatever saveContent already held.
							if (!results.isEmpty()) {
								ArrayList<String> ids = new ArrayList<String>();
								for (FileItemContent result : results) {
									ids.add(result.getFile_id());
								}
								saveContent.setFile_ids(ids);
								saveContent.setFiles(results);
							}
							submit();
						}

						@Override
						public void onUploadFailed() {
							// A failed upload stops the save. The request is not sent, and
							// pressing save again starts over.
							dismissProgress();
							CommonUtils.showToast("", 10);
						}
					});

			uploader.start();
		}
	}

	private void submitUpdate() {
		String name = nameEdit.getText().toString().trim();
		String estimated_deal_date = "";
		// The date comes from the calendar, which restoreConnection or the picker set, not from
		// the text view.
		if(estimatedDealCalendar != null)
			estimated_deal_date = dateFormat.format(estimatedDealCalendar.getTime());
		String desc = describeEdit.getText().toString().trim();
		
		String estimated_deal_sum=turnoverMoneyEdit.getText().toString();
		DecimalFormat df = new DecimalFormat("0.00");		// 保留两位小数
		if(!estimated_deal_sum.equals(""))
			estimated_deal_sum = df.format(CommonUtils.parseDoubleOrDefault(estimated_deal_sum, 0.0));
			
		String real_deal_sum="";
		String real_deal_date="";
		// Real amount and date are sent only for a phase valued 100, with the amount normalised to
		// two decimals like the estimate. Otherwise both go blank.
		if(salePhase != null  && salePhase.getValue().equals("100")){
			real_deal_sum=turnoverMoneyRealEdit.getText().toString();
			if(!real_deal_sum.equals(""))
				real_deal_sum  = df.format(CommonUtils.parseDoubleOrDefault(real_deal_sum, 0.0));
			if(realDealCalendar !=null)
				real_deal_date=dateFormat.format(realDealCalendar.getTime());
		}
		String sale_source= sourceEdit.getText().toString();
		
		// From here on, saveContent and salesOpportunity are the same object. Every setter below
		// changes the opportunity that was passed in, and that object is returned on success.
		saveContent = salesOpportunity;
		saveContent.setId(salesOpportunity.getId());
		saveContent.setName(name);
		if(customer != null) {
			saveContent.setCustomer_id(customerId);
			saveContent.setCustomer_com_id(customer.getCustomer_com_id());
		}
		saveContent.setEstimated_deal_date(estimated_deal_date);
		saveContent.setEstimated_deal_sum(estimated_deal_sum);
		saveContent.setReal_deal_sum(real_deal_sum);
		saveContent.setReal_deal_date(real_deal_date);
		saveContent.setDesc(desc);
		saveContent.setSale_source(sale_source);
		
		if(salePhase!=null){
			if(salePhase.getValue().equals("")){
				saveContent.setIs_miss("1");
			} else {
				saveContent.setIs_miss("0");
				saveContent.setSale_phase_key(salePhase.getKey());
				saveContent.setSale_phase_value(salePhase.getValue());
				if(!saveContent.getSale_phase_value().equals("100")){
					saveContent.setReal_deal_sum("");
					saveContent.setReal_deal_date("");
				}
			}
		}


		// With the attachments untouched, the opportunity's existing file data is sent as loaded.
		if (!filesChanged) {
			submit();
		} else {

			ArrayList<FileItemContent> attachmentFiles = new ArrayList<FileItemContent>();
			attachmentFiles.addAll(files);
			FileUploader uploader = new FileUploader(attachmentFiles, new FileUploader.UploadListener() {
						@Override
						public void onUploadStart() {
							showSubmitProgress();
						}

						@Override
						public void onUploadSuccess(ArrayList<FileItemContent> results) {
							if (!results.isEmpty()) {
								ArrayList<String> ids = new ArrayList<String>();
								for (FileItemContent result : results) {
									ids.add(result.getFile_id());
								}
								saveContent.setFile_ids(ids);
								saveContent.setFiles(results);
							} else {
								saveContent.setFile_ids(new ArrayList<String>());
								saveContent.setFiles(new ArrayList<FileItemContent>());
							}
							submit();
						}

						@Override
						public void onUploadFailed() {
							dismissProgress();
							CommonUtils.showToast("", 10);
						}
					});

			uploader.start();
		}

	}
	
	private void submit() {

		// mode tells the request whether this is a create or an update.
		SalesOpportunitySaveRequest request = new SalesOpportunitySaveRequest(saveContent, mode);
		request.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				showSubmitProgress();
			}
			
			@Override
			public void onComplete(BaseContent response) {
				dismissProgress();

				String message;
				if(mode.equals("TYPE_CREATE")) {
					message = "";
				} else {
					message = "";
				}
			
				// On failure the form stays open with its values, so the user can save again.
				if (CommonUtils.checkResponseSuccess(response, CrmCreateSalesOpportunityActivity.this, false)) {
					if(filesChanged) {
					}
					
					CommonUtils.showToast(message + "", 10);
					// A create returns only RESULT_OK. An update also returns the edited
					// opportunity under the same key it arrived with.
					if(mode.equals("TYPE_CREATE")) {
						setResult(RESULT_OK);
						UmengEvents.recordEvent(CrmCreateSalesOpportunityActivity.this, "CREATE_SALE_OPPORTUNITY");
					} else {
						// 返回修改后的销售机会
						Intent resultIntent = new Intent();
						resultIntent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", saveContent);
						setResult(RESULT_OK, resultIntent);
					}
					finish();
				} else {
					CommonUtils.showToast(message + "", 10);
				}
				
				
			}
		});
		request.execute2();
	}

	
	/** 销售阶段显示文本: 阶段名 + 百分比 */
	private String formatPhaseText() {
		// Needs salePhase to be non-null. A key Negotiation with value 60 gives "Negotiation 60%".
		return this.salePhase.getKey()+" "+this.salePhase.getValue()+"%";
	}
	/** 手动设置实际成交金额 */
	private void setLabel(String money) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "实际成交金额");
		View layout = DialogUtils2.createTextEntryView(this);

		builder.setView(layout);

		final EditText et = (EditText) layout.findViewById(R.id.dialog_edit);

		// Removes grouping commas so the number can be edited, for example "1,200.5" becomes
		// "1200.5". The cursor is placed at the end.
		money=money.replace(",", "");
		et.setText(money);
		et.setSelection(money.length());
		// Asks for a numeric keyboard that allows a decimal point. The watcher below keeps two
		// decimals, as in the main amount fields.
		et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int index = text.indexOf(".");
				if (index > 0 && text.length() - index - 1 > 2)
					s.delete(index + 3, text.length());
			}
		});

		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String text = et.getText().toString();
				CommonUtils.hideKeyboard(CrmCreateSalesOpportunityActivity.this, et);
				Date currentTime=new Date();
				// If no real date was picked yet, today is used and shown, so a closed deal always
				// has a real date.
				if(realDealCalendar==null){
					realDealCalendar=new GregorianCalendar();
					realDealCalendar.setTime(currentTime);
				}

				turnoverMoneyRealEdit.setText(text);
				turnoverTimeRealText.setText(dateFormat.format(realDealCalendar.getTime()));
			}
		});

		builder.setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Date currentTime=new Date();

				if(realDealCalendar==null){
					realDealCalendar=new GregorianCalendar();
					realDealCalendar.setTime(currentTime);
				}

				// Cancelling still fills the real date, and sets the real amount to "0" instead of
				// leaving it blank.
				turnoverMoneyRealEdit.setText("0");
				turnoverTimeRealText.setText(dateFormat.format(realDealCalendar.getTime()));
				CommonUtils.hideKeyboard(CrmCreateSalesOpportunityActivity.this, et);
			}
		});

		builder.show();
		CommonUtils.showKeyboardDelayed(this, et);
	}
}
