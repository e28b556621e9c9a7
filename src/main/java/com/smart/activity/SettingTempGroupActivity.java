/*
 * Shows the settings screen for one temporary group chat: its name, member count and a grid of
 * member avatars, plus rows to open the chat, rename the group, add or remove members and leave.
 * The group id comes from an intent extra. refreshGroupInfo reloads the group from ChatDataManager
 * into groupInfo and rebuilds the grid through suspendConnection; the click handlers and tasks
 * then read that groupInfo. Removing a member, leaving and renaming each run an AsyncTask on
 * BaseRequest.executor that calls ServerApi, then update the local copy and refresh on success.
 * Leaving, or removing members until only one person is left, deletes the group locally and
 * returns to the main tab.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.request.BaseRequest;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class SettingTempGroupActivity extends GroupsBaseActivity {
	private LinearLayout titleBarLeftBtn;
	private TextView titleBarLeftText;
	private TextView groupNameBig;
	private TextView personNum;

	private RelativeLayout peopleRoot;
	private RelativeLayout chatRoot;
	private RelativeLayout adjustNameRoot;
	private RelativeLayout quitRoot;

	// 当前群聊ID
	private String groupId = "";
	/**
	 * Null until refreshGroupInfo first runs; the chat row, the add cell and both tasks
	 * dereference it, so they rely on that refresh having happened.
	 */
	private GroupInfoContent.GroupInfo groupInfo = null;

	/**
	 * Starts at 4 dp, but suspendConnection recomputes it before any cell is placed, so every cell
	 * in one build uses the same gap.
	 */
	private int itemSpacing = CommonUtils.dpToPx(4.0F);// 子项之间的间隔

	/**
	 * Reloads the group and redraws the header and grid when the base activity reports a user
	 * change; the fake flag is not consulted.
	 */
	@Override
	public void onUserChanged(boolean fake) {
		refreshGroupInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_temp_group);

		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, which replaces the empty default.
		groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");

		// Views must be bound before anything calls refreshGroupInfo, because it writes into
		// titleBarLeftText, groupNameBig and personNum.
		restoreConnection();
		setGroupId(groupId);
	}

	public void restoreConnection() {
		titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);

		peopleRoot = (RelativeLayout) findViewById(R.id.setting_temp_group_people_root);

		chatRoot = (RelativeLayout) findViewById(R.id.setting_temp_groups_chat_root);
		chatRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the chat with no file attached and an empty last argument, then finishes
				// so that back does not return to these settings.
				ActivityNavigator.startChat(SettingTempGroupActivity.this, groupId, groupInfo.getGroup_name(),
						(GroupFileListContent.GroupFileContent) null, "");
				finish();
			}
		});

		adjustNameRoot = (RelativeLayout) findViewById(R.id.setting_temp_groups_ajust_name_root);
		adjustNameRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});

		quitRoot = (RelativeLayout) findViewById(R.id.setting_temp_groups_quit_root);
		quitRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuitDialog();
			}
		});

		groupNameBig = (TextView) findViewById(R.id.setting_temp_group_name_big);
		personNum = (TextView) findViewById(R.id.setting_temp_group_person_num);
	}

	/**
	 * Re-reads the group from ChatDataManager on every call, so changes the tasks saved through
	 * updateGroup appear here; the grid is always rebuilt out of delete mode.
	 */
	private void refreshGroupInfo() {
		groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);
		titleBarLeftText.setText(groupInfo.getGroup_name());
		groupNameBig.setText(groupInfo.getGroup_name());
		personNum.setText(groupInfo.getPerson_num());

		suspendConnection(false);
	}

	@Override
	public boolean onCustomEvent(Object obj) {
		// Runs the base class membership check on every custom event before the normal dispatch.
		checkGroupMembership();
		return super.onCustomEvent(obj);
	}

	/**
	 * Rebuilds the member grid from groupInfo. Each cell is 70 dp wide and 90 dp tall: members
	 * fill slots 0 to M-1 row by row, the add button takes slot M and the delete toggle takes slot
	 * M+1. deleteMode decides whether member cells show the badge and remove the member on tap.
	 */
	private void suspendConnection(boolean deleteMode) {
		ArrayList<GroupInfoContent.GroupUser> groupMemberList = groupInfo.getGroup_users();
		// Clears the previous cells first; without this, each rebuild would stack new cells on top
		// of the old ones.
		peopleRoot.removeAllViews();

		int M = groupMemberList.size();// memberNum
		// N is how many 70 dp cells fit across the width that getScreenWidthMinusDp returns for 0
		// dp.
		int N = CommonUtils.getScreenWidthMinusDp(SettingTempGroupActivity.this, 0) / CommonUtils.dpToPx(70.0F); // itemNum
		// Drops one column when the leftover width cannot hold N+1 gaps of 4 dp. Example at 3 px
		// per dp on a 1080 px width: 70 dp is 210 px and N = 5 leaves 30 px, which is less than 6
		// × 12 = 72 px, so N becomes 4. The spacing line below then gives (1080 − 840) / 5 = 48 px
		// per gap.
		if (CommonUtils.getScreenWidthMinusDp(SettingTempGroupActivity.this, 0) - CommonUtils.dpToPx(70.0F) * N < (N + 1) * CommonUtils.dpToPx(4.0F))
			N--;
		// L = N * Photo_W + (N + 1) * Space_W
		// --> Space_W = (L - N * Photo_W) / ( N + 1 )
		itemSpacing = (CommonUtils.getScreenWidthMinusDp(SettingTempGroupActivity.this, 0) - CommonUtils.dpToPx(70.0F) * N) / ( N + 1);

		// The row count is the ceiling of (M + 2) / N, which reserves the add and delete slots
		// even when the delete button is later left out. For example, M = 5 and N = 4 gives 7 / 4
		// = 1 with remainder 3, so 2 rows.
		int rowNum = (M + 2) / N;
		if ((M + 2) % N != 0) {
			rowNum++;
		}
		// The cast requires peopleRoot to sit inside a LinearLayout, because its layout params
		// come from its parent.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) peopleRoot.getLayoutParams();
		// Sets the container to rows × 90 dp so that every margin-positioned cell fits inside it.
		params.height = rowNum * CommonUtils.dpToPx(90.0F);
		peopleRoot.setLayoutParams(params);
		for (int i = 0; i < M; i++) {
			final GroupInfoContent.GroupUser groupContact = groupMemberList.get(i);
            // Column is i % N and row is i / N; member 5 with N = 4 lands at column 1, row 1.
            addMemberView(peopleRoot, groupContact, i % N, i / N, deleteMode);
		}
		// The add button takes the first slot after the last member.
		addAddMemberButton(peopleRoot, M % N, M / N);
		// The delete toggle appears only when there is at least one member and the group is not
		// just the current user alone.
		if (M > 0 && !(M == 1 && groupMemberList.get(0).getUser_id().equals(currentUser.getId())))
			addDeleteModeButton(peopleRoot, (M + 1) % N, (M + 1) / N, deleteMode);
	}

	/**
	 * Inflates one member cell and places it at column indexX, row indexY inside the
	 * RelativeLayout container.
	 */
	private void addMemberView(ViewGroup parent, final GroupInfoContent.GroupUser groupContact, int indexX, int indexY,
                               boolean deleteMode) {
		View itemView = getLayoutInflater().inflate(R.layout.temp_chat_person_item, null);
		// This no-op listener is replaced in both branches below.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		ImageView imageView = (ImageView) itemView.findViewById(R.id.temp_chat_person_image);
		ImageView deleteImage = (ImageView) itemView.findViewById(R.id.temp_chat_person_delete);
		TextView textView = (TextView) itemView.findViewById(R.id.temp_chat_person_name);

		// In delete mode the badge shows and a tap asks to remove this member; otherwise the badge
		// is INVISIBLE, so it still takes up its space, and a tap opens the user's profile.
		if (deleteMode) {
			deleteImage.setVisibility(View.VISIBLE);
			itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveMemberDialog(groupContact);
                }
            });
		} else {
			deleteImage.setVisibility(View.INVISIBLE);
			itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startUserInfo(SettingTempGroupActivity.this, groupContact);
                }
            });
		}

		// A transparent placeholder shows until the avatar loads.
		ImageLoader.getInstance().displayImage(groupContact.getAvatar(), imageView, DefaultBitmaps.getTransparent(), resourceHolder);

		textView.setText(groupContact.getNickname());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70.0F),
                CommonUtils.dpToPx(90.0F));
		// The left margin is one gap plus indexX × (gap + cell width). With a 48 px gap and a 210
		// px cell, column 2 starts at 48 + 2 × 258 = 564 px. Rows stack with no vertical gap.
		params.leftMargin = itemSpacing + indexX * (itemSpacing + CommonUtils.dpToPx(70.0F));
		params.topMargin = indexY * CommonUtils.dpToPx(90.0F);
		parent.addView(itemView, params);
	}

    /**
     * Only the positive button starts RemoveMemberTask for this member; the negative button just
     * closes the dialog.
     */
    private void showRemoveMemberDialog(final GroupInfoContent.GroupUser groupContact) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定删除\"" + groupContact.getNickname() + "\"?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new RemoveMemberTask(groupContact.getUser_id()).executeOnExecutor(BaseRequest.executor);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

	/**
	 * Leaving is a removal of the current user's own id, which RemoveMemberTask treats as
	 * dissolving the group locally.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定退出讨论组?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new RemoveMemberTask(currentUser.getId()).executeOnExecutor(BaseRequest.executor);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Uses the same cell geometry as the member cells; a tap opens member selection and passes the
	 * mode value 3, the group id and the current member list.
	 */
	private void addAddMemberButton(ViewGroup parent, int indexX, int indexY) {
		View itemView = getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityNavigator.startSelectGroupUser(SettingTempGroupActivity.this, 3,
						groupId, groupInfo.getGroup_users());
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70.0F),
                CommonUtils.dpToPx(90.0F));
		params.leftMargin = itemSpacing + indexX * (itemSpacing + CommonUtils.dpToPx(70.0F));
		params.topMargin = indexY * CommonUtils.dpToPx(90.0F);
		parent.addView(itemView, params);
	}

	/**
	 * Reuses the add-cell layout but swaps in a delete icon and label. deleteMode is the mode the
	 * grid was built in; a tap rebuilds the grid in the opposite mode, and that rebuild creates a
	 * new toggle carrying the new mode, so repeated taps alternate.
	 */
	private void addDeleteModeButton(ViewGroup parent, int indexX, int indexY, final boolean deleteMode) {
		View itemView = getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);
		ImageView deleteIcon = (ImageView) itemView.findViewById(R.id.icon);
		deleteIcon.setImageResource(R.drawable.icon_delete_member);
		TextView deleteText = (TextView) itemView.findViewById(R.id.text);
		deleteText.setText("删除成员");
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suspendConnection(!deleteMode);
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70.0F),
                CommonUtils.dpToPx(90.0F));
		params.leftMargin = itemSpacing + indexX * (itemSpacing + CommonUtils.dpToPx(70.0F));
		params.topMargin = indexY * CommonUtils.dpToPx(90.0F);
		parent.addView(itemView, params);
	}

	/**
	 * Asks for a new name. The input is trimmed, too-wide names get a warning toast, and empty
	 * input is dropped without a message. A positive tap closes the dialog in every case, so a
	 * rejected name has to be typed again.
	 */
	private void showRenameDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "修改讨论组名称");
		final View layout = DialogUtils2.createTextEntryView(this);
		builder.setView(layout);
		final EditText editText = (EditText) layout.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString().trim();
				// The width is measured by CommonUtils.getStringDisplayWidth against a limit of 8;
				// the toast text relates this limit to 8 Chinese or 16 English characters.
				if (CommonUtils.getStringDisplayWidth(name) > 8) {
					CommonUtils.showToast("名称过长,请不要超过8个汉字或16个英文字符", 10);
				} else if (name != null && !name.equals("")) {
					CommonUtils.hideKeyboard(SettingTempGroupActivity.this, editText);
					new RenameGroupTask(name).executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
		// Shows the keyboard after a delay, once the dialog is on screen.
		CommonUtils.showKeyboardDelayed(this, editText);
	}

	/**
	 * Removes userId from the group on the server; the same task handles removing another member
	 * and leaving. A progress dialog blocks the screen from onPreExecute until onPostExecute.
	 */
	private class RemoveMemberTask extends AsyncTask<Void, Void, Void> {
		private BaseContent response;
		private ProgressDialog progressDialog;
		private String userId;

		public RemoveMemberTask(String userId) {
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a BaseRequest.executor thread; the response is kept in a field so that
			// onPostExecute can read it on the main thread.
			response = ServerApi.delTempGroupMembers(currentUser.getId(), currentUser.getToken(), groupId, userId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (CommonUtils.checkResponseSuccess(response, SettingTempGroupActivity.this, false)) {
				// size() == 2 is read before the local removal, so it means that only one person
				// remains after this removal.
				if (userId.equals(currentUser.getId()) ||
						groupInfo.getGroup_users().size() == 2) {
					// 如果退出讨论组,或删除组成员后只剩一个人，视为讨论组被解散
					ChatDataManager.getInstance().deleteGroup(groupId, false);
					ChatDataManager.getInstance().removeContactFav(groupId, "");
					ActivityNavigator.startSmartCoverTabNewTask(SettingTempGroupActivity.this);
					IKanApplication.finishActivityDelayed(SettingTempGroupActivity.this);
				} else {
					// In all other cases the member is removed from the local copy, the change is
					// saved through ChatDataManager, and refreshGroupInfo re-reads the group and
					// redraws.
					groupInfo.removeGroupUser(userId);
					ChatDataManager.getInstance().updateGroup(groupInfo);
					refreshGroupInfo();
				}
			} else {
				CommonUtils.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// setCancelable(false) stops the user from dismissing the dialog while the request
			// runs.
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(SettingTempGroupActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	/**
	 * Sends newName to the server. The local name changes only after a successful response, when
	 * it is written to groupInfo, saved through ChatDataManager and shown by refreshGroupInfo; a
	 * failure shows a toast and changes nothing.
	 */
	private class RenameGroupTask extends AsyncTask<Void, Void, Void> {
		private BaseContent response;
		private ProgressDialog progressDialog;
		private String newName;

		public RenameGroupTask(String newName) {
			this.newName = newName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			response = ServerApi.changeGroupName(currentUser.getId(), currentUser.getToken(), groupId, newName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (CommonUtils.checkResponseSuccess(response, SettingTempGroupActivity.this, false)) {
				groupInfo.setGroup_name(newName);
				ChatDataManager.getInstance().updateGroup(groupInfo);
				refreshGroupInfo();
			} else {
				CommonUtils.showToast("修改名字失败", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(SettingTempGroupActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
}
