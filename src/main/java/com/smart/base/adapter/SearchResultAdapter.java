/*
 * Shows message-search results in up to two sections. The first is untitled and merges matched
 * groups, matched people and extra matched groups, in that order; the second, '近期聊天记录' (recent
 * chat records), holds matched chat records. setResults stores the four lists and the keyword,
 * then refresh rebuilds the sections through SectionedListAdapter's addSection. getChildView fills
 * each row according to the item's runtime class: it sets the time and the last-message text from
 * buildSummary, highlights the keyword in red, and attaches a click action. That action shares to
 * a group, opens a person's chat, or opens the recorded chat with the record's message id.
 */
package com.smart.base.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.ImageCache;
import com.smart.base.SectionedListAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.SearchMessageContent;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class SearchResultAdapter extends SectionedListAdapter {
    private GroupsBaseActivity activity;
    /**
     * Read once at construction. buildSummary compares each message's sender with this user's id
     * to leave the name prefix off the user's own messages.
     */
    private UserProfile currentUser;
    /**
     * Passed as the listener to every ImageLoader.displayImage call made for avatars.
     */
    private ImageCache imageListener;

    /**
     * These four lists are held by reference from setResults and read by refresh and getChildView.
     * refresh calls isEmpty on each, so none may be null.
     */
    private ArrayList<SearchMessageContent.GroupMessageContent> groupMessages;
    private ArrayList<SearchMessageContent.PersonMessageContent> personMessages;
    private ArrayList<SearchMessageContent.GroupMessageContent> groupMessagesExtra;
    private ArrayList<SearchMessageContent.ChatRecordMessageContent> chatRecords;
    /**
     * Highlighted in red in group names, person nicknames and chat-record summaries.
     */
    private String keyword;

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    public SearchResultAdapter(GroupsBaseActivity activity, ImageCache imageListener) {
        this.currentUser = UserSession.getCurrentUser();

        this.activity = activity;
        this.imageListener = imageListener;

    }

    /**
     * Each call replaces all results and the keyword together and rebuilds the sections. Empty
     * lists are allowed; null ones are not.
     */
    public void setResults(ArrayList<SearchMessageContent.GroupMessageContent> groupMessages,
                           ArrayList<SearchMessageContent.PersonMessageContent> personMessages,
                           ArrayList<SearchMessageContent.GroupMessageContent> groupMessagesExtra,
                           ArrayList<SearchMessageContent.ChatRecordMessageContent> chatRecords,
                           String keyword) {
        this.groupMessages = groupMessages;
        this.personMessages = personMessages;
        this.groupMessagesExtra = groupMessagesExtra;
        this.chatRecords = chatRecords;
        this.keyword = keyword;

        refresh();
    }

    /**
     * Worked case: 2 groups, no people, 1 extra group and 3 chat records give an untitled section
     * of 3 rows (both groups, then the extra group), followed by the titled section of 3 records.
     * With all four lists empty, no section is added.
     */
    private void refresh() {

        // Sections are rebuilt from scratch on every call.
        clearSections();

        ArrayList<Object> contents = new ArrayList<Object>();

        if (!groupMessages.isEmpty()) {
            contents.addAll(groupMessages);
        }
        if (!personMessages.isEmpty()) {
            contents.addAll(personMessages);
        }
        if (!groupMessagesExtra.isEmpty()) {
            contents.addAll(groupMessagesExtra);
        }

        if (!contents.isEmpty()) {
            addSection("", contents, null);
        }
        if (!chatRecords.isEmpty()) {
            addSection("近期聊天记录", chatRecords, null);
        }

        notifyDataSetChanged();
    }


    @Override
    public int resolveItemViewType(Object item) {
        return TYPE_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_ITEM;
    }

    /**
     * A new header view is inflated on every call instead of reusing convertView. The untitled
     * first section shows an empty title.
     */
    @Override
    public View getHeaderView(int position, View convertView) {
        View view = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
        Section section = (Section) getItem(position);
        ((TextView) view.findViewById(R.id.task_section_text)).setText(section.getTitle());
        view.setBackgroundColor(Color.WHITE);

        return view;
    }

    /**
     * Every row kind shares one layout and one holder. The branch taken depends on the runtime
     * class of the item at this position, and each branch fills the row for its kind.
     */
    @Override
    public View getChildView(int position, View convertView) {

        GroupItemHolder item;
        if (convertView == null) {
            item = new GroupItemHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.group_listarray, null);
            item.avatar = (ImageView) convertView.findViewById(R.id.group_avatar);
            item.nameView = (TextView) convertView.findViewById(R.id.group_name);
            item.timeView = (TextView) convertView.findViewById(R.id.group_time);
            item.lastChatView = (TextView) convertView.findViewById(R.id.group_last_chat);
            item.tipLayout = (LinearLayout) convertView
                    .findViewById(R.id.group_message_tip);
            item.numView = (TextView) convertView
                    .findViewById(R.id.group_message_num);
            item.sslIcon = (ImageView) convertView.findViewById(R.id.group_ssl_icon);
            item.frontLayout = (RelativeLayout) convertView.findViewById(R.id.front);
            convertView.setTag(item);
        } else {
            item = (GroupItemHolder) convertView.getTag();
        }

        Object obj = getItem(position);

        if (obj instanceof SearchMessageContent.GroupMessageContent) {
            final SearchMessageContent.GroupMessageContent groupMessage = (SearchMessageContent.GroupMessageContent) obj;

            GroupChatContent chatContent = groupMessage.getChatContent();
            if (chatContent == null) {
                item.timeView.setText("");
                item.lastChatView.setText("");
            } else {
                // If parseLongOrDefault yields 0 or less for the message id, including its 0
                // fallback, the row shows '刚刚' (just now). Otherwise formatSendStatus builds the
                // time from the same id.
                long time = CommonUtils.parseLongOrDefault(chatContent.getMid(), 0L);
                if (time > 0) {
                    item.timeView.setText(CommonUtils.formatSendStatus(chatContent.getMid()));
                } else {
                    item.timeView.setText("刚刚");
                }
                item.lastChatView.setText(buildSummary(chatContent));
            }

            if (groupMessage.getGroup() != null) {
                // The group name is highlighted against the keyword. Tapping the row calls
                // shareTextToGroup with the group's id and empty text.
                CommonUtils.highlightText(groupMessage.getGroup().getGroup_name(), keyword, Color.RED, item.nameView);
                ImageLoader.getInstance().displayImage(groupMessage.getGroup().getGroup_pic(), item.avatar, DefaultBitmaps.getGroupDefaultHead(), imageListener);

                item.frontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.shareTextToGroup(activity, groupMessage.getGroup().getGroup_id(), "");
                    }
                });
            }


            // Group and person rows never show the unread badge or the icon. They are reset here
            // because chat-record rows, which use the same recycled layout, can make the badge
            // visible.
            item.tipLayout.setVisibility(View.INVISIBLE);
            item.sslIcon.setVisibility(View.GONE);

        } else if (obj instanceof SearchMessageContent.PersonMessageContent) {
            final SearchMessageContent.PersonMessageContent personMessageContent = (SearchMessageContent.PersonMessageContent) obj;

            GroupChatContent chatContent = personMessageContent.getChatContent();
            if (chatContent == null) {
                item.timeView.setText("");
                item.lastChatView.setText("");
            } else {
                long time = CommonUtils.parseLongOrDefault(chatContent.getMid(), 0L);
                if (time > 0) {
                    item.timeView.setText(CommonUtils.formatSendStatus(chatContent.getMid()));
                } else {
                    item.timeView.setText("刚刚");
                }
                item.lastChatView.setText(buildSummary(chatContent));
            }

            if (personMessageContent.getUser() != null) {
                // The nickname is highlighted, and tapping opens a one-to-one chat with this user
                // through startUserChat.
                CommonUtils.highlightText(personMessageContent.getUser().getNickname(), keyword, Color.RED, item.nameView);
                ImageLoader.getInstance().displayImage(personMessageContent.getUser().getAvatar(), item.avatar, DefaultBitmaps.getGroupDefaultHead(), imageListener);

                item.frontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startUserChat((Activity) activity, personMessageContent.getUser().getUser_id(), personMessageContent.getUser().getNickname(), personMessageContent.getUser().getAvatar(), null, "");
                    }
                });
            }

            item.tipLayout.setVisibility(View.INVISIBLE);
            item.sslIcon.setVisibility(View.GONE);

        } else if (obj instanceof SearchMessageContent.ChatRecordMessageContent) {
            final SearchMessageContent.ChatRecordMessageContent chatRecordMessageContent = (SearchMessageContent.ChatRecordMessageContent) obj;

            // chatMid stays null when the record has no chat content, and is passed to startChat
            // as-is.
            String chatMid = null;
            GroupChatContent chatContent = chatRecordMessageContent.getChatContent();
            if (chatContent == null) {
                item.timeView.setText("");
                item.lastChatView.setText("");
            } else {
                chatMid = chatContent.getMid();
                long time = CommonUtils.parseLongOrDefault(chatContent.getMid(), 0L);
                if (time > 0) {
                    item.timeView.setText(CommonUtils.formatSendStatus(chatContent.getMid()));
                } else {
                    item.timeView.setText("刚刚");
                }
                // For chat records the keyword highlight goes on the summary line; the name is set
                // as plain text.
                CommonUtils.highlightText(buildSummary(chatContent), keyword, Color.RED, item.lastChatView);
            }

            if (chatRecordMessageContent.getChat() != null && chatRecordMessageContent.getChat().getGroup_info() != null) {
                item.nameView.setText(chatRecordMessageContent.getChat().getGroup_info().getGroup_name());
                ImageLoader.getInstance().displayImage(chatRecordMessageContent.getChat().getGroup_info().getGroup_pic(), item.avatar, DefaultBitmaps.getGroupDefaultHead(), imageListener);

                // The badge shows the exact count up to 99 and '99+' from 100 on, so 7 shows '7'
                // and 250 shows '99+'. Zero or less hides the badge.
                int new_message_count = chatRecordMessageContent.getChat().getNew_message_count();
                    if (new_message_count > 0) {
                        item.tipLayout.setVisibility(View.VISIBLE);
                        if (new_message_count < 100) {
                            item.numView.setText("" + new_message_count);
                        } else {
                            item.numView.setText("99+");
                        }
                    } else {
                        item.tipLayout.setVisibility(View.INVISIBLE);
                    }

                // chatMid is reassigned above, so it is not effectively final. This final copy
                // lets the anonymous listener capture it.
                final String chatMid2 = chatMid;
                item.frontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no p2p user, the chat opens by group id and group name. Otherwise
                        // it opens by the peer's user id, turned into a String by + "", and the
                        // peer's nickname.
                        if (chatRecordMessageContent.getChat().getGroup_info().getP2puser() == null) {
                            ActivityNavigator.startChat((Activity) activity, chatRecordMessageContent.getChat().getGroup_info().getGroup_id(),
                                    chatRecordMessageContent.getChat().getGroup_info().getGroup_name(),
                                    null, "", chatMid2);
                        } else {
                            ActivityNavigator.startChat((Activity) activity, chatRecordMessageContent.getChat().getGroup_info().getP2puser().getUser_id() + "", chatRecordMessageContent.getChat().getGroup_info().getP2puser().getNickname(), null, "", chatMid2);
                        }
                    }
                });
            }
            item.sslIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    class GroupItemHolder {
        ImageView avatar;
        TextView nameView;
        TextView timeView;
        TextView lastChatView;
        LinearLayout tipLayout;
        TextView numView;
        ImageView sslIcon;
        RelativeLayout frontLayout;
    }

    /**
     * Returns '' for a null chat. system and task_notice messages return their raw content with no
     * sender prefix. Otherwise a 'nickname:' prefix is added for senders who are not the current
     * user and whom ChatDataManager knows, and the body follows for text and task_comment
     * messages. equals is called on getType, getFrom and, when params exist, getMsg_type, so these
     * must be non-null.
     */
    public String buildSummary(GroupChatContent chatContent) {
        StringBuilder summaryBuilder = new StringBuilder();

        if (chatContent != null) {

            if (chatContent.getType().equals("system") || chatContent.getType().equals("task_notice")) {
                return chatContent.getContent();
            }

            if (chatContent.getFrom().equals(currentUser.getId())) {
                summaryBuilder.append("");
            } else {
                // A sender with no matching group user also gets no prefix.
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(chatContent.getFrom());
                if (groupUser != null) {
                    summaryBuilder.append(groupUser.getNickname() + ":");
                }
            }

            // Without params only the prefix is returned, for example 'x:'.
            GroupChatContent.Params msgParams = chatContent.getParams();
            if (msgParams != null) {
                boolean b = chatContent.getType().equals("upload_file");
                // Order matters here. An upload_file with a non-empty msg_type, and any
                // share_file, are matched before the text check, so their content is never
                // appended even when msg_type is 'text'.
                if (!msgParams.getMsg_type().equals("") & b) {
                    summaryBuilder.append("");
                } else if (chatContent.getType().equals("share_file")) {
                    summaryBuilder.append("");
                } else if (msgParams.getMsg_type().equals("text") || msgParams.getMsg_type().equals("task_comment")) {
                    summaryBuilder.append(chatContent.getContent());
                } else if (msgParams.getMsg_type().equals("")) {
                    if (!msgParams.getFace_type().equals("")) {
                        summaryBuilder.append("");
                    } else {
                        summaryBuilder.append("");
                    }
                } else if (msgParams.getMsg_type().equals("voice")) {
                    summaryBuilder.append("");
                }
            }
        }
        return summaryBuilder.toString();
    }
}
