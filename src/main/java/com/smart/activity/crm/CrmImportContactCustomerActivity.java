/*
 * Lists the device's contacts in one of two modes chosen by an intent extra: importing the picked
 * contacts as CRM customers through a save request, or choosing phone numbers for conference
 * members that are handed back to the caller. onCreate loads the contacts and the cached customers
 * first, then builds the title bar and list, and only then fills the shown list, because the list
 * setup and the filter both depend on that earlier state. Typing in the search box narrows
 * allItems into displayedItems, which the inner adapter renders. Row taps go to selectedItems in
 * customer mode and to selectedMembers in conference mode. The side bar jumps to a letter and
 * briefly shows it through the handler.
 */
package com.smart.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.ContactLoader;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.ConferrenceMemberContent;
import com.smart.content.CustomerListContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.custom.AzSideBar;
import com.smart.request.CustomerListSaveRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 从联系人中选择导入CRM客户
 */
public class CrmImportContactCustomerActivity extends GroupsBaseActivity {

    private LinearLayout searchClearButton;

    private LinearLayout searchCancelButton;

    private EditText searchEditText;

    private ListView contactList;

    private AzSideBar sideBar;

    private TextView sideBarLetterHint;

    /**
     * Hidden search bar; the right title button shows it and the cancel button hides it again.
     */
    private RelativeLayout searchTitleBar;

    private ContactListAdapter contactAdapter;

    /**
     * 列表显示的联系人对象
     */
    private ArrayList<ContactLoader.Contact> displayedItems = new ArrayList<ContactLoader.Contact>();

    /**
     * 所有联系人对象
     */
    private ArrayList<ContactLoader.Contact> allItems = new ArrayList<ContactLoader.Contact>();

    /**
     * 选择联系人列表
     */
    private ArrayList<ContactLoader.Contact> selectedItems = new ArrayList<ContactLoader.Contact>();

    /**
     * 已导入客户的邮箱及电话集合
     */
    private HashMap<String, String> importedKeys = new HashMap<String, String>();

    /**
     * 操作类型
     */
    private int operateType = TYPE_CUSTOMER;

    /**
     * 操作客户类型
     */
    public static final int TYPE_CUSTOMER = 0;

    /**
     * 操作会议成员类型
     */
    public static final int TYPE_CONFERENCE_MEMBER = 1;

    /**
     * Header row stays null when no select-all header is built, that is in conference mode or when
     * there are no contacts.
     */
    private RelativeLayout headerContactRoot;

    private ImageView headerSelectIcon;

