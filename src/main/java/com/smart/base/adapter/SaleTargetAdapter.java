/*
 * Shows sales targets in a sectioned list, grouped by where today falls against each target's
 * start and end dates. setTargets copies the given targets into the adapter and calls
 * rebuildSections. rebuildSections sorts them into in-progress, not-started and expired buckets,
 * adds one section per non-empty bucket and notifies the list. getHeaderView and getChildView then
 * draw section titles and target rows. getChildView reads the row's section title to pick its
 * status text and colours.
 */
package com.smart.base.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.base.SectionedListAdapter;
import com.smart.content.SaleTargetContent;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class SaleTargetAdapter extends SectionedListAdapter {
    private static final int VIEW_TYPE_SECTION3 = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    private static final String STATUS_NOT_STARTED = "未开始";
    private static final String STATUS_IN_PROGRESS = "进行中";
    private static final String STATUS_EXPIRED = "过期";

    /**
     * Owned by the adapter: setTargets clears it and copies entries in, so later changes to the
     * caller's list do not reach the sections.
     */
    private ArrayList<SaleTargetContent> targets = new ArrayList<>();
    private GroupsBaseActivity activity;

    public int getTargetCount() {
        return targets.size();
    }

    public SaleTargetAdapter(GroupsBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * A null argument returns at once, so the previous targets and sections stay on screen
     * unchanged.
     */
    public void setTargets(ArrayList<SaleTargetContent> targets) {
        if (targets == null) {
            return;
        }
        this.targets.clear();
        this.targets.addAll(targets);
        rebuildSections();
    }

    private void rebuildSections() {
        clearSections();

        ArrayList<SaleTargetContent> notStartedTargets = new ArrayList<>();
        ArrayList<SaleTargetContent> progressTargets = new ArrayList<>();
        ArrayList<SaleTargetContent> expiredTargets = new ArrayList<>();
        // Only the day is compared below, through isSameDayAs, gt and lt against midnight of today
        // in the device's default time zone.
        DateTime today = DateTime.today(TimeZone.getDefault());
        for (SaleTargetContent target : targets) {

            DateTime startDate, endDate;
            try {
                startDate = new DateTime(target.getDate_start());
                endDate = new DateTime(target.getDate_end());

                // The same-day test runs first, so a target that starts today or ends today counts
                // as in progress. Example: start tomorrow goes to not started, end yesterday goes
                // to expired, and start last week with end next week falls through to in progress.
                if (startDate.isSameDayAs(today) || endDate.isSameDayAs(today)) {
                    progressTargets.add(target);
                } else if (startDate.gt(today)) {
                    notStartedTargets.add(target);
                } else if (endDate.lt(today)) {
                    expiredTargets.add(target);
                } else {
                    progressTargets.add(target);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sections are added in the fixed order in progress, not started, expired, whatever the
        // input order; empty buckets get no header.
        if (!progressTargets.isEmpty())
            addSection(STATUS_IN_PROGRESS, progressTargets, null);
        if (!notStartedTargets.isEmpty())
            addSection(STATUS_NOT_STARTED, notStartedTargets, null);
        if (!expiredTargets.isEmpty())
            addSection(STATUS_EXPIRED, expiredTargets, null);
        notifyDataSetChanged();
    }

    /**
     * Every item resolves to view type 1, and getViewTypeCount reports 2 types.
     */
    @Override
    public int resolveItemViewType(Object item) {
        return VIEW_TYPE_SECTION3;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        // A new header view is inflated on every call rather than reusing convertView.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_crm_sale_target_section, null);

        TextView sectionText = (TextView) view.findViewById(R.id.section_text);
        RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.section_root);
        rootLayout.setBackgroundColor(0xffe9e9e9);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        // The header height is forced to 30dp, converted to pixels by CommonUtils.dpToPx.
        params.height = CommonUtils.dpToPx(30);

        Section section = (Section) getItem(position);
        sectionText.setText(section.getTitle());
        return view;
    }

    @Override
    public View getChildView(int position, View convertView) {
        SaleTargetViewHolder holder;
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.listarray_crm_sale_target, null);

            holder = new SaleTargetViewHolder();
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.sales_target_item_root);
            holder.nameText = (TextView) convertView.findViewById(R.id.sales_target_name);
            holder.moneyText = (TextView) convertView.findViewById(R.id.sales_target_money);
            holder.timeText = (TextView) convertView.findViewById(R.id.sales_target_time);
            holder.statusText = (TextView) convertView.findViewById(R.id.sales_target_status);

            holder.bottomDivider = (ImageView) convertView.findViewById(R.id.bottom_divider);
            convertView.setTag(holder);

        } else {
            holder = (SaleTargetViewHolder) convertView.getTag();
        }

        final SaleTargetContent target = (SaleTargetContent) getItem(position);
        Section section = getSectionForPosition(position);

        holder.nameText.setText(target.getTitle());

        // Default colours are set again on every bind, because a recycled row may still carry the
        // green or red colours of an expired target.
        holder.moneyText.setTextColor(0xff333333);
        holder.statusText.setTextColor(0xff6a6e71);
        // A missing or unparsable amount becomes 0 and is shown as the literal "0". Any other
        // value is turned back into a string and passed to formatDecimal with 2, giving text such
        // as real/target.
        Double sale_reals = CommonUtils.parseDoubleOrDefault(target.getSum_real(), 0);
        Double sale_targets = CommonUtils.parseDoubleOrDefault(target.getSum_target(), 0);
        String sale_real = sale_reals != 0 ? CommonUtils.formatDecimal(sale_reals+"", 2):"0";
        String sale_target = sale_targets != 0 ? CommonUtils.formatDecimal(sale_targets+"", 2):"0";

        holder.moneyText.setText(sale_real + "/" + sale_target);

        // percentInt is only used for the expired colouring. The status text itself shows the raw
        // percent string.
        int percentInt = CommonUtils.parseIntOrDefault(target.getPercent(), 0);
        // Not-started targets get empty status text; every other section shows the completion
        // label followed by the percent and "%".
        if (section.getTitle().equals(STATUS_NOT_STARTED)) {
            holder.statusText.setText("");
        } else {
            holder.statusText.setText("完成度" + target.getPercent() + "%");
        }

        holder.timeText.setText(CommonUtils.toDateOnly(target.getDate_start()) +
                "~" + CommonUtils.toDateOnly(target.getDate_end()));

        // The divider is hidden only when there is more than one section and isLastItem holds for
        // this target. Otherwise it is set visible, which also resets recycled rows.
        if (getSections().size() > 1 && isLastItem(target, position)) {
            holder.bottomDivider.setVisibility(View.GONE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }
        // Expired targets are coloured by outcome: percentInt of 100 or more colours money and
        // status green, anything lower colours them red.
        if (section.getTitle().equals(STATUS_EXPIRED)) {
            if (percentInt >= 100) {
                holder.moneyText.setTextColor(0xff7fd242);
                holder.statusText.setTextColor(0xff7fd242);
            } else {
                holder.moneyText.setTextColor(0xfffb5130);
                holder.statusText.setTextColor(0xfffb5130);
            }

        }

        // A new listener is set on every bind, capturing this row's target, so a recycled row
        // opens the current target's detail route.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.getInstance().open("salegoal/detail/" + target.getId());
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views. It is stored as the row view's tag so getChildView looks them
     * up only once per inflated row.
     */
    public class SaleTargetViewHolder {
        RelativeLayout rootLayout;
        TextView nameText;
        TextView moneyText;
        TextView timeText;
        TextView statusText;
        ImageView bottomDivider;
    }
}
