/*
 * Shows work records in a sectioned list whose sections follow the records' creation days.
 * setRecords replaces the adapter's record list and appendRecords extends it; both regroup every
 * record through rebuildSections. updateEvaluations and removeRecord change single records in
 * place. getChildView builds or reuses a RecordViewHolder and fills it through bindRecordContent,
 * bindTaskInfo and bindScoreAndComments, which branch on the record's type code. Tapping the like
 * button sends a StatusRequest and changes the record's evaluations only after the server reports
 * success.
 */
package com.smart.base.adapter;

import android.text.TextUtils;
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
import com.smart.base.Router;
import com.smart.base.SectionedListAdapter;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.WorkRecordListContent;
import com.smart.custom.CircleAvatar;
import com.smart.request.RequestCallback;
import com.smart.request.StatusRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class WorkRecordAdapter extends SectionedListAdapter {

    public static final int TYPE_TODAY = 0;
    public static final int TYPE_YESTERDAY = 1;
    public static final int TYPE_EARLIER = 2;
    public static final int TYPE_FUTURE = 3;
    public static final int TYPE_UNKNOWN = 4;

    private static final int VIEW_TYPE_SECTION4 = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    /**
     * Kept in the order the records were supplied. rebuildSections relies on that order, since it
     * only groups neighbouring records.
     */
    private ArrayList<WorkRecordListContent.WorkRecordItemContent> records = new ArrayList<>();
    private GroupsBaseActivity activity;

    public WorkRecordAdapter(GroupsBaseActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * A null argument still clears the list and rebuilds, leaving the adapter empty.
     */
    public void setRecords(ArrayList<WorkRecordListContent.WorkRecordItemContent> records) {
        this.records.clear();
        if (records != null) {
            this.records.addAll(records);
        }
        rebuildSections();
    }

    /**
     * New records go after the existing ones and every section is rebuilt from scratch. The
     * appended records join the last section only if their day offset matches the last existing
     * record's.
     */
    public void appendRecords(ArrayList<WorkRecordListContent.WorkRecordItemContent> records) {
        if (records != null) {
            this.records.addAll(records);
        }
        rebuildSections();
    }

    /**
     * Walks records in order and starts a new section whenever the day offset from
     * CommonUtils.daysSinceDate differs from the previous record's. Example: offsets 0, 0, -1, 0
     * give three sections titled today, yesterday, today, because only adjacent records are
     * merged.
     */
    private void rebuildSections() {
        clearSections();

        // Integer.MIN_VALUE is a start marker that no real offset matches here, so the first
        // record always opens a section and children is set before it is appended to.
        int lastOffset = Integer.MIN_VALUE;
        ArrayList<WorkRecordListContent.WorkRecordItemContent> children = null;
        for (WorkRecordListContent.WorkRecordItemContent record : records) {
            int offset = CommonUtils.daysSinceDate(record.getCreated());
            if (offset != lastOffset) {
                children = new ArrayList<>();
                children.add(record);
                addSection(getSectionTitle(offset), children, null);
                lastOffset = offset;
            } else {
                // Appends to the same list object already handed to addSection for the current
                // section.
                children.add(record);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the created value of the last record in list order, or an empty string when there
     * are no records.
     */
    public String getLastRecordTime() {
        if (!records.isEmpty()) {
            return records.get(records.size() - 1).getCreated();
        } else {
            return "";
        }
    }

    /**
     * 评论数、点赞数可能变化
     */
    public void updateEvaluations(String id, ArrayList<String> evaluations, String comments_count) {
        // Only the first record with a matching id is updated. The list is refreshed without
        // regrouping, because the created date that decides sections does not change. An unknown
        // id changes nothing and triggers no refresh.
        for (WorkRecordListContent.WorkRecordItemContent record : records) {
            if (record.getId().equals(id)) {
                record.setEvaluations(evaluations);
                record.setComments_count(comments_count);
                notifyDataSetChanged();
                break;
            }
        }

    }

    public void removeRecord(String id) {
        if (records != null) {
            for (WorkRecordListContent.WorkRecordItemContent record : records) {
                if (record.getId().equals(id)) {
                    // The loop breaks right after remove, so the for-each iterator is never
                    // advanced over the changed list. Only the first record with the id is removed
                    // and sections are rebuilt.
                    records.remove(record);
                    rebuildSections();
                    break;
                }
            }
        }
    }

    /**
     * Offset 0 gets the today title and -1 the yesterday title, both with a trailing space. Every
     * other offset is formatted by CommonUtils.formatDateOffset.
     */
    public String getSectionTitle(int dayOffset) {
        if (dayOffset == 0) {
            return "今天 ";
        } else if (dayOffset == -1) {
            return "昨天 ";
        } else {
            return CommonUtils.formatDateOffset(dayOffset);
        }
    }

    /**
     * All items report view type 1, and getViewTypeCount reports 2 types.
     */
    @Override
    public int resolveItemViewType(Object item) {
        return VIEW_TYPE_SECTION4;
    }

    @Override
    public View getChildView(int position, View convertView) {
        return getRecordView(position, convertView);

    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        Section section = (Section) getItem(position);
        // A fresh header view is inflated on each call; only its title text is set.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_crm_record_section, null);
        TextView sectionText = (TextView) view.findViewById(R.id.section_text);
        sectionText.setText(section.getTitle());
        return view;
    }

    public View getRecordView(int position, View v) {
        RecordViewHolder holder;
        // The child views are looked up only when a row is first inflated, then kept in the holder
        // stored as the view's tag for reuse.
        if (v == null) {
            holder = new RecordViewHolder();
            v = activity.getLayoutInflater().inflate(R.layout.listarray_crm_work_record, null);

            holder.topDivider = (ImageView) v.findViewById(R.id.record_top_divider);
            holder.recordRoot = (LinearLayout) v.findViewById(R.id.record_root);
            holder.avatar = (CircleAvatar) v.findViewById(R.id.record_avatar);
            holder.titleText = (TextView) v.findViewById(R.id.record_title);
            holder.timeText = (TextView) v.findViewById(R.id.record_time);
            holder.contentText = (TextView) v.findViewById(R.id.record_content);
            holder.customerAndLocationRoot = (LinearLayout) v.findViewById(R.id.record_customer_and_location_root);
            holder.customerRoot = (LinearLayout) v.findViewById(R.id.record_customer_root);
            holder.customerText = (TextView) v.findViewById(R.id.record_customer_text);
            holder.locationRoot = (LinearLayout) v.findViewById(R.id.record_location_root);
            holder.locationText = (TextView) v.findViewById(R.id.record_location_text);

            holder.taskRoot = (LinearLayout) v.findViewById(R.id.record_task_root);
            holder.taskContentText = (TextView) v.findViewById(R.id.record_task_content);
            holder.taskCustomerRoot = (LinearLayout) v.findViewById(R.id.record_task_customer_root);
            holder.taskCustomerText = (TextView) v.findViewById(R.id.record_task_customer_text);

            holder.scoreButton = (RelativeLayout) v.findViewById(R.id.record_score_btn);
            holder.scoreIcon = (ImageView) v.findViewById(R.id.record_score_img);
            holder.scoreNumText = (TextView) v.findViewById(R.id.record_score_num_text);

            holder.commentButton = (RelativeLayout) v.findViewById(R.id.record_comment_btn);
            holder.commentNumText = (TextView) v.findViewById(R.id.record_comment_num_text);

            holder.customerStatusRoot = (LinearLayout) v.findViewById(R.id.record_customer_status_root);
            holder.customerStatusText = (TextView) v.findViewById(R.id.record_customer_status);
            holder.customerContentText = (TextView) v.findViewById(R.id.record_customer_content);

            holder.typePic = (ImageView) v.findViewById(R.id.record_type_pic);
            holder.taskTypePic = (ImageView) v.findViewById(R.id.record_task_type_pic);
            holder.salesOpportunityTypePic = (ImageView) v.findViewById(R.id.record_sales_opportunity_type_pic);
            v.setTag(holder);
        } else {
            holder = (RecordViewHolder) v.getTag();
        }

        final WorkRecordListContent.WorkRecordItemContent record = (WorkRecordListContent.WorkRecordItemContent) getItem(position);


        // Binds in three steps: the main record fields, then the task or sales-opportunity block,
        // then the like and comment counters. Each step sets visibility and listeners on every
        // path, so a reused row shows only the current record.
        bindRecordContent(record, holder, position);
        bindTaskInfo(record, holder);

        bindScoreAndComments(record, holder);

        return v;
    }

    /**
     * Holds the child views of one record row. bindRecordContent, bindTaskInfo and
     * bindScoreAndComments write to its fields.
     */
    public class RecordViewHolder {
        ImageView topDivider;
        LinearLayout recordRoot;
        CircleAvatar avatar;
        TextView titleText;
        TextView timeText;
        TextView contentText;
        LinearLayout customerAndLocationRoot;
        LinearLayout customerRoot;
        TextView customerText;
        ImageView typePic;
        LinearLayout locationRoot;
        TextView locationText;
        LinearLayout taskRoot;
        TextView taskContentText;
        ImageView taskTypePic;
        ImageView salesOpportunityTypePic;
        LinearLayout taskCustomerRoot;
        TextView taskCustomerText;
        RelativeLayout scoreButton;
        ImageView scoreIcon;
        TextView scoreNumText;
        RelativeLayout commentButton;
        TextView commentNumText;

        TextView extraTextA;
        TextView extraTextB;
        TextView extraTextC;
        LinearLayout extraRoot;
        ImageView extraImageE;
        RelativeLayout extraRootF;
        ImageView extraImageG;
        LinearLayout customerStatusRoot;
        TextView customerStatusText;
        TextView customerContentText;
    }

    private void bindScoreAndComments(final WorkRecordListContent.WorkRecordItemContent record, RecordViewHolder holder) {
        // An unparsable comment count shows as 0, and a null evaluations list counts as 0 likes.
        int comments_count = CommonUtils.parseIntOrDefault(record.getComments_count(), 0);
        int evaluations_count = record.getEvaluations() != null ? record.getEvaluations().size() : 0;

        holder.scoreNumText.setText(evaluations_count + "");
        holder.commentNumText.setText(comments_count + "");

        // The listener captures this record, so toggling from a reused row acts on the record now
        // shown.
        holder.scoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEvaluation(record);
            }
        });

        // The pressed icon shows when the current user's id is among the record's evaluations;
        // otherwise the normal icon is set.
        if (record.isEvaluate(activity.currentUser.getId())) {
            holder.scoreIcon.setImageResource(R.drawable.ic_zan_blue_press);
        } else {
            holder.scoreIcon.setImageResource(R.drawable.ic_zan_blue_nor);
        }
    }

    private void bindRecordContent(final WorkRecordListContent.WorkRecordItemContent record, RecordViewHolder holder, int position) {
        // Looks up the record's author in ChatDataManager by user id. A null result takes the
        // fallback title branch below.
        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(record.getUser_id());

        StringBuilder titleBuilder = new StringBuilder();
        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getTransparent(), activity.resourceHolder);

            titleBuilder.append(user.getNickname());
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startUserInfo(activity, user);
                }
            });

        } else {
            // With no matching user, the avatar is blanked and its click listener removed, so a
            // reused row cannot open the previous author. An empty nickname gets the removed-user
            // label; a non-empty one gets the nickname plus the departed suffix.
            holder.avatar.setImageBitmap(DefaultBitmaps.getTransparent());
            if (record.getNickname().equals("")) {
                titleBuilder.append("被移除用户");
            } else {
                titleBuilder.append(record.getNickname() + "(已离职)");
            }

            holder.avatar.setOnClickListener(null);
        }

        String content = record.getContent();

        holder.titleText.setText(titleBuilder.toString());

        // Made visible first because the type check further down may hide it; this resets rows
        // reused from a type 4, 5 or 6 record.
        holder.customerAndLocationRoot.setVisibility(View.VISIBLE);
        // The status row shows for types 4, 5 and 6, or for any record with a non-empty customer
        // status string.
        if (record.getType().equals("4") || record.getType().equals("6") || record.getType().equals("5") || !record.getCustomer_status_str().equals("")) {
            holder.customerStatusRoot.setVisibility(View.VISIBLE);

            // Type 4 shows the completed-task label. Type 6 shows the record content as its label.
            // For both, the body text becomes the task's comment, or empty when there is no task
            // info.
            if (record.getType().equals("4")) {
                holder.customerStatusText.setVisibility(View.INVISIBLE);
                holder.customerContentText.setVisibility(View.VISIBLE);
                holder.customerContentText.setText("完成了任务");
                content = record.getTask_info() != null ? record.getTask_info().getComment() : "";
            } else if (record.getType().equals("6")) {
                holder.customerStatusText.setVisibility(View.INVISIBLE);
                holder.customerContentText.setVisibility(View.VISIBLE);
                holder.customerContentText.setText(record.getContent());
                content = record.getTask_info() != null ? record.getTask_info().getComment() : "";
            } else if (record.getType().equals("5")) {
                holder.customerStatusText.setVisibility(View.VISIBLE);
                holder.customerContentText.setVisibility(View.VISIBLE);
                // Type 5 shows the sale phase key, then the phase value with "%", or empty text
                // when there is no sale chance info.
                holder.customerStatusText.setText(record.getSale_chance_info() == null ? "" : record.getSale_chance_info().getSale_phase_key() + " " +
                        record.getSale_chance_info().getSale_phase_value() + "%");
                holder.customerContentText.setText("将销售机会标记为");
            } else {
                holder.customerStatusText.setVisibility(View.VISIBLE);
                holder.customerContentText.setVisibility(View.VISIBLE);
                holder.customerContentText.setText("将客户标记为");
                holder.customerStatusText.setText(record.getCustomer_status_str());
            }
        } else {
            // Only for records that have a customer id and whose content starts with one of the
            // two call prefixes. The prefix, minus its trailing full-width period, becomes the
            // label.
            if (!record.getCustomer_id().equals("") && (content.startsWith("呼叫客户。") || content.startsWith("接听客户呼叫。"))) {
                holder.customerStatusRoot.setVisibility(View.VISIBLE);
                holder.customerStatusText.setVisibility(View.INVISIBLE);
                holder.customerContentText.setVisibility(View.VISIBLE);
                if (content.startsWith("呼叫客户。")) {
                    holder.customerContentText.setText("呼叫客户。".replace("。", ""));
                    // String.replace removes every occurrence of the prefix from the content, not
                    // only the leading one.
                    content = content.replace("呼叫客户。", "");
                } else if (content.startsWith("接听客户呼叫。")) {
                    holder.customerContentText.setText("接听客户呼叫。".replace("。", ""));
                    content = content.replace("接听客户呼叫。", "");
                }
            } else {
                holder.customerStatusRoot.setVisibility(View.GONE);
            }
        }
        // The body is hidden when empty, and always for types 4 and 5. Type 6 still shows its task
        // comment here.
        if (content.equals("") || record.getType().equals("4") || record.getType().equals("5")) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(content);
        }
        // Types 4, 5 and 6 hide the customer-and-location row, and bindTaskInfo may show the task
        // block for them instead.
        if (record.getType().equals("4") || record.getType().equals("6") || record.getType().equals("5")) {
            holder.customerAndLocationRoot.setVisibility(View.GONE);
        } else {
            // Type 2 shows a customer: the cached customer name first, then the record's own
            // customer name, and finally the no-permission label when both are missing.
            if (record.getType().equals("2")) {
                holder.typePic.setImageResource(R.drawable.ic_customer_gray);
                CustomerListContent.CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(record.getCustomer_id());
                if (customerItemContent != null) {
                    holder.customerText.setText(customerItemContent.getName());
                } else {
                    if (!TextUtils.isEmpty(record.getCustomer_name())) {
                        holder.customerText.setText(record.getCustomer_name());
                    } else {
                        holder.customerText.setText("无权限客户");
                    }
                }

            } else {
                // For other types, the customer row's click listener is cleared. An empty group id
                // shows the personal label, and a group id not found in ChatDataManager shows the
                // deleted-department label.
                holder.customerRoot.setOnClickListener(null);

                if (record.getGroup_id().equals("")) {
                    holder.customerText.setText("个人");
                    holder.typePic.setImageResource(R.drawable.ic_private_gray);
                } else {
                    holder.typePic.setImageResource(R.drawable.ic_group_gray);
                    GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(record.getGroup_id());
                    if (groupInfo != null) {
                        holder.customerText.setText(groupInfo.getGroup_name());
                    } else {
                        holder.customerText.setText("已删除部门");
                    }
                }
            }

        }
        // The location row is hidden when the record has no location name.
        if (record.getLoc_name().equals("")) {
            holder.locationRoot.setVisibility(View.GONE);
        } else {
            holder.locationRoot.setVisibility(View.VISIBLE);
            holder.locationText.setText(record.getLoc_name());
        }

        holder.timeText.setText(CommonUtils.formatTodayYesterday(record.getCreated()));

        // A tap on the row opens the record through the router. The comment button below opens the
        // same record through ActivityNavigator instead.
        holder.recordRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.getInstance().open("workrecord/detail/" + record.getId());
            }
        });

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startCrmWorkRecordDetail(activity, record.getId());
            }
        });

        // The top divider is hidden when isFirstItem holds for this record at this position, and
        // shown otherwise.
        if (isFirstItem(record, position)) {
            holder.topDivider.setVisibility(View.GONE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
    }

    private void bindTaskInfo(final WorkRecordListContent.WorkRecordItemContent record, RecordViewHolder holder) {
        // Types 4 and 6 show the task block only when task info is present; without it they fall
        // to the final branch and the block is hidden.
        if ((record.getType().equals("4") || record.getType().equals("6")) && record.getTask_info() != null) {
            holder.salesOpportunityTypePic.setVisibility(View.GONE);
            holder.taskRoot.setVisibility(View.VISIBLE);

            holder.taskRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task id is read when tapped and passed as a one-item list.
                    String taskId = record.getTask_info().getTask_id();
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(taskId);
                    ActivityNavigator.startJobDetail(activity, "", 0, ids);
                }
            });

            holder.taskContentText.setText(record.getTask_info().getTask_content());

            // The task's target label is chosen in priority order: customer id, then project id,
            // then group id, then the personal label. The customer fallback name comes from the
            // record, not from the task info.
            if (!record.getTask_info().getCustomer_id().equals("")) {
                holder.taskTypePic.setImageResource(R.drawable.ic_customer_gray);
                CustomerListContent.CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(record.getTask_info().getCustomer_id());
                if (customerItemContent != null) {
                    holder.taskCustomerText.setText(customerItemContent.getName());
                } else {
                    if (!TextUtils.isEmpty(record.getCustomer_name())) {
                        holder.taskCustomerText.setText(record.getCustomer_name());
                    } else {
                        holder.taskCustomerText.setText("无权限客户");
                    }
                }

            } else if (!record.getTask_info().getProject_id().equals("")) {
                holder.taskTypePic.setImageResource(R.drawable.ic_project_gray);
                holder.taskCustomerText.setText(record.getTask_info().getProject_title());
            } else if (!record.getTask_info().getGroup_id().equals("")) {
                holder.taskTypePic.setImageResource(R.drawable.ic_group_gray);
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(record.getTask_info().getGroup_id());
                if (groupInfo != null) {
                    holder.taskCustomerText.setText(groupInfo.getGroup_name());
                } else {
                    holder.taskCustomerText.setText("已删除部门");
                }
            } else {
                holder.taskTypePic.setImageResource(R.drawable.ic_private_gray);
                holder.taskCustomerText.setText("个人");
            }
        } else if (record.getType().equals("5") && record.getSale_chance_info() != null) {
            holder.taskRoot.setVisibility(View.VISIBLE);
            holder.salesOpportunityTypePic.setVisibility(View.VISIBLE);
            holder.taskRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sale_chance_id = record.getSale_chance_info().getSale_chance_id();
                    Router.getInstance().open("opportunity/detail/" + sale_chance_id);
                }
            });

            holder.taskContentText.setText(record.getSale_chance_info().getSale_chance_name());

            // The customer here comes from the record's own customer id. Without one, the icon and
            // text are cleared so a reused row shows nothing stale.
            if (!record.getCustomer_id().equals("")) {
                holder.taskTypePic.setImageResource(R.drawable.ic_customer_gray);
                CustomerListContent.CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(record.getCustomer_id());
                if (customerItemContent != null) {
                    holder.taskCustomerText.setText(customerItemContent.getName());
                } else {
                    if (!TextUtils.isEmpty(record.getCustomer_name())) {
                        holder.taskCustomerText.setText(record.getCustomer_name());
                    } else {
                        holder.taskCustomerText.setText("无权限客户");
                    }
                }

            } else {
                holder.taskTypePic.setImageDrawable(null);
                holder.taskCustomerText.setText("");
            }
        } else {
            holder.taskRoot.setVisibility(View.GONE);
        }
    }

    private void toggleEvaluation(final WorkRecordListContent.WorkRecordItemContent record) {
        // The request asks for the opposite of the current state: a record already liked by the
        // current user is un-liked, and any other record is liked.
        final boolean add_status = !record.isEvaluate(activity.currentUser.getId());
        StatusRequest request = new StatusRequest(record.getId(), add_status);

        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                activity.showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent content) {
                activity.dismissProgress();
                // The local evaluation list changes only when checkResponseSuccess accepts the
                // response. On failure, the record and icon keep their old state and only the
                // progress indicator is dismissed.
                if (CommonUtils.checkResponseSuccess(content, activity, false)) {
                    if (add_status) {
                        record.addEvaluation(activity.currentUser.getId());
                    } else {
                        record.removeEvaluation(activity.currentUser.getId());
                    }
                    notifyDataSetChanged();
                }
            }
        });
        request.execute2();
    }
}
