/*
 * Lets the user pick task owners from the members of one chat group, shown as a list split into
 * letter sections that the search box filters. onCreate reads the task context from the intent,
 * restoreConnection builds the views and adapter, and setLabel fills the list; that order matters
 * because setLabel uses the adapter. Picked users are kept both in selectedUsers and as tokens in
 * the EditTokenView, and both are matched by user id. The done button takes one of several paths:
 * return the owners to the caller, add owners to an existing task with SubmitOwnersTask, or create
 * a task through CreateAndModifyTask.
 */
package com.smart.activity;

import com.smart.request.BaseRequest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.UmengEvents;
import com.segment.util.CharUtil;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.CreateAndModifyTask.FileContent;
import com.smart.base.CreateAndModifyTask.TaskCallback;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.PinyinUtil;
import com.smart.base.QQShareHelper;
import com.smart.base.WeChatShare;
import com.smart.content.AddMemberContent;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.custom.EditTokenView;
import com.smart.custom.EditTokenView.Token;
import com.smart.custom.EditTokenView.TokenListener;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.custom.UITableView;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * 新建工作联系人选择页面
 *
 */

public class JobAddMemberActivity extends GroupsBaseActivity
{

    /**
     * Row types returned by getItemViewType and dispatched in getView: 0 is a titled section
     * header, 1 a spacer header for a section with an empty title, 2 a user row, 3 a group row, 4
     * a third-party row, and 5 a position that maps to no section.
     */
    private static final int VIEW_TYPE_CONTACT = 0;
    private static final int VIEW_TYPE_BLANK = 1;
    private static final int VIEW_TYPE_GROUP = 2;
    private static final int VIEW_TYPE_GROUP_INFO = 3;
    private static final int VIEW_TYPE_THIRD_PARTY = 4;
    private static final int VIEW_TYPE_UNKNOWN = 5;

    /**
     * 其他
     */
    private static final String OTHER_SECTION_TITLE = "其他";
    /**
     * 联系人分组索引
     */
    private static String[] SECTION_INDEX_TITLES = new String[]
    {
            "A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X",
            "Y", "Z", OTHER_SECTION_TITLE
    };

    /**
     * 返回按钮
     */
    private LinearLayout backButton;
    /**
     * 提交修改按钮
     */
    private LinearLayout doneButton;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 成员列表
     */
    private UITableView memberListView;
    /**
     * 成员控件
     */
    private EditTokenView tokenEditView;


    /**
     * 成员列表适配器
     */
    private MemberListAdapter memberAdapter;

    /**
     * 分组详情
     */
    private GroupInfo groupInfo = null;
    /**
     * 分组内用户
     */
    private ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
    /**
     * 分组下的群组列表
     */
    private ArrayList<GroupInfo> groups = null;

    /**
     * Maps a section key to the users under it. rebuildSections clears and refills it on every
     * call, and then reads it back in SECTION_INDEX_TITLES order, so that array decides the
     * display order. A key not in that array is never shown.
     */
    private HashMap<String, ArrayList<GroupUser>> userSections = new HashMap<String, ArrayList<GroupUser>>();
    /**
     * Owners the task already has, taken from the intent and replaced by an empty list when
     * absent. Their rows are disabled, and every done path appends to this list before sending it
     * back.
     */
    private ArrayList<GroupUser> jobOwners = null;
    /**
     * 记录已经添加的token
     */
    private ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();

    /**
     * 任务ID
     */
    private String jobId = "";
    /**
     * 工作内容
     */
    private String jobContent = "";
    /**
     * 分组ID
     */
    private String groupId;
    /**
     * 当前分组的消息ID
     */
    private String msgId = "";
    /**
     * fileUrl
     */
    private String fileUrl = "";
    /**
     * 文件长度
     */
    private String fileLength = "";

    /**
     * When this equals "1", the done button asks for a notify choice before submitting owners to
     * an existing task; otherwise it submits with option "0".
     */
    private String cycleEnable = "";

    /**
     * 请求中的文件内容对象
     */
    private FileContent fileContent;

    /**
     * 是否来自P2P聊天
     */
    private boolean isP2P = false;

    /**
     * Passed unchanged into both CreateAndModifyTask constructors.
     */
    private String fileId = "";

    /**
     * Sent back in the result intent under INTENT_JOB_ID_KEY and used for the share call.
     * AssignWeixinTask replaces it with the task id the server returns.
     */
    private String shareId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
        shareId = getIntent().getStringExtra("INTENT_JOB_SHARE_ID_KEY");
        // shareId is the only string extra here that gets a non-null fallback; the others keep
        // whatever the intent holds, including null.
        if (shareId == null)
            shareId = "";
        jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
        msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
        fileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
        fileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
        fileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");
        cycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");

        // A FileContent is built only for a non-empty URL; otherwise it stays null and is passed
        // to the task constructors as null.
        if(fileUrl!=null && !fileUrl.equals("")){
            fileContent = new FileContent(fileUrl,fileLength);
        }

