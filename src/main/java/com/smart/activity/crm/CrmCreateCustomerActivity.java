/*
 * Screen for creating a new CRM customer or editing an existing one; an empty customerId after
 * loading means create, anything else means update. onCreate loads the customer and the
 * custom-field template, binds the fixed views, then fillForm copies values into them and builds
 * one dynamic row per custom item under configRoot, each row tagged with its
 * ShenpiCustomItemContent. Cameras, pickers and choosers report back through onActivityResult,
 * which writes into whatever currentItem or currentUploader was set just before launch. Submitting
 * validates the form, uploads any new files with FileUploader, sends a list-save request for a new
 * customer or a field-by-field update otherwise, and refreshes the ChatDataManager cache on
 * success.
 */
package com.smart.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.solmevia.utility.UmengEvents;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.adapter.CompanyAutoCompleteAdapter;
import com.smart.request.CustomerListSaveRequest;
import com.smart.request.CustomerSaveRequest;
import com.smart.request.FileUploader;
import com.smart.request.MetaRequest;
import com.smart.request.RequestCallback;
import com.smart.content.BaseContent;
import com.smart.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.smart.content.CustomerListContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.SettingApplicationListContent.CustomerTemplateListContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UpdateCustomerResultContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.CircleAvatar;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrmCreateCustomerActivity extends GroupsBaseActivity {
	/**
	 * Distance in pixels, converted once from 80dp when the class loads, that a finger must move
	 * above voiceStartY during a voice press before dispatchTouchEvent switches the recording into
	 * cancel mode.
	 */
	private static final int voiceCancelOffset = CommonUtils.dpToPx(80);
	//大约定制颜色
	private static int highlightColor = 0XFFF7F7F7;
	/**
	 * Text color that addOptionView and addReadOnlyOptionView apply to option labels drawn with
	 * enabled set to false.
	 */
	private static int hintTextColor = 0xFF999999;
	private EditText nameEdit;
	private AutoCompleteTextView companyEdit;
	private LinearLayout companySearchBtn;
	private EditText positionEdit;
	private TextView birthdayText;
	private EditText describeEdit;
	private LinearLayout phoneAddBtn;
	private LinearLayout phoneContainer;
	/**
	 * After loadCustomer this is never null; an empty value makes the title bar's right button
	 * call onCreateClicked, any other value makes it call onUpdateClicked, and fillForm finishes
	 * the screen if a non-empty id resolves to no customer.
	 */
	private String customerId;
	private LinearLayout emailAddBtn;
	private LinearLayout emailContainer;
	private LinearLayout addFileBtn;
	/**
	 * Null means no birthday. The birthday picker sets it to a day at midnight, the clear dialog
	 * resets it to null, and submit formats it with dateTimeFormat or sends an empty string when
	 * it is null.
	 */
	private GregorianCalendar birthday = null;
	private CustomerItemContent customer = null;
	/**
	 * Toggled by tapping visibleRoot. Submit writes "off" when it is false and otherwise the flag
	 * that loadCustomer reads back as true.
	 */
	private boolean topLeadersVisible = true;
	private ImageView visibleImage;
	private ImageView birthdayClearBtn;
	private RelativeLayout visibleRoot;
	private RelativeLayout watcherRoot;
	private RelativeLayout ownerRoot;
	private TextView ownerText;
	private TextView watcherText;
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	private AttachmentListController picAttachments;
	/**
	 * The owner and follower lists are created once and afterwards only changed in place, because
	 * the same list objects are passed to the member picker and stored on the customer object
	 * being submitted.
	 */
	private ArrayList<String> ownerUids;
	private ArrayList<String> followerUids;
	private RelativeLayout avatarRoot;
    private LinearLayout addAvatarBtn;
    private CircleAvatar avatarView;
    /**
     * dateFormat parses and shows the birthday as a plain day, while dateTimeFormat renders the
     * same day with its midnight time for submit, so a day shown as yyyy-MM-dd is sent as
     * yyyy-MM-dd 00:00:00.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set when the general attachment list gains or loses an item. It decides whether the general
     * attachments are uploaded on update and whether file ids are sent at all.
     */
    private boolean filesChanged = false;
    /**
     * Stays null until a new avatar is cropped in this session. Its empty file id and URL mark it
     * as not yet uploaded.
     */
    private FileItemContent avatarFile = null;
    private CompanyAutoCompleteAdapter companyAdapter = null;
    /**
     * Deep copies of the custom items as they were loaded, so isItemChanged can compare edited
     * values against them.
     */
    private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<ShenpiCustomItemContent>();
    private VoiceRecordHelper voiceInput;
    /**
     * Voice press state shared between the touch listener in addVoiceItem and dispatchTouchEvent.
     * voicePressed marks an active press, voiceCancelled records whether the finger is in the
     * cancel zone, and voiceStartY is the reference height for that test.
     */
    private boolean voiceCancelled = false;
    private boolean voicePressed = false;
    private float voiceStartY = 0;
    private TextView voiceHintView = null;
    private LinearLayout voiceButton = null;
    /**
     * Targets for results that arrive later. Each is set just before a dialog, picker or recording
     * starts, and is read when the photo, file, voice clip or choice comes back.
     */
    private AttachmentListController currentUploader = null;
    private ShenpiCustomItemContent currentItem = null;
    /**
     * Holds one child view per built custom item, in customItems order. Each child's tag is its
     * item, dividers included, and both submit methods walk these children.
     */
    private LinearLayout configRoot;
    private ScrollView scrollView;
    /**
     * Template items from ChatDataManager with this customer's saved values merged in. The row
     * views edit these objects directly.
     */
    private ArrayList<ShenpiCustomItemContent> customItems;
    private boolean fileDialogMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_create_customer);
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		customer = (CustomerItemContent) getIntent().getSerializableExtra("INTENT_CUSTOMER_CONTENT_KEY");
		// Starts a template metadata request. Its response is only stored, so the rows built below
		// use the custom steps that ChatDataManager already holds, and rows already built are not
		// refreshed when it arrives.
		restoreConnection();
		loadCustomer();
		bindViews();
		
		voiceInput = new VoiceRecordHelper(this);
		voiceInput.bindViews(savedInstanceState, findViewById(R.id.root));
		fillForm();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any voice playback so audio does not keep playing after the screen leaves the
		// foreground.
		voiceInput.cancelPlayback();
	}
	
	@Override
	public void onUserChanged(boolean firstTry) {
		// Closes an open company suggestion list and reloads the profile the voice helper uses
		// when the signed-in user changes.
		companyEdit.dismissDropDown();
		voiceInput.loadUserProfile();
	}
	
	/**
	 * Fetches the customer field template and saves its ext_info as the custom steps in
	 * ChatDataManager. onStart is empty because no progress indicator is shown for this request.
	 */
	private void restoreConnection(){
		MetaRequest request = new MetaRequest();
		request.setListener(new RequestCallback() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete(BaseContent response) {
				if (response != null) {
					CustomerTemplateListContent content = (CustomerTemplateListContent)response;
					if (content!=null) {
						ChatDataManager.getInstance().saveShenpiCustomSteps(content.getExt_info());
					}
				}
			}
		});
		request.execute2();
	}
	
	/**
	 * Normalises customerId to a non-null string, then resolves the customer; a non-empty id
	 * prefers the cached ChatDataManager entry over any object passed in the intent. Owner and
	 * follower lists come from that customer, fall back to new empty lists, and get defaults from
	 * fillDefaultUids only for a new customer. loadCustomItems then merges the saved custom
	 * values.
	 */
	private void loadCustomer(){
		if (customerId == null) {
			customerId = "";
		}
		
		if (!customerId.equals("")) {
			customer = ChatDataManager.getInstance().getCustomerItem(customerId);
		}
		
		if (customer != null) {
			ownerUids = customer.getOwner_uids();
			followerUids = customer.getFollower_uids();
			// Visibility is on only when the stored flag is empty. Any other value, such as the
			// "off" written on submit, turns it off.
			topLeadersVisible = customer.getIs_top_leaders_visible().equals("") 
					   ? true : false;
		}
		
		if (ownerUids == null){
			ownerUids = new ArrayList<String>();
		}
		
		if (followerUids == null){
			followerUids = new ArrayList<String>();
		}
		
		// Defaults are filled only when creating, so an edited customer whose stored follower list
		// is empty keeps no followers.
		if (customerId.equals("")) {
			fillDefaultUids(ownerUids,followerUids);
		}
		
		loadCustomItems();
	}
	
	/**
	 * Copies the customer's saved ext_info values onto the template items that share a key. For
	 * example, a saved item keyed k sets value, files, value_name and values on the template item
	 * keyed k. Saved keys with no matching template item are dropped, and template items with no
	 * saved value keep the template's own. The snapshot into originalItems is taken only when both
	 * the customer's ext_info and the template exist.
	 */
	private void loadCustomItems(){
		customItems = ChatDataManager.getInstance().getShenpiCustomSteps();
		if (customer != null && customer.getExt_info() != null) {
			if (customItems != null) {
				for (ShenpiCustomItemContent shenpiCustomItemContent : customer.getExt_info()) {
					for (ShenpiCustomItemContent item : customItems) {
						if (shenpiCustomItemContent.getKey().equals(item.getKey()) 
						    && shenpiCustomItemContent.getValue() != null) {
							item.getValue().setValue(shenpiCustomItemContent.getValue().getValue());
							item.getValue().setFiles(shenpiCustomItemContent.getValue().getFiles());
							item.getValue().setValue_name(shenpiCustomItemContent.getValue().getValue_name());
							item.getValue().setValues(shenpiCustomItemContent.getValue().getValues());
						}
					}
				}
				originalItems.clear();
				for (ShenpiCustomItemContent item:customItems) {
					// Deep copies, so later edits through the row views do not change the
					// snapshot.
					originalItems.add((ShenpiCustomItemContent)item.deepCopy());
				}
			}
		}
	}
	
	/**
	 * Public and static so other screens can reuse it; each list is filled only when it is
	 * non-null and empty. The owner list gets the current user. The follower list follows the
	 * value submitCreate last stored: the marker "empty" leaves it empty, an empty stored string
	 * adds the current user, and otherwise the dash-joined ids are split, e.g. "a-b" gives a and
	 * b, keeping only ids that isUserInCrm accepts.
	 */
	public static void fillDefaultUids(ArrayList<String> ownerUids,ArrayList<String> followerUids){
		UserProfile profile = UserSession.getCurrentUser();
		//默认填充客户负责人和参与人
		if (profile != null) {
			if (ownerUids!=null && ownerUids.isEmpty()) {
				//客户责任人
				ownerUids.add(profile.getId());
			}
			if (followerUids!=null && followerUids.isEmpty()) {
				//是否记录了上一次的客户参与人
				String lastFollowerUid = AppSettings.getUserScopedString("CUSTOMER_FOLLOWER_KEY");
				// The "empty" marker is written by submitCreate when the previous customer was
				// created without followers.
				if (!lastFollowerUid.equals("empty")) {
					if (!lastFollowerUid.equals("")) {
						String[] uids=lastFollowerUid.split("-");
						if (uids!=null) {
							for(String uid:uids){
								//必须是在通讯录或者crm中的用户
								if (ChatDataManager.getInstance().isUserInCrm(uid)) {
									followerUids.add(uid);
								}
							}
						}
					}else {
						followerUids.add(profile.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the fixed views and wires their listeners; it must run before fillForm, which
	 * writes into these views. The title bar's right button checks customerId when it is clicked,
	 * not when it is bound.
	 */
	private void bindViews(){
		nameEdit = (EditText)findViewById(R.id.customer_name_edit);
		companySearchBtn = (LinearLayout) findViewById(R.id.customer_company_search);
		companySearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmSearchCompany(CrmCreateCustomerActivity.this,false);
			}
		});
		companyEdit = (AutoCompleteTextView)findViewById(R.id.customer_company_edit);
		// Suggestions start after one typed character (threshold 1). Picking one writes its title
		// into the field and moves the cursor to the end.
		companyAdapter = new CompanyAutoCompleteAdapter(this);
		companyEdit.setAdapter(companyAdapter);
		companyEdit.setDropDownHeight(LayoutParams.WRAP_CONTENT);
		companyEdit.setDropDownAnchor(R.id.customer_company_root);
		companyEdit.setDropDownBackgroundResource(R.drawable.select_time_bg);
		companyEdit.setOnItemClickListener(new AdapterView.OnItemClickListener(){     
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            	CrmCompanyItemContent item = (CrmCompanyItemContent)companyAdapter.getItem(position);
            	companyEdit.setText(item.getTitle());
            	companyEdit.setSelection(item.getTitle().length());
            }
        });
		companyEdit.setThreshold(1);
		positionEdit = (EditText)findViewById(R.id.customer_position_edit);
		describeEdit = (EditText)findViewById(R.id.customer_describe_edit);
		birthdayText = (TextView)findViewById(R.id.customer_birthday_text);
		birthdayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthdayPicker();
			}
		});
		phoneAddBtn = (LinearLayout)findViewById(R.id.customer_phone_add_btn);
		phoneAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setLabel("");
			}
		});
		phoneContainer = (LinearLayout)findViewById(R.id.customer_phone_add_root);
		
		emailAddBtn = (LinearLayout)findViewById(R.id.customer_email_add_btn);
		emailAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmailField("");
			}
		});
		emailContainer = (LinearLayout)findViewById(R.id.customer_email_add_root);
		
		addFileBtn = (LinearLayout)findViewById(R.id.customer_add_file_btn);
		addFileBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing false opens the source dialog for the general attachment list rather
				// than the avatar.
				suspendConnection(false);
			}
		});
		
		LinearLayout lbtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		lbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView ltext = (TextView)findViewById(R.id.groups_titlebar_left_text);
		if (customerId.equals("")) {
			ltext.setText("");
		}else {
			ltext.setText("");
		}
		
		LinearLayout rbtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customerId.equals("")) {
					onCreateClicked();
				}else {
					onUpdateClicked();
				}
				
			}
		});
		TextView rtext = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rtext.setText("");
		ownerRoot = (RelativeLayout)findViewById(R.id.customer_owner_root);
		watcherRoot = (RelativeLayout)findViewById(R.id.customer_watcher_root);
		watcherRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the member picker with the current followers (mode 1) or owners (mode 0).
				// The onActivityResult branches for request 36 with result 55 or 54 replace these
				// lists.
				ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CrmCreateCustomerActivity.this,1,"",followerUids);
			}
		});
		
		ownerRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CrmCreateCustomerActivity.this,0,"",ownerUids);
			}
		});
		
		visibleRoot = (RelativeLayout)findViewById(R.id.customer_visible_root);
		visibleRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				topLeadersVisible = topLeadersVisible ? false:true;
				updateVisibleIcon();
			}
		});
		visibleImage = (ImageView)findViewById(R.id.customer_visible_img);
		
		ownerText = (TextView)findViewById(R.id.customer_owner_text);
		watcherText = (TextView)findViewById(R.id.customer_watcher_text);
		picScrollView = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout)findViewById(R.id.pic_root);
		fileRoot = (LinearLayout)findViewById(R.id.file_root);
		// Controller for the general attachments. A delete removes the item and sets filesChanged
		// so an update resends the file ids. Upload results are not used here because FileUploader
		// does the uploading at submit time.
		picAttachments = new AttachmentListController(this, true,
				                     picScrollView, picRoot, fileRoot, null,new AttachmentListController.ActionListener() {
			
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String error) {
				
			}
			
			@Override
			public void onDelete(Object content) {
				picAttachments.remove(content);
				filesChanged = true;
			}
		});
        
		addAvatarBtn = (LinearLayout)findViewById(R.id.customer_add_avatar_btn);
        avatarView = (CircleAvatar)findViewById(R.id.customer_avatar);
		avatarRoot = (RelativeLayout)findViewById(R.id.customer_avatar_root);
        avatarRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing true opens the photo dialog for the avatar; this path leaves
				// currentUploader unchanged.
				suspendConnection(true);
			}
		});
        
        birthdayClearBtn = (ImageView)findViewById(R.id.customer_birthday_clear_btn);
        birthdayClearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Asks for confirmation first. Only the positive button resets birthday to null,
				 // which makes submit send an empty birthday.
				 DialogUtils2.createTitledDialog(CrmCreateCustomerActivity.this,"确定清除客户生日?")
				   .setPositiveButton("", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							birthday = null;
							birthdayText.setText("");
						}
					})
					.setNegativeButton("", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			}
		});
        scrollView = (ScrollView)findViewById(R.id.scroll);
		configRoot = (LinearLayout) findViewById(R.id.config_root);
	}
	
	/**
	 * Adds one row per custom item, in template order, and picks the row kind from the value type.
	 * Types 4 and 19 get a file row, 18 a voice row, 17 a divider, 7, 8 and 16 a multiple-choice
	 * row, and the picker, text and date groups a normal row. An item whose type matches none of
	 * these gets no row, so it is neither validated nor submitted.
	 */
	private void buildConfigItems(){
		if (customItems != null) {
			for (ShenpiCustomItemContent content:customItems) {
			    if (content.getValue().getType().equals("4")
			    	|| content.getValue().getType().equals("19")) {
			    	  addFileItem(content);	
			    }else if (content.getValue().getType().equals("18")) {
						addVoiceItem(content);
				}else if(content.getValue().getType().equals("17")){
					addDivider(content);
				}else if (isMultipleSelectType(content)){
					addMultipleItem(content);
				}else if(isPickerType(content) || isTextType(content) || isDateType(content) ){
					addNormalItem(content);
				}
			}
		}
	}
	
	/**
	 * Opens a date-and-time picker that starts at the current moment. Confirming stores the same
	 * 'yyyy-MM-dd HH:mm' text as both value and value_name and refreshes the row. The month is
	 * made zero-based for initDateTime, and the picker's month is reduced by one when the calendar
	 * is built, so the code treats getMonth as one-based.
	 */
	private void showDateTimePicker(final ShenpiCustomItemContent item,final ApplicationCustomerSettingItemView view) {
		GregorianCalendar mCalendar = new GregorianCalendar();
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH) + 1;// 得到月，因为从0开始的，所以要加1
		int day = mCalendar.get(Calendar.DAY_OF_MONTH); // 得到天
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDateTime(year, month-1, day, hour, minute);
		final AlertDialog dialog = DialogUtils2.createTitledDialog(this, "")
				.setView(picker.getView())
				.setPositiveButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int rmonth = picker.getMonth();
						int rday = picker.getDay();
						int rhour = picker.getHour();
						int rminute = picker.getSecond();
						int ryear = picker.getYear();
						GregorianCalendar output = new GregorianCalendar(ryear,rmonth - 1,rday, rhour, rminute);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String dateTimeText = dateFormat.format(output.getTime());
						item.getValue().setValue(dateTimeText);
						item.getValue().setValue_name(dateTimeText);
						view.setTextContent(dateTimeText);
						view.refreshView();
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show();
		// The dialog title mirrors the picker's current text: it is set once right after show and
		// again on every change.
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute) {
				dialog.setTitle(picker.getDateTimeText());
			}
		});
		dialog.setTitle(picker.getDateTimeText());
	}
	
	/**
	 * Day-only variant of showDateTimePicker. value gets the day at 00:00 in 'yyyy-MM-dd HH:mm'
	 * form, while value_name and the row show only 'yyyy-MM-dd'.
	 */
	private void showDatePicker(final ShenpiCustomItemContent item,final ApplicationCustomerSettingItemView view) {
		GregorianCalendar mCalendar = new GregorianCalendar();
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH) + 1;// 得到月，因为从0开始的，所以要加1
		int day = mCalendar.get(Calendar.DAY_OF_MONTH); // 得到天

		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDate(year, month-1, day);
		final AlertDialog dialog = DialogUtils2.createTitledDialog(this, "")
				.setView(picker.getView())
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int rmonth = picker.getMonth();
						int rday = picker.getDay();
						int ryear = picker.getYear();
						GregorianCalendar output = new GregorianCalendar(ryear,
								rmonth - 1, rday, 0, 0);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String dateTimeText = dateFormat.format(output.getTime());
						// Storing the day with a time keeps this value in the same shape as
						// date-time items; only the displayed name drops the time.
						item.getValue().setValue(dateTimeFormat.format(output.getTime()));
						item.getValue().setValue_name(dateTimeText);
						view.setTextContent(dateTimeText);
						view.refreshView();
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show();
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour,int minute) {
				dialog.setTitle(picker.getDateText());
			}
		});
		dialog.setTitle(picker.getDateText());
	}
	
	/**
	 * Adds a blank white 20dp spacer. Tagging it with its item keeps every configRoot child
	 * tagged, so the submit loops can read each tag, and validateItem lets type 17 through without
	 * checks.
	 */
	private void addDivider(final ShenpiCustomItemContent content){
		LinearLayout layout=new LinearLayout(this);
		layout.setBackgroundColor(0XFFFFFFFF);
		layout.setTag(content);
		configRoot.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20)));
	}
	
	/**
	 * Builds an attachment row for a file item, with its own AttachmentListController seeded from
	 * the item's files. The add button opens showItemAttachDialog, which makes this controller and
	 * item the targets for the picked photo or file. A delete removes the file from both the
	 * controller and the item's file list, and restores the hint once the list is empty.
	 */
	private void addFileItem(final ShenpiCustomItemContent item){
		String choosedText = "";
		int resId = R.layout.listarray_config_application_file_item;
		
		View convertView  = getLayoutInflater().inflate(resId, null);
		TextView settingTitle = (TextView)convertView.findViewById(R.id.setting_title);
		settingTitle.setTextColor(0XFFAAAAAA);
		
		final TextView settingText = (TextView)convertView.findViewById(R.id.setting_text);
		final ImageView divider = (ImageView)convertView.findViewById(R.id.divider);
		final ImageView optionImg = (ImageView)convertView.findViewById(R.id.setting_option_img);
		settingTitle.setText(item.getName());
	    final LinearLayout root = (LinearLayout)convertView.findViewById(R.id.root);
		final HorizontalScrollView scrollView = (HorizontalScrollView)convertView.findViewById(R.id.create_announcement_scrollview);
		final LinearLayout attachRoot = (LinearLayout)convertView.findViewById(R.id.create_announcement_attachment);
		final LinearLayout filesRoot = (LinearLayout)convertView.findViewById(R.id.create_announcement_files_root);
		final AttachmentListController attachments = new AttachmentListController(this, true, scrollView, attachRoot, filesRoot, null, null);
		attachments.setListener(new AttachmentListController.ActionListener() {
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result,String errorMessage) {
			}

			@Override
			public void onDelete(Object content) {
				FileItemContent fileItem = (FileItemContent)content;
				attachments.remove(fileItem);
				item.getValue().getFiles().remove(fileItem);
				if (item.getValue().getFiles()!=null&&!item.getValue().getFiles().isEmpty()) {
					settingText.setText(choosedText);
				} else {
					settingText.setText(getHint(item));
				}
			}
		});
		
		LinearLayout clickBtn=(LinearLayout)convertView.findViewById(R.id.setting_add_file_btn);
		clickBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showItemAttachDialog(attachments,item);
			}
		});
		
		root.setBackgroundColor(0XFFFFFFFF);
		if (item.getValue().getFiles()!=null&&!item.getValue().getFiles().isEmpty()) {
			settingText.setText(choosedText);
		} else {
			settingText.setText(getHint(item));
		}
		// The option image is shown unless is_option is "1", the same value validateItem treats as
		// allowing the item to stay empty.
		boolean bTaskOptionItem = true;
		if (item.getIs_option().equals("1")) bTaskOptionItem = false;
		if (bTaskOptionItem) {
			optionImg.setVisibility(View.VISIBLE);
		} else {
			optionImg.setVisibility(View.GONE);
		}
		// 填充附件
		attachments.setFileItems(item.getValue().getFiles());
		//添加至配置根目录
		configRoot.addView(convertView);
		// The tag links the row to its item. Submit, refresh and add-file code find rows by
		// comparing this tag by identity.
		convertView.setTag(item);
	}
	
	/**
	 * Builds a voice row whose attachment controller is given voiceInput. When a recording
	 * finishes uploading, onUploadResult adds the result's url and size as an audio file through
	 * addVoiceFile. Press handling is split: ACTION_DOWN here starts recording, while moves and
	 * release are handled in dispatchTouchEvent.
	 */
	private void addVoiceItem(final ShenpiCustomItemContent item){
		String choosedText = "";
		int resId = R.layout.listarray_config_application_voice_item;
		
		View convertView  = getLayoutInflater().inflate(resId, null);
		TextView settingTitle = (TextView)convertView.findViewById(R.id.setting_title);
		final TextView settingText = (TextView)convertView.findViewById(R.id.setting_text);
		settingTitle.setTextColor(0XFFAAAAAA);
		final TextView addBtnText = (TextView)convertView.findViewById(R.id.setting_add_file_btn_text);
		
		final ImageView divider = (ImageView)convertView.findViewById(R.id.divider);
		final ImageView optionImg = (ImageView)convertView.findViewById(R.id.setting_option_img);
		settingTitle.setText(item.getName());
	    final LinearLayout root = (LinearLayout)convertView.findViewById(R.id.root);
		final HorizontalScrollView scrollView = (HorizontalScrollView)convertView.findViewById(R.id.create_announcement_scrollview);
		final LinearLayout attachRoot = (LinearLayout)convertView.findViewById(R.id.create_announcement_attachment);
		final LinearLayout filesRoot = (LinearLayout)convertView.findViewById(R.id.create_announcement_files_root);
		final AttachmentListController attachments = new AttachmentListController(this, true, scrollView, attachRoot, filesRoot, voiceInput,null);
		attachments.setListener(new AttachmentListController.ActionListener() {
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result,String errorMessage) {
				addVoiceFile(result.getData().getUrl(), result.getData().getSize());
			}

			@Override
			public void onDelete(Object content) {
				FileItemContent fileItem = (FileItemContent)content;
				attachments.remove(fileItem);
				item.getValue().getFiles().remove(fileItem);
				if (item.getValue().getFiles()!=null&&!item.getValue().getFiles().isEmpty()) {
					settingText.setText(choosedText);
				} else {
					settingText.setText(getHint(item));
				}
			}
		});
		
		final LinearLayout clickBtn=(LinearLayout)convertView.findViewById(R.id.setting_add_file_btn);
		clickBtn.setVisibility(View.VISIBLE);
		// Returning true consumes the gesture on the button so it never registers as a click.
		// Later events of the press still pass through dispatchTouchEvent first.
		clickBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 禁止滑动
					CrmCreateCustomerActivity.this.scrollView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					// These fields tell the release handler and addVoiceFile which button, label,
					// controller and item this recording belongs to.
					voicePressed = true;
					currentUploader = attachments;
					currentItem = item;
					voiceHintView = addBtnText;
					voiceButton = clickBtn;
					// Reference height: the row's bottom inside configRoot plus 50dp, minus how
					// far the page is scrolled. For example, a row at 400 with height 120, 50dp as
					// 100px and a scroll of 200 gives 420.
					voiceStartY = convertView.getY() + convertView.getHeight()
							+ CommonUtils.dpToPx(50) - CrmCreateCustomerActivity.this.scrollView.getScrollY();
					voiceInput.startRecording(0);
					addBtnText.setText("");
					clickBtn.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
					voiceCancelled = false;
					System.out.println("onTouch y=" + voiceStartY);
				}
				return true;
			}
		});
		
		root.setBackgroundColor(0XFFFFFFFF);
		if (item.getValue().getFiles()!=null&&!item.getValue().getFiles().isEmpty()) {
			settingText.setText(choosedText);
		} else {
			settingText.setText(getHint(item));
		}
		boolean bTaskOptionItem = true;
		if (item.getIs_option().equals("1")) bTaskOptionItem = false;
		if (bTaskOptionItem) {
			optionImg.setVisibility(View.VISIBLE);
		} else {
			optionImg.setVisibility(View.GONE);
		}
		// 填充附件
		attachments.setFileItems(item.getValue().getFiles());
		//添加至配置根目录
		configRoot.addView(convertView);
		convertView.setTag(item);
	}
	
	/* 是否是多选类型*/
	private boolean isMultipleSelectType(final ShenpiCustomItemContent content){
		// Types shown as a list of option labels by addMultipleItem and edited through the
		// application chooser; the selection lives in values.
		return content.getValue().getType().equals("7")
				|| content.getValue().getType().equals("8")
				|| content.getValue().getType().equals("16");
	}
	
	/**
	 * Types whose selection is a list of ids in values. In addNormalItem, type 24 opens the
	 * group-user picker and type 25 the organization chooser.
	 */
	private boolean isMultiPickType(final ShenpiCustomItemContent content){
		return content.getValue().getType().equals("25")
				|| content.getValue().getType().equals("24");
	}
	
	/* 单项选择的配置项类型*/
	private boolean isPickerType(final ShenpiCustomItemContent content){
		// Single-choice types. The chosen value is stored in value and the row displays
		// value_name.
		return  content.getValue().getType().equals("9")
				|| content.getValue().getType().equals("10")
				|| content.getValue().getType().equals("11")
				|| content.getValue().getType().equals("12")
				|| content.getValue().getType().equals("13")
				|| content.getValue().getType().equals("14")
				|| content.getValue().getType().equals("15")
				|| content.getValue().getType().equals("20");
	}
	
	/* 是时间日期格式*/
	private boolean isDateType(final ShenpiCustomItemContent content){
		// Date types: addNormalItem opens showDatePicker for 5 and showDateTimePicker for 6.
		return  content.getValue().getType().equals("5")
				|| content.getValue().getType().equals("6");
	}
	
	/* 文件格式*/
	private boolean isFileType(final ShenpiCustomItemContent content){
		// Types whose content is a list of files. Submit uses this group to collect files for
		// upload, and validation and change checks use it too. It includes 18, which
		// buildConfigItems renders as a voice row.
		return  content.getValue().getType().equals("4")
				|| content.getValue().getType().equals("19")
				|| content.getValue().getType().equals("18");
	}
	/* 是文本格式*/
	private boolean isTextType(final ShenpiCustomItemContent content){
		// Free-text types edited inline. Type 3 is numeric with two decimals, and types 21, 22 and
		// 23 get email, digits-only and mobile checks in validateItem.
		return  content.getValue().getType().equals("1")
				|| content.getValue().getType().equals("2")
				|| content.getValue().getType().equals("3")
				|| content.getValue().getType().equals("21")
				|| content.getValue().getType().equals("23")
				|| content.getValue().getType().equals("22");
	}
	
	/**
	 * Watches every touch while a voice press is active. On release it restores scrolling,
	 * finishes or cancels the recording according to voiceCancelled, and resets the button. On
	 * move it toggles cancel mode when the finger crosses voiceCancelOffset above voiceStartY:
	 * with a start of 420 and an offset of 160px, y 250 gives -170 and enters cancel mode, while y
	 * 300 gives -120 and leaves it. Each branch also checks the current mode, so the hint changes
	 * only on a crossing. The event is always passed on to normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (voicePressed) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				voicePressed = false;
				scrollView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				if (voiceCancelled) {
					voiceInput.cancelRecording();
				}
				else {
					voiceInput.finishRecording();
				}
				voiceHintView.setText("");
				voiceButton.setBackgroundResource(R.drawable.chat_voice_input_bg);
				// Clearing these references ends the press. voicePressed is already false, so
				// later moves are ignored.
				voiceHintView = null;
				voiceButton = null;
			}
			else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (ev.getY() - voiceStartY < -voiceCancelOffset && !voiceCancelled) {
					voiceCancelled = true;
					voiceInput.showReleaseToCancel();
				}
				else if (ev.getY() - voiceStartY > -voiceCancelOffset && voiceCancelled) {
					voiceCancelled = false;
					voiceInput.showSlideToCancel();
				}
				System.out.println("" + ev.getY());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The image reflects topLeadersVisible. It is called after each toggle and once when an
	 * existing customer is loaded.
	 */
	private void updateVisibleIcon(){
		if (topLeadersVisible) {
			visibleImage.setImageResource(R.drawable.android_button_enable);
		}else {
			visibleImage.setImageResource(R.drawable.android_button_disable);
		}
	}
	
	/**
	 * Copies the customer into the fixed fields, then shows owners and followers and builds the
	 * custom rows. A non-empty id whose customer cannot be found closes the screen before any row
	 * is built. For a new customer with no object, only the owner and follower text and the custom
	 * rows are filled.
	 */
	private void fillForm(){
		if (customer==null) {
			customer = ChatDataManager.getInstance().getCustomerItem(customerId);
		}
		
		if (customer==null && !customerId.equals("")) {
			finish();
			return;
		}
		
		if (customer!=null) {
			// The stored birthday is parsed with the day-only dateFormat, so only its yyyy-MM-dd
			// part is expected.
			if (!customer.getBirthday().equals("")) {
				try {
					birthday = new GregorianCalendar();
					birthday.setTime(dateFormat.parse(customer.getBirthday()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			//which type of icon we displaid
			updateVisibleIcon();
			//name
			nameEdit.setText(customer.getName());
			//company name
			final String companyname = customer.getShowCompanyname();
			companyEdit.setText(companyname);
			//positon
			positionEdit.setText(customer.getPosition());
			//describe
			describeEdit.setText(customer.getRemark());
			//set phones
			if (customer.getPhones()!=null && !customer.getPhones().isEmpty()) {
				// Each saved phone or email gets its own editable row, and submit reads them back
				// from the containers in order.
				for (String phone : customer.getPhones()) {
					setLabel(phone);
				}
			}
			//email
			if (customer.getEmails()!=null && !customer.getEmails().isEmpty()) {
				for (String email : customer.getEmails()) {
					addEmailField(email);
				}
			}
			
			if (birthday!=null) {
				birthdayText.setText(dateFormat.format(birthday.getTime()));
			}
			
			// A non-empty avatar URL is shown and kept in the view's tag. The add-avatar button
			// becomes INVISIBLE, so it keeps its space in the layout.
			if (!customer.getAvatar().equals("")) {
				addAvatarBtn.setVisibility(View.INVISIBLE);
				ImageLoader.getInstance().displayImage(customer.getAvatar(), avatarView,
						DefaultBitmaps.getTransparent(), resourceHolder);
				avatarView.setTag(customer.getAvatar());
			}
			//picAttachments
			if (customer.getFiles()!=null) {
				picAttachments.setFileItems(customer.getFiles());
			}
		}
		
		// Names are built from the uid lists, which loadCustomer guarantees are non-null.
		ownerText.setText(CommonUtils.joinUserNamesFromIds(ownerUids));
		watcherText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
		buildConfigItems();
	}
	
	/**
	 * Remembers the follower choice for the next new customer, then posts the customer list. Only
	 * the first customer's followers are recorded, joined by dashes, so a, b and c become "a-b-c";
	 * no followers stores the marker "empty", which makes fillDefaultUids leave followers empty
	 * next time. On success the returned customers are cached and their companies upserted, and
	 * the first one's detail page is opened.
	 */
	private void submitCreate(ArrayList<CustomerItemContent> customers){
		if (customers!=null && customers.size()!=0) {
			CustomerItemContent content = customers.get(0);
			if (content.getFollower_uids() == null || content.getFollower_uids().size()==0) {
				AppSettings.putUserScopedString("CUSTOMER_FOLLOWER_KEY", "empty");
			}else if (content.getFollower_uids() != null && content.getFollower_uids().size()!=0) {
				String uids = content.getFollower_uids().get(0);
				for(int i = 1;i < content.getFollower_uids().size();i++){
					uids += "-"+content.getFollower_uids().get(i);
				}
				//记录上一次客户参与者,方便下次直接使用
				AppSettings.putUserScopedString("CUSTOMER_FOLLOWER_KEY",uids);
			}
		}
		
		CustomerListSaveRequest request= new CustomerListSaveRequest(customers);
		request.setListener(new RequestCallback() {
			@Override
			public void onComplete(BaseContent response) {
				dismissProgress();
				if (CommonUtils.checkResponseSuccess(response, CrmCreateCustomerActivity.this, false)) {
					CustomerListContent customerList = (CustomerListContent)response;
					//更新数据
					ChatDataManager.getInstance().addCustomers(customerList.getData());
					for (CustomerItemContent item : customerList.getData()) {
						// Only customers linked to a company id update the local company list.
						if (!item.getCustomer_com_id().equals("")) {
							ChatDataManager.getInstance().upsertCrmCompany(item.getCustomer_com_id(), item.getCompany_name(), "");
						}
					}
					//友好提示
					CommonUtils.showToast("创建客户成功",10);
					// The result is set and the form finished before the detail page opens, so
					// this form is no longer on the back stack.
					setResult(RESULT_OK);
					finish();
					Router.getInstance().open("customer/detail/"+customerList.getData().get(0).getId());
					UmengEvents.recordEvent(CrmCreateCustomerActivity.this,"CREATE_CUSTOMER_SUCCESS");
				}else {
					// One specific error code is reported as an already existing customer; any
					// other failure, including a null response, gets the other toast.
					if (response != null && response.getErrorcode().equals("")) {
						CommonUtils.showToast("该客户已存在，无法创建",10);
					}else {
						CommonUtils.showToast("",10);
					}
				}
			}

			@Override
			public void onStart() {
				showSubmitProgress();
			}
		});
		request.execute2();
	}
	
	/**
	 * Sends the edited fields as form parameters: plain fields as strings and lists as JSON. The
	 * avatar's file id is sent only when a new avatar was chosen. On success the cached customer
	 * is patched field by field and the cache saved, instead of being reloaded.
	 */
	private void submitUpdate(final CustomerItemContent customer,final ArrayList<ShenpiCustomItemContent> customItems){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(CustomerSaveRequest.birthdayKey, customer.getBirthday()));
		if (avatarFile != null) {
			params.add(new BasicNameValuePair(CustomerSaveRequest.avatarFileIdKey, avatarFile.getFile_id()));
		}
		params.add(new BasicNameValuePair(CustomerSaveRequest.companyNameKey, customer.getCompany_name()));
		params.add(new BasicNameValuePair(CustomerSaveRequest.customerComIdKey, customer.getCustomer_com_id()));
		params.add(new BasicNameValuePair(CustomerSaveRequest.emailsKey, JSON.toJSONString(customer.getEmails())));
		params.add(new BasicNameValuePair(CustomerSaveRequest.nameKey, customer.getName()));
		params.add(new BasicNameValuePair(CustomerSaveRequest.phonesKey, JSON.toJSONString(customer.getPhones())));
		params.add(new BasicNameValuePair(CustomerSaveRequest.positionKey,customer.getPosition()));
		params.add(new BasicNameValuePair(CustomerSaveRequest.remarkKey,customer.getRemark()));
		params.add(new BasicNameValuePair(CustomerSaveRequest.isTopLeadersVisibleKey,customer.getIs_top_leaders_visible()));
		
		//ext_info
		
		ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();
		for(ShenpiCustomItemContent item:customItems){
			// Each item is deep-copied and stripped of display-only fields (option flag, name,
			// hint, show type, options, type_extra). The server gets keys and values, while
			// customItems, still used by the row views, stays intact.
			ShenpiCustomItemContent update_item = (ShenpiCustomItemContent)item.deepCopy();
			update_item.setIs_option(null);
			update_item.setName(null);
			update_item.setHint(null);
			update_item.setShow_type(null);
			if (update_item.getValue()!=null) {
				update_item.getValue().setOptions(null);
				update_item.getValue().setType_extra(null);
			}
			ext_info.add(update_item);
		}
		if (!ext_info.isEmpty()) {
			// Serialized with NonEmptyValueFilter. No ext_info parameter is sent when there are no
			// custom rows.
			params.add(new BasicNameValuePair(CustomerSaveRequest.extInfoKey, JSON.toJSONString(ext_info, new CommonUtils.NonEmptyValueFilter())));
		}
		//owner_uids
		if (customer.getOwner_uids()!=null) {
			String ownerUids = JSON.toJSONString(customer.getOwner_uids());
			params.add(new BasicNameValuePair(CustomerSaveRequest.ownerUidsKey, ownerUids));
		}
		//follower_uids
		if (customer.getFollower_uids()!=null) {
			String followerUids = JSON.toJSONString(customer.getFollower_uids());
			params.add(new BasicNameValuePair(CustomerSaveRequest.followerUidsKey, followerUids));
		}
		// file_ids is sent only when the general attachments changed, so an untouched list is not
		// rewritten.
		if (filesChanged) {
			params.add(new BasicNameValuePair(CustomerSaveRequest.fileIdsKey, JSON.toJSONString(customer.getFile_ids())));
		}
		
		CustomerSaveRequest request = new CustomerSaveRequest(customerId,params);
		request.setListener(new RequestCallback() {
			@Override
			public void onComplete(BaseContent response) {
				dismissProgress();
				if (CommonUtils.checkResponseSuccess(response, CrmCreateCustomerActivity.this,false)) {
					UpdateCustomerResultContent customerList = (UpdateCustomerResultContent)response;
					CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
					if (customerItem != null) {
						customerItem.setBirthday(customer.getBirthday());
						customerItem.setName(customer.getName());
						customerItem.setCompany_name(customer.getCompany_name());
						customerItem.setCustomer_com_id(customer.getCustomer_com_id());
						customerItem.setPosition(customer.getPosition());
						customerItem.setRemark(customer.getRemark());
						customerItem.setEmails(customer.getEmails());
						customerItem.setPhones(customer.getPhones());
						customerItem.setIs_top_leaders_visible(customer.getIs_top_leaders_visible());
						// The cache receives the live item objects, including the display fields
						// that were stripped from the request.
						customerItem.setExt_info(customItems);
						// When a company name was sent and the server returned a company id, that
						// id replaces the local one and the company is upserted into the cache.
						if (!customer.getCompany_name().equals("")  && customerList != null
								&& customerList.getData() != null 
								&& !customerList.getData().getCustomer_com_id().equals("")) {
							customerItem.setCustomer_com_id(customerList.getData().getCustomer_com_id());
							ChatDataManager.getInstance().upsertCrmCompany(
									customerList.getData().getCustomer_com_id(), 
									customer.getCompany_name(),
									customer.getCompany_name());
						}
						if (filesChanged) {
							customerItem.setFiles(customer.getFiles());
						}
						if (avatarFile != null) {
							customerItem.setAvatar(customer.getAvatar());
						}
						ChatDataManager.getInstance().saveCustomerList();
					}
					//友好提示
					CommonUtils.showToast("",10);
					finish();
				}else {
					CommonUtils.showToast("",10);
				}
			}
			@Override
			public void onStart() {
				showSubmitProgress();
			}
		});
		request.execute2();
	}
	
	/**
	 * Validates the form and collects it into a new customer, then submits at once or first
	 * uploads every new file. A name and at least one owner are required, and blank phone and
	 * email rows are skipped. Custom rows are validated in display order; the first failure shows
	 * its toast and stops the submit.
	 */
	private void onCreateClicked(){
		final ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		final String name = nameEdit.getText().toString().trim();
		if (name.equals("")) {
			CommonUtils.showToast("客户姓名不能为空",10);
			return;
		}
		if (ownerUids.isEmpty()) {
			CommonUtils.showToast("客户责任人不能为空",10);
			return;
		}
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		if (phoneContainer.getChildCount()>0) {
			for (int i = 0; i < phoneContainer.getChildCount(); i++) {
				View item = phoneContainer.getChildAt(i);
				EditText editText = (EditText)item.findViewById(R.id.customer_contact_edit);
				String phone = editText.getText().toString().trim();
				if (!phone.equals("")) {
					phones.add(phone);
				}
			}
		}
		if (emailContainer.getChildCount()>0) {
			for (int i = 0; i < emailContainer.getChildCount(); i++) {
				View item = emailContainer.getChildAt(i);
				EditText editText = (EditText)item.findViewById(R.id.customer_contact_edit);
				String email = editText.getText().toString().trim();
				if (!email.equals("")) {
					emails.add(email);
				}
			}
		}
		//company
		final String companyName = companyEdit.getText().toString().trim();
		// The company id comes from a local lookup by exact title. A name with no match is sent
		// with an empty id.
		CrmCompanyItemContent company = ChatDataManager.getInstance().findCrmCompanyByTitle(companyName);
		
		final String customerComId = company != null ? company.getId() : "";
		final String position = positionEdit.getText().toString().trim();
		// A set birthday is sent as its day with a midnight time, for example yyyy-MM-dd 00:00:00.
		final String birthdayText = birthday != null ? dateTimeFormat.format(birthday.getTime()) : "";
		final String describe = describeEdit.getText().toString().trim();
		
		ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
		final CustomerItemContent customer = new CustomerItemContent();
		customer.setIs_top_leaders_visible(topLeadersVisible ? "" : "off");
		customer.setName(name);
		customer.setCompany_name(companyName);
		customer.setCustomer_com_id(customerComId);
		customer.setPosition(position);
		customer.setBirthday(birthdayText);
		customer.setRemark(describe);
		customer.setEmails(emails);
		customer.setPhones(phones);
		customer.setFollower_uids(followerUids);
		customer.setOwner_uids(ownerUids);
		// itemList is filled by the loop below. Because this same list object is set here, the
		// customer sees those items.
		customer.setExt_info(itemList);
		// The source type is copied from the customer passed in the intent when it has one;
		// otherwise "1" is used.
		if (this.customer != null && !this.customer.getSource_type().equals("")) {
			customer.setSource_type(this.customer.getSource_type());
		}else {
			customer.setSource_type("1");
		}

		customers.add(customer);
		
		// Every configRoot child carries its item in its tag, dividers included. Validation and
		// collection follow display order.
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View view = configRoot.getChildAt(i);
			ShenpiCustomItemContent content = (ShenpiCustomItemContent)view.getTag();
			if (!validateItem(content)) return;
			itemList.add(content);
			if (isFileType(content)) {
				if (content.getValue().getFiles()!=null) {
					files.addAll(content.getValue().getFiles());
				}
			}
		}
		
		// With no file anywhere, the customer is sent straight away.
		if (picAttachments.getFileItems().isEmpty()
				&& avatarFile == null
				&& files.isEmpty()) {
			//当前无任何附件
			submitCreate(customers);
			return;
		}
		
		files.addAll(picAttachments.getFileItems());
		if (avatarFile != null) {
			files.add(avatarFile);
		}
		// The upload list mixes item files, general attachments and the avatar. FileUploader hands
		// the uploaded items back to onUploadSuccess.
		FileUploader fileUploader = new FileUploader(files,new FileUploader.UploadListener() {
			@Override
			public void onUploadStart() {
				showSubmitProgress();
			}
			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> files) {
				// The avatar gets its own url and id and is removed before file_ids are collected.
				// Only files that belong to the general attachment list become file_ids; item
				// files stay in their items inside ext_info.
				if (avatarFile != null) {
					customer.setAvatar(avatarFile.getFile_url());
					customer.setAvatar_file_id(avatarFile.getFile_id());
					files.remove(avatarFile);
				}
				//添加到file_ids里
				if (!files.isEmpty()) {
					ArrayList<String> file_ids = new ArrayList<String>();
					for (FileItemContent file : files) {
						if (picAttachments.getFileItems().contains(file)) {
							file_ids.add(file.getFile_id());
						}
					}
					customer.setFile_ids(file_ids);
				}
				submitCreate(customers);
			}
			@Override
			public void onUploadFailed() {
				dismissProgress();
				CommonUtils.showToast("",10);
			}
		});
		fileUploader.start();
	}
	
	/**
	 * Same collection and validation as onCreateClicked, without the owner check, but it builds an
	 * update. The existing avatar URL and the current general attachments are carried over, and
	 * the company id is resolved against the old company name.
	 */
	private void onUpdateClicked(){
		final String name = nameEdit.getText().toString().trim();
		final ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		
		if (name.equals("")) {
			CommonUtils.showToast("客户姓名不能为空",10);
			return;
		}
		
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		if (phoneContainer.getChildCount()>0) {
			for (int i = 0; i < phoneContainer.getChildCount(); i++) {
				View item = phoneContainer.getChildAt(i);
				EditText editText = (EditText)item.findViewById(R.id.customer_contact_edit);
				String phone = editText.getText().toString().trim();
				if (!phone.equals("")) {
					phones.add(phone);
				}
			}
		}
		if (emailContainer.getChildCount()>0) {
			for (int i = 0; i < emailContainer.getChildCount(); i++) {
				View item = emailContainer.getChildAt(i);
				EditText editText = (EditText)item.findViewById(R.id.customer_contact_edit);
				String email = editText.getText().toString().trim();
				if (!email.equals("")) {
					emails.add(email);
				}
			}
		}
		
		//company
		String customerComId = "";
		String companyName = companyEdit.getText().toString().trim();
		String oldCompanyName =  customer.getShowCompanyname();
		// An unchanged name keeps the old company id, a new non-empty name is looked up locally,
		// and a name cleared to empty sends an empty id.
		if (!companyName.equals(oldCompanyName)) {
			if (!companyName.equals("")) {
				CrmCompanyItemContent  content = ChatDataManager.getInstance().findCrmCompanyByTitle(companyName);
				customerComId = content != null ? content.getId() : "";
			}
		}else {
			customerComId = customer.getCustomer_com_id();
		}
		
		final String position = positionEdit.getText().toString().trim();
		final String birthdayText = birthday != null ? dateTimeFormat.format(birthday.getTime()) : "";
		final String describe = describeEdit.getText().toString().trim();
		
		final CustomerItemContent customer = new CustomerItemContent();
		customer.setIs_top_leaders_visible(topLeadersVisible ? "" : "off");
		customer.setName(name);
		customer.setCompany_name(companyName);
		customer.setCustomer_com_id(customerComId);
		customer.setPosition(position);
		customer.setBirthday(birthdayText);
		customer.setRemark(describe);
		customer.setEmails(emails);
		customer.setPhones(phones);
		customer.setFollower_uids(followerUids);
		customer.setOwner_uids(ownerUids);
		customer.setAvatar(this.customer.getAvatar());
		customer.setFiles(picAttachments.getFileItems());
		
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View view = configRoot.getChildAt(i);
			ShenpiCustomItemContent content = (ShenpiCustomItemContent)view.getTag();
			if (!validateItem(content)) return;
			itemList.add(content);
			if (isFileType(content)) {
				if (content.getValue().getFiles()!=null) {
					files.addAll(content.getValue().getFiles());
				}
			}
		}
		
		
		// Nothing to upload: the general attachments are unchanged, there is no new avatar and
		// there are no item files.
		if (!filesChanged && avatarFile == null && files.isEmpty()){
			//当前无任何附件改变直接更新
			submitUpdate(customer,itemList);
			return;
		}
		
		// The general attachments join the upload only when they changed.
		if (filesChanged) {
			files.addAll(customer.getFiles());
		}
		if (avatarFile != null) {
			files.add(avatarFile);
		}
		
		FileUploader fileUploader = new FileUploader(files,new FileUploader.UploadListener() {
			@Override
			public void onUploadStart() {
				showSubmitProgress();
			}
			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> files) {
				// Unlike creation, only the avatar URL is set here; submitUpdate sends the
				// avatar's file id itself from avatarFile.
				if (avatarFile != null) {
					customer.setAvatar(avatarFile.getFile_url());
					files.remove(avatarFile);
				}
				if (!files.isEmpty()) {
					ArrayList<String> file_ids = new ArrayList<String>();
					for (FileItemContent file : files) {
						if (customer.getFiles()!=null && customer.getFiles().contains(file)) {
							file_ids.add(file.getFile_id());
						}
					}
					customer.setFile_ids(file_ids);
				}
				submitUpdate(customer,itemList);
			}
			@Override
			public void onUploadFailed() {
				dismissProgress();
				CommonUtils.showToast("",10);
			}
		});
		fileUploader.start();
	}
	
	/**
	 * Starts the picker at the current birthday, or today when none is set. On confirm it stores
	 * the chosen day at midnight and shows it as yyyy-MM-dd. The keyboard is hidden first so it
	 * does not cover the picker.
	 */
	private void showBirthdayPicker() {
		CommonUtils.hideKeyboard(this, nameEdit);
		int year, month, day;
		if (birthday==null) {
			GregorianCalendar mCalendar = new GregorianCalendar();
			year = mCalendar.get(Calendar.YEAR);
			month = mCalendar.get(Calendar.MONTH) + 1;// 得到月，因为从0开始的，所以要加1
			day = mCalendar.get(Calendar.DAY_OF_MONTH); // 得到天
		}else {
			year = birthday.get(Calendar.YEAR);
			month = birthday.get(Calendar.MONTH)+1;
			day = birthday.get(Calendar.DAY_OF_MONTH);
		}
		
		final DateTimePicker picker = new DateTimePicker(this);
		picker.initDate(year, month-1, day);
		final AlertDialog dialog=DialogUtils2.createTitledDialog(CrmCreateCustomerActivity.this, "")
				 .setView(picker.getView())
		         .setPositiveButton("", new DialogInterface.OnClickListener() {
		             @Override
					public void onClick(DialogInterface dialog, int which) {
		            	 int rmonth = picker.getMonth();
		     			 int rday = picker.getDay();
		     			 int ryear = picker.getYear();
		     			 // The picker's month is shifted back to zero-based for GregorianCalendar,
		     			 // and hour and minute are fixed at 0.
		     			 birthday = new GregorianCalendar(ryear,rmonth-1,rday,0,0);
		     			 birthdayText.setText(dateFormat.format(birthday.getTime()));
		             }
		         }).setNegativeButton("", new DialogInterface.OnClickListener() {
		             @Override
					public void onClick(DialogInterface dialog, int which) {
		             }})
		         .show();
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int day,
					int hour, int minute) {
				dialog.setTitle(picker.getDateText());
			}
		});
		dialog.setTitle(picker.getDateText());
	}
	
	/**
	 * Adds one phone-input row to phoneContainer. An empty text means the add button was pressed,
	 * so the field takes focus and the keyboard opens; a non-empty text pre-fills a saved phone.
	 * Each row's delete button removes only that row.
	 */
	private void setLabel(String text) {
		View addressLayout = getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact, null);
		EditText editText = (EditText)addressLayout.findViewById(R.id.customer_contact_edit);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView title = (TextView)addressLayout.findViewById(R.id.customer_contact_title);
		title.setText("");
		
		if (!text.equals("")) {
			editText.setText(text);
		}else {
			editText.requestFocus();
			CommonUtils.showKeyboardDelayed(this, editText);
		}
		
		Button deleteBtn = (Button)addressLayout.findViewById(R.id.customer_contact_delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneContainer.removeView(addressLayout);
			}
		});
		phoneContainer.addView(addressLayout);
	}
	
	/**
	 * Adds a multiple-choice row: the title, a placeholder line with the hint, and a click that
	 * records the item as currentItem and opens the application chooser on its value. The row is
	 * added to configRoot and tagged before refreshMultipleOptions runs, because that method finds
	 * the row by its tag and replaces the placeholder with the stored selections.
	 */
	private void addMultipleItem(final ShenpiCustomItemContent item){
		View convertView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		configRoot.addView(convertView);
		final ImageView divider = (ImageView)convertView.findViewById(R.id.divider);
		final ImageView optionImg = (ImageView)convertView.findViewById(R.id.setting_option_img);
		final TextView settingTitle = (TextView)convertView.findViewById(R.id.setting_title);
		settingTitle.setTextColor(0XFFAAAAAA);
		settingTitle.setText(item.getName());
		final LinearLayout multipleItemroot = (LinearLayout)convertView.findViewById(R.id.setting_mutiple_root);
		RelativeLayout root = (RelativeLayout)convertView.findViewById(R.id.setting_root);
		root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentItem = item;
		    	ActivityNavigator.startApplicationChoose(CrmCreateCustomerActivity.this,
						currentItem.getValue(),currentItem.getName());
			}
		});
		
		//具体选项
		addOptionView(getHint(item), true,false, multipleItemroot, true);
		convertView.setTag(item);
		boolean bTaskOptionItem = true;
		if (item.getIs_option().equals("1")) bTaskOptionItem = false;
		if (bTaskOptionItem) {
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		refreshMultipleOptions(item,true);
	}
	
	
	/**
	 * Email counterpart of setLabel: the same row layout with an email input type, added to
	 * emailContainer.
	 */
	private void addEmailField(String text) {
		View addressLayout = getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact, null);
		EditText editText = (EditText)addressLayout.findViewById(R.id.customer_contact_edit);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		TextView title = (TextView)addressLayout.findViewById(R.id.customer_contact_title);
		title.setText("email");
		if (!text.equals("")) {
			editText.setText(text);
		}else {
			editText.requestFocus();
			CommonUtils.showKeyboardDelayed(this, editText);
		}
		
		Button deleteBtn = (Button)addressLayout.findViewById(R.id.customer_contact_delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailContainer.removeView(addressLayout);
			}
		});
		emailContainer.addView(addressLayout);
	}
	
	/**
	 * Builds a single-value row around ApplicationCustomerSettingItemView and wires it by type
	 * group. Picker types open a selection screen; text types edit inline and write each change
	 * into value and value_name; date types open a date or date-time picker; multi-pick types open
	 * user or organization selection. The last step shows the stored value_name.
	 */
	private void addNormalItem(final ShenpiCustomItemContent content){
		View convertView = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView view=(ApplicationCustomerSettingItemView)convertView.findViewById(R.id.application_item);
		view.setTitleColor(0XFFAAAAAA);
		ImageView divider=(ImageView)convertView.findViewById(R.id.divider);
		ImageView arrowImg=(ImageView)convertView.findViewById(R.id.application_arrow);
		RelativeLayout root=(RelativeLayout)convertView.findViewById(R.id.setting_root);
		
		configRoot.addView(convertView);
		
		// A long press calls the item view's submit.
		root.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				view.submit();
				return true;
			}
		});
		
		boolean bOption = false;
		if (content.getIs_option().equals("1")) bOption = true;
		
		if (isPickerType(content)){
			arrowImg.setVisibility(View.VISIBLE);
			view.setData(0, content.getName(), getHint(content), bOption ? "" : "");
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentItem = content;
					// Each picker type opens its own selection screen. The result comes back
					// through onActivityResult, which writes into currentItem.
					if (content.getValue().getType().equals("12")) {
						//群名片
						ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
						// Type 12 preselects the currently stored user, if that id still resolves
						// to a user.
						if (!content.getValue().getValue().equals("")) {
							GroupUser user = ChatDataManager.getInstance().getGroupUser(content.getValue().getValue());
							if (user!=null) {
								selected.add(user);
							}
						}
						ActivityNavigator.startSelectGroupUser(CrmCreateCustomerActivity.this, 20, "", selected);
					}else if (content.getValue().getType().equals("15")) {
						ActivityNavigator.startChooseOrganization(
								CrmCreateCustomerActivity.this, 
								21, 
								currentItem.getValue().getValue(), 
								null);
					}else if (content.getValue().getType().equals("9")) {
						//外部联系人单选
						ActivityNavigator.startCrmUserCustomerList(CrmCreateCustomerActivity.this, GroupsBaseActivity.currentUser.getId(), 1);
					}else if (content.getValue().getType().equals("20")) {//excel
						// A type_extra of "0" allows searching; any other value turns searching
						// off.
						boolean canSearch = content.getValue().getType_extra().equals("0") ? true : false;
						ActivityNavigator.startSearchMapForExcel(CrmCreateCustomerActivity.this, canSearch);
					}else {
						ActivityNavigator.startApplicationChoose(CrmCreateCustomerActivity.this,
							currentItem.getValue(),"");
					}
				}
			});
		}else if (isTextType(content)) {
			root.setBackgroundResource(R.drawable.transparent);
			arrowImg.setVisibility(View.GONE);
			view.setData(1, content.getName(), getHint(content), bOption ? "" : "");
			// Type 3 is limited to one line with two decimal places.
			if (content.getValue().getType().equals("3")) {
				//数值
				view.setTextLines(1);
				view.setNumberDecima(2);
			}
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					view.showKeyboard();
				}
			});
			view.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {
				@Override
				public void onValueChanged(String text) {
					// value and value_name both hold the typed text, because validation reads
					// value while refreshItemValue shows value_name.
					content.getValue().setValue(text);
					content.getValue().setValue_name(text);
				}
			});
		}else if (isDateType(content)) {
			arrowImg.setVisibility(View.GONE);
			view.setData(0, content.getName(), getHint(content), bOption ? "" : "");
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (content.getValue().getType().equals("5")) {
						showDatePicker(content,view);
					}else if (content.getValue().getType().equals("6")) {
						showDateTimePicker(content,view);
					}
				}
			});
		}else if(isMultiPickType(content)){
			//多选
			arrowImg.setVisibility(View.VISIBLE);
			view.setData(0, content.getName(), getHint(content), bOption ? "" : "");
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentItem = content;
					// Preselects the stored ids that still resolve; unknown ids are left out of
					// the preselection.
					if (content.getValue().getType().equals("24")) {
						ArrayList<GroupUser> list = new ArrayList<GroupUser>();
						if (content.getValue().getValues()!=null && !content.getValue().getValues().isEmpty()) {
							for(String uid:content.getValue().getValues()) {
								GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
								if (user!=null) {
									list.add(user);
								}
							}
						}
						ActivityNavigator.startSelectGroupUser(CrmCreateCustomerActivity.this, 30, "", list);
					}else if (content.getValue().getType().equals("25")) {
						ArrayList<Parcelable> list = new ArrayList<Parcelable>();
						if (content.getValue().getValues()!=null && !content.getValue().getValues().isEmpty()) {
							for(String gid:content.getValue().getValues()) {
								GroupInfo group = ChatDataManager.getInstance().findGroupInfo(gid);
								if (group!=null) {
									list.add(group);
								}
							}
						}
						ActivityNavigator.startChooseOrganization(CrmCreateCustomerActivity.this, 31, list);
					}
				}
			});
		}
		
		convertView.setTag(content);
		refreshItemValue(content);
	}
	
	/**
	 * Returns the item's hint unchanged. Rows with no value use it as placeholder text.
	 */
	private String getHint(ShenpiCustomItemContent item){
		return item.getHint();
	}
	
	/**
	 * Dispatches results by request code and result code. Each branch writes into the general
	 * attachments, the avatar, the fixed fields, or the currentItem and currentUploader set when
	 * the screen was launched, so branches that use currentItem depend on the launching row having
	 * set it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Camera result from takePhoto for attachments: the photo at photoPath becomes an upload
		// copy, and is added only if that copy was created.
		if (requestCode == 8
				&& resultCode == RESULT_OK) {
			String file = CommonUtils.createTempUploadImage(photoPath);
			if (file != null && !file.equals("")) {
				ArrayList<String> files = new ArrayList<String>();
				files.add(file);
				addImageFiles(files);
			}
		} else if (requestCode == 11
				&& resultCode == RESULT_OK) {
			// A list of photo paths under key_photos goes to currentUploader.
			List<String> selectedPhotos = (List<String>) data.getExtras().getSerializable("key_photos");
			addImageFiles(selectedPhotos);
		}
		else if (requestCode == 31 && resultCode == RESULT_OK) {
			// A chosen file is added as an image when its path is an image, and otherwise as a
			// generic file with its name.
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals("")) {
				if (CommonUtils.isImageFile(filePath)) {
					ArrayList<String> pics = new ArrayList<String>();
					pics.add(filePath);
					addImageFiles(pics);
				}
				else {
					addFile(filePath, fileName);
				}
			}
		}else if (requestCode == 59 && resultCode == RESULT_OK) {
			// Avatar camera result: the image is decoded at a reduced size, rotated to its EXIF
			// orientation and saved back when the angle is non-zero, registered with the media
			// scanner, then sent to cropping with request 12.
			String avatarPath = CommonUtils.createTempUploadImage(photoPath);
			Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(avatarPath);
			
			int angle = CommonUtils.getExifRotation(avatarPath);
			if (angle != 0) {
				bitmap = CommonUtils.rotateBitmap(angle, bitmap);
				CommonUtils.saveBitmapAsJpeg(avatarPath, bitmap);
			}
			CommonUtils.scanMediaFile(this, avatarPath);
			ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(avatarPath)), 12);
		}
		else if (requestCode == 60 && resultCode == RESULT_OK) {
			List<String> selectedPhotos = (List<String>) data.getExtras().getSerializable("key_photos");
			// Avatar gallery result: only the first selected photo is cropped.
			ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(selectedPhotos.get(0))), 12);
		}
		else if (requestCode == 12 && resultCode == RESULT_OK) {
			if (data != null) {
				// The crop result is read from the fixed cache file tmpUpload.jpg, not from the
				// intent data.
				String avatarPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
				ImageCache.loadBitmap(avatarPath);
				showAvatar(avatarPath);
			}
		}
		else if (requestCode == 67 && resultCode == RESULT_OK) {
			if (data!=null) {
				String name = data.getStringExtra("INTENT_CRM_COMPANY_NAME_KEY");
				companyEdit.setText(name);
				// The company chosen in the search screen replaces the typed name, with the cursor
				// moved to its end.
				companyEdit.setSelection(name.length());
			}
		}
		else if (requestCode == 36 && resultCode == 54) {
			ArrayList<String> users =  data.getStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY");
			if (users != null) {
				// The lists are cleared and refilled in place, so every holder of these list
				// objects sees the new selection.
				ownerUids.clear();
				ownerUids.addAll(users);
				ownerText.setText(CommonUtils.joinUserNamesFromIds(ownerUids));
			}
		}
		else if (requestCode == 36 && resultCode == 55) {
			ArrayList<String> users = data.getStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY");
			if (users != null) {
				followerUids.clear();
				followerUids.addAll(users);
				watcherText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
			}
		}else if (requestCode == 79 && resultCode == RESULT_OK) {
			ShenpiCustomValueContent result = (ShenpiCustomValueContent)data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if (result != null) {
				// The chooser returns a whole value object, which replaces currentItem's value.
				// Picker rows refresh their text, and multiple-choice rows rebuild their option
				// labels.
				currentItem.setValue(result);
				if (isPickerType(currentItem)) {
					refreshItemValue(currentItem);
				}else if (isMultipleSelectType(currentItem)){
					//update option values
					refreshMultipleOptions(currentItem,true);
				}
			}
		}
		else if (requestCode == 36 && resultCode == 3) {
			ArrayList<GroupUser> users = (ArrayList<GroupUser>)data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if (users!=null && !users.isEmpty()) {
				// Type 12 keeps one user, taken from the first result and re-resolved from the
				// cache. Type 24 stores every user id plus a joined name. An empty result clears
				// the selection.
				if (currentItem.getValue().getType().equals("12")) {
					//单选
					GroupUser user = ChatDataManager.getInstance().getGroupUser(users.get(0).getUser_id());
					if (user!=null) {
						currentItem.getValue().setValue(user.getUser_id());
						currentItem.getValue().setValue_name(user.getNickname());
					}
				}else if (currentItem.getValue().getType().equals("24")) {
					//多选用户
					ArrayList<String> uids = new ArrayList<String>();
					for(GroupUser user : users) {
						uids.add(user.getUser_id());
					}
					currentItem.getValue().setValues(uids);
					String valueName = CommonUtils.joinUserNames(users);
					currentItem.getValue().setValue_name(valueName);
				}
				refreshItemValue(currentItem);
			}else{
				if (currentItem.getValue().getType().equals("12")) {
					//reset
					currentItem.getValue().setValue("");
				}else {
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				currentItem.getValue().setValue_name("");
				refreshItemValue(currentItem);
			}
		}
		else if(requestCode == 36 && resultCode == RESULT_OK){
			//选择群组
			ArrayList<GroupInfo> groupList = (ArrayList<GroupInfo>)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if (groupList!=null && !groupList.isEmpty()) {
				// Type 15 keeps the first group; type 25 stores all group ids plus joined group
				// names.
				if (currentItem.getValue().getType().equals("15")) {
					//群名
					currentItem.getValue().setValue(groupList.get(0).getGroup_id());
					currentItem.getValue().setValue_name(groupList.get(0).getGroup_name());
				}else if(currentItem.getValue().getType().equals("25")) {//多选群组
					ArrayList<String> gids = new ArrayList<String>();
					for(GroupInfo group : groupList) {
						gids.add(group.getGroup_id());
					}
					currentItem.getValue().setValues(gids);
					String valueName = CommonUtils.joinGroupNames(groupList);
					currentItem.getValue().setValue_name(valueName);
				}
				refreshItemValue(currentItem);
			}else{
				if (currentItem.getValue().getType().equals("15")) {
					//reset
					currentItem.getValue().setValue("");
				}else if(currentItem.getValue().getType().equals("25")) {
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				currentItem.getValue().setValue_name("");
				refreshItemValue(currentItem);
			}
		}else if (requestCode == 61 && resultCode == RESULT_OK) {
			// 获取选择客户结果
			String id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			// An id that no longer resolves clears the item instead of keeping an outdated choice.
			CustomerItemContent content = ChatDataManager.getInstance().getCustomerItem(id);
			//单选外部联系人
			if (content != null) {
				currentItem.getValue().setValue_name(content.getName());
				currentItem.getValue().setValue(content.getId());
			}else {
				currentItem.getValue().setValue("");
				currentItem.getValue().setValue_name("");
			}
			refreshItemValue(currentItem);
		}else if (requestCode == 53 && resultCode == RESULT_OK){
			//获取位置信息
			// 获取选择结果
			String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String lng = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String title = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
			
			// A location result stores the place name as both value and value_name, and the
			// coordinates in values as longitude then latitude.
			currentItem.getValue().setValue_name(title);
			currentItem.getValue().setValue(title);
			currentItem.getValue().setValues(new ArrayList<String>());
			currentItem.getValue().getValues().add(lng);
			currentItem.getValue().getValues().add(lat);
			//具体内容
			refreshItemValue(currentItem);
		}
	}
	
	/**
	 * Shows the cropped avatar and records it in avatarFile as an image with an empty id and URL,
	 * marking it as not yet uploaded. If the avatar is replaced, the same avatarFile object is
	 * reused.
	 */
	private void showAvatar(String avatarPath) {
		ImageLoader.getInstance().displayImageNetwork(avatarPath, avatarView,
				DefaultBitmaps.getTransparent(), resourceHolder);
		avatarView.setTag(avatarPath);
		addAvatarBtn.setVisibility(View.INVISIBLE);
		if (avatarFile==null) {
			avatarFile = new FileItemContent();
		}
		avatarFile.setFile_path(avatarPath);
		avatarFile.setFile_id("");
		avatarFile.setFile_url("");
		avatarFile.setType("1");
	}
	
	/**
	 * Turns each path into an image FileItemContent and adds it to currentUploader, which
	 * suspendConnection or showItemAttachDialog must have set already. For an item's own
	 * controller the file also joins that item's files and the row's text is updated; for the
	 * general list, filesChanged is set instead.
	 */
	private void addImageFiles(List<String> files) {
		for (String file : files) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(file);
			item.setType("1");
			currentUploader.add(item);
			if (currentUploader != picAttachments) {
				if (currentItem.getValue().getFiles()==null) {
					currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
				}
				currentItem.getValue().getFiles().add(item);
			}
		}
		
		if (currentUploader != picAttachments) {
			for (int i = 0; i < configRoot.getChildCount(); i++) {
				View view = configRoot.getChildAt(i);
				// Rows are matched by identity with the item object stored in their tag.
				if (view.getTag() == currentItem) {
					TextView textView = (TextView)view.findViewById(R.id.setting_text);
					textView.setText("");
					break;
				}
			}
		}
		else {
			filesChanged = true;
		}
	}

	/**
	 * Single-file counterpart of addImageFiles for a non-image file, which keeps its display name.
	 */
	private void addFile(String file, String fileName) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(file);
		item.setType("3");
		item.setFile_name(fileName);
		currentUploader.add(item);
		if (currentUploader != picAttachments) {
			if (currentItem.getValue().getFiles()==null) {
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			currentItem.getValue().getFiles().add(item);
			
			for (int i = 0; i < configRoot.getChildCount(); i++) {
				View view = configRoot.getChildAt(i);
				if (view.getTag() == currentItem) {
					TextView textView = (TextView)view.findViewById(R.id.setting_text);
					textView.setText("");
					break;
				}
			}
		}
		else {
			filesChanged = true;
		}
	}
	
	/**
	 * Opens the photo and file source dialog. For the avatar it leaves currentUploader unchanged
	 * and offers one option fewer; otherwise it points currentUploader at the general attachments
	 * so results land there.
	 */
	public void suspendConnection(final boolean avatar) {
		fileDialogMode = false;
		if (!avatar) {
			currentUploader = picAttachments;
		}
		
		CommonUtils.hideKeyboard(this, nameEdit);
		ArrayList<String> options = new ArrayList<String>();
		options.add("");
		options.add("");
		if (!avatar) {
			options.add("");
		}
		options.add("");
		final CharSequence[] items = options.toArray(new CharSequence[options.size()]);
		
		DialogUtils2.createTitledDialog(this, "")
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence itemText = items[item];
				if (itemText.equals("")) {
					takePhoto(avatar);
				}
				else if (itemText.equals("")) {
					pickPhoto(avatar);
				}
				else if (itemText.equals("")) {
					ActivityNavigator.startFileChooser(CrmCreateCustomerActivity.this);
				}
			}
		}).setTitle("").create().show();
	}
	
	/**
	 * Source dialog for a file row. It records the row's controller and item as the targets for
	 * the result, and adds the extra option only for type 4.
	 */
	public void showItemAttachDialog(AttachmentListController uploader,ShenpiCustomItemContent content) {
		currentUploader = uploader;
		currentItem = content;
		
		fileDialogMode = true;
		ArrayList<String> options = new ArrayList<String>();
		options.add("");
		options.add("");
		if (content.getValue().getType().equals("4")) {
			options.add("");
		}
		options.add("");
		final CharSequence[] items = options.toArray(new CharSequence[options.size()]);
		
		DialogUtils2.createTitledDialog(this, "")
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence itemText = items[item];
				if (itemText.equals("")) {
					takePhoto(false);
				}
				else if (itemText.equals("")) {
					pickPhoto(false);
				}
				else if (itemText.equals("")) {
					ActivityNavigator.startFileChooser(CrmCreateCustomerActivity.this);
				}
			}
		}).setTitle("").create().show();
	}

	/**
	 * Path the camera writes to. It is kept in a field because the result branches for requests 8
	 * and 59 read it after the camera returns.
	 */
	private String photoPath = "";
	/**
	 * Builds a timestamped file name under IMAGE_DIR and starts the camera with request 59 for the
	 * avatar or 8 for attachments.
	 */
	public void takePhoto(boolean avatar) {
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		if (avatar) {
			startActivityForResult(intent, 59);
		}
		else {
			startActivityForResult(intent, 8);
		}
	}
	
	/**
	 * For the avatar, the selector is called with true and request 60, whose result goes on to
	 * cropping; other picks use the selector's default request.
	 */
	public void pickPhoto(boolean avatar) {
		if (avatar) {
			ActivityNavigator.startPhotoSelector(this, true, 60);
		}
		else {
			ActivityNavigator.startPhotoSelector(this, false);
		}
	}
	
	/**
	 * Adds an uploaded recording as an audio file (type 2) with its length to the controller and
	 * item captured when the press began, then updates that row's text. Unlike addImageFiles it
	 * always writes to currentItem, because voice exists only on item rows.
	 */
	private void addVoiceFile(String file, String duration) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(file);
		item.setType("2");// audio
		item.setLength(duration);
		currentUploader.add(item);
		if (currentItem.getValue().getFiles()==null) {
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		currentItem.getValue().getFiles().add(item);
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View view = configRoot.getChildAt(i);
			if (view.getTag() == currentItem) {
				TextView textView = (TextView)view.findViewById(R.id.setting_text);
				textView.setText("");
				break;
			}
		}
		
	}
	
	//list array item
	private void addOptionView(String text,boolean bTitle,boolean isOption,LinearLayout multipleItemroot,boolean enabled){
		// Appends one label to a multiple-choice row. Title lines are grey with no icon; value
		// lines are dark and show the icon only when isOption is true. enabled false overrides the
		// color with hintTextColor.
		View convertView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView countSelectImg = (ImageView)convertView.findViewById(R.id.mutiple_icon);
		TextView countText = (TextView)convertView.findViewById(R.id.mutiple_text);
		countText.setText(text);
		multipleItemroot.addView(convertView);
		if (bTitle) {
			countText.setTextColor(0XFFAAAAAA);
			countSelectImg.setVisibility(View.GONE);
		}else {
			countText.setTextColor(0XFF333333);
			if (isOption) {
				countSelectImg.setVisibility(View.VISIBLE);
			}else {
				countSelectImg.setVisibility(View.GONE);
			}
		}
		
		if (!enabled) {
			countText.setTextColor(hintTextColor);
		}
	}
	
	private void addReadOnlyOptionView(String text,boolean bTitle,LinearLayout multipleItemroot,boolean enabled){
		// Like addOptionView but never shows the icon. It is used for type 7, which displays only
		// one value.
		View convertView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView countSelectImg = (ImageView)convertView.findViewById(R.id.mutiple_icon);
		TextView countText = (TextView)convertView.findViewById(R.id.mutiple_text);
		countText.setText(text);
		multipleItemroot.addView(convertView);
		
		countSelectImg.setVisibility(View.GONE);
		if (!enabled) {
			countText.setTextColor(hintTextColor);
		}else {
			countText.setTextColor(0XFF333333);
		}
	}
	
	/**
	 * Shows the item's value_name in its row. It looks up application_item, so it expects a row
	 * built by addNormalItem; an item with no matching row changes nothing.
	 */
	private void refreshItemValue(final ShenpiCustomItemContent content){
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View convertView = configRoot.getChildAt(i);
			if (convertView.getTag() == content) {
				ApplicationCustomerSettingItemView view=(ApplicationCustomerSettingItemView)convertView.findViewById(R.id.application_item);
				view.setTextContent(content.getValue().getValue_name());
				view.refreshView();
				break;
			}
		}
	}
	
	private void refreshMultipleOptions(final ShenpiCustomItemContent content, boolean isOption){
		// Rebuilds the option labels of the row tagged with this item. Type 7 shows only the first
		// value; other types show every value, with the icon only for type 8; with no values a
		// single hint line is shown. isOption is passed on as enabled, so false greys the labels.
		final boolean bOption = content.getValue().getType().equals("8");
		for (int i = 0; i < configRoot.getChildCount(); i++) {
			View convertView = configRoot.getChildAt(i);
			if (convertView.getTag() == content) {
				//具体选项
				LinearLayout multipleItemroot = (LinearLayout)convertView.findViewById(R.id.setting_mutiple_root);
				multipleItemroot.removeAllViews();
				
				if (content.getValue().getValues()!=null 
						&& !content.getValue().getValues().isEmpty()) {
					if (content.getValue().getType().equals("7")) {
						addReadOnlyOptionView(content.getValue().getValues().get(0), false,multipleItemroot, isOption);
					}else{
						for (String _content : content.getValue().getValues()) {
							addOptionView(_content, false,bOption,multipleItemroot,isOption);
						}
					}
				}else {
					addOptionView(getHint(content), true,bOption,multipleItemroot,isOption);
				}
				break;
			}
		}
	}
	
	/**
	 * Compares an edited item with its loaded snapshot by key and returns false when no snapshot
	 * has that key. Single values compare value strings. Lists of equal size count as unchanged
	 * when every new value is among the old ones, so [a,b] against [b,a] is unchanged while [a,b]
	 * against [a,c] is changed. Files count as changed when any file lacks an id, has an id
	 * missing from the snapshot, or the counts differ.
	 */
	public boolean isItemChanged(ShenpiCustomItemContent content){
		for(ShenpiCustomItemContent oldItem : originalItems){
			if (oldItem.getKey().equals(content.getKey())) {
				if (isTextType(content) || isPickerType(content) || isDateType(content)) {
					if (!content.getValue().getValue()
						.equals(oldItem.getValue().getValue())) {
						return true;
					}
				}else if(isMultipleSelectType(content) || isMultiPickType(content)){//单选 或者多选类型
					ArrayList<String> newValues = new ArrayList<String>();
					ArrayList<String> oldValues = new ArrayList<String>();
					if (content.getValue().getValues()!=null) {
						newValues = content.getValue().getValues();
					}
					if (oldItem.getValue().getValues()!=null) {
						oldValues = oldItem.getValue().getValues();
					}
					if (newValues.size() == oldValues.size()) {
						//with the same size
						boolean bFound = false;
						for(String value : newValues){
							if (!oldValues.contains(value)) {
								bFound = true;
								break;
							}
						}
						if (!bFound) {
							return false;
						}
					}
					return true;
				}else if (isFileType(content)) {
					//文件类型图片拍照.图片选择
					ArrayList<FileItemContent> newFiles = new ArrayList<FileItemContent>();
					ArrayList<FileItemContent> oldFiles = new ArrayList<FileItemContent>();
					if (content.getValue().getFiles()!=null) {
						newFiles = content.getValue().getFiles();
					}
					if (oldItem.getValue().getFiles()!=null) {
						oldFiles = oldItem.getValue().getFiles();
					}
					
					// 尚未上传的文件
					for (FileItemContent newFile : newFiles) {
						if (newFile.getFile_id().equals("")) {
							return true;
						}
					}
					
					for (FileItemContent newFile : newFiles) {
						boolean bFound = false;
						for (FileItemContent oldFile : oldFiles) {
							if (newFile.getFile_id().equals(oldFile.getFile_id())) {
								bFound = true;
								break;
							}
						}
						if (!bFound) {
							return true;
						}
					}
					
					if (newFiles.size()!=oldFiles.size()) {
						return true;
					}
				}
				break;
			}
		}
		return false;
	}
	/**
	 * Checks one item before submit and shows a toast naming the item on failure. Types 23, 22 and
	 * 21 must pass the mobile, digits-only and email checks when required, and may be empty or
	 * valid when optional. Other required items need a value, values or files depending on their
	 * group. Dividers (17) and optional items pass.
	 */
	private boolean validateItem(ShenpiCustomItemContent content){
		if (content.getValue().getType().equals("19")) {
			// type_extra is read as the minimum file count, with 0 as the fallback. With a minimum
			// of 3, two files fail; no files at all fail only when the item is required.
			int count = CommonUtils.parseIntOrDefault(content.getValue().getType_extra(), 0);
			int files = content.getValue().getFiles() == null ? 0:content.getValue().getFiles().size();
			if (files > 0 && files < count) {
				CommonUtils.showToast("\""+content.getName()+"\"数量不能少于"+count+"",10);
				return false;
			}else if (!content.getIs_option().equals("1")) {
				if (files == 0) {
					CommonUtils.showToast(""+content.getName()+"\"",10);
					return false;
				}
			}
		}else if (content.getValue().getType().equals("23")) {
			//手机号码
			if (!content.getIs_option().equals("1")) {
				if (!StringValidator.matchesPattern(content.getValue().getValue())) {
					CommonUtils.showToast("\""+content.getName()+"\"不是个有效的手机号码",10);
					return false;
				}
			}else {
				if (content.getValue().getValue().equals("") || StringValidator.matchesPattern(content.getValue().getValue())) {
					return true;
				}
				CommonUtils.showToast("\""+content.getName()+"\"不是个有效的手机号码",10);
				return false;
			}
		}else if (content.getValue().getType().equals("22")) {
			//电话号码
			if (!content.getIs_option().equals("1")) {
				if (!StringValidator.isDigitsOnly(content.getValue().getValue())) {
					CommonUtils.showToast("\""+content.getName()+"\"不是个有效的电话号码",10);
					return false;
				}
			}else {
				if (content.getValue().getValue().equals("") || StringValidator.isDigitsOnly(content.getValue().getValue())) {
					return true;
				}
				CommonUtils.showToast("\""+content.getName()+"\"不是个有效的电话号码",10);
				return false;
			}
		}else if (content.getValue().getType().equals("21")) {
			//email校验
			if (!content.getIs_option().equals("1")) {
				if (!StringValidator.isEmail(content.getValue().getValue())) {
					CommonUtils.showToast("\""+content.getName()+"\"不是个有效的邮箱",10);
					return false;
				}
			}else{
				if (content.getValue().getValue().equals("") || StringValidator.isEmail(content.getValue().getValue())) {
					return true;
				}
				CommonUtils.showToast("\""+content.getName()+"\"不是个有效的邮箱",10);
				return false;
			}
		}else if (!content.getValue().getType().equals("17")){
			if (!content.getIs_option().equals("1")) {
				if (isTextType(content)) {
					if (content.getValue().getValue().equals("")) {
						CommonUtils.showToast(""+content.getName()+"\"",10);
						return false;
					}
				}else if (isPickerType(content) || isDateType(content)) {
					if (content.getValue().getValue().equals("")) {
						CommonUtils.showToast(""+content.getName()+"\"",10);
						return false;
					}
				}else if(isMultipleSelectType(content) || isMultiPickType(content)){//单选 或者多选类型
					if (content.getValue().getValues() == null || content.getValue().getValues().isEmpty()) {
						CommonUtils.showToast(""+content.getName()+"\"",10);
						return false;
					}
				}else if (isFileType(content)) {
					if (content.getValue().getFiles() == null || content.getValue().getFiles().isEmpty()) {
						CommonUtils.showToast(""+content.getName()+"\"",10);
						return false;
					}
				}
			}
		}
		return true;
	}
}
