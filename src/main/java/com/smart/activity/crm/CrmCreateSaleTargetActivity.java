/*
 * Lets the user create a sales target or edit one passed in through the intent, then submits it
 * with SaleTargetTask. onCreate copies the passed target's id, people lists and dates into fields,
 * wires the views, then fills them. The owner and watcher rows open other screens whose results
 * come back through onActivityResult and refresh the labels, while the date rows open a picker
 * dialog that sets startDate or endDate. saveTarget checks the form, stopping with a toast at the
 * first failed check, and on success hands the server's copy back through setResult before
 * finishing.
 */
package com.smart.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.SaleTargetContent;
import com.smart.content.SaleTargetDetailContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.request.RequestCallback;
import com.smart.request.SaleTargetTask;
import com.smart.service.ChatDataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CrmCreateSaleTargetActivity extends GroupsBaseActivity{

	private RelativeLayout ownerLayout;
	private TextView ownerText;
	private EditText moneyEdit;
	private LinearLayout startTimeLayout;
	private TextView startTimeText;
	private LinearLayout endTimeLayout;
	private TextView endTimeText;
	private EditText nameEdit;
	private RelativeLayout watcherLayout;
	private TextView watcherText;
	
	/**
	 * Both stay null until restored from the passed target or chosen in the picker; saveTarget
	 * will not submit while either is null.
	 */
	private GregorianCalendar startDate = null, endDate = null;
	/**
	 * dateFormat only formats day-level text for display, while dateTimeFormat both parses the
	 * passed target's dates and formats the values sent to the server.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * An empty id means create mode: it picks the title text, the success toast and the analytics
	 * event, and it is passed to SaleTargetTask and the watcher screen.
	 */
	private String targetId = "";
	/**
	 * These lists are handed by reference to the watcher screen and to the submitted
	 * SaleTargetContent. Labels and picker preselection read only the first element of groupIds or
	 * ownerUids.
	 */
	private ArrayList<String> followerUids = new ArrayList<String>();
	private ArrayList<String> groupIds = new ArrayList<String>();
	private ArrayList<String> ownerUids = new ArrayList<String>();
	
	private SaleTargetContent saleTarget = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_create_target);
		// Null when creating a new target, so restoreConnection and showValues leave the form
		// empty.
		saleTarget = (SaleTargetContent) getIntent().getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY");
		// This order matters: initViews reads targetId for the title, and showValues needs the
		// views that initViews finds.
		restoreConnection();
		initViews();
		showValues();
	}
	
	private void restoreConnection(){
		if(saleTarget != null){
			if(saleTarget.getFollower_uids() != null)
				followerUids.addAll(saleTarget.getFollower_uids());
			
			if(saleTarget.getOwner_uids() != null)
				ownerUids.addAll(saleTarget.getOwner_uids());
			
			if(saleTarget.getGroup_ids() != null)
				groupIds.addAll(saleTarget.getGroup_ids());
			
			targetId = saleTarget.getId();
			
			// If parsing throws, the catch only logs, so the date keeps its null starting value
			// and the form asks for it again.
			if(saleTarget.getDate_start() != null && !saleTarget.getDate_start().equals("")){
				Date date;
				try {
					date = dateTimeFormat.parse(saleTarget.getDate_start());
					startDate = new GregorianCalendar();
					startDate.setTime(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			else
				startDate = null;
			
			
			if(saleTarget.getDate_end() != null && !saleTarget.getDate_end().equals("")){
				Date date;
				try {
					date = dateTimeFormat.parse(saleTarget.getDate_end());
					endDate = new GregorianCalendar();
					endDate.setTime(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			else
				endDate = null;
		}
	}
	
	private void initViews(){
		ownerLayout = (RelativeLayout) findViewById(R.id.owner_root);
		ownerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A group owner is preselected ahead of a user owner; if the lookup returns null,
				// the chooser opens with nothing selected.
				ArrayList<Parcelable> list = new ArrayList<Parcelable>();
				if(groupIds.size() > 0){
					GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupIds.get(0));
					if(group != null)
						list.add(group);
				}
				else if(ownerUids.size() > 0){
					GroupUser user = ChatDataManager.getInstance().getGroupUser(ownerUids.get(0));;
					if(user != null)
						list.add(user);
				}
				ActivityNavigator.startChooseOrganization(CrmCreateSaleTargetActivity.this, 18, "", list);
			}
		});
		ownerText = (TextView) findViewById(R.id.owner_text);
		moneyEdit = (EditText) findViewById(R.id.money_edit);
		
		moneyEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// keep at most two decimal places
				String src = s.toString();
				// Any index of zero or more is checked, a leading "." included. For "12.345" the index is 2
				// and three digits follow, so delete(5, 6) leaves "12.34"; that edit re-enters
				// this method, which then finds only two digits and stops.
				int index = src.indexOf(".");
				if (index >= 0) {
					if (src.length() - index - 1 > 2) {
						s.delete(index + 3, src.length());
					}
				}
			}
		});
		
		startTimeLayout = (LinearLayout) findViewById(R.id.start_time_root);
		startTimeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				suspendConnection(true);
			}
		});
		startTimeText = (TextView) findViewById(R.id.start_time_text);
		endTimeLayout = (LinearLayout) findViewById(R.id.end_time_root);
		endTimeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				suspendConnection(false);
			}
		});
		endTimeText = (TextView) findViewById(R.id.end_time_text);
		nameEdit = (EditText) findViewById(R.id.name_edit);
		watcherLayout = (RelativeLayout) findViewById(R.id.watcher_root);
		watcherLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the live followerUids list along with the target id.
				ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CrmCreateSaleTargetActivity.this, 4, targetId, followerUids);
			}
		});
		watcherText = (TextView) findViewById(R.id.watcher_text);
		
		// 绑定左侧控件事件
		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView leftBtn = (TextView) findViewById(R.id.groups_titlebar_left_text);

		// Works only because restoreConnection has already set targetId from the passed target.
		if(targetId.equals("")){
			leftBtn.setText("新销售目标");
		}
		else{
			leftBtn.setText("编辑销售目标");
		}

		// 绑定右侧控件事件
		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTarget();
			}
		});
		TextView rightBtn = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightBtn.setText("保存");
	}
	
	private void updateLabels(){
		watcherText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
		// A group takes priority over a user. If the lookup returns null, the owner label keeps
		// whatever text it had before.
		if(!groupIds.isEmpty()){
			GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupIds.get(0)); 
			if (groupInfo != null) {
				ownerText.setText(groupInfo.getGroup_name());
			}
		}
		else if(!ownerUids.isEmpty()){
			GroupUser user = ChatDataManager.getInstance().getGroupUser(ownerUids.get(0));
			if (user != null) {
				ownerText.setText(user.getNickname());
			}
		}
		else
			ownerText.setText("");
		
		if(!followerUids.isEmpty()){
			watcherText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
		}
		else
			watcherText.setText("");
	}
	
	private void showValues(){
		if(startDate != null)
			startTimeText.setText(dateFormat.format(startDate.getTime()));
		else
			startTimeText.setText("");
		
		if(endDate != null)
			endTimeText.setText(dateFormat.format(endDate.getTime()));
		else
			endTimeText.setText("");
		
		if(saleTarget != null){
			// Setting the text fires the money watcher, so a stored amount with more than two
			// decimals is shortened on display.
			moneyEdit.setText(saleTarget.getSum_target());
			nameEdit.setText(saleTarget.getTitle());
		}
		
		updateLabels();
	}
	
	/**
	 * Checks run in this order: title, owner, amount present, amount not negative, start, end,
	 * start not after end. Only the first failure is reported.
	 */
	private void saveTarget(){
		String title = nameEdit.getText().toString().trim();
		if(title.equals("")){
			CommonUtils.showToast("请输入目标名称", 10);
			return;
		}
		if(groupIds.isEmpty() && ownerUids.isEmpty()){
			CommonUtils.showToast("请选择执行者", 10);
			return;
		}
		
		String money = moneyEdit.getText().toString().trim();
		if(money.equals("")){
			CommonUtils.showToast("请输入目标额度", 10);
			return;
		}
		if(CommonUtils.parseFloatOrDefault(money, 0.0f) < 0.0f){
			CommonUtils.showToast("目标额度不合法", 10);
			return;
		}
		
		if(startDate == null){
			CommonUtils.showToast("请选择开始时间", 10);
			return;
		}
		
		if(endDate == null){
			CommonUtils.showToast("请选择截止时间", 10);
			return;
		}
		
		// Equal times pass. Picked dates are both set to midnight, so a start and end on the same
		// day are accepted.
		if(startDate.getTimeInMillis() > endDate.getTimeInMillis()){
			CommonUtils.showToast("开始时间不能晚于截止时间", 10);
			return;
		}
		
		SaleTargetContent target = new SaleTargetContent();
		target.setTitle(title);
		target.setFollower_uids(followerUids);
		target.setGroup_ids(groupIds);
		target.setOwner_uids(ownerUids);
		target.setSum_target(money);		
		// Picked dates are sent at midnight. A date restored from the passed target and not
		// changed keeps its parsed time of day.
		target.setDate_start(dateTimeFormat.format(startDate.getTime()));
		target.setDate_end(dateTimeFormat.format(endDate.getTime()));
		
		SaleTargetTask task = new SaleTargetTask(targetId, target);
		task.setListener(new RequestCallback() {
			
			@Override
			public void onStart() {
				showSubmitProgress();
			}
			
			@Override
			public void onComplete(BaseContent result) {
				dismissProgress();
				// On failure the screen stays open with the entered values, so the user can try
				// again.
				if(!CommonUtils.checkResponseSuccess(result, CrmCreateSaleTargetActivity.this, false)){
					CommonUtils.showToast("操作失败", 10);
					return;
				}
				
				SaleTargetDetailContent detail = (SaleTargetDetailContent) result;
				// The result is set only when the response carries data; the screen finishes
				// either way.
				if(detail != null && detail.getData() != null){
					Intent intent = new Intent();
					intent.putExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY", detail.getData());
					setResult(RESULT_OK, intent);
				}
				
				// The analytics event is recorded only for newly created targets.
				if(targetId.equals("")){
					CommonUtils.showToast("创建成功", 10);
					UmengEvents.recordEvent(CrmCreateSaleTargetActivity.this, "CREATE_SALE_TARGET");
				}
				else{
					CommonUtils.showToast("编辑成功", 10);
				}
				finish();
			}
		});
		task.execute2();
	}
	
	/**
	 * Opens a date dialog for the start date when isStart is true and for the end date otherwise.
	 * The dialog starts at the current value, or at today when none is set.
	 */
	private void suspendConnection(final boolean isStart){
		
		final DateTimePicker picker = new DateTimePicker(this);
		GregorianCalendar date;
		
		if(isStart)
			date = startDate;
		else
			date = endDate;
				
		int year;
		int month;
		int day;
		
		if(date == null){
			GregorianCalendar c = new GregorianCalendar();
			year = c.get(Calendar.YEAR);
			// The month is made 1-based here and reduced again on the next call, so the picker
			// gets Calendar's 0-based month: January gives 0, then 1, then 0 again.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		else{
			year = date.get(Calendar.YEAR);
			month = date.get(Calendar.MONTH) + 1;
			day = date.get(Calendar.DAY_OF_MONTH);
		}
		
		// The code treats picker.getMonth() as 1-based, which is why the OK handler subtracts 1
		// before building the calendar.
		picker.initDate(year, month - 1, day);
		DialogUtils2.createTitledDialog(this, "选择时间")
				
				.setView(picker.getView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int year = picker.getYear();
						int month = picker.getMonth();
						int day = picker.getDay();
						new GregorianCalendar(year, month - 1, day);
						if(isStart){
							// Hour and minute are fixed at zero, so the stored value is the start
							// of the chosen day.
							startDate = new GregorianCalendar(year, month -1, day, 0, 0);
							startTimeText.setText(dateFormat.format(startDate.getTime()));
						}
						else{
							endDate = new GregorianCalendar(year, month -1, day, 0, 0);
							endTimeText.setText(dateFormat.format(endDate.getTime()));
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 36 && resultCode == 56){
			// The follower list is replaced, not merged, and the same list object is kept because
			// other code holds it by reference.
			followerUids.clear();
			followerUids.addAll(data.getStringArrayListExtra("INTENT_SALE_TARGET_FOLLOWERS_KEY"));
			updateLabels();
			return;
		}
		if(requestCode == 36 && resultCode == RESULT_OK){
			String groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			// Both lists are cleared before adding, so one owner remains. If both extras are
			// present, the user id is handled second and wins.
			if(groupId != null && !groupId.equals("")){
				groupIds.clear();
				ownerUids.clear();
				groupIds.add(groupId);
			}
			String userId = data.getStringExtra("INTENT_USER_ID_KEY");
			if(userId != null && !userId.equals("")){
				groupIds.clear();
				ownerUids.clear();
				ownerUids.add(userId);
			}
			updateLabels();
		}
	}

	@Override
	public void onUserChanged(boolean isGetData) { }

}
