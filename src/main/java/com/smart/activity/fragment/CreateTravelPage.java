/*
 * Builds and submits a travel application form with departure and return dates and places, a
 * growing list of destination rows (arrival date plus name), a detail text and attachments.
 * bindData must run before onCreateView, because initViews uses the stored activity and wrapper.
 * With no wrapper it starts with one destination row; refreshData later fills every field from the
 * wrapper through bindWrapper. Date fields open a picker dialog whose dismissal refreshes the date
 * editors, and a keyboard listener refreshes the text editors. Attachments from the camera,
 * gallery or file chooser come back through onActivityResult, and submit validates the fields
 * before handing them to the activity.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.CreateApplicationActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.ApplicationContent.ApplicationWrapper;
import com.smart.content.ApplicationContent.DestinationItem;
import com.smart.content.ApplicationContent.ItemData;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationSettingItemView;
import com.smart.custom.ApplicationSettingItemView.ItemClickListener;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.KeyboardLayout;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Fragment page for the travel type of application; the host activity supplies approvers,
 * followers, the right-button hook and the final submitApplication call.
 */
public class CreateTravelPage extends BaseAppraiseFragment{
	/**
	 * Host activity cast from bindData; initViews, the dialogs and submit all call through it, so
	 * it must be set before the view is created.
	 */
	private CreateApplicationActivity activity;
	
	private int pageIndex=0;
	private LayoutInflater inflater=null;
	private ApplicationWrapper wrapper=null;
	private ApplicationSettingItemView departTime,detailItem,returnTime,returnPlace,departPlace;
	private LinearLayout placeContainer,addNewRoot;
	private TextView addNewText;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentLayout,filesRoot,addFileButton;
	
	/**
	 * Owns the attachment views and the list of FileItemContent entries sent with the submission;
	 * deleting an entry goes back through its listener to remove().
	 */
	private AttachmentListController attachmentManager;				
	/**
	 * Target file for the camera capture, set in takePhoto and read again when request code 8
	 * returns in onActivityResult.
	 */
	private String photoPath="";
	
	/**
	 * Only stores its arguments; the cast throws ClassCastException if the activity is not a
	 * CreateApplicationActivity or the data is not an ApplicationWrapper.
	 */
	@Override
	public void bindData(Activity activity, Object data, int index) {
		this.activity=(CreateApplicationActivity) activity;
		this.pageIndex=index;
		this.wrapper=(ApplicationWrapper)data;
	}

	/**
	 * Does nothing until a wrapper has been bound; it needs the views from onCreateView because
	 * bindWrapper writes straight into them.
	 */
	@Override
	public void refreshData(boolean force) {
		if(wrapper!=null){
			bindWrapper(wrapper);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater=inflater;
		View pageRoot = this.inflater.inflate(R.layout.page_create_application_travel, container,false) ;
		
		initViews(pageRoot);
		
		return pageRoot;
	}
	
	/**
	 * The date items in the depart and return rows open showDatePicker, while the place and detail
	 * items get empty click handlers. Each date/place pair is sized to half the screen width so
	 * the two share one line.
	 */
	private void initViews(View pageRoot){
		final LinearLayout departRoot=(LinearLayout)pageRoot.findViewById(R.id.setting_travel_start);
		departTime=(ApplicationSettingItemView)departRoot.findViewById(R.id.setting_1);
		departTime.setData(0,"",new ItemClickListener(){
			@Override
			public void onItemClick() {
				showDatePicker(departTime);
			}
		});
		this.setHalfWidth(departTime);
		
		departPlace=(ApplicationSettingItemView)departRoot.findViewById(R.id.setting_2);
		departPlace.setData(1,"",new ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth((RelativeLayout)departRoot.findViewById(R.id.setting_2_root));
		
		final LinearLayout returnRoot=(LinearLayout)pageRoot.findViewById(R.id.setting_travel_end);
		returnTime=(ApplicationSettingItemView)returnRoot.findViewById(R.id.setting_1);
		returnTime.setData(0,"",new ItemClickListener(){
			@Override
			public void onItemClick() {
				showDatePicker(returnTime);
			}
		});
		this.setHalfWidth(returnTime);
		
		returnPlace=(ApplicationSettingItemView)returnRoot.findViewById(R.id.setting_2);
		returnPlace.setData(1,"",new ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth((RelativeLayout)returnRoot.findViewById(R.id.setting_2_root));
		
		detailItem=(ApplicationSettingItemView)pageRoot.findViewById(R.id.setting_detail);
		detailItem.setData(1,"",new ItemClickListener(){
			@Override
			public void onItemClick() {
			}
		});
		
		attachmentScroll=(HorizontalScrollView)pageRoot.findViewById(R.id.create_announcement_scrollview);
		// The attachment scroll and files area start hidden; the controller gets both containers
		// and decides when to show them.
		attachmentScroll.setVisibility(View.GONE);
		attachmentLayout=(LinearLayout)pageRoot.findViewById(R.id.create_announcement_attachment);
		filesRoot=(LinearLayout)pageRoot.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);
		
		attachmentManager=new AttachmentListController(activity,true,attachmentScroll,attachmentLayout,filesRoot,null,new AttachmentListController.ActionListener(){
			@Override
			public void onDelete(Object tag) {
				attachmentManager.remove(tag);
			}
			
			@Override
			public void onUploadResult(Object tag, UploadFileResultContent result,
					String msg) {	
			}
		});
		
		addFileButton=(LinearLayout) pageRoot.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFileDialog();
			}
		});
		
