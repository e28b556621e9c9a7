/*
 * Shows one project's settings screen and lets the user archive or restore it, delete it, or
 * follow or unfollow it. The project is loaded by id from ChatDataManager in onUserChanged, and
 * refreshView then fills every row and rebuilds the custom-field views from the cached project.
 * Each server change runs in an AsyncTask that shows a non-cancelable progress dialog first, calls
 * ServerApi with the current user's id and token, and on success updates the project and
 * ChatDataManager before refreshing the screen. The activity result starts as RESULT_CANCELED and
 * changes only after a successful change, so the caller learns whether anything was modified.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.DropDownMenu;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The project field stays null until onUserChanged assigns it; click handlers and the tasks read
 * that same instance, so edits made through it also change the object held by ChatDataManager.
 */
public class SettingProjectActivity extends GroupsBaseActivity {

    private LinearLayout titlebarLeftBtn;
    private LinearLayout titlebarRightBtn;
    private TextView titlebarLeftText;

    private ProjectListContent.ProjectItemContent project;

    // 项目id
    private String projectId;
    // 项目名称
    private TextView nameText;
    private RelativeLayout nameRoot;

    // 项目描述
    private RelativeLayout descRoot;
    private TextView descText;

    // 项目状态
    private TextView creatorText;
    private TextView statusText;
    private RelativeLayout statusRoot;
    private RelativeLayout startRoot;
    private RelativeLayout endRoot;
    private TextView startText;
    private TextView endText;
    /**
     * Declared but not read or written by any method here.
     */
    private GregorianCalendar startCalendar = null;
    private GregorianCalendar endCalendar = null;
    /**
     * Neither format is used by the methods here; dates are shown through CommonUtils.toDateOnly
     * instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 项目成员
    private TextView groupNameText;
    private RelativeLayout groupRoot;
    private RelativeLayout memberRoot;
    private TextView ownerText;
    private RelativeLayout ownerRoot;
    private TextView memberText;
    private RelativeLayout followerRoot;
    private TextView followerText;

    private GroupInfoContent.GroupInfo group;
    private LinearLayout contentRoot;
    // 自定义项相关
    private ArrayList<ShenpiCustomItemContent> customItems;
    private CustomItemViewBuilder itemBuilder;
    private VoiceRecordHelper activityHelper;
    private ScrollView scrollView;
    /**
     * Opaque ARGB colour passed to CustomItemViewBuilder each time the custom items are rendered.
     */
    private int statusColor = 0xFF3C3C3D;

