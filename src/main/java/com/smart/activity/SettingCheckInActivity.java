/*
 * Edits one attendance rule (checkinSetting) that sits at `position` inside the rule list held by
 * ruleContent, and submits the whole list when the user saves or deletes. onCreate reads both
 * objects and the position from intent extras, initIntentData fills in default workdays, duty
 * periods and empty lists, and initViews wires the rows. refreshViews repaints every section from
 * checkinSetting; onResume and onUserChanged call it. Child screens (workday editor, map search,
 * Wi-Fi chooser, user and department pickers) report back through onActivityResult, which changes
 * checkinSetting. confirm validates, updateRules writes the rule into ruleContent's list, and
 * submitRules sends that list through CheckinSettingTask and finishes with result code 73 on
 * success.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CheckinSettingTask;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CheckinSettingContent.AddressContent;
import com.smart.content.CheckinSettingContent.DutyContent;
import com.smart.content.CheckinSettingContent.WifiContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.SelectCheckRuleListContent;
import com.smart.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Position -1 means a new rule that will be appended. Position 0 is the default rule: it cannot be
 * deleted, its department and user rows are not clickable, and its name falls back to 默认考勤规则. Any
 * other value is an index into ruleContent.getAtd_configs().
 */
public class SettingCheckInActivity extends GroupsBaseActivity {

	private ScrollView scrollView;
	private LinearLayout leftBtn;
	private TextView leftText;
	
	private RelativeLayout workdayRoot;//选择日期
	
	private RelativeLayout extraRoot;

	private RelativeLayout onWorkRoot;
	private RelativeLayout offWorkRoot;
	/**
	 * Toggle for the rule's switch_value. refreshViews shows the enabled drawable when the value
	 * is "1" and the disabled drawable for any other value.
	 */
	private ImageView remindImg;
	
	private TextView workdayText;
	private TextView onWorkText;
	private TextView offWorkText;
	private TextView locationRangeText;
	private EditText nameEdit;
	private TextView personalText;
	private TextView departmentText;
	private Button deleteBtn;
	
	private RelativeLayout addLocationRoot;//设置考勤地点
	
	private RelativeLayout addDutyRoot;//增加
	
	private RelativeLayout addWifiRoot;//增加
	
	private RelativeLayout locationRangeRoot;//考勤范围
	
	private RelativeLayout nameRoot;//考勤名字
	private RelativeLayout personalRoot;//考勤人员
	private RelativeLayout departmentRoot;//考勤部门
	
	private LinearLayout locationLayout; //考勤地点的layout；
	private LinearLayout wifiLayout; //考勤wifi的layout；
	private LinearLayout dutyLayout; //考勤时间的layout；
	
	/**
	 * 考勤详细信息
	 */
    private CheckinSettingContent checkinSetting = null;
    /**
     * Users currently chosen for this rule. initIntentData resolves them from atd_uids, they are
     * handed to the user picker, and the picker result replaces the whole list.
     */
    private ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
    /**
     * Departments currently chosen for this rule. initIntentData resolves them from atd_gids, they
     * are handed to the organization picker, and the picker result replaces the whole list.
     */
    private ArrayList<GroupInfo> selectedGroups = new ArrayList<GroupInfo>();
    /**
     * Static, so the static findDuplicateGroup and findDuplicateUser can read it. Each onCreate
     * overwrites it.
     */
    private static int position;
    // 是否需要刷新适用部门和适用个人
    private boolean scopeChanged = true;
    // 考勤名称只在第一次刷新时填入
    private boolean firstShow = true;
    
    /**
     * The complete rule list that submitRules sends. It is static for the same reason as position,
     * and it is mutated in place by updateRules.
     */
    private static SelectCheckRuleContent ruleContent;
    // 第一次提交前的规则列表，重复提交时先恢复
    private ArrayList<CheckinSettingContent> originalConfigs = null;
    
