/*
 * Lists phone-book contacts for inviting into a group. People who already have accounts are shown
 * first with an add button, and people who do not are shown after them with an invite button.
 * onCreate wires the views and starts a background load that runs each contact through
 * matchRegisteredUser, which sorts it into allGroupUsers or allContacts. Only once contactsLoaded
 * is set does setLabel copy those lists, filtered by the search text, into the two lists the
 * adapter reads. Adding a registered user goes through SubmitMembersTask and inviting an
 * unregistered one through AddMemberTask; on success both append the new user's id to
 * invitedUserIds, which is handed back under INTENT_JOB_SELECT_OWNERS_KEY.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.BaseRequest;
import com.smart.base.AddMemberTask;
import com.smart.base.CommonUtils;
import com.smart.base.ContactLoader;
import com.smart.base.ContactLoader.Contact;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 邀请通讯录中的联系人加入
 */
public class InviteContactActivity extends GroupsBaseActivity {

    private static final String PERSONAL_LABEL = "个人"; // 个人label
    private static final String GROUP_LABEL = "群组"; // 群组label
    private static final String NOT_REGISTERED_MSG = "邀请未注册用户"; // 未注册用户

    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private TextView rightText;
    private ListView contactList;
    private ContactAdapter adapter;
    private EditText searchEdit;
    private LinearLayout searchClearButton;