    private LinearLayout statusArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_project);

        // The id is the only input; the project itself is looked up later in onUserChanged, so a
        // missing extra leaves projectId null and that lookup decides whether the screen stays
        // open.
        projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");

        activityHelper = new VoiceRecordHelper(this);
        // The helper is bound to the root view before initViews so it exists when initCustomItems
        // later hands it to the item builder.
        activityHelper.bindViews(savedInstanceState, findViewById(R.id.root));

        initViews();
        // Reported to the caller unless a later successful task or child activity replaces it with
        // RESULT_OK or 51.
        setResult(Activity.RESULT_CANCELED);
    }

    private void initViews() {
        titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titlebarLeftText.setText("");

        scrollView = (ScrollView) findViewById(R.id.scrollview1);
        contentRoot = (LinearLayout) findViewById(R.id.content_root);
        nameRoot = (RelativeLayout) findViewById(R.id.setting_project_ajust_name_root);
        nameText = (TextView) findViewById(R.id.setting_project_name);

        descRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_desc_root);
        descText = (TextView) findViewById(R.id.setting_project_desc);

        statusRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_statu_root);
        statusText = (TextView) findViewById(R.id.setting_project_statu);
        creatorText = (TextView) findViewById(R.id.setting_project_creator);
        groupNameText = (TextView) findViewById(R.id.setting_project_group_name);
        groupRoot = (RelativeLayout) findViewById(R.id.setting_project_group_root);
        memberRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_member_root);
        memberText = (TextView) findViewById(R.id.setting_project_member);
        ownerRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_owner_root);
        ownerText = (TextView) findViewById(R.id.setting_project_owner);
        followerRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_follower_root);
        followerText = (TextView) findViewById(R.id.setting_project_follower);

        startRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_start_root);
        startText = (TextView) findViewById(R.id.setting_project_start);

        endRoot = (RelativeLayout) findViewById(R.id.setting_project_adjust_end_root);
        endText = (TextView) findViewById(R.id.setting_project_end);

        // Reads project without a null check, so this row depends on onUserChanged having set the
        // project before it is tapped.
        memberRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.startMemberList(SettingProjectActivity.this, project.getMember_uids(), "");
            }
        });
        memberText = (TextView) findViewById(R.id.setting_project_member);

        // Tapping the status row is ignored until the project is loaded, and again when the user
        // lacks edit rights; otherwise it opens the archive or restore prompt.
        statusRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (project != null) {
                    if (project.checkEditRight())
                        restoreConnection();
                }
            }
        });

        titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titlebarRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });

        statusArrow = (LinearLayout)findViewById(R.id.setting_project_statu_arrow);
    }

    /**
     * Builds a new CustomItemViewBuilder over customItems every time and lets it add its views to
     * contentRoot; the change listener is empty, so edits made in these views are not saved by
     * this screen.
     */
    private void initCustomItems() {

        itemBuilder = new CustomItemViewBuilder(topActivity, "", null, customItems, activityHelper, contentRoot, scrollView, new CustomItemViewBuilder.ItemChangeListener() {
            @Override
            public void onItemChanged(ShenpiCustomItemContent item) {
            }
        }, statusColor);
        itemBuilder.renderItems();
    }

    /**
     * Refreshes customItems from ChatDataManager's template list, then copies the value, files,
     * value name and values of each project ext_info entry into the template item with the same
     * key. Example: ext_info holding key "budget" with a value overwrites the value fields of the
     * template item keyed "budget"; template items with no matching key keep what they had.
     * Entries whose value is null are skipped.
     */
    private void mergeExtInfo() {
        customItems = ChatDataManager.getInstance().getShenpiCustomItems();
        // customItems has already been reassigned at this point, so a project with no ext_info
        // still renders the template items unmerged.
        if (project.getExt_info() == null || customItems == null)
            return;
        for (ShenpiCustomItemContent newInfo : project.getExt_info()) {
            for (ShenpiCustomItemContent oldInfo : customItems) {
                if (newInfo.getKey().equals(oldInfo.getKey()) && newInfo.getValue() != null) {
                    // Writes into the value objects of the items getShenpiCustomItems returned,
                    // not into separate ones.
                    oldInfo.getValue().setValue(newInfo.getValue().getValue());
                    oldInfo.getValue().setFiles(newInfo.getValue().getFiles());
                    oldInfo.getValue().setValue_name(newInfo.getValue().getValue_name());
                    oldInfo.getValue().setValues(newInfo.getValue().getValues());
                }
            }
        }
    }

    /**
     * Redraws every row from the current project; called after loading and after each successful
     * server change, so it must be safe to run many times.
     */
    private void refreshView() {
        if (project != null) {
            nameText.setText(project.getTitle());
            descText.setText(project.getContent());
            statusText.setText(project.getProjectStatusText());
            startText.setText(CommonUtils.toDateOnly(project.getDate_start()));
            endText.setText(CommonUtils.toDateOnly(project.getDate_end()));

            // A null member list shows as 0 rather than failing.
            int num = (project.getMember_uids()!=null)?project.getMember_uids().size():0;
            memberText.setText(""+num);
            ownerText.setText(CommonUtils.joinUserNamesFromIds(project.getOwner_uids()));
            // Cross-department projects hide the group row and list followers by name; all other
            // projects hide the follower row and show the originating group instead.
            if (project.getIs_crossdep().equals("true")) {
                groupRoot.setVisibility(View.GONE);
                followerText.setText(CommonUtils.joinUserNamesFromIds(project.getFollower_uids()));
            } else {
                followerRoot.setVisibility(View.GONE);
                GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(project.getFrom_group_id());
                // An empty group id means no originating group, so the member and owner rows are
                // hidden and the group name is cleared.
                if (project.getFrom_group_id().equals("")) {
                    memberRoot.setVisibility(View.GONE);
                    ownerRoot.setVisibility(View.GONE);
                    groupNameText.setText("");
                } else {
                    if (group != null) {
                        groupNameText.setText(group.getGroup_name());
                        memberRoot.setVisibility(View.VISIBLE);
                        ownerRoot.setVisibility(View.VISIBLE);
                    } else {
                        groupNameText.setText(project.getFrom_group_name());
                        memberRoot.setVisibility(View.GONE);
                        ownerRoot.setVisibility(View.GONE);
                    }
                }
            }
            // Prefers the creator's nickname inside the originating group and falls back to the
            // nickname stored on the project; either way the creation date follows it.
            GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(project.getFrom_group_id(), project.getUser_id());
            if (groupUser != null) {
                creatorText.setText(groupUser.getNickname() + "" + CommonUtils.toDateOnly(project.getCreated()));
            } else {
                creatorText.setText(project.getNickname() + "" + CommonUtils.toDateOnly(project.getCreated()));
            }

            // The arrow shows only to users with edit rights, matching the status-row click
            // handler, which does nothing for other users.
            if (project.checkEditRight()) {
                statusArrow.setVisibility(View.VISIBLE);
            } else {
                statusArrow.setVisibility(View.GONE);
            }
        }

        mergeExtInfo();

        // Old custom views are removed before rebuilding so that repeated refreshes do not stack
        // duplicate rows in contentRoot.
        if (customItems != null && !customItems.isEmpty()) {
            if (contentRoot.getChildCount() > 0) {
                contentRoot.removeAllViews();
            }
            initCustomItems();
        }
    }

    /**
     * Builds the dropdown from the user's rights: one entry needs delete right, one needs edit
     * right, cross-department projects get an entry chosen by whether the current user already
     * follows the project, and the last entry is always added. The selected label is then compared
     * with each action's label in order, and the first match runs.
     */
    private void showMoreMenu() {

        ArrayList<String> lsData = new ArrayList<>();

        if (project.checkDeleteRight())
            lsData.add("");
        if (project.checkEditRight())
            lsData.add("");
        if (project.getIs_crossdep().equals("true")) {
            if (project.isFollower(currentUser.getId())) {
                lsData.add("");
            } else {
                lsData.add("");
            }
        }
        lsData.add("");

        DropDownMenu.OnItemSelectedListener itemSelectedListener = new DropDownMenu.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Object value) {
                String menu = (String) value;
                if (menu.equals("")) {
                    confirmDelete();
                } else if (menu.equals("")) {
                    // Copying a project is gated by CommonUtils.checkProfessionalAccess before the
                    // copy screen is opened.
                    if (CommonUtils.checkProfessionalAccess(SettingProjectActivity.this, "")) {
                        ActivityNavigator.startCopyProject(SettingProjectActivity.this, projectId, project.getFrom_group_id());
                    }
                } else if (menu.equals("")) {
                    ActivityNavigator.startCreateProject(SettingProjectActivity.this, project);
                } else if (menu.equals("")) {
                    suspendConnection(true);
                } else if (menu.equals("")) {
                    suspendConnection(false);
                }
            }
        };

        DropDownMenu menu = new DropDownMenu(this, lsData, itemSelectedListener);
        menu.show(titlebarRightBtn);
    }

    /**
     * Deletion runs only after the positive button is pressed; the negative button just closes the
     * dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SettingProjectActivity.this, "");
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new DeleteTask().executeOnExecutor(BaseRequest.executor);
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called when the signed-in user is set or changes; re-reads the project from the cache and
     * closes the screen when this user has no project with that id.
     */
    @Override
    public void onUserChanged(boolean addAccount) {
        project = ChatDataManager.getInstance().findProjectById(projectId);
        if (project == null)
            finish();
        else
            refreshView();
    }

    /**
     * Works on a copy of the follower ids, so the project's own list changes only after the server
     * accepts the new list in FollowerTask. true appends the current user's id and false removes
     * its first occurrence.
     */
    private void suspendConnection(boolean deor) {
        ArrayList<String> follower_uids = new ArrayList<>();
        if (project.getFollower_uids() != null) {
            follower_uids.addAll(project.getFollower_uids());
        }
        if (deor)
            follower_uids.add(currentUser.getId());
        else
            follower_uids.remove(currentUser.getId());
        new FollowerTask(follower_uids).executeOnExecutor(BaseRequest.executor);
    }

    /**
     * Sends the whole new follower list, not a single add or remove, and on success stores that
     * same list on the project.
     */
    private class FollowerTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog progressDialog;

        private ArrayList<String> followerIds;

        public FollowerTask(ArrayList<String> followerIds) {
            this.followerIds = followerIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no current user no request is made and result stays null, leaving
            // checkResponseSuccess to judge the missing response.
            if (currentUser != null) {
                result = ServerApi.updateProjectFollowers(currentUser.getId(), currentUser.getToken(), projectId, joinWithBar(followerIds));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // The dialog is always dismissed, whether the update succeeded or failed.
            progressDialog.dismiss();

            if (CommonUtils.checkResponseSuccess(result, SettingProjectActivity.this, false)) {
                setResult(RESULT_OK);
                project.setFollower_uids(followerIds);
                // The changed project is passed to updateProjects in a one-item list so the cache
                // matches what the server now holds.
                ArrayList<ProjectListContent.ProjectItemContent> projects = new ArrayList<>();
                projects.add(project);
                ChatDataManager.getInstance().updateProjects(projects);
                refreshView();
                CommonUtils.showToast("", 10);
            } else {
                CommonUtils.showToast("", 10);
            }

            super.onPostExecute(res);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(SettingProjectActivity.this, "");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Joins ids with "|" and no separator at the ends, as the follower update request expects;
     * ["a","b","c"] gives "a|b|c", one id gives that id alone, and an empty list gives "".
     */
    private String joinWithBar(ArrayList<String> arrays) {
        StringBuilder result = new StringBuilder();
        for (String item : arrays) {
            if (result.length() > 0)
                result.append("|");
            result.append(item);
        }
        return result.toString();
    }

    /**
     * Unlike the other tasks, a failed delete does nothing further here: the screen stays open and
     * the result code is not changed.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            result = ServerApi.deleteProject(currentUser.getId(), currentUser.getToken(), projectId);
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            progressDialog.dismiss();

            if (CommonUtils.checkResponseSuccess(result, SettingProjectActivity.this, false)) {
                // A result code of its own, set apart from RESULT_OK so the caller can tell a
                // deletion from an ordinary change.
                setResult(51);
                // The project is dropped from both the main project list and the temporary list,
                // since archived projects are kept in the latter.
                ChatDataManager.getInstance().removeProject(project.getId());
                ChatDataManager.getInstance().removeTempProject(project.getId());
                finish();
            }

            super.onPostExecute(res);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(SettingProjectActivity.this, "");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Despite its name this toggles archiving: an archived project ("1") gets a prompt to restore
     * it with ArchiveTask(false), and any other value goes through a prompt and then
     * confirmComplete to archive it.
     */
    public void restoreConnection() {
        if (project == null)
            return;
        if (project.getIs_archive().equals("1")) {
            AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SettingProjectActivity.this, "");
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new ArchiveTask(false).executeOnExecutor(BaseRequest.executor);
                }
            }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SettingProjectActivity.this, "");
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmComplete();
                }
            }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Compares the counts with equals, so they must match exactly; 5 of 5 archives at once, while
     * 3 of 5 first shows a warning that the user must confirm.
     */
    public void confirmComplete() {
        if (project.getComplete_count().equals(project.getTotal_count())) {
            new ArchiveTask(true).executeOnExecutor(BaseRequest.executor);
        } else {
            AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SettingProjectActivity.this, "\u672c\u9879\u76ee\u8fd8\u6709\u672a\u5b8c\u6210\u7684\u4efb\u52a1");
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new ArchiveTask(true).executeOnExecutor(BaseRequest.executor);
                }
            }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * archived is the state being requested: true archives the project and false restores it.
     */
    private class ArchiveTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog progressDialog;

        private boolean archived;

        public ArchiveTask(boolean archived) {
            this.archived = archived;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = ServerApi.archiveProject(currentUser.getId(), currentUser.getToken(), projectId, archived);
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            progressDialog.dismiss();

            if (CommonUtils.checkResponseSuccess(result, SettingProjectActivity.this, false)) {
                setResult(RESULT_OK);
                // The local flag is set only after the server accepts the change, so a failed
                // request leaves the project as it was.
                project.setIs_archive(archived ? "1" : "0");
                ArrayList<ProjectListContent.ProjectItemContent> projectList = ChatDataManager.getInstance().getProjectList();
                // Archived projects move from the main list into the temporary list and restored
                // ones move back, and the main list is then saved whole.
                if (project.getIs_archive().equals("1")) {
                    projectList.remove(project);
                    ChatDataManager.getInstance().addTempProject(project);
                } else {
                    projectList.add(project);
                    ChatDataManager.getInstance().removeTempProject(project.getId());
                }
                ChatDataManager.getInstance().saveProjects(projectList);
                refreshView();
            }

            super.onPostExecute(res);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(SettingProjectActivity.this, "");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 34 is the only one handled; a RESULT_OK from it is passed on to this
        // activity's own caller, and other codes and results leave the current result unchanged.
        if (requestCode == 34) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
            }
        }
    }
}