	/**
	 * The extras must be read before initIntentData, which replaces null values with defaults.
	 * initViews dereferences checkinSetting, so it must come after. The views are first filled by
	 * refreshViews in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting_checkin);
		checkinSetting = this.getIntent().getParcelableExtra("INTENT_CHECK_DETAIL_INFO_KEY");
		ruleContent = this.getIntent().getParcelableExtra("INTENT_CHECK_DETAIL_CONTENT_KEY");
		position = this.getIntent().getIntExtra("INTENT_CHECK_DETAIL_POSITION_KEY", -1);
		initIntentData();
		initViews();
	}

	private final void initViews() {
	    deleteBtn = (Button) this.findViewById(R.id.del_btn);
	    
	    // Deletion is only offered for an existing rule that is not the default rule at index 0.
	    if(position != -1 && position != 0){
	        deleteBtn.setVisibility(View.VISIBLE);
	        deleteBtn.setOnClickListener(new OnClickListener() {
	            
	            @Override
	            public void onClick(View arg0) {
	                Builder builder = DialogUtils2.createTitledDialog(topActivity, "确定要删除这条考勤规则吗？");
	                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        // Passing false makes updateRules drop the entry at position and
	                        // submit the shortened list.
	                        updateRules(false);
	                    }
	                });
	                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        
	                    }
	                });
	                builder.create().show();
	            }
	        });
	    } else {
	        deleteBtn.setVisibility(View.GONE);
	    }
	    
		leftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves without calling setResult or submitting. Only confirm and the delete
                // dialog reach submitRules, so unsaved edits go nowhere.
                SettingCheckInActivity.this.finish();
            }
        });
        leftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("考勤设置");
        
        TextView rightText = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("确定");
        LinearLayout rightbtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
        rightbtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // confirm validates the form and, if everything passes, saves the rule.
                confirm();
            }
        });
		workdayRoot = (RelativeLayout) this.findViewById(R.id.setting_check_workday_root);
		workdayRoot.setOnClickListener(new OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
		        ActivityNavigator.startSettingCheckinWorkday(SettingCheckInActivity.this, checkinSetting);
		    }
		});
		nameRoot = (RelativeLayout) this.findViewById(R.id.setting_check_name_root);
		nameEdit = (EditText) this.findViewById(R.id.setting_check_name_text);
		scrollView = (ScrollView) this.findViewById(R.id.scrollview);
		scrollView.setOnTouchListener(new OnTouchListener() {
		    
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Touching the scroll area takes focus from the name field and hides the keyboard.
		        // Returning false lets the ScrollView still handle the touch and scroll.
		        if(nameEdit.isFocused()){
		            setEditFocus(nameEdit, false);
		        }
		        return false;
		    }
		});
		nameEdit.setOnClickListener(new OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
		        // Re-enables touch focus, which the scroll listener switched off, moves the cursor
		        // to the end and shows the keyboard.
		        setEditFocus(nameEdit, true);
		        nameEdit.setEnabled(true);
		        
		    }
		});
		nameEdit.setHint("考勤名称");
		// The default rule with an empty name gets a fixed name, both in the field and in the
		// model.
		if(position == 0 && "".equals(checkinSetting.getAtd_name())){
		    nameEdit.setText("默认考勤规则");
		    checkinSetting.setAtd_name("默认考勤规则");
		}
		personalRoot = (RelativeLayout) this.findViewById(R.id.setting_check_personal_root);
		personalText = (TextView) this.findViewById(R.id.setting_check_personal_text);
		// For the default rule no click listener is set and the row is greyed, so its user scope
		// cannot be changed here.
		if(position != 0){
		    
	        personalRoot.setOnClickListener(new OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	                // Opens the user picker with the users already chosen for this rule.
	                ActivityNavigator.startSelectGroupUser(SettingCheckInActivity.this, 24, "", selectedUsers);
	            }
	        });
		} else {
            personalRoot.setBackgroundColor(0xfff5f5f5);
        }
		departmentRoot = (RelativeLayout) this.findViewById(R.id.setting_check_department_root);
		departmentText = (TextView) this.findViewById(R.id.setting_check_department_text);
		if(position != 0){
            departmentRoot.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Opens the organization picker with the departments already chosen for this
                    // rule.
                    ActivityNavigator.startChooseOrganization(SettingCheckInActivity.this, selectedGroups, 33);
                }
            });
		} else  {
		    departmentRoot.setBackgroundColor(0xfff5f5f5);
		}
		 
		onWorkRoot = (RelativeLayout) this.findViewById(R.id.setting_check_onwork_root);
		offWorkRoot = (RelativeLayout) this.findViewById(R.id.setting_check_offwork_root);
		remindImg = (ImageView) this.findViewById(R.id.setting_check_remind_img);
		remindImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Flips the value between "1" and "0", then repaints. This needs a non-null
				// switch_value; initIntentData only sets one for a newly created rule.
				if (checkinSetting.getSwitch_value().equals("1")) {
					checkinSetting.setSwitch_value("0");
				} else {
					checkinSetting.setSwitch_value("1");
				}
				refreshViews();
			}
		});
		workdayText = (TextView) this.findViewById(R.id.setting_check_workday_text);
		onWorkText = (TextView) this.findViewById(R.id.setting_check_onwork_text);
		offWorkText = (TextView) this.findViewById(R.id.setting_check_offwork_text);
		locationRangeText = (TextView) this.findViewById(R.id.setting_check_set_location_range_text); // 考勤范围
		addLocationRoot = (RelativeLayout) this.findViewById(R.id.setting_check_addlocation_root);
		addLocationRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		        // Opens the map search. A picked place comes back as request 53 and is appended
		        // through addAddress.
		        ActivityNavigator.startSearchMap(SettingCheckInActivity.this);
			}
		});
		locationLayout = (LinearLayout) this.findViewById(R.id.setting_check_location_root);
		addDutyRoot = (RelativeLayout) this.findViewById(R.id.setting_check_addduty_root);
		addDutyRoot.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Appends one more duty period after the last one, subject to the limits in
                // addDuty.
                addDuty();
            }
        });
		dutyLayout = (LinearLayout) this.findViewById(R.id.setting_check_duty_root);
		
		addWifiRoot = (RelativeLayout) this.findViewById(R.id.setting_check_addwifi_root);
		addWifiRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // Opens the Wi-Fi chooser. The chosen network comes back as request 76 and is
                // added only if its BSSID is new.
                ActivityNavigator.startChooseWifi(SettingCheckInActivity.this);
			}
		});
		wifiLayout = (LinearLayout) this.findViewById(R.id.setting_check_wifi_root);
		locationRangeRoot = (RelativeLayout) this.findViewById(R.id.setting_check_set_location_range_root);
		locationRangeRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// editLocationDistance calls length() on this value, so location_distance must not
				// be null here.
				editLocationDistance(checkinSetting.getLocation_distance());
			}
		});
		// Only null is replaced here. An empty name stays empty, except for the default rule
		// handled above, and confirm rejects it.
		if(checkinSetting.getAtd_name() == null){
		    checkinSetting.setAtd_name("默认考勤规则");
		}
	}

	/**
	 * Checks run in a fixed order and each failure stops with a toast: a non-empty name, then a
	 * department or user scope for non-default rules, then valid duty times. Only when all pass is
	 * the rule saved.
	 */
	private final void confirm() {
	    String atd_name = nameEdit.getText().toString();
	    if(atd_name.equals("")||atd_name == null){
	        CommonUtils.showToast("请填写规则名称", 10);
	    } else {
	        checkinSetting.setAtd_name(atd_name);
	        // The default rule (position 0) needs no scope. New rules (-1) and other rules need at
	        // least one group id or user id. Both id lists must be non-null at this point.
	        if(position != 0&&checkinSetting.getAtd_gids().isEmpty()&&checkinSetting.getAtd_uids().isEmpty()){
	            CommonUtils.showToast("请选择适用部门或适用个人", 10);
	        } else {
                // checkDutyTimes shows its own toast when it returns false, so nothing else is
                // reported here.
                if(checkDutyTimes()){
                    updateRules(true);
                } 
	        }
	    }
	}
	
