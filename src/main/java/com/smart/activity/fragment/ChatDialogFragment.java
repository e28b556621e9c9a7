/*
 * A dialog that offers two ways to start a new chat, plus a cancel button, and shows nothing when
 * no user is logged in. The host must be passed in through setActivity before any tap and must be
 * a SmartCoverTabActivity, because the buttons and the backdrop call its hideDialogFragment. Both
 * start buttons open the group-user picker with the current user preselected and differ only in
 * the code they pass.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class ChatDialogFragment extends Fragment{
	
	private LayoutInflater inflater = null;
	
	private LinearLayout buttonLayout;
	private LinearLayout chatDialogRoot;

	private RelativeLayout startNewChatBtn;
	private RelativeLayout sslNewChatBtn;
	private RelativeLayout cancelBtn;
	private UserProfile profile ;
	private Activity activity;

	public void setActivity(Activity activity){
		this.activity = activity;
	} 
	
	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.chat_list_dialog, container, false);
		this.profile = UserSession.getCurrentUser();
		// Returning null leaves the fragment with no view, and bindViews, whose click handlers
		// read profile, is skipped.
		if(this.profile == null){
			view = null;
		}else{
			this.bindViews(view);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	private void refresh() {
	}

	
	private void bindViews(View view) {
		startNewChatBtn = (RelativeLayout)view.findViewById(R.id.start_new_chat);
		sslNewChatBtn = (RelativeLayout)view.findViewById(R.id.ssl_new_chat);
		cancelBtn = (RelativeLayout)view.findViewById(R.id.cancle);
		buttonLayout = (LinearLayout)view.findViewById(R.id.button_layout);
		
		chatDialogRoot = (LinearLayout)view.findViewById(R.id.chat_dialog_root);
		
		// A tap on the root layout that no button takes closes the dialog without starting
		// anything.
		chatDialogRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SmartCoverTabActivity) activity).hideDialogFragment();
			}
		});
		
		startNewChatBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ArrayList<GroupInfoContent.GroupUser> selectUserList = new ArrayList<GroupInfoContent.GroupUser>();
				// The current user is preselected only if ChatDataManager knows them as a group
				// user; otherwise the picker starts with an empty list.
				GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(profile.getId());
				if(user != null){
					selectUserList.add(user);
				}
				// The picker is opened with code 3 here and 19 on the next button, and the dialog
				// is hidden after navigation starts.
				ActivityNavigator.startSelectGroupUser(activity, 3,"",selectUserList);
				((SmartCoverTabActivity) activity).hideDialogFragment();
			}
		});
		
		sslNewChatBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ArrayList<GroupInfoContent.GroupUser> selectUserList = new ArrayList<GroupInfoContent.GroupUser>();
				GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(profile.getId());
				if(user != null){
					selectUserList.add(user);
				}
				ActivityNavigator.startSelectGroupUser(activity, 19,"" , selectUserList);
				((SmartCoverTabActivity) activity).hideDialogFragment();
			}
		});
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((SmartCoverTabActivity) activity).hideDialogFragment();
			}
		});
	}

}
