/*
 * Shows a group's or department's members as a list grouped under A to Z and an "other" heading,
 * with a side letter bar, a name filter, and per-row admin actions. The host calls bindData first,
 * which reads flags and data from an argument map; onCreateView then builds the views in initViews
 * and fills the list through filterMembers. filterMembers regroups the source users into
 * groupedUsers and sectionTitles, then hands the groups to MemberListAdapter, which flattens them
 * into header and member rows. Confirmed row actions run RemoveMemberTask against the server and
 * then patch the local model and the adapter.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.segment.util.CharUtil;
import com.smart.activity.OrganizationActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.PinyinUtil;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.AzSideBar;
import com.smart.custom.CircleAvatar;
import com.smart.custom.UITableView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMemberFragment extends BaseFragment {
    private TextView titleBarLeftText;
    private LinearLayout titleBarLeftBtn;
    private LinearLayout titleBarRightBtn;
    private RelativeLayout searchRoot;
    private RelativeLayout groupNameRoot;
    private EditText nameEdit;
    private LinearLayout nameClearBtn;
    private UITableView memberListView;
    private MemberListAdapter adapter;
    private LayoutInflater inflater;
    private View rootView;
    private GroupInfo groupInfo = null;
    private String groupId;
    private ArrayList<GroupUser> groupUsers = null;

    /**
     * Maps a section key to the users filed under it; filterMembers rebuilds it on every call. The
     * lists are the same objects the adapter's sections hold, so removing from one removes from
     * the other.
     */
    private HashMap<String, ArrayList<GroupUser>> groupedUsers = new HashMap<String, ArrayList<GroupUser>>();

    /**
     * Keys that became sections, in display order; its index i lines up with the adapter's i-th
     * section, which getSectionPosition relies on.
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();
    private static final int ROLE_MEMBER = 0;
    private static final int ROLE_ADMIN = 1;
    private static final int ROLE_OWNER = 2;
    private int memberCount = 0;
    /**
     * Latest text from the name box, stored by onTextChanged and read by afterTextChanged to
     * refilter.
     */
    private CharSequence searchText = "";
    /**
     * When false, bindMember hides the per-row action icons.
     */
    private boolean showOperate = true;
    private boolean showAdminBadge = true;
    private static final int ACTION_DELETE_MEMBER = 0;
    private static final int ACTION_REMOVE_ADMIN = 1;
    private static final int ACTION_PROMOTE_ADMIN = 2;
    private View titleView;
    /**
     * In select mode, tapping a member returns it to the caller instead of opening its profile.
     */
    private boolean selectMode = false;
    private HashMap<String, Object> arguments = new HashMap<String, Object>();
    private AzSideBar sideBar;
    private TextView sideBarHint;
    /**
     * Jumps the list to a letter chosen on the side bar. It acts only if the letter is a current
     * group key, so letters with no members, and an empty list, do nothing. It also shows the
     * letter in the hint view through the handler.
     */
    private void scrollToLetter(String letter){
        if(letter==null||groupedUsers.size()<=0)
            return;
        for(String key :groupedUsers.keySet()){
            if(letter.equals(key)){

                // The adapter position of the letter's header row, worked out from the sizes of
                // the sections before it.
                int position = adapter.getSectionPosition(letter);
                memberListView.setSelection(position);

                // what=1 asks the handler to show the hint and schedule it to hide again.
                Message message = handler.obtainMessage();
                message.what=1;
                message.obj=letter;
                handler.sendMessage(message);

                return;
            }
        }

    }

    /**
     * Reads the group id, group info, member list and the display flags out of the argument map,
     * leaving each field at its default when its key is absent. It must run before onCreateView,
     * because initViews, onCreateView and filterMembers read these fields. The map is cast to
     * HashMap<String, Object>, and each value is cast to the type its key implies.
     */
    @Override
    public void bindData(GroupsBaseActivity activity,

                               Object arguments, int index, TabFragmentAdapter tabAdapter) {
        super.bindFragment(activity, index, tabAdapter);
        if (arguments != null) {
            this.arguments = (HashMap<String, Object>) arguments;
            if (this.arguments
                    .containsKey(AppConstants.INTENT_GROUP_ID_KEY)) {
                groupId = (String) this.arguments

                        .get(AppConstants.INTENT_GROUP_ID_KEY);
            }
            if (this.arguments
                    .containsKey(AppConstants.INTENT_GROUP_INFO_KEY)) {
                groupInfo = (GroupInfo) this.arguments.get(AppConstants.INTENT_GROUP_INFO_KEY);
            }
            if (this.arguments.containsKey("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY")){
                showOperate = (Boolean)this.arguments.get("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY");
            }
            if(this.arguments.containsKey(AppConstants.INTENT_SHOW_ADMIN_BADGE_KEY)){
                showAdminBadge = (Boolean)this.arguments.get(AppConstants.INTENT_SHOW_ADMIN_BADGE_KEY);
            }
            if(this.arguments.containsKey("INTENT_GROUP_MEMBER_SELECT_MODE_KEY")){
                selectMode = (Boolean)this.arguments.get("INTENT_GROUP_MEMBER_SELECT_MODE_KEY");
            }
            if(this.arguments.containsKey(AppConstants.INTENT_GROUP_USERS_KEY)){
                groupUsers = (ArrayList<GroupUser>)this.arguments.get(AppConstants.INTENT_GROUP_USERS_KEY);
            }
            if(this.arguments.containsKey(AppConstants.INTENT_MY_GROUPS_MODE_KEY)){
                myGroupsMode = (Boolean)this.arguments.get(AppConstants.INTENT_MY_GROUPS_MODE_KEY);
            }
        }

    }

    /**
     * Ignores editMode. It reloads the member source from ChatDataManager and refilters with an
     * empty key: the CRM list in my-groups mode, or all group users when hosted by
     * OrganizationActivity. Otherwise nothing changes. When a groupInfo is set and the fragment is
     * not in organization mode, filterMembers replaces this list with groupInfo's members.
     */
    @Override

    public void setEditMode(boolean editMode) {
        if(myGroupsMode){
            groupUsers = ChatDataManager.getInstance().getCrmGroupUsers();
            filterMembers("");
        }else{
            if(hostActivity instanceof OrganizationActivity){
                groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
                filterMembers("");
            }
        }


    }
    /**
     * Controls the side-bar hint. Message 1 shows the letter and queues message 0 for one second
     * later. Message 0 hides it. Removing the queued 0 first means quick letter changes keep the
     * hint visible for a full second after the last one.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what==0){
                sideBarHint.setVisibility(View.INVISIBLE);
            }else if(msg.what==1){

                handler.removeMessages(0);//先移除待执行的隐藏消息

                String text =(String)msg.obj;
                sideBarHint.setText(text);
                sideBarHint.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };
    /**
     * Inflates the member screen, wires the views, and does the first fill. The search row is
     * hidden and the side bar shown.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.activity_group_member_manage, container,false);
        initViews(rootView);
        searchRoot.setVisibility(View.GONE);
        sideBar.setVisibility(View.VISIBLE);
        //部门group为null
        if(groupUsers != null && groupInfo == null && groupId == null && !selectMode){
            titleView.setVisibility(View.GONE);
            organizationMode = true;
        }
        // Needs the adapter created in initViews. An empty key matches every member, so the first
        // fill shows everyone.
        filterMembers("");
        if (groupId != null)
            hostActivity.setGroupId(groupId);
        return rootView;
    }
    private boolean organizationMode = false;
    private boolean myGroupsMode = false;

    /**
     * Rebuilds the sections, keeping members whose nickname contains key regardless of case. An
     * empty key keeps all of them. Outside organization mode, groupInfo's member list takes
     * priority. With no groupInfo under OrganizationActivity the source becomes null, and the
     * method returns after clearing, which leaves no sections.
     */
    public void filterMembers(String key){
        // Clears the adapter sections, the table cache, the map and the titles together, so the
        // parallel structures start empty before regrouping.
        adapter.clearSections();
        memberListView.clearCache();
        groupedUsers.clear();
        sectionTitles.clear();

        if(!organizationMode){
            if (groupInfo != null) {
                groupUsers = groupInfo.getGroup_users();
            }else{
                if(hostActivity instanceof OrganizationActivity){
                    groupUsers = null;
                }
            }

            if(groupUsers==null)
                return;
        }else{

            if(groupUsers==null){
                return;
            }
        }



        if(groupUsers!=null){
            for (GroupUser user : groupUsers) {
                String nickname = user.getNickname();
                if(!nickname.toLowerCase().contains(key.toLowerCase())){
                    //继续下一个
                    continue;
                }
                // The key is the uppercased result of PinyinUtil on the nickname's first
                // character. If it starts with a letter the user is filed under that whole key;
                // otherwise the user is filed under OTHER_LABEL.
                String firstKey = PinyinUtil.toPinyin(nickname.substring(0, 1))
                        .toUpperCase();
                if(CharUtil.isLetter(firstKey.charAt(0))){
                    ArrayList<GroupUser> group = groupedUsers.get(firstKey);
                    if (group == null) {
                        group = new ArrayList<GroupUser>();
                        groupedUsers.put(firstKey, group);
                    }
                    group.add(user);
                }else{
                    ArrayList<GroupUser> group = groupedUsers.get(OTHER_LABEL);
                    if (group == null) {
                        group = new ArrayList<GroupUser>();
                        groupedUsers.put(OTHER_LABEL, group);
                    }
                    group.add(user);
                }
            }

            // Sections are added in INDEX_LETTERS order, so they appear alphabetically with "其他"
            // last. A key that is not exactly one of these entries is kept in groupedUsers but
            // gets no section. For example, groups under "C", "A" and OTHER_LABEL become sections
            // A, C, 其他.
            for(int i = 0 ; i < INDEX_LETTERS.length ; i++){

                if(groupedUsers.containsKey(INDEX_LETTERS[i])){
                    adapter.addSection(INDEX_LETTERS[i], groupedUsers.get(INDEX_LETTERS[i]));
                    sectionTitles.add(INDEX_LETTERS[i]);
                }
            }

            adapter.notifyDataSetChanged();


            // After each refilter the list scrolls back to the top, so stale positions are not
            // kept.
            memberListView.setSelection(0);

        }


    }


    /**
     * Finds and wires every view the fragment uses. It also counts members from groupInfo when it
     * has a list, otherwise from groupUsers. The adapter is created here and also serves as the
     * list's item-click listener.
     */
    public void initViews(View childView) {
        groupNameRoot = (RelativeLayout)childView.findViewById(R.id.group_name_root);
        if (groupInfo != null && groupInfo.getGroup_users() != null) {
            memberCount = groupInfo.getGroup_users().size();
        }else{
            if(groupUsers!=null){
                memberCount = groupUsers.size();
            }
        }
        titleView = childView.findViewById(R.id.chat_title);
        searchRoot = (RelativeLayout) childView.findViewById(R.id.group_search_root);
        memberListView = (UITableView) childView.findViewById(R.id.member_list);
        memberListView.setVerticalScrollBarEnabled(false);
        memberListView.setSectionClass(MemberListAdapter.MemberSection.class);
        adapter = new MemberListAdapter();
        memberListView.setAdapter(adapter);
        memberListView.setOnItemClickListener(adapter);
        memberListView.setSectionClass(MemberListAdapter.MemberSection.class);
        titleBarLeftBtn = (LinearLayout) childView.findViewById(R.id.groups_titlebar_left_btn);
        // The left title button closes the whole host activity.
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hostActivity.finish();
            }
        });
        titleBarLeftText = (TextView) childView.findViewById(R.id.groups_titlebar_left_text);
        titleBarRightBtn = (LinearLayout) childView.findViewById(R.id.groups_titlebar_right_btn);
        nameEdit = (EditText) childView.findViewById(R.id.group_name_edit);
        // The name box filters as the user types. onTextChanged keeps the new text and
        // afterTextChanged refilters with it.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                filterMembers(searchText.toString());
            }
        });
        nameClearBtn = (LinearLayout) childView.findViewById(R.id.group_name_clear_btn);
        // Clearing a non-empty box fires the text watcher, which refilters with "" and brings back
        // every member.
        nameClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!nameEdit.getText().toString().equals("")) {
                    nameEdit.setText("");
                }
            }
        });
        // The name row is shown and the right title button hidden. The title says 选择成员 in select
        // mode and 部门成员 otherwise.
        groupNameRoot.setVisibility(View.VISIBLE);
        if(selectMode){
            titleBarLeftText.setText("选择成员");
        }else{
            titleBarLeftText.setText("部门成员");
        }
        titleBarRightBtn.setVisibility(View.GONE);

        sideBar = (AzSideBar)childView.findViewById(R.id.member_sidebar);
        // Each letter touched on the side bar goes to scrollToLetter.
        sideBar.setOnTouchingLetterChangedListener(new AzSideBar.LetterChangeListener() {
            @Override
            public void onLetterChanged(String letter) {
                scrollToLetter(letter);
            }
        });
        sideBarHint = (TextView)childView.findViewById(R.id.member_sidebar_select);
    }
    /**
     * Section key and header text for users whose name key does not start with a letter. It is
     * also the last entry of INDEX_LETTERS.
     */
    private static final String OTHER_LABEL="其他";

    /**
     * Asks the user to confirm an action on a member, with a question built from the action
     * constant and the nickname. An action outside the three constants leaves the title empty.
     * Confirming runs RemoveMemberTask on BaseRequest's executor; cancelling only closes the
     * dialog.
     */
    public void showMemberActionDialog(final int action , final GroupUser user){

        String title = "";
        if (action==ACTION_DELETE_MEMBER) {
            title = "确定删除成员"+user.getNickname()+"?";
        } else if (action==ACTION_REMOVE_ADMIN) {
            title = "确定移除"+user.getNickname()+"的管理员身份?";
        } else if (action==ACTION_PROMOTE_ADMIN) {
            title = "确定提升"+user.getNickname()+"为管理员?";
        }
        DialogUtils2.createTitledDialog(hostActivity, title)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new RemoveMemberTask(action,user).executeOnExecutor(BaseRequest.executor);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create().show();
    }

    /**
     * Fixed order of the possible sections. filterMembers walks it to decide which groups appear
     * and in what order.
     */
    private static String INDEX_LETTERS[] = { "A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z",OTHER_LABEL };
    /**
     * Flattens the sections into one list in which each non-empty section gives a header row
     * followed by one row per member. getCount, getItem and getItemViewType all walk the sections
     * the same way, so a position means the same row in each.
     */
    public class MemberListAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {
        private ArrayList<MemberSection> sections = new ArrayList<>();


        public MemberListAdapter() {
            super();
        }

        /**
         * Stores the caller's list itself, so later removals from this section change that list as
         * well.
         */
        public void addSection(String title, ArrayList<GroupUser> users) {
            sections.add(new MemberSection(title, users));
        }

        public void clearSections() {
            sections.clear();
        }

        /**
         * Drops the member with the same user id as user from the first section that has one, and
         * drops the section if it is now empty. It returns right after the removal, so neither
         * loop goes on over a list it just changed. The caller must call notifyDataSetChanged
         * afterwards.
         */
        public void removeMember(GroupUser user) {
            for (MemberSection section : sections) {
                for (GroupUser u : section.getMembers()) {
                    if (user.getUser_id().equals(u.getUser_id())) {
                        section.getMembers().remove(u);
                        //如果这个分组没有人了，就删除该分组
                        if (section.getMembers().size() == 0) {
                            sections.remove(section);
                        }
                        memberListView.clearCache();
                        return;
                    }
                }
            }
        }

        //每个非空分组占一行标题加上其成员行
        public int getCount() {
            int result = 0;
            if (sections == null || sections.isEmpty())
                return 0;
            for (MemberSection section : sections) {
                result += (section.getMembers() != null && !section.getMembers().isEmpty()) ? section
                        .getMembers().size() + 1 : 0;
            }
            return result;
        }

        /**
         * Subtracts each section's row count from position until it falls inside a section. Zero
         * there is the header, and k is member k-1. For example, with A holding 2 members and B
         * holding 3, position 4 passes A (3 rows), leaving 1, which is B's first member. Returns
         * null past the end.
         */
        public Object getItem(int position) {
            if (sections == null || sections.size() == 0)
                return null;
            for (MemberSection section : sections) {
                if (position == 0)
                    return section;
                int size = (section.getMembers() != null && !section
                        .getMembers().isEmpty()) ? section.getMembers()
                        .size() + 1 : 0;
                if (position < size) {
                    return section.getMembers().get(position - 1);
                }
                position -= size;
            }
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Chooses the section or member layout from the row type. An invalid position gives a null
         * view.
         */
        public View getView(int position, View v, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == ITEM_TYPE_SECTION)
                v = getSectionView(position, v);

            else if (type == ITEM_TYPE_MEMBER)
                v = getMemberView(position, v);
            else
                v = null;
            return v;
        }

        private static final int ITEM_TYPE_SECTION = 0;
        private static final int ITEM_TYPE_MEMBER = 1;
        private static final int ITEM_TYPE_INVALID = 2;

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Walks the sections the same way getItem does, so a header position gets
         * ITEM_TYPE_SECTION and a member position gets ITEM_TYPE_MEMBER. It returns
         * ITEM_TYPE_INVALID with no sections or past the end.
         */
        @Override
        public int getItemViewType(int position) {
            if (sections == null || sections.size() == 0)
                return ITEM_TYPE_INVALID;
            for (MemberSection section : sections) {
                if (position == 0)
                    return ITEM_TYPE_SECTION;
                int size = (section.getMembers() != null && !section
                        .getMembers().isEmpty()) ? section.getMembers()
                        .size() + 1 : 0;
                if (position < size) {
                    return ITEM_TYPE_MEMBER;
                }
                position -= size;
            }
            return ITEM_TYPE_INVALID;
        }

        //返回该字母分组标题所在的列表位置，找不到时为0
        public int getSectionPosition(String title){
            // First finds the title's index in sectionTitles, then adds up size+1 for each earlier
            // section. For example, with A holding 2 members, B's header is at 3.
            int sectionPosition = 0;
            for(int i = 0 ; i < sectionTitles.size() ; i++){
                if(sectionTitles.get(i)!=null&&sectionTitles.get(i).equals(title)){
                    sectionPosition = i;
                    break;
                }
            }
            if(sections!=null&&sectionPosition<sections.size()){
                int result = 0;
                for(int i =0 ; i < sectionPosition ; i++){
                    result += sections.get(i).getMembers() != null ? sections.get(i).getMembers().size()+1 : 0;
                }
                return result;
            }else{
                return 0;
            }
        }
        /**
         * Reuses a recycled header view only if it carries a tag. New ones are inflated and tagged
         * so they count as reusable next time.
         */
        public View getSectionView(int position, View v) {

            if (v == null || v.getTag() == null)
            {
                v = inflater.inflate(R.layout.listarray_member_section, null);
                v.setTag("title");
            }
            MemberSection title=(MemberSection) getItem(position);
            TextView titleView = (TextView) v.findViewById(R.id.section_text);
            titleView.setText(title.getTitle());
            return v;
        }

        public View getMemberView(int position,
                                  View v) {

            // Recycled member rows keep their child views in a MemberViewHolder stored as the view
            // tag, which avoids repeated findViewById calls.
            final MemberViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.group_member_listarry, null);
                holder = new MemberViewHolder();
                holder.nameText = (TextView) v
                        .findViewById(R.id.contact_name);
                holder.avatar = (com.smart.custom.CircleAvatar) v
                        .findViewById(R.id.contact_avatar);
                holder.adminIcon = (ImageView) v
                        .findViewById(R.id.contact_icon_is_admin);
                holder.removeIcon = (ImageView) v
                        .findViewById(R.id.contact_icon_remove);
                holder.setAdminIcon = (ImageView) v
                        .findViewById(R.id.contact_icon_set_admin);
                holder.selectIcon = (ImageView) v.findViewById(R.id.contact_select_icon);
                holder.selectHint = (TextView) v.findViewById(R.id.contact_select_hint);
                holder.inviteBtn = (Button) v.findViewById(R.id.contact_invite_btn);
                holder.iconRoot = (LinearLayout)v.findViewById(R.id.contact_icon_root);
                v.setTag(holder);
            } else {
                holder = (MemberViewHolder) v.getTag();
            }
            final GroupUser user = (GroupUser) getItem(position);
            // These views are hidden on every bind so a recycled row does not carry select or
            // invite state into this member.
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectHint.setVisibility(View.GONE);
            holder.inviteBtn.setVisibility(View.GONE);

            // Any role above zero (admin or owner) shows the badge when badges are enabled.
            // INVISIBLE keeps the badge's space so names stay aligned.
            if (user.getUser_role()>0 && showAdminBadge)
                holder.adminIcon.setVisibility(View.VISIBLE);
            else
                holder.adminIcon.setVisibility(View.INVISIBLE);
            bindMember(holder,user);
            // Loads the avatar asynchronously, with the default avatar as placeholder, through the
            // host's resource holder.
            ImageLoader.getInstance().displayImage(user.getAvatar(),
                    holder.avatar, DefaultBitmaps.getAvatarNull(), hostActivity.resourceHolder);
            return v;
        }

        /**
         * Cached child views of one member row.
         */
        public class MemberViewHolder {
            TextView nameText;
            TextView hintText;
            CircleAvatar avatar;
            ImageView adminIcon;
            ImageView removeIcon, setAdminIcon;
            ImageView selectIcon;
            TextView selectHint;
            Button inviteBtn;
            LinearLayout iconRoot;
        }

        /**
         * One header with the member list shown under it. The list is the object passed in, not a
         * copy.
         */
        public class MemberSection {

            String title = "";
            ArrayList<GroupUser> members = null;


            MemberSection(String title, ArrayList<GroupUser> members) {
                this.title = title;
                this.members = members;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public ArrayList<GroupUser> getMembers() {
                return members;
            }

            public void setMembers(ArrayList<GroupUser> members) {
                this.members = members;
            }

        }

        /**
         * Sets the name and action icons for one row. With actions enabled, members with role 0
         * get the promote icon, while admins and owners get the remove-admin icon. The owner's
         * name also gets the (负责人) suffix. The click listeners are always attached, and they read
         * the role at click time, so they follow role changes made by RemoveMemberTask.
         */
        private void bindMember(final MemberViewHolder holder, final GroupUser user) {
            holder.nameText.setText(user.getNickname());

            if (organizationMode ||  !showOperate) {
                holder.iconRoot.setVisibility(View.GONE);
            }else{
                holder.removeIcon.setVisibility(View.GONE);
                holder.setAdminIcon.setVisibility(View.VISIBLE);
                if(user.getUser_role()==0){
                    holder.setAdminIcon.setImageResource(R.drawable.icon_set_admin);
                }else if(user.getUser_role()==ROLE_OWNER){
                    holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
                    holder.nameText.setText(user.getNickname()+"(负责人)");
                }else if(user.getUser_role()==ROLE_ADMIN){
                    holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
                }
            }

            holder.removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 0 is ACTION_DELETE_MEMBER.
                    showMemberActionDialog(0, user);
                }
            });
            holder.setAdminIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Role 0 asks to promote (ACTION_PROMOTE_ADMIN, 2); any other role asks to
                    // remove admin (ACTION_REMOVE_ADMIN, 1).
                    if(user.getUser_role()==0){
                        showMemberActionDialog(2, user);
                    }else{
                        showMemberActionDialog(1, user);
                    }
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Object obj = getItem(i);
            if (obj instanceof GroupUser) {
                GroupUser user = (GroupUser) obj;
                if(selectMode){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) user);

                    hostActivity.setResult(Activity.RESULT_OK, intent);
                    IKanApplication.finishActivityDelayed(hostActivity);
                }else{
                    ActivityNavigator.startUserInfo(hostActivity, user);
                }
            }
        }
    }


    /**
     * Runs one confirmed member action against the server for the current groupId, signed with the
     * current user's id and token. A progress dialog that cannot be dismissed covers the screen
     * while the call runs. On success the local model is changed to match, so the list updates
     * without a reload.
     */
    public class RemoveMemberTask extends
            AsyncTask<Void, Void, Void> {
        private BaseContent response = null;
        private GroupUser member = null;
        private int action = 0;
        private ProgressDialog progressDialog = null;

        RemoveMemberTask(int action, GroupUser user) {
            super();
            this.action = action;
            this.member = user;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (action == ACTION_DELETE_MEMBER) {
                response = ServerApi.deleteGroupMember(hostActivity.currentUser
                        .getId(),hostActivity. currentUser
                        .getToken(), groupId,
                        member.getUser_id());
            } else if (action == ACTION_REMOVE_ADMIN) {
                response = ServerApi.removeGroupAdmin(hostActivity.currentUser
                        .getId(),hostActivity. currentUser
                        .getToken(), groupId,
                        member.getUser_id());
            } else if (action == ACTION_PROMOTE_ADMIN) {
                response = ServerApi.setGroupAdmin(hostActivity.currentUser
                        .getId(),hostActivity. currentUser
                        .getToken(), groupId,
                        member.getUser_id());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createTitledDialog(
                    hostActivity, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed whether or not the call worked. On failure
            // checkResponseSuccess handles the response and nothing local changes.
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(response, hostActivity,
                    false)) {
                if (action == ACTION_DELETE_MEMBER) {
                    // A deletion is applied to the group's member list, to ChatDataManager's
                    // department data, and to the adapter's section list, in that order.
                    groupInfo.getGroup_users().remove(member);
                    ChatDataManager.getInstance().moveUserOutOfDepartment(member.getUser_id(),groupInfo.getGroup_id());
                    adapter.removeMember(member);
                } else if (action == ACTION_REMOVE_ADMIN) {
                    // Role 0 makes bindMember show the promote icon and getMemberView hide the
                    // admin badge.
                    member.setUser_role(0);
                } else if (action == ACTION_PROMOTE_ADMIN) {
                    // Promotion stores ROLE_ADMIN. The row then shows the remove-admin icon.
                    member.setUser_role(ROLE_ADMIN);
                }
                // Redraws the rows with the new roles or membership, then resets ChatDataManager's
                // root group to its current group info.
                adapter.notifyDataSetChanged();
                ChatDataManager.getInstance().setRootGroup(ChatDataManager.getInstance().getCurrentGroupInfo());
            }
        }
    }

}
