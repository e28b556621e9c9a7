/*
 * Fills an announcement header from an AnnouncementDetailWrapper. showAnnouncement resolves the
 * author and target group names through ChatDataManager, formats the issue time, writes the four
 * text views and hands the files to an AttachmentListController. The constructor looks up every
 * view by id in the given header, so the header layout must contain those ids. It also creates the
 * VoiceRecordHelper that the attachment list uses and that startMedia and stopMedia drive.
 * Long-pressing the header copies the body text to the clipboard.
 */
package com.smart.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.AnnouncementDetailContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UploadFileResultContent;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class AnnouncementView {
    private GroupsBaseActivity activity;
    private Context context;
    private TextView titleView;
    private TextView targetView;
    private TextView sourceView;
    private TextView contentView;
    private LinearLayout fileLayout;
    private LinearLayout attachmentLayout;
    private AttachmentListController attachmentList;
    private HorizontalScrollView scrollView;
    private VoiceRecordHelper mediaHelper;

    public AnnouncementView(GroupsBaseActivity activity, View header) {
        this.activity = activity;

        fileLayout = (LinearLayout)header.findViewById(R.id.announcement_file_layout);
        attachmentLayout = (LinearLayout)header.findViewById(R.id.announcement_attachment);
        scrollView = (HorizontalScrollView)header.findViewById(R.id.announcement_scrollview);
        titleView = (TextView)header.findViewById(R.id.announcement_title);
        targetView = (TextView)header.findViewById(R.id.announcement_target);
        sourceView = (TextView)header.findViewById(R.id.announcement_source);
        contentView = (TextView)header.findViewById(R.id.announcement_content);
        context = activity;
        mediaHelper = new VoiceRecordHelper(activity);
        // The helper is bound with no bundle and no view, and it is built before the attachment
        // list because the list takes it as a constructor argument.
        mediaHelper.bindViews((Bundle) null, (View) null);
        attachmentList = new AttachmentListController(activity, false, scrollView, attachmentLayout, fileLayout, mediaHelper
                , new AttachmentListController.ActionListener() {
            @Override
            public void onUploadResult(Object expData, UploadFileResultContent ret, String message) {

            }

            @Override
            public void onDelete(Object expData) {

            }
        });

        // The whole header takes the long press, not only the body, and the copied text is
        // whatever contentView shows at that moment; returning false leaves the event unconsumed.
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CommonUtils.copyToClipboard(context, contentView.getText().toString(), "公告正文复制成功");
                return false;
            }
        });
    }

    public void setTitle(String content, boolean isEmergency) {
        titleView.setText(content);
        if(isEmergency) {
            titleView.setTextColor(Color.parseColor("#FFFF4E4E"));
        }
    }

    public void setTarget(String content) {
        targetView.setText(content);
    }

    public void setSource(String content) {
        sourceView.setText(content);
    }

    public void setContent(String content) {
        contentView.setText(content);
        // Links are added after setText because Linkify scans the text already in the view; only
        // web URLs become clickable.
        Linkify.addLinks(contentView, Linkify.WEB_URLS);
    }

    public void showAnnouncement(AnnouncementDetailContent.AnnouncementDetailWrapper detail) {
        setContent(detail.getContent());
        setTitle(detail.getTitle(), detail.getIs_urgent() == 1);
        // The default author is the stored nickname with the (已离职) suffix. It is replaced by the
        // current nickname only when ChatDataManager still finds a group user for the author id.
        String author = detail.getAuthor_nickname() + "(已离职)";
        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(detail.getAuthor_user_id());
        if(user != null) {
            author = user.getNickname();
        }
        DateTime issueDateTime = new DateTime(detail.getIssue_time());
        DateTime nowDateTime = DateTime.now(TimeZone.getDefault());
        // Issues from the current year drop the year: date4j renders MM-DD hh:mm as month-day plus
        // 24-hour time, and older issues get the four-digit year in front. The current year is
        // read in the device default time zone.
        String format = issueDateTime.getYear().equals(nowDateTime.getYear()) ? issueDateTime.format("MM-DD hh:mm") : issueDateTime.format("YYYY-MM-DD hh:mm");
        String info = author + "发布于" + format;
        setSource(info);
        ArrayList<String> groupIds = detail.getGroup_ids();
        StringBuffer buffer = new StringBuffer();
        // A single id equal to "all" means everyone, while "all" mixed with other ids is looked up
        // like any id. Otherwise each id becomes its group name, or 已删除部门 when not found, joined
        // with full-width commas. For ids [a, b] with only a known, the result is "NameOfA，已删除部门".
        // An empty list yields an empty target.
        if(groupIds.size() == 1 && groupIds.get(0).equals("all")){
            buffer.append("全体");
        } else {
            for(int i = 0; i < groupIds.size(); i ++) {
                String groupName = "已删除部门";
                GroupInfoContent.GroupInfo info2 = ChatDataManager.getInstance().findGroupInfo(groupIds.get(i));
                if(info2 != null) {
                    groupName = info2.getGroup_name();
                }
                buffer.append(groupName);
                if(i < groupIds.size() - 1){
                    buffer.append("，");
                }
            }
        }
        setTarget(buffer.toString());

        ArrayList<FileItemContent> files = detail.getFiles();
        ArrayList<FileItemContent> pictures = new ArrayList<FileItemContent>();
        ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
        for(FileItemContent itemContent : files) {
            // Pictures and voice items are collected first and all other files after them, so
            // media precede documents while each group keeps its original order. getShowType and
            // getType are dereferenced directly, so each item needs both set.
            if(itemContent.getShowType().equals("pic") || itemContent.getType().equals("voice")) {
                pictures.add(itemContent);
            } else {
                fileItems.add(itemContent);
            }
        }

        // Clearing first keeps a reused header from still showing the attachments of a previously
        // displayed announcement.
        attachmentList.clear();
        ArrayList<Object> items = new ArrayList<Object>();
        if(pictures != null){
            items.addAll(pictures);
        }
        if(fileItems != null) {
            items.addAll(fileItems);
        }
        attachmentList.setItems(items);
    }

    public void startMedia() {
        mediaHelper.loadUserProfile();
    }

    public void stopMedia() {
        mediaHelper.cancelPlayback();
    }
}
