/*
 * Runs one screen that lets the user pick departments, members or projects, where the integer mode
 * from the intent decides the title, the list contents, what a tap or the confirm button does, and
 * what is sent back. onCreate copies the intent extras into fields and seeds selectedSet.
 * initViews wires the title bar, token bar, search overlay and the confirm handler for each mode.
 * onUserChanged then builds or refreshes the OrganizationSelectAdapter tree and rebuilds allItems
 * for searching. selectedSet is shared with the tree adapter, while allItems and searchItems feed
 * the search adapters. Picks go back through setResult with a code chosen by mode, or go to the
 * server through the inner tasks, which update the ChatDataManager cache and close the screen on
 * success.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.OrganizationSelectAdapter;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.ChangeCrmGroupResultContent;
import com.smart.content.ContactFavContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.UserProfile;
import com.smart.custom.EditTokenView;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.custom.treeview.TreeNodeInfo;
import com.smart.custom.treeview.TreeViewList;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.FlagTask;
import com.smart.request.ProjectStatusRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Picker for departments, members and projects; what it shows and returns depends on the mode passed in the intent.
 */
public class ChooseOrganizationActivity extends GroupsBaseActivity implements OrganizationSelectAdapter.SelectionListener {
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private TextView titleLeftText;
    private TextView titleRightText;
    private TreeViewList treeView;
    /**
     * Created only for mode 5 in initViews and null in every other mode, which is why the
     * token-removal callback checks it before use.
     */
    private MemberListAdapter memberAdapter = null;
    /**
     * Built lazily by the first onUserChanged call and refreshed by later ones. Many handlers
     * (confirm in modes 12 and 33, search row binding, member removal) dereference it, so those
     * paths expect onUserChanged to have run first. In mode 4 it stays null until the department
     * is found.
     */
    private OrganizationSelectAdapter listAdapter;
    private GroupSearchAdapter groupSearchAdapter = null;
    private ProjectSearchAdapter projectSearchAdapter = null;

    /**
     * Read from the intent in onCreate. initViews rewrites any value it has no branch for to 7, so
     * later checks such as the mode 7 branch of onItemChosen see 7 instead of the original number.
     */
    private int mode = 0;

    /**
     * Usually a group id, but the meaning follows the mode. In modes 13 and 14 it carries an index
     * into groupUserList. In mode 2 it is the user id whose departments are being edited
     * (AddGroupMembersTask compares it with the current user id and looks it up with
     * getGroupUser). onItemChosen, onActivityResult and SetProjectGroupTask reassign it as the
     * user moves between groups.
     */
    private String groupId4 = "";
    /**
     * Only read by refreshMemberView, as the project button label when projectId names a project
     * that is not in the cached list.
     */
    private String projectTitle = "";
    /**
     * Groups passed in by the caller, added to selectedSet as the initial selection in modes 29
     * and 31.
     */
    private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = null;
    /**
     * Users passed in by the caller. In modes 5, 11 and 18 onCreate moves them into selectedSet
     * and clears this list. In modes 13 and 14 it is the approver list, one entry of which is
     * being replaced. isInOriginalList and the mode 8 membership check also read it.
     */
    private ArrayList<GroupInfoContent.GroupUser> groupUserList = null;
    /**
     * Flat user list behind MemberListAdapter and, in the default branch of refreshListData,
     * behind allItems. refreshMemberView and loadFollowerMembers may point it at the list returned
     * by getAllGroupUsers instead of filling it.
     */
    private ArrayList<GroupInfoContent.GroupUser> userList = new ArrayList<GroupInfoContent.GroupUser>();
    /**
     * Holds the approver being replaced in modes 13 and 14. It is returned under
     * INTENT_APPROVER_OLD_LIST_KEY next to the new approvers, so the caller knows which entry to
     * swap.
     */
    private ArrayList<GroupInfoContent.GroupUser> approverOldList = new ArrayList<GroupInfoContent.GroupUser>();
    /**
     * Unfiltered source for filterSearch, rebuilt on each refreshListData call. collectUsers also
     * appends groups to it directly while it walks the tree.
     */
    private ArrayList<Object> allItems = new ArrayList<Object>();
    /**
     * Rows of the search overlay, shared by GroupSearchAdapter and ProjectSearchAdapter. It holds
     * either the local filter result or, in mode 17, server search pages appended one after
     * another.
     */
    private ArrayList<Object> searchItems = new ArrayList<Object>();

    /**
     * When this is "1", every server-side job change first shows TaskEditChoiceDialog and sends
     * the index of the chosen option as the type string. Otherwise the type "0" is sent directly.
     */
    private String jobCycleEnable = "";
    /**
     * Either "group_all" or "owner_only" in this class. onCreate defaults a missing value to
     * "group_all", and the toggle button flips between the two.
     */
    private String jobVisible = "";
    /**
     * An empty value means no saved job yet, so picks are returned to the caller instead of being
     * sent to the server.
     */
    private String jobId = "";
    /**
     * File forwarded in modes 0 and 32, by CommonUtils.shareFileToGroup or the user chat screen.
     */
    private GroupFileListContent.GroupFileContent shareFile = null;
    /**
     * Text forwarded in mode 25 instead of a file.
     */
    private String shareText = "";
    /**
     * Selected items of mixed type, GroupInfo and GroupUser. The same set is handed to the tree
     * adapter in onUserChanged.
     */
    private HashSet<Object> selectedSet = new HashSet<Object>();

    /**
     * jobContent and the msg fields below describe the chat message a task is being created from.
     * submitCreateTask reads them when msgId is non-empty.
     */
    private String jobContent = "";
    private String msgId = "";
    private String msgFileUrl = "";
    private String msgFileLength = "";
    private String msgFileId = "";

    /**
     * The value "0" blocks the visibility toggle and the group button with a toast. onCreate turns
     * null into "" so the equals checks cannot throw.
     */
    private String jobEditGroup = "";
    /**
     * The value "0" blocks the project button, in the same way jobEditGroup blocks the group
     * controls.
     */
    private String jobEditProject = "";
    /**
     * Project the job belongs to, or "" for none. onItemChosen, onActivityResult and
     * SetProjectGroupTask reset it whenever the group changes.
     */
    private String projectId = "";

    private LinearLayout topRoot;
    /**
     * Token bar listing the chosen users by nickname. Its own input is hidden, and tapping it
     * opens the search overlay instead.
     */
    private EditTokenView tokenRoot;
    private ListView memberList;
    private LinearLayout jobGroupSeeButton;
    private ImageView jobGroupSeeImage;
    private TextView jobGroupSeeText;
    private LinearLayout jobBelongRoot;
    private Button belongGroupButton;
    private Button belongProjectButton;
    private TextView searchHintText;
    private RelativeLayout searchButton;

    /**
     * Full-screen search layer over the tree. Its visibility decides whether the back key closes
     * it or leaves the screen.
     */
    private RelativeLayout searchCover;
    private LinearLayout searchLeftButton;
    private LinearLayout searchRightButton;
    private EditText searchEdit;
    private LinearLayout searchClearButton;
    private ListView searchList;
    private TextView searchRightText;
    private RelativeLayout searchEmptyHint;
    private LoadingView searchLoading;
    /**
     * Created only in mode 17. Other modes never touch it, since every use sits behind the mode 17
     * setup or inside ProjectSearchTask.
     */
    private LoadMoreFooter searchMoreHelper;

    /**
     * Entry for entering free-text approver guidance instead of picking a person, made visible
     * only in mode 14.
     */
    private LinearLayout noneApproverSelectRoot;
    /**
     * Non-null while a server project search is running. onPostExecute sets it back to null, and
     * the load-more click starts a new page only when it is null, so two pages never load at once.
     */
    private ProjectSearchTask projectSearchTask;

    /**
     * Next page for the load-more footer. ProjectSearchTask sets it to page + 1 after a full page,
     * and opening or closing the overlay resets it to 0.
     */
    private int searchPage;
    /**
     * Set to true after a successful server search and reset by filterProjects.
     * updateSearchEmptyState hides the "no local match" head and the "search server" foot while it
     * is true.
     */
    private boolean searchFinished = false;
    /**
     * Header and footer rows of the mode 17 search list. They are shown or hidden by changing
     * their height, not by adding or removing them.
     */
    private View searchResultHead;
    private View searchResultFoot;
    /**
     * Passed unchanged to every OrganizationSelectAdapter.create call.
     */
    private ExcelAppModuleContent.ApproverReferenceContent approverReference;

    /**
     * Expands every node in mode 18 only. It is called both after creating the adapter and after
     * each refresh, so the tree stays fully open when the data reloads.
     */
    private void prepareTreeForEditor() {
        if (mode == 18) {
            listAdapter.expandAll();
        }
    }

