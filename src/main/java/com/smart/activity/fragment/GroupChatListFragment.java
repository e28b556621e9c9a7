package com.smart.activity.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The messages page of the chat tab: the user's conversations, newest first, each with its last
 * message, its time and the count of unread messages. A tap opens the conversation; a row's 删除
 * takes it off the list.
 */
public class GroupChatListFragment extends BaseFragment {

	private ListView chatListView;
	private TextView emptyHint;
	private ArrayList<HistoryChatListContentEx> chats = new ArrayList<HistoryChatListContentEx>();
	private final ChatListAdapter adapter = new ChatListAdapter();

	@Override
	public void bindData(GroupsBaseActivity activity, Object obj, int position, TabFragmentAdapter pager) {
		bindFragment(activity, position, pager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_chat_list, container, false);
		chatListView = (ListView) root.findViewById(R.id.chat_list);
		emptyHint = (TextView) root.findViewById(R.id.empty_hint);
		chatListView.setAdapter(adapter);
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChat(chats.get(position));
			}
		});
		return root;
	}

	@Override
	public void setEditMode(boolean edit) {
		reloadChats();
	}

	/** Reads the conversations again from the chat store. */
	public void reloadChats() {
		ArrayList<HistoryChatListContentEx> history = ChatDataManager.getInstance().getValidChatHistory();
		chats = history != null ? history : new ArrayList<HistoryChatListContentEx>();
		Collections.sort(chats);
		if (emptyHint != null) {
			emptyHint.setVisibility(chats.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	/** Marks every conversation read. */
	public void markAllRead() {
		for (HistoryChatListContentEx entry : chats) {
			entry.setNew_message_count(0);
		}
		ChatDataManager.getInstance().saveChatHistory();
		adapter.notifyDataSetChanged();
		CommonUtils.notifyWorkItemsChanged();
	}

	/**
	 * As the first commit's chat list does: a private chat leaves the list at once, another only
	 * once the server has taken it off the user's list.
	 */
	private void deleteChat(final HistoryChatListContentEx chat) {
		if (chat.getSsl_chat() != null) {
			removeChat(chat);
			return;
		}
		new AsyncTask<Void, Void, BaseContent>() {
			@Override
			protected BaseContent doInBackground(Void... params) {
				UserProfile user = UserSession.getCurrentUser();
				return ServerApi.delChatListItem(user.getId(), user.getToken(), chat.getGroup_info().getGroup_id(), false);
			}

			@Override
			protected void onPostExecute(BaseContent result) {
				if (CommonUtils.checkResponseSuccess(result, getActivity(), false)) {
					removeChat(chat);
				}
			}
		}.executeOnExecutor(BaseRequest.executor);
	}

	private void removeChat(HistoryChatListContentEx chat) {
		ChatDataManager.getInstance().removeChatHistory(chat.getGroupId());
		reloadChats();
	}

	private void openChat(HistoryChatListContentEx chat) {
		Activity activity = getActivity();
		if (chat.getSsl_chat() != null) {
			ActivityNavigator.startPrivateChat(activity, "ssl_" + chat.getSsl_chat().getP2puser().getUser_id());
		} else if (chat.getGroup_info().getP2puser() == null) {
			ActivityNavigator.startChat(activity, chat.getGroup_info().getGroup_id(),
					chat.getGroup_info().getGroup_name(), (GroupFileListContent.GroupFileContent) null, "");
		} else {
			ActivityNavigator.startUserChat(activity, chat.getGroup_info().getP2puser().getUser_id(),
					chat.getGroup_info().getP2puser().getNickname(), null, null, "");
		}
	}

	private class ChatListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_listarray, null);
			}
			ImageView avatarView = (ImageView) view.findViewById(R.id.group_avatar);
			TextView nameView = (TextView) view.findViewById(R.id.group_name);
			TextView timeView = (TextView) view.findViewById(R.id.group_time);
			TextView lastMessageView = (TextView) view.findViewById(R.id.group_last_chat);
			LinearLayout tipLayout = (LinearLayout) view.findViewById(R.id.group_message_tip);
			TextView unreadCountView = (TextView) view.findViewById(R.id.group_message_num);

			final HistoryChatListContentEx chat = chats.get(position);
			view.findViewById(R.id.group_del_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteChat(chat);
				}
			});
			GroupChatContent last = chat.getLast_chat();
			if (last != null) {
				timeView.setText(CommonUtils.parseLongOrDefault(last.getMid(), 0L) > 0L
						? CommonUtils.formatSendStatus(last.getMid()) : "刚刚");
				lastMessageView.setText(last.getContent());
			} else {
				timeView.setText("");
				lastMessageView.setText("");
			}
			if (chat.getSsl_chat() != null) {
				GroupInfoContent.GroupUser peer = ChatDataManager.getInstance()
						.getGroupUser(chat.getSsl_chat().getP2puser().getUser_id());
				nameView.setText(peer != null ? peer.getNickname() : "");
				avatarView.setImageBitmap(DefaultBitmaps.getAvatarNull());
			} else if (chat.getGroup_info().getP2puser() == null) {
				nameView.setText(chat.getGroup_info().getGroup_name());
				ImageLoader.getInstance().displayImage(chat.getGroup_info().getGroup_pic(), avatarView,
						DefaultBitmaps.getGroupDefaultHead(), hostActivity.resourceHolder);
			} else {
				nameView.setText(chat.getGroup_info().getP2puser().getNickname());
				ImageLoader.getInstance().displayImage(chat.getGroup_info().getP2puser().getAvatar(), avatarView,
						DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
			}
			int newCount = chat.getNew_message_count();
			tipLayout.setVisibility(newCount > 0 ? View.VISIBLE : View.INVISIBLE);
			unreadCountView.setText(newCount < 100 ? newCount + "" : "99");
			return view;
		}
	}
}
