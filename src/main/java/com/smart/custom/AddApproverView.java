/*
 * Keeps an ordered vertical list of approver rows inside approverRoot. Each row is inflated from a
 * layout and carries its GroupUser as the view tag, and getApproverList and getApproverIdList read
 * the list back from those tags. Every add, append or remove re-runs one of two refresh passes,
 * chosen by the setted flag. Each pass renumbers the rows and decides, row by row, whether a row
 * shows an arrow or a delete button. Clicks on rows and on the two add rows go to an
 * ApproverListener, and a delete passes through a confirm dialog before removeApproverView runs.
 * setting, setted and settedNum are read only during those passes and in replaceApprover, so a
 * change to them takes effect at the next add, remove or replace.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent.GroupUser;

import java.util.ArrayList;

public class AddApproverView extends LinearLayout {
	private LinearLayout approverRoot;
	private LinearLayout addApproverRoot;
	private LinearLayout addAboveApproverRoot;
	private TextView addApproverText;
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Null until setApproverListener is called; every callback site checks for null, so clicks
	 * before then do nothing.
	 */
	private ApproverListener listener = null;
	private boolean setting = false; // 是否是设置人
	private boolean setted = false; // 是否已经设置
	/**
	 * Number of trailing rows that refreshSettedApprovers treats as already set; for example, 5
	 * rows with settedNum 2 make the 4th and 5th rows the set ones.
	 */
	private int settedNum = 0;// 已经设置人数
	
	public AddApproverView(Context context) {
		super(context);
		initView(context);
	}

	public AddApproverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public int getSettedNum() {
		return settedNum;
	}

	public void setSettedNum(int settedNum) {
		this.settedNum = settedNum;
	}

	public boolean isSetted() {
		return setted;
	}

	public void setSetted(boolean setted) {
		this.setted = setted;
	}

	public boolean isSetting() {
		return setting;
	}

	public void setSetting(boolean setting) {
		this.setting = setting;
	}

	/**
	 * Swaps the bottom add row for the add-above row; nothing in this class swaps them back.
	 */
	public void showAddAboveButton() {
		addApproverRoot.setVisibility(View.GONE);
		addAboveApproverRoot.setVisibility(View.VISIBLE);
	}
	
	public void onApproversChanged() {
		
	}

	/**
	 * The context must be an Activity, because the layout inflater is taken through a cast. In the
	 * layout editor the method returns before any field is filled.
	 */
	private void initView(Context context) {
		if (isInEditMode()) {
			return;
		}

		setBackgroundColor(Color.WHITE);

		this.context = context;
		layoutInflater = ((Activity) this.context).getLayoutInflater();

		View root = layoutInflater.inflate(R.layout.view_add_approver, null);
		addView(root, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		approverRoot = (LinearLayout) root.findViewById(R.id.approver_root);
		addApproverRoot = (LinearLayout) root
				.findViewById(R.id.add_approver_root);
		addApproverRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAddClick();
				}
			}
		});
		addAboveApproverRoot = (LinearLayout) root
				.findViewById(R.id.add_above_approver_root);
		addAboveApproverRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAddAboveClick();
				}
			}
		});
		addApproverText = (TextView) root.findViewById(R.id.add_approver_text);
		// During construction setted still holds its false default, so this runs refreshApprovers
		// on an empty list, which only sets the add label.
		if(!setted){
			refreshApprovers(); // not set yet
		}else{
			refreshSettedApprovers(); // already set
		}
	}
	
	/**
	 * Renumbers rows when some are preset. The last settedNum rows lose the delete button, and
	 * among them only rows whose hint status is not "0" show an arrow and forward clicks. Earlier
	 * rows get a delete button that opens confirmRemove and a click that forwards the row's tag.
	 * Unlike refreshApprovers, it leaves the add label as it is.
	 */
	private void refreshSettedApprovers() {
		int count = approverRoot.getChildCount();

		// refresh index
		for (int i = 0; i < count; i++) {
			final View child = approverRoot.getChildAt(i);
			TextView indexText = (TextView) child
					.findViewById(R.id.approver_index);
			indexText.setText("第" + CommonUtils.toChineseNumeral(i + 1) + "审批人");// i+1就是名次
			ImageView arrow = (ImageView) child.findViewById(R.id.approver_arrow);
			RelativeLayout deleteBtn = (RelativeLayout) child
					.findViewById(R.id.approver_delete_btn);
			final TextView nameView = (TextView) child
					.findViewById(R.id.approver_name);

			// Example: count 5 and settedNum 2 give 5 - 2 = 3, so indexes 3 and 4 take this
			// branch.
			if (i >= count - settedNum) { // 已设置
				if (isDeletable((GroupUser)child.getTag())) {
					arrow.setVisibility(View.VISIBLE);
					child.setOnClickListener(new OnClickListener() { // same
																		// effect
																		// with
																		// arrow
																		// click
						@Override
						public void onClick(View view) {
							if (listener != null) {
								listener.onApproverClick((GroupUser) view.getTag());
							}
						}
					});
				}else{
					arrow.setVisibility(View.INVISIBLE);
				}
				deleteBtn.setVisibility(View.GONE);
			} else {
				arrow.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.VISIBLE);
				deleteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is read when the button is pressed, so it reflects any later
						// replaceApprover.
						String name = nameView.getText().toString();
						confirmRemove(name, child);
					}
				});
				child.setOnClickListener(new OnClickListener() { // same effect
																	// with
																	// arrow
																	// click
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onApproverClick((GroupUser) view.getTag());
						}
					}
				});
			}
		}
	}


	/**
	 * Inflates a row for user and places it. When not setted, the row goes at the end; otherwise
	 * it goes in at index 0, so it sits above the preset rows that settedNum counts from the end.
	 * Changes user's id and hint status in place.
	 */
	public void addApprover(GroupUser user) { // add above
		View approver = layoutInflater.inflate(R.layout.listarray_approver,
				null);
		TextView nameText = (TextView) approver.findViewById(R.id.approver_name);
		// An empty id marks a placeholder entry: it gets the current row count as its id (3 rows
		// give "3"), hint status "1" and grey text. Any other user gets status "0" and black text.
		if (user.getUser_id().equals("")) { // 只有弹性人有
			user.setUser_id(""+approverRoot.getChildCount());
			user.setApproverHintStatus("1");
			nameText.setTextColor(0xFFAAAAAA);
		} else {
			user.setApproverHintStatus("0");
			nameText.setTextColor(Color.BLACK);
		}
		
		nameText.setText(user.getNickname());
		// Names over 12 characters drop to 12 dip; all others get 14 dip.
		if(user.getNickname().length()>12){ //超过6个汉字,减小字体
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); //textsize 小一号
		}else{
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); 
		}
		
		// The tag is the row's data; the list getters and the click callbacks read it back from
		// here.
		approver.setTag(user);
		approver.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// adjust other in root
		if (!setted) {
			approverRoot.addView(approver);
			refreshApprovers();
		}else{
			approverRoot.addView(approver,0);
			refreshSettedApprovers();
		}
	}
	
	/**
	 * Like addApprover, but always appends at the end. Text size changes only for placeholder
	 * names longer than 12 characters, which get 14 dip; otherwise the layout's size stays.
	 */
	public void appendApprover(GroupUser user) { // add after last
		View approver = layoutInflater.inflate(R.layout.listarray_approver,
				null);
		TextView nameText = (TextView) approver.findViewById(R.id.approver_name);
		if (user.getUser_id().equals("")) { // 只有弹性人有
			user.setUser_id(""+approverRoot.getChildCount()); // 以现有层数作为进程id
			user.setApproverHintStatus("1");
			nameText.setTextColor(0xFFAAAAAA);
			if(user.getNickname().length()>12){ //超过6个汉字,减小字体
				nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); 
			}

		} else {
			nameText.setTextColor(Color.BLACK);
			user.setApproverHintStatus("0");
		}
		
		nameText.setText(user.getNickname());
		approver.setTag(user);
		approver.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// adjust other in root
		approverRoot.addView(approver);
		if (!setted) {
			refreshApprovers();
		}else{
			refreshSettedApprovers();
		}
	}

	/**
	 * Removes the row, re-runs the matching refresh so the numbering closes the gap, then notifies
	 * the listener.
	 */
	public void removeApproverView(View approver) {
		approverRoot.removeView(approver);

		if (!setted) {
			refreshApprovers();
		}else{
			refreshSettedApprovers();
		}
		
		if (listener != null) {
			listener.onApproverRemoved();
		}
	}

	/**
	 * Matches by user id and removes only the first match. The break is needed because removal
	 * shifts the children under the loop's fixed count. With no match, the list stays unchanged.
	 */
	public void removeApprover(GroupUser user) {
		int count = approverRoot.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = approverRoot.getChildAt(i);
			GroupUser childInfo = (GroupUser) child.getTag();
			if (childInfo.getUser_id().equals(user.getUser_id())) {
				removeApproverView(child);
				break;
			}
		}
	}

	/**
	 * Rewrites, in place, the first row whose tag id equals oldUser's id: its name, colour, text
	 * size and tag change. The row is not refreshed again, because the click handlers read the tag
	 * at click time. With no match, nothing changes.
	 */
	public void replaceApprover(GroupUser oldUser, GroupUser newUser) {
		int count = approverRoot.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = approverRoot.getChildAt(i);
			GroupUser childInfo = (GroupUser) child.getTag();
			if (!childInfo.getUser_id().equals(oldUser.getUser_id())) {
				continue;
			}
			TextView name = (TextView) child.findViewById(R.id.approver_name);
			name.setText(newUser.getNickname());
			if (newUser.getUser_id().equals("")) { // 只有弹性人有
				// A placeholder takes its row index as its id, for example "2" for the third row.
				newUser.setUser_id(""+i); // 以现有层数作为进程id
				name.setTextColor(0xFFAAAAAA);
				newUser.setApproverHintStatus("1");
			} else {
				name.setTextColor(Color.BLACK);
				newUser.setApproverHintStatus("0");
			}
			// When setting is false and the row being replaced had a status other than "0", the
			// new user gets status "2" instead. getApproverIdList still returns the id of a "2"
			// entry.
			if(!setting&&isDeletable(childInfo)){
				newUser.setApproverHintStatus("2");
			}
			
			if(newUser.getNickname().length()>12){ //超过6个汉字,减小字体
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); //textsize 小一号
			}else{
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14); 
			}
			child.setTag(newUser);
			break;
		}
	}

	/**
	 * Renumbers all rows. The first row shows an arrow instead of a delete button unless setting
	 * is true, every other row gets a delete button, and every row forwards clicks with its tag.
	 */
	private void refreshApprovers() {
		int count = approverRoot.getChildCount();

		// refresh index
		for (int i = 0; i < count; i++) {
			final View child = approverRoot.getChildAt(i);
			TextView indexText = (TextView) child
					.findViewById(R.id.approver_index);
			indexText.setText("第" + CommonUtils.toChineseNumeral(i + 1) + "审批人");// i+1就是名次
			ImageView arrow = (ImageView) child.findViewById(R.id.approver_arrow);
			RelativeLayout deleteBtn = (RelativeLayout) child
					.findViewById(R.id.approver_delete_btn);
			final TextView nameView = (TextView) child
					.findViewById(R.id.approver_name);

			if (i == 0&&!setting) { // 第一项不显示delete，显示箭头
				arrow.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(View.GONE);
			} else {
				arrow.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.VISIBLE);
				deleteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = nameView.getText().toString();
						confirmRemove(name, child);
					}
				});
			}

			child.setOnClickListener(new OnClickListener() { // same effect with
																// arrow click
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onApproverClick((GroupUser) view.getTag());
					}
				}
			});
		}

		// adjust add button below view
		if (count == 0) { //还未添加
			addApproverText.setText("+添加审批人");
		} else { //已添加
			// The label names the next position, count + 1, so two rows produce the third numeral.
			addApproverText.setText("+添加第"
					+ CommonUtils.toChineseNumeral(count + 1) + "审批人");
		}
	}

	public ArrayList<GroupUser> getApproverList() {
		ArrayList<GroupUser> approvers = new ArrayList<GroupUser>();

		int count = approverRoot.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = approverRoot.getChildAt(i);
			GroupUser groupUser = (GroupUser) child.getTag();
			approvers.add(groupUser);
		}

		return approvers;
	}

	/**
	 * Skips status "1" placeholder rows and keeps the ids of rows with status "0" or "2", in
	 * display order.
	 */
	public ArrayList<String> getApproverIdList() {
		ArrayList<String> userIdList = new ArrayList<String>();

		int count = approverRoot.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = approverRoot.getChildAt(i);
			GroupUser groupUser = (GroupUser) child.getTag();
			if(!groupUser.getApproverHintStatus().equals("1")){ //不是化名，即为真人
				userIdList.add(((GroupUser) child.getTag()).getUser_id());
			}
		}

		return userIdList;
	}
	
	/**
	 * Only the positive button removes the row; the negative handler does nothing.
	 */
	private void confirmRemove(String name, final View view) {
		DialogUtils2.createTitledDialog(context, "确定移除\"" + name + "\"?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeApproverView(view);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	public ApproverListener getApproverListener() {
		return listener;
	}

	public void setApproverListener(ApproverListener listener) {
		this.listener = listener;
	}
	
	/**
	 * True for any hint status other than "0", that is placeholders ("1") and entries marked "2".
	 */
	private boolean isDeletable(GroupUser groupUser){
		return !groupUser.getApproverHintStatus().equals("0");
	}

	/**
	 * onAddClick and onAddAboveClick come from the two add rows, onApproverClick comes from a row
	 * along with its tag, and onApproverRemoved fires after removeApproverView.
	 */
	public interface ApproverListener {
		public void onAddClick();
		public void onApproverClick(GroupUser user);
		public void onApproverRemoved();
		public void onAddAboveClick();
	}
}
