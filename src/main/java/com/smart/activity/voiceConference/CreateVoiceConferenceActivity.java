/*
 * Gathers the members of a new voice conference in one shared list that the inner MemberAdapter
 * reads from directly. onCreate first places the current user in the list, if they have a phone
 * number, and then wires the title bar and the list view. The right title button opens a picker.
 * Colleague, customer and address-book choices start other screens whose results arrive in
 * onActivityResult, while typed numbers come from an entry dialog. Both paths go through
 * addMembers, which skips phone numbers already present. Tapping a row reopens the entry dialog so
 * that member can be edited in place.
 */
package com.smart.activity.voiceConference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.ConferrenceMemberContent;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CreateVoiceConferenceActivity extends  GroupsBaseActivity {
	
	private TextView titleText;
	private TextView rightText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private Button createButton;
	private ListView memberList;
	private MemberAdapter memberAdapter;
	
	private EditText nameEdit; // 房间名称
	private EditText extraEdit;
	
	private String pendingText;
	
	/**
	 * The list is shared with MemberAdapter and keeps members in the order they were added; the
	 * adapter must be notified after every change.
	 */
	private ArrayList<ConferrenceMemberContent>	members = new ArrayList<ConferrenceMemberContent>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_voice_conference);
		restoreConnection();
		// The member list is filled before the adapter is attached, so the first draw already
		// includes the current user.
		initViews();	
	}
	
	private void restoreConnection() {
		// 加入自己
		GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
		// The current user is added only when ChatDataManager knows them and they have a phone
		// number; otherwise the list starts empty.
		if (user==null||TextUtils.isEmpty(user.getPhoneno())) {
			return;
		}
		
		ConferrenceMemberContent member = new ConferrenceMemberContent();
		member.setMember_id(user.getUser_id());
		member.setMember_name(user.getNickname());
		member.setMember_phone(user.getPhoneno());
		// Type "0" marks this initial entry for the user, while numbers typed by hand get type
		// "2".
		member.setMember_type("0");
		members.add(member);
	}
	
	private void initViews(){
		nameEdit = (EditText) findViewById(R.id.edit_name);
	
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("新的会议");
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddOptions();
			}
		});
		
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("创建");
		
		memberList = (ListView)findViewById(R.id.phone_list);
		memberAdapter = new MemberAdapter();
		memberList.setAdapter(memberAdapter);
		
	}

	/**
	 * Checks the room name field of the activity, not the dialog's local field of the same name,
	 * and only shows a toast when it is empty.
	 */
	private void checkName() {
		String roomNo = nameEdit.getText().toString();
		if (TextUtils.isEmpty(roomNo)) {
			CommonUtils.showToast("请输入房间名?", 10);
			return;
		}
	}
    
	@Override
    public void onUserChanged(boolean changed) {
	
    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with result code 65 are read; the extra must hold a serializable ArrayList
		// of members, and a null list is ignored.
		if(resultCode == 65){
			 
			ArrayList<ConferrenceMemberContent> temp =(ArrayList<ConferrenceMemberContent>)data.getSerializableExtra("INTENT_CONFERRENCE_MEMBER_KEY");
			if(temp!=null)
				addMembers(temp);
		}
	}
	
	/**
	 * Compares phone numbers as exact strings, so "123" and "123 " count as different. The list
	 * grows while the loop runs, which means repeats inside the incoming batch are dropped too.
	 * For example, with "123" present and ["123","456","456"] arriving, only one "456" is added.
	 * The list refreshes once, after the whole batch.
	 */
	private void addMembers(ArrayList<ConferrenceMemberContent> member_array){
		
		// 按 member_phone 过滤重复号码(字符串比较)
		for (ConferrenceMemberContent member : member_array) {
			boolean exist = false;
			
			for (ConferrenceMemberContent m : members) {
				if(member.getMember_phone().equals(m.getMember_phone())){
					exist = true;
					break;
				}
			}
			
			if(!exist){
				members.add(member);
			}
		}
		memberAdapter.notifyDataSetChanged();
	}
	
	// 点击“+”出现选项列表
	private void showAddOptions() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("同事");
		items.add("客户");
		items.add("从电话本添加");
		items.add("添加电话号码");
		items.add("取消");
		
		// setItems needs a CharSequence array; it is final so the click handler can map the
		// clicked index back to its label.
		final CharSequence[] itemsCharSeq = items.toArray(new CharSequence[items.size()]);
		
		// dialog参数设置
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder = builder.setItems(itemsCharSeq,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// The choice is made by comparing label text, so renaming a label in the
						// list above also requires changing it here; "取消" matches no branch and
						// only closes the dialog.
						CharSequence theItem = itemsCharSeq[item];
						if (theItem.equals("同事")) {
							//选择同事
							ActivityNavigator.startSelectGroupUser(CreateVoiceConferenceActivity.this, 7, "", (ArrayList) null);
						} else if (theItem.equals("客户")) {
							// 选择客户
							ActivityNavigator.startCrmUserCustomerList(CreateVoiceConferenceActivity.this, "", 5);
						} else if (theItem.equals("从电话本添加")) {
							// 从电话本添加
							ActivityNavigator.startCrmImportContactCustomer(CreateVoiceConferenceActivity.this, 1);
						} 							
						else if (theItem.equals("添加电话号码")) {
							// 添加电话号码
							showMemberDialog(null);
						} 							
					}
				});
		
		final AlertDialog optionDialog = builder.create();
		optionDialog.show();
	}
	
	/**
	 * A null member means a new number is added through addMembers; a non-null member is edited
	 * directly in the list.
	 */
	private void showMemberDialog(final ConferrenceMemberContent member) {
		// dialog参数设置
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "添加电话号码");

		// ----------- 设置自定义的 布局 -----------------
		View theView = DialogUtils2.createTwoTextEntryView(this);
		builder.setView(theView);
		// 第一个输入框
		final EditText nameEdit = (EditText) theView.findViewById(R.id.dialog_edit);
		nameEdit.setHint("姓名(选填)");

		final EditText phoneEdit = (EditText) theView.findViewById(R.id.dialog_edit2);
		phoneEdit.setHint("手机或电话(固话请加区号)");
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);

		if (member != null) {
			nameEdit.setText(member.getMember_name());
			// Places the cursor after the existing name so typing continues at its end.
			nameEdit.setSelection(member.getMember_name().length());
			phoneEdit.setText(member.getMember_phone());
		}

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEdit.getText().toString().trim();
				String phone = phoneEdit.getText().toString().trim();
				
				// A rejected number only shows a toast, and the dialog still closes because
				// AlertDialog's positive button dismisses it.
				if (!StringValidator.isDigitsOnly(phone)){
					CommonUtils.showToast("请输入正确的号码", 10);
				}else {
					if (member == null) {
						ArrayList<ConferrenceMemberContent> member_array = new ArrayList<ConferrenceMemberContent>();
						ConferrenceMemberContent new_meb = new ConferrenceMemberContent();
						new_meb.setMember_id("");
						new_meb.setMember_name(name);
						new_meb.setMember_phone(phone);
						new_meb.setMember_type("2"); // 手动添加的号码
						
						member_array.add(new_meb);
						addMembers(member_array);
						
					} else {
						// Editing changes the shared object in place, so the duplicate-phone check
						// in addMembers does not run here.
						member.setMember_name(name);
						member.setMember_phone(phone);
						memberAdapter.notifyDataSetChanged();
					}

					CommonUtils.hideKeyboard(CreateVoiceConferenceActivity.this, nameEdit);
				}
			}
		});
		         
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.hideKeyboard(CreateVoiceConferenceActivity.this, nameEdit);
			}
		});

		builder.show();
		// The keyboard is shown after the dialog opens, aimed at the name field.
		CommonUtils.showKeyboardDelayed(this, nameEdit);
	}


	
	public class MemberAdapter extends BaseAdapter {
		
		
		@Override
		public int getCount() {
			// Reads the activity's list on every call, so notifyDataSetChanged is all a refresh
			// needs.
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Each row reports id 0, so rows cannot be told apart by id.
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		  	ViewHolder holder;
			// The row view is created once and reused; the ViewHolder saves repeated findViewById
			// calls on reused views.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_create_conferrence_member, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.name);				
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.root);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ConferrenceMemberContent member = (ConferrenceMemberContent)getItem(position);
			
			StringBuilder builder = new StringBuilder();
			// A row whose member id equals the current user's id shows "我" instead of the stored
			// name.
			if (member.getMember_id().equals(GroupsBaseActivity.currentUser.getId())) {
				builder.append("我");
			} else {
				builder.append(member.getMember_name());
			}
			
			builder.append(" (" + member.getMember_phone() + ")");
			
			holder.nameText.setText(builder.toString());

			// The listener is set again on each bind, because a reused view would otherwise still
			// open the member from its previous position.
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMemberDialog(member);
				}
			});
			
			return convertView;
		}
		
		public class ViewHolder {
			TextView nameText;		
			LinearLayout rootLayout;
		}
	
	}

}