	/**
	 * Rebuilds ruleContent's list from the state it had before the first submission, then applies
	 * this rule. A retry after a failed request therefore starts from the same list. Example: with
	 * [A,B,C] and position 1, a failed delete followed by a second delete would otherwise remove
	 * C; with the restore it removes B again.
	 */
	private final void updateRules(boolean save){
	    // The snapshot is a new ArrayList holding the same rule objects, so only the list order
	    // and membership are restored, not the rules' fields.
	    if(originalConfigs == null){
	        originalConfigs = new ArrayList<CheckinSettingContent>(ruleContent.getAtd_configs());
	    } else {
	        ruleContent.getAtd_configs().clear();
	        ruleContent.getAtd_configs().addAll(originalConfigs);
	    }
	    // A new rule also carries its first duty period as top-level on/off times. get(0) is safe
	    // because initIntentData always leaves at least one period, and no delete button exists
	    // for the first one.
	    if(position == -1){
	        checkinSetting.setOnduty_time(checkinSetting.getDuty_list().get(0).getOnduty_time());
	        checkinSetting.setOffduty_time(checkinSetting.getDuty_list().get(0).getOffduty_time());
	        ruleContent.getAtd_configs().add(checkinSetting);
	    } else {
	        if(save){
	            // Removing and then inserting at the same index keeps every other rule at its
	            // place.
	            ruleContent.getAtd_configs().remove(position);
	            ruleContent.getAtd_configs().add(position, checkinSetting);
	        } else {
	            ruleContent.getAtd_configs().remove(position);
	        }
	    }
        // The whole list is submitted, whether the change was an add, an edit or a delete.
        submitRules();
	}
	
	
    // Edittext获取焦点
    // 后面的boolean是否出现小键盘
    private void setEditFocus(final EditText editText, final boolean isFocusable) {

        // The selection and keyboard steps act on nameEdit whichever EditText is passed in. The
        // cursor goes to the end of any existing text.
        if (isFocusable) {
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            String content = nameEdit.getText().toString();
            if(!content.equals("")){
                nameEdit.setSelection(content.length());
            }
            CommonUtils.showKeyboardDelayed(topActivity, nameEdit);
        } else {
            editText.setFocusableInTouchMode(false);
            editText.clearFocus();
            CommonUtils.hideKeyboard(topActivity, nameEdit);
        }
    }

	/**
	 * Returns false with a toast for empty input. Otherwise parses the text with Integer.MAX_VALUE
	 * as the fallback, rejects any result equal to Integer.MAX_VALUE as too large, and stores the
	 * parsed number back as text.
	 */
	protected boolean checkLocationDistance(String locationDis) {
	    if(locationDis.equals("")){
	        CommonUtils.showToast("请设置考勤范围", 10);
	        return false;
	    } else {
	        // Input for which parseIntOrDefault falls back lands on the same Integer.MAX_VALUE
	        // result and is rejected with it, as is a literal "2147483647".
	        int num = CommonUtils.parseIntOrDefault(locationDis,Integer.MAX_VALUE);
	        if(num==Integer.MAX_VALUE){
	            CommonUtils.showToast("考勤范围过大，请重新设置", 10);
	            return false;
	        } else {
	            checkinSetting.setLocation_distance(""+num);
	        }
	    }
	    return true;
	}
	
