/*
 * Shows a customer list grouped into alphabetical sections and lets the user open a customer, pick
 * one, pick several, or build a list of conference-call members, depending on an operate type
 * passed in the launching intent. onCreate reads the intent and builds the views in initViews.
 * setLabel then loads customers from ChatDataManager, keeps those the operate type allows, buckets
 * them into sectionMap and feeds both the sectioned list and the search source. A search overlay
 * filters searchSource into searchResults through filterCustomers. Picks are held in
 * selectedCustomers or conferenceMembers, keyed by customer id; both adapters read these maps when
 * binding rows, so each change to them is followed by notifyDataSetChanged on both adapters.
 */
package com.smart.activity.crm;

import com.smart.base.CommonUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.PinyinUtil;
import com.smart.base.Router;
import com.smart.base.SectionedListAdapter;
import com.smart.content.ConferrenceMemberContent;
import com.smart.content.CustomerListContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.EmptyListHintView;
import com.smart.custom.UITableView;
import com.smart.service.ChatDataManager;
import com.segment.util.CharUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrmUserCustomerListActivity extends GroupsBaseActivity
{

    /**
     * Operate types read from INTENT_CUSTOMER_OPERATE_TYPE_KEY. The rest of the class compares
     * operateType against bare numbers, so 0 is default, 1 manager edit, 2 follower, 3 detail, 4
     * manager view, 5 conference and 6 multi-choice; only OPERATE_MANAGER_VIEW is used by name.
     */
    public static final int OPERATE_DETAIL = 0x3;
    public static final int OPERATE_MANAGER_EDIT = 0x1;
    public static final int OPERATE_MANAGER_VIEW = 0x4;
    public static final int OPERATE_DEFAULT = 0x0;
    public static final int OPERATE_CONFERENCE = 0x5;
    public static final int OPERATE_FOLLOWER = 0x2;
    public static final int OPERATE_MULTI_CHOICE = 0x6;

    /**
     * Buckets of customers keyed by section label, cleared and refilled on each setLabel call;
     * only keys equal to an INDEX_LETTERS entry are turned into sections.
     */
    private HashMap<String, ArrayList<CustomerListContent.CustomerItemContent>> sectionMap;
    private CustomerSectionAdapter sectionAdapter;
    private UITableView customerList;
    private LinearLayout clearButton;
    private LinearLayout cancelButton;
    private RelativeLayout searchTitle;
    private ListView searchResultList;
    private EditText searchEdit;
    private SearchResultAdapter searchAdapter;
    /**
     * Customers the search overlay searches; searchResults is the filtered subset shown by
     * searchAdapter and is rebuilt from this list on every filter.
     */
    private ArrayList<CustomerListContent.CustomerItemContent> searchSource;
    private ArrayList<CustomerListContent.CustomerItemContent> searchResults;
    /**
     * Conference picks keyed by customer id, each holding the single phone number chosen for that
     * customer.
     */
    private HashMap<String, ConferrenceMemberContent> conferenceMembers;

    private EmptyListHintView emptyHint;

    /**
     * Empty means the signed-in user's own customer list is shown; otherwise that user's customers
     * are loaded and manager checks use this id.
     */
    private String anotherUserId;

    private int operateType;

    private ArrayList<CustomerListContent.CustomerItemContent> allCustomers;

    /**
     * Customers already chosen by the caller; null when the intent carries no such extra, which
     * setLabel checks for.
     */
    private ArrayList<CustomerListContent.CustomerItemContent> preselectedCustomers;

    /**
     * Multi-choice picks keyed by id, so a customer is held at most once and a second tap removes
     * it.
     */
    private HashMap<String, CustomerListContent.CustomerItemContent> selectedCustomers;

    /**
     * Section order: A to Z, then the catch-all label, which equals OTHER_LABEL so names not
     * starting with a letter land in the final section.
     */
    private static String[] INDEX_LETTERS = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "其他"
    };

    private static final String OTHER_LABEL = "其他";

    /**
     * Every collection starts empty and anotherUserId starts as an empty string, so nothing is
     * null before onCreate fills them.
     */
    public CrmUserCustomerListActivity() {
        this.sectionMap = new HashMap();
        this.conferenceMembers = new HashMap();
        this.selectedCustomers = new HashMap();
        this.anotherUserId = "";
        this.operateType = 0x0;
        this.allCustomers = new ArrayList();
        this.searchSource = new ArrayList();
        this.searchResults = new ArrayList();
        this.preselectedCustomers = new ArrayList();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_crm_user_customer_list);
        // A missing extra yields null; it is turned into an empty string because setLabel calls
        // equals on it.
        this.anotherUserId = this.getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        if (this.anotherUserId == null) {
            this.anotherUserId = "";
        }
        // Falls back to 0, the default mode, when the caller passes no type.
        this.operateType = this.getIntent().getIntExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", 0);
        // The lookup key ends with a space, so the sender must put the list under that exact
        // string for it to arrive.
        this.preselectedCustomers = (ArrayList<CustomerListContent.CustomerItemContent>) this.getIntent().getSerializableExtra("INTENT_CUSTOMER_HASCHOCIE_TYPE_KEY ");
        // initViews must run before setLabel, which uses sectionAdapter, searchAdapter,
        // customerList and emptyHint.
        this.initViews();
        this.setLabel("");
        // Result code 0 is RESULT_CANCELED, so leaving with back or the left title button reports
        // a cancel unless a row tap or the confirm button sets another result first.
        this.setResult(0);
    }

    private void initViews() {
        final LinearLayout leftButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("客户");
        final LinearLayout searchButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opening search shows the overlay and lists every searchable customer at once,
                // since an empty keyword copies the whole source.
                searchTitle.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                com.smart.base.CommonUtils.showKeyboardDelayed(CrmUserCustomerListActivity.this, searchEdit);
                filterCustomers("");
            }
        });
        final LinearLayout confirmButton = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn2);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Type 5 returns conference members; the only other type that shows this button is
                // 6, which returns the multi-choice selection.
                if (operateType == 5) {
                    finishWithConference();
                }
                else {
                    restoreConnection();
                }
            }
        });
        // The confirm button is shown only in the two modes that collect several picks: conference
        // and multi-choice.
        if (this.operateType != 5 && this.operateType != 6) {
            confirmButton.setVisibility(View.GONE);
        }
        // Multi-choice mode hides search; the search rows have no multi-choice branch, and a tap
        // there would end the activity with a single id.
        if (this.operateType == 6) {
            searchButton.setVisibility(View.GONE);
        }
        else {
            searchButton.setVisibility(View.VISIBLE);
        }
        this.searchTitle = (RelativeLayout) this.findViewById(R.id.search_title);
        this.searchResultList = (ListView) this.findViewById(R.id.search_result_list);
        this.searchAdapter = new SearchResultAdapter();
        this.searchResultList.setAdapter(this.searchAdapter);
        this.searchResultList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                // hide the keyboard as soon as the result list is touched
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    com.smart.base.CommonUtils.hideKeyboard(CrmUserCustomerListActivity.this, searchEdit);
                }
                // Returning false leaves the touch to the list, so scrolling and row clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });
        this.clearButton = (LinearLayout) this.findViewById(R.id.search_title_bar_clear_btn);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                searchEdit.setText("");
                filterCustomers("");
            }
        });
        (this.searchEdit = (EditText) this.findViewById(R.id.search_title_bar_search_edit)).addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Trimming means a keyword of only spaces behaves like an empty search and shows
                // every customer.
                filterCustomers(s.toString().trim());
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void afterTextChanged(final Editable s) {
            }
        });
        this.cancelButton = (LinearLayout) this.findViewById(R.id.search_titlebar_cancel_btn);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel resets the filter and hides the keyboard before hiding the overlay,
                // leaving the sectioned list in view.
                searchEdit.setText("");
                filterCustomers("");
                com.smart.base.CommonUtils.hideKeyboard(CrmUserCustomerListActivity.this, searchEdit);
                searchTitle.setVisibility(View.GONE);
                searchResultList.setVisibility(View.GONE);
            }
        });
        this.customerList = (UITableView) this.findViewById(R.id.customer_list);
        this.sectionAdapter = new CustomerSectionAdapter();
        this.customerList.setAdapter(this.sectionAdapter);
        this.customerList.setSectionClass(SectionedListAdapter.Section.class);
        this.emptyHint = (EmptyListHintView) this.findViewById(R.id.empty_hint);
    }

    /**
     * Empty: a change of user does not reload the list here.
     */
    @Override
    public void onUserChanged(final boolean isNewUser) {
    }

    /**
     * Builds searchResults from searchSource. An empty keyword copies everything; otherwise a
     * customer matches, case-insensitively, when its name or company name contains the keyword, or
     * failing that when any phone or e-mail does. For example, keyword "138" matches a customer
     * whose name and company lack it but whose phone is "13812345678". Order follows searchSource.
     */
    private void filterCustomers(final String keyword) {
        this.searchResults.clear();
        if (keyword.equals("")) {
            this.searchResults.addAll(this.searchSource);
        }
        else {
            for (final CustomerListContent.CustomerItemContent c : this.searchSource) {
                if (c.getName().toLowerCase().contains(keyword.toLowerCase()) || c.getShowCompanyname().toLowerCase().contains(keyword.toLowerCase())) {
                    this.searchResults.add(c);
                }
                else {
                    // fall back to matching phone numbers and e-mail addresses
                    final ArrayList<String> contactList = new ArrayList<String>();
                    if (c.getPhones() != null) {
                        contactList.addAll(c.getPhones());
                    }
                    if (c.getEmails() != null) {
                        contactList.addAll(c.getEmails());
                    }
                    final Iterator<String> iterator = contactList.iterator();
                    while (iterator.hasNext()) {
                        final String contact = iterator.next();
                        if (contact.toLowerCase().contains(keyword.toLowerCase())) {
                            this.searchResults.add(c);
                            // Stop at the first matching contact so the customer is added once,
                            // not once per matching number or address.
                            break;
                        }
                    }
                }
            }
        }
        this.searchAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the customer when its id is absent and removes it when present, then rebinds both lists
     * so the select icons match the map.
     */
    private void toggleMultiChoice(final CustomerListContent.CustomerItemContent customer) {
        if (this.selectedCustomers.containsKey(customer.getId())) {
            this.selectedCustomers.remove(customer.getId());
        }
        else {
            this.selectedCustomers.put(customer.getId(), customer);
        }
        this.sectionAdapter.notifyDataSetChanged();
        this.searchAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping a current member removes them. Otherwise the phone count decides: one phone is added
     * directly, several open a chooser, and none shows a toast and changes nothing.
     */
    private void toggleConference(final CustomerListContent.CustomerItemContent customer) {
        if (this.conferenceMembers.containsKey(customer.getId())) {
            this.conferenceMembers.remove(customer.getId());
            this.sectionAdapter.notifyDataSetChanged();
            this.searchAdapter.notifyDataSetChanged();
        }
        else if (customer.getPhones() != null && !customer.getPhones().isEmpty()) {
            if (customer.getPhones().size() == 1) {
                this.addConferenceMember(customer.getId(), customer.getName(), customer.getPhones().get(0));
            }
            else {
                this.showPhoneChooser(customer);
            }
        }
        else {
            com.smart.base.CommonUtils.showToast("该联系人无可用电话号码", 10);
        }
    }

    /**
     * Putting by customer id means a later pick replaces the earlier member and number instead of
     * adding a second entry.
     */
    private void addConferenceMember(final String customerId, final String name, final String phone) {
        final ConferrenceMemberContent member = new ConferrenceMemberContent();
        member.setMember_id(customerId);
        member.setMember_name(name);
        member.setMember_phone(phone);
        member.setMember_type("1");
        this.conferenceMembers.put(customerId, member);
        this.sectionAdapter.notifyDataSetChanged();
        this.searchAdapter.notifyDataSetChanged();
    }

    /**
     * Lists each phone number, then a cancel entry; choosing a number adds the customer with that
     * number, choosing cancel only closes the dialog.
     */
    private void showPhoneChooser(final CustomerListContent.CustomerItemContent customer) {
        final ArrayList<String> menu = new ArrayList<String>();
        final Iterator<String> iterator = customer.getPhones().iterator();
        while (iterator.hasNext()) {
            final String phone = iterator.next();
            menu.add(phone);
        }
        menu.add("取消");
        // The listener captures this array, so which indexes exactly the entries that were shown.
        final CharSequence[] items = menu.toArray(new CharSequence[menu.size()]);
        DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                final CharSequence item = items[which];
                if (!item.equals("取消")) {
                    addConferenceMember(customer.getId(), customer.getName(), item.toString());
                }
            }
        }).create().show();
    }

    /**
     * Returns every multi-choice pick under INTENT_CUSTOME_MULTICHOICE_MEMBER_KEY with result code
     * 68; list order follows HashMap iteration, not the order of taps.
     */
    public void restoreConnection() {
        final ArrayList<CustomerListContent.CustomerItemContent> selectUsers = new ArrayList<CustomerListContent.CustomerItemContent>();
        for (final Map.Entry<String, CustomerListContent.CustomerItemContent> entry : this.selectedCustomers.entrySet()) {
            selectUsers.add(entry.getValue());
        }
        final Intent i = new Intent();
        i.putExtra("INTENT_CUSTOME_MULTICHOICE_MEMBER_KEY", selectUsers);
        this.setResult(68, i);
        this.finish();
    }

    /**
     * Returns the conference members with result code 65; as in restoreConnection, order follows
     * HashMap iteration.
     */
    public void finishWithConference() {
        final ArrayList<ConferrenceMemberContent> members = new ArrayList<ConferrenceMemberContent>();
        final Iterator<Map.Entry<String, ConferrenceMemberContent>> iterator = this.conferenceMembers.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, ConferrenceMemberContent> entry = iterator.next();
            members.add(entry.getValue());
        }
        final Intent intent = new Intent();
        intent.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", members);
        this.setResult(65, intent);
        this.finish();
    }

    /**
     * Rebuilds the whole list: applies the preselection, loads customers, keeps those the operate
     * type allows, groups names containing keyword into lettered sections, sets the empty hint and
     * refreshes the search source. onCreate calls it with an empty keyword, which every name
     * contains.
     */
    public void setLabel(final String keyword) {
        // Preselected customers are toggled rather than added, so a customer listed twice in the
        // preselection ends up unselected.
        if (this.preselectedCustomers != null) {
            for (final CustomerListContent.CustomerItemContent c : this.preselectedCustomers) {
                this.toggleMultiChoice(c);
            }
        }
        // Sections, the table cache, the buckets and allCustomers are cleared before refilling so
        // a rerun does not stack old entries.
        this.sectionAdapter.clearSections();
        this.customerList.clearCache();
        this.sectionMap.clear();
        this.allCustomers.clear();
        final ArrayList<CustomerListContent.CustomerItemContent> temp = new ArrayList<CustomerListContent.CustomerItemContent>();
        if (this.anotherUserId.equals("")) {
            // A null own list is skipped, leaving the list empty and the empty hint shown.
            if (ChatDataManager.getInstance().getCustomerList() != null) {
                temp.addAll(ChatDataManager.getInstance().getCustomerList());
            }
        }
        else {
            temp.addAll(ChatDataManager.getInstance().getCustomersOfUser(this.anotherUserId));
        }
        // Modes 0, 3 and 5 keep every customer. Mode 2 keeps customers the signed-in user follows;
        // modes 1, 4 and 6 keep customers managed by anotherUserId; any other type keeps none.
        if (this.operateType == 0 || this.operateType == 3 || this.operateType == 5) {
            this.allCustomers.addAll(temp);
        }
        else {
            final Iterator<CustomerListContent.CustomerItemContent> iterator = temp.iterator();
            while (iterator.hasNext()) {
                final CustomerListContent.CustomerItemContent customer = iterator.next();
                if (this.operateType == 2 && customer.isCustomerFollower(this.currentUser.getId())) {
                    this.allCustomers.add(customer);
                }
                else {
                    // Also reached by non-followers in mode 2, where the first condition is true
                    // and the customer is skipped.
                    if ((this.operateType != 1 && this.operateType != 4 && this.operateType != 6) || !customer.isCustomerManager(this.anotherUserId)) {
                        continue;
                    }
                    this.allCustomers.add(customer);
                }
            }
        }
        // group customers by the first letter of the name's pinyin
        for (int i = 0; i < this.allCustomers.size(); ++i) {
            final String name = this.allCustomers.get(i).getName();
            if (name.toLowerCase().contains(keyword.toLowerCase())) {
                // The bucket key is the uppercased pinyin of the name's first character when it
                // starts with a letter, otherwise OTHER_LABEL.
                String startChar = PinyinUtil.toPinyin(name.substring(0, 1)).toUpperCase();
                startChar = (CharUtil.isLetter(startChar.charAt(0)) ? startChar : OTHER_LABEL);
                ArrayList<CustomerListContent.CustomerItemContent> ptemp = this.sectionMap.get(startChar);
                if (ptemp == null) {
                    ptemp = new ArrayList<CustomerListContent.CustomerItemContent>();
                    this.sectionMap.put(startChar, ptemp);
                }
                ptemp.add(this.allCustomers.get(i));
            }
        }
        // Sections are added in INDEX_LETTERS order, so A comes first and the other label last; a
        // bucket whose key is not in the array is never shown.
        for (int j = 0; j < CrmUserCustomerListActivity.INDEX_LETTERS.length; ++j) {
            if (this.sectionMap.containsKey(CrmUserCustomerListActivity.INDEX_LETTERS[j])) {
                this.sectionAdapter.addSection(CrmUserCustomerListActivity.INDEX_LETTERS[j], this.sectionMap.get(CrmUserCustomerListActivity.INDEX_LETTERS[j]), null);
            }
        }
        // The hint follows allCustomers, not the keyword, so a keyword matching nothing leaves the
        // hint hidden over an empty list.
        if (allCustomers.isEmpty()) {
            emptyHint.show();
        }
        else {
            emptyHint.hide();
        }
        this.sectionAdapter.notifyDataSetChanged();
        // Scroll back to the top after a rebuild.
        this.customerList.setSelection(0);
        this.searchSource.clear();
        // In manager-view mode search covers the user's whole customer list, not only the managed
        // subset; in every other mode it covers allCustomers.
        if (operateType == OPERATE_MANAGER_VIEW) {
            if (ChatDataManager.getInstance().getCustomerList() != null) {
                searchSource.addAll(ChatDataManager.getInstance().getCustomerList());
            }
        }
        else {
            searchSource.addAll(allCustomers);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean b;
        // While the search overlay is open, back closes it and consumes the key instead of
        // finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.searchResultList.getVisibility() == View.VISIBLE) {
            this.searchEdit.setText("");
            this.filterCustomers("");
            com.smart.base.CommonUtils.hideKeyboard(this, this.searchEdit);
            this.searchTitle.setVisibility(View.GONE);
            this.searchResultList.setVisibility(View.GONE);
            b = true;
        }
        else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * Caches one row's child views in the row's tag so recycled rows skip findViewById; both
     * adapters use it because they inflate the same row layout.
     */
    public class ItemViewHolder
    {
        CircleAvatar avatar;
        ImageView bottomDivider;
        TextView contactView;
        TextView nameView;
        ImageView selectIcon;
        RelativeLayout root;
    }

    /**
     * Shows searchResults, which only filterCustomers rebuilds and which it follows with
     * notifyDataSetChanged.
     */
    public class SearchResultAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return CrmUserCustomerListActivity.this.searchResults.size();
        }

        @Override
        public Object getItem(final int position) {
            return CrmUserCustomerListActivity.this.searchResults.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Row ids are not used, so every row reports 0.
            return 0L;
        }

        public View getView(final int i, final View view, final ViewGroup viewGroup) {
            return this.bindSearchItem(i, view);
        }

        /**
         * Only conference mode shows a select icon here. A tap opens the detail route in mode 3,
         * toggles conference membership in mode 5, and otherwise returns the customer id with
         * RESULT_OK and closes the activity.
         */
        public View bindSearchItem(final int i, View view) {
            ItemViewHolder holder;
            if (view == null) {
                view = CrmUserCustomerListActivity.this.getLayoutInflater().inflate(R.layout.listarray_crm_user_customer_item, null);
                holder = new ItemViewHolder();
                holder.root = (RelativeLayout)view.findViewById(R.id.customer_root);
                holder.avatar = (CircleAvatar)view.findViewById(R.id.avatar);
                holder.nameView = (TextView)view.findViewById(R.id.name);
                holder.contactView = (TextView)view.findViewById(R.id.contact);
                holder.bottomDivider = (ImageView)view.findViewById(R.id.bottom_divider);
                holder.selectIcon = (ImageView)view.findViewById(R.id.select_icon);
                view.setTag(holder);
            }
            else {
                holder = (ItemViewHolder)view.getTag();
            }
            final CustomerListContent.CustomerItemContent customer = (CustomerListContent.CustomerItemContent)this.getItem(i);
            if (CrmUserCustomerListActivity.this.operateType == 5) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (CrmUserCustomerListActivity.this.conferenceMembers.containsKey(customer.getId())) {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                }
                else {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
            }
            else {
                holder.selectIcon.setVisibility(View.GONE);
            }
            holder.nameView.setText(customer.getName());
            holder.contactView.setText(customer.getShowCompanyname());
            // A new listener is set on every bind because a recycled view may now show a different
            // customer.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (CrmUserCustomerListActivity.this.operateType == 3) {
                        Router.getInstance().open("customer/detail/" + customer.getId());
                    }
                    else if (CrmUserCustomerListActivity.this.operateType == 5) {
                        CrmUserCustomerListActivity.this.toggleConference(customer);
                    }
                    else {
                        final Intent i = new Intent();
                        i.putExtra("INTENT_CUSTOMER_ID_KEY", customer.getId());
                        CrmUserCustomerListActivity.this.setResult(RESULT_OK, i);
                        CrmUserCustomerListActivity.this.finish();
                    }
                }
            });
            // The last row hides its divider; the else branch restores it because a recycled view
            // keeps its previous visibility.
            if (i == this.getCount() - 1) {
                holder.bottomDivider.setVisibility(View.INVISIBLE);
            }
            else {
                holder.bottomDivider.setVisibility(View.VISIBLE);
            }
            ImageLoader.getInstance().displayImage(customer.getAvatar(), holder.avatar, DefaultBitmaps.getTransparent(), CrmUserCustomerListActivity.this.resourceHolder);
            return view;
        }
    }

    /**
     * Feeds UITableView from the sections setLabel adds: headers come from getHeaderView and
     * customer rows from buildItemView.
     */
    public class CustomerSectionAdapter extends SectionedListAdapter
    {
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_SECTION = 2;

        /**
         * Two view types are declared, while resolveItemViewType returns 1 for every object it is
         * given.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int resolveItemViewType(final Object e) {
            return 1;
        }

        /**
         * A fresh header view is inflated on every call; convertView is not reused.
         */
        @Override
        public View getHeaderView(final int section, final View convertView) {
            final SectionedListAdapter.Section sec = (SectionedListAdapter.Section)this.getItem(section);
            final View v = CrmUserCustomerListActivity.this.getLayoutInflater().inflate(R.layout.listarray_crm_record_section, null);
            ((TextView)v.findViewById(R.id.section_text)).setText(sec.getTitle());
            return v;
        }

        @Override
        public View getChildView(final int position, final View convertView) {
            return this.buildItemView(position, convertView);
        }

        /**
         * Same binding as the search rows plus a multi-choice branch: mode 6 shows the icon from
         * selectedCustomers, and a tap toggles the pick instead of finishing.
         */
        public View buildItemView(final int i, View view) {
            ItemViewHolder holder;
            if (view == null) {
                view = CrmUserCustomerListActivity.this.getLayoutInflater().inflate(R.layout.listarray_crm_user_customer_item, null);
                holder = new ItemViewHolder();
                holder.root = (RelativeLayout)view.findViewById(R.id.customer_root);
                holder.avatar = (CircleAvatar)view.findViewById(R.id.avatar);
                holder.nameView = (TextView)view.findViewById(R.id.name);
                holder.contactView = (TextView)view.findViewById(R.id.contact);
                holder.bottomDivider = (ImageView)view.findViewById(R.id.bottom_divider);
                holder.selectIcon = (ImageView)view.findViewById(R.id.select_icon);
                view.setTag(holder);
            }
            else {
                holder = (ItemViewHolder)view.getTag();
            }
            final CustomerListContent.CustomerItemContent customer = (CustomerListContent.CustomerItemContent)this.getItem(i);
            if (CrmUserCustomerListActivity.this.operateType == 5) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (CrmUserCustomerListActivity.this.conferenceMembers.containsKey(customer.getId())) {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                }
                else {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
            }
            else if (CrmUserCustomerListActivity.this.operateType == 6) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (CrmUserCustomerListActivity.this.selectedCustomers.containsKey(customer.getId())) {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                }
                else {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
            }
            else {
                holder.selectIcon.setVisibility(View.GONE);
            }
            holder.nameView.setText(customer.getName());
            holder.contactView.setText(customer.getShowCompanyname());
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (CrmUserCustomerListActivity.this.operateType == 3) {
                        Router.getInstance().open("customer/detail/" + customer.getId());
                    }
                    else if (CrmUserCustomerListActivity.this.operateType == 5) {
                        CrmUserCustomerListActivity.this.toggleConference(customer);
                    }
                    else if (CrmUserCustomerListActivity.this.operateType == 6) {
                        CrmUserCustomerListActivity.this.toggleMultiChoice(customer);
                    }
                    else {
                        final Intent i = new Intent();
                        i.putExtra("INTENT_CUSTOMER_ID_KEY", customer.getId());
                        CrmUserCustomerListActivity.this.setResult(RESULT_OK, i);
                        CrmUserCustomerListActivity.this.finish();
                    }
                }
            });
            // isLastItem decides which row hides its divider; the else branch restores it on
            // recycled views.
            if (this.isLastItem(customer, i)) {
                holder.bottomDivider.setVisibility(View.INVISIBLE);
            }
            else {
                holder.bottomDivider.setVisibility(View.VISIBLE);
            }
            ImageLoader.getInstance().displayImage(customer.getAvatar(), holder.avatar, DefaultBitmaps.getTransparent(), CrmUserCustomerListActivity.this.resourceHolder);
            return view;
        }
    }
}
