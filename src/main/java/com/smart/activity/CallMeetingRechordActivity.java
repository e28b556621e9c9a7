/*
 * Shows a meeting record: the title bar, meeting detail texts, a bill row and a list of
 * participants. populatePersonList fills the list with the strings "0" to "9" through
 * MeetingPersonAdapter. The bill row opens BillActivity in summary mode and the left title area
 * closes the screen. The right title button is registered but matches no case in onClick.
 */
package com.smart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

import java.util.ArrayList;

public class CallMeetingRechordActivity extends GroupsBaseActivity implements OnClickListener {
	
	private LinearLayout titleLeftLayout;
	private LinearLayout titleRightButton;
	private TextView meetingNameText;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView personNumText;
	private RelativeLayout billLayout;
	private ListView personList;
	
	@Override
	public void onUserChanged(boolean firstLogin) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_recording);
		// restoreConnection must run first, because it assigns the ListView that
		// populatePersonList sets its adapter on.
		restoreConnection();
		populatePersonList();
	}
	
	private void restoreConnection() {
		//初始化控件
		titleLeftLayout = (LinearLayout) findViewById(R.id.bill_titlebar_left_layout);
		titleLeftLayout.setOnClickListener(this);
		
		titleRightButton = (LinearLayout) findViewById(R.id.bill_titlebar_right_btn);
		titleRightButton.setOnClickListener(this);
		
		meetingNameText = (TextView) findViewById(R.id.meeting_name);
		
		startTimeText = (TextView) findViewById(R.id.start_meeting_time);
		
		endTimeText = (TextView) findViewById(R.id.end_meeting_time);
		
		personNumText = (TextView) findViewById(R.id.meeting_person_num);
		
		billLayout = (RelativeLayout) findViewById(R.id.call_meeting_bill);
		billLayout.setOnClickListener(this);
		
		personList = (ListView) findViewById(R.id.meeting_person_list);
	}
	
	private void populatePersonList() {
		// This local list shadows the personList field, so the ListView is reached as
		// this.personList below.
		ArrayList<String> personList = new ArrayList<String>();
		// Ten entries, "0" through "9".
		for(int i=0;i<10;i++) {
			personList.add(i+"");
		}
		MeetingPersonAdapter adapter = new MeetingPersonAdapter(this,personList);
		this.personList.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.call_meeting_bill:
			intent = new Intent(this,BillActivity.class);
			intent.putExtra("GlobalDefine.BILL_KIND", BillActivity.KIND_SUMMARY);
			this.startActivity(intent);
			break;
		case R.id.bill_titlebar_left_layout:
			this.finish();
			break;
		}
	}
	
	/**
	 * Holds names and reports one row per entry; getItem and getItemId return fixed values, so
	 * callers cannot look up an item through them.
	 */
	class MeetingPersonAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> names;
		
		public MeetingPersonAdapter(Context context,ArrayList<String> names) {
			this.names = names;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView nameText = null;
			// The TextView is stored as the row's tag on first inflate, so recycled rows skip
			// findViewById. Inflating with a null parent means the item root's layout attributes
			// are not turned into layout params.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.call_meeting_person_item, null);
				nameText = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(nameText);
			}else {
				nameText = (TextView) convertView.getTag();
			}
			nameText.setText(names.get(position));
			return convertView;
		}
		
	}
	
}
