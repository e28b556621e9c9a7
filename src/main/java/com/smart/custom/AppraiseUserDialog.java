/*
 * Shows a centered, cancelable dialog that lists a group's users in a grid. Each cell shows the
 * user's avatar, nickname and a shared summary text. The constructor stores its inputs and runs
 * setupWindow, which sets the layout and size and then calls bindViews to wire the close button
 * and attach UserGridAdapter. The adapter looks up each user id through ChatDataManager every time
 * a cell is drawn. Tapping a user who was found dismisses the dialog and opens that user's
 * appraisal screen through ActivityNavigator.
 */
package com.smart.custom;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class AppraiseUserDialog extends Dialog {

	/**
	 * Supplies the layout inflater, the image resource holder and the context for navigation.
	 */
	private GroupsBaseActivity activity;
	/**
	 * Grid order follows this list, and each entry is looked up together with groupId when its
	 * cell is drawn.
	 */
	private ArrayList<String> userIds;
	private GridView userGrid;
	private TextView closeButton;

	Window window = null;
	/**
	 * The same text appears under every user in the grid, whether or not that user was found.
	 */
	private String summary = "";
	private String groupId = "";

	public AppraiseUserDialog(GroupsBaseActivity activity,String groupId,String summary,  ArrayList<String> userIds) {
		super(activity, R.style.dialog);
		this.activity = activity;
		this.userIds = userIds;
		this.summary = summary;
		this.groupId = groupId;
		setupWindow();
	}

	/**
	 * setContentView must run before bindViews, because findViewById finds nothing until a layout
	 * is set. Width is 90% of CommonUtils.getScreenWidthMinusDp(activity, 0), truncated to int,
	 * and height is 320 dp converted to pixels.
	 */
	public void setupWindow() {
		setContentView(R.layout.dialog_appraise_mutiple_user);
		window = this.getWindow();
		android.view.WindowManager.LayoutParams layoutParams = window
				.getAttributes();
		window.setGravity(Gravity.CENTER);
		layoutParams.width = (int) (CommonUtils.getScreenWidthMinusDp(
				activity, 0) * 0.9f);
		layoutParams.height = CommonUtils.dpToPx(320.0f);
		this.window.setAttributes(layoutParams);
		bindViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	public void bindViews() {
		userGrid = (GridView) findViewById(R.id.mutiple_user_grid);
		closeButton = (TextView) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		UserGridAdapter adapter = new UserGridAdapter();
		userGrid.setAdapter(adapter);
	}

	public class UserGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userIds.size();
		}

		@Override
		public Object getItem(int position) {
			return userIds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used here, so every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused through the holder stored in the view tag, so both branches below
			// must reset the avatar, the name and the click listener.
			UserViewHolder holder = null;
			if(convertView == null){
				holder = new UserViewHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.appraise_focus_mutiple_user_listarray, null);
				holder.avatar = (CircleAvatar) convertView.findViewById(R.id.complete_max_avatar);
				holder.nameView = (TextView) convertView.findViewById(R.id.complete_max_name);
				holder.numView = (TextView) convertView.findViewById(R.id.complete_max_num);
				convertView.setTag(holder);
			}else{
				holder = (UserViewHolder) convertView.getTag();
			}
			final String userId = (String) getItem(position);
			GroupInfoContent.GroupUser gu = ChatDataManager.getInstance().getGroupUser(groupId, userId);
			if(gu != null){
				ImageLoader.getInstance().displayImage(gu.getAvatar(), holder.avatar,
						DefaultBitmaps.getTransparent(), activity.resourceHolder);
				holder.nameView.setText(gu.getNickname());
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed first and navigation starts afterwards.
						dismiss();
						ActivityNavigator.startGroupOneUserAppraise(activity, userId,groupId);
					}
				});
			}else{
				// For an unknown user the image and name are cleared and the listener is removed,
				// so a recycled cell cannot keep showing or opening the previous user.
				ImageLoader.getInstance().displayImage(null, holder.avatar,
						DefaultBitmaps.getTransparent(), activity.resourceHolder);
				holder.nameView.setText("");
				convertView.setOnClickListener(null);
			}
			holder.numView.setText(summary);
			return convertView;
		}
		
		public class UserViewHolder{
			CircleAvatar avatar;
			TextView nameView,numView;
		}
	}
}