		// When the keyboard listener reports state -2, the text editors are refreshed after a 100
		// ms delay posted on the attachment scroll view.
		final Runnable refreshParas=new Runnable(){
			@Override
			public void run() {
				refreshSecondEditors();
			}
		};
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(int newState) {
				if(newState==-2 ){
					attachmentScroll.postDelayed(refreshParas, 100);
				}
			}
		});
		
		placeContainer=(LinearLayout)pageRoot.findViewById(R.id.setting_travel_place_root);
		addNewRoot=(LinearLayout)pageRoot.findViewById(R.id.add_new_root);
		addNewRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDestinationRow(false,null);
			}
		});
		addNewText=(TextView)pageRoot.findViewById(R.id.add_new_text);
		
		activity.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		// A new application gets one fixed destination row without a delete button; an edited one
		// gets its rows from bindWrapper instead.
		if(wrapper==null){
			addDestinationRow(true, null);
		}
	}
	
	/**
	 * Inflates a destination row and appends it to placeContainer before reading getChildCount, so
	 * the count already includes the new row. The date half opens the picker, and when item is
	 * given its arrival date and name are filled in.
	 */
	private void addDestinationRow(boolean addFirst,final DestinationItem item){
		final View view=inflater.inflate(R.layout.listarray_application_travel, null);
		placeContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	
		final ApplicationSettingItemView placeView=(ApplicationSettingItemView)view.findViewById(R.id.setting_1);
		placeView.setData(0,"",new ItemClickListener(){
			@Override
			public void onItemClick() {
				showDatePicker(placeView);
			}
		});
		this.setHalfWidth(placeView);
		
		final ApplicationSettingItemView nameView=(ApplicationSettingItemView)view.findViewById(R.id.setting_2);
		// The title numeral is the new row's 1-based position; for the first row the count is 1
		// right after addView.
		nameView.setData(1,""+CommonUtils.toChineseNumeral(placeContainer.getChildCount())+"", new ItemClickListener() {
			@Override
			public void onItemClick() {
				
			}
		});
		setHalfWidth((RelativeLayout)view.findViewById(R.id.setting_2_root));
		
		LinearLayout deleteButton=(LinearLayout) view.findViewById(R.id.setting_2_delete);
		// Only the first row (addFirst) hides its delete button, so the page cannot be emptied of
		// destinations through the UI.
		if(addFirst){
			deleteButton.setVisibility(View.GONE);
		}else{
			deleteButton.setVisibility(View.VISIBLE);
		}
		deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmRemoveDestination(view);
			}
		});
		
		// The "add new" label shows the number the next row would get; after the first row it
		// reads as 2.
		addNewText.setText(""+CommonUtils.toChineseNumeral(placeContainer.getChildCount() +1)+"");
	
		if(item!=null){
			placeView.setTextContent(CommonUtils.toDateOnly(item.getArrdate()));
			nameView.setTextContent(item.getName());
		}
	}
	
	/**
	 * Asks for confirmation; only the positive button removes the row and then renumbers the rest.
	 */
	private void confirmRemoveDestination(final View targetView){
		AlertDialog dialog=DialogUtils2.createTitledDialog(activity, "确定移除目的地?").setPositiveButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				placeContainer.removeView(targetView);
				refreshDestinationTitles();
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();
		dialog.show();
	}
	
	/**
	 * Gives each remaining row its position as title; removing row 2 of 3 turns the old row 3 into
	 * row 2 and sets the add label to 3.
	 */
	private void refreshDestinationTitles(){
		for(int i=0;i<placeContainer.getChildCount();i++){
			ApplicationSettingItemView nameView=(ApplicationSettingItemView)placeContainer.getChildAt(i).findViewById(R.id.setting_2);
			nameView.setTitle(""+CommonUtils.toChineseNumeral(i+1)+"");
		}
		addNewText.setText(""+CommonUtils.toChineseNumeral(placeContainer.getChildCount() +1)+"");
	}
	
	/**
	 * Refreshes every text-entry item: both places, the detail item and each destination name.
	 */
	private void refreshSecondEditors(){
		departPlace.refresh();
		returnPlace.refresh();
		detailItem.refresh();
		
		for(int i=0;i<placeContainer.getChildCount();i++){
			ApplicationSettingItemView nameView=(ApplicationSettingItemView)placeContainer.getChildAt(i).findViewById(R.id.setting_2);
			nameView.refresh();
		}
	}
	
	/**
	 * Refreshes every date item: departure, return and each destination's arrival date.
	 */
	private void refreshFirstEditors(){
		departTime.refresh();
		returnTime.refresh();
		
		for(int i=0;i<placeContainer.getChildCount();i++){
			ApplicationSettingItemView timeView=(ApplicationSettingItemView)placeContainer.getChildAt(i).findViewById(R.id.setting_1);
			timeView.refresh();
		}
	}
	
	/**
	 * Seeds a date picker from the item's current text, falling back to today when it is empty,
	 * and writes the confirmed date back to the same item.
	 */
	private void showDatePicker(final ApplicationSettingItemView itemView){
		String text=itemView.getTextContent();
		final GregorianCalendar gcDate;
		// Non-empty text is parsed by date4j's DateTime and turned into milliseconds in the
		// device's default time zone.
		if(!text.equals("")){
			DateTime dt=new DateTime(text);
			
			gcDate=new GregorianCalendar();
			gcDate.setTimeInMillis(dt.getMilliseconds(TimeZone.getDefault()));
		}else{
			gcDate=null;
		}
		
		int year,month,day;
		if(gcDate==null){
			GregorianCalendar calendar=new GregorianCalendar();
			year=calendar.get(Calendar.YEAR);
			// Calendar months are 0-based; the +1 here is undone by month-1 in initDate, so the
			// picker receives the 0-based month.
			month=calendar.get(Calendar.MONTH)+1;
			day=calendar.get(Calendar.DAY_OF_MONTH);
		}else{
			year=gcDate.get(Calendar.YEAR);
			month=gcDate.get(Calendar.MONTH)+1;
			day=gcDate.get(Calendar.DAY_OF_MONTH);
		}

		final DateTimePicker picker=new DateTimePicker(activity);
		picker.initDate(year, month-1, day);
		
		final AlertDialog dialog=DialogUtils2.createTitledDialog(activity, "").setView(picker.getView()).setPositiveButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker's month is treated as 1-based, since month-1 is passed to
				// GregorianCalendar below.
				int month=picker.getMonth();
				int day=picker.getDay();
				int year=picker.getYear();
				
				GregorianCalendar utcTime=new GregorianCalendar();
				// Midnight local time on the picked day, formatted as yyyy-MM-dd, the same form
				// that toDateOnly supplies when a wrapper is bound.
				GregorianCalendar time=new GregorianCalendar(year, month-1, day,0,0);
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String strDate=format.format(time.getTime());
				itemView.setTextContent(strDate);
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
		
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int minute,
				int second) {
				dialog.setTitle(picker.getDateText());
			}
		});
		dialog.setTitle(picker.getDateText());
		
		// Each dismissal, whether by confirm or cancel, refreshes all date items so the new text
		// shows.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshFirstEditors();
			}
		});
	}
	
	/**
	 * Offers the attachment sources, which lead to takePhoto, openGallery or the file chooser;
	 * each result comes back through onActivityResult.
	 */
	public void showAddFileDialog() {
		List<CharSequence> list=new ArrayList<CharSequence>();
		list.add("");
		list.add("");
		list.add("");
		list.add("");
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				
				CharSequence str = items[item];
				if (str.equals("")) {
					takePhoto();
				} else if (str.equals("")) {
					openGallery();
				}else if (str.equals("")){
					ActivityNavigator.startFileChooser(activity);
				}
			}
		};
		android.app.AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "").setItems(items, listener).setTitle("");
		builder.create().show();
	}
	
	/**
	 * Captures to a file named by the current millisecond under IMAGE_DIR; request code 8 sends
	 * the result to the camera branch of onActivityResult.
	 */
	public void takePhoto() {
		photoPath = AppConstants.IMAGE_DIR+System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}
	
	public void openGallery() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}
	
	/**
	 * Adds each path as an attachment of type "1", the type used for every image path on this
	 * page.
	 */
	public void addPhotos(List<String> photoList) {
		for (String path : photoList) {
			FileItemContent f = new FileItemContent();
			f.setFile_path(path);
			f.setType("1");
			
			attachmentManager.add(f);
		}
	}
	
	/**
	 * Non-image files get type "3" and keep the chooser's display name.
	 */
	private void addFile(String filePath,String fileName) {
		FileItemContent f = new FileItemContent();
		f.setFile_path(filePath);
		f.setType("3");
		f.setFile_name(fileName);
		
		attachmentManager.add(f);
	}
	
	
	
	/**
	 * Requires the view's layout params to be LinearLayout.LayoutParams, otherwise the cast
	 * throws; the width is half of getScreenWidthMinusDp with 0 dp subtracted.
	 */
	private void setHalfWidth(View view){
		android.widget.LinearLayout.LayoutParams layoutParams=(android.widget.LinearLayout.LayoutParams)view.getLayoutParams();
		layoutParams.width=CommonUtils.getScreenWidthMinusDp(activity, 0)/2;
		view.setLayoutParams(layoutParams);
	}
	
	/**
	 * Fills the editors from an existing application: the optional description and attachments,
	 * the start and end fields, then one row per destination.
	 */
	public void bindWrapper(ApplicationWrapper wrapper){
		if(wrapper.getDesc()!=null){
			detailItem.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> attachments=wrapper.getDesc().getAttachments();
			if(attachments !=null){
				attachmentManager.setFileItems(attachments);
			}
		}
		departTime.setTextContent(CommonUtils.toDateOnly(wrapper.getItem().getStime()));
		departPlace.setTextContent(wrapper.getItem().getStartloc());
		returnTime.setTextContent(CommonUtils.toDateOnly(wrapper.getItem().getEtime()));
		returnPlace.setTextContent(wrapper.getItem().getBackloc());
		
		
		// The first destination row is added without a delete button, which matches the single
		// default row of a new application.
		if(wrapper.getItem().getDsts()!=null&&!wrapper.getItem().getDsts().isEmpty()){
			for(int i=0;i<wrapper.getItem().getDsts().size();i++){
				addDestinationRow(i==0,wrapper.getItem().getDsts().get(i));
			}
		}
		
		// Both refreshes run after all rows exist, so the new destination rows are redrawn as
		// well.
		refreshSecondEditors();
		refreshFirstEditors();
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
	 * The three request checks are separate ifs, but only one request code can match a given
	 * result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera result is copied with createTempUploadImage; a null or empty path adds
		// nothing.
		if (requestCode == 8
				&& resultCode == Activity.RESULT_OK) {
			String path = CommonUtils.createTempUploadImage(photoPath);
			if (path != null && !path.equals("")) {
				List<String> list = new ArrayList<String>();
				list.add(path);
				addPhotos(list);
			}
		}  if (requestCode == 11
				&& resultCode == Activity.RESULT_OK) {
			// The photo selector's result list is read from the "key_photos" extra.
			List<String> list = (List) data.getExtras().getSerializable("key_photos");
			addPhotos(list);
		}  if(requestCode==31
				&& resultCode == Activity.RESULT_OK){
			String filePath=data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName=data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			// A chosen file that CommonUtils.isImageFile accepts is added as a photo, and any
			// other file as a named document.
			if(filePath!=null&&filePath.equals("")==false){
				if(CommonUtils.isImageFile(filePath)){
					List<String> list=new ArrayList<String>();
					list.add(filePath);
					this.addPhotos(list);
				}else{	
					addFile(filePath,fileName);
				}
			}
		}
	}
	
	/**
	 * True when any field, attachment or approver has been set, or when more than one destination
	 * row exists; a single default row counts as content only through the other fields.
	 */
	public boolean hasContent(){
		boolean result=false;
		if(!detailItem.getTextContent().equals("")||
				!this.attachmentManager.getFileItems().isEmpty()||	
				!activity.getApproverIds().isEmpty()||
				!departTime.getTextContent().equals("")||
				!returnTime.getTextContent().equals("")||
				!departPlace.getTextContent().equals("")||
				!returnPlace.getTextContent().equals("")||
				placeContainer.getChildCount()>1
				){
			result=true;
		}
		return result;
	}
	
	/**
	 * Checks the fields in order (departure time, departure place, return time, return place,
	 * approvers, then each destination's date and name), shows a toast for the first one missing
	 * and returns without submitting.
	 */
	private void submit(){
		String strDepartTime=departTime.getTextContent();
		String strReturnTime=returnTime.getTextContent();
		String strDepartPlace=departPlace.getTextContent();
		String strReturnPlace=returnPlace.getTextContent();
		String strDetailDesc=detailItem.getTextContent();
		
		if(strDepartTime.equals("")){
			CommonUtils.showToast("请选择出发时间",10);
			return;
		}else{
			strDepartTime=strDepartTime+"";
		}
		
		if(strDepartPlace.equals("")){
			CommonUtils.showToast("请输入出发地点",10);
			return;
		}
		
		if(strReturnTime.equals("")){
			CommonUtils.showToast("请选择返回时间",10);
			return;
		}else{
			strReturnTime=strReturnTime+"";
		}
		
		if(strReturnPlace.equals("")){
			CommonUtils.showToast("请输入返回地点",10);
			return;
		}
		
		// Approvers come from the host activity and at least one is required; followers are read
		// later and may be empty.
		ArrayList<String> approverIds=activity.getApproverIds();
		if(approverIds.isEmpty()){
			CommonUtils.showToast("请选择审批人", 10);
			return;
		}
		
		ItemData data=new ItemData();
		data.setStime(strDepartTime);
		data.setEtime(strReturnTime);
		data.setStartloc(strDepartPlace);
		data.setBackloc(strReturnPlace);
		
		// Destinations are attached only when rows exist. Any row with a blank field stops the
		// whole submission with a toast built from that row's title.
		if(this.placeContainer.getChildCount()>0){
			ArrayList<DestinationItem> destinations=new ArrayList<DestinationItem>();
			for(int i=0;i<placeContainer.getChildCount();i++){
				View destinationRow=placeContainer.getChildAt(i);
				ApplicationSettingItemView timeItem=(ApplicationSettingItemView)destinationRow.findViewById(R.id.setting_1);
				ApplicationSettingItemView nameItem=(ApplicationSettingItemView)destinationRow.findViewById(R.id.setting_2);
				String strTime=timeItem.getTextContent();
				String strName=nameItem.getTextContent();
				String rowTitle=nameItem.getTitle();
				
				if(strTime.equals("")){
					CommonUtils.showToast(""+rowTitle+"",10);
					return;
				}else{
					strTime=strTime+"";
				}
				
				if(strName.equals("")){
					CommonUtils.showToast(""+rowTitle,10);
					return;
				}
				
				DestinationItem item=new DestinationItem();
				item.setName(strName);
				item.setArrdate(strTime);
				destinations.add(item);
			}
			data.setDsts(destinations);
		}
		
		// Passes the host's application type, the built item, the detail text and the current
		// attachment list to the activity, which performs the submission.
		ArrayList<String> followIds=activity.getFollowerIds();
		activity.submitApplication(activity.getApplicationType(), data, null, approverIds, followIds, strDetailDesc,"",this.attachmentManager.getFileItems());
	}
}
