/*
 * Drives the conference-call account screen. restoreConnection looks up the views and routes their
 * clicks to this activity's onClick. The bill row opens BillActivity in summary mode, and the
 * author row opens a group-user picker pre-seeded with the signed-in user. The recharge button
 * shows a list of amounts, and a returned user list updates the participant count.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;

import java.util.ArrayList;

public class CallMeetingRechargeActivity extends GroupsBaseActivity implements OnClickListener {

	private LinearLayout titleLeftLayout;
	private TextView titleText;
	private Button rechargeButton;
	private RelativeLayout authorLayout;
	private RelativeLayout billLayout;
	private TextView remainText;
	private TextView priceText;
	private TextView numberText;
	private RelativeLayout remindAuthorLayout;
	private TextView remindNumberText;
	/**
	 * Filled from the picker result in onActivityResult; its size is shown in numberText.
	 */
	ArrayList<GroupUser> users;
	ArrayList<GroupUser> followers;
	/**
	 * Rebuilt on each openAuthorPicker call so it holds only the current user.
	 */
	private ArrayList<GroupUser> authorUsers = new ArrayList<GroupUser>();
	
	@Override
	public void onUserChanged(boolean firstLogin) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_meeting);
		// Views must be looked up before anything else touches them.
		restoreConnection();
		initData();
	}

	private void restoreConnection() {
		//控件
		titleLeftLayout = (LinearLayout) findViewById(R.id.bill_titlebar_left_btn);
		titleLeftLayout.setOnClickListener(this);
		
		titleText = (TextView) findViewById(R.id.bill_titlebar_middle_text);
		titleText.setText("电话会议");
		
		rechargeButton = (Button) findViewById(R.id.call_meeting_recharge);
		rechargeButton.setOnClickListener(this);
		
		authorLayout = (RelativeLayout) findViewById(R.id.call_meeting_author_layout);
		authorLayout.setOnClickListener(this);
		
		billLayout = (RelativeLayout) findViewById(R.id.call_meeting_bill_layout);
		billLayout.setOnClickListener(this);
		
		remainText = (TextView) findViewById(R.id.call_meeting_remain);
		
		priceText = (TextView) findViewById(R.id.call_meeting_price);
		
		numberText = (TextView) findViewById(R.id.call_meeting_number);
		
		remindAuthorLayout = (RelativeLayout) findViewById(R.id.call_meeting_remind_author_layout);
		remindAuthorLayout.setOnClickListener(this);
		
		remindNumberText = (TextView) findViewById(R.id.call_meeting_remind_number);
	}
	
	private void initData() {
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Each case matches a view registered in restoreConnection; remindAuthorLayout has no
		// case, so its clicks fall through the switch without effect.
		switch(v.getId()) {
		case R.id.call_meeting_recharge:
			//充值
			showRechargeDialog();
			break;
		case R.id.call_meeting_author_layout:
			openAuthorPicker();
			break;
		case R.id.call_meeting_bill_layout:
			//账单汇总
			intent = new Intent(this,BillActivity.class);
			// The extra key and value match what BillActivity.onCreate reads.
			intent.putExtra("GlobalDefine.BILL_KIND", BillActivity.KIND_SUMMARY);
			this.startActivity(intent);
			break;
		case R.id.bill_titlebar_left_btn:
			this.finish();
			break;
		}
	}
	
	private void openAuthorPicker() {
		UserProfile currentUser = UserSession.getCurrentUser();
		GroupUser user = new GroupUser();
		user.setUser_id(currentUser.getId());
		user.setNickname(currentUser.getNickname());
		user.setAvatar(currentUser.getAvatar());
		// Clearing first stops repeated opens from adding the current user again.
		authorUsers.clear();
		authorUsers.add(user);
		
		// Passes the one-element list of the session user into the picker under request code 26.
		ActivityNavigator.startSelectGroupUserWithCaller(this, 26, "", authorUsers);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 36 && resultCode == 64) {
			users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			// Appending "" turns the count into a String, so setText takes a CharSequence rather
			// than treating the int as a string-resource id.
			numberText.setText(users.size()+"");
		}
	}
	
	private void showRechargeDialog() {
		ArrayList<String> rmbArray = new ArrayList<String>();
		rmbArray.add("10");
		rmbArray.add("50");
		rmbArray.add("100");
		rmbArray.add("200");
		rmbArray.add("500");
		rmbArray.add("1000");
		// The last item is the cancel label, which the click handler compares against.
		rmbArray.add("取消");
		
		// Sized array so toArray fills it directly, with one entry per amount plus cancel.
		final CharSequence[] items = rmbArray.toArray(new CharSequence[rmbArray.size()]);
		
		//设置Dialog的内容，这里我们使用带一组线性按钮的对话框，并且设置点击事件，然后创建并显示对话框
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int index) {
		        dialog.dismiss(); //关闭dialog
		        // index is the position in items, so 0 is "10" and 6 is the cancel label; the
		        // dialog is dismissed before any choice is handled.
		        CharSequence cs = items[index];
		        if(!cs.equals("取消")) {
		        	cs.toString();
		        }
		    }
		}).create().show();
	}
}
