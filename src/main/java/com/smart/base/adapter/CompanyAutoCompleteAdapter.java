/*
 * Backs an auto-complete dropdown of company titles, using the company list that ChatDataManager
 * returns when the adapter is built. CompanyFilter builds a case-insensitive substring match list
 * in performFiltering. publishResults then puts that list into filtered, stores the same trimmed
 * lowercase keyword and notifies the view. getView draws each row and colours the first match red.
 * Until a filter result has been published, filtered is null and the adapter reports no rows.
 */
package com.smart.base.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

// 单位名称自动补全使用的adapter
public class CompanyAutoCompleteAdapter extends BaseAdapter implements Filterable {
private GroupsBaseActivity activity;
/**
 * The list the filter searches; the constructor replaces it with the ChatDataManager list, so the
 * initial empty list is never what gets searched.
 */
private ArrayList<CrmCompanyItemContent> companies = new ArrayList<CrmCompanyItemContent>();
/**
 * Rows currently shown; it stays null until the first publish, which is why getCount and getItem
 * check for null.
 */
private ArrayList<CrmCompanyItemContent> filtered;
/**
 * Written by publishResults and read by getView, both on the UI thread.
 */
private String keyword = "";
private CompanyFilter companyFilter = null;

public CompanyAutoCompleteAdapter(GroupsBaseActivity activity) {
    this.activity = activity;
    companies = ChatDataManager.getInstance().getCrmCompanies();
}

@Override
public int getCount() {
    return filtered == null ? 0 : filtered.size();
}

@Override
public Object getItem(int position) {
    return filtered == null ? null : filtered.get(position);
}

@Override
public long getItemId(int position) {
    return 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {

    ItemHolder holder;

    if (convertView == null) {
        holder = new ItemHolder();
        convertView = activity.getLayoutInflater().inflate(
                R.layout.listarray_company_name_autocomplete, null);

        holder.text = (TextView) convertView.findViewById(R.id.company_text);
        holder.root = (RelativeLayout) convertView
                .findViewById(R.id.company_root);
        convertView.setTag(holder);
    } else {
        holder = (ItemHolder) convertView.getTag();
    }

    CrmCompanyItemContent item = (CrmCompanyItemContent) getItem(position);

    String text = item.getTitle();

    // 匹配到的字符串变色
    if (keyword.equals("")) {
        holder.text.setText(text);
    } else {
        // keyword is already lowercase, so lowering the title makes the match case-insensitive;
        // e.g. title "Acme Corp" with keyword "corp" gives result 5 and last 9, so "Corp" is
        // coloured.
        int result = text.toLowerCase().indexOf(keyword);
        if (result == -1) {
            holder.text.setText(text);
        } else {
            int last = result + keyword.length();

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                    text);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            stringBuilder.setSpan(span, result, last,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            holder.text.setText(stringBuilder);
        }

    }

    return convertView;
}

@Override
public Filter getFilter() {
    // Created once on first request and reused, so every getFilter call returns the same filter
    // instance.
    if (companyFilter == null) {
        companyFilter = new CompanyFilter();
    }
    return companyFilter;
}

public class ItemHolder {
    TextView text;
    RelativeLayout root;
}

public class CompanyFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults result = new FilterResults();
        String keyword;

        // A null or empty constraint publishes the companies list itself as the result, so every
        // company is shown.
        if (constraint == null || constraint.length() == 0) {
            // 如果搜索条件为空则不过滤
            keyword = "";
            result.values = companies;
            result.count = companies.size();
        } else {
            // Trimming makes "  acme " match like "acme"; a constraint of only spaces becomes "",
            // which every title contains, so all companies pass.
            keyword = constraint.toString().trim().toLowerCase();

            int count = companies.size();

            ArrayList<CrmCompanyItemContent> items = new ArrayList<CrmCompanyItemContent>();

            for (int i = 0; i < count; i++) {
                CrmCompanyItemContent item = companies.get(i);
                String title = item.getTitle();
                if (title.toLowerCase().contains(keyword)) {
                    items.add(item);
                }
            }

            result.values = items;
            result.count = items.size();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint,
            FilterResults results) {
        filtered = (ArrayList<CrmCompanyItemContent>) results.values;
        keyword = constraint == null ? "" : constraint.toString().trim().toLowerCase();

        // With zero matches the view is invalidated instead of only refreshed.
        if (results.count > 0) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }

    }
}
}