	/**
	 * Fills every field later code reads without null checks: the rule container, switch "1" for a
	 * new rule, workdays, Wi-Fi and address lists, and one duty period. It also resolves stored
	 * group and user ids into the picker selections.
	 */
	private void initIntentData() {
	    // With no rule-list extra an empty container is used, so updateRules and the duplicate
	    // finders still have a list to work on.
	    if(ruleContent == null){
	        ruleContent = new SelectCheckRuleListContent.SelectCheckRuleContent();
        }
        if (checkinSetting == null) {
            checkinSetting = new CheckinSettingContent();
            checkinSetting.setSwitch_value("1");
        } 
        // Each group id is looked up through ChatDataManager, in the stored order.
        if(checkinSetting.getAtd_gids()!= null&&!checkinSetting.getAtd_gids().isEmpty()){
            for(String gid:checkinSetting.getAtd_gids()){
                selectedGroups.add(ChatDataManager.getInstance().findGroupInfo(gid));
            }
        }
        
        if (checkinSetting.getWorkdays() == null || checkinSetting.getWorkdays().isEmpty()) {
            ArrayList<String> workdayList = new ArrayList<String>();
            // Values "1" to "5" map to weekDays[0..4], Monday to Friday.
            for (int i = 1; i <= 5; i++) {
                workdayList.add("" + i);
            }
            checkinSetting.setWorkdays(workdayList);
        }
        if (checkinSetting.getWifi_list() == null) {
            checkinSetting.setWifi_list(new ArrayList<CheckinSettingContent.WifiContent>());
        }
        if (checkinSetting.getCompany_address_list() == null) {
            checkinSetting.setCompany_address_list(new ArrayList<CheckinSettingContent.AddressContent>());
        }
        // Guarantees a first duty period, 09:00:00 to 18:00:00. showDutyList and updateRules rely
        // on it.
        if (checkinSetting.getDuty_list() == null || checkinSetting.getDuty_list().isEmpty()) {
            ArrayList<CheckinSettingContent.DutyContent> dutyContents = new ArrayList<CheckinSettingContent.DutyContent>();
            CheckinSettingContent.DutyContent dutyContent = new CheckinSettingContent.DutyContent();
            dutyContent.setOnduty_time("09:00:00");
            dutyContent.setOffduty_time("18:00:00");
            dutyContents.add(dutyContent);
            checkinSetting.setDuty_list(dutyContents);
        }
        if(checkinSetting.getAtd_uids()!=null){
            for(String uid:checkinSetting.getAtd_uids()){
                selectedUsers.add(ChatDataManager.getInstance().getGroupUser(uid));
            }
        }
    }

    
    
    /**
     * A new period starts on the hour, one hour after the hour of the last period's off time, and
     * lasts one hour. Example: last off time 18:30 gives 19:00 to 20:00. If the list is empty,
     * 09:00 to 18:00 is used instead.
     */
    private final void addDuty() {
        DutyContent lastContent = null;
        if(!checkinSetting.getDuty_list().isEmpty()){
            lastContent = checkinSetting.getDuty_list().get(checkinSetting.getDuty_list().size()-1)  ;
        } 
        
        if(lastContent == null){
            DutyContent dutyContent = new DutyContent();
            dutyContent.setOnduty_time("09:00:00");
            dutyContent.setOffduty_time("18:00:00");
            checkinSetting.getDuty_list().add(dutyContent);
        } else {
            DateTime offTime = new DateTime(lastContent.getOffduty_time());
            // At most three periods in total, counting the fixed first one.
            if(checkinSetting.getDuty_list().size() >= 3){
                CommonUtils.showToast("最多只能设置3个考勤时段", 10);
                return;
            }
            // Stops when the previous off hour is 22 or later, because the new period's hour + 2
            // would reach 24. Example: 21:45 still allows 22:00 to 23:00.
            if(offTime.getHour() >= 22){
                CommonUtils.showToast("已不能设置更多上下班了", 10);
                return;
            }
            DateTime onTime = DateTime.forTimeOnly(offTime.getHour()+1, 0, 0, 0);
            DateTime offTime2 = DateTime.forTimeOnly(offTime.getHour()+2, 0, 0, 0);
            DutyContent dutyContent = new DutyContent();
            dutyContent.setOnduty_time(onTime.format("hh:mm:ss"));
            dutyContent.setOffduty_time(offTime2.format("hh:mm:ss"));
            checkinSetting.getDuty_list().add(dutyContent);
        }
        showDutyList();
    }
    
    /**
     * Walks the periods in list order. Each period must start before it ends, and each start must
     * be strictly later than the previous end. Periods are not sorted first, so the order of the
     * list decides.
     */
    private final boolean checkDutyTimes(){
        DateTime lastTime = null;
        for(DutyContent duty:checkinSetting.getDuty_list()){
            DateTime onTime = new DateTime(duty.getOnduty_time());
            DateTime offTime = new DateTime(duty.getOffduty_time());
            // Example: 18:00 to 09:00 fails here, and so does 09:00 to 09:00.
            if(onTime.compareTo(offTime)>=0){
                CommonUtils.showToast("上班时间必须早于下班时间", 10);
                return false;
            } else if(lastTime!=null){
                // Example: 09:00 to 12:00 followed by 12:00 to 18:00 fails, because 12:00 is not
                // later than 12:00.
                if(lastTime.compareTo(onTime)>=0){
                    CommonUtils.showToast("下一次考勤开始时间必须晚于上一次考勤结束时间", 10);
                    return false;
                }
            }
            lastTime = offTime;
        }
        return true;
    }
    
    /**
     * Repaints every section from checkinSetting. This runs after replacements such as the one for
     * request 52, so the screen shows the new object.
     */
    private final void refreshViews() {
		if (checkinSetting.getSwitch_value().equals("1")) {
			remindImg.setImageResource(R.drawable.android_button_enable);
		} else {
			remindImg.setImageResource(R.drawable.android_button_disable);
		}
		
		showNameAndScope(scopeChanged);
		showWorkdays();
		showAddressList();
		showWifiList();
		showDutyList();
		showLocationDistance();
	}

