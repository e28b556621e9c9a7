/*
 * Supplies recipient suggestions for a mail address field by searching users and customers as the
 * user types. Filtering runs through Android's Filter: performFiltering builds a fresh token list
 * on a worker thread, and publishResults swaps it into suggestions on the UI thread and notifies
 * the list. For a non-empty query, the first suggestion is always a token for the typed text
 * itself, followed by one token per matching workmate and one per non-empty customer address.
 * filterText is shared between the filter, which writes it, and getView, which reads it.
 */
package com.smart.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.UserSession;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.MailEditTokenView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class MailAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private GroupsBaseActivity activity;

    /**
     * Null until the first publishResults; getCount and getItem treat null as an empty list.
     */
    private ArrayList<MailEditTokenView.RecipientToken> suggestions;

    /**
     * Trimmed copy of the last non-empty constraint, reset to an empty string when the constraint
     * is empty.
     */
    private String filterText = "";

    public MailAutoCompleteAdapter(GroupsBaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions == null ? null : suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell suggestions apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AutoCompleteViewHolder viewHolder = null;
        // A new row inflates the layout and caches its views in a holder on the tag; a recycled
        // row reuses that holder.
        if (convertView == null) {
            viewHolder = new AutoCompleteViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.listarray_mail_autocomplete, null);

            viewHolder.name = (TextView) convertView.findViewById(R.id.mail_contact_name);
            viewHolder.address = (TextView) convertView.findViewById(R.id.mail_address);
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.mail_root);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AutoCompleteViewHolder) convertView.getTag();
        }

        // Only positions below getCount reach here, and getCount is zero while suggestions is
        // null, so the token is non-null.
        MailEditTokenView.RecipientToken token = (MailEditTokenView.RecipientToken) getItem(position);
        
        String name = token.getName();
        String address = token.getAddress();
        // Tokens marked selected hide their address line; the typed-text token at the top is
        // always marked selected.
        if (token.isSelected()) {
            viewHolder.address.setVisibility(View.GONE);
        } else {
            viewHolder.address.setVisibility(View.VISIBLE);
        }
        if (filterText.equals("")) {
            viewHolder.name.setText(name);
            viewHolder.address.setText(address);
        } else {
            viewHolder.address.setText(address);
            viewHolder.name.setText(name);
        }

        return convertView;
    }

    private AutoCompleteFilter filter = null;

    @Override
    public Filter getFilter() {
        // Created lazily and kept, so every caller gets the same filter instance.
        if (filter == null) {
            filter = new AutoCompleteFilter();
        }
        return filter;
    }
    
    public class AutoCompleteFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Object> searchResultsList = ChatDataManager.getInstance().searchUsers(constraint.toString());
            // With an empty constraint, values stays null and count stays 0, so publishResults
            // clears the suggestions and invalidates the list.
            if (constraint != null && constraint.length() != 0) {
                filterText = constraint.toString().trim();

                int searchResultsCount = searchResultsList.size();

                ArrayList<MailEditTokenView.RecipientToken> suggestionList = new ArrayList<MailEditTokenView.RecipientToken>();

                MailEditTokenView.RecipientToken topRecipient = new MailEditTokenView.RecipientToken();
                String myEmail = com.melletix.k9.Preferences.getPreferences(activity)
                        .getDefaultAccount().getEmail();
                if (filterText.toLowerCase().equals(myEmail.toLowerCase())) {
                    // 当前搜索的为自己的邮箱时逻辑
                    topRecipient.setDisplayName(filterText);
                    topRecipient.setSelected(true);
                    topRecipient.setName("" + filterText + "\"");
                    topRecipient.setType("TYPE_MYSELF");
                    topRecipient.setAddress(filterText);
                } else {
                    topRecipient.setType("TYPE_DEFAULT");
                    topRecipient.setName("" + filterText + "\"");
                    topRecipient.setSelected(true);
                    topRecipient.setDisplayName(filterText);
                    topRecipient.setAddress(filterText);
                }

                // An exact lookup of the typed text can change the top token's type and display
                // name, but its address stays the typed text.
                Object obj = ChatDataManager.getInstance().findUserOrCustomerByEmail(filterText);
                if (obj != null) {
                    // A user whose id matches the signed-in user counts as TYPE_MYSELF; any other
                    // user counts as a workmate.
                    if (obj instanceof GroupInfoContent.GroupUser) {
                        // 联系人/当前用户/同事
                        if (UserSession.getCurrentUser() != null
                                && ((GroupInfoContent.GroupUser) obj).getUser_id().equals(
                                UserSession.getCurrentUser().getId())) {
                            topRecipient.setType("TYPE_MYSELF");
                            topRecipient.setDisplayName(((GroupInfoContent.GroupUser) obj).getNickname());
                        } else {
                            topRecipient.setType("TYPE_WORKMATE");
                            topRecipient.setDisplayName(((GroupInfoContent.GroupUser) obj).getNickname());
                        }
                    } else if (obj instanceof CustomerListContent.CustomerItemContent) {
                        // 客户
                        topRecipient.setType("TYPE_CUSTOMER");
                        topRecipient.setDisplayName(((CustomerListContent.CustomerItemContent) obj).getName());
                    }
                }
                // Added before the search results, so the typed-text token is always at position
                // 0.
                suggestionList.add(topRecipient);

                for (int i = 0; i < searchResultsCount; i++) {
                    MailEditTokenView.RecipientToken token = new MailEditTokenView.RecipientToken();
                    searchResultsList.get(i);
                    // Results that are neither users nor customers produce no token.
                    if (searchResultsList.get(i) instanceof GroupInfoContent.GroupUser) {
                        // 同事处理逻辑
                        GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) searchResultsList.get(i);
                        if (UserSession.getCurrentUser() != null
                                && user.getUser_id().equals(UserSession.getCurrentUser().getId())) {
                            token.setType("TYPE_MYSELF");
                        } else {
                            token.setType("TYPE_WORKMATE");
                        }
                        token.setId(user.getUser_id());
                        token.setDisplayName(user.getNickname());
                        token.setName(user.getNickname());
                        token.setAddress(user.getEmail());

                        suggestionList.add(token);

                    } else if (searchResultsList.get(i) instanceof CustomerListContent.CustomerItemContent) {
                        // 客户处理逻辑
                        CustomerListContent.CustomerItemContent customer = (CustomerListContent.CustomerItemContent) searchResultsList.get(i);

                        // Each address gets its own token, so every address of the customer is listed.
                        for (String address : customer.getEmails()) {
                            // Empty addresses are skipped; a customer with addresses "a@x", "" and
                            // "b@x" yields two tokens.
                            if (!address.equals("")) {
                                // A fresh token for each address, so tokens in the list never
                                // share an instance.
                                token = new MailEditTokenView.RecipientToken();
                                token.setId(customer.getId());
                                token.setDisplayName(customer.getName());
                                token.setName(customer.getName());
                                token.setType("TYPE_CUSTOMER");
                                token.setAddress(address);
                                suggestionList.add(token);
                            }
                        }
                    }
                }

                // The count comes from the built list, so it includes the top token and is at
                // least 1 here.
                filterResults.values = suggestionList;
                filterResults.count = suggestionList.size();
            } else {
                filterText = "";
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so the list only ever reads suggestions after they are fully
            // built.
            suggestions = (ArrayList<MailEditTokenView.RecipientToken>) results.values;
            // Any results trigger a rebind; no results mark the data set as invalid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Caches the row's views so getView need not look them up again when a row is recycled.
     */
    public class AutoCompleteViewHolder {
        TextView name;
        TextView address;
        LinearLayout root;
    }

}
