package com.smart.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.AnnouncementView;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.AnnouncementDetailContent;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AnnouncementDetailActivity extends GroupsBaseActivity {

	public static final String ACTION_ANNOUNCEMENT_NOTIFY = "action.notify.ai.announcement";
	// 公告<ID,最后一次提醒时间>，用作防骚扰
	private static HashMap<String, Long> lastRemindTimes = new HashMap<String, Long>();

	private AnnouncementDetailContent announcement;
	private AnnouncementView detailView;
	private ScrollView scrollView;
	private String announcementId;

	private String memberSummary = ""; // 成员列表摘要
	private Button remindButton; // 提醒未读成员

	private boolean showingMembers; // 是否正在显示成员列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_detail);
		detailView = new AnnouncementView(this,
				findViewById(R.id.announcement_root));

		initViews();
		new LoadDetailTask().executeOnExecutor(BaseRequest.executor);
		showingMembers = false;
	}

	@Override
	public void onUserChanged(boolean success) {
		detailView.startMedia();
	}

	@Override
	protected void onPause() {
		super.onPause();
		detailView.stopMedia();
	}

	private void initViews() {
		announcementId = getIntent().getStringExtra(
				"INTENT_ANNOUNCEMENT_KEY");
		TextView title = (TextView) findViewById(R.id.groups_titlebar_left_text);
		title.setText("返回");
		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		remindButton = (Button) findViewById(R.id.announcement_remind);
		if (lastRemindTimes.containsKey(announcementId)
				&& (System.currentTimeMillis()
						- lastRemindTimes.get(announcementId) < 30 * 60 * 1000)) {
			disableRemindButton();
		} else {
			remindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (announcement.getData().getUnread_ids().size() <= 0) {
						CommonUtils.showToast("没有未读成员", 10);
					} else {
						new SendRemindTask().executeOnExecutor(BaseRequest.executor);
					}
				}
			});
		}

		scrollView = (ScrollView) findViewById(R.id.announcement_scroll_view);
		findViewById(R.id.wait_loading).setVisibility(View.VISIBLE);
	}

	private void disableRemindButton() {
		remindButton.setText("已发送提醒");
		remindButton.setTextColor(Color.parseColor("#AAAAAAAA"));
		remindButton.setBackgroundResource(R.drawable.rect_db_disable);
		remindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.showToast("请至少间隔30分钟才再次提醒",
						10);
			}
		});
	}

	public class LoadDetailTask extends
			AsyncTask<Void, Void, Void> {
		private AnnouncementDetailContent.AnnouncementDetailWrapper detail;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			announcement = null;
			scrollView.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			announcement = ServerApi.getAnnDetail(currentUser.getId(),
					currentUser.getToken(), UserSession.getCompanyId(),
					announcementId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (CommonUtils.checkResponseSuccess(announcement, AnnouncementDetailActivity.this, false)) {
				ChatDataManager.getInstance().removeReadMark("ann_" + announcementId);
				detail = announcement.getData();
				detailView.showAnnouncement(detail);

				// 过滤当前用户看不到的人
				filterVisibleIds(announcement.getData().getRead_ids());
				filterVisibleIds(announcement.getData().getUnread_ids());

				// 显示是否已读人员列表
				int read = announcement.getData().getRead_ids().size(), unread = announcement
						.getData().getUnread_ids().size();
				final String normal = read + "人已读，" + unread + "人未读";
				final TextView memberView = (TextView) findViewById(R.id.announcement_member);
				memberView.setText(normal);
				memberView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (read == 0 && unread == 0) {
							return;
						}
						if (showingMembers) {
							memberView.setText(normal);
						} else {
							buildMemberSummary();
							memberView.setText(memberSummary);
						}
						showingMembers = !showingMembers;
					}
				});
				findViewById(R.id.wait_loading).setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);

				if (detail.getAuthor_user_id().equals(currentUser.getId())
						&& detail.getUnread_ids().size() > 0) {
					remindButton.setVisibility(View.VISIBLE);
				} else {
					remindButton.setVisibility(View.GONE);
				}
			} else {
				IKanApplication.finishActivityDelayed(AnnouncementDetailActivity.this);
			}
		}

		private void filterVisibleIds(ArrayList<String> ids) {
			Iterator<String> it = ids.iterator();

			while (it.hasNext()) {
				String id = it.next();
				ArrayList<String> gids = detail.getGroup_ids();
				boolean visible = false,
						openToAll = gids.size() == 1 && gids.get(0).equals("all"),
						author = id.equals(announcement.getData().getAuthor_user_id());
				if (!openToAll) {
					for (String curr : gids) {
						GroupInfoContent.GroupInfo grp = ChatDataManager.getInstance().findGroupInfo(curr);
						if (grp != null && grp.getUser(id) != null) {
							visible = true;
							break;
						}
					}
				} else {
					if (ChatDataManager.getInstance().getGroupUser(id) != null) {
						visible = true;
					}
				}

				if (!visible && !author) {
					it.remove();
				}
			}
		}

		/**
		 * 生成公告接收人摘要
		 */
		private void buildMemberSummary() {
			if ("".equals(memberSummary) && announcement != null) {
				ArrayList<String> r = announcement.getData().getRead_ids();
				ArrayList<String> u = announcement.getData().getUnread_ids();
				StringBuffer summary = new StringBuffer();
				if (r.size() > 0) {
					summary.append("已读：");
				}
				for (int i = 0; i < r.size(); i++) {
					GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
							.getGroupUser(r.get(i));
					String nick = "已删除用户";
					if (user != null) {
						nick = user.getNickname();
					}
					summary.append(nick);
					if (i < r.size() - 1) {
						summary.append("，");
					} else if (u.size() > 0) {
						summary.append("\n未读：");
					}
				}
				for (int j = 0; j < u.size(); j++) {
					GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
							.getGroupUser(u.get(j));
					String nick = "已删除用户";
					if (user != null) {
						nick = user.getNickname();
					}
					summary.append(nick);
					if (j < u.size() - 1) {
						summary.append("，");
					}
				}

				memberSummary = summary.toString();
			}
		}
	}

	public class SendRemindTask extends
			AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(
                    AnnouncementDetailActivity.this,
					"发送中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.remindAnnRead(currentUser.getId(),
					currentUser.getToken(), UserSession.getCompanyId(),
					announcementId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			if (CommonUtils.checkResponseSuccess(this.result, AnnouncementDetailActivity.this, false)) {
				lastRemindTimes.put(announcementId, System.currentTimeMillis());
				disableRemindButton();
				CommonUtils.showToast("发送成功", 10);
			} else {
				CommonUtils.showToast("发送失败", 10);
			}
		}
	}
}
