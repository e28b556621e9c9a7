/*
 * Shows one work record, fetched by the id passed in the intent: its author, a status line that
 * depends on the record type, the linked customer, group, task or sales opportunity, a map
 * preview, attachments, likes and the comment count. onCreate sets up the views and the map and
 * then calls loadRecordDetail, which stores the fetched item in workRecord and calls refreshViews.
 * Every bind method reads workRecord, so they run only after a successful load. Comments go
 * through a TaskChatDialog panel; while it exists, matching chat events are handed to it,
 * otherwise they are appended to workRecord's own comment list. Likes are toggled with a
 * StatusRequest, deletion runs in DeleteRecordTask, and the caller gets either RESULT_OK with
 * likes and comment count, or result code 57 after a delete.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.request.LabelRequest;
import com.smart.request.RequestCallback;
import com.smart.request.BaseRequest;
import com.smart.base.ActivityNavigator;
import com.smart.base.Router;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskChatDialog;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.AttachmentListController;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkRecordDetailContent;
import com.smart.content.WorkRecordListContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.custom.DropDownMenu;
import com.smart.net.ServerApi;
import com.smart.request.StatusRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Every AMapLocationListener callback is empty, so location updates are ignored and the map only
 * shows the location stored in the record. TaskChatDialog.PanelListener supplies onPanelShown and
 * onPanelHidden, which drive the scale animation of the detail content.
 */
public class CrmWorkRecordDetailActivity extends GroupsBaseActivity implements AMapLocationListener,TaskChatDialog.PanelListener{
	public final static String ACTION_NOTIFY_WORKRECORD = "action.notify.ai.workrecord";
	private RelativeLayout topRoot;
	private RelativeLayout workRecordDetailContent;
	private LinearLayout zanBtn;
	private LinearLayout commentBtn;
	
	private RelativeLayout contentRoot;
	private LoadingView waitLoading;

	private LinearLayout rightButton;
	private ImageView zanImg;
	private TextView commentNumText;
	private TextView titleText;
	private TextView timeText;
	private TextView contentText;
	private TextView zanUserText;
	
	private ImageView typePic;
	private CircleAvatar avatar;
	
	private RelativeLayout locationRoot;
	private MapView mapView;
	private TextView locationNameText;
	private RelativeLayout locationAvatarRoot;
	private CircleAvatar locationAvatar;
	private LinearLayout locationNameRoot;
	
	private LinearLayout customerRoot;
	private LinearLayout customerStatusRoot;
	private TextView customerStatus;
	private TextView customerContentText;
	private TextView customerText;
	private ImageView salesOpportunityTypePic;
	
	
	private LinearLayout taskRoot;
	private TextView taskContent;
	private LinearLayout taskCustomerRoot;
	private TextView taskCustomerText;
	private ImageView taskTypePic;
	
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	
	/**
	 * Set from the intent in onCreate. It is used for the detail request, the read-mark key
	 * "workrecord_"+id, the result intents, matching incoming chat events and the delete call.
	 */
	private String recordId="";
	
	/**
	 * Stays null until loadRecordDetail succeeds. After that it is the single shared model: likes
	 * and comments are changed on it in place, and saveResult reads it.
	 */
	private WorkRecordListContent.WorkRecordItemContent workRecord = null;
	
	private int imageSize45 = CommonUtils.dpToPx(45.0F);
	private int imageSize60 = CommonUtils.dpToPx(60.0F);
	private VoiceRecordHelper voiceHelper;
	private AMap aMap;    //地图
	