    @Override
    public void onUserChanged(boolean changed) {
        // The first call builds the adapter for the current mode. Later calls only refresh it, so
        // the selection and seed lists prepared here are used once. Branches that pass null
        // instead of selectedSet give the adapter no shared selection.
        if (listAdapter == null) {
            if (mode == 1) {
                // Mode 1 lists the group's child groups plus the group itself, and appends the
                // group to the list that getChildGroups returns. If the group is unknown, null is
                // passed.
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId4);
                ArrayList<GroupInfoContent.GroupInfo> childGroups;
                if (groupInfo != null) {
                    childGroups = groupInfo.getChildGroups();
                    childGroups.add(groupInfo);
                } else {
                    childGroups = null;
                }
                listAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", childGroups, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 8) {
                listAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 9 || mode == 10 || mode == 16) {
                listAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 2) {
                // In mode 2 groupId4 is a user id, so the departments that user belongs to start
                // out selected.
                ArrayList<GroupInfoContent.GroupInfo> belongGroups = ChatDataManager.getInstance().getCurrentGroupInfo()
                        .getBelongGroups(groupId4);
                selectedSet.addAll(belongGroups);
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 29) {
                if (groupInfoList != null) {
                    selectedSet.addAll(groupInfoList);
                }
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 21) {
                // Mode 21 starts with only the caller's group selected.
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId4);
                if (groupInfo != null) {
                    selectedSet.add(groupInfo);
                }
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 31) {
                if (groupInfoList != null) {
                    selectedSet.addAll(groupInfoList);
                }
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 12 || mode == 33) {
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 3) {
                // Mode 3 shows the members of an existing chat group. If the group is not found,
                // groupId4 is cleared and groupUserList is used instead, which switches the
                // confirm button to starting a new chat.
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId4);
                if (groupInfo != null) {
                    listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId4, groupInfo.getGroup_users(), resourceHolder, approverReference);
                } else {
                    groupId4 = "";
                    listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId4, groupUserList, resourceHolder, approverReference);
                }
            } else if (mode == 5) {
                // Modes 5 and 11 pass groupUserList, which onCreate has already emptied after
                // moving its users into selectedSet.
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId4, groupUserList, resourceHolder, approverReference);
            } else if (mode == 11) {
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId4, groupUserList, resourceHolder, approverReference);
            } else if (mode == 4) {
                GroupInfoContent.GroupInfo department = ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(groupId4);
                // If the department is not found, listAdapter stays null and the next onUserChanged
                // call tries again.
                if (department != null) {
                    listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, groupId4, department.getGroup_users(), resourceHolder, approverReference);
                }
            } else if (mode == 6) {
                // Mode 6 resolves each manager id on the company info into a GroupUser to list as
                // existing managers.
                ArrayList<GroupInfoContent.GroupUser> managers = new ArrayList<GroupInfoContent.GroupUser>();
                for (String managerId : currentUser.getCom_info().getManagers()) {
                    managers.add(ChatDataManager.getInstance().getGroupUser(managerId));
                }
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", managers, resourceHolder, approverReference);
            } else if (mode == 27) {
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", groupUserList, resourceHolder, approverReference);
            } else if (mode == 13 || mode == 14) {
                // Modes 13 and 14 list userList, which onCreate filled from the approver list
                // minus the approver being replaced.
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", userList, resourceHolder, approverReference);
            } else if (mode == 15) {
                // Mode 15 preselects the current team group together with all of its child groups.
                // findTopSelectedGroupId later reduces this selection to one top group.
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId4);
                if (groupInfo != null) {
                    selectedSet.add(groupInfo);
                    selectedSet.addAll(groupInfo.getChildGroups());
                }
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 18) {
                listAdapter = OrganizationSelectAdapter.create(this, this, selectedSet, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else if (mode == 17) {
                listAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, resourceHolder, approverReference);
                treeView.setCollapsible(false);
            } else {
                // Any other mode, including the fallback 7, gets a plain collapsible tree with no
                // shared selection.
                listAdapter = OrganizationSelectAdapter.create(this, this, null, mode, "", null, resourceHolder, approverReference);
            }
            // Expansion has to happen before setAdapter, so the first layout already shows the
            // opened tree.
            prepareTreeForEditor();
            treeView.setAdapter(listAdapter);
        } else {
            listAdapter.refresh();
            prepareTreeForEditor();
        }
        // Both paths end by redrawing the visibility button and rebuilding allItems, so the search
        // overlay always filters the latest data.
        updateJobVisibleView();
        refreshListData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view by id.
        this.setContentView(R.layout.activity_choose_organization);

        mode = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
        groupId4 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        // Unchecked cast; a missing extra leaves the field null, which the mode 29 and 31 branches
        // of onUserChanged allow for.
        groupInfoList = (ArrayList<GroupInfoContent.GroupInfo>) getIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
        groupUserList = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");

        jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
        jobVisible = getIntent().getStringExtra("INTENT_JOB_VISIBLE_KEY");
        approverReference = (ExcelAppModuleContent.ApproverReferenceContent) getIntent().getSerializableExtra("INTENT_FLOW_LOGIC_KEY");
        // A missing or empty visibility defaults to "group_all", so later equals calls on
        // jobVisible never see null.
        if (jobVisible == null || jobVisible.equals("")) {
            jobVisible = "group_all";
        }
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");

        shareFile = getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
        shareText = getIntent().getStringExtra("INTENT_SHARE_TEXT_KEY");

        jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
        msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
        msgFileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
        msgFileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
        msgFileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");

        jobEditGroup = getIntent().getStringExtra("INTENT_JOB_EDIT_GROUP_KEY");
        if (jobEditGroup == null) {
            jobEditGroup = "";
        }

        jobEditProject = getIntent().getStringExtra("INTENT_JOB_EDIT_PROJECT_KEY");
        if (jobEditProject == null) {
            jobEditProject = "";
        }

        projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
        if (projectId == null) {
            projectId = "";
        }

        // For these modes the caller's users become the initial selection. Clearing the list
        // afterwards means the tree adapter gets no separate preselected users from it.
        if (mode == 5 || mode == 11 || mode == 18) {
            if (groupUserList != null) {
                selectedSet.addAll(groupUserList);
                groupUserList.clear();
            }
        } else if (mode == 13 || mode == 14) {
            // the group id extra carries the index of the approver being replaced
            if (groupUserList != null && !groupId4.equals("")) {
                // Example: a list [A, B, C] with groupId4 "1" selects B, records B as the old
                // approver, and leaves userList as [A, C]. A non-numeric value falls back to index
                // 0.
                int index = CommonUtils.parseIntOrDefault(groupId4, 0);
                selectedSet.add(groupUserList.get(index));
                approverOldList.add(groupUserList.get(index));
            }
            if (groupUserList != null) {
                userList.addAll(groupUserList);

                if (!approverOldList.isEmpty()) {
                    // The approver being replaced is removed from the pickable list, so it cannot
                    // be chosen as its own replacement.
                    userList.remove(approverOldList.get(0));
                }
            }
        } else if (mode == 12 || mode == 33) {
            // Reads the same extra as groupInfoList. For modes 12 and 33 the groups become the
            // initial selection.
            ArrayList<GroupInfoContent.GroupInfo> groupInfos = (ArrayList<GroupInfoContent.GroupInfo>) getIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
            if (groupInfos != null) {
                selectedSet.addAll(groupInfos);
            }
        }
        // initViews must run before any handler touches treeView or the search views. The template
        // request runs in the background and only stores data in ChatDataManager.
        initViews();
        loadCustomerTemplate();

        // The footer needs treeView, which exists only after initViews.
        if (mode == 10) {
            addFooterNewGroup();
        }
        // Backing out of the screen reports RESULT_CANCELED unless a handler has set another
        // result since.
        setResult(RESULT_CANCELED);
    }

    private void addFooterNewGroup() {
        View footer = getLayoutInflater().inflate(R.layout.listarray_organization_add_new_group_item, null, false);
        TextView addNewGroup = (TextView) footer.findViewById(R.id.add_new_group);
        addNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddNewGroupClick();
            }
        });
        treeView.addFooterView(footer);
    }

    private void onAddNewGroupClick() {
        // Organization managers create a top-level department. Other users create under the last
        // group returned by getManagerGroups, and users who manage no group get the failure
        // dialog.
        if (currentUser.isOrganizationManager()) {
            ActivityNavigator.startCreateDepartment(this, "");
        } else {
            ArrayList<GroupInfoContent.GroupInfo> managerGroups = ChatDataManager.getInstance().getCurrentGroupInfo().getManagerGroups(currentUser.getId());
            if (managerGroups.size() > 0) {
                ActivityNavigator.startCreateDepartment(this, managerGroups.get(managerGroups.size() - 1).getGroup_id());
            } else {
                showNewGroupFailDialog();
            }
        }
    }

    private void showNewGroupFailDialog() {
        Resources resources = getResources();
        // Information-only dialog whose button just closes it.
        DialogUtils2.createTitledDialog(this, "")
                .setPositiveButton(resources.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setTitle(resources.getString(R.string.alarm_notification))
                .setMessage(resources.getString(R.string.add_new_group_fail_prompt))
                .create().show();
    }

    public void initViews() {
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        // Finishes with whatever result has been set so far. That is RESULT_CANCELED unless
        // sendJobVisibleResult or onActivityResult replaced it.
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);

        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);

        noneApproverSelectRoot = (LinearLayout) findViewById(R.id.none_approver_select_root);

        tokenRoot = (EditTokenView) findViewById(R.id.token_root);
        topRoot = (LinearLayout) findViewById(R.id.top_root);
        memberList = (ListView) findViewById(R.id.member_list);

        searchHintText = (TextView) findViewById(R.id.choose_organization_search_hint);
        searchButton = (RelativeLayout) findViewById(R.id.choose_organization_search_btn);
        // Opens the overlay with all items listed: filterSearch("") copies allItems into
        // searchItems. The field hint copies the label text so it matches the mode.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCover.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                searchEdit.setHint(searchHintText.getText());
                filterSearch("");
                searchEdit.requestFocus();
                CommonUtils.showKeyboardDelayed(ChooseOrganizationActivity.this, searchEdit);
            }
        });

        tokenRoot.hideInput();
        tokenRoot.setRootClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCover.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                filterSearch("");
                searchEdit.requestFocus();
                CommonUtils.showKeyboardDelayed(ChooseOrganizationActivity.this, searchEdit);
            }
        });
        // A tap on a token and a removal of a token both ask for confirmation through
        // confirmRemoveMember. A removal also drops the user from the member list selection right
        // away when that list is visible.
        tokenRoot.setTokenListener(new EditTokenView.TokenListener() {
            @Override
            public void onTokenClick(Object tag) {
                GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) tag;
                confirmRemoveMember(user);
            }

            @Override
            public void onTextChanged2(String filter) {
                filterSearch(filter);
            }

            @Override
            public void onTokenRemoved(Object tag) {
                if (tag instanceof GroupInfoContent.GroupUser) {
                    confirmRemoveMember((GroupInfoContent.GroupUser) tag);
                    if (memberAdapter != null) {
                        memberAdapter.removeAndNotify((GroupInfoContent.GroupUser) tag);
                    }
                }
            }

            @Override
            public void onEmptyClick() {

            }
        });
        // Posted so the tokens are added after the token view has been laid out. Only users from
        // the selection seeded in onCreate get tokens; groups are skipped.
        tokenRoot.post(new Runnable() {
            @Override
            public void run() {
                if (!selectedSet.isEmpty()) {
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            GroupInfoContent.GroupUser su = (GroupInfoContent.GroupUser) object;
                            addTokenUser(su);
                        }
                    }
                }
            }
        });

        jobGroupSeeButton = (LinearLayout) findViewById(R.id.job_group_see_btn);
        // Flips the job's visibility. For an unsaved job (empty jobId) the new value is only
        // stored and returned through sendJobVisibleResult. For a saved job it goes to the server,
        // and jobVisible changes only after the server accepts it.
        jobGroupSeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jobEditGroup.equals("0")) {
                    CommonUtils.showToast("你没有权限修改", 10);
                    return;
                }
                String visible = "group_all";
                if (jobVisible.equals("group_all")) {
                    visible = "owner_only";
                }
                if (jobId.equals("")) {
                    jobVisible = visible;
                    updateJobVisibleView();
                    sendJobVisibleResult();
                } else {
                    updateJobVisible(visible);
                }
            }
        });
        jobGroupSeeImage = (ImageView) findViewById(R.id.job_group_see_image);
        jobGroupSeeText = (TextView) findViewById(R.id.job_group_see_text);

        jobBelongRoot = (LinearLayout) findViewById(R.id.job_belong_root);
        belongGroupButton = (Button) findViewById(R.id.job_belong_group_btn);
        // Opens a second chooser in mode 8 to pick the job's department. It passes the chosen
        // users plus any users left in groupUserList, so the nested chooser can check they all
        // belong to the picked group.
        belongGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jobEditGroup.equals("0")) {
                    CommonUtils.showToast("你没有权限修改", 10);
                    return;
                }
                ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
                for (Object object : selectedSet) {
                    if (object instanceof GroupInfoContent.GroupUser) {
                        users.add((GroupInfoContent.GroupUser) object);
                    }
                }
                if (groupUserList != null) {
                    users.addAll(groupUserList);
                }
                ActivityNavigator.startChooseOrganization(ChooseOrganizationActivity.this, 8, groupId4, jobId, jobCycleEnable, jobVisible,
                        "", "", "", "", "", "", "", "", users);
            }
        });
        belongProjectButton = (Button) findViewById(R.id.job_belong_project_btn);
        // Opens the project chooser for the current group and job, unless project edits are
        // blocked.
        belongProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jobEditProject.equals("0")) {
                    CommonUtils.showToast("你没有权限修改", 10);
                    return;
                }
                ActivityNavigator.startChooseProject(ChooseOrganizationActivity.this, jobId,
                        groupId4, msgId, jobCycleEnable, false, null);
            }
        });

        treeView = (TreeViewList) findViewById(R.id.tree);

        groupSearchAdapter = new GroupSearchAdapter();

        searchCover = (RelativeLayout) findViewById(R.id.search_cover);
        searchCover.setVisibility(View.GONE);
        searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
        searchLeftButton.setVisibility(View.GONE);
        searchRightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
        searchRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCover.setVisibility(View.GONE);
                CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
                filterSearch("");
            }
        });

        searchList = (ListView) findViewById(R.id.search_list);
        // Mode 17 installs ProjectSearchAdapter later in initViews instead.
        if (mode != 17) {
            searchList.setAdapter(groupSearchAdapter);
        }
        // Each edit refilters at once: mode 17 matches cached projects by title, every other mode
        // filters allItems.
        TextWatcher searchEditWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (mode == 17) {
                    filterProjects(s.toString());
                } else {
                    filterSearch(s.toString());
                }
            }
        };
        searchEdit.addTextChangedListener(searchEditWatcher);

        searchRightText = (TextView) findViewById(R.id.search_titlebar_right_text);
        searchEmptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
        searchLoading = (LoadingView) findViewById(R.id.search_wait_loading);

        // Mode 2 sends the selected departments of the user in groupId4 to the server;
        // AddGroupMembersTask replaces that user's departments with the list.
        if (mode == 2) {
            titleLeftText.setText("修改所属部门");
            titleRightText.setText("确定");
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupInfo) {
                            groupInfos.add((GroupInfoContent.GroupInfo) object);
                        }
                    }
                    AddGroupMembersTask task = new AddGroupMembersTask(groupInfos);
                    task.executeOnExecutor(BaseRequest.executor);
                }
            });
        } else if (mode == 29) {
            titleLeftText.setText("选择部门");
            titleRightText.setText("确定");
            // Modes 29, 21 and 31 return the selected groups unchanged with RESULT_OK.
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupInfo) {
                            groupInfos.add((GroupInfoContent.GroupInfo) object);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_LIST_KEY", groupInfos);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (mode == 21 || mode == 31) {
            titleLeftText.setText("选择部门");
            titleRightText.setText("确定");
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupInfo) {
                            groupInfos.add((GroupInfoContent.GroupInfo) object);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_LIST_KEY", groupInfos);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (mode == 12) {
            titleLeftText.setText("选择接收人");
            titleRightText.setText("确定");
            // The company root group is left out by identity comparison with the adapter's
            // companyGroup, so only real departments are returned.
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupInfo) {
                            GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) object;
                            if (groupInfo != listAdapter.companyGroup) {
                                groupInfos.add(groupInfo);
                            }
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_LIST_KEY", groupInfos);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (mode == 33) {
            titleLeftText.setText("选择部门");
            titleRightText.setText("确定");
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupInfo) {
                            GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) object;
                            if (groupInfo != listAdapter.companyGroup) {
                                groupInfos.add(groupInfo);
                            }
                        }
                    }
                    // A non-empty prompt from findDuplicateGroup stops the confirm and shows it in
                    // a dialog. The screen stays open so the selection can be changed.
                    String disabledPrompt = SettingCheckInActivity.findDuplicateGroup(groupInfos);
                    if (!disabledPrompt.equals("")) {
                        SettingCheckInActivity.showMessageDialog(topActivity, disabledPrompt);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_LIST_KEY", groupInfos);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (mode == 1) {
            titleLeftText.setText("选择所属上级部门");
            this.titleRightButton.setVisibility(View.GONE);
        } else if (mode == 8) {
            titleLeftText.setText("选择所属部门");
            this.titleRightButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            // The hint mentions projects only for an unsaved job, matching refreshListData, which
            // adds projects to the mode 8 search list only when jobId is empty.
            if (jobId.equals("")) {
                searchHintText.setText("搜索部门，项目");
            } else {
                searchHintText.setText("搜索部门");
            }
        } else if (mode == 9 || mode == 16) {
            titleLeftText.setText("选择所属部门");
            this.titleRightButton.setVisibility(View.GONE);
            searchHintText.setText("搜索部门");
            searchButton.setVisibility(View.VISIBLE);
        } else if (mode == 10) {
            titleLeftText.setText("选择部门");
            this.titleRightButton.setVisibility(View.GONE);
        } else if (mode == 5) {
            titleLeftText.setText("指定任务责任人");
            titleRightText.setText("确定");
            topRoot.setVisibility(View.VISIBLE);
            // Mode 5 uses a flat member list next to the tree. refreshMemberView decides which of
            // the two is visible from groupId4.
            memberAdapter = new MemberListAdapter();
            memberList.setAdapter(memberAdapter);
            memberList.setOnItemClickListener(memberAdapter);
            refreshMemberView();
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three routes: a source message id creates a new task from that message, a
                    // saved job sends owners to the server (after the cycle choice when
                    // jobCycleEnable is "1"), and an unsaved job returns the owners with result
                    // code 3.
                    final ArrayList<GroupInfoContent.GroupUser> owners = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            owners.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    if (msgId != null && !msgId.equals("")) {
                        ArrayList<String> ownerIds = new ArrayList<String>();
                        for (GroupInfoContent.GroupUser owner : owners) {
                            ownerIds.add(owner.getUser_id());
                        }
                        submitCreateTask(ownerIds);
                    } else if (!jobId.equals("")) {
                        if (jobCycleEnable.equals("1")) {
                            // The index of the option picked in the dialog becomes the type string
                            // of the request.
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AddOwnersTask task = new AddOwnersTask(owners, "" + which);
                                    task.executeOnExecutor(BaseRequest.executor);
                                }
                            };
                            TaskEditChoiceDialog dialog = TaskEditChoiceDialog.create2(ChooseOrganizationActivity.this, false, false, okListener);
                            dialog.show3();
                        } else {
                            AddOwnersTask task = new AddOwnersTask(owners, "0");
                            task.executeOnExecutor(BaseRequest.executor);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", owners);
                        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
                        intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
                        setResult(3, intent);
                        finish();
                    }
                }
            });
        } else if (mode == 4) {
            titleLeftText.setText("添加部门成员");
            titleRightText.setText("确定");
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            members.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    // Empty selections are refused with a toast instead of sending an empty
                    // request.
                    if (members.isEmpty()) {
                        CommonUtils.showToast("请选择添加成员", 10);
                    } else {
                        AddMembersTask task = new AddMembersTask(members);
                        task.executeOnExecutor(BaseRequest.executor);
                    }
                }
            });
        } else if (mode == 6) {
            titleLeftText.setText("添加企业管理员");
            titleRightText.setText("确定");
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupUser> managers = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            managers.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    if (managers.isEmpty()) {
                        CommonUtils.showToast("请选择添加成员", 10);
                    } else {
                        // Selected users are made company managers on the server; the task records
                        // them on the session user on success.
                        AddManagersTask task = new AddManagersTask(managers);
                        task.executeOnExecutor(BaseRequest.executor);
                    }
                }
            });
        } else if (mode == 27) {
            titleLeftText.setText("添加考勤管理员");
            titleRightText.setText("确定");
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupUser> checkManagers = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            checkManagers.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    if (checkManagers.isEmpty()) {
                        CommonUtils.showToast("请选择添加成员", 10);
                        return;
                    }
                    // Result code 66 carries the chosen users back instead of saving them here.
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("INTENT_CHECK_MANAGER_KEY", checkManagers);
                    setResult(66, intent);
                    finish();
                }
            });
        } else if (mode == 3) {
            topRoot.setVisibility(View.VISIBLE);
            titleRightText.setText("确定");
            // Mode 3 lists every known user. The title depends on whether users are being added to
            // an existing chat or a new one.
            userList.addAll(ChatDataManager.getInstance().getAllGroupUsers());
            if (groupId4.equals("")) {
                titleLeftText.setText("新建会话");
            } else {
                titleLeftText.setText("添加讨论组成员");
            }
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupUser> groupUsers = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            groupUsers.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    if (groupUsers.isEmpty()) {
                        CommonUtils.showToast("请选择添加成员", 10);
                    } else {
                        // An empty groupId4, including after onUserChanged failed to find the
                        // group, starts a new chat; otherwise the users join the existing chat.
                        if (groupId4.equals("")) {
                            CommonUtils.assignUsers(ChooseOrganizationActivity.this, groupUsers);
                        } else {
                            CommonUtils.notifyUsersAboutGroup(ChooseOrganizationActivity.this, groupId4, groupUsers);
                        }
                    }
                }
            });
        } else if (mode == 0 || mode == 25) {
            titleLeftText.setText("转发给Corvex成员");
            this.titleRightButton.setVisibility(View.GONE);
        } else if (mode == 11) {
            titleLeftText.setText("指定关注人");
            this.titleRightButton.setVisibility(View.VISIBLE);
            titleRightText.setText("确定");
            topRoot.setVisibility(View.VISIBLE);
            // The member list stays invisible in mode 11 even though loadFollowerMembers fills
            // userList, so picking happens in the tree and the search overlay.
            memberList.setVisibility(View.INVISIBLE);

            loadFollowerMembers();

            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            users.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    // Unsaved jobs return followers with result code 48. Saved jobs send them to
                    // the server, asking for the cycle choice first when jobCycleEnable is "1".
                    if (jobId.equals("")) {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
                        setResult(48, intent);
                        finish();
                    } else {
                        if (jobCycleEnable.equals("1")) {
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AddFollowersTask task = new AddFollowersTask(users, "" + which);
                                    task.executeOnExecutor(BaseRequest.executor);
                                }
                            };
                            TaskEditChoiceDialog dialog = TaskEditChoiceDialog.create2(ChooseOrganizationActivity.this, false, false, okListener);
                            dialog.show3();
                        } else {
                            AddFollowersTask task = new AddFollowersTask(users, "0");
                            task.executeOnExecutor(BaseRequest.executor);
                        }
                    }
                }
            });
        } else if (mode == 13) {
            titleLeftText.setText("添加审批人");
            titleRightText.setText("确定");
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupUser> approvers = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            approvers.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    // Choosing only oneself as approver needs an extra confirmation. Any other
                    // selection, including an empty one, is returned at once with result code 52.
                    if (approvers.size() == 1 && approvers.get(0).getUser_id().equals(currentUser.getId())) {
                        confirmSelfAsApprover(approvers, approverOldList);
                    } else {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", approvers);
                        intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", approverOldList);
                        setResult(52, intent);
                        finish();
                    }
                }
            });
        } else if (mode == 15) {
            titleLeftText.setText("修改销售团队");
            titleRightText.setText("确定");
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection shows a toast. If the top selected group equals the
                    // current team group, the tap does nothing. Otherwise the new team is saved
                    // with forceUpdate set.
                    if (selectedSet.isEmpty()) {
                        CommonUtils.showToast("请指定销售团队", 10);
                        return;
                    }
                    String departmentGroupId = findTopSelectedGroupId();
                    if (departmentGroupId.equals(groupId4)) {
                        return;
                    }
                    setCrmGroup(departmentGroupId, true);
                }
            });
        } else if (mode == 14) {
            titleLeftText.setText("添加审批人");
            titleRightText.setText("确定");
            // Mode 14 also offers free-text approver guidance, handled by showApproverInputDialog,
            // as an alternative to picking a person.
            noneApproverSelectRoot.setVisibility(View.VISIBLE);
            noneApproverSelectRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showApproverInputDialog();
                }
            });
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfoContent.GroupUser> approvers = new ArrayList<GroupInfoContent.GroupUser>();
                    for (Object object : selectedSet) {
                        if (object instanceof GroupInfoContent.GroupUser) {
                            approvers.add((GroupInfoContent.GroupUser) object);
                        }
                    }
                    if (approvers.size() == 1 && approvers.get(0).getUser_id().equals(currentUser.getId())) {
                        confirmSelfAsApprover(approvers, approverOldList);
                    } else {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", approvers);
                        intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", approverOldList);
                        setResult(52, intent);
                        finish();
                    }
                }
            });
        } else if (mode == 17) {
            titleLeftText.setText("项目");
            titleRightText.setText("新建项目");
            this.titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Project creation is offered only after CommonUtils.checkProfessionalAccess
                    // passes.
                    if (CommonUtils.checkProfessionalAccess(ChooseOrganizationActivity.this, "")) {
                        showCreateProjectDialog();
                    }
                }
            });
            searchRightText.setText("取消");
            projectSearchAdapter = new ProjectSearchAdapter();

            // Header and footer are added before setAdapter, which ListView requires on older
            // Android versions.
            addSearchHeadAndFoot(searchList);

            searchList.setAdapter(projectSearchAdapter);

            // The keyboard search action with a blank keyword shows a toast. Any other keyword
            // starts a server search from page 1, replacing the local title matches.
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String keyword = searchEdit.getText().toString().trim();
                        if (keyword.equals("")) {
                            CommonUtils.showToast("请输入搜索关键词", 10);
                        } else {
                            CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
                            startProjectSearch(keyword);
                        }
                        return true;
                    }
                    return false;
                }
            });
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // In mode 17 clearing only empties the field; the text watcher then reruns
            // filterProjects with "".
            searchClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchEdit.setText("");
                }
            });
            // Opening the overlay resets it fully: no rows, no spinner, no empty hint, no footer,
            // page 0, and any running search cancelled. Rows appear only after typing.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchCover.setVisibility(View.VISIBLE);
                    searchEdit.setText("");
                    searchEdit.setHint(searchHintText.getText());
                    searchEdit.requestFocus();
                    searchItems.clear();
                    projectSearchAdapter.notifyDataSetChanged();
                    searchLoading.setVisibility(View.INVISIBLE);
                    searchEmptyHint.setVisibility(View.GONE);
                    searchMoreHelper.hideFooter();
                    searchPage = 0;
                    if (projectSearchTask != null) {
                        projectSearchTask.cancel(true);
                    }
                    CommonUtils.showKeyboardDelayed(ChooseOrganizationActivity.this, searchEdit);
                }
            });
            // Load-more starts the next page only when no search task is running, using searchPage
            // as set by the last full page.
            searchMoreHelper = new LoadMoreFooter(this, searchList, new View.OnClickListener() {
                public void onClick(View v) {
                    if (projectSearchTask == null) {
                        projectSearchTask = new ProjectSearchTask(searchPage, searchEdit.getText().toString());
                        projectSearchTask.executeOnExecutor(BaseRequest.executor);
                    }
                }
            });
            searchButton.setVisibility(View.VISIBLE);
            searchHintText.setText("搜索");
            // Closing the overlay in mode 17 applies the same reset as opening it, so a later open
            // starts clean.
            searchRightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchCover.setVisibility(View.GONE);
                    searchItems.clear();
                    projectSearchAdapter.notifyDataSetChanged();
                    searchLoading.setVisibility(View.INVISIBLE);
                    searchEmptyHint.setVisibility(View.GONE);
                    searchMoreHelper.hideFooter();
                    searchPage = 0;
                    if (projectSearchTask != null) {
                        projectSearchTask.cancel(true);
                    }
                    CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
                }
            });
        } else if (mode == 18) {
            // Mode 18 has no confirm button; the first selection in the tree or a tap in search
            // returns at once through handleResultItem.
            titleLeftText.setText("选择执行者");
            this.titleRightButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            searchHintText.setText("搜索");
        } else {
            // Unknown modes become 7, the manage mode, in which taps open group details or user
            // profiles.
            mode = 7;
            titleLeftText.setText("管理已有的部门和成员");
            this.titleRightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the two extra rows of the mode 17 search list. The head signals that nothing matched
     * locally, and the foot runs a server search for the current text. Both start collapsed.
     */
    public void addSearchHeadAndFoot(ListView listView) {
        View headRoot = getLayoutInflater().inflate(R.layout.search_result_head, null);
        View footRoot = getLayoutInflater().inflate(R.layout.search_result_foot, null);
        searchResultHead = headRoot.findViewById(R.id.search_result_head_root);
        searchResultFoot = footRoot.findViewById(R.id.search_result_foot_root);
        listView.addHeaderView(headRoot);
        listView.addFooterView(footRoot);
        searchResultFoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
                startProjectSearch(searchEdit.getText().toString());
            }
        });
        setSearchHeadVisible(false);
        setSearchFootVisible(false);
    }

    public void setSearchHeadVisible(boolean visible) {
        if (searchResultHead != null) {
            // Collapses the row by setting its height to 0 instead of removing it, so the list
            // keeps its header and footer. The cast requires the row's parent in
            // search_result_head to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchResultHead.getLayoutParams();
            layoutParams.height = visible ? CommonUtils.dpToPx(50.0F) : 0;
            searchResultHead.setLayoutParams(layoutParams);
        }
    }

    /**
     * Same height switch as the head, 50dp when shown and 0 when hidden.
     */
    public void setSearchFootVisible(boolean visible) {
        if (searchResultFoot != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchResultFoot.getLayoutParams();
            layoutParams.height = visible ? CommonUtils.dpToPx(50.0F) : 0;
            searchResultFoot.setLayoutParams(layoutParams);
        }
    }

    public void showCreateProjectDialog() {
        ArrayList<String> itemList = new ArrayList<String>();
        itemList.add("跨部门项目");
        itemList.add("部门内项目");
        itemList.add("取消");
        final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);

        DialogUtils2.createTitledDialog(this, "")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        CharSequence title = items[item];
                        if (title.equals("部门内项目")) {
                            Router.getInstance().open("project/create/0/0");
                        } else if (title.equals("跨部门项目")) {
                            Router.getInstance().open("project/create/0/1");
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    /**
     * Returns the id of the first selected group whose parent is not selected, or "" if none.
     */
    private String findTopSelectedGroupId() {
        // Iterates a HashSet, so with several top-level selections the one returned depends on the
        // set's iteration order. Users in the set are skipped, and "" comes back when no group is
        // selected.
        String groupId = "";
        for (Object object : selectedSet) {
            if (!(object instanceof GroupInfoContent.GroupInfo)) {
                continue;
            }
            GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) object;
            GroupInfoContent.GroupInfo parentGroupInfo = ChatDataManager.getInstance().findGroupInfo(groupInfo.getParent_id());
            // A group counts as top-level when its parent is unknown to the cache or not selected.
            // For example, with parent P and child C both selected, C is skipped and P's id is
            // returned.
            if (parentGroupInfo == null || !selectedSet.contains(parentGroupInfo)) {
                groupId = groupInfo.getGroup_id();
                break;
            }
        }
        return groupId;
    }

    public void setCrmGroup(String departGroupId, final boolean forceUpdate) {
        // FlagTask sends the new team group. On success the session's CRM module and the customer
        // data are refreshed and the screen closes; on failure it stays open after the progress
        // closes.
        FlagTask task = new FlagTask(departGroupId, forceUpdate);
        task.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent result) {
                dismissProgress();
                if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                    CommonUtils.showToast("设置成功", 10);
                    ChangeCrmGroupResultContent content = (ChangeCrmGroupResultContent) result;
                    UserSession.setCrmModule(content.getData().getModule_crm());
                    ChatDataManager.getInstance().refreshCustomerData();
                    finish();
                }
            }
        });
        task.execute2();
    }

    private void showApproverInputDialog() {
        AlertDialog.Builder alertDialog = DialogUtils2.createTitledDialog(this, "选择审批人的提示文字");
        View editView = DialogUtils2.createTextEntryView(this);
        alertDialog.setView(editView);

        final EditText inputEdit = (EditText) editView.findViewById(R.id.dialog_edit);
        inputEdit.setHint("例如：选择你的直属领导");

        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String approverHint = inputEdit.getText().toString().trim();
                // A blank entry shows a toast and only hides the keyboard, and the dialog closes
                // without a result.
                if ("".equals(approverHint)) {
                    CommonUtils.showToast("请输入审批人提示", 10);
                    CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, inputEdit);
                } else {
                    CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, inputEdit);
                    Intent intent = new Intent();
                    // Returns a placeholder approver: a new GroupUser with only its nickname set
                    // to the typed guidance, under result code 52 together with the approver being
                    // replaced.
                    ArrayList<GroupInfoContent.GroupUser> approvers = new ArrayList<GroupInfoContent.GroupUser>();

                    GroupInfoContent.GroupUser approver = new GroupInfoContent.GroupUser();
                    approver.setNickname(approverHint);
                    approvers.add(approver);

                    intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", approvers);
                    intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", approverOldList);
                    setResult(52, intent);
                    finish();
                }
            }
        });

        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CommonUtils.hideKeyboard(ChooseOrganizationActivity.this, inputEdit);
            }
        });

        alertDialog.show();
        CommonUtils.showKeyboardDelayed(this, inputEdit);
    }

    public void confirmSelfAsApprover(final ArrayList<GroupInfoContent.GroupUser> newApprovers, final ArrayList<GroupInfoContent.GroupUser> oldApprovers) {
        // Confirming returns the same lists the confirm button would have returned; cancelling
        // leaves the screen open with the selection unchanged.
        DialogUtils2.createTitledDialog(this, "确定将自己设为审批人?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", newApprovers);
                        intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
                        setResult(52, intent);
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    private void updateJobVisibleView() {
        // Only mode 5 has the visibility control. It is hidden when no group is chosen, and
        // otherwise the text and icon follow jobVisible.
        if (mode == 5) {
            if (groupId4.equals("")) {
                jobGroupSeeButton.setVisibility(View.INVISIBLE);
            } else {
                jobGroupSeeButton.setVisibility(View.VISIBLE);
                if (jobVisible.equals("group_all")) {
                    jobGroupSeeText.setText("部门成员可见");
                    jobGroupSeeImage.setImageResource(R.drawable.icon_visible);
                } else {
                    jobGroupSeeText.setText("仅责任人可见");
                    jobGroupSeeImage.setImageResource(R.drawable.icon_invisible);
                }
            }
        }
    }

    private void updateJobVisible(final String visible) {
        // Same cycle-choice pattern as the owner and follower updates: the dialog index becomes
        // the request type, otherwise "0".
        if (jobCycleEnable.equals("1")) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SetJobVisibleTask task = new SetJobVisibleTask(visible, "" + which);
                    task.executeOnExecutor(BaseRequest.executor);
                }
            };
            TaskEditChoiceDialog dialog = TaskEditChoiceDialog.create2(ChooseOrganizationActivity.this, false, false, okListener);
            dialog.show3();
        } else {
            SetJobVisibleTask task = new SetJobVisibleTask(visible, "0");
            task.executeOnExecutor(BaseRequest.executor);
        }
    }

    public void confirmRemoveMember(final GroupInfoContent.GroupUser groupUser) {
        DialogUtils2.createTitledDialog(this, "确定移除\"" + groupUser.getNickname() + "\"?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming deselects the user in the tree adapter by id; cancelling
                        // changes nothing.
                        listAdapter.setUserSelected(groupUser.getUser_id(), false);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    private void refreshListData() {
        // Rebuilds allItems from the current cache each call. The company setting
        // disable_create_private_job removes the personal entries and private projects.
        allItems.clear();
        boolean disable_create_private_job = false;
        if (currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null) {
            if (currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
                disable_create_private_job = true;
            }
        }
        // Modes 8, 9 and 16 search over groups the user may pick. A synthetic group that has only
        // a name is added for personal jobs, and mode 8 with an unsaved job also adds projects.
        if (mode == 8 || mode == 9 || mode == 16) {
            ArrayList<GroupInfoContent.GroupInfo> topGroups = new ArrayList<GroupInfoContent.GroupInfo>();
            collectGroups(ChatDataManager.getInstance().getCurrentGroupInfo(), topGroups, false);
            allItems.addAll(topGroups);
            if (!disable_create_private_job) {
                GroupInfoContent.GroupInfo privateGroup = new GroupInfoContent.GroupInfo();
                privateGroup.setGroup_name("个人");
                allItems.add(privateGroup);
            }
            if (mode == 8 && jobId.equals("")) {
                ArrayList<ProjectListContent.ProjectItemContent> projectItemList = ChatDataManager.getInstance().getProjectList();
                if (projectItemList != null) {
                    for (ProjectListContent.ProjectItemContent project : projectItemList) {
                        // Private projects are listed only when personal jobs are allowed; all
                        // other projects are always listed.
                        if (project.checkIsPrivateProject()) {
                            if (!disable_create_private_job) {
                                allItems.add(project);
                            }
                        } else {
                            allItems.add(project);
                        }
                    }
                }
            }
        } else if (mode == 18) {
            // Mode 18 lists the CRM group's visible subgroups and their users. Users are
            // deduplicated by id through the map, and collectUsers adds the groups to allItems
            // before the users are appended.
            HashMap<String, GroupInfoContent.GroupUser> allUsers = new HashMap<String, GroupInfoContent.GroupUser>();
            GroupInfoContent.GroupInfo crmGroup = ChatDataManager.getInstance().getCrmGroup("crm");
            if (crmGroup != null) {
                collectUsers(crmGroup, allUsers, false);
            }
            allItems.addAll(allUsers.values());
        } else {
            allItems.addAll(userList);
            // Outside mode 17 the overlay results are cleared so stale rows are not shown. In mode
            // 17 searchItems holds server results that must survive a refresh.
            if (mode != 17) {
                searchItems.clear();
            }
        }
    }

    /**
     * Walks the group tree depth-first. A group is included once the user has a parent role there,
     * and from then on upAdd is true, so its whole subtree is included. Example: root with no
     * role, child A with a role, grandchild B. Root is skipped; in A all users are taken only if
     * the user manages A, otherwise just the user; in B all users are taken.
     */
    private void collectUsers(GroupInfoContent.GroupInfo group, HashMap<String, GroupInfoContent.GroupUser> users, boolean upAdd) {
        if (group == null) {
            return;
        }
        if (upAdd || group.getParentUserRole(currentUser.getId(), true) != null) {
            allItems.add(group);
            if (group.getGroup_users() != null) {
                boolean manager = group.isCurGroupManagerOrUpGroupMem(currentUser.getId());
                for (GroupInfoContent.GroupUser groupUser : group.getGroup_users()) {
                    if (upAdd || manager) {
                        users.put(groupUser.getUser_id(), groupUser);
                    } else if (groupUser.getUser_id().equals(currentUser.getId())) {
                        users.put(groupUser.getUser_id(), groupUser);
                    }
                }
            }
            // Switching upAdd on here passes inclusion down to every descendant through the
            // recursive calls.
            upAdd = true;
        }
        if (group.getGroup_subs() == null) {
            return;
        }
        for (GroupInfoContent.GroupInfo child : group.getGroup_subs()) {
            collectUsers(child, users, upAdd);
        }
    }

    /**
     * Same walk as collectUsers but for groups only. Pre-order, so each parent comes before its
     * children in the result.
     */
    private void collectGroups(GroupInfoContent.GroupInfo group, ArrayList<GroupInfoContent.GroupInfo> groups, boolean upAdd) {
        if (group == null) {
            return;
        }
        if (upAdd || group.getParentUserRole(currentUser.getId(), true) != null) {
            groups.add(group);
            upAdd = true;
        }
        if (group.getGroup_subs() == null) {
            return;
        }
        for (GroupInfoContent.GroupInfo child : group.getGroup_subs()) {
            collectGroups(child, groups, upAdd);
        }
    }

    private void refreshMemberView() {
        // With no group, the tree of all users is shown and the old approver list is cleared. With
        // a group, the flat member list shows that group's users and the tree is hidden.
        if (groupId4.equals("")) {
            memberList.setVisibility(View.INVISIBLE);
            treeView.setVisibility(View.VISIBLE);
            belongGroupButton.setText("个人");
            approverOldList.clear();
            userList = ChatDataManager.getInstance().getAllGroupUsers();
        } else {
            userList.clear();
            memberList.setVisibility(View.VISIBLE);
            treeView.setVisibility(View.INVISIBLE);

            GroupInfoContent.GroupInfo subGroup = ChatDataManager.getInstance().findGroupInfo(groupId4);
            belongGroupButton.setText("");
            if (subGroup != null) {
                belongGroupButton.setText(subGroup.getGroup_name());
                userList.addAll(subGroup.getGroup_users());
            }
        }
        // The project label comes from the cached project when found, falling back to
        // projectTitle.
        if (projectId.equals("")) {
            belongProjectButton.setText("项目:无");
        } else {
            ProjectListContent.ProjectItemContent projectItem = ChatDataManager.getInstance().findProjectById(projectId);
            if (projectItem != null) {
                belongProjectButton.setText(projectItem.getTitle());
            } else {
                belongProjectButton.setText(projectTitle);
            }
        }
        groupSearchAdapter.notifyDataSetChanged();
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * For a group, followers may come from every group returned by getGroupChain. Users appearing
     * in several groups are kept once by user id, and the first occurrence wins. The map makes
     * their order unspecified.
     */
    private void loadFollowerMembers() {
        if (groupId4.equals("")) {
            approverOldList.clear();
            userList = ChatDataManager.getInstance().getAllGroupUsers();
        } else {
            HashMap<String, GroupInfoContent.GroupUser> userMap = new HashMap<String, GroupInfoContent.GroupUser>();
            ArrayList<GroupInfoContent.GroupInfo> groupChain = ChatDataManager.getInstance().getGroupChain(groupId4);
            for (GroupInfoContent.GroupInfo subGroup : groupChain) {
                ArrayList<GroupInfoContent.GroupUser> subGroupUsers = subGroup.getGroup_users();
                for (GroupInfoContent.GroupUser user : subGroupUsers) {
                    if (!userMap.containsKey(user.getUser_id())) {
                        userMap.put(user.getUser_id(), user);
                    }
                }
            }
            for (Map.Entry<String, GroupInfoContent.GroupUser> entry : userMap.entrySet()) {
                userList.add(entry.getValue());
            }
        }
        groupSearchAdapter.notifyDataSetChanged();
    }

    public void submitCreateTask(ArrayList<String> selectedUidList) {
        final ProgressDialog progressDialog = DialogUtils.createTitledDialog(this, "");
        progressDialog.setTitle("提交中...");
        progressDialog.setCancelable(false);

        String sourceType;
        String sourceGroupId;
        // An empty groupId4 marks the task as coming from a direct chat rather than a group.
        if (groupId4.equals("")) {
            sourceType = "another_user_id";
            sourceGroupId = groupId4;
        } else {
            sourceType = "from_group_id";
            sourceGroupId = groupId4;
        }
        // The new task is due one hour from now in local time. Example: at 14:30 the trigger time
        // is "… 15:30", and at 23:30 the calendar rolls over to 00:30 of the next day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
        String triggerTime = df.format(calendar.getTime());

        CreateAndModifyTask.FileContent fileContent = null;
        // The message's file is attached only when a URL was passed in; a null URL means no
        // attachment.
        if (msgFileUrl != null) {
            fileContent = new CreateAndModifyTask.FileContent(msgFileUrl, msgFileLength);
        }

        ArrayList<String> followerIds = new ArrayList<String>();
        // The creator is always added as the task's only follower.
        followerIds.add(currentUser.getId());
        CreateAndModifyTask task = new CreateAndModifyTask("", sourceType, sourceGroupId,
                msgId, jobContent, triggerTime, fileContent, msgFileId, selectedUidList,
                followerIds, null, new CreateAndModifyTask.TaskCallback() {
            @Override
            public void start() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onFileUploaded(String url, String length) {

            }

            @Override
            public void onFileUploadFailed(CreateAndModifyTask.FileContent fileContent) {

            }

            @Override
            public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> remainFiles) {

            }

            @Override
            public void onJobResult(JobListContent.JobItemContent taskContent) {
                // This callback closes the screen after a delay and reports the job id through
                // showUndoToast.
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
                CommonUtils.showUndoToast(taskContent.getId());
            }

            @Override
            public void onFinish() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
        task.start();
    }

    public void addTokenUser(GroupInfoContent.GroupUser su) {
        // Duplicates are detected by nickname, so a second user with the same nickname as an
        // existing token gets no token of its own. Removal uses the user id.
        if (!tokenRoot.hasToken(su.getNickname())) {
            EditTokenView.Token token = new EditTokenView.Token();
            token.setName(su.getNickname());
            token.setTag(su);
            token.setId(su.getUser_id());
            tokenRoot.addToken(token);
        }
    }

    @Override
    public void onSelectionChanged(TreeNodeInfo<Object> node, boolean selected) {
        // In modes 3, 5 and 11 the token bar mirrors tree selection. In mode 18 any selection
        // event, whether selected or not, returns the node at once.
        if (mode == 3 || mode == 5 || mode == 11) {
            GroupInfoContent.GroupUser su = (GroupInfoContent.GroupUser) node.getNodeId();
            if (selected) {
                addTokenUser(su);
            } else {
                tokenRoot.removeTokenById(su.getUser_id());
            }
        } else if (mode == 18) {
            handleResultItem(node.getNodeId());
        }
    }

    private void handleResultItem(Object object) {
        // A group is returned only if the current user manages it or belongs to a group above it;
        // otherwise the tap is ignored. A user is always returned.
        if (object instanceof GroupInfoContent.GroupInfo) {
            GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) object;
            if (group.isCurGroupManagerOrUpGroupMem(currentUser.getId())) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_GROUP_ID_KEY", group.getGroup_id());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (object instanceof GroupInfoContent.GroupUser) {
            GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) object;
            Intent intent = new Intent();
            intent.putExtra("INTENT_USER_ID_KEY", user.getUser_id());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCollectClicked(TreeNodeInfo<Object> node, OrganizationSelectAdapter.ViewHolder viewHolder) {
        Object object = node.getNodeId();
        // Only project rows react to the collect control.
        if (object instanceof ProjectListContent.ProjectItemContent) {
            toggleProjectFav((ProjectListContent.ProjectItemContent) object);
        }
    }

    private void toggleProjectFav(final ProjectListContent.ProjectItemContent project) {
        // On success the project is marked with is_fav "0", the cached list holding it is saved
        // again, and the tree is refreshed to show the change.
        ProjectStatusRequest task = new ProjectStatusRequest(project, false);
        task.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent result) {
                dismissProgress();
                if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                    project.setIs_fav("0");

                    ArrayList<ProjectListContent.ProjectItemContent> projects = ChatDataManager.getInstance().getProjectList();
                    ChatDataManager.getInstance().saveProjects(projects);
                    listAdapter.refresh();
                }
            }
        });
        task.execute2();
    }

    /**
     * Central handler for taps from both the tree (fromSearch false) and the search overlay
     * (fromSearch true); mode 8 behaves differently for the two.
     */
    private void onItemChosen(Object object, boolean fromSearch) {
        if (mode == 18) {
            handleResultItem(object);
        } else if (mode == 1) {
            // With a group id, mode 1 moves that group under the tapped group on the server.
            // Without one, it just returns the tapped group's id.
            if (groupId4 != null && !groupId4.equals("")) {
                GroupInfoContent.GroupInfo targetGroup = (GroupInfoContent.GroupInfo) object;
                BindGroupTask bindGroupTask = new BindGroupTask(targetGroup);
                bindGroupTask.executeOnExecutor(BaseRequest.executor);
            } else {
                GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) object;
                Intent intent = new Intent();
                intent.putExtra("INTENT_GROUP_ID_KEY", group.getGroup_id());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (mode == 9 || mode == 16 || mode == 10) {
            // Anything other than a group, such as the synthetic personal entry if it is not a
            // GroupInfo, returns "" as the group id.
            String groupId = "";
            if (object instanceof GroupInfoContent.GroupInfo) {
                groupId = ((GroupInfoContent.GroupInfo) object).getGroup_id();
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
            setResult(RESULT_OK, intent);
            finish();
        } else if (mode == 8) {
            // Projects return their source group and id directly. Groups and the string entries go
            // through the checks below.
            if (!(object instanceof GroupInfoContent.GroupInfo) && !(object instanceof String)) {
                if (object instanceof ProjectListContent.ProjectItemContent) {
                    ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) object;
                    groupId4 = project.getFrom_group_id();
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_ID_KEY", groupId4);
                    intent.putExtra("INTENT_PROJECT_ID_KEY", project.getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                String groupId = "";
                boolean forwardCrossDep = false;
                if (object instanceof GroupInfoContent.GroupInfo) {
                    GroupInfoContent.GroupInfo subGroup = (GroupInfoContent.GroupInfo) object;
                    if (!jobId.equals("")) {
                        // For a saved job, every responsible user in groupUserList must belong to
                        // the new group, otherwise a dialog blocks the move.
                        if (!subGroup.checkAllInGroup(groupUserList)) {
                            String notInGroupPrompt = "有责任人不属于“" + subGroup.getGroup_name() + "”,请返回修改";
                            DialogUtils2.createTitledDialog(this, "").setMessage(notInGroupPrompt)
                                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create().show();
                            return;
                        }
                    }
                    groupId = subGroup.getGroup_id();
                } else if (object.equals("跨部门项目")) {
                    forwardCrossDep = true;
                }
                // Proceeds unless a saved job is being set to its current group and its project is
                // not cross-department. Example: jobId "j1", groupId4 "g1", tapped g1, ordinary
                // project: the screen just finishes.
                if (forwardCrossDep || jobId.equals("") || !groupId.equals(groupId4) || isCrossDeptProject()) {
                    // Saved job: the cross-department entry and a cross-department project with no
                    // group open the project chooser, and any other choice saves the new group on
                    // the server.
                    if (!jobId.equals("")) {
                        if (forwardCrossDep) {
                            ActivityNavigator.startChooseProject(this, jobId, groupId4, projectId, jobCycleEnable,
                                    forwardCrossDep, groupUserList);
                        } else if (isCrossDeptProject() && groupId.equals("")) {
                            ActivityNavigator.startChooseProject(this, jobId, groupId4, projectId, jobCycleEnable,
                                    false, null);
                        } else {
                            if (jobCycleEnable.equals("1")) {
                                final String finalGroupId = groupId;
                                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SetProjectGroupTask task = new SetProjectGroupTask(finalGroupId, "" + which);
                                        task.executeOnExecutor(BaseRequest.executor);
                                    }
                                };
                                TaskEditChoiceDialog dialog = TaskEditChoiceDialog.create2(ChooseOrganizationActivity.this, false, false, okListener);
                                dialog.show3();
                            } else {
                                SetProjectGroupTask task = new SetProjectGroupTask(groupId, "0");
                                task.executeOnExecutor(BaseRequest.executor);
                            }
                        }
                    } else {
                        // Unsaved job: a different group clears the project. A search tap returns
                        // at once; a tree tap continues to the project chooser for the new group.
                        if (!groupId4.equals(groupId)) {
                            projectId = "";
                        }
                        groupId4 = groupId;
                        if (fromSearch) {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_GROUP_ID_KEY", groupId4);
                            intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            ActivityNavigator.startChooseProject(this, jobId, groupId4, projectId, jobCycleEnable,
                                    forwardCrossDep, groupUserList);
                        }
                    }
                } else {
                    finish();
                }
            }
        } else if (mode == 7) {
            // Manage mode opens the detail screen of the tapped group or user and keeps this
            // screen open.
            if (object instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) object;
                ActivityNavigator.startSettingGroupDetail(this, group.getGroup_id());
            } else if (object instanceof GroupInfoContent.GroupUser) {
                GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) object;
                ActivityNavigator.startUserInfo(this, groupUser);
            }
        } else if (mode == 0 || mode == 32) {
            Object item = object;
            // A favourite contact resolves to a user when its group id is empty, otherwise to the
            // group.
            if (object instanceof ContactFavContent) {
                ContactFavContent favContent = (ContactFavContent) object;
                if (favContent.getGroup_id().equals("")) {
                    item = ChatDataManager.getInstance().getGroupUser(favContent.getAnother_uid());
                } else {
                    item = ChatDataManager.getInstance().findGroupInfo(favContent.getGroup_id());
                }
            }
            if (item instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) item;
                CommonUtils.shareFileToGroup(ChooseOrganizationActivity.this, groupInfo.getGroup_id(), shareFile);
            } else if (item instanceof GroupInfoContent.GroupUser) {
                GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) item;
                // Tapping oneself does nothing. After starting a chat with another user the file
                // is passed along and this screen closes; sharing to a group does not finish here.
                if (!groupUser.getUser_id().equals(currentUser.getId())) {
                    ActivityNavigator.startUserChat(this, groupUser.getUser_id(), groupUser.getNickname(), groupUser.getAvatar(), shareFile, "");
                    finish();
                }
            }
        } else if (mode == 25) {
            Object item = object;
            if (object instanceof ContactFavContent) {
                ContactFavContent favContent = (ContactFavContent) object;
                if (favContent.getGroup_id().equals("")) {
                    item = ChatDataManager.getInstance().getGroupUser(favContent.getAnother_uid());
                } else {
                    item = ChatDataManager.getInstance().findGroupInfo(favContent.getGroup_id());
                }
            }
            if (item instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) item;
                CommonUtils.shareTextToGroup(this, groupInfo.getGroup_id(), shareText);
            } else if (item instanceof GroupInfoContent.GroupUser) {
                GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) item;
                // Mode 25 forwards text. Tapping oneself is ignored, and starting a chat leaves
                // this screen open.
                if (!groupUser.getUser_id().equals(currentUser.getId())) {
                    ActivityNavigator.startUserChat((Activity) this, groupUser.getUser_id(), groupUser.getNickname(), groupUser.getAvatar(),
                            (GroupFileListContent.GroupFileContent) null, shareText);
                }
            }
        } else if (mode == 17) {
            // Mode 17 navigates only: groups and the two string entries open project lists, and
            // projects open their detail route.
            if (object instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) object;
                ActivityNavigator.startGroupProjectList(this, groupInfo.getGroup_id(), false, false, null, null);
            } else if (object instanceof ProjectListContent.ProjectItemContent) {
                ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) object;
                Router.getInstance().open("project/detail/" + project.getId());
            } else if (object instanceof String) {
                String projectType = (String) object;
                if (projectType.equals("个人")) {
                    ActivityNavigator.startGroupProjectList(this, "", false, false, null, null);
                } else if (projectType.equals("跨部门项目")) {
                    ActivityNavigator.startGroupProjectList(this, "", true, false, null, null);
                }
            }
        }
    }

    @Override
    public void onItemClicked(TreeNodeInfo<Object> node) {
        // Tree taps never count as search taps, so mode 8 continues to the project chooser instead
        // of returning directly.
        onItemChosen(node.getNodeId(), false);
    }

    public void filterProjects(final String keyword) {
        // Case-insensitive title substring match over the cached projects. Resetting
        // searchFinished lets the head and foot rows show again for the new text.
        searchEmptyHint.setVisibility(View.INVISIBLE);
        searchFinished = false;
        searchItems.clear();
        ArrayList<ProjectListContent.ProjectItemContent> projectItemList = ChatDataManager.getInstance().getProjectList();

        for (ProjectListContent.ProjectItemContent projectItem : projectItemList) {
            if (projectItem.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
                searchItems.add(projectItem);
            }
        }
        updateSearchEmptyState(keyword);
    }

    public void updateSearchEmptyState(String keyword) {
        // While typing and before a server search, the foot offers a server search and the head
        // appears only when nothing matched locally. Example: "abc" with no local match shows
        // both; after a successful server search both stay hidden. Empty text hides both.
        if (!searchFinished && keyword.length() != 0) {
            if (searchItems.size() > 0) {
                setSearchHeadVisible(false);
            } else {
                setSearchHeadVisible(true);
            }
            setSearchFootVisible(true);
        } else {
            setSearchHeadVisible(false);
            setSearchFootVisible(false);
        }
        groupSearchAdapter.notifyDataSetChanged();
        if (projectSearchAdapter != null) {
            projectSearchAdapter.notifyDataSetChanged();
        }
    }

    public void filterSearch(String keyword) {
        searchItems.clear();
        // An empty keyword lists everything. Otherwise matching is a case-insensitive substring
        // test, and the else-if chains add each item at most once.
        if (keyword.equals("")) {
            searchItems.addAll(allItems);
        } else {
            for (Object object : allItems) {
                // Users match on nickname, then email, then phone.
                if (object instanceof GroupInfoContent.GroupUser) {
                    GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) object;
                    if (groupUser.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
                        searchItems.add(groupUser);
                    } else if (groupUser.getEmail().toLowerCase().contains(keyword.toLowerCase())) {
                        searchItems.add(groupUser);
                    } else if (groupUser.getPhone().toLowerCase().contains(keyword.toLowerCase())) {
                        searchItems.add(groupUser);
                    }
                } else if (object instanceof GroupInfoContent.GroupInfo) {
                    GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) object;
                    if (groupInfo.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
                        searchItems.add(groupInfo);
                    }
                } else if (object instanceof ProjectListContent.ProjectItemContent) {
                    ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) object;
                    // A project also matches on a derived group label: its source group's name,
                    // the cross-department label, or the personal label when it has no source
                    // group.
                    String groupName = "";
                    if (!project.getFrom_group_id().equals("")) {
                        GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(project.getFrom_group_id());
                        if (groupInfo != null) {
                            groupName = groupInfo.getGroup_name();
                        }
                    } else {
                        if (project.getIs_crossdep().equals("true")) {
                            groupName = "跨部门项目";
                        } else {
                            groupName = "个人";
                        }
                    }
                    if (project.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
                        searchItems.add(project);
                    } else if (groupName.toLowerCase().contains(keyword.toLowerCase())) {
                        searchItems.add(project);
                    }
                }
            }
        }
        groupSearchAdapter.notifyDataSetChanged();
    }

    private String joinUserIds(ArrayList<GroupInfoContent.GroupUser> users) {
        // Joins ids with "|" and drops the trailing separator. Example: [u1, u2] gives "u1" then
        // "u1|u2|" then "u1|u2". Null or empty gives "".
        StringBuilder userIds = new StringBuilder();
        if (users == null || users.size() == 0) {
            return userIds.toString();
        } else {
            for (GroupInfoContent.GroupUser user : users) {
                userIds = userIds.append(user.getUser_id());
                userIds = userIds.append("|");
            }
            userIds.deleteCharAt(userIds.length() - 1);
        }
        return userIds.toString();
    }

    private boolean isUserSelected(GroupInfoContent.GroupUser user) {
        // Compares by user id, not by object identity, because the set may hold a different
        // GroupUser instance for the same user.
        for (Object object : selectedSet) {
            if (!(object instanceof GroupInfoContent.GroupUser)) {
                continue;
            }
            GroupInfoContent.GroupUser su = (GroupInfoContent.GroupUser) object;
            if (su.getUser_id().equals(user.getUser_id())) {
                return true;
            }
        }
        return false;
    }

    public void loadCustomerTemplate() {
        CustomerTemplateTask task = new CustomerTemplateTask();
        task.setListener(new RequestCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(BaseContent result) {
                // Results are stored without any UI change, so a missing result is simply ignored.
                if (result == null) {
                    return;
                }
                SettingApplicationListContent.CustomerTemplateListContent content =
                        (SettingApplicationListContent.CustomerTemplateListContent) result;
                if (content == null) {
                    return;
                }
                ChatDataManager.getInstance().saveShenpiCustomSteps(content.getExt_info());
            }
        });
        task.execute2();
    }

    private boolean isInOriginalList(GroupInfoContent.GroupUser user) {
        // True when the user's id is in the caller's list. In modes 5, 11 and 18 onCreate has
        // already emptied that list.
        if (groupUserList == null) {
            return false;
        }
        for (GroupInfoContent.GroupUser originalUser : groupUserList) {
            if (user.getUser_id().equals(originalUser.getUser_id())) {
                return true;
            }
        }
        return false;
    }

    private boolean isCrossDeptProject() {
        ProjectListContent.ProjectItemContent project = ChatDataManager.getInstance().findProjectById(projectId);
        // Cross-department status is a string flag "true"; a project missing from the cache counts
        // as not cross-department.
        if (project != null && project.getIs_crossdep().equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 44 returns from the project chooser. A picked cross-department project clears
        // the group. A cancel on an unsaved job with no group or project falls back to a group
        // containing the user when personal jobs are disabled.
        if (requestCode == 44) {
            if (resultCode == RESULT_OK) {
                projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
                ProjectListContent.ProjectItemContent project = ChatDataManager.getInstance().findProjectById(projectId);
                if (project != null && project.getIs_crossdep().equals("true")) {
                    groupId4 = "";
                }
            } else if (resultCode == RESULT_CANCELED && requestCode == 44) {
                if (jobId.equals("") && groupId4.equals("") && projectId.equals("")) {
                    if (currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null) {
                        if (currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
                            groupId4 = CommonUtils.findGroupIdContainingUser(currentUser.getId());
                        }
                    }
                }
            }
            if (mode == 5) {
                refreshMemberView();
            }
            // RESULT_OK with the current group, project and visibility is set even after a cancel.
            // Mode 8 passes it straight up by finishing, while other modes keep it for when the
            // screen closes.
            Intent intent = new Intent();
            intent.putExtra("INTENT_GROUP_ID_KEY", groupId4);
            intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
            intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
            setResult(RESULT_OK, intent);
            if (mode == 8) {
                finish();
            }
        } else if (requestCode == 36) {
            // Request 36 accepts both RESULT_OK and code 3. The group and project are taken from
            // the data, a missing project becomes "", and the new values go out through
            // sendJobVisibleResult.
            if (resultCode == RESULT_OK || resultCode == 3) {
                groupId4 = data.getStringExtra("INTENT_GROUP_ID_KEY");
                String expandedProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
                if (expandedProjectId != null) {
                    projectId = expandedProjectId;
                } else {
                    projectId = "";
                }
                refreshMemberView();
                sendJobVisibleResult();
            }
        }
    }

    private void sendJobVisibleResult() {
        // Only mode 5 reports group, project and visibility, using result code 3.
        if (mode == 5) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_GROUP_ID_KEY", groupId4);
            intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
            intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
            setResult(3, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the search overlay first; only a second press reaches the normal back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE) {
            searchCover.setVisibility(View.GONE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void startProjectSearch(String keyword) {
        // Any running search is cancelled and forgotten before page 1 starts, so results of an old
        // keyword are not appended to the new list.
        searchItems.clear();
        if (projectSearchTask != null) {
            projectSearchTask.cancel(true);
            projectSearchTask = null;
        }
        projectSearchAdapter.notifyDataSetChanged();
        projectSearchTask = new ProjectSearchTask(1, keyword);
        projectSearchTask.executeOnExecutor(BaseRequest.executor);
    }

    public class SetJobVisibleTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = null;
        private BaseContent result = null;
        private String visible = "";
        private String type = "";

        public SetJobVisibleTask(String visible, String type) {
            this.visible = visible;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The session user is read on the background thread. Without one, result stays null
            // and onPostExecute takes the failure path of checkResponseSuccess.
            UserProfile userProfile = UserSession.getCurrentUser();
            if (userProfile != null) {
                result = ServerApi.setJobVisible(userProfile.getId(), userProfile.getToken(), jobId, visible, type);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            dialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                // jobVisible changes only after the server accepts, and the returned result and
                // the button are updated with it.
                jobVisible = visible;
                sendJobVisibleResult();
                updateJobVisibleView();
                if (jobVisible.equals("group_all")) {
                    CommonUtils.showToast("已设置为部门成员可见", 10);
                } else {
                    CommonUtils.showToast("已设置为仅责任人可见", 10);
                }
            } else {
                CommonUtils.showToast("设置失败，请稍候重试！", 10);
            }
            super.onPostExecute(unused);
        }
    }

    public class AddOwnersTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = null;
        private BaseContent result = null;
        private ArrayList<GroupInfoContent.GroupUser> users = null;
        private String type;

        public AddOwnersTask(ArrayList<GroupInfoContent.GroupUser> users, String type) {
            this.users = users;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Ids are joined as "id1|id2". With no current user, no request is made and result
            // stays null.
            String userIds = joinUserIds(users);
            if (currentUser != null) {
                result = ServerApi.setJobOwners(currentUser.getId(), currentUser.getToken(), jobId, userIds, type);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            dialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                // Success returns the owners with result code 3, closes the screen, and sets the
                // shared needRefreshJob flag.
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
                intent.putExtra("INTENT_JOB_ID_KEY", jobId);
                intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
                setResult(3, intent);
                finish();
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
                AppConstants.needRefreshJob = true;
            } else {
                CommonUtils.showToast("操作失败", 10);
            }
            super.onPostExecute(unused);
        }
    }

    public class AddFollowersTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = null;
        private BaseContent result = null;
        private ArrayList<GroupInfoContent.GroupUser> users = null;
        private String type;

        public AddFollowersTask(ArrayList<GroupInfoContent.GroupUser> users, String type) {
            this.users = users;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String userIds = joinUserIds(users);
            if (currentUser != null) {
                result = ServerApi.setJobFollowers(currentUser.getId(), currentUser.getToken(), jobId, userIds, type);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            dialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                Intent intent = new Intent();
                // Same as AddOwnersTask but returns followers with result code 48.
                intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
                setResult(48, intent);
                finish();
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
                AppConstants.needRefreshJob = true;
            } else {
                CommonUtils.showToast("操作失败", 10);
            }
            super.onPostExecute(unused);
        }
    }

    public class AddMembersTask extends AsyncTask<Void, Void, Void> {
        String tag = "";
        private ProgressDialog dialog = null;
        private ArrayList<GroupInfoContent.GroupUser> users;
        private BaseContent result;
        private boolean selfIncluded = false;

        AddMembersTask(ArrayList<GroupInfoContent.GroupUser> users) {
            this.users = users;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String userIds = "";
            // An empty list sends nothing and leaves result null.
            if (users == null || users.size() == 0) {
                return null;
            } else {
                for (GroupInfoContent.GroupUser user : users) {
                    // Builds "id1|id2" and notes whether the current user is among the added
                    // members.
                    userIds = userIds + user.getUser_id();
                    if (users.indexOf(user) < users.size() - 1) {
                        userIds = userIds + "|";
                    }
                    if (user.getUser_id().equals(currentUser.getId())) {
                        selfIncluded = true;
                    }
                }
                result = ServerApi.addGroupMembers(currentUser.getId(), currentUser.getToken(), groupId4, userIds, false);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // On success each added user is copied with role 0 into the department in the local
            // cache. The root group captured before the moves is set again afterwards.
            super.onPostExecute(unused);
            dialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                GroupInfoContent.GroupInfo curGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
                for (GroupInfoContent.GroupUser user : users) {
                    GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) user.clone();
                    groupUser.setUser_role(0);
                    ChatDataManager.getInstance().moveUserToDepartment(groupUser, groupId4);
                }
                // When the current user joined the department, the socket connection is dropped
                // and the project list is reloaded.
                if (selfIncluded) {
                    ChatDataManager.getInstance().disconnectSocket();
                    ChatDataManager.getInstance().createProjectTask().execute2();
                }
                ChatDataManager.getInstance().setRootGroup(curGroup);
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
            } else {
                // Error code 60042 gets its own dialog from showMemberLimitDialog; every other
                // failure shows a generic toast.
                if (result != null && result.getErrorcode().equals("60042")) {
                    CommonUtils.showMemberLimitDialog(ChooseOrganizationActivity.this);
                } else {
                    CommonUtils.showToast("添加成员失败", 10);
                }
            }
        }
    }

    public class AddManagersTask extends AsyncTask<Void, Void, Void> {
        String tag = "";
        private ProgressDialog dialog = null;
        private ArrayList<GroupInfoContent.GroupUser> users;
        private BaseContent result;

        AddManagersTask(ArrayList<GroupInfoContent.GroupUser> users) {
            this.users = users;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String userIds = "";
            if (users == null || users.size() == 0) {
                return null;
            } else {
                // Index loop joining ids with "|", e.g. three users give "a|b|c".
                for (int i = 0; i < users.size(); i++) {
                    userIds += users.get(i).getUser_id();
                    if (i < users.size() - 1) {
                        userIds += "|";
                    }
                }
                result = ServerApi.setOrganizationManagers("set", currentUser.getId(), currentUser.getToken(),
                        currentUser.getCom_info().getId(), userIds);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            dialog.cancel();
            // On success each new manager id is recorded on the session user, and the saved user
            // is refreshed.
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                for (GroupInfoContent.GroupUser user : users) {
                    currentUser.addOrganizationManager(user.getUser_id());
                }
                UserSession.refreshSavedUser(ChooseOrganizationActivity.this);
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
            } else {
                CommonUtils.showToast("添加成员失败", 10);
            }
        }
    }

    public class AddGroupMembersTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = null;
        String tag = "";
        private ArrayList<GroupInfoContent.GroupInfo> groupInfos;
        private BaseContent result;

        AddGroupMembersTask(ArrayList<GroupInfoContent.GroupInfo> groups) {
            this.groupInfos = groups;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An empty department list sends nothing, so result stays null.
            String groupIds = "";
            if (groupInfos == null || groupInfos.size() == 0) {
                return null;
            } else {
                for (GroupInfoContent.GroupInfo groupInfo : groupInfos) {
                    // Builds "g1|g2" from the selected departments of the user in groupId4.
                    groupIds = groupIds + groupInfo.getGroup_id();
                    if (groupInfos.indexOf(groupInfo) < groupInfos.size() - 1) {
                        groupIds = groupIds + "|";
                    }
                }
                result = ServerApi.setUserGroups(currentUser.getId(), currentUser.getToken(),
                        currentUser.getCom_info().getId(), groupId4, groupIds);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            dialog.cancel();
            // On success the customer data is refreshed if the user is in CRM. If the user edited
            // their own departments, groups not in the list are left, the socket reconnects and
            // projects reload.
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                if (ChatDataManager.getInstance().isUserInCrm(groupId4)) {
                    ChatDataManager.getInstance().refreshCustomerData();
                }

                if (groupId4.equals(currentUser.getId())) {
                    ArrayList<String> groupIds = new ArrayList<String>();
                    for (GroupInfoContent.GroupInfo groupInfo : groupInfos) {
                        groupIds.add(groupInfo.getGroup_id());
                    }
                    ChatDataManager.getInstance().leaveGroupsNotIn(groupIds);
                    ChatDataManager.getInstance().reconnectSocket();
                    ChatDataManager.getInstance().createProjectTask().execute2();
                }
                GroupInfoContent.GroupInfo oldRootGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
                // The cached user is removed from the root group and a role-0 copy is added to
                // each chosen department. The earlier root group is then restored.
                ChatDataManager.getInstance().removeUserFromRootGroup(groupId4);
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(groupId4);
                for (GroupInfoContent.GroupInfo groupInfo : groupInfos) {
                    GroupInfoContent.GroupUser groupUserNew = (GroupInfoContent.GroupUser) groupUser.clone();
                    groupUserNew.setUser_role(0);
                    ChatDataManager.getInstance().moveUserToDepartment(groupUserNew, groupInfo.getGroup_id());
                }

                ChatDataManager.getInstance().setRootGroup(oldRootGroup);
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
            } else {
                CommonUtils.showToast("添加成员失败", 10);
            }
        }
    }

    public class BindGroupTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog dialog = null;
        private GroupInfoContent.GroupInfo targetGroup;

        BindGroupTask(GroupInfoContent.GroupInfo group) {
            targetGroup = group;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the new parent of the group in groupId4.
            result = ServerApi.setParentGroup(currentUser.getId(), currentUser.getToken(), groupId4, targetGroup.getGroup_id());
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            dialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                // Customer data is refreshed only when the moved group is the current group or one
                // of its children. The local tree is then updated to match the server.
                if (ChatDataManager.getInstance().isCurrentOrChildGroup(groupId4)) {
                    ChatDataManager.getInstance().refreshCustomerData();
                }
                ChatDataManager.getInstance().moveDepartment(groupId4, targetGroup.getGroup_id());
                IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
            } else {
                CommonUtils.showToast("操作失败!", 10);
            }
        }
    }


    /***********************CustomerTemplateTask***********************/
    private class CustomerTemplateTask extends BaseRequest {

        @Override
        protected BaseContent buildContent() {
            return ServerApi.getCustomerTemplates();
        }
    }

    /***********************ProjectSearchTask***********************/
    public class ProjectSearchTask extends AsyncTask<Void, Void, Void> {
        private int page;
        private String keyword;
        private ProjectListContent result;

        public ProjectSearchTask(int page, String keyword) {
            this.page = page;
            // The keyword is lowercased before it is sent.
            this.keyword = keyword.toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = ServerApi.searchProjects(currentUser.getId(), currentUser.getToken(), keyword, "" + page);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Page 1 replaces the list with a full-screen spinner and clears old rows. Later pages
            // only show loading in the footer and append.
            if (page == 1) {
                searchList.setVisibility(View.INVISIBLE);
                searchLoading.setVisibility(View.VISIBLE);
                searchMoreHelper.hideFooter();
                searchEmptyHint.setVisibility(View.GONE);
                searchItems.clear();
                projectSearchAdapter.notifyDataSetChanged();
            } else {
                searchMoreHelper.showLoading();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // Cleared first so the load-more footer can start the next page. A task cancelled with
            // cancel(true) does not reach onPostExecute, as AsyncTask runs onCancelled instead.
            projectSearchTask = null;
            searchLoading.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                searchFinished = true;
                if (result.getData() != null) {
                    searchItems.addAll(result.getData());
                    // a full page of 20 means more results may follow
                    if (result.getData().size() == 20) {
                        searchMoreHelper.showClickToLoad();
                        searchPage = page + 1;
                    } else {
                        searchMoreHelper.hideFooter();
                    }
                }
                updateSearchEmptyState(searchEdit.getText().toString());
            } else {
                // A failed later page restores the click-to-load footer so the page can be
                // retried. A failed first page shows only the empty hint.
                if (page != 1) {
                    searchMoreHelper.showClickToLoad();
                }
            }
            if (searchItems.isEmpty()) {
                searchEmptyHint.setVisibility(View.VISIBLE);
            } else {
                searchEmptyHint.setVisibility(View.INVISIBLE);
            }
        }
    }


    /***********************SetProjectGroupTask***********************/
    public class SetProjectGroupTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = null;
        private BaseContent result = null;
        private String groupId;
        private String type;

        public SetProjectGroupTask(String groupId, String type) {
            this.groupId = groupId;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile userProfile = UserSession.getCurrentUser();
            if (userProfile != null) {
                result = ServerApi.setJobGroup(userProfile.getId(), userProfile.getToken(), jobId, groupId, type);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createTitledDialog(ChooseOrganizationActivity.this, "提交中...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            dialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ChooseOrganizationActivity.this, false)) {
                // On success the job's group is stored, the project is cleared, and the project
                // chooser opens for the new group.
                groupId4 = groupId;
                projectId = "";
                ActivityNavigator.startChooseProject(ChooseOrganizationActivity.this, jobId,
                        groupId4, "", jobCycleEnable, false, null);
            } else {
                CommonUtils.showToast("设置失败，请稍候重试！", 10);
            }
            super.onPostExecute(unused);
        }
    }


    /***********************MemberListAdapter***********************/
    public class MemberListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        public int getCount() {
            // Rows come straight from userList, which refreshMemberView and loadFollowerMembers
            // replace or refill before notifying.
            return userList == null ? 0 : userList.size();
        }

        public Object getItem(int position) {
            return userList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View bindView(int position, View convertView) {
            MemberViewHolder viewHolder = null;
            if (convertView == null || convertView.getTag() != null) {
                convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
                viewHolder = new MemberViewHolder();

                viewHolder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
                viewHolder.infoText = (TextView) convertView.findViewById(R.id.contact_info);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
                viewHolder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MemberViewHolder) convertView.getTag();
            }
            GroupInfoContent.GroupUser member = (GroupInfoContent.GroupUser) getItem(position);
            viewHolder.nameText.setText(member.getNickname());
            ImageLoader.getInstance().displayImage(member.getAvatar(), viewHolder.avatar,
                    DefaultBitmaps.getTransparent(), resourceHolder);
            viewHolder.selectHint.setVisibility(View.GONE);
            viewHolder.infoText.setVisibility(View.GONE);

            // Users from the caller's original list show a hint instead of the select icon and
            // cannot be toggled in onItemClick.
            if (isInOriginalList(member)) {
                viewHolder.selectHint.setVisibility(View.VISIBLE);
                viewHolder.selectIcon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            }
            // The icon reflects selection by user id through isUserSelected.
            if (isUserSelected(member)) {
                viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
            } else {
                viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
            }
            return convertView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = getItem(position);
            if (object instanceof GroupInfoContent.GroupUser) {
                final GroupInfoContent.GroupUser member = (GroupInfoContent.GroupUser) object;
                // Disabled members ignore taps.
                if (member.isDisable()) {
                    return;
                }
                final MemberViewHolder viewHolder = (MemberViewHolder) view.getTag();
                // An unselected member who is not from the original list is added to the token bar
                // and the selection. A selected one is removed from both.
                if (!isUserSelected(member) && !isInOriginalList(member)) {
                    addTokenUser(member);
                    selectedSet.add(member);
                    viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                } else if (isUserSelected(member)) {
                    tokenRoot.removeTokenById(member.getUser_id());
                    removeFromSelected(member);
                    viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
            }
        }

        public void removeFromSelected(GroupInfoContent.GroupUser removedUser) {
            // Stops right after the removal, because continuing the for-each loop after changing
            // the HashSet would throw ConcurrentModificationException.
            for (Object object : selectedSet) {
                if (!(object instanceof GroupInfoContent.GroupUser)) {
                    continue;
                }
                GroupInfoContent.GroupUser su = (GroupInfoContent.GroupUser) object;
                if (su.getUser_id().equals(removedUser.getUser_id())) {
                    selectedSet.remove(su);
                    break;
                }
            }
        }

        public void removeAndNotify(GroupInfoContent.GroupUser groupUser) {
            // Only acts while the member list is on screen, so removals from the token bar do not
            // touch the selection when the tree is showing.
            if (memberList.getVisibility() == View.VISIBLE) {
                removeFromSelected(groupUser);
                notifyDataSetChanged();
            }
        }

        public class MemberViewHolder {
            ImageView avatar;
            TextView nameText;
            TextView infoText;
            ImageView selectIcon;
            TextView selectHint;
        }
    }


    /***********************GroupSearchAdapter***********************/
    public class GroupSearchAdapter extends BaseAdapter {

        public int getCount() {
            return searchItems == null ? 0 : searchItems.size();
        }

        public Object getItem(int position) {
            return searchItems == null ? null : searchItems.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        private void bindGroupView(final ContactViewHolder viewHolder, final GroupInfoContent.GroupInfo groupInfo) {
            // Groups get a select icon only in mode 18, and only when the user may pick them (the
            // same rule as handleResultItem).
            if (mode == 18) {
                if (groupInfo.isCurGroupManagerOrUpGroupMem(currentUser.getId())) {
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                    if (listAdapter.isSelected(groupInfo)) {
                        viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                    } else {
                        viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                    }
                } else {
                    viewHolder.selectIcon.setVisibility(View.GONE);
                }
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }
            viewHolder.infoText.setVisibility(View.GONE);
            viewHolder.selectHint.setVisibility(View.GONE);
            viewHolder.operateHint.setVisibility(View.GONE);
            viewHolder.nameText.setText(groupInfo.getGroup_name());
            ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), viewHolder.avatar,
                    DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
            // Tapping a group row commits it through onItemChosen as a search tap.
            viewHolder.frontRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemChosen(groupInfo, true);
                }
            });
        }

        private void bindProjectView(final ContactViewHolder viewHolder, final ProjectListContent.ProjectItemContent projectItem) {
            viewHolder.selectIcon.setVisibility(View.GONE);
            viewHolder.infoText.setVisibility(View.GONE);
            viewHolder.selectHint.setVisibility(View.GONE);
            viewHolder.operateHint.setVisibility(View.GONE);
            viewHolder.nameText.setText(projectItem.getTitle());
            viewHolder.avatar.setImageResource(R.drawable.ic_project_big);

            // Tapping a project row commits it as a search tap; in mode 8 that returns its group
            // and id.
            viewHolder.frontRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemChosen(projectItem, true);
                }
            });
        }

        private void bindUserView(final ContactViewHolder viewHolder, final GroupInfoContent.GroupUser groupUser) {
            viewHolder.infoText.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(groupUser.getNickname());
            viewHolder.infoText.setText(groupUser.getGroup_hint());
            ImageLoader.getInstance().displayImage(groupUser.getAvatar(), viewHolder.avatar,
                    DefaultBitmaps.getTransparent(), resourceHolder);
            viewHolder.selectHint.setVisibility(View.GONE);
            viewHolder.operateHint.setVisibility(View.GONE);

            // Users the tree adapter marks as preselected cannot be changed here: the icon is
            // hidden, a hint shows (selectHint in mode 5, operateHint otherwise), and taps do
            // nothing.
            if (listAdapter.isPreselected(groupUser)) {
                viewHolder.selectIcon.setVisibility(View.GONE);
                if (mode == 5) {
                    viewHolder.selectHint.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.operateHint.setVisibility(View.VISIBLE);
                }
                viewHolder.frontRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            } else {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
                if (listAdapter.isSelected(groupUser)) {
                    viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                } else {
                    viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                }
                viewHolder.frontRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling goes through the tree adapter by user id, and the icon is
                        // updated here right away.
                        if (listAdapter.isSelected(groupUser)) {
                            viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
                            listAdapter.setUserSelected(groupUser.getUser_id(), false);
                        } else {
                            viewHolder.selectIcon.setImageResource(R.drawable.icon_contact_select);
                            listAdapter.setUserSelected(groupUser.getUser_id(), true);
                        }
                    }
                });
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
                viewHolder = new ContactViewHolder();

                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
                viewHolder.infoText = (TextView) convertView.findViewById(R.id.contact_info);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
                viewHolder.frontRoot = (RelativeLayout) convertView.findViewById(R.id.front);
                viewHolder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
                viewHolder.operateHint = (TextView) convertView.findViewById(R.id.contact_operate_hint);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) convertView.getTag();
            }
            Object object = getItem(position);
            // Rows are dispatched by item type; other types keep the recycled view's previous
            // content.
            if (object instanceof GroupInfoContent.GroupUser) {
                GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) object;
                bindUserView(viewHolder, groupUser);
            } else if (object instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) object;
                bindGroupView(viewHolder, groupInfo);
            } else if (object instanceof ProjectListContent.ProjectItemContent) {
                ProjectListContent.ProjectItemContent projectItem = (ProjectListContent.ProjectItemContent) object;
                bindProjectView(viewHolder, projectItem);
            }
            return convertView;
        }

        public class ContactViewHolder {
            ImageView avatar;
            TextView nameText;
            TextView infoText;
            ImageView selectIcon;
            RelativeLayout frontRoot;
            TextView selectHint;
            TextView operateHint;
        }
    }


    /***********************ProjectSearchAdapter***********************/
    public class ProjectSearchAdapter extends BaseAdapter {
        public int getCount() {
            return searchItems.size();
        }

        public Object getItem(int position) {
            return searchItems.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ProjectViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
                viewHolder = new ProjectViewHolder();
                viewHolder.thumbRoot = (RelativeLayout) convertView.findViewById(R.id.project_root);
                viewHolder.collectRoot = (LinearLayout) convertView.findViewById(R.id.project_collect_root);
                viewHolder.progressText = (TextView) convertView.findViewById(R.id.project_progress_text);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.project_name);
                viewHolder.progressPercentText = (TextView) convertView.findViewById(R.id.project_progress_percent);
                viewHolder.numText = (TextView) convertView.findViewById(R.id.project_num_text);
                viewHolder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProjectViewHolder) convertView.getTag();
            }
            final ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) getItem(position);
            viewHolder.nameText.setText(project.getTitle());
            viewHolder.thumbRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Router.getInstance().open("project/detail/" + project.getId());
                }
            });
            viewHolder.collectRoot.setVisibility(View.GONE);

            // Archived projects ("1") show only the archived label. The others show progress
            // parsed as an integer (0 when unparsable) and "complete/total" counts, e.g. "3/10".
            if (project.getIs_archive().equals("1")) {
                viewHolder.collectRoot.setVisibility(View.GONE);
                viewHolder.progressPercentText.setVisibility(View.GONE);
                viewHolder.numText.setVisibility(View.GONE);
                viewHolder.progressText.setText("已归档");
            } else {
                int progress = CommonUtils.parseIntOrDefault(project.getProgress(), 0);
                viewHolder.progressText.setText("" + progress);
                viewHolder.numText.setText(project.getComplete_count() + "/" + project.getTotal_count());
            }
            String groupNameHtml = "";
            // The subtitle is HTML: a grey owner string for cross-department projects, then the
            // status in red for one status text and grey for the other. An empty subtitle hides
            // the line.
            if (project.getIs_crossdep().equals("true")) {
                groupNameHtml += "<font color=#AAAAAA" + ">" + project.getOwnerString() + "&nbsp&nbsp" + "</font>";
            }
            if (project.getProjectStatusText().equals("延期")) {
                groupNameHtml += "<font color=#FE6363" + ">" + "延期" + "</font>";
            } else if (project.getProjectStatusText().equals("未开始")) {
                groupNameHtml += "<font color=#AAAAAA" + ">" + "未开始" + "</font>";
            }
            if (groupNameHtml.equals("")) {
                viewHolder.groupNameText.setVisibility(View.GONE);
            } else {
                viewHolder.groupNameText.setVisibility(View.VISIBLE);
                viewHolder.groupNameText.setText(Html.fromHtml(groupNameHtml));
            }
            return convertView;
        }

        public class ProjectViewHolder {
            RelativeLayout thumbRoot;
            LinearLayout collectRoot;
            TextView progressText;
            TextView numText;
            TextView nameText;
            TextView groupNameText;
            TextView progressPercentText;
        }
    }

}
