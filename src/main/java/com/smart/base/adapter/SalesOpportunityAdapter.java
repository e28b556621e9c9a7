/*
 * Shows sales opportunities in a list. setItems copies the given items into the adapter's own
 * list, and getView fills each row with the opportunity name, a customer label looked up through
 * ChatDataManager, a phase text and an amount. Tapping a row routes to "opportunity/detail/" plus
 * the opportunity id. joinNicknames is a separate helper that shortens a list of user nicknames.
 */
package com.smart.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class SalesOpportunityAdapter extends KeyedBaseAdapter {

    private GroupsBaseActivity activity;

    /**
     * Created once and never reassigned; setItems only clears and refills it, so it is never null.
     */
    private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> items = new ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent>();

    public SalesOpportunityAdapter(GroupsBaseActivity activity) {
        super();

        this.activity = activity;
    }

    /**
     * A null argument is ignored and keeps the current items; otherwise the contents are copied,
     * so later changes to the caller's list do not show here.
     */
    public void setItems(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SalesOpportunityViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new SalesOpportunityViewHolder();

            convertView = activity.getLayoutInflater().inflate(
                    R.layout.listarray_sales_opportunity_item, null);

            viewHolder.name = (TextView) convertView.findViewById(R.id.sales_opportunity_name);
            viewHolder.customer = (TextView) convertView
                    .findViewById(R.id.sales_opportunity_customer);
            viewHolder.statusText = (TextView) convertView
                    .findViewById(R.id.sales_opportunity_status_text);
            viewHolder.statusMoney = (TextView) convertView
                    .findViewById(R.id.sales_opportunity_status_money);
            viewHolder.itemRoot = (RelativeLayout) convertView
                    .findViewById(R.id.sales_opportunity_item_root);
            viewHolder.stateImg = (ImageView) convertView
                    .findViewById(R.id.sales_opportunity_state_img);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SalesOpportunityViewHolder) convertView.getTag();
        }

        final SalesOpportunityDetailContent.SalesOpportunityContent itemContent = items
                .get(position);

        // The listener is set again on every bind, so a recycled row opens the item it currently
        // shows.
        viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickView) {
                Router.getInstance().open("opportunity/detail/" + itemContent.getId());
            }
        });

        viewHolder.name.setText(itemContent.getName());

        String subTitleStr = "";
        CustomerListContent.CustomerItemContent ci = ChatDataManager.getInstance().getCustomerItem(
                itemContent.getCustomer_id());
        if (ci != null) {
            // The label is the customer name, or "name-company" when the company name is
            // non-empty; an unknown customer id leaves it empty.
            subTitleStr = ci.getShowCompanyname().equals("") ? ci.getName() : ci.getName() + "-"
                    + ci.getShowCompanyname();
        }

        viewHolder.customer.setText(subTitleStr);

        String statusMoney = "";
        String statusText = "";

        // Missed opportunities show only the estimated sum, with no phase text and no state image.
        if (itemContent.getIs_miss().equals("1")) {
            statusMoney += CommonUtils.formatDecimal(itemContent.getEstimated_deal_sum(), 2);
            viewHolder.stateImg.setVisibility(View.GONE);
        } else {

            // With an empty phase key, both the phase text and the amount stay empty.
            if (!itemContent.getSale_phase_key().equals("")) {
                statusText += (itemContent.getSale_phase_key());
                statusText += (" ");
                // A phase key "K" with value "60" gives "K 60%".
                statusText += (itemContent.getSale_phase_value())
                        + "%";

                // Only a phase value of exactly "100" shows the real deal sum and the state image;
                // any other value shows the estimate.
                if (itemContent.getSale_phase_value().equals("100")
                        && !itemContent.getIs_miss().equals("1")) {
                    statusMoney += CommonUtils.formatDecimal(itemContent.getReal_deal_sum(), 2);
                    viewHolder.stateImg.setVisibility(View.VISIBLE);
                } else {
                    statusMoney += CommonUtils.formatDecimal(itemContent.getEstimated_deal_sum(), 2);
                    viewHolder.stateImg.setVisibility(View.GONE);
                }
            }
        }

        viewHolder.statusMoney.setText(statusMoney);
        viewHolder.statusText.setText(statusText);

        return convertView;
    }

    public class SalesOpportunityViewHolder {
        TextView name;
        TextView customer;
        TextView statusMoney;
        TextView statusText;
        RelativeLayout itemRoot;
        ImageView stateImg;
    }

    /**
     * Joins up to three nicknames with commas. With more than three users it appends text
     * containing the total count after the third name and stops, so three users give "A,B,C" and
     * five give "A,B,C" plus the count 5.
     */
    public String joinNicknames(String delimiter, ArrayList<GroupInfoContent.GroupUser> users) {
        StringBuilder nickname = new StringBuilder();
        // A null or empty list returns an empty string.
        if (users == null || users.isEmpty()) {
            return "";
        }

        for (int i = 0; i < users.size(); i++) {
            nickname.append(users.get(i).getNickname());

            if (i == 2 && users.size() > 3) {
                nickname.append("" + users.size() + "");
                break;
            } else if (i < users.size() - 1) {
                nickname.append(",");
            } else {
                nickname.append("");
            }
        }

        return nickname.toString();
    }

}