	private AttachmentListController attachmentController;
	private TaskChatDialog taskChatDialog;
	private boolean openCommentOnLoad = false;   //是否在加载后立即显示评论窗口
	/**
	 * While this is non-null a delete request is in flight, so a second confirmation does not
	 * start another one. onDeleteDone sets it back to null whether the delete succeeded or failed.
	 */
	private DeleteRecordTask deleteTask = null;   //删除工作记录task

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_work_record_detail);
		
		initViews();
		
		recordId = getIntent().getStringExtra("INTENT_RECORD_ID_KEY");
		openCommentOnLoad = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",false);
		
		// MapView needs the activity lifecycle forwarded to it; onResume, onPause,
		// onSaveInstanceState and onDestroy below do the same. It must receive onCreate before
		// getMap is called in initMap.
		mapView.onCreate(savedInstanceState);
		initMap();
		
		loadRecordDetail();
		
		// Acts as the default result, so leaving before the record has loaded reports a cancel.
		// saveResult replaces it with RESULT_OK once a record is present.
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Looks up the views and attaches the click handlers. The location block and the menu button
	 * start hidden; bindBasicInfo reveals them only when the loaded record calls for it.
	 */
	private void initViews() {
		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveResult runs before finish so the caller receives the current likes and
				// comment count.
				saveResult();
				finish();
			}
		});
		TextView backText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		backText.setText("工作记录");
		
		avatar = (CircleAvatar)findViewById(R.id.record_avatar);
		titleText = (TextView)findViewById(R.id.record_title);
		timeText = (TextView)findViewById(R.id.record_time);
		contentText = (TextView)findViewById(R.id.record_content);
		
		locationRoot = (RelativeLayout)findViewById(R.id.record_location_root);
		mapView = (MapView)findViewById(R.id.record_location_map);
		locationRoot.setVisibility(View.GONE);
		locationNameText = (TextView)findViewById(R.id.record_location_name);
		
		locationAvatarRoot = (RelativeLayout)findViewById(R.id.record_location_avatar_root);
		locationAvatar = (CircleAvatar)findViewById(R.id.record_location_avatar);
		
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		// Becomes visible in bindBasicInfo only when the current user wrote the record, which
		// limits deletion to the author.
		rightButton.setVisibility(View.INVISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu has a single entry. The selection is matched by its text, so the label
				// added here and the string checked in onItemSelected must stay identical.
				ArrayList<String> itemArray = new ArrayList<String>();
				itemArray.add("删除");
				
				new DropDownMenu(CrmWorkRecordDetailActivity.this,itemArray,new DropDownMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object result) {
						String name = (String)result;
						if(name.equals("删除")) {
							showDeleteConfirm();
						}
					}
				}).show(rightButton);
			}
		});
		
		picScrollView = (HorizontalScrollView)this.findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout)this.findViewById(R.id.pic_root);
		fileRoot = (LinearLayout)this.findViewById(R.id.file_root);
		
		// The helper is bound with no saved state and no view. It is only used for voice
		// attachment playback through attachmentController, and playback is cancelled in onPause.
		voiceHelper = new VoiceRecordHelper(this);
		voiceHelper.bindViews((Bundle) null, (View) null);
		attachmentController = new AttachmentListController(this, false, 
				picScrollView, picRoot, fileRoot,voiceHelper,null);
		
		commentBtn = (LinearLayout)findViewById(R.id.record_comment_btn);
		commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCommentInput();
			}
		});
		commentNumText = (TextView)findViewById(R.id.record_comment_num_text);
		zanBtn = (LinearLayout)findViewById(R.id.record_zan_btn);
		zanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the record as it is at click time; toggleEvaluation dereferences it, so
				// it relies on a completed load.
				toggleEvaluation(workRecord);
			}
		});
		zanImg = (ImageView)findViewById(R.id.record_zan_img);
		locationNameRoot = (LinearLayout)findViewById(R.id.record_location_name_root);
		customerRoot = (LinearLayout)findViewById(R.id.record_customer_root);
		customerText = (TextView)findViewById(R.id.record_customer_text);
		taskRoot = (LinearLayout)findViewById(R.id.record_task_root);
		taskContent = (TextView)findViewById(R.id.record_task_content);
		taskCustomerRoot = (LinearLayout)findViewById(R.id.record_task_customer_root);
		taskCustomerText = (TextView)findViewById(R.id.record_task_customer_text);
		topRoot = (RelativeLayout)this.findViewById(R.id.top_root);
		workRecordDetailContent = (RelativeLayout)this.findViewById(R.id.work_record_detail_content);
		customerRoot = (LinearLayout)this.findViewById(R.id.record_customer_root);
		customerText = (TextView)this.findViewById(R.id.record_customer_text);
		
		waitLoading = (LoadingView)findViewById(R.id.wait_loading);
		contentRoot = (RelativeLayout)findViewById(R.id.content_root);
		customerStatusRoot = (LinearLayout)findViewById(R.id.record_customer_status_root);
		customerStatus = (TextView)findViewById(R.id.record_customer_status);
		zanUserText = (TextView)findViewById(R.id.record_zan_user_text);
		typePic = (ImageView)findViewById(R.id.record_type_pic);
		taskTypePic = (ImageView)findViewById(R.id.record_task_type_pic);
		customerContentText = (TextView)findViewById(R.id.record_customer_content);
		salesOpportunityTypePic = (ImageView)findViewById(R.id.record_sales_opportunity_type_pic);
	}
	
	/**
	 * Only writes a result after a record has loaded. The comment count is sent as a string: a
	 * list of 3 comments gives "3", and a null list gives "0".
	 */
	private void saveResult() {
		if (workRecord!=null){
			Intent it = new Intent();
			it.putStringArrayListExtra("INTENT_RECORD_EVALUATION_KEY", workRecord.getEvaluations());
			it.putExtra("INTENT_RECORD_COMMENT_COUNT_KEY", ""+(workRecord.getComments()==null?0:workRecord.getComments().size()));
			it.putExtra("INTENT_RECORD_ID_KEY", recordId);
			setResult(RESULT_OK,it);
		}
	}
	
	/**
	 * "是" starts the delete task on the shared BaseRequest executor unless one is already running;
	 * "否" just closes the dialog.
	 */
	private void showDeleteConfirm() {
		AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(this,"确定删除工作记录?");
		dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (deleteTask == null) {
					deleteTask = new DeleteRecordTask();
					deleteTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		dialog.show();
	}
	
	/**
	 * onStart hides the content behind the loading view. On success the views are swapped back,
	 * the record is stored and everything is rebound. On failure the activity finishes.
	 */
	private void loadRecordDetail() {
		LabelRequest request = new LabelRequest(recordId);
		request.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				waitLoading.setVisibility(View.VISIBLE);
				contentRoot.setVisibility(View.GONE);
			}

			@Override
			public void onComplete(BaseContent result) {
				if (CommonUtils.checkResponseSuccess(result,CrmWorkRecordDetailActivity.this,false)) {
					waitLoading.setVisibility(View.GONE);
					contentRoot.setVisibility(View.VISIBLE);
					WorkRecordDetailContent detailContent = (WorkRecordDetailContent)result;
					workRecord = detailContent.getData();
					refreshViews();
					// When a comment panel is already open, it receives the new record. Otherwise
					// the panel is opened once when the intent asked for it, and the flag is
					// cleared so a later reload does not open it again.
					if (taskChatDialog != null) {
						taskChatDialog.updateContent(workRecord);
					}else {
						if (openCommentOnLoad) {
							openCommentOnLoad = false;
							showCommentInput();
						}
					}
					// Clears the unread marker for this record under the same key that
					// DeleteRecordTask clears.
					ChatDataManager.getInstance().removeReadMark("workrecord_" +recordId);
				} else {
					finish();
				}
			}
		});
		request.execute2();
	}
	
	/**
	 * At most one panel exists at a time, and only after a record has loaded. The panel is hosted
	 * in topRoot and reports show and hide events back to this activity.
	 */
	private void showCommentInput() {
		if (taskChatDialog == null && workRecord!=null) {
			taskChatDialog = new TaskChatDialog(CrmWorkRecordDetailActivity.this, topRoot,workRecord,CrmWorkRecordDetailActivity.this);
			taskChatDialog.show2(true);
		}
	}
	
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}	
  
	/**
	 * Sets the map up as a static preview with gestures, zoom, compass, scale and my-location all
	 * switched off. Tapping the map opens the full user map instead. It takes location index 1 as
	 * latitude and index 0 as longitude, the same order bindBasicInfo uses.
	 */
	private void showLocation(final Double lat,final Double lng) {
		aMap.getUiSettings().setAllGesturesEnabled(false);

		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				ActivityNavigator.startUserMap((Activity) CrmWorkRecordDetailActivity.this,workRecord.getUser_id(),
						workRecord.getLocation().get(1),
						workRecord.getLocation().get(0),
						(CheckinListContent.CheckinItemContent) null);
			}
		});
		aMap.setMyLocationEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false);

		aMap.getUiSettings().setScaleControlsEnabled(false);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);

		LatLng latLng = new LatLng(lat,lng);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		// Returning true consumes marker taps, so the map's default marker handling never runs.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {
				return true;
			}
		});
		// The marker icon is a snapshot of locationAvatarRoot. Adding it 200 ms later gives the
		// avatar that bindBasicInfo requested a chance to be drawn into that view before it is
		// captured.
		mapView.postDelayed(new Runnable() {
			@Override
			public void run() {
				addLocationMarker(lat,lng);
			}
		},200);
		
	}
	
	/**
	 * Each bind method reads workRecord, which must be non-null here. loadRecordDetail is the only
	 * caller.
	 */
	private void refreshViews() {
		bindBasicInfo();
		bindTaskInfo();
		bindFiles();
		bindEvaluations();
		updateCommentCount();
	}
	
	/**
	 * Sets the author header, the status line, the body text, the customer or group row, the map
	 * and the time. The menu button is hidden first, so a rebind for a different author cannot
	 * leave it visible.
	 */
	private void bindBasicInfo() {
		rightButton.setVisibility(View.INVISIBLE);
		
		final GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(workRecord.getUser_id());
		StringBuilder title = new StringBuilder();
		if (user!=null){
			ImageLoader.getInstance().displayImage(user.getAvatar(), avatar,DefaultBitmaps.getTransparent(),resourceHolder);
			ImageLoader.getInstance().displayImage(user.getAvatar(), locationAvatar,DefaultBitmaps.getTransparent(),resourceHolder);
			title.append(user.getNickname());
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityNavigator.startUserInfo(CrmWorkRecordDetailActivity.this, user);
				}
			});
			// Only the author sees the delete menu.
			if (user.getUser_id().equals(currentUser.getId())){
				rightButton.setVisibility(View.VISIBLE);
			}
		}else {
			avatar.setImageBitmap(DefaultBitmaps.getTransparent());
			avatar.setOnClickListener(null);
			if (workRecord.getNickname().equals("")) {
				title.append("被移除用户");
			}else {
				title.append(workRecord.getNickname()+"(已离职)");
			}
		}
		titleText.setText(title.toString());
		
		
		String content = workRecord.getContent();
		// Types "4", "5" and "6", or any record with a customer status string, get the status
		// line. For example, type "2" with status string "A" shows "将客户标记为" followed by "A". Type
		// "6" also replaces the body with the task's comment, or with "" when the record has no
		// task info.
		if (workRecord.getType().equals("4") || workRecord.getType().equals("6") || workRecord.getType().equals("5") || !workRecord.getCustomer_status_str().equals("")) {
			customerStatusRoot.setVisibility(View.VISIBLE);
			if (workRecord.getType().equals("4")) {
				customerStatus.setVisibility(View.INVISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText("完成了任务");
			}else if (workRecord.getType().equals("6")) {
				customerStatus.setVisibility(View.INVISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText(workRecord.getContent());
				content = workRecord.getTask_info() != null ? workRecord.getTask_info().getComment() : "";
			}else if (workRecord.getType().equals("5")){
				customerStatus.setVisibility(View.VISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText("将销售机会标记为");
				customerStatus.setText(workRecord.getSale_chance_info() == null ? "" : workRecord.getSale_chance_info().getSale_phase_key()+" "+workRecord.getSale_chance_info().getSale_phase_value()+"%");
			}else {
				customerStatus.setVisibility(View.VISIBLE);
				customerContentText.setVisibility(View.VISIBLE);
				customerContentText.setText("将客户标记为");
				customerStatus.setText(workRecord.getCustomer_status_str());
			}
		}else if (!workRecord.getCustomer_id().equals("") && (content.startsWith("呼叫客户。") || content.startsWith("接听客户呼叫。"))) {
			customerStatus.setVisibility(View.INVISIBLE);
			customerContentText.setVisibility(View.VISIBLE);
			if (content.startsWith("呼叫客户。")) {
				customerContentText.setText("呼叫客户。".replace("。", ""));
				content = content.replace("呼叫客户。", "");
			}else if (content.startsWith("接听客户呼叫。")) {
				customerContentText.setText("接听客户呼叫。".replace("。", ""));
				content = content.replace("接听客户呼叫。", "");
			}
		}else {
			customerStatusRoot.setVisibility(View.GONE);
		}
		// The body is hidden when it is empty and always for types "4" and "5"; their text is
		// carried by the status line and the task card.
		if (!content.equals("") && !workRecord.getType().equals("4") && !workRecord.getType().equals("5")) {
			contentText.setVisibility(View.VISIBLE);
			contentText.setText(content);
		}else {
			contentText.setVisibility(View.GONE);
		}
		
		
		// Types "4", "5" and "6" hide this row, because bindTaskInfo shows their linked entity.
		// Type "2" shows a customer, and all other types show a group or "个人".
		if (workRecord.getType().equals("4") || workRecord.getType().equals("5") || workRecord.getType().equals("6")) {
			customerRoot.setVisibility(View.GONE);
		}else {
			if (workRecord.getType().equals("2") || workRecord.getType().equals("5")) {
				typePic.setImageResource(R.drawable.ic_customer_blue);
				// Customer name lookup order: the local customer cache, then the name stored on
				// the record, then the placeholder "无权限客户". The placeholder leaves the row without
				// a click action.
				CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(workRecord.getCustomer_id());
				if (customerItem!=null) {
					customerText.setText(customerItem.getName());
					customerRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Router.getInstance().open("customer/detail/"+workRecord.getCustomer_id());
						}
					});
				}else {
					if (!TextUtils.isEmpty(workRecord.getCustomer_name())) {
						customerText.setText(workRecord.getCustomer_name());
						customerRoot.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Router.getInstance().open("customer/detail/"+workRecord.getCustomer_id());
							}
						});
					}else {
						customerText.setText("无权限客户");
						customerRoot.setOnClickListener(null);
					}
				}
			}else {
				// An empty group id means a personal record. A group id that is no longer found
				// locally shows "已删除部门" and has no click action.
				if (workRecord.getGroup_id().equals("")) {
					customerText.setText("个人");
					typePic.setImageResource(R.drawable.ic_private_blue);
					customerRoot.setOnClickListener(null);
				}else {
					typePic.setImageResource(R.drawable.ic_group_blue);
					GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(workRecord.getGroup_id());
					if (groupInfo != null) {
						customerText.setText(groupInfo.getGroup_name());
						customerRoot.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityNavigator.startGroupSetting(CrmWorkRecordDetailActivity.this, workRecord.getGroup_id());							
								}
						});
					}else {
						customerText.setText("已删除部门");
						customerRoot.setOnClickListener(null);
					}
				}
			}
		}
		// The map appears only when the record has a location name. Location index 1 is used as
		// latitude and index 0 as longitude, and unparsable values become 0.0. For example,
		// ["116.4","39.9"] gives lat 39.9 and lng 116.4.
		if (workRecord.getLoc_name()==null || workRecord.getLoc_name().equals("")) {
			locationRoot.setVisibility(View.GONE);
		}else {
			locationRoot.setVisibility(View.VISIBLE);
			showLocation(CommonUtils.parseDoubleOrDefault(workRecord.getLocation().get(1),0.0),
					CommonUtils.parseDoubleOrDefault(workRecord.getLocation().get(0),0.0));
			locationNameText.setText(workRecord.getLoc_name());
		}
		timeText.setText(CommonUtils.formatTodayYesterday(workRecord.getCreated()));
	}
	
	
	/**
	 * Types "4" and "6" show a task card when task info is present. The card links to the job
	 * detail, and its second row is chosen in order: customer, then project, then group, then
	 * personal. Type "5" reuses the same card for the sales opportunity, with the record's
	 * customer. Every other type, or missing info, hides the card.
	 */
	private void bindTaskInfo() {
		if(workRecord.getType().equals("4") || workRecord.getType().equals("6")) {
			if (workRecord.getTask_info()!=null) {
				salesOpportunityTypePic.setVisibility(View.GONE);
				taskRoot.setVisibility(View.VISIBLE);
				taskRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The task id is read at click time from the current workRecord, so the
						// click still works after a reload replaces the record.
						String taskId = workRecord.getTask_info().getTask_id();
						ArrayList<String> taskIds = new ArrayList<String>();
						taskIds.add(taskId);
						ActivityNavigator.startJobDetail(CrmWorkRecordDetailActivity.this,"", 0,
								taskIds);
					}
				});
				taskContent.setText(workRecord.getTask_info().getTask_content());
				if (!workRecord.getTask_info().getCustomer_id().equals("")) {
					taskTypePic.setImageResource(R.drawable.ic_customer_blue);
					CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(workRecord.getTask_info().getCustomer_id());
					if (customerItem!=null) {
						taskCustomerText.setText(customerItem.getName());
						taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Router.getInstance().open("customer/detail/"+workRecord.getTask_info().getCustomer_id());
							}
						});
					}else {
						if (!TextUtils.isEmpty(workRecord.getCustomer_name())) {
							taskCustomerText.setText(workRecord.getCustomer_name());
							taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Router.getInstance().open("customer/detail/"+workRecord.getCustomer_id());
								}
							});
						}else {
							taskCustomerText.setText("无权限客户");
							taskCustomerRoot.setOnClickListener(null);
						}
					}
				}else if (!workRecord.getTask_info().getProject_id().equals("")) {
					taskTypePic.setImageResource(R.drawable.ic_project_blue);
					taskCustomerText.setText(workRecord.getTask_info().getProject_title());
					taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Router.getInstance().open("project/detail/"+workRecord.getTask_info().getProject_id());
						}
					});
				}else if (!workRecord.getTask_info().getGroup_id().equals("")) {
					taskTypePic.setImageResource(R.drawable.ic_group_blue);
					GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(workRecord.getTask_info().getGroup_id());
					if (groupInfo!=null) {
						taskCustomerText.setText(groupInfo.getGroup_name());
						taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ActivityNavigator.startGroupSetting(CrmWorkRecordDetailActivity.this, workRecord.getTask_info().getGroup_id());
							}
						});
					}else {
						taskCustomerText.setText("已删除部门");
						taskCustomerRoot.setOnClickListener(null);
					}
				}else {
					taskTypePic.setImageResource(R.drawable.ic_private_blue);
					taskCustomerText.setText("个人");
					taskCustomerRoot.setOnClickListener(null);
				}
			}else {
				taskRoot.setVisibility(View.GONE);
			}
		}else if (workRecord.getType().equals("5")) {
			// Shows the opportunity icon, which the task branch hides, and links the card to the
			// opportunity detail route.
			if (workRecord.getSale_chance_info()!=null) {
				taskRoot.setVisibility(View.VISIBLE);
				salesOpportunityTypePic.setVisibility(View.VISIBLE);
				taskRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String saleChanceId = workRecord.getSale_chance_info().getSale_chance_id();
						Router.getInstance().open("opportunity/detail/"+saleChanceId);
					}
				});
				taskContent.setText(workRecord.getSale_chance_info().getSale_chance_name());
				if(!workRecord.getCustomer_id().equals("")){
					taskTypePic.setImageResource(R.drawable.ic_customer_blue);
					CustomerListContent.CustomerItemContent  customerContent = ChatDataManager.getInstance().getCustomerItem(workRecord.getCustomer_id());
					if (customerContent!=null) {
						taskCustomerText.setText(customerContent.getName());
						taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Router.getInstance().open("customer/detail/"+workRecord.getCustomer_id());
							}
						});
					}else {
						if (!TextUtils.isEmpty(workRecord.getCustomer_name())) {
							taskCustomerText.setText(workRecord.getCustomer_name());
							taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Router.getInstance().open("customer/detail/"+workRecord.getCustomer_id());
								}
							});
						}else {
							taskCustomerText.setText("无权限客户");
							taskCustomerRoot.setOnClickListener(null);
						}
					}
					taskTypePic.setImageResource(R.drawable.ic_customer_blue);
				}
			}else {
				taskRoot.setVisibility(View.GONE);
			}
		}else {
			taskRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCustomEvent(Object event) {
		if (event instanceof GroupChatContent ){
			GroupChatContent result = (GroupChatContent)event;
			if (result!=null && recordId.equals(CommonUtils.extractIdFromKey(result.getParams().getIdentify_id()))  
					&& result.getType().equals("workrecord_notice") && 
					(result.getParams().getMsg_type().equals("workrecord_comment") || result.getParams().getMsg_type().equals("pic") || result.getParams().getMsg_type().equals("voice"))) {  
				// The event is cloned so that the setContent below changes only the copy, never
				// the shared event object.
				GroupChatContent msg = (GroupChatContent)result.deepClone();
				if (taskChatDialog!=null) {   //如果评论对话框存在
					// While the panel exists, it decides what happens to the message, and its
					// result is returned.
					return taskChatDialog.matchesIdentity(msg);
				}else {   //评论对话框如果不存在
					// With no panel open, the message is turned into a comment on workRecord. The
					// list is created first if it is null, so the count and saveResult see the new
					// comment.
					if (workRecord != null) {
						ArrayList<CustomerCommentsItemContent> comments = workRecord.getComments();
						if (comments == null) {
							comments = new ArrayList<CustomerCommentsItemContent>();
							workRecord.setComments(comments);
						}
						// A non-empty msg_data takes the place of the message content before
						// conversion.
						if (!msg.getParams().getMsg_data().equals("")) {
							msg.setContent(msg.getParams().getMsg_data());
						}
						comments.add(TaskChatDialog.toComment(msg));
						updateCommentCount();
					}
				}
			}
		}
		return false;
	}
	
	private void bindFiles() {
		attachmentController.setFileItems(workRecord.getFiles());
	}
	
	/**
	 * Shows the liked-by line as the joined user names followed by "点了赞". It stays blank when
	 * nobody has liked the record or when none of the ids resolve to a name. The thumb icon is
	 * pressed when the current user's id is in the list.
	 */
	private void bindEvaluations() {
		if(workRecord.getEvaluations()==null || workRecord.getEvaluations().isEmpty()) {
			zanUserText.setText("");
		}else {
			String zanNames = CommonUtils.joinUserNamesFromIds(workRecord.getEvaluations());
			if(!zanNames.equals("")) {
				zanUserText.setText(zanNames+"点了赞");
			}else {
				zanUserText.setText("");
			}
		}
		if (workRecord.isEvaluate(currentUser.getId())) {
			zanImg.setImageResource(R.drawable.ic_good_press);
		}else {
			zanImg.setImageResource(R.drawable.ic_good);
		}
	}
	
	/**
	 * Counts the comments on workRecord, with null counted as 0. It is called after a load, after
	 * an incoming comment and when the panel is finally closed.
	 */
	private void updateCommentCount() {
		int commentCount = workRecord.getComments() != null ? workRecord.getComments().size() : 0;
		commentNumText.setText(""+commentCount);
	}
	
	/**
	 * Adds a fixed, non-draggable marker whose icon is the snapshot of the author avatar block.
	 */
	private void addLocationMarker(Double lat,Double lng) {
		
		MarkerOptions mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(new LatLng(lat,lng));
		mMarkerOptions.draggable(false);
		mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(captureAvatarBitmap()));
		aMap.addMarker(mMarkerOptions);
	}

	
	private Bitmap captureAvatarBitmap() {
		return CommonUtils.captureViewBitmap(locationAvatarRoot, 0);
	}

	@Override
	public void onUserChanged(boolean isLogin) {
		// Reloads the voice helper's user profile when the login state changes.
		voiceHelper.loadUserProfile();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops any voice attachment that is still playing when the screen leaves the foreground.
		voiceHelper.cancelPlayback();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(taskChatDialog!=null){
    		taskChatDialog.onActivityResult(requestCode,resultCode,data);
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if(taskChatDialog!=null && keyCode==KeyEvent.KEYCODE_BACK){
			taskChatDialog.hide(true);
		}else {
			saveResult();
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onPanelHidden(boolean animate) {
		if (!animate) {
			taskChatDialog = null;
			updateCommentCount();
		}else {
			ViewPropertyAnimator.animate(workRecordDetailContent).setDuration(300L).scaleX(1f).scaleY(1f);
		}
	}

	@Override
	public void onPanelShown(boolean animate) {
		// Shrinks the detail content to 95% over 300 ms while the panel is shown; onPanelHidden
		// scales it back to 1.
		if (animate) {
			ViewPropertyAnimator.animate(workRecordDetailContent).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
		}
	}
	
	/**
	 * The requested state is the opposite of the current user's current like state. For example,
	 * if the user is not in the list, isEvaluate is true and a like is sent. The local list and
	 * the icon change only after the server reports success, so a failed request leaves the UI as
	 * it was.
	 */
	private void toggleEvaluation(final WorkRecordListContent.WorkRecordItemContent target) {
		final UserProfile user = UserSession.getCurrentUser();
		final boolean isEvaluate = !target.isEvaluate(user.getId());
		StatusRequest request = new StatusRequest(target.getId(), isEvaluate);
		request.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				showSubmitProgress();
			}

			@Override
			public void onComplete(BaseContent result) {
				dismissProgress();
				if (CommonUtils.checkResponseSuccess(result,CrmWorkRecordDetailActivity.this,false)) {
					if (isEvaluate) {
						target.addEvaluation(user.getId());
					} else {
						target.removeEvaluation(user.getId());
					}
					bindEvaluations();
				}
			}
		});
		request.execute2();
	}
	
	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground calls the
	 * server with the user's id, token and the record id and keeps the response in result.
	 * onPostExecute hands off to onDeleteDone on the UI thread.
	 */
	private class DeleteRecordTask extends AsyncTask<Void, Void, Void>{

		private BaseContent result;
		private ProgressDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.deleteWorkRecord(
					currentUser.getId(),
					currentUser.getToken(), 
					recordId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			onDeleteDone(params);
		}
		
		
		protected void onDeleteDone(Void params) {
			deleteTask = null;
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
			// On success the read mark is cleared, the deleted record's id is returned under
			// result code 57, and the activity closes through
			// IKanApplication.finishActivityDelayed. On failure a toast is shown, and because
			// deleteTask is null again the user can retry.
			if (CommonUtils.checkResponseSuccess(result,CrmWorkRecordDetailActivity.this,false)) {
				ChatDataManager.getInstance().removeReadMark("workrecord_"+recordId);
				Intent intent = new Intent();
				intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
				// result code telling the caller the record was deleted
				setResult(57,intent);
				IKanApplication.finishActivityDelayed(CrmWorkRecordDetailActivity.this);
			}else {
				CommonUtils.showToast("删除失败", 10);
			}
			super.onPostExecute(params);
		}
		
		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(CrmWorkRecordDetailActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
}
