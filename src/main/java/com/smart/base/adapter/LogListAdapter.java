/*
 * Renders a list of work-log entries, each row showing the entry's time and a colored HTML summary
 * built from its customer status or content, its task or sales-chance details by type, and a
 * customer name. setLogs replaces the adapter's own list and refreshes. getView recycles rows
 * through LogViewHolder and rebinds the text, click target and divider on every call; tapping a
 * row opens that entry's work-record detail through Router.
 */
package com.smart.base.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.content.CustomerListContent;
import com.smart.content.UserLogDetailContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class LogListAdapter extends BaseAdapter {
    private GroupsBaseActivity activity;
    private ArrayList<UserLogDetailContent.LogItemContent> logItems;

    public LogListAdapter(GroupsBaseActivity activity) {
        this.logItems = new ArrayList<>();
        this.activity = activity;
    }

    /**
     * Clears first, so a null argument leaves the list empty. The entries go into the adapter's
     * own list, so later changes to the caller's list appear only after another setLogs call.
     */
    public void setLogs(ArrayList<UserLogDetailContent.LogItemContent> logItems) {
        this.logItems.clear();
        if (logItems != null)
            this.logItems.addAll(logItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return logItems.size();
    }

    @Override
    public Object getItem(int i) {
        return logItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final LogViewHolder holder;
        // A null convertView means a new row: inflate it and cache its child views in a holder on
        // the tag. Otherwise reuse the cached holder, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listarray_log_detail_work_record, null);
            holder = new LogViewHolder();

            holder.root = (LinearLayout) convertView.findViewById(R.id.root);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);
            holder.divider = (ImageView) convertView.findViewById(R.id.divider);

            convertView.setTag(holder);

        } else {
            holder = (LogViewHolder) convertView.getTag();
        }

        final UserLogDetailContent.LogItemContent logItem = (UserLogDetailContent.LogItemContent) getItem(position);
        holder.timeView.setText(CommonUtils.toTimeOnly(logItem.getCreated()));

        // 生成html内容，支持颜色
        StringBuilder stringBuilder = new StringBuilder();


        // equals is called directly on getCustomer_status, getType and getCustomer_id, so each
        // must be non-null. A non-empty status shows as '将客户标记为' (marked the customer as) followed
        // by the status label in grey quotes; otherwise the entry's own content is shown.
        if (!logItem.getCustomer_status().equals("")) {
            stringBuilder.append("<font color=#3b3c3e>将客户标记为 </font><font color=#9b9b9b>\"" + AppConstants.getLabelValue(logItem.getCustomer_status()) + "\"</font>");
        } else {
            stringBuilder.append("<font color=#3b3c3e>" + logItem.getContent() + "</font>");
        }

        // Types 4 and 6 append the task content with the '<content>:' prefix removed. For example,
        // content 'Call' and task content 'Call:follow up' yield ': follow up'.
        if (logItem.getType().equals("4") || logItem.getType().equals("6")) {
            if (logItem.getTask_info() != null) {
                stringBuilder.append("<font color=#3b3c3e>: " + logItem.getTask_info().getTask_content().replace(logItem.getContent() + ":", "") + "</font>");
            }
        } else if (logItem.getType().equals("5")) {
            // 处理销售机会
            if (logItem.getSale_chance_info() != null) {
                // The phase key and value are joined with a space and a percent sign, so key 'B'
                // and value '40' show as "B 40%".
                stringBuilder.append("<font color=#3b3c3e>将销售机会 \"" + logItem.getSale_chance_info().getSale_chance_name() + "\" 标记为 </font><font color=#9b9b9b>\"" + logItem.getSale_chance_info().getSale_phase_key() + " " + logItem.getSale_chance_info().getSale_phase_value() + "%" + "\"</font>");
            }
        }

        // A customer name cached in ChatDataManager wins over the name stored on the entry; with
        // neither, nothing is appended.
        if (!logItem.getCustomer_id().equals("")) {
            CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(logItem.getCustomer_id());
            if (customerItem != null) {
                stringBuilder.append(" <font color=#9b9b9b>" + customerItem.getName() + "</font>");
            } else if (!TextUtils.isEmpty(logItem.getCustomer_name())) {
                stringBuilder.append(" <font color=#9b9b9b>" + logItem.getCustomer_name() + "</font>");
            }
        }
        holder.contentView.setText(Html.fromHtml(stringBuilder.toString()));

        // Set on every bind because row views are recycled. The listener captures this position's
        // logItem, so a reused row opens the right record.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.getInstance().open("workrecord/detail/" + logItem.getId());
            }
        });

        // Only the last row hides its divider. Both branches set visibility because a recycled
        // view may carry the other state.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public class LogViewHolder {
        LinearLayout root;
        TextView timeView;
        TextView contentView;
        ImageView divider;
    }
}