    private void showNameAndScope(boolean userChanged) {
        // The name is copied into the field only once, so later refreshes (onResume after a child
        // screen) do not overwrite what the user typed.
        if (firstShow == true) {
            nameEdit.setText(checkinSetting.getAtd_name());
            firstShow = false;
        }
        
        if(userChanged){
            // New rules, and rules that already have ids, show the joined names. An existing rule
            // with no ids shows 全部 for both.
            if(position == -1 || (!checkinSetting.getAtd_gids().isEmpty()||!checkinSetting.getAtd_uids().isEmpty())){
                departmentText.setText(CommonUtils.joinGroupNamesByIds(checkinSetting.getAtd_gids()));
                personalText.setText(CommonUtils.joinUserNamesFromIds(checkinSetting.getAtd_uids()));
            } else {
                departmentText.setText("全部");
                personalText.setText("全部");
                // After 全部 is shown, later refreshes skip the scope rows until a picker result
                // with a non-empty selection sets scopeChanged again.
                scopeChanged = false;
            }
        }
    }

    /**
     * Shows the stored string as-is. checkLocationDistance only normalizes it when the user edits
     * it.
     */
    private final void showLocationDistance() {
		locationRangeText.setText(checkinSetting.getLocation_distance());
	}

	/**
	 * wifi布局
	 */
	private final void showWifiList() {
		// No networks: clear every row and stop.
		if(checkinSetting.getWifi_list() == null || checkinSetting.getWifi_list().isEmpty()){
			wifiLayout.removeAllViews();
			return;
		}
		// Reuses existing row views and only inflates or removes the difference. Example: 3 rows
		// and 1 network removes 2 rows.
		int childCount = wifiLayout.getChildCount();
		if (wifiLayout.getChildCount() < checkinSetting.getWifi_list().size()) {
			for (int i = 0; i < checkinSetting.getWifi_list().size() - childCount; i++) {
				View currentLayout = this.getLayoutInflater().inflate(R.layout.listarray_company_checkin_location, null);
				wifiLayout.addView(currentLayout);
			}
		} else if (childCount > checkinSetting.getWifi_list().size()) {
			int excessCount = childCount - checkinSetting.getWifi_list().size();
			// Surplus rows are removed from the front. The loop below rebinds every remaining row,
			// so which rows go does not matter.
			wifiLayout.removeViews(0, excessCount);
		}
		for (int i = 0; i < checkinSetting.getWifi_list().size(); i++) {
			View currentLayout = wifiLayout.getChildAt(i);
			final WifiContent wifi = checkinSetting.getWifi_list().get(i);
			if (wifi != null) {
				TextView tvTimeDetail = (TextView) currentLayout.findViewById(R.id.setting_location_text);
				RelativeLayout rlDeleteBtn = (RelativeLayout) currentLayout.findViewById(R.id.setting_location_delete_img);
				ImageView imgDivere = (ImageView) currentLayout.findViewById(R.id.setting_location_top_divider);
				// Only the first row shows the top divider.
				if (i == 0) {
					imgDivere.setVisibility(View.VISIBLE);
				} else {
					imgDivere.setVisibility(View.GONE);
				}
				// The listener captures the WifiContent object, not the index, so it still deletes
				// the right entry after the list shifts.
				rlDeleteBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					    confirmDeleteWifi(wifi);
					}
				});
				tvTimeDetail.setText(wifi.getSsid());
			}
		}
	}
	
	
	private final void confirmDeleteWifi(final WifiContent content){
        AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(SettingCheckInActivity.this, "确定删除无线网络?");
        dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                deleteWifi(content);
            }
        }).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).create().show();
	}
	
	private final void deleteWifi(WifiContent content) {
	    // List.remove(Object) drops the first entry equal to content, then the rows are
	    // reconciled.
	    checkinSetting.getWifi_list().remove(content);
	    showWifiList();
    }

    /**
	 * 上下班布局
	 */
	private final void showDutyList() {
	    // Does nothing for an empty list; initIntentData normally prevents that.
	    if(checkinSetting.getDuty_list() == null || checkinSetting.getDuty_list().isEmpty()){
	        return;
	    }
	    // The first period is bound to the fixed on/off rows and gets no delete button.
	    final DutyContent dutyContent = checkinSetting.getDuty_list().get(0);
	    DateTime onTime = new DateTime(dutyContent.getOnduty_time());
	    DateTime offTime = new DateTime(dutyContent.getOffduty_time());
	    onWorkText.setText(onTime.format("hh:mm"));
        offWorkText.setText(offTime.format("hh:mm"));
        onWorkRoot.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTimePicker(true,dutyContent);
            }
        });
        offWorkRoot.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTimePicker(false, dutyContent);
            }
        });
        
        // Only periods after the first get inflated rows. Example: 3 periods need 2 child rows.
        int dutyAddLayoutCount = checkinSetting.getDuty_list().size()-1;
        int childCount = dutyLayout.getChildCount();
        if (childCount < dutyAddLayoutCount) {
            for (int i = 0; i < dutyAddLayoutCount - childCount; i++) {
                View currentLayout = getLayoutInflater().inflate(R.layout.listarray_company_checkin_duty, null);
                dutyLayout.addView(currentLayout);
            }
        } else if (childCount > dutyAddLayoutCount) {
            int excessCount = childCount - dutyAddLayoutCount;
            dutyLayout.removeViews(0, excessCount);
        }
        
        // Period i is shown in child row i-1. Listeners are re-created on every call, so each one
        // captures the current period object.
        for(int i=1;i<checkinSetting.getDuty_list().size();i++){
            View currentLayout = dutyLayout.getChildAt(i-1);
            final DutyContent content = checkinSetting.getDuty_list().get(i);
            TextView tvOnDuty = (TextView) currentLayout.findViewById(R.id.listarray_check_onwork_text);
            TextView tvOffDuty = (TextView) currentLayout.findViewById(R.id.listarray_check_offwork_text);
            RelativeLayout rlDeleteBtn = (RelativeLayout) currentLayout.findViewById(R.id.listarray_duty_delete_img);
            RelativeLayout rlOnDuty = (RelativeLayout) currentLayout.findViewById(R.id.listarray_check_onwork_root);
            RelativeLayout rlOffDuty = (RelativeLayout) currentLayout.findViewById(R.id.listarray_check_offwork_root);
            DateTime onTime1= new DateTime(content.getOnduty_time());
            DateTime offTime1 = new DateTime(content.getOffduty_time());
            tvOnDuty.setText(onTime1.format("hh:mm"));
            tvOffDuty.setText(offTime1.format("hh:mm"));
            rlOnDuty.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showTimePicker(true,content);
                }
            });
            rlOffDuty.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showTimePicker(false, content);
                }
            });
            rlDeleteBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    confirmDeleteDuty(content);
                }
            });
        }
	}

	private final void confirmDeleteDuty(final DutyContent content){
        AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(SettingCheckInActivity.this, "确定删除?");
        dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                deleteDuty(content);
            }
        }).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).create().show();
	}
	
	
    private final void deleteDuty(DutyContent content) {
        // Removes by object, then repaints the extra rows.
        checkinSetting.getDuty_list().remove(content);
        showDutyList();
    }

    /**
	 * 考勤地点布局
	 */
	private final void showAddressList() {
		// Same row reconciliation as showWifiList, using the same row layout, for the office
		// addresses.
		if(checkinSetting.getCompany_address_list() == null || checkinSetting.getCompany_address_list().isEmpty()){
			locationLayout.removeAllViews();
			return;
		}
		int childCount = locationLayout.getChildCount();
		if (locationLayout.getChildCount() < checkinSetting.getCompany_address_list().size()) {
			for (int i = 0; i < checkinSetting.getCompany_address_list().size() - childCount; i++) {
				View currentLayout = this.getLayoutInflater().inflate(R.layout.listarray_company_checkin_location, null);
				locationLayout.addView(currentLayout);
			}
		} else if (childCount > checkinSetting.getCompany_address_list().size()) {
			int excessCount = childCount - checkinSetting.getCompany_address_list().size();
			locationLayout.removeViews(0, excessCount);
		}
		for (int i = 0; i < checkinSetting.getCompany_address_list().size(); i++) {
			View currentLayout = locationLayout.getChildAt(i);
			// Like the Wi-Fi rows, the delete listener captures the address object rather than its
			// index.
			final AddressContent address = checkinSetting.getCompany_address_list().get(i);
			if (address != null) {
				TextView tvAddress = (TextView) currentLayout.findViewById(R.id.setting_location_text);
				RelativeLayout rlDeleteBtn = (RelativeLayout) currentLayout.findViewById(R.id.setting_location_delete_img);
				ImageView imgDivere = (ImageView) currentLayout.findViewById(R.id.setting_location_top_divider);
				if (i == 0) {
					imgDivere.setVisibility(View.VISIBLE);
				} else {
					imgDivere.setVisibility(View.GONE);
				}
				rlDeleteBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						confirmDeleteAddress(address);
					}
				});
				tvAddress.setText(address.getName());
			}
		}
	}

	private final void confirmDeleteAddress(final AddressContent address) {
		 AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(SettingCheckInActivity.this, "确定删除办公地点?");
		 dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface arg0, int arg1) {
                 deleteAddress(address);
             }
         }).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface arg0, int arg1) {
             }
         }).create().show();
	}

	/**
	 * Each workday value is a 1-based index into weekDays. Example: ["1","2","3","4","5"] shows
	 * 周一至周五, and ["1","3","5"] shows 周一,周三,周五.
	 */
	private final void showWorkdays() {
		StringBuilder detailsWord = new StringBuilder();
		if(checkinSetting.getWorkdays()!= null && !checkinSetting.getWorkdays().isEmpty()){
		    boolean isAllDay = this.isContinuousWorkdays();
		    if(isAllDay) {
	            detailsWord.append(weekDays[CommonUtils.parseIntOrDefault(checkinSetting.getWorkdays().get(0),0)-1]);
	            detailsWord.append("至");
	            detailsWord.append(weekDays[CommonUtils.parseIntOrDefault(checkinSetting.getWorkdays().get(checkinSetting.getWorkdays().size()-1),0)-1]);
		    } else if(checkinSetting.getWorkdays() != null && !checkinSetting.getWorkdays().isEmpty()){
    			// Two consecutive days are still listed with commas. Example: ["1","2"] shows
    			// 周一,周二.
    			for(int i=0;i<checkinSetting.getWorkdays().size();i++) {
    				detailsWord.append(weekDays[CommonUtils.parseIntOrDefault(checkinSetting.getWorkdays().get(i),0)-1]);
    				if(i!=checkinSetting.getWorkdays().size()-1) {
    					detailsWord.append(",");
    				}
    			}
		    }
		}
    	workdayText.setText(detailsWord.toString());
	}
	
	// 超过两天且连续的工作日显示为“周X至周Y”
	private final boolean isContinuousWorkdays() {
	    // Each value must be exactly one more than the one before it, in list order. Example:
	    // ["1","2","3"] gives true, while ["2","1","3"] and ["1","2","4"] give false.
	    boolean isAllDay = true;
	    if(checkinSetting.getWorkdays()!=null && checkinSetting.getWorkdays().size()>2){
            int offset = CommonUtils.parseIntOrDefault(checkinSetting.getWorkdays().get(0),0);
            for(int i=1;i<checkinSetting.getWorkdays().size();i++){
                int newOffset = CommonUtils.parseIntOrDefault(checkinSetting.getWorkdays().get(i),0);
                if(newOffset==offset+1){
                    offset = newOffset;
                } else {
                    return false;
                }
            }
	    } else {
	        isAllDay = false;
	    }
        return isAllDay;
	}

    private final void deleteAddress(AddressContent content) {
        checkinSetting.getCompany_address_list().remove(content);
        showAddressList();
    }

    private final void addAddress(AddressContent content){
    	// Appends without checking for duplicates; the same place picked twice appears twice.
    	checkinSetting.getCompany_address_list().add(content);
        showAddressList();
    }

    /**
     * The picker starts at the current on or off time of this period. Confirming writes the chosen
     * hour and minute, with seconds 0, back in hh:mm:ss form and repaints. Cancelling changes
     * nothing.
     */
    private void showTimePicker(final boolean isOnDuty, final DutyContent content) {
        final DateTimePicker picker = new DateTimePicker(this);
        if (isOnDuty) {
            DateTime time = new DateTime(content.getOnduty_time());
            picker.initHourMinute(time.getHour(), time.getMinute());
        } else {
            DateTime time = new DateTime(content.getOffduty_time());
            picker.initHourMinute(time.getHour(), time.getMinute());
        }
        DialogUtils2.createTitledDialog(this, "选择时间").setView(picker.getView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int hour = picker.getHour();
                int minute = picker.getSecond();
                // forTimeOnly builds a time-only DateTime with no date, which matches how
                // checkDutyTimes compares periods.
                DateTime selectedTime = DateTime.forTimeOnly(hour, minute, 0, 0);
                if (isOnDuty) {
                    content.setOnduty_time(selectedTime.format("hh:mm:ss"));
                } else {
                    content.setOffduty_time(selectedTime.format("hh:mm:ss"));
                }
                showDutyList();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show();
    }
    
	/**
	 * Index 0 is 周一, matching workday value "1".
	 */
	public static String[] weekDays = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

	
    /**
     * Repaints after the session's user changes.
     */
    @Override
    public void onUserChanged(boolean isCurrentUser) {
        refreshViews();
    }
	/**
	 * onActivityResult runs before onResume, so this repaint also shows whatever the returning
	 * child screen changed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}

	/**
	 * Each branch checks requestCode and resultCode together. A pair that matches no branch is
	 * ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
			// Replaces the whole rule object with the returned one, so the caller's reference to
			// the old object no longer affects this screen.
			checkinSetting = data.getParcelableExtra("INTENT_COMPANY_CHECKIN_TIME_KEY");
		} else if (requestCode == 53 && resultCode == Activity.RESULT_OK) {
		    String addressLatitude = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
		    String addressLog = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
		    String addressDetail = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
            // An empty latitude means nothing was picked, and no address is added. All three
            // extras must be non-null.
            if(!addressLatitude.equals("")){
                AddressContent newAddress = new AddressContent();
                newAddress.setLatitude(addressLatitude);
                newAddress.setLongitude(addressLog);
                newAddress.setName(addressDetail);
                addAddress(newAddress);
            }
		} else if (requestCode == 76 && resultCode == Activity.RESULT_OK) {
			ScanResult result = data.getParcelableExtra("INTENT_WIFI_KEY");
			if (result != null) {
				boolean wifiAdded = false;
				// A network whose BSSID is already in the list is not added a second time.
				for (WifiContent content : checkinSetting.getWifi_list()) {
					if (content.getBssid().equals(result.BSSID)) {
						wifiAdded = true;
						break;
					}
				}
				if (wifiAdded == false) {
					WifiContent content = new WifiContent();
					content.setSsid(result.SSID);
					content.setBssid(result.BSSID);
					checkinSetting.getWifi_list().add(content);
					showWifiList();
				}
				return;
			}
		} else  if (requestCode == 36 && resultCode == 60) {
		    // The user ids are rebuilt from the picker result. With an empty selection the list
		    // stays empty and scopeChanged is not set; personalText is updated directly either
		    // way.
		    selectedUsers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            personalText.setText(CommonUtils.joinUserNames(selectedUsers));
            if(checkinSetting.getAtd_uids() == null){
                checkinSetting.setAtd_uids(new ArrayList<String>());
            }
            checkinSetting.getAtd_uids().clear();
            if(selectedUsers != null && !selectedUsers.isEmpty()){
                ArrayList<String> uids = new ArrayList<String>();
                for(GroupUser user:selectedUsers){
                    uids.add(user.getUser_id());
                }
                checkinSetting.setAtd_uids(uids);
                scopeChanged = true;
            }
        } else if (requestCode == 36 && resultCode == RESULT_OK) {
            // Same as the user branch, but for department ids. departmentText is only updated by
            // the next refresh, once scopeChanged is true.
            selectedGroups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
            if(checkinSetting.getAtd_gids() == null){
                checkinSetting.setAtd_gids(new ArrayList<String>());
            }
            checkinSetting.getAtd_gids().clear();
            if(selectedGroups != null && !selectedGroups.isEmpty()){
                ArrayList<String> gids = new ArrayList<String>();
                for(GroupInfo info:selectedGroups){
                    gids.add(info.getGroup_id());
                }
                checkinSetting.setAtd_gids(gids);
                scopeChanged = true;
            }
        }
	}
	
	/**
	 * 编辑考勤范围
	 */
	private void editLocationDistance(String locationDistance) {

		// Edits the range in a dialog with a numeric keyboard and the cursor after the current
		// value. On confirm, checkLocationDistance both validates and stores the value, and only
		// then is the label updated. Example: "0120" is stored and shown as "120".
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "修改考勤范围");
		
		View v = DialogUtils2.createTextEntryView(this);
		builder.setView(v);

		final EditText editText = (EditText) v.findViewById(R.id.dialog_edit);
		editText.setText(locationDistance);
		editText.setSelection(locationDistance.length());
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String lctDis = editText.getText().toString().trim();
				if (checkLocationDistance(lctDis)) {
				    int num = CommonUtils.parseIntOrDefault(lctDis, 0);
					locationRangeText.setText("" + num);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.hideKeyboard(SettingCheckInActivity.this, editText);
			}

		});
		builder.show();
		// Asks for the keyboard after show() so the dialog's field is on screen.
		CommonUtils.showKeyboardDelayed(this, editText);
	}
	
	/**
	 * 查找已被其他考勤规则使用的部门，没有时返回空字符串
	 */
	public static String findDuplicateGroup(ArrayList<GroupInfo> infoList) {
	    // Maps each group id to the rule using it, across all rules except the one at position.
	    // When two rules share an id, the later one wins. Returns "<rule name>中已经存在<group name>"
	    // for the first group in infoList that is found, or "". ruleContent must already be set by
	    // onCreate.
	    HashMap<String, CheckinSettingContent> contentMap = new HashMap<String, CheckinSettingContent>();
	    for(int i=0;i<ruleContent.getAtd_configs().size();i++){
	        CheckinSettingContent content = ruleContent.getAtd_configs().get(i);
	        // With position -1 no index is skipped, so every existing rule counts.
	        if(i!=position){
	            if(content.getAtd_gids()!=null && !content.getAtd_gids().isEmpty()){
	                for(String gid:content.getAtd_gids()){
	                    contentMap.put(gid, content);
	                }
	            }
	        } 
	    }
	    
	    for(GroupInfo info:infoList){
	        if(contentMap.containsKey(info.getGroup_id())){
	            CheckinSettingContent content = contentMap.get(info.getGroup_id());
	            String result = content.getAtd_name()+"中已经存在"+info.getGroup_name();
	            return result;
	        }
	    }
        return "";
	}
	
	/**
	 * Shows the text as a dialog title with a single button that only closes it.
	 */
	public static void showMessageDialog(Activity context, String error){
        AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(context, error);
        dialog.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).create().show();
	}
	
    /**
     * 查找已被其他考勤规则使用的人员，没有时返回空字符串
     */
    public static String findDuplicateUser(ArrayList<GroupUser> userList) {
        // Same lookup as findDuplicateGroup, but over atd_uids. The message names the user's
        // nickname.
        HashMap<String, CheckinSettingContent> contentMap = new HashMap<String, CheckinSettingContent>();
        for(int i=0;i<ruleContent.getAtd_configs().size();i++){
            CheckinSettingContent content = ruleContent.getAtd_configs().get(i);
            if(i!=position){
                if(content.getAtd_uids()!=null && !content.getAtd_uids().isEmpty()){
                    for(String uid:content.getAtd_uids()){
                        contentMap.put(uid, content);
                    }
                }
            }
        }
        
        for(GroupUser user:userList){
            if(contentMap.containsKey(user.getUser_id())){
                CheckinSettingContent content = contentMap.get(user.getUser_id());
                String result = content.getAtd_name()+"中已经存在"+user.getNickname();
                return result;
            }
        }
        return "";
    }
	
	/**
	 * Runs the submission on BaseRequest.executor. On success it stores the returned config in the
	 * current user's company info, saves the session, and returns position plus the full list with
	 * result code 73. On failure it only toasts, and originalConfigs lets the next attempt rebuild
	 * the list cleanly.
	 */
	private final void submitRules(){
        CheckinSettingTask task = new CheckinSettingTask(SettingCheckInActivity.this, ruleContent, new CheckinSettingTask.OnResultListener() {
            @Override
            public void onResult(boolean success, CheckinSettingContent result) {
                if (success == true) {
                    // A delete also reports 修改成功, because only position -1 counts as an add.
                    CommonUtils.showToast(position==-1?"添加成功":"修改成功", 10);
                    UserSession.getCurrentUser().getCom_info().setAtd_config(result);
                    UserSession.refreshSavedUser(SettingCheckInActivity.this);
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_CHECK_SELECT_POSITION_KEY", position);
                    // The list is put into the intent as Serializable, so the runtime ruleContent
                    // object must be serializable.
                    intent.putExtra("INTENT_CHECK_SELECT_INFO_KEY", (Serializable) ruleContent);
                    SettingCheckInActivity.this.setResult(73, intent);
                    SettingCheckInActivity.this.finish();
                } else {
                    CommonUtils.showToast("操作失败", 10);
                }
            }
        });
        task.executeOnExecutor(BaseRequest.executor, new Void[0]);
	}
}
