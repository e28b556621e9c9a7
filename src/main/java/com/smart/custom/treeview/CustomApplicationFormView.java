/*
 * Builds a full-screen form from a list of item definitions, lets the user fill each row by
 * typing, pickers, other activities, attachments or voice recording, then validates it and returns
 * the result as JSON. The constructor loads deep copies of the items for formId and adds one row
 * per item to contentLayout, tagging each row with its item. Actions that leave the screen store
 * the row's item in currentItem and its attachment controller in fileHelper. The host activity
 * must therefore forward results to handleActivityResult and touches during recording to
 * onVoiceTouch. Submitting walks the rows in order and stops at the first invalid item.
 */
package com.smart.custom.treeview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.VoiceRecordListener;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CustomApplicationFormView implements VoiceRecordListener
{
	/**
	 * Vertical distance, in pixels, that a finger must move upward from touchStartY during
	 * recording before the recording is marked as cancelled; see onVoiceTouch.
	 */
	private static final int DRAG_THRESHOLD = CommonUtils.dpToPx(80);

	private static int BACKGROUND_COLOR = 0xfff7f7f7;
	private static int DISABLED_TEXT_COLOR = 0xff999999;
	
	private RelativeLayout rootLayout;
	private View rootView;
	private GroupsBaseActivity activity;
	private String formId;
	private ViewGroup container;
	private FormListener listener;
	private UserProfile userProfile;
	private LinearLayout contentLayout;
	private LinearLayout leftButton;
	private TextView titleText;
	private LinearLayout scrollContent;
	private ScrollView scrollView;
	private Button doneButton;
	private ImageCache helper = new ImageCache();
	/**
	 * Working copies of the form's item definitions, filled by loadItems; rows are built from this
	 * list and edited in place.
	 */
	private ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * Attachment controller of the row the user last opened a chooser or started recording on;
	 * addPickedFiles and addFileWithName add new files to it, so it must be set before any
	 * attachment result arrives.
	 */
	private AttachmentListController fileHelper = null;
	/**
	 * Item of the row whose external picker, chooser or recording is in progress;
	 * handleActivityResult writes every result into this item, so it has to be assigned before the
	 * other activity is started.
	 */
	private ShenpiCustomItemContent currentItem = null;
	private ArrayList<ShenpiCustomItemContent> extraItems = new ArrayList<ShenpiCustomItemContent>();
	private Object payload;
	
	/**
	 * True while the finger is dragged past DRAG_THRESHOLD above the start point, meaning that
	 * releasing it will discard the recording instead of keeping it.
	 */
	private boolean voiceCancelled = false;
	private VoiceRecordHelper voiceRecorder;
	/**
	 * Set on touch-down of a voice button and cleared on touch-up; onVoiceTouch ignores every
	 * event while it is false.
	 */
	private boolean isVoiceRecording = false;
	/**
	 * Reference y coordinate computed at touch-down in addVoiceItem and compared with later
	 * MotionEvent y values in onVoiceTouch.
	 */
	private float touchStartY = 0;
	/**
	 * Hint text and button of the voice row being recorded, held only between touch-down and
	 * touch-up so that onVoiceTouch can reset their look.
	 */
	private TextView voiceHintText = null;
	private LinearLayout voiceButton = null;
	/**
	 * File the camera is told to write to in takePhoto; it is read again when request code 8
	 * returns, because the result intent itself is not used to find the image.
	 */
	private String photoPath = "";
	
	/**
	 * Callbacks to the owner of the form: onSubmit receives the JSON of all submitted items
	 * together with the payload given to the constructor, and onShow and onHide report visibility
	 * changes.
	 */
	public interface FormListener {
		public void onSubmit(String dataStr, Object payload);
		public void onHide(boolean animated);
		public void onShow(boolean animated);
	}
	
	/**
	 * The activity is cast to GroupsBaseActivity, so passing any other Activity type throws
	 * ClassCastException here.
	 */
	public CustomApplicationFormView(Activity activity, ViewGroup container, String formId, Object payload,
			FormListener listener) {
		this.activity = (GroupsBaseActivity)activity;
		this.container = container;
		this.formId = formId;
		this.listener = listener;
		this.payload = payload;
		userProfile = UserSession.getCurrentUser();
		init(activity);
	}
	
	/**
	 * The order of steps matters: voiceRecorder must exist before buildItems because voice rows
	 * hand it to their attachment controllers, loadItems must fill items before buildItems reads
	 * them, and bindViews must find contentLayout before rows are added to it.
	 */
	private void init(final Activity activity) {
		rootView = this.activity.getLayoutInflater().inflate(R.layout.view_job_complete_feedback, null);
		// Consuming every touch on the root keeps taps on empty parts of the form from reaching
		// views under it in the container.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		voiceRecorder = new VoiceRecordHelper(this.activity);
		voiceRecorder.setListener(this);
		
		voiceRecorder.bindViews((Bundle) null, rootView);
		loadItems();
		bindViews(rootView);
		buildItems();
	}
	
	private void bindViews(View rootView) {
		rootLayout = (RelativeLayout)rootView.findViewById(R.id.root);
		contentLayout = (LinearLayout)rootView.findViewById(R.id.content_root);
		
		//bind titlebar
		leftButton = (LinearLayout)rootView.findViewById(R.id.groups_titlebar_left_btn);
		// The back button only hides the form; nothing is submitted and the edits stay on the
		// items in memory.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide(true);
			}
		});
		titleText = (TextView)rootView.findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("");
		
		scrollView = (ScrollView)rootView.findViewById(R.id.scroll);
		scrollContent = (LinearLayout)rootView.findViewById(R.id.scroll_content_root);
		
		doneButton = (Button)rootView.findViewById(R.id.btn_done);
		// The form closes only when submit reports every item valid, so an invalid entry leaves it
		// open with a toast naming the item.
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean valid = submit();
				if (valid) {
					hide(true);
				}
			}
		});
		
		
	}

	/**
	 * Reads items from the rows rather than from the items list, so an item whose type matched no
	 * row builder in buildItems is never validated or sent. Validation stops at the first failing
	 * row, so only one toast is shown per attempt. Each item is deep copied before serialization
	 * and written with NonEmptyValueFilter; divider rows are also tagged and therefore included in
	 * the output.
	 */
	private boolean submit() {
		boolean valid = true;
		
		ArrayList<ShenpiCustomItemContent> outputItems = new ArrayList<ShenpiCustomItemContent>();
		for (int i=0;i<contentLayout.getChildCount();i++) {
			// Every child of contentLayout is expected to carry its ShenpiCustomItemContent as
			// tag; all row builders, dividers included, set one.
			ShenpiCustomItemContent item = (ShenpiCustomItemContent)contentLayout.getChildAt(i).getTag();
			
			valid = validateItem(item);
			if (!valid) return false;
			
			outputItems.add((ShenpiCustomItemContent)item.deepCopy());
		}
		
		String dataStr = JSON.toJSONString(outputItems, new CommonUtils.NonEmptyValueFilter());
		
		if (listener != null) {
			listener.onSubmit(dataStr, payload);
		}
		
		return true;
	}
	
	/**
	 * Returns false and shows a toast when the item breaks its type's rule. Types 19, 21, 22 and
	 * 23 have their own checks. All other types are checked only when the item is required
	 * (is_option is not "1") and not type 17. Required text, picker and dialog items need a
	 * non-empty value, select and group-list items need a non-empty values list, and file items
	 * need a non-empty files list.
	 */
	private boolean validateItem(ShenpiCustomItemContent item) {
		boolean valid = true;
		
		// type="19"时,type_extra是最小文件数量,0或空都是不限制
		if(item.getValue().getType().equals("19"))
		{
			// A missing or unparsable type_extra gives 0, which means no minimum.
			int minCount = CommonUtils.parseIntOrDefault(item.getValue().getType_extra(),0);
			int count = item.getValue().getFiles() == null ? 0 : item.getValue().getFiles().size();
			// With minCount 3, two files fail here, while zero files skip this check and are then
			// judged only by whether the item is required.
			if(count > 0 && count < minCount)
			{
				CommonUtils.showToast("\"" + item.getName() + "\"数量不能少于" + minCount + "", 10);
				valid = false;
			}
			else
			{
				if(!item.getIs_option().equals("1") && count == 0)
				{
					CommonUtils.showToast(""+ item.getName() + "\"", 10);
					valid = false;
				}	
			}
		}
		else if(item.getValue().getType().equals("23"))//验证电话,23验证手机,22验证电话，21验证邮箱，其它的都不用验证
		{

			// Required items must pass the pattern check even when empty, so an empty required
			// value fails; optional items only fail when a non-empty value fails the check.
			if(!item.getIs_option().equals("1"))
			{
				if(!StringValidator.matchesPattern(item.getValue().getValue()))
				{	
					CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
					valid = false;
				}
			}
			else 
			{
				if(!item.getValue().getValue().equals("") && !StringValidator.matchesPattern(item.getValue().getValue()))
				{	
					CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
					valid = false;
				}
			}
		}
		else if(item.getValue().getType().equals("22"))//验证电话
		{
			// Same required/optional split as above, with a digits-only check on the value.
			if(!item.getIs_option().equals("1"))
			{
				if(!StringValidator.isDigitsOnly(item.getValue().getValue()))
				{	
					CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
					valid = false;
				}
			}
			else 
			{
				if(!item.getValue().getValue().equals("") && !StringValidator.isDigitsOnly(item.getValue().getValue()))
				{	
					CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
					valid = false;
				}
			}
		}
		else if(item.getValue().getType().equals("21"))//验证邮箱，其它的都不用验证
		{

			// Same required/optional split as above, with an email check on the value.
			if(!item.getIs_option().equals("1"))
			{
				if(!StringValidator.isEmail(item.getValue().getValue()))
				{	
					CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
					valid = false;
				}
			}
			else 
			{
				if(!item.getValue().getValue().equals("") && !StringValidator.isEmail(item.getValue().getValue()))
				{	
					CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
					valid = false;
				}
			}
		}
		else if (!item.getValue().getType().equals("17") && !item.getIs_option().equals("1")) {
			// File types reach this chain only as 4 or 18, because type 19 was already handled at
			// the top.
			if (isTextType(item)) {
				//文字类
				if (item.getValue().getValue().equals("")) {
					CommonUtils.showToast(""+item.getName()+"\"", 10);
					valid = false;
				}
			} else if (isPickerType(item) || isDialogType(item)) {
				//字典选择器类
				if (item.getValue().getValue().equals("")) {
					CommonUtils.showToast(""+item.getName()+"\"", 10);
					valid = false;
				}
			} else if (isSelectType(item) || isGroupListType(item)) {
				//多选
				if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
					CommonUtils.showToast(""+item.getName()+"\"", 10);
					valid = false;
				}
			} else if (isFileType(item)) {
				//文件
				if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
					CommonUtils.showToast(""+item.getName()+"\"", 10);
					valid = false;
				}
			}
		}
		
		
		return valid;
	}
	
	/**
	 * The form edits the deepCopy results, not the list held by ChatDataManager. A null item list
	 * leaves the form empty. getJobDoneFeed is dereferenced directly, so it must return a feed for
	 * formId.
	 */
	private void loadItems() {
		items.clear();
		
		ArrayList<ShenpiCustomItemContent> itemList = ChatDataManager.getInstance().getJobDoneFeed(formId).getExcel_content_list();
		
		if (itemList != null) {
			for (ShenpiCustomItemContent i : itemList) {
				items.add((ShenpiCustomItemContent)i.deepCopy());
			}
		}
	}
	
	/**
	 * The order of tests matters: type 17 becomes a divider before any other check, and type 18
	 * becomes a voice row before isFileType, which also matches 18. Types matching none of the
	 * branches get no row and so are left out of submission.
	 */
	private void buildItems() {
		if (items != null) {
			for (final ShenpiCustomItemContent item : items) {
				if (item.getValue().getType().equals("17")) {
					addDividerItem(item);
				} else if (isSelectType(item)) {
					//多选
					addMultipleItem(item);
				} else if (isPickerType(item) || isTextType(item) || isDialogType(item) || isGroupListType(item)) {
					//普通item
					addNormalItem(item);
				} else if (item.getValue().getType().equals("18")) {
					addVoiceItem(item);
				} else if (isFileType(item)) {
					addFileItem(item);
				}
				
			}
		}
	}
	
	private void showDateTimePicker(final ShenpiCustomItemContent item, 
			final ApplicationCustomerSettingItemView itemView) {
		// Fields of GregorianCalendar give the current local time; the month is made one-based
		// here and made zero-based again for initDateTime.
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		
		final DateTimePicker picker = new DateTimePicker(this.activity);
		picker.initDateTime(year, month-1, day, hour, minute);
			final AlertDialog dialog = DialogUtils2.createTitledDialog(activity, "")
				.setView(picker.getView())
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int monthresult = picker.getMonth();
						final int dayresult = picker.getDay();
						final int hourresult = picker.getHour();
						// The minute of the chosen time is taken from this getter and passed to
						// GregorianCalendar as the minute field.
						final int minuteresult  = picker.getSecond();
						final int yearresult  = picker.getYear();
						
						// GregorianCalendar takes a zero-based month, hence the subtraction from
						// the picker's value.
						final GregorianCalendar pickedDate = new GregorianCalendar(yearresult, monthresult-1, dayresult,hourresult,minuteresult);
						// The same formatted "yyyy-MM-dd HH:mm" text is stored as value and
						// value_name and shown in the row.
						String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(pickedDate.getTime());
						item.getValue().setValue(dateStr);
						item.getValue().setValue_name(dateStr);
						itemView.setTextContent(dateStr);
						itemView.refreshView();
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			// The listener is attached after show, so the title is also set once right after it to
			// reflect the initial date and time.
			picker.setListener(new DateTimePicker.DateChangeListener() {
				@Override
				public void onDateChanged(int year, int month, int day, int hour,int minute) {
					dialog.setTitle(picker.getDateTimeText());
				}
			});
			
			dialog.setTitle(picker.getDateTimeText());
	}
	private void showDatePicker(final ShenpiCustomItemContent item, 
			final ApplicationCustomerSettingItemView itemView) {
		// Works like showDateTimePicker but without a time part; the picker starts at today's
		// date.
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		final DateTimePicker picker = new DateTimePicker(this.activity);
		picker.initDate(year, month-1, day);
		final AlertDialog dialog = DialogUtils2.createTitledDialog(activity, "")
				.setView(picker.getView())
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int monthresult = picker.getMonth();
						int dayresult = picker.getDay();
						int yearresult  = picker.getYear();
						
						// Hour and minute are fixed at 0, so the stored value always ends in "
						// 00:00".
						final GregorianCalendar pickedDate = 
								new GregorianCalendar(yearresult, monthresult-1, dayresult,0,0);
						String dateStr1 = new SimpleDateFormat("yyyy-MM-dd").format(pickedDate.getTime());
						String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(pickedDate.getTime());
						
						// The stored value keeps the "yyyy-MM-dd HH:mm" format used by the
						// date-time picker, while value_name and the visible text hold only
						// "yyyy-MM-dd".
						item.getValue().setValue(dateStr);
						item.getValue().setValue_name(dateStr1);
						itemView.setTextContent(dateStr1);
						itemView.refreshView();
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			
			picker.setListener(new DateTimePicker.DateChangeListener() {
				@Override
				public void onDateChanged(int year, int month, int day, int hour,
						int minute) {
					dialog.setTitle(picker.getDateText());
				}
			});
			
			dialog.setTitle(picker.getDateText());
	}
	
	/**
	 * The row is tagged before refreshMultipleItem runs, because that method finds the row by
	 * comparing tags. The hint line added first is removed by that refresh and added again only
	 * when the item has no values. Clicking the row sets currentItem and opens the choose screen;
	 * its result, request code 79 in handleActivityResult, redraws this row.
	 */
	private void addMultipleItem(final ShenpiCustomItemContent item) {
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		contentLayout.addView(view);
		
		ImageView divider = (ImageView)view.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) view.findViewById(R.id.setting_option_img);
		
		TextView titleText = (TextView)view.findViewById(R.id.setting_title);
		titleText.setTextColor(0xffaaaaaa);
		titleText.setText(item.getName());
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.setting_mutiple_root);
		RelativeLayout rootLayout = (RelativeLayout)view.findViewById(R.id.setting_root);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    currentItem = item;
				ActivityNavigator.startApplicationChoose(activity, currentItem.getValue(), currentItem.getName());
			}
		});
		addMultipleSelectItem(getHint(item), true, false, layout, true);
		view.setTag(item);
		// The red marker is shown for required items, that is, whenever is_option is not "1".
		String nullable = item.getIs_option().equals("1") ? "0" : "1";
		if (nullable.equals("1")) {//常规选项为必填,给出提示
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		
		refreshMultipleItem(item, true);
	}
	
	/**
	 * Adds one text line to a multi-select row. A gray line is the hint and never shows the icon,
	 * whatever showIcon says. Otherwise showIcon decides. canEdit false overrides the text color
	 * with DISABLED_TEXT_COLOR in both cases.
	 */
	private void addMultipleSelectItem(String text, boolean gray, boolean showIcon, LinearLayout root, boolean canEdit) {
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView icon = (ImageView)view.findViewById(R.id.mutiple_icon);
		TextView textView = (TextView)view.findViewById(R.id.mutiple_text);
		
		textView.setText(text);
		root.addView(view);
		
		if (gray) {
			textView.setTextColor(0xffaaaaaa);
			icon.setVisibility(View.GONE);
		} else {
			textView.setTextColor(0xff333333);
			if (showIcon) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
		
		if(!canEdit)
		{
			textView.setTextColor(DISABLED_TEXT_COLOR);
		}
	}
	
	/**
	 * Variant used for single-value display: the icon is always hidden and only canEdit decides
	 * the text color.
	 */
	private void addSelectTextItem(String text, boolean showIcon, LinearLayout root,boolean canEdit) {
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView icon = (ImageView)view.findViewById(R.id.mutiple_icon);
		TextView textView = (TextView)view.findViewById(R.id.mutiple_text);
		
		textView.setText(text);
		root.addView(view);
		
		icon.setVisibility(View.GONE);
		
		if(!canEdit)
		{
			textView.setTextColor(DISABLED_TEXT_COLOR);
		}
		else
		{
			textView.setTextColor(0xff333333);
		}
	}
	
	/**
	 * Finds the row whose tag is this exact item object (reference comparison, not equals) and
	 * shows the item's value_name. It works only for rows built by addNormalItem, since it looks
	 * up R.id.application_item. Results that replace the item's value object still match, because
	 * the item itself stays the tag.
	 */
	private void refreshItemView(ShenpiCustomItemContent item) {
			for (int i=0;i<contentLayout.getChildCount();i++) {
				View view = contentLayout.getChildAt(i);
				if (view.getTag() == item) {
					ApplicationCustomerSettingItemView settingItem = 
							(ApplicationCustomerSettingItemView)view.findViewById(R.id.application_item);
					settingItem.setTextContent(item.getValue().getValue_name());
					settingItem.refreshView();
					break;
				}
			}
	}
	
	/**
	 * Rebuilds the value lines of a multi-select row from values. An empty or null list shows the
	 * hint; type "7" shows only the first value; other types show one line per value, with icons
	 * only for type "8".
	 */
	private void refreshMultipleItem(ShenpiCustomItemContent item, boolean canEdit) {
		boolean showIcon =item.getValue().getType().equals("8");
		for (int i=0;i<contentLayout.getChildCount();i++) {
			View view = contentLayout.getChildAt(i);
			if (view.getTag() == item) {
				LinearLayout layout = (LinearLayout)view.findViewById(R.id.setting_mutiple_root);
				layout.removeAllViews();
				if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
					addMultipleSelectItem(getHint(item), true, showIcon, layout, canEdit);
				} else {
					if(item.getValue().getType().equals("7"))
					{
						
						addSelectTextItem(item.getValue().getValues().get(0), false, layout, canEdit);
					}
					else
					{
						for (String value : item.getValue().getValues()) {
							addMultipleSelectItem(value, false, showIcon, layout, canEdit);
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Builds a single-line row for picker, text, date/time and group-list items. Each kind gets
	 * its own click behavior, and the row is filled from the item's current value_name at the end.
	 */
	private void addNormalItem(final ShenpiCustomItemContent item) {
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView settingItem = 
				(ApplicationCustomerSettingItemView)view.findViewById(R.id.application_item);
		settingItem.setTitleColor(0xffaaaaaa);
		
		ImageView divider = (ImageView)view.findViewById(R.id.divider);
		ImageView imageView = (ImageView)view.findViewById(R.id.application_arrow);
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.setting_root);
		
		contentLayout.addView(view);
		// A long press calls submit on the row view itself, not the form's submit.
		layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				settingItem.submit();
				return true;
			}
		});
		
		String value_name;
		if (item.getIs_option().equals("1")) {
			value_name = "";
		} else {
			value_name = "";
		}
		
		if (isPickerType(item)) {
			imageView.setVisibility(View.VISIBLE);
			//picker
			settingItem.setData(0, item.getName(), getHint(item), value_name);
			
			// Each branch opens a different screen, and currentItem is set first so that
			// handleActivityResult can write the chosen value back into this item.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentItem = item;
					//根据type类型跳不同界面
					if (item.getValue().getType().equals("12")) 
					{
						// 12 群用户
						ArrayList<GroupUser> users = new ArrayList<GroupUser>();
						// For type 12 an existing single user id is preselected only if
						// ChatDataManager still knows that user.
						if (!item.getValue().getValue().equals("")) 
						{
							GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValue());
							if (user != null) 
							{
								users.add(user);
							} 
						}
						
						ActivityNavigator.startSelectGroupUser(activity, 20,
								"", users);
					} 
					else if(item.getValue().getType().equals("15"))
					{
						ActivityNavigator.startChooseOrganization(activity, 21,
								currentItem.getValue().getValue(),  null,currentItem.getValue_ref4logic());
					}
					else if(item.getValue().getType().equals("9"))
					{
						ActivityNavigator.startCrmUserCustomerList(activity, userProfile.getId(),1);
					}
					else if(item.getValue().getType().equals("20"))
					{
						// The map screen is opened in locate mode only when type_extra is exactly
						// "0"; the chosen place comes back as request code 53.
						boolean isLocate = item.getValue().getType_extra().equals("0");
						ActivityNavigator.startSearchMapForExcel(activity, isLocate);
					}
					else
					{
						ActivityNavigator.startApplicationChoose(activity, currentItem.getValue(), "");
					}
				}
			});
		} else if (isTextType(item)) {
			layout.setBackgroundResource(R.drawable.transparent);
			imageView.setVisibility(View.GONE);
			//文本
			settingItem.setData(1, item.getName(), getHint(item), value_name);
			
			// Type 3 text items are limited to one line, and setNumberDecima is given 2.
			if(item.getValue().getType().equals("3"))
			{
				settingItem.setTextLines(1);
				settingItem.setNumberDecima(2);
			}
			
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					settingItem.showKeyboard();
				}
			});
			
			// Each edit is written straight into the item as both value and value_name, so the
			// typed text is kept with no separate save step.
			settingItem.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {
				@Override
				public void onValueChanged(String value) {
					item.getValue().setValue(value);
					item.getValue().setValue_name(value);
				}
			});
		} else if (isDialogType(item)) {
			imageView.setVisibility(View.GONE);
			//弹出日期时间相关选择器
			settingItem.setData(0, item.getName(), getHint(item), value_name);
			
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(item.getValue().getType().equals("5"))
					{
						showDatePicker(item, settingItem);
					}
					else if (item.getValue().getType().equals("6"))
					{
						showDateTimePicker(item, settingItem);						
					}
				}
			});
		} else if (isGroupListType(item)) {
			imageView.setVisibility(View.VISIBLE);
			//分组
			settingItem.setData(0, item.getName(), getHint(item), value_name);
			
			// Group-list rows that the item marks as not editable get no click listener, so their
			// value can only be shown.
			if(item.isCan_edit())
			{
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentItem = item;
						//根据type类型跳不同界面
						if (item.getValue().getType().equals("24")) {
							// 24群用户
							ArrayList<GroupUser> users = new ArrayList<GroupUser>();
							// Existing selections are preselected only when they can still be
							// resolved; ids that ChatDataManager cannot find are dropped silently.
							if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
								for (String name : item.getValue().getValues()) {
									GroupUser user = ChatDataManager.getInstance().getGroupUser(name);
									if (user != null) {
										users.add(user);
									}
								}
							}
							
							ActivityNavigator.startSelectGroupUser(activity, 30,
									"", users);
						} else if (item.getValue().getType().equals("25")) {
							ArrayList<Parcelable> groups = new ArrayList<Parcelable>();
							if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
								for (String organize_id : item.getValue().getValues()) {
									GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(organize_id);
									if (groupInfo != null) {
										groups.add(groupInfo);
									}
								}
							}
							ActivityNavigator.startChooseOrganization(activity, 31,groups);
						}
					}
				});
			}
		}
		
		
		// The tag must be set before refreshItemView, which finds this row by its tag.
		view.setTag(item);
		refreshItemView(item);
	}

	/**
	 * A 20dp white strip with no content; it is tagged like other rows so submit can read its
	 * item, which validateItem always accepts.
	 */
	private void addDividerItem(ShenpiCustomItemContent item) {
		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20));
		layout.setBackgroundColor(0xffffffff);
		layout.setTag(item);
		contentLayout.addView(layout,lp);
	}
	
	/**
	 * Each file row has its own AttachmentListController showing the item's files. The add button
	 * records this controller and item for the chooser. Deleting a file removes it from both the
	 * controller and the item's files list, and the row text switches back to the hint once no
	 * file is left.
	 */
	private void addFileItem(final ShenpiCustomItemContent item) {
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		
		TextView titleText = (TextView)view.findViewById(R.id.setting_title);
		titleText.setTextColor(0xffaaaaaa);
		final TextView valueText = (TextView)view.findViewById(R.id.setting_text);
		
		ImageView divider = (ImageView)view.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) view.findViewById(R.id.setting_option_img);
		titleText.setText(item.getName());
		
		LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
		HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentRoot = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		LinearLayout filesRoot = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		
		final AttachmentListController helper = new AttachmentListController(activity, true, scrollView, attachmentRoot, filesRoot, null, null);
		helper.setListener(new AttachmentListController.ActionListener() {
			@Override
			public void onUploadResult(Object item, UploadFileResultContent resultContent, String attName) {
				//do nothing
			}
			@Override
			public void onDelete(Object deleted) {
				FileItemContent file = (FileItemContent)deleted;
				helper.remove(file);
				
				ShenpiCustomItemContent currentItem = item;
				// Deletion assumes files is non-null, which holds whenever a file was shown
				// through setFileItems or added by addPickedFiles.
				currentItem.getValue().getFiles().remove(file);
				
				if (currentItem.getValue().getFiles() != null && !currentItem.getValue().getFiles().isEmpty()) {
					valueText.setText("");
				} else {
					valueText.setText(getHint(currentItem));
				}
			}
		});
		
		LinearLayout addButtonWrap = (LinearLayout)view.findViewById(R.id.setting_add_file_btn);
		addButtonWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachmentChooser(helper, item);
			}
		});
		
		root.setBackgroundColor(0xffffffff);
		if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
			valueText.setText("");
		} else {
			valueText.setText(getHint(item));
		}
		//必填项显示红色星号
		String nullable = item.getIs_option().equals("1") ? "0" : "1";
		if (nullable.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		helper.setFileItems(item.getValue().getFiles());
		contentLayout.addView(view);
		view.setTag(item);
	}
	
	
	/**
	 * Stores the row's controller and item in fileHelper and currentItem before any option runs,
	 * because the picked files come back later through handleActivityResult, which adds them
	 * through those fields. Type "4" items get one more option than other file types.
	 */
	public void showAttachmentChooser(final AttachmentListController helper, ShenpiCustomItemContent item) {
		this.fileHelper = helper;
		currentItem = item;
		
		final List<CharSequence> optionList = new ArrayList<CharSequence>();
		optionList.add("");
		optionList.add("");
		if(item.getValue().getType().equals("4"))optionList.add("");
		optionList.add("");
		
		final CharSequence[] options = optionList.toArray(new CharSequence[optionList.size()]);
		
		AlertDialog optionDialog = DialogUtils2.createTitledDialog(activity, "")
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence option = options[which];
						if (option.equals("")) {
							takePhoto();
						} else if (option.equals("")) {
							openGallery();
						} else if (option.equals("")) {
							ActivityNavigator.startFileChooser(activity);
						}
					}
				})
				.setTitle("")
				.create();
		
		optionDialog.show();
	}
	
	public void takePhoto() {
		// The file name is the current time in milliseconds under AppConstants.IMAGE_DIR, and the
		// path is kept in photoPath for the result handler.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		// Request code 8 is the one handleActivityResult matches to read the photo back from
		// photoPath.
		activity.startActivityForResult(intent, 8);
	}
	
	public void openGallery() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}
	
	/**
	 * Builds a voice row like a file row, but its controller also gets voiceRecorder. Pressing the
	 * add button starts a recording: touch-down is handled here, and later moves and the release
	 * are expected to reach onVoiceTouch from the hosting activity.
	 */
	private void addVoiceItem(final ShenpiCustomItemContent item) {
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
		
		TextView titleText = (TextView)view.findViewById(R.id.setting_title);
		final TextView valueText = (TextView)view.findViewById(R.id.setting_text);
		titleText.setTextColor(0xffaaaaaa);
		
		final TextView addButtonText = (TextView)view.findViewById(R.id.setting_add_file_btn_text);
		
		ImageView divider = (ImageView)view.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) view.findViewById(R.id.setting_option_img);
		titleText.setText(item.getName());
		
		LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
		HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentRoot = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		LinearLayout filesRoot = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		
		final AttachmentListController helper = new AttachmentListController(activity, true, scrollView, attachmentRoot, filesRoot, voiceRecorder, null);
		helper.setListener(new AttachmentListController.ActionListener() {
			@Override
			public void onUploadResult(Object item, UploadFileResultContent resultContent, String attName) {
				//do nothing
			}
			@Override
			public void onDelete(Object deleted) {
				FileItemContent file = (FileItemContent)deleted;
				helper.remove(file);
				
				ShenpiCustomItemContent currentItem = item;
				currentItem.getValue().getFiles().remove(file);
				
				if (currentItem.getValue().getFiles() != null && !currentItem.getValue().getFiles().isEmpty()) {
					valueText.setText("");
				} else {
					valueText.setText(getHint(currentItem));
				}
			}
		});
		
		final LinearLayout addButtonWrap = (LinearLayout)view.findViewById(R.id.setting_add_file_btn);
		addButtonWrap.setVisibility(View.VISIBLE);
		addButtonWrap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				// On touch-down the scroll view's touches are swallowed so the form cannot scroll
				// while the finger is held, and onVoiceTouch later puts back a listener that lets
				// them through.
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					// block scrolling of the form while recording
					CustomApplicationFormView.this.scrollView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent arg1) {
							return true;
						}
					});
					isVoiceRecording = true;
					fileHelper = helper;
					currentItem = item;
					voiceHintText = addButtonText;
					voiceButton = addButtonWrap;
					// The reference y is the row's bottom edge plus 50dp, shifted by the current
					// scroll; for example a row at y 300 with height 100, 50dp equal to 50px and
					// scrollY 120 gives 230.
					touchStartY = view.getY() + view.getHeight() + CommonUtils.dpToPx(50) - CustomApplicationFormView.this.scrollView.getScrollY();
					voiceRecorder.startRecordingLocal(0);
					addButtonText.setText("");
					addButtonWrap.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
					voiceCancelled = false;
					System.out.println("onTouch y=" + touchStartY);
				}
				// Every event is consumed here, including moves and the release, which this
				// listener does nothing with.
				return true;
			}
		});
		
		root.setBackgroundColor(0xffffffff);
		if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
			valueText.setText("");
		} else {
			valueText.setText(getHint(item));
		}
		//必填项显示红色星号
		String nullable = item.getIs_option().equals("1") ? "0" : "1";
		if (nullable.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		helper.setFileItems(item.getValue().getFiles());
		contentLayout.addView(view);
		view.setTag(item);
	}

	/**
	 * Kept as one place to get an item's hint text; it currently returns the item's hint
	 * unchanged.
	 */
	private String getHint(ShenpiCustomItemContent item) {
		return item.getHint();
	}
	
	/**
	 * Types 7, 8 and 16 are shown as multi-select rows whose content comes from the values list.
	 */
	private boolean isSelectType(ShenpiCustomItemContent item) {
		if(item.getValue().getType().equals("7")
			|| item.getValue().getType().equals("8")
			|| item.getValue().getType().equals("16"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Picker types are filled by another screen and keep their result in value and value_name.
	 */
	private boolean isPickerType(ShenpiCustomItemContent item) {
		return item.getValue().getType().equals("9")
			|| item.getValue().getType().equals("10")
			|| item.getValue().getType().equals("11") 
			|| item.getValue().getType().equals("12") 
			|| item.getValue().getType().equals("13") 
			|| item.getValue().getType().equals("14") 
			|| item.getValue().getType().equals("15") 
			|| item.getValue().getType().equals("20");
	}	
	private boolean isDialogType(ShenpiCustomItemContent item) {
		return item.getValue().getType().equals("5")
			|| item.getValue().getType().equals("6");
	}	
	
	private boolean isGroupListType(ShenpiCustomItemContent item) {
		//分组
		return item.getValue().getType().equals("25") || item.getValue().getType().equals("24");
	}
	
	private boolean isFileType(ShenpiCustomItemContent item) {
		return item.getValue().getType().equals("4") 
			|| item.getValue().getType().equals("19")
			|| item.getValue().getType().equals("18");
	}
	
	/**
	 * Text types are edited in place. Types 21, 22 and 23 are also text types but get their own
	 * format checks in validateItem.
	 */
	private boolean isTextType(ShenpiCustomItemContent item) {
		return item.getValue().getType().equals("1") 
				|| item.getValue().getType().equals("2") 
				|| item.getValue().getType().equals("3") 
				|| item.getValue().getType().equals("21") 
				|| item.getValue().getType().equals("23") 
				|| item.getValue().getType().equals("22"); 
	}
	
	/**
	 * Does anything only while a recording started in addVoiceItem is active, and always returns
	 * true so the event counts as handled. The release finishes or cancels the recording depending
	 * on voiceCancelled and restores the button and scrolling. A move only changes state when it
	 * crosses DRAG_THRESHOLD, so the prompts are not reissued on every move.
	 */
	public boolean onVoiceTouch(MotionEvent evt) {
		if (isVoiceRecording) {
			if (evt.getAction() == MotionEvent.ACTION_UP) {
				isVoiceRecording = false;
				scrollView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent arg1) {
						return false;
					}
				});
				if (voiceCancelled) {
					voiceRecorder.cancelRecording();
				} else {
					voiceRecorder.finishRecording();
				}
				voiceHintText.setText("");
				voiceButton.setBackgroundResource(R.drawable.chat_voice_input_bg);
				voiceHintText = null;
				voiceButton = null;
			} else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
				// Example with touchStartY 500 and a threshold of 80: y 410 gives -90, which is
				// past the threshold, so releasing now would cancel; moving back to y 450 gives
				// -50 and turns cancelling off again.
				if (evt.getY() - touchStartY < -DRAG_THRESHOLD && !voiceCancelled) {
					voiceCancelled = true;
					voiceRecorder.showReleaseToCancel();
				} else if (evt.getY() - touchStartY > -DRAG_THRESHOLD && voiceCancelled) {
					voiceCancelled = false;
					voiceRecorder.showSlideToCancel();
				}
				System.out.println(""+ evt.getY());
			}
		}
		return true;
	}
	
	/**
	 * Does nothing when the root is already attached. When animated, the form starts one container
	 * height below and slides up over 300 ms. The listener then gets onShow(true) at once and
	 * onShow(false) again when the slide ends, while a non-animated show calls it only once.
	 */
	public void show(final boolean animated) {
		if (rootView.getParent() == null) {
			container.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.bringChildToFront(rootView);
			if (animated) {
				// The translation is set before the animation starts so the first frame is drawn
				// off screen; it relies on the container already having its height.
				com.nineoldandroids.view.ViewHelper.setTranslationY(rootLayout, container.getHeight());
				
				com.nineoldandroids.view.ViewPropertyAnimator.animate(rootLayout)
					.setDuration(300L)
					.translationY(0)
					.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
							if (listener != null) {
								listener.onShow(false);
							}
						}
						
						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
						}
					});

				if (listener != null) {
					listener.onShow(animated);
				}
			} else {
				if (listener != null) {
					listener.onShow(animated);
				}
			}
			
		}
	}
	
	/**
	 * Does nothing when the form is not attached. An animated hide slides the form down by the
	 * container height and removes it only when the animation ends. The listener gets onHide(true)
	 * at once and onHide(false) after removal, while a non-animated hide removes the view first
	 * and calls it once.
	 */
	public void hide(final boolean animated) {
		if (rootView.getParent() != null) {
			if (animated) {
				com.nineoldandroids.view.ViewPropertyAnimator.animate(rootLayout)
					.setDuration(300L)
					.translationY(container.getHeight())
					.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
							container.removeView(rootView);
							if (listener != null) {
								listener.onHide(false);
							}
						}
						
						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
						}
					});
				
				if (listener != null) {
					listener.onHide(animated);
				}
			} else {
				container.removeView(rootView);
				if (listener != null) {
					listener.onHide(animated);
				}
			}
		}
	}
	
	/**
	 * The recorder callbacks below are all left empty, and createRecordTag returns null.
	 */
	@Override
	public void onUploadStart(Object item) {
	}

	
	@Override
	public void onUploadResult(Object item, UploadFileResultContent resultContent, String att_name) {
	}
	
	@Override
	public void onUploadFailed(Object item) {
	}
	
	@Override
	public void onPlayError(Object item) {
	}

	@Override
	public void onDownloadRequired(Object item) {
	}

	@Override
	public void onPlayStop(Object item) {
	}

	@Override
	public void onPlayProgress(Object item, int percentage) {
	}

	@Override
	public void onPlayStart(Object item) {
	}

	@Override
	public void onRecordEnd(Object item) {
	}

	@Override
	public Object createRecordTag(String accid, int index, int duration) {
		return null;
	}

	@Override
	public void onRecordStart(Object item) {
	}
	
	/**
	 * Adds each path as a file of type "1" to both fileHelper and currentItem's files list,
	 * creating the list when it is null. It then clears the hint text of the row tagged with
	 * currentItem. Both fields must have been set by showAttachmentChooser or a voice touch-down.
	 */
	private void addPickedFiles(List<String> fileList) {
		for (String path : fileList) {
			
			FileItemContent fileItem = new FileItemContent();
			fileItem.setFile_path(path);
			fileItem.setType("1");
			
			fileHelper.add(fileItem);
			
			if (currentItem.getValue().getFiles() == null) {
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			currentItem.getValue().getFiles().add(fileItem);
		}
		
		for (int i=0;i<contentLayout.getChildCount();i++) {
			View view = contentLayout.getChildAt(i);
			if (view.getTag() == currentItem) {
				TextView valueText = (TextView)view.findViewById(R.id.setting_text);
				valueText.setText("");
				break;
			}
		}
		
	}
	
	/**
	 * Same as addPickedFiles for one non-image file, stored as type "3" with its display name.
	 */
	private void addFileWithName(String path, String attName) {
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(path);
		fileItem.setType("3");
		fileItem.setFile_name(attName);
		
		fileHelper.add(fileItem);
		
		if (currentItem.getValue().getFiles() == null) {
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		currentItem.getValue().getFiles().add(fileItem);
		
		for (int i=0;i<contentLayout.getChildCount();i++) {
			View view = contentLayout.getChildAt(i);
			if (view.getTag() == currentItem) {
				TextView valueText = (TextView)view.findViewById(R.id.setting_text);
				valueText.setText("");
				break;
			}
		}
	}
	
	/**
	 * Dispatches on request code and writes each result into currentItem, so the matching row must
	 * have set it before starting the other activity. Results with other result codes are ignored,
	 * except code 36, which is handled for result code 3 and for RESULT_OK.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// The camera result is read from the file at photoPath; a null or empty path from
			// createTempUploadImage means nothing is added.
			String image_url = CommonUtils.createTempUploadImage(photoPath);
			if (image_url != null && !image_url.equals("")) {
				List<String> fileList = new ArrayList<String>();
				fileList.add(image_url);
				addPickedFiles(fileList);
			}
		} 
		else if(requestCode == 11 && resultCode == Activity.RESULT_OK)
		{
			addPickedFiles((List<String>)data.getExtras().getSerializable("key_photos"));
		}
		else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String file_name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals("")) {
				// Image files are added like photos (type "1"), while all other files keep their
				// chosen name and are stored as type "3".
				if(CommonUtils.isImageFile(filePath))
				{
					List<String> fileList = new ArrayList<String>();
					fileList.add(filePath);
					
					addPickedFiles(fileList);
				}
				else
				{
					addFileWithName(filePath, file_name);
				}
			}
		} else if (requestCode == 79 && resultCode == Activity.RESULT_OK) {
			// The whole value object from the chooser replaces the item's value, and the row is
			// redrawn by whichever layout built it.
			ShenpiCustomValueContent value = 
					(ShenpiCustomValueContent)data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			
			if (value != null) {
				currentItem.setValue(value);
				if (isPickerType(currentItem)) {
					refreshItemView(currentItem);
				} else if (isSelectType(currentItem)) {
					refreshMultipleItem(currentItem, true);
				}
			}
		}
		else if (requestCode == 36 && resultCode == 3)
		{
			// Result code 3 carries chosen users. For type 12 only the first user is kept and
			// looked up again, and for type 24 all ids go into values with a joined name list. An
			// empty or missing list clears the selection.
			ArrayList<GroupUser> serializableExtra = (ArrayList<GroupUser>)data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if(serializableExtra != null && !serializableExtra.isEmpty())
			{
				//type=12单选人员时覆盖
				if(currentItem.getValue().getType().equals("12"))
				{
					GroupUser user = ChatDataManager.getInstance().getGroupUser(serializableExtra.get(0).getUser_id());
					if(user != null)
					{
						currentItem.getValue().setValue(user.getUser_id());
						currentItem.getValue().setValue_name(user.getNickname());
					}
				}
				else if(currentItem.getValue().getType().equals("24"))
				{
					ArrayList<String> ids = new ArrayList<String>();
					for(GroupUser info : serializableExtra)
					{
						ids.add(info.getUser_id());
					}
					currentItem.getValue().setValues(ids);
					currentItem.getValue().setValue_name(CommonUtils.joinUserNames(serializableExtra));
				}
				refreshItemView(currentItem);
			}
			else
			{
				if(currentItem.getValue().getType().equals("12"))
				{
					currentItem.getValue().setValue("");
				}
				else
				{
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				
				currentItem.getValue().setValue_name("");
				refreshItemView(currentItem);
			}
		}
		else if (requestCode == 36 
				&& resultCode == Activity.RESULT_OK)
		{
			// Chosen groups are handled like users: type 15 keeps the first group only, and type
			// 25 keeps all group ids in values.
			ArrayList<GroupInfo> serializableExtra = (ArrayList<GroupInfo>)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if (serializableExtra != null && !serializableExtra.isEmpty()) {
				if (currentItem.getValue().getType().equals("15")) {
					currentItem.getValue().setValue(serializableExtra.get(0).getGroup_id());
					currentItem.getValue().setValue_name(serializableExtra.get(0).getGroup_name());
				} else if (currentItem.getValue().getType().equals("25")) {
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupInfo group : serializableExtra) {
						ids.add(group.getGroup_id());
					}
					currentItem.getValue().setValues(ids);
					currentItem.getValue().setValue_name(CommonUtils.joinGroupNames(serializableExtra));
				}
				
				refreshItemView(currentItem);
			} else {
				if (currentItem.getValue().getType().equals("15")) {
					currentItem.getValue().setValue("");
				} else if (currentItem.getValue().getType().equals("25")) {
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				
				currentItem.getValue().setValue_name("");
				refreshItemView(currentItem);
			}
		}
		else if(requestCode == 61  
				&& resultCode == Activity.RESULT_OK)
		{
			String customer_id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			// A customer id that ChatDataManager cannot resolve clears the item instead of keeping
			// an id without a name.
			CustomerItemContent customer=ChatDataManager.getInstance().getCustomerItem(customer_id);
			if(customer != null) {
				currentItem.getValue().setValue_name(customer.getName());
				currentItem.getValue().setValue(customer.getId());
			}else
			{
				currentItem.getValue().setValue("");
				currentItem.getValue().setValue_name("");
			}
			refreshItemView(currentItem);
		}
		else if(requestCode == 53 &&
                resultCode == Activity.RESULT_OK)
		{
			String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
            String lng = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
            String location= data.getStringExtra("INTENT_LOCATION_NAME_KEY");
            // The place name becomes both value and value_name, and values is rebuilt to hold
            // longitude then latitude, in that order.
            currentItem.getValue().setValue_name(location);
            currentItem.getValue().setValue(location);
            currentItem.getValue().setValues(new ArrayList<String>());
            currentItem.getValue().getValues().add(lng);
            currentItem.getValue().getValues().add(lat);
            refreshItemView(currentItem);
		}
	}
}