    /**
     * Conference picks keyed by contact id, so picking a second number for the same contact
     * replaces the first.
     */
    private HashMap<String, ConferrenceMemberContent> selectedMembers = new HashMap<String, ConferrenceMemberContent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_import_contact_customer);
        // Must be read before loadContacts, which filters contacts differently in conference mode.
        operateType = getIntent().getIntExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", TYPE_CUSTOMER);
        // Runs before initTitleBar because initContactList adds the select-all header only when
        // allItems is already non-empty.
        loadContacts();
        initTitleBar();
        // Needs the adapter and list that initTitleBar created, and fills displayedItems with
        // every contact.
        filterContacts("");
        // Result code 0 stays in place unless restoreConnection replaces it with 65, so leaving by
        // the back button returns nothing.
        setResult(0);
    }

    private void initTitleBar() {
        // Builds the list first; the later listeners use searchTitleBar and searchEditText, which
        // are assigned further down but only read when a listener fires.
        initContactList();

        LinearLayout leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        if (operateType == TYPE_CUSTOMER) {
            leftText.setText("选择导入客户");
        } else if (operateType == TYPE_CONFERENCE_MEMBER) {
            leftText.setText("添加会议成员");
        }

        LinearLayout rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn_1);
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Customer mode sends an import request, and conference mode returns the picked
                // members to the caller.
                if (operateType == TYPE_CUSTOMER) {
                    if (selectedItems.isEmpty()) {
                        CommonUtils.showToast("请选择导入客户", 10);
                    } else {
                        importCustomers();
                    }
                } else if (operateType == TYPE_CONFERENCE_MEMBER) {
                    restoreConnection();
                }
            }
        });

        TextView rightText1 = (TextView) findViewById(R.id.groups_titlebar_right_text_1);
        rightText1.setText("确定");

        LinearLayout rightBtn2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchTitleBar.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                CommonUtils.showKeyboardDelayed(CrmImportContactCustomerActivity.this, searchEditText);
                // Resets to the full list so the search starts from every contact.
                filterContacts("");
            }
        });

        searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
        searchClearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text also fires the text watcher, which filters on the empty
                // string; the explicit call repeats that.
                searchEditText.setText("");
                filterContacts("");
            }
        });
        searchEditText = (EditText) findViewById(R.id.search_title_bar_search_edit);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Trimmed, so a query of only spaces shows every contact.
                filterContacts(text.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                filterContacts("");
                CommonUtils.hideKeyboard(CrmImportContactCustomerActivity.this, searchEditText);
                searchTitleBar.setVisibility(View.GONE);
            }
        });

        sideBarLetterHint = (TextView) findViewById(R.id.contact_sidebar_select);
        sideBar = (AzSideBar) findViewById(R.id.contact_sidebar);
        // Each letter touched on the side bar scrolls the list through setLabel.
        sideBar.setOnTouchingLetterChangedListener(new AzSideBar.LetterChangeListener() {

            @Override
            public void onLetterChanged(String letter) {
                setLabel(letter);
            }
        });

    }

    private void initContactList() {
        contactList = (ListView) findViewById(R.id.contact_list);
        contactAdapter = new ContactListAdapter();
        // The select-all header is made only for customer import with at least one contact; its
        // presence shifts list positions by one, which setLabel accounts for.
        if (!allItems.isEmpty() && operateType == TYPE_CUSTOMER) {
            // 建立头部全选项
            View view = getLayoutInflater().inflate(R.layout.listarray_crm_import_contact_customer, null);
            contactList.addHeaderView(view);
            TextView nameTxt = (TextView) view.findViewById(R.id.contact_name);
            nameTxt.setText("全选");

            TextView infoTxt = (TextView) view.findViewById(R.id.contact_info);
            infoTxt.setVisibility(View.GONE);

            headerSelectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
            headerSelectIcon.setImageResource(R.drawable.icon_contact_unselect);

            TextView hintTxt = (TextView) view.findViewById(R.id.contact_operate_hint);
            hintTxt.setVisibility(View.GONE);

            headerContactRoot = (RelativeLayout) view.findViewById(R.id.contact_root);
            // Clicks on the header toggle the whole shown list instead of a single contact.
            headerContactRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });
        }

        contactList.setAdapter(contactAdapter);

        contactList.setOnTouchListener(new View.OnTouchListener() {

            // Hides the keyboard when a touch starts on the list; returning false leaves scrolling
            // and row clicks to the list.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtils.hideKeyboard(CrmImportContactCustomerActivity.this, searchEditText);
                }
                return false;
            }

        });
    }

    /**
     * Clears the selection when it is at least as large as the shown list, and otherwise replaces
     * it with every shown contact. For example, with 4 shown and 4 selected it clears; with 4
     * shown and 2 selected it selects all 4. Contacts selected under an earlier filter still count
     * toward the size.
     */
    private void toggleSelectAll() {
        if (selectedItems.size() > 0 && selectedItems.size() >= displayedItems.size()) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(displayedItems);
        }
        // The adapter's notify override also refreshes the header icon.
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the same size test as toggleSelectAll, so the icon shows what the next header tap will
     * undo.
     */
    private void updateSelectAllIcon() {
        if (headerSelectIcon != null) {
            if (selectedItems.size() > 0 && selectedItems.size() >= displayedItems.size()) {
                headerSelectIcon.setImageResource(R.drawable.icon_contact_select);
            } else {
                headerSelectIcon.setImageResource(R.drawable.icon_contact_unselect);
            }
        }
    }

    /**
     * Scrolls to the first shown contact whose upper-cased sort key equals the letter; nothing
     * happens if no contact matches. A non-null header icon means a header row exists, so with a
     * header, a match at index 3 scrolls to list position 4.
     */
    public void setLabel(String name) {
        for (int i = 0; i < displayedItems.size(); i++) {
            String label = displayedItems.get(i).getSortKey().toUpperCase();
            if (label.equals(name)) {
                if (headerSelectIcon == null) {
                    contactList.setSelection(i);
                } else {
                    contactList.setSelection(i + 1);
                }
                // Message 1 tells the handler to flash the letter in the hint view.
                Message message = handler.obtainMessage();
                message.what = 1;
                message.obj = name;
                handler.sendMessage(message);
                break;
            }
        }
    }

    /**
     * Message 1 shows the letter and schedules message 0, which hides it after 1000 ms. Removing
     * any pending 0 first means fast letter changes keep the hint visible until one second after
     * the last change.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                sideBarLetterHint.setVisibility(View.INVISIBLE);
            } else if (msg.what == 1) {
                handler.removeMessages(0);
                String key = (String) msg.obj;
                sideBarLetterHint.setText(key);
                sideBarLetterHint.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }

    };

    /**
     * Turns each selected contact into a customer carrying its name, emails and phones, plus the
     * default owner and follower ids that fillDefaultUids puts into the two fresh lists. All of
     * them go to the server in a single save request.
     */
    private void importCustomers() {
        ArrayList<CustomerItemContent> customerList = new ArrayList<CustomerItemContent>();
        for (ContactLoader.Contact contact : selectedItems) {
            CustomerItemContent customer = new CustomerItemContent();
            customer.setName(contact.getName());
            customer.setEmails(contact.getEmails());
            customer.setPhones(contact.getPhones());
            ArrayList<String> ownerUids = new ArrayList<String>();
            ArrayList<String> followerUids = new ArrayList<String>();
            CrmCreateCustomerActivity.fillDefaultUids(ownerUids, followerUids);
            customer.setOwner_uids(ownerUids);
            customer.setFollower_uids(followerUids);
            customer.setSource_type("3");
            customer.setIs_top_leaders_visible("on");
            customerList.add(customer);
        }
        CustomerListSaveRequest request = new CustomerListSaveRequest(customerList);
        request.setListener(new RequestCallback() {

            @Override
            public void onStart() {
                showSubmitProgress();

            }

            @Override
            public void onComplete(BaseContent response) {
                dismissProgress();
                // The response is cast to CustomerListContent only after this success check.
                if (CommonUtils.checkResponseSuccess(response, CrmImportContactCustomerActivity.this, false)) {
                    CustomerListContent customers = (CustomerListContent) response;
                    // 更新缓存
                    ChatDataManager.getInstance().addCustomers(customers.getData());
                    // Fewer returned customers than selected contacts is reported as duplicates.
                    // For example, 5 selected and 3 returned gives a toast saying 2 already exist.
                    // A null data list falls through to the plain success toast.
                    if (customers.getData() != null && customers.getData().size() != CrmImportContactCustomerActivity.this.selectedItems.size()) {
                        CommonUtils.showToast("创建成功，有" + (CrmImportContactCustomerActivity.this.selectedItems.size() - customers.getData().size()) + "个客户已存在", 10);
                    } else {
                        CommonUtils.showToast("导入成功", 10);
                    }
                    finish();
                } else {
                    // Error code 300010 gets its own duplicate toast; any other failure shows a
                    // generic one and keeps the screen open with the selection intact.
                    if (response != null && response.getErrorcode().equals("300010")) {
                        CommonUtils.showToast("该客户已存在，无法创建", 10);
                    } else {
                        CommonUtils.showToast("创建失败", 10);
                    }
                }
            }

        });
        request.execute2();
    }

    private void loadContacts() {
        ContactLoader loader = new ContactLoader(CrmImportContactCustomerActivity.this);
        ArrayList<ContactLoader.Contact> contacts = loader.queryContacts();
        // A null query leaves allItems empty, so no header is built and the list stays blank.
        if (contacts != null) {
            if (operateType == TYPE_CUSTOMER) {
                allItems.addAll(contacts);
            } else if (operateType == TYPE_CONFERENCE_MEMBER) {
                // 会议成员 过滤掉无电话的联系人
                for (ContactLoader.Contact contact : contacts) {
                    // Conference mode keeps only contacts that have at least one phone, so
                    // onContactSelected never sees a contact without a number there.
                    if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
                        allItems.add(contact);
                        // selectedMembers is keyed by contact id, so an empty id is filled with
                        // the current time in milliseconds.
                        if (TextUtils.isEmpty(contact.getContactId())) {
                            contact.setContactId(System.currentTimeMillis() + "");
                        }
                    }
                }
            }
        }

        ArrayList<CustomerItemContent> importedCustomers = ChatDataManager.getInstance().getCustomerList();
        for (CustomerItemContent customer : importedCustomers) {
            // Only customer mode collects keys, so conference rows are never marked as imported.
            if (operateType == TYPE_CUSTOMER) {
                if (customer.getEmails() != null) {
                    for (String email : customer.getEmails()) {
                        importedKeys.put(email, "");
                    }
                }
                if (customer.getPhones() != null) {
                    for (String phone : customer.getPhones()) {
                        importedKeys.put(phone, "");
                    }
                }
            }
        }
    }

    /**
     * Rebuilds displayedItems from allItems with a case-insensitive substring match on the name;
     * an empty filter copies every contact. The list then scrolls back to the top.
     */
    private void filterContacts(String filter) {
        displayedItems.clear();
        if (filter.equals("")) {
            displayedItems.addAll(allItems);
        } else {
            for (ContactLoader.Contact contact : allItems) {
                if (contact.getName().toLowerCase().contains(filter.toLowerCase())) {
                    displayedItems.add(contact);
                }
            }
        }
        contactAdapter.notifyDataSetChanged();
        contactList.setSelection(0);
    }

    /**
     * 确认并返回选择的成员
     */
    public void restoreConnection() {
        // Copies the member values in HashMap iteration order, which does not follow the order the
        // members were picked.
        ArrayList<ConferrenceMemberContent> resultCopy = new ArrayList<ConferrenceMemberContent>();
        for (Map.Entry<String, ConferrenceMemberContent> entry : selectedMembers.entrySet()) {
            resultCopy.add(entry.getValue());
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", resultCopy);
        setResult(65, intent);
        finish();
    }

    /**
     * A contact with one phone is added straight away, while several phones open a chooser. The
     * caller's notifyDataSetChanged covers the direct add, and the chooser refreshes the list
     * itself when a number is picked later.
     */
    private void onContactSelected(final ContactLoader.Contact contact) {
        if (contact.getPhones() == null || contact.getPhones().isEmpty()) {
            CommonUtils.showToast("该联系人无可用电话号码", 10);
        } else if (contact.getPhones().size() == 1) {
            addConferenceMember(contact.getContactId(), contact.getName(), contact.getPhones().get(0));
        } else {
            showPhoneChooser(contact);
        }
    }

    private void addConferenceMember(String contactId, String name, String phone) {
        ConferrenceMemberContent member = new ConferrenceMemberContent();
        member.setMember_name(name);
        member.setMember_phone(phone);
        // Fixed member type for members added from contacts; put by contact id overwrites any
        // earlier pick for the same contact.
        member.setMember_type("2");
        selectedMembers.put(contactId, member);
    }

    /**
     * The dialog lists every phone followed by a cancel entry; a tap is treated as cancel by
     * comparing its text with that label, and any other entry adds that number.
     */
    private void showPhoneChooser(final ContactLoader.Contact contact) {
        // 动态创建所选择的电话项目
        ArrayList<String> itemList = new ArrayList<String>();
        for (String each : contact.getPhones()) {
            itemList.add(each);
        }
        itemList.add("取消");
        final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
        DialogUtils2.createTitledDialog(CrmImportContactCustomerActivity.this, "").setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final CharSequence item = items[which];
                if (!item.equals("取消")) {
                    addConferenceMember(contact.getContactId(), contact.getName(), item.toString());
                    contactAdapter.notifyDataSetChanged();
                }
            }
        }).create().show();
    }

    /**
     * Conference picks are found by contact id in selectedMembers, and customer picks by reference
     * equality in selectedItems, which works because displayed and selected lists share the same
     * objects.
     */
    private boolean isContactSelected(ContactLoader.Contact contact) {
        if (selectedMembers.containsKey(contact.getContactId())) {
            return true;// 一次性的contactid
        } else {
            ContactLoader.Contact realContact = contact;
            for (ContactLoader.Contact eachSelected : selectedItems) {
                if (eachSelected == realContact) {
                    return true;
                }
            }
            return false;
        }
    }

    public class ContactListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the filtered contacts; the header row, when present, is added by the
            // ListView on top of this count.
            return displayedItems == null ? 0 : displayedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedItems == null ? null : displayedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getContactView(position, convertView);
        }

        /**
         * Every list refresh also updates the select-all header icon, so each code path that
         * changes the selection only needs to call this.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateSelectAllIcon();
        }

        /**
         * Reuses the recycled row and its ViewHolder tag, or inflates a new row, then binds the
         * name, contact details and selection state.
         */
        public View getContactView(int position, View convertView) {
            ContactViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_import_contact_customer, null);
                holder = new ContactViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.contact_info);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
                holder.hintView = (TextView) convertView.findViewById(R.id.contact_operate_hint);
                holder.rootView = (RelativeLayout) convertView.findViewById(R.id.contact_root);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            final ContactLoader.Contact contact = (ContactLoader.Contact) getItem(position);
            holder.nameView.setText(contact.getName());
            StringBuilder info = new StringBuilder();
            boolean isImported = false;
            // Flags the row as imported if any phone is an importedKeys entry while collecting the
            // phones into the detail text.
            if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
                for (String phone : contact.getPhones()) {
                    if (importedKeys.containsKey(phone)) {
                        isImported = true;
                    }
                    info.append(phone + ",");
                }
                // This first-phone text is overwritten below by the full joined detail text.
                holder.infoView.setText(contact.getPhones().get(0));
            }
            if (operateType == TYPE_CUSTOMER) {
                // Emails are shown and checked only in customer mode.
                if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
                    for (String email : contact.getEmails()) {
                        if (importedKeys.containsKey(email)) {
                            isImported = true;
                        }
                        info.append(email + ",");
                    }
                }
            }
            // Drops the trailing comma, so phones a and b plus email c show as "a,b,c"; a contact
            // with no details gets an empty line so a recycled row does not keep old text.
            if (info.length() == 0) {
                holder.infoView.setText("");
            } else {
                info.replace(info.length() - 1, info.length(), "");
                holder.infoView.setText(info.toString());
            }
            // An imported row shows the hint instead of the icon and clears its click listener,
            // which a recycled row would otherwise keep from its previous contact.
            if (isImported) {
                holder.selectIcon.setVisibility(View.GONE);
                holder.hintView.setVisibility(View.VISIBLE);
                holder.hintView.setText("已导入");
                holder.rootView.setOnClickListener(null);
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.hintView.setVisibility(View.GONE);
                if (isContactSelected(contact)) {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
                // Tapping a selected contact removes it from the collection for the current mode.
                // Tapping an unselected one adds it in customer mode or goes through phone
                // selection in conference mode. The list is then refreshed.
                holder.rootView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isContactSelected(contact)) {
                            if (operateType == TYPE_CUSTOMER) {
                                selectedItems.remove(contact);
                            } else if (operateType == TYPE_CONFERENCE_MEMBER) {
                                selectedMembers.remove(contact.getContactId());
                            }
                        } else {
                            if (operateType == TYPE_CUSTOMER) {
                                selectedItems.add(contact);
                            } else {
                                onContactSelected(contact);
                            }
                        }
                        contactAdapter.notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        /**
         * Cached child views of a row, stored as the row's tag so getContactView can skip repeated
         * findViewById calls.
         */
        public class ContactViewHolder {

            RelativeLayout rootView;

            TextView nameView;

            TextView infoView;

            ImageView selectIcon;

            TextView hintView;

        }

    };

    @Override
    public void onUserChanged(boolean newUser) {

    }

}