        isP2P = getIntent().getBooleanExtra("INTENT_CHAT_IS_P2P_KEY", false);
        jobOwners = getIntent().getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
        if (jobOwners == null)
            jobOwners = new ArrayList<GroupUser>();

        // The group roster is loaded only for a group chat with a non-empty id. For P2P or a
        // missing id, groupInfo stays null, setLabel leaves groupUsers empty, and the list shows
        // no user rows.
        if (groupId != null && !"".equals(groupId))
        {
            if (!isP2P)
            {
                groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);
                super.setGroupId(groupId);
            }
        }
        // The layout must be set before restoreConnection looks up its views, and
        // restoreConnection must run before setLabel because setLabel calls
        // memberAdapter.clearSections.
        setContentView(R.layout.activity_job_add_member);
        restoreConnection();
        setLabel("");
    }

    public void setLabel(String label)
    {
        // Starts from a fresh copy of the roster on each call, so all copies begin unselected and
        // the disabled flags are set anew. Owners are marked disabled, which makes their rows show
        // the hint and ignore clicks in onItemClick. For example, if jobOwners holds user 7, the
        // copy of user 7 becomes disabled before sectioning.
        memberAdapter.clearSections();
        if (groupInfo != null)
        {
            //参与者为本分组的所有人员
            groupUsers = copyGroupUsers(groupInfo);
        }

        for (GroupUser user : groupUsers)
            if (isOwner(user))
                user.setDisable(true);

        rebuildSections(label);
    }

    private boolean isUserSelected(GroupUser template)
    {
        // Compares by user id, not by object. Users that come back in onActivityResult and the
        // fresh copies made by copyGroupUsers are different objects, but a row still counts as
        // selected when the ids match.
        boolean exist = false;
        for (GroupUser u : selectedUsers)
        {
            if (u.getUser_id().equals(template.getUser_id()))
            {
                exist = true;
                break;
            }
        }
        return exist;
    }

    private void removeSelectedUser(GroupUser template)
    {
        // Removes only the first entry with a matching id. The break right after remove is needed:
        // continuing a for-each over an ArrayList after changing it would throw
        // ConcurrentModificationException.
        for (GroupUser u : selectedUsers)
        {
            if (u.getUser_id().equals(template.getUser_id()))
            {
                selectedUsers.remove(u);
                break;
            }
        }
    }

    /**
     * 重新加载分组信息 刷新界面
     *
     * @param label 查询条件
     */
    private void rebuildSections(String label)
    {
        // Clears only the letter map, not the adapter's sections. Every caller must call
        // memberAdapter.clearSections first, or the new sections would be appended after the old
        // ones.
        userSections.clear();
        String temp;
        // The group section is added only when there is no search text and at least one group, so
        // it always comes first and never sits under a filter.
        if (label.equals("") && groups != null && !groups.isEmpty())
        {
            //联系人列表头部：群组
            memberAdapter.addGroupSection("群组", groups);
        }

        //按名字首字母将用户分组
        for (GroupUser user : groupUsers)
        {
            // The display name is the group nickname when set, otherwise the nickname. It is used
            // both for matching the search and for choosing the section.
            if (!user.getGroup_nickname().equals(""))
            {
                temp = user.getGroup_nickname();
            }
            else
            {
                temp = user.getNickname();
            }
            // Case-insensitive substring match, so the search "li" keeps "Alice". An empty label
            // keeps every user.
            if (!label.equals("") && !temp.toLowerCase().contains(label.toLowerCase()))
            {
                continue;
            }
            // The first character goes through PinyinUtil and is upper-cased, and the whole
            // resulting string becomes the map key. Only keys equal to one of the A–Z titles are
            // displayed later.
            String upperStr = PinyinUtil.toPinyin(temp.substring(0, 1)).toUpperCase();
            // A result that does not start with a letter, such as a name starting with "3", goes
            // to the 其他 section.
            if (!CharUtil.isLetter(upperStr.charAt(0)))
            {
                ArrayList<GroupUser> threes = userSections.get(OTHER_SECTION_TITLE);
                if (threes == null)
                {
                    threes = new ArrayList<GroupUser>();
                    userSections.put(OTHER_SECTION_TITLE, threes);
                }
                threes.add(user);
            }
            else
            {
                // Lists are created only when a user is about to be added, so no section in the
                // map is ever empty. getItem and getItemViewType depend on this.
                ArrayList<GroupUser> listForIndex = userSections.get(upperStr);
                if (listForIndex == null)
                {
                    listForIndex = new ArrayList<GroupUser>();
                    userSections.put(upperStr, listForIndex);
                }
                listForIndex.add(user);
            }
        }
        //将A-Z+其他的section添加到listView
        for (int i = 0; i < SECTION_INDEX_TITLES.length; i++)
        {
            if (userSections.containsKey(SECTION_INDEX_TITLES[i]))
            {
                //联系人列表：按A-Z+其他分组
                memberAdapter.addUserSection(SECTION_INDEX_TITLES[i], userSections.get(SECTION_INDEX_TITLES[i]));
            }
        }
        // Clears the table's cache before notifying, so rows built for the old section layout are
        // not reused. It then scrolls back to the top, because the row positions have changed.
        memberListView.clearCache();
        memberAdapter.notifyDataSetChanged();
        memberListView.setSelection(0);
    }

    /**
     * 返回分组用户数据
     *
     * @param groupInfo 分组详情
     * @return
     */
    private ArrayList<GroupUser> copyGroupUsers(GroupInfo groupInfo)
    {
        // Copies only id, nickname, avatar and group nickname, sets group_hint to the group name,
        // and sets selected to false. Because these are new objects, the disabled flags set by
        // setLabel never touch the roster held by ChatDataManager. A null group or null member
        // list gives an empty list.
        ArrayList<GroupUser> members = new ArrayList<GroupUser>();
        if (groupInfo == null || groupInfo.getGroup_users() == null)
        {
            return members;
        }


        for (GroupUser user : groupInfo.getGroup_users())
        {
            GroupUser newUser = new GroupUser();
            newUser.setUser_id(user.getUser_id());
            newUser.setNickname(user.getNickname());
            newUser.setAvatar(user.getAvatar());
            newUser.setGroup_hint(groupInfo.getGroup_name());
            newUser.setSelected(false);
            newUser.setGroup_nickname(user.getGroup_nickname());
            members.add(newUser);
        }
        return members;
    }

    /**
     * 初始化联系人选择界面
     */
    public void restoreConnection()
    {
        // The adapter also handles row clicks, so list clicks go to MemberListAdapter.onItemClick.
        memberListView = (UITableView) findViewById(R.id.member_list);
        memberAdapter = new MemberListAdapter();
        memberListView.setAdapter(memberAdapter);
        memberListView.setSectionClass(MemberListAdapter.Section.class);
        memberListView.setOnItemClickListener(memberAdapter);

        backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                JobAddMemberActivity.this.finish();
            }
        });

        titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleView.setText("指派责任人");

        doneButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tokens are the source of truth for the final selection; selectedUsers is used
                // only for row icons and toggling.
                ArrayList<Token> tokens = tokenEditView.getTokenData();
                if (tokens.size() == 0)
                {
                    CommonUtils.showToast("请指派责任人", 10);
                    return;
                }
                // Without a message id, owners are added to a task, either one not yet created or
                // an existing one. With a message id, a new task is created from that message
                // instead.
                if (msgId == null || msgId.equals(""))
                {
                    // Each token's tag is the GroupUser stored by addSelectedToken, so the cast
                    // recovers the picked user.
                    final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
                    for (Token token : tokens)
                        users.add((GroupUser) token.getTag());
                    // With no task id yet, nothing is sent to the server. The picked user objects
                    // themselves get status "4-not_accept", are appended to jobOwners, and go back
                    // with result code 3 together with shareId.
                    if (jobId.equals(""))
                    {
                        //任务尚未创建，直接将选择的责任人返回
                        for (GroupUser u : users)
                        {
                            u.setStatu("4-not_accept");
                            jobOwners.add(u);
                        }
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", jobOwners);
                        intent.putExtra("INTENT_JOB_ID_KEY", shareId);
                        setResult(3, intent);
                        finish();

                    }
                    else
                    {   if(cycleEnable.equals("1")){
                            // The dialog's clicked index becomes the notify option string, for
                            // example "1" for the second choice.
                            TaskEditChoiceDialog.create2(JobAddMemberActivity.this, false, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new SubmitOwnersTask(users, "" + which).executeOnExecutor(BaseRequest.executor, new Void[0]);
                                }
                            }).show3();
                        }else{
                            new SubmitOwnersTask(users, "0").executeOnExecutor(BaseRequest.executor, new Void[0]);
                        }
                    }
                }
                else
                {
                    // The new task's owner id list is the picked users followed by all existing
                    // owners. For example, tokens for users 3 and 5 with owner 9 give [3, 5, 9].
                    ArrayList<String> list = new ArrayList<String>();
                    for (Token token : tokens)
                        list.add(((GroupUser) token.getTag()).getUser_id());
                    for (GroupUser owner : jobOwners)
                        list.add(owner.getUser_id());

                    // The literal "TASK_FROM_DISCUSS" selects the discuss constructor; any other
                    // message id goes to createJob.
                    if (msgId.equals("TASK_FROM_DISCUSS"))
                        createDiscussJob(list);
                    else
                        createJob(list);
                }
            }
        });
        TextView titleRight = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRight.setText("完成");

        tokenEditView = (EditTokenView) findViewById(R.id.job_add_member_edit);
        tokenEditView.setHint("搜索成员名字");
        // Clicking a token and removing a token both go to the same confirm dialog, and the
        // selection changes only after the user confirms. Typing rebuilds the list with the text
        // as the filter.
        tokenEditView.setTokenListener(new TokenListener()
        {
            @Override
            public void onTokenClick(Object token)
            {
                GroupUser groupUser = (GroupUser) token;
                showRemoveConfirm(groupUser);
            }

            @Override
            public void onTextChanged2(String text)
            {
                onSearchTextChanged(text);
            }

            @Override
            public void onTokenRemoved(Object token)
            {
                if (token instanceof GroupUser)
                {
                    GroupUser user = (GroupUser) token;
                    showRemoveConfirm(user);
                }
            }

            @Override
            public void onEmptyClick()
            {
            }
        });

    }

    private boolean isOwner(GroupUser template)
    {
        // Matches by user id against jobOwners, so copies of an owner made by copyGroupUsers are
        // still recognised.
        for (GroupUser user : jobOwners)
        {
            if (template.getUser_id().equals(user.getUser_id()))
                return true;
        }
        return false;
    }

    public void onSearchTextChanged(String label)
    {
        // Clears the adapter and the table cache before rebuildSections, because rebuildSections
        // only appends sections. It does not copy the roster again, so the disabled and selected
        // state of the existing user objects is kept.
        memberAdapter.clearSections();
        memberListView.clearCache();
        rebuildSections(label);
    }

    public void showRemoveConfirm(final GroupUser user)
    {
        // On confirm, the token, the selectedUsers entry and the user's selected flag are all
        // cleared by user id, and the rows are redrawn. Cancel leaves everything unchanged.
        DialogUtils2.createTitledDialog(this, "确定移除\"" + user.getNickname() + "\"?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        tokenEditView.removeTokenById(user.getUser_id());
                        removeSelectedUser(user);
                        user.setSelected(false);
                        memberAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create()
                .show();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the soft keyboard the token field may have opened when the screen goes to the
        // background.
        CommonUtils.hideKeyboard(this, tokenEditView);
    }

    /**
     * 添加选中的联系人
     *
     * @param user
     */
    public void addSelectedToken(GroupUser user)
    {
        // A token is added only when hasToken returns false for the key checked. Its id is the
        // user id, which removeTokenById uses later, and its tag is the GroupUser object, which
        // the done handler reads back.
        if (!tokenEditView.hasToken(user.getGroup_id()))
        {
            Token token = new Token();
            token.setName(user.getNickname());
            token.setTag(user);
            token.setId(user.getUser_id());
            tokenEditView.addToken(token);
        }
    }

    /**
     * 返回所有用户的id拼接
     *
     * @param users
     * @return
     */
    private String joinUserIds(ArrayList<GroupUser> users)
    {
        // Builds a pipe-separated id string; for example, users 12 and 34 give "12|34". The
        // trailing pipe is dropped with deleteCharAt. The early return for null or empty input
        // matters, because deleteCharAt(-1) on an empty builder would throw.
        StringBuilder ids = new StringBuilder();
        if (users == null || users.size() == 0)
            return ids.toString();

        for (GroupUser user : users)
        {
            ids.append(user.getUser_id());
            ids.append("|");
        }
        ids.deleteCharAt(ids.length() - 1);
        return ids.toString();
    }

    /**
     * 创建一个新的任务
     *
     * @param owners
     */
    public void createJob(ArrayList<String> owners)
    {
        // The dialog cannot be cancelled, so the user cannot leave while the request runs. The
        // callback's start shows it and onFinish cancels it.
        final ProgressDialog progressDialog = DialogUtils.createTitledDialog(this, "");
        progressDialog.setTitle("提交中...");
        progressDialog.setCancelable(false);
        // The key name sent with groupId depends on whether the task comes from a P2P chat or a
        // group chat.
        String user_key = isP2P ? "another_user_id" : "from_group_id";
        // 日期格式化工具类
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        GregorianCalendar calendar = new GregorianCalendar();
        // The time sent is one hour after now, in "yyyy-MM-dd HH:mm" format; for example, 14:20
        // becomes 15:20 on the same day, and 23:30 rolls over to 00:30 of the next day.
        calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
        String time = format.format(calendar.getTime());
        ArrayList<String> followers = new ArrayList<String>();
        // The current user is the only follower of the new task.
        followers.add(currentUser.getId());

        new CreateAndModifyTask(shareId, user_key, groupId, msgId, jobContent,
                time, fileContent, fileId, owners, followers, null, new TaskCallback()
        {

            @Override
            public void onJobResult(JobItemContent item)
            {
                // On success, the screen is closed through IKanApplication's delayed finish and an
                // undo toast is shown for the new task id. The failure and upload callbacks do
                // nothing.
                IKanApplication.finishActivityDelayed(JobAddMemberActivity.this);
                CommonUtils.showUndoToast(item.getId());
            }

            @Override
            public void start()
            {
                if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            public void onFinish()
            {
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onFileUploadFailed(FileContent file)
            {
            }

            @Override
            public void onSubmitFailed(ArrayList<FileContent> files)
            {
            }

            @Override
            public void onFileUploaded(String file_id, String url)
            {
            }
        }).start();
    }

    /**
     * 创建一个讨论中的任务
     *
     * @param owners
     */
    public void createDiscussJob(ArrayList<String> owners)
    {
        // Same flow as createJob, but with the discuss constructor, which takes no due time or
        // message id and gets groupId first with an empty string second.
        final ProgressDialog progressDialog = DialogUtils.createTitledDialog(this, "");
        progressDialog.setTitle("提交中...");
        progressDialog.setCancelable(false);
        String user_key = isP2P ? "another_user_id" : "from_group_id";
        ArrayList<String> followers = new ArrayList<String>();
        followers.add(currentUser.getId());
        new CreateAndModifyTask(groupId, "", user_key, jobContent, fileContent,
                fileId, owners, followers, new TaskCallback()
        {
            @Override
            public void onJobResult(JobItemContent item)
            {
                // On success, the screen closes through the delayed finish and an undo toast is
                // shown with the task id.
                IKanApplication.finishActivityDelayed(JobAddMemberActivity.this);
                CommonUtils.showUndoToast(item.getId());
            }

            @Override
            public void start()
            {
                if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            public void onFinish()
            {
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onFileUploadFailed(FileContent file)
            {
            }

            @Override
            public void onSubmitFailed(ArrayList<FileContent> files)
            {
            }

            @Override
            public void onFileUploaded(String file_id, String url)
            {
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 19 with RESULT_OK and a user list, that list replaces the whole
        // selection: selectedUsers is reset to it and every token is rebuilt from it.
        if (requestCode == 19)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
                if (users == null)
                    return;

                //记录选择的成员
                selectedUsers.clear();
                selectedUsers.addAll(users);
                tokenEditView.clearTokens();
                ArrayList<GroupUser> resultUsers = new ArrayList<GroupUser>();
                for (GroupUser user : users)
                    addSelectedToken(user);
                // Redraws so that each row's select icon follows the new selectedUsers, matched by
                // id.
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds the picked users as owners of the existing task jobId, then returns the updated owner
     * list with result code 3.
     */
    public class SubmitOwnersTask extends AsyncTask<Void, Void, Void>
    {

        private ProgressDialog progressDialog = null;
        private BaseContent response = null;
        // 待提交的责任人
        private ArrayList<GroupUser> members = null;
        /**
         * The notify option is "0" when there is no cycle choice, otherwise the index picked in
         * TaskEditChoiceDialog as a string.
         */
        private String notifyOption;

        public SubmitOwnersTask(ArrayList<GroupUser> members, String notifyOption)
        {
            this.members = members;
            this.notifyOption = notifyOption;
        }

        @Override
        protected Void doInBackground(Void... vs)
        {
            // The ids are joined as "a|b|c". If currentUser is null, no request is made and
            // response stays null.
            String ids = joinUserIds(members);
            if (currentUser != null)
                response = ServerApi.addTaskOwners(currentUser.getId(),
                        currentUser.getToken(), jobId, ids, notifyOption);
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Shown before the background call and not cancellable, so the user cannot leave
            // mid-request.
            progressDialog = DialogUtils.createTitledDialog(JobAddMemberActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void o)
        {
            progressDialog.cancel();
            // On success, each member is copied into a new GroupUser with status "4-not_accept".
            // The token tag objects are left unchanged, unlike the no-task path in the done
            // handler. jobsNeedReload is also set globally.
            if (CommonUtils.checkResponseSuccess(response, JobAddMemberActivity.this, false))
            {
                for (GroupUser u : members)
                {
                    GroupUser user = new GroupUser();
                    user.setUser_id(u.getUser_id());
                    user.setAvatar(u.getAvatar());
                    user.setNickname(u.getNickname());
                    user.setGroup_nickname(u.getGroup_nickname());
                    user.setStatu("4-not_accept");
                    jobOwners.add(user);
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", jobOwners);
                setResult(3, intent);
                IKanApplication.finishActivityDelayed(JobAddMemberActivity.this);
                AppConstants.jobsNeedReload = true;
            }
            else
            {
                CommonUtils.showToast("操作失败", 10);
            }
            super.onPostExecute(o);
        }
    }

    /**
     * 联系人列表Adapter
     *
     */
    public class MemberListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * A list section that holds exactly one kind of data: users, groups, or third-party
         * labels. The constructor that takes only labels leaves the title "", so getItemViewType
         * renders that header as a spacer.
         */
        public class Section
        {
            private String title = "";
            private ArrayList<GroupUser> users = null;
            private ArrayList<GroupInfo> groups = null;
            private ArrayList<String> thirdPartyItems = null;

            Section(String title, ArrayList<GroupUser> users, ArrayList<GroupInfo> groups)
            {
                this.title = title;
                this.users = users;
                this.groups = groups;
            }

            Section(ArrayList<String> items)
            {
                this.thirdPartyItems = items;
            }

            public int size()
            {
                // Uses the first non-null list in the order users, groups, third-party items, and
                // 0 if all are null.
                return (users != null ? users.size() :
                        (groups != null ? groups.size() :
                                (thirdPartyItems != null ? thirdPartyItems.size() : 0)));
            }

            public String getTitle()
            {
                return title;
            }

            public void setTitle(String title)
            {
                this.title = title;
            }

            public ArrayList<GroupUser> getUsers()
            {
                return users;
            }

            public void setUsers(ArrayList<GroupUser> users)
            {
                this.users = users;
            }

            public ArrayList<GroupInfo> getGroups()
            {
                return groups;
            }

            public void setGroups(ArrayList<GroupInfo> groups)
            {
                this.groups = groups;
            }

            public ArrayList<String> getThirdPartyItems()
            {
                return thirdPartyItems;
            }

            public void setThirdPartyItems(ArrayList<String> items)
            {
                this.thirdPartyItems = items;
            }
        }

        /**
         * 联系人列表中分组
         */
        private ArrayList<Section> sections;

        public MemberListAdapter()
        {
            sections = new ArrayList<Section>();
        }

        public void addUserSection(String title, ArrayList<GroupUser> users)
        {
            sections.add(new Section(title, users, null));
        }

        public void addGroupSection(String title, ArrayList<GroupInfo> groups)
        {
            sections.add(new Section(title, null, groups));
        }

        public void addThirdPartySection(ArrayList<String> items)
        {
            sections.add(new Section(items));
        }

        public void clearSections()
        {
            sections.clear();
        }

        @Override
        public int getCount()
        {
            // Each non-empty section takes its item count plus one header row; empty sections take
            // no rows. For example, 2 groups plus section A with 3 users gives 3 + 4 = 7 rows.
            if (sections == null || sections.isEmpty())
                return 0;
            int count = 0;
            for (Section s : sections)
            {
                //非空分组额外占一行标题
                count += (s.size() > 0 ? (s.size()) + 1 : 0);
            }
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            if (sections == null || sections.size() == 0)
            {
                return null;
            }
            // Walks the sections and subtracts each section's row span until the position falls
            // inside one. With A(3) and B(2), position 5 goes past A's span of 4 and becomes 1 in
            // B, which is B's first user; position 4 becomes 0, which is B's header.
            for (Section s : sections)
            {
                // Position 0 inside a section is its header and returns the Section itself. This
                // is checked before size, which is why sections must never be empty.
                if (position == 0)
                    return s;
                int sectionSize = s.size() > 0 ? s.size() + 1 : 0;
                if (position < sectionSize)
                {
                    return s.getUsers() != null ? s.getUsers().get(position - 1) : (s.getGroups() != null ? s.getGroups().get(position - 1) :
                            (s.getThirdPartyItems() != null ? s.getThirdPartyItems().get(position - 1) : null));
                }
                position -= sectionSize;
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; clicks are resolved through getItem(position) instead.
            return 0;
        }


        public View getSectionHeaderView(int position, View oldView)
        {
            if (oldView == null)
                oldView = getLayoutInflater().inflate(R.layout.contact_list_table, null);
            // The position points at a header row, so getItem returns the Section whose title is
            // shown.
            Section s = (Section) getItem(position);
            TextView textView = (TextView) oldView.findViewById(R.id.contact_table_name);
            textView.setText(s.getTitle());
            return oldView;
        }

        public View getSpacerView(int position, View oldView)
        {
            // An old view is reused only when it carries a tag; otherwise the transparent spacer
            // layout is inflated.
            if (oldView == null || (oldView.getTag() == null))
                oldView = getLayoutInflater().inflate(R.layout.contact_transparent_list_table, null);

            return oldView;
        }

        public View getGroupView(int position, View oldView)
        {
            ViewHolder viewHolder;
            // A fresh row and ViewHolder are built when oldView is null or already has a tag; an
            // untagged oldView is reused with the holder read from its tag.
            if (oldView == null || (oldView.getTag() != null))
            {
                oldView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) oldView.findViewById(R.id.contact_name);
                viewHolder.infoView = (TextView) oldView.findViewById(R.id.contact_info);
                viewHolder.avatarView = (ImageView) oldView.findViewById(R.id.contact_avatar);
                viewHolder.selectIconView = (ImageView) oldView.findViewById(R.id.contact_select_icon);
                viewHolder.selectHintView = (TextView) oldView.findViewById(R.id.contact_select_hint);
                oldView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) oldView.getTag();
            }

            GroupInfo group = (GroupInfo) getItem(position);
            viewHolder.nameView.setText(group.getGroup_name());
            //设置group头像
            ImageLoader.getInstance().displayImage(group.getGroup_pic(), viewHolder.avatarView, DefaultBitmaps.getGroupDefaultHead(), resourceHolder);

            // Group rows hide the hint and info text. The select icon is set INVISIBLE rather than
            // GONE, so it keeps its space and the rows line up with user rows.
            viewHolder.selectHintView.setVisibility(View.GONE);
            viewHolder.selectIconView.setVisibility(View.INVISIBLE);
            viewHolder.infoView.setVisibility(View.GONE);
            return oldView;
        }

        public View getThirdPartyView(int position, View oldView)
        {
            ViewHolder viewHolder;
            if (oldView == null || (oldView.getTag() != null))
            {
                oldView = getLayoutInflater().inflate(R.layout.contact_third_site_listarray, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) oldView.findViewById(R.id.contact_name);
                viewHolder.avatarView = (ImageView) oldView.findViewById(R.id.contact_avatar);
                oldView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) oldView.getTag();
            }

            String item = (String) getItem(position);
            viewHolder.nameView.setText(item);
            // The icon is chosen by exact label text; any other label keeps whatever image the row
            // already had.
            if (item.equals("指派给微信好友"))
                viewHolder.avatarView.setImageResource(R.drawable.icon_weixin);
            else if (item.equals("指派给QQ好友"))
                viewHolder.avatarView.setImageResource(R.drawable.icon_qq_big);
            return oldView;
        }

        public View getUserView(int position, View oldView)
        {
            ViewHolder viewHolder;
            if (oldView == null || (oldView.getTag() != null))
            {
                oldView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) oldView.findViewById(R.id.contact_name);
                viewHolder.infoView = (TextView) oldView.findViewById(R.id.contact_info);
                viewHolder.avatarView = (ImageView) oldView.findViewById(R.id.contact_avatar);
                viewHolder.selectIconView = (ImageView) oldView.findViewById(R.id.contact_select_icon);
                viewHolder.selectHintView = (TextView) oldView.findViewById(R.id.contact_select_hint);
                oldView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) oldView.getTag();
            }

            GroupUser user = (GroupUser) getItem(position);
            viewHolder.nameView.setText(user.getNickname());

            ImageLoader.getInstance().displayImage(user.getAvatar(), viewHolder.avatarView, DefaultBitmaps.getTransparent(), resourceHolder);

            viewHolder.selectHintView.setVisibility(View.GONE);
            viewHolder.infoView.setVisibility(View.GONE);

            // Disabled users, which are existing owners, show the hint and hide the select icon.
            // Everyone else shows the icon.
            if (user.isDisable())
            {
                viewHolder.selectHintView.setVisibility(View.VISIBLE);
                viewHolder.selectIconView.setVisibility(View.INVISIBLE);
            }
            else
                viewHolder.selectIconView.setVisibility(View.VISIBLE);

            // The icon reflects whether the user's id is in selectedUsers, not the user's own
            // selected flag.
            if (isUserSelected(user))
            {
                viewHolder.selectIconView.setImageResource(R.drawable.icon_contact_select);
            }
            else
            {
                viewHolder.selectIconView.setImageResource(R.drawable.icon_contact_unselect);
            }

            return oldView;
        }

        @Override
        public View getView(int position, View oldView, ViewGroup parent)
        {
            // getItemViewType must walk the sections exactly as getItem does, or a row would be
            // drawn with the wrong kind of view.
            int type = getItemViewType(position);
            if (type == VIEW_TYPE_CONTACT)    // SECTION HEADER
            {
                return getSectionHeaderView(position, oldView);
            }
            else if (type == VIEW_TYPE_BLANK) // SPACER
            {
                return getSpacerView(position, oldView);
            }
            else if (type == VIEW_TYPE_GROUP) // USER
            {
                return getUserView(position, oldView);
            }
            else if (type == VIEW_TYPE_GROUP_INFO)
            {
                return getGroupView(position, oldView);
            }
            else if (type == VIEW_TYPE_THIRD_PARTY) //微信，QQ分享
            {
                return getThirdPartyView(position, oldView);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (sections == null || sections.size() == 0)
            {
                return VIEW_TYPE_UNKNOWN;
            }
            for (Section s : sections)
            {
                // An empty section title gives a spacer header; any other title gives a titled
                // header.
                if (position == 0)
                    return s.title.equals("") ? VIEW_TYPE_BLANK : VIEW_TYPE_CONTACT;
                int sectionSize = s.size() > 0 ? s.size() + 1 : 0;
                if (position < sectionSize)
                {
                    return s.getUsers() != null ? VIEW_TYPE_GROUP : (s.getGroups() != null ? VIEW_TYPE_GROUP_INFO : VIEW_TYPE_THIRD_PARTY);
                }
                position -= sectionSize;
            }
            return VIEW_TYPE_UNKNOWN;
        }

        @Override
        public int getViewTypeCount()
        {
            // The adapter reports 5 view types to the list.
            return 5;
        }

        /**
         * Caches a row's child views in its tag. onItemClick reads it from the clicked view to
         * switch the select icon without redrawing the row.
         */
        public class ViewHolder
        {
            ImageView avatarView;
            TextView nameView;
            TextView infoView;

            ImageView selectIconView;
            TextView selectHintView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            Object selected = getItem(position);
            if (selected instanceof GroupUser)
            {
                GroupUser user = (GroupUser) selected;
                // Owner rows are disabled and ignore clicks.
                if (user.isDisable())
                    return;
                ViewHolder h = (ViewHolder) view.getTag();
                // An unselected non-owner is added as a token and to selectedUsers. A selected
                // user is removed from both by id without the confirm dialog that token clicks
                // use. The icon is switched on the clicked row directly.
                if (!isUserSelected(user) && !isOwner(user))
                {
                    addSelectedToken(user);
                    selectedUsers.add(user);
                    h.selectIconView.setImageResource(R.drawable.icon_contact_select);
                }
                else
                {
                    if (isUserSelected(user))
                    {
                        tokenEditView.removeTokenById(user.getUser_id());
                        removeSelectedUser(user);
                        h.selectIconView.setImageResource(R.drawable.icon_contact_unselect);
                    }
                }
                // Recorded through UmengEvents on every click of an enabled user row, whether it
                // selected or deselected.
                UmengEvents.recordEvent(JobAddMemberActivity.this, "CHANGE_TASK_OWNER");
            }
            else if (selected instanceof GroupInfo)
            {
                GroupInfo group = (GroupInfo) selected;
                // Opens the member picker for that group with the current owners and the current
                // selection.
                ActivityNavigator.startGroupMemberAddJob(JobAddMemberActivity.this, group.getGroup_id(), jobOwners, selectedUsers);
            }
            else if (selected instanceof String)
            {
                String item = (String) selected;
                // Each third-party label starts a share assignment with its own display label and
                // channel key.
                if (item.equals("指派给微信好友"))
                {
                    new AssignWeixinTask("微信好友", "weixin").executeOnExecutor(BaseRequest.executor, new Void[0]);
                }
                else if (item.equals("指派给QQ好友"))
                {
                    new AssignWeixinTask("QQ好友", "qq").executeOnExecutor(BaseRequest.executor, new Void[0]);
                }
            }
        }

    }

    /**
     * Empty on purpose here: this screen does nothing when the base activity reports a user
     * change.
     */
    @Override
    public void onUserChanged(boolean fromGroup)
    {
    }

    /**
     * Asks the server to assign the task to an outside contact through the given channel, then
     * shares a link to the task on WeChat or QQ.
     */
    public class AssignWeixinTask extends AsyncTask<Void, Void, Void>
    {

        private AddMemberContent result = null;
        private ProgressDialog progressDialog;
        private String assigneeLabel = null;
        private String channel;

        public AssignWeixinTask(String label, String channel)
        {
            assigneeLabel = label;
            this.channel = channel;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Both WeChat and QQ go through the same server call; only the label and channel
            // strings differ.
            result = ServerApi.shareTaskToWeixin(currentUser.getId(), currentUser.getToken(), shareId, assigneeLabel, channel);
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = DialogUtils.createTitledDialog(JobAddMemberActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void results)
        {
            super.onPostExecute(results);
            progressDialog.dismiss();
            if (CommonUtils.checkResponseSuccess(result, JobAddMemberActivity.this, false))
            {
                // shareId is replaced before the link is built, so the shared URL and the result
                // intent both carry the id the server returned.
                shareId = result.getTask_id();
                GroupUser data = result.getData();
                // The user returned by the server joins jobOwners with status "4-not_accept".
                data.setStatu("4-not_accept");
                jobOwners.add(data);
                String content = "Hi," + currentUser.getNickname() + "需要你的帮助。";


                // Only "weixin" uses WeChatShare; any other channel goes to QQShareHelper. Both
                // get the same icon, the task text as the title, a greeting with the current
                // user's nickname, and the detail URL.
                if (channel.equals("weixin"))
                {
                    new WeChatShare(JobAddMemberActivity.this).shareWebpageWithBitmap(BitmapFactory.decodeResource(JobAddMemberActivity.this.getResources(), R.drawable.share_task_icon),
                            jobContent, content, CommonUtils.buildWxtDetailUrl(shareId, data.getUser_id()), false);
                }
                else
                {
                    new QQShareHelper(JobAddMemberActivity.this).shareWebLinkWithBitmap(BitmapFactory.decodeResource(JobAddMemberActivity.this.getResources(), R.drawable.share_task_icon),
                            jobContent, content, CommonUtils.buildWxtDetailUrl(shareId, data.getUser_id()));
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", jobOwners);
                intent.putExtra("INTENT_JOB_ID_KEY", shareId);
                // The result is set but the activity is not finished, so the user stays on this
                // screen after sharing.
                setResult(3, intent);
            }
            else
            {
                CommonUtils.showToast("指派微信用户失败", 10);
            }
        }
    }
}