    /**
     * Full lists built by the background load: allContacts holds only contacts that matched no
     * registered user, and allGroupUsers holds the registered users that contacts matched.
     */
    private ArrayList<ContactLoader.Contact> allContacts = new ArrayList<ContactLoader.Contact>();
    /**
     * Subsets of the full lists that the adapter actually shows, rebuilt by setLabel; in adapter
     * positions the group users come before the contacts.
     */
    private ArrayList<ContactLoader.Contact> filteredContacts = new ArrayList<ContactLoader.Contact>();
    private ArrayList<GroupUser> allGroupUsers = new ArrayList<GroupUser>();
    private ArrayList<GroupUser> filteredGroupUsers = new ArrayList<GroupUser>();
    /**
     * Latest text from the search box, kept so that a search typed while loading is still applied
     * when loading ends.
     */
    private CharSequence searchText = "";
    private String groupId;
    /**
     * Lookup from a registered user's phone, or email when the phone is empty, to that user; it is
     * built lazily on the first match and emptied once loading is done.
     */
    private HashMap<String, GroupUser> contactKeyMap = null;
    /**
     * Group found for groupId in onCreate and used by isGroupMember; when it is null, every
     * registered user looks like a non-member.
     */
    private GroupInfo groupInfo = null;
    /**
     * Ids of users successfully added or invited from this screen, returned as the activity
     * result.
     */
    private ArrayList<String> invitedUserIds = new ArrayList<String>();
    private boolean contactsLoaded = false; // set on the UI thread once loading has finished

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_concat);

        // A missing extra becomes an empty id, which findGroupInfo and the later server calls
        // receive as is.
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");

        if (groupId == null)
            groupId = "";

        //取得部门的信息
        groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);

        //初始化窗口
        restoreConnection();

        // Loading fills allContacts and allGroupUsers off the UI thread. The adapter reads only
        // the filtered lists, which stay empty until setLabel runs in onPostExecute with the
        // current search text.
        new LoadContactsTask().executeOnExecutor(BaseRequest.executor);

        // The result is set before anything is invited, so finishing through either title-bar
        // button reports RESULT_OK together with the id list.
        returnResult();
    }

    //加载名片信息
    private void loadContacts() {
        // Runs on the background thread from LoadContactsTask; a contact that matchRegisteredUser
        // claims goes only into allGroupUsers, and the rest go into allContacts.
        ArrayList<Contact> contacts = new ContactLoader(this).queryContacts();

        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (matchRegisteredUser(contacts.get(i)) == false) { // 是未注册用户
                    allContacts.add(contacts.get(i));
                }
            }
        }
    }

    //提交结果
    private void returnResult() {
        Intent intent = new Intent();

        intent.putStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY", invitedUserIds);

        setResult(Activity.RESULT_OK, intent);
    }

    //是否已经是组成员
    private boolean isGroupMember(String userId) {
        // Checks membership against the group fetched in onCreate, not against a freshly loaded
        // one.
        return groupInfo != null && groupInfo.getUser(userId) != null;
    }

    /**
     * Treats a contact as registered when its first phone, or its first email when it has no
     * phones, equals a map key exactly, so formatting differences such as spaces prevent a match.
     * A match also sets the user's name hint from the contact and appends the user to
     * allGroupUsers, so two contacts with the same number append the same user twice and the later
     * name stays.
     */
    public boolean matchRegisteredUser(Contact contact) {
        boolean isRegisteredUser = false;

        if (contactKeyMap == null) {
            contactKeyMap = new HashMap<String, GroupUser>();

            ArrayList<GroupUser> registerContacts = ChatDataManager.getInstance().getRegisterContacts();

            if (registerContacts != null) {
                for (int i = 0; i < registerContacts.size(); i++) {
                    GroupUser groupUser = registerContacts.get(i);

                    // Empty phone and email values are never stored, so the empty key used below
                    // for a contact with neither can never match.
                    if (groupUser.getPhone().equals("") == false) {
                        contactKeyMap.put(groupUser.getPhone(), groupUser);
                    } else if (groupUser.getEmail().equals("") == false) {
                        contactKeyMap.put(groupUser.getEmail(), groupUser);
                    }
                }
            }
        }

        String contactKey = "";

        if (contact.getPhones() != null && contact.getPhones().isEmpty() == false) { // 采用手机匹配
            contactKey = contact.getPhones().get(0);
        } else if (contact.getEmails() != null && contact.getEmails().isEmpty() == false) { // 采用email匹配
            contactKey = contact.getEmails().get(0);
        }

        if (contactKeyMap.containsKey(contactKey)) {
            isRegisteredUser = true;

            GroupUser user = contactKeyMap.get(contactKey);

            //设置通讯录中的名字
            user.setName_hint(contact.getName());
            allGroupUsers.add(user);
        }

        return isRegisteredUser;
    }

    //按钮处理
    public void restoreConnection() {

        //返回按钮
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			finish();
		}
	    });		
	       
	    rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
	    rightText.setText("确定");
	    
	    rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
	    // Both title-bar buttons only finish, returning the result prepared in onCreate.
	    rightButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			finish();
		}
	    });	
	   
		contactList=(ListView)findViewById(R.id.invite_concat_list);
		
		// Hides the keyboard on any touch of the list; returning false leaves the touch to the
		// list, so scrolling and clicks still work.
		contactList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				CommonUtils.hideKeyboard(InviteContactActivity.this, searchEdit);
				return false;
			}
		});
		
		searchEdit=(EditText)findViewById(R.id.title_bar_search_edit);		
		searchEdit.setHint("搜索名字,手机号码或email");

		

		// onTextChanged only records the text, and filtering waits for afterTextChanged, once the
		// edit is applied. searchClearButton is looked up further down, which works because the
		// watcher runs only on later edits.
		searchEdit.addTextChangedListener(new TextWatcher() {
		    public void onTextChanged(CharSequence s, int start, int before, int count) {	    
				searchText=s;
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    public void afterTextChanged(Editable s) {
		    	setLabel(searchText.toString());
		    	
		    	if( searchText.toString().equals("") ) 
		    		searchClearButton.setVisibility(View.INVISIBLE); //无搜索内容时，清除按钮不显示
		    	else 
		    		searchClearButton.setVisibility(View.VISIBLE); //有搜索内容时，清除按钮显示    
		    }
		});		
				
		// The adapter is attached while the filtered lists are still empty, so the list starts
		// blank until loading finishes.
		adapter=new ContactAdapter();
		contactList.setAdapter(adapter);
		
		searchClearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);
		searchClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String searchEditText = searchEdit.getText().toString();
				
				// Setting empty text fires the watcher, which already refilters with empty text;
				// the explicit setLabel call below repeats that work.
				if( searchEditText.equals("") == false ) {
					searchEdit.setText("");
					
					setLabel("");					
					
					CommonUtils.hideKeyboard(InviteContactActivity.this, searchEdit);
				}				
			}
		});	
    }
    
    @Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}	
    
	/**
	 * Rebuilds both filtered lists from the full lists using a case-insensitive substring match.
	 * Contacts match on name, otherwise on their first phone, or first email when they have no
	 * phone; registered users match on nickname, otherwise on phone, or email when the phone is
	 * empty. For example, "138" keeps a contact whose first phone is 13800000000. Empty text
	 * copies everything. Before loading ends it returns at once, so lists still being filled on
	 * the background thread are not read.
	 */
	public void setLabel(String text){
        if (!contactsLoaded) {
            return;
        }

        filteredContacts.clear();
        filteredGroupUsers.clear();

        if (text.equals("")) {
            filteredContacts.addAll(allContacts);
            filteredGroupUsers.addAll(allGroupUsers);

        } else {
            for (ContactLoader.Contact contact : allContacts) {
                if (contact.getName().toLowerCase().contains(text.toLowerCase())) {
                    filteredContacts.add(contact);
                } else {
                    String matchString = "";

                    if (contact.getPhones() != null && !contact.getPhones().isEmpty()) {
                        matchString = contact.getPhones().get(0);
                    } else if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
                        matchString = contact.getEmails().get(0);
                    }

                    if (matchString.toLowerCase().contains(text.toLowerCase())) {
                        filteredContacts.add(contact);
                    }
                }
            }

            for (GroupInfoContent.GroupUser groupUser : allGroupUsers) {
                if (groupUser.getNickname().toLowerCase().contains(text.toLowerCase())) {
                    filteredGroupUsers.add(groupUser);
                } else {
                    String matchString = "";
                    if (!groupUser.getPhone().equals("")) {
                        matchString = groupUser.getPhone();
                    } else if (!groupUser.getEmail().equals("")) {
                        matchString = groupUser.getEmail();
                    }

                    if (matchString.toLowerCase().contains(text.toLowerCase())) {
                        filteredGroupUsers.add(groupUser);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();

        // Scrolls back to the first row, so a shorter result does not leave the list positioned
        // past its end.
        contactList.setSelection(0);
    }

	/**
	 * Invites an unregistered contact through AddMemberTask, keyed by its first phone, else its
	 * first email, else an empty string. On success the row switches to the invited state, the
	 * first returned user gets the contact's phone or email and is added to the cached registered
	 * contacts, and its id joins the result list. Failure does nothing, and the row stays
	 * invitable.
	 */
	public void inviteContact(final Contact user){
        String matchString = "";
        final Contact contact = user;

        if (contact.getPhones() != null && contact.getPhones().isEmpty() == false) { // 采用手机匹配
            matchString = contact.getPhones().get(0);
        } else if (contact.getEmails() != null && contact.getEmails().isEmpty() == false) { // 采用email匹配
            matchString = contact.getEmails().get(0);
        }

        AddMemberTask addMemberTask = new AddMemberTask(
                InviteContactActivity.this,
                UserSession.getCompanyId(),
                user,
                new AddMemberTask.AddMemberListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        user.setSelected(true);

                        adapter.notifyDataSetChanged();

                        // The unchecked cast relies on AddMemberTask reporting a list of
                        // GroupUser.
                        ArrayList<GroupUser> registerContactMembers = (ArrayList<GroupUser>) obj;

                        if (registerContactMembers != null && registerContactMembers.isEmpty() == false){
                            if (contact.getPhones() != null && contact.getPhones().isEmpty() == false) { // 采用手机匹配
                                registerContactMembers.get(0).setPhone(contact.getPhones().get(0));
                            } else if (contact.getEmails() != null && contact.getEmails().isEmpty() == false) { // 采用email匹配
                                registerContactMembers.get(0).setEmail(contact.getEmails().get(0));
                            }

                            ChatDataManager.getInstance().addRegisterContacts(registerContactMembers);

                            invitedUserIds.add(registerContactMembers.get(0).getUser_id());
                        }
                    }

                    @Override
                    public void onFailure(Object err) {

                    }
                }
        );

        addMemberTask.addMember(matchString, contact.getName(), groupId);
        addMemberTask.submit();
	}

    /**
     * Adds one registered user to the group by wrapping it in a single-element list for
     * SubmitMembersTask.
     */
    public void addMember(GroupUser addGroupUser){
        ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
        groupUsers.add(addGroupUser);

        new SubmitMembersTask(groupUsers).executeOnExecutor(BaseRequest.executor);
    }

    public class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadContacts();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //删除匹配的数据
            if (contactKeyMap != null) {
                // The lookup map is needed only while loading; it is emptied but left non-null, so
                // a later matchRegisteredUser call would not rebuild it.
                contactKeyMap.clear();
            }

            // The flag is set before setLabel because setLabel returns early without it, and
            // passing the current search text applies anything typed during loading.
            contactsLoaded = true;
            setLabel(searchText.toString());

            super.onPostExecute(result);
        }
    }

    /**
     * Sends the chosen users' ids to the server as one pipe-separated string. On success it moves
     * role-0 clones of them into the department in the local cache and records their ids.
     */
    public class SubmitMembersTask extends AsyncTask<Void, Void, Void> {
        String label 				= "";	
        private ArrayList<GroupUser> users = null;
        private BaseContent response 		= null;
        private ProgressDialog progressDialog = null;
        private boolean includesSelf = false;

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(InviteContactActivity.this, "提交中...");
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // cancels it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) 
        {		
            // With no users the request is skipped, and response stays null.
            if(users!=null && users.size()!=0)
            {
                String groupUserIdArrayString = "";
                for(GroupUser user: users) {
                    // Ids are joined with "|" between them, so users "a", "b" and "c" give
                    // "a|b|c"; the separator check uses indexOf, which finds the first equal
                    // element in the list.
                    groupUserIdArrayString+=user.getUser_id();

                    if(users.indexOf(user) < users.size()-1)
                        groupUserIdArrayString+="|";

                    // Adding the signed-in user is flagged here, so that the connection can be
                    // reset after success.
                    if (user.getUser_id().equals(currentUser.getId()))
                        includesSelf = true;
                }

                response=ServerApi.addGroupMembersWithNewUser(currentUser.getId(),currentUser.getToken(),groupId,groupUserIdArrayString,false);
            }

            return null;
        }

        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);

            progressDialog.cancel();

            if( CommonUtils.checkResponseSuccess(response, InviteContactActivity.this, false ) )
            // 成功返回，更新成功的数据
            {
                // The current root group is read before the moves and passed back to setRootGroup
                // afterwards.
                GroupInfo groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo();

                //更新组的数据
                for(GroupUser user: users) {
                    //拷贝到新的内存
                    GroupUser groupUser = (GroupUser) user.clone();

                    //新成员设为普通用户
                    groupUser.setUser_role(0);

                    ChatDataManager.getInstance().moveUserToDepartment(groupUser, groupId);

                    invitedUserIds.add(user.getUser_id());
                }

                // When the signed-in user was among those added, the chat socket is dropped and
                // global notification is started again with false.
                if (includesSelf) {
                    ChatDataManager.getInstance().disconnectSocket();
                    ChatDataManager.getInstance().startGlobalNotify(false);
                }

                ChatDataManager.getInstance().setRootGroup(groupInfo);
                // Redraws the rows, so each add button is decided again through isGroupMember.
                adapter.notifyDataSetChanged();
            }  
            else
            {
                // response is null only when no users were sent; the code shows the member-limit
                // dialog for this specific error code and a toast for any other failure.
                if(response!=null && response.getErrorcode().equals("60042")) {
                    CommonUtils.showMemberLimitDialog(InviteContactActivity.this);
                }
                else
                    CommonUtils.showToast("添加成员失败", 10);
            }
        }

        SubmitMembersTask(ArrayList<GroupUser> users){
            this.users = users;
        }		
    }

    //自定义的名片适配器
    public class ContactAdapter extends BaseAdapter {

        public class ContactViewHolder {
            TextView nameView;
            TextView infoView;
            ImageView avatarView;
            ImageView selectIconView;
            TextView inviteButton;
        }

        @Override
        public int getCount() {
            return filteredGroupUsers.size() + filteredContacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Registered users take positions 0 up to their count minus one, and contacts follow.
            // With 2 users and 3 contacts, getCount is 5 and position 3 maps to contacts index 1.
            if (position < filteredGroupUsers.size()) {
                return filteredGroupUsers.get(position);
            } else {
                return filteredContacts.get(position - filteredGroupUsers.size());
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used, and every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView);
        }

        /**
         * Reuses recycled rows through the holder stored in the view tag. A recycled row keeps the
         * previous row's visibility, text and click listener, so each branch below sets them
         * again.
         */
        public View buildItemView(int position, View convertView){
            ContactViewHolder viewHolder;

            if (convertView == null) { // 首次使用view
                convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);

                viewHolder = new ContactViewHolder();

                viewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
                viewHolder.infoView = (TextView) convertView.findViewById(R.id.contact_info);
                viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.contact_avatar);
                viewHolder.selectIconView = (ImageView) convertView.findViewById(R.id.contact_select_icon);
                viewHolder.inviteButton = (TextView) convertView.findViewById(R.id.contact_invite_btn);
                convertView.setTag(viewHolder);
            } else { // 回收循环使用view
                viewHolder = (ContactViewHolder) convertView.getTag();
            }

            // Hidden by default, so a row that does not show the button never keeps one from a
            // recycled view.
            viewHolder.inviteButton.setVisibility(View.GONE);

            Object object = getItem(position);

            if (object instanceof GroupUser) {
                viewHolder.selectIconView.setVisibility(View.GONE);

                final GroupUser user = (GroupUser) object;

                // Shows the nickname with the phone-book name in brackets, as set by
                // matchRegisteredUser.
                viewHolder.nameView.setText(user.getNickname() + "(" + user.getName_hint() + ")");
                viewHolder.infoView.setText(user.getGroup_hint());

                ImageLoader.getInstance().displayImage(user.getAvatar(), viewHolder.avatarView, DefaultBitmaps.getTransparent(), resourceHolder);

                // Non-members get an add button and show their phone, or their email when the
                // phone is empty, in place of the group hint.
                if (!isGroupMember(user.getUser_id())) {
                    viewHolder.inviteButton.setVisibility(View.VISIBLE);
                    viewHolder.inviteButton.setText("添加");
                    viewHolder.inviteButton.setBackgroundResource(R.drawable.blue_btn_bg);

                    if (!user.getPhone().equals("")) {
                        viewHolder.infoView.setText(user.getPhone());
                    } else {
                        viewHolder.infoView.setText(user.getEmail());
                    }

                    viewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addMember(user);
                        }
                    });
                } else {
                    viewHolder.inviteButton.setVisibility(View.GONE);
                    viewHolder.infoView.setText("已是部门成员");
                }
            } else if (object instanceof Contact) {
                final Contact contact = (Contact) getItem(position);

                viewHolder.nameView.setText(contact.getName());

                if (contact.getPhones() != null && contact.getPhones().isEmpty() == false) { // 采用手机匹配
                    viewHolder.infoView.setText(contact.getPhones().get(0));
                } else if (contact.getEmails() != null && contact.getEmails().isEmpty() == false) { // 采用email匹配
                    viewHolder.infoView.setText(contact.getEmails().get(0));
                } else {
                    viewHolder.infoView.setText("");
                }

                viewHolder.avatarView.setImageBitmap(DefaultBitmaps.getTransparent());

                viewHolder.inviteButton.setVisibility(View.VISIBLE);

                //判断该用户是否被添加
                if (contact.isSelected()){
                    //已邀请
                    viewHolder.inviteButton.setText("已邀请");
                    // A no-op listener replaces any invite listener left over from a recycled row,
                    // so an invited contact cannot be invited again from this button.
                    viewHolder.inviteButton.setOnClickListener(new CommonUtils.NoOpClickListener());
                    viewHolder.inviteButton.setBackgroundResource(R.drawable.gray_dark_btn_nor);
                } else {
                    //邀请
                    viewHolder.inviteButton.setText("邀请");
                    viewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inviteContact(contact);
                        }
                    });

                    viewHolder.inviteButton.setBackgroundResource(R.drawable.groups_green_bt);
                }
            }

            // The select icon is hidden for every row type.
            viewHolder.selectIconView.setVisibility(View.GONE);

            return convertView;
        }
    }

	@Override
	public void onUserChanged(boolean removeUserListeners) 
	{

	}
	
}
