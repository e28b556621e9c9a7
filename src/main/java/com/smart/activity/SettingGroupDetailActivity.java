/*
 * Shows the settings screen for one department in an organization and lets an allowed user rename
 * it, change its picture, move or disband it, and add or remove members and subgroups. onCreate
 * binds the views and reads the group id. Each onResume reloads the group from ChatDataManager,
 * sets row visibility and enablement by the user's role, and then rebuilds the member grid.
 * Changes run as AsyncTasks on BaseRequest.executor: the server call runs in the background, then
 * local state and the shared root group are updated on the UI thread. Avatar changes go through
 * camera or gallery, then crop, then upload.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ChoiceDialog2;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Department settings screen. The group id comes from the launching intent, and the group data is
 * re-read from ChatDataManager on every resume.
 */
public class SettingGroupDetailActivity extends GroupsBaseActivity{

    private LinearLayout titleLeftButton;
    private TextView titleLeftText;
    private RelativeLayout peopleRoot;
    private RelativeLayout ownerRoot;
    private TextView ownerText;
    private ImageView ownerArrow;
    private RelativeLayout nameRoot;
    private TextView nameText;
    private RelativeLayout picRoot;
    private ImageView picImage;
    private RelativeLayout parentRoot;
    private TextView parentHint;
    private TextView parentText;
    private ImageView parentArrow;
    private RelativeLayout childRoot;
    private Button disbandButton;

    /**
     * Department currently shown. It is replaced in onResume and changed in place by the rename,
     * upload and remove tasks, so a new onResume drops any copy held elsewhere.
     */
    private GroupInfoContent.GroupInfo groupInfo = null;

    /**
     * Cache file used for the avatar. takePhoto, the camera result and the crop result all point
     * it at the same tmpUpload.jpg path.
     */
    private String photoPath;
    /**
     * Department id from the intent extra INTENT_GROUP_ID_KEY. It is the target of rename, picture
     * change, member removal and navigation.
     */
    private String currentGroupId;

    /**
     * Non-null while a rename request is in flight. showRenameDialog starts no second one, and
     * onRenameResult clears it.
     */
    private RenameTask renameTask = null;
    /**
     * Non-null while an avatar upload is in flight. The crop result starts no second upload, and
     * onUploadResult clears it.
     */
    private UploadAvatarTask uploadTask = null;
    /**
     * Non-null while a delete request is in flight. setLabel starts no second one, and
     * onDisbandResult clears it at the start of its work.
     */
    private DisbandTask disbandTask = null;
    /**
     * Horizontal gap between grid cells. It starts at 4dp and is recomputed in suspendConnection
     * before cells are placed, and every add*Item call uses it for left margins.
     */
    private int itemSpacing = CommonUtils.dpToPx(4);
    @Override
    public void onUserChanged(boolean isLogined) {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before restoreConnection calls findViewById, or every lookup
        // would return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_group_detail);

        Intent intent = getIntent();
        // A missing extra leaves this null, and the later lookups and server calls then use that
        // null id.
        currentGroupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");

        restoreConnection();
        // Views are bound before the id is handed to the base class.
        setGroupId(currentGroupId);
    }

    @Override
    public boolean onCustomEvent(Object evt) {
        // Membership is checked on every custom event before the base class handles it.
        checkGroupMembership();
        return super.onCustomEvent(evt);
    }

    /**
     * Binds all views and attaches the click handlers for the title bar and each settings row. It
     * is called once from onCreate, before refreshGroupInfo or suspendConnection touch any field.
     */
    public void restoreConnection() {
        // top bar
        titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("");

        // body
        peopleRoot = (RelativeLayout)findViewById(R.id.setting_group_people_root);

        // menu items
        ownerRoot = (RelativeLayout)findViewById(R.id.setting_groups_ajust_owner_root);
        ownerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument is passed as true.
                ActivityNavigator.startGroupMemberManage(SettingGroupDetailActivity.this, currentGroupId, true);
            }
        });

        nameRoot = (RelativeLayout)findViewById(R.id.setting_groups_ajust_name_root);
        nameRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        picRoot = (RelativeLayout)findViewById(R.id.setting_groups_ajust_pic_root);
        picRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarOptions();
            }
        });

        parentRoot = (RelativeLayout)findViewById(R.id.setting_groups_ajust_parent_root);
        parentRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens organization selection with mode 1 and this group id, for choosing a new
                // parent.
                ActivityNavigator.startChooseOrganization(SettingGroupDetailActivity.this, 1, currentGroupId, null);
            }
        });

        childRoot = (RelativeLayout)findViewById(R.id.setting_groups_ajust_child_root);
        childRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startCreateDepartment(SettingGroupDetailActivity.this, currentGroupId);
            }
        });

        disbandButton = (Button)findViewById(R.id.setting_groups_disband_root);
        disbandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disband button reuses the delete confirmation with this screen's own group
                // id. On success DisbandTask finishes the activity because the ids match.
                setLabel(currentGroupId);
            }
        });

        // menu items
        ownerText = (TextView)findViewById(R.id.setting_groups_ajust_owner_text);
        ownerArrow = (ImageView)findViewById(R.id.setting_groups_ajust_owner_arrow);
        nameText = (TextView)findViewById(R.id.setting_groups_ajust_name_text);
        parentHint = (TextView)findViewById(R.id.setting_groups_ajust_parent_hint);
        parentText = (TextView)findViewById(R.id.setting_groups_ajust_parent_text);
        parentArrow = (ImageView)findViewById(R.id.setting_groups_ajust_parent_arrow);
        picImage = (ImageView)findViewById(R.id.setting_groups_ajust_pic_img);
    }

    /**
     * Fills the common rows and applies permissions in three tiers: organization managers keep
     * every row; a user whose role in the parent or in this group is "2" can disband but cannot
     * move the group; everyone else gets read-only owner and parent rows and loses rename,
     * picture, child and disband. The special-group checks run last, so they override the tier
     * choice. This must run before suspendConnection, which reads ownerRoot.isEnabled() to decide
     * whether to add the add and delete cells.
     */
    public void refreshGroupInfo()
    {
        // Roles are compared as strings. A null role simply fails the "2" checks below.
        String parent_role = groupInfo.getParentUserRole(currentUser.getId(), false);
        String role_own = groupInfo.getUserRole(currentUser.getId());

        // common items
        ownerText.setText(joinAdminNames(groupInfo));
        nameText.setText(groupInfo.getGroup_name());

        ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), picImage, DefaultBitmaps.getGroupDefaultHead(), resourceHolder);

        // parent
        GroupInfoContent.GroupInfo pinfo = groupInfo.getDepartment(groupInfo.getParent_id());
        if (pinfo != null) {
            parentText.setText(pinfo.getGroup_name());
        }
        if (currentUser.isOrganizationManager()) {
            parentHint.setText("调整所属上级部门");
            disbandButton.setVisibility(View.VISIBLE);
        } else if ((parent_role != null && parent_role.equals("2")) || (role_own != null && role_own.equals("2"))) {
            disbandButton.setVisibility(View.VISIBLE);

            parentRoot.setEnabled(false);
            parentArrow.setVisibility(View.INVISIBLE);
            parentHint.setText("所属上级部门");
        } else {
            ownerRoot.setEnabled(false);
            ownerArrow.setVisibility(View.INVISIBLE);
            parentRoot.setEnabled(false);
            parentArrow.setVisibility(View.INVISIBLE);
            parentHint.setText("所属上级部门");

            nameRoot.setVisibility(View.GONE);
            picRoot.setVisibility(View.GONE);
            childRoot.setVisibility(View.GONE);
            disbandButton.setVisibility(View.GONE);
        }
        // for no department case
        if (groupInfo.getGroup_special().equals("no_group")) {
            parentRoot.setVisibility(View.GONE);
            disbandButton.setVisibility(View.GONE);
            picRoot.setVisibility(View.GONE);
            nameRoot.setVisibility(View.GONE);
            childRoot.setVisibility(View.GONE);
        }else if (!groupInfo.getGroup_special().equals("")) {
            parentRoot.setVisibility(View.GONE);
            disbandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the member grid from scratch: users first, then subgroups, then an add cell and
     * possibly a delete cell, placed by absolute margins in a RelativeLayout. begEdit switches
     * every cell into delete mode. The delete cell calls this method again with the flag flipped.
     */
    public void suspendConnection(boolean begEdit) {
        ArrayList<GroupInfoContent.GroupInfo> subGroups = groupInfo.getGroup_subs();
        ArrayList<GroupInfoContent.GroupUser> users = groupInfo.getGroup_users();
        // Number of extra cells for the add and delete buttons. It is counted only when the owner
        // row is enabled.
        int hasInputer = 2;
        peopleRoot.removeAllViews();
        int userCnt = (users != null)?users.size():0;
        int groupCnt = (subGroups != null)?subGroups.size():0;
        int memberCount = userCnt + groupCnt;
        // the add and delete buttons take two extra cells
        int itemCount = memberCount + (ownerRoot.isEnabled() ? hasInputer : 0);

        // resize people root
        if (itemCount == 0) {
            peopleRoot.setVisibility(View.GONE);
        } else {
            peopleRoot.setVisibility(View.VISIBLE);
            // Columns are the screen width divided by a 70dp cell. One column is dropped when the
            // leftover width cannot fit a 4dp gap on each side of every cell. For example, at 1px
            // per dp on a 360px screen: 360/70 = 5, leftover 10 < 6*4 = 24, so 4 columns remain
            // and itemSpacing becomes (360-280)/5 = 16.
            int COL_PER_ROW = CommonUtils.getScreenWidthMinusDp(this, 0) / CommonUtils.dpToPx(70);
            if (CommonUtils.getScreenWidthMinusDp(this, 0) - CommonUtils.dpToPx(70) * COL_PER_ROW < (COL_PER_ROW + 1) * CommonUtils.dpToPx(4)) {
                -- COL_PER_ROW;
            }
            itemSpacing = (CommonUtils.getScreenWidthMinusDp(this, 0) - CommonUtils.dpToPx(70) * COL_PER_ROW) / (COL_PER_ROW + 1);

            // With no members only the add cell is shown, so one row is enough. Otherwise rows are
            // itemCount divided by columns, rounded up: 7 cells in 4 columns give 2 rows, 180dp
            // high.
            int rows = 1;
            if (memberCount > 0) {
                rows = itemCount / COL_PER_ROW;
                if (itemCount % COL_PER_ROW != 0) {
                    rows += 1;
                }
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)peopleRoot.getLayoutParams();
            lp.height = rows * CommonUtils.dpToPx(90);
            peopleRoot.setLayoutParams(lp);

            // Users fill the grid row-major from index 0. Subgroups continue at index userCnt, so
            // both lists share one sequence of cells.
            for (int i = 0 ; i < userCnt ; ++i)
            {
                addUserItem(peopleRoot, users.get(i), i % COL_PER_ROW, i / COL_PER_ROW, begEdit);
            }
            for (int i = 0 ; i < groupCnt ; ++i)
            {
                addGroupItem(peopleRoot, subGroups.get(i), (i+userCnt) % COL_PER_ROW, (i+userCnt) / COL_PER_ROW, begEdit);
            }
            if (ownerRoot.isEnabled()) {
                // The add cell sits right after the last member. The delete cell follows at
                // memberCount+1, which the two extra cells counted in itemCount allow for.
                addAddMemberItem(peopleRoot, memberCount % COL_PER_ROW, memberCount / COL_PER_ROW);

                // no department don't support del member
                if (memberCount > 0 && !(memberCount == 1 && groupCnt ==1 
                            && subGroups.get(0).getGroup_special().equals("no_group"))) {
                    addDeleteMemberItem(peopleRoot, (memberCount+1) % COL_PER_ROW, (memberCount+1) / COL_PER_ROW, begEdit);
                }
            } 
        }
    }

    /**
     * Adds the plus cell. In the no-department group it goes straight to the member-creation
     * route; otherwise it offers a choice between adding a member and creating a sub-department.
     */
    private void addAddMemberItem(ViewGroup parentView, int col, int row) {
        View view = getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);

        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText("");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupInfo.getGroup_special().equals("no_group")) {
                    Router.getInstance().open("mate/create/" + currentGroupId);
                } else {
                    showAddDialog();
                }
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        // Cell x is the cells to its left plus one gap per cell and one leading gap. With
        // itemSpacing 16 and 70px cells, column 2 starts at 140 + 48 = 188.
        lp.leftMargin = CommonUtils.dpToPx(70) * col + itemSpacing * (col+1);
        lp.topMargin = CommonUtils.dpToPx(90) * row;
        parentView.addView(view, lp);
    }

    /**
     * Adds the delete cell. It reuses the add-cell layout with a delete icon, and each tap
     * rebuilds the grid in the opposite edit mode.
     */
    private void addDeleteMemberItem(ViewGroup parentView, int col, int row, final boolean isEdit) {
        View view = getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);

        ImageView image = (ImageView)view.findViewById(R.id.icon);
        image.setImageResource(R.drawable.icon_delete_member);

        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText("");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEdit is captured when the cell is built. A tap in edit mode rebuilds with
                // false, and a tap in view mode rebuilds with true.
                suspendConnection(!isEdit);
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        lp.leftMargin = CommonUtils.dpToPx(70) * col + itemSpacing * (col+1);
        lp.topMargin = CommonUtils.dpToPx(90) * row;
        parentView.addView(view, lp);
    }

    /**
     * Adds one user cell. In edit mode a tap asks to remove the user from this group; otherwise it
     * opens the user's profile.
     */
    private void addUserItem(ViewGroup parentView, final GroupInfoContent.GroupUser user, int col, int row, boolean isEdit) {
        View view = getLayoutInflater().inflate(R.layout.temp_chat_person_item, null);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ImageView image = (ImageView)view.findViewById(R.id.temp_chat_person_image);
        ImageView deleteButton = (ImageView)view.findViewById(R.id.temp_chat_person_delete);
        TextView text = (TextView)view.findViewById(R.id.temp_chat_person_name);

        if (isEdit) {
            deleteButton.setVisibility(View.VISIBLE);

            // This listener replaces the empty one set above. The last setOnClickListener call
            // wins.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveUser(user);
                }
            });
        } else {
            deleteButton.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startUserInfo(SettingGroupDetailActivity.this, user);

                }
            });

        }
        ImageLoader.getInstance().displayImage(user.getAvatar(), image, DefaultBitmaps.getTransparent(), resourceHolder);
        text.setText(user.getNickname());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        lp.leftMargin = CommonUtils.dpToPx(70) * col + itemSpacing * (col+1);
        lp.topMargin = CommonUtils.dpToPx(90) * row;
        parentView.addView(view, lp);

    }

    /**
     * Adds one subgroup cell. In edit mode a tap asks to delete that subgroup, except for the
     * no-department group, which gets a no-op listener. Outside edit mode a tap opens that
     * subgroup's settings.
     */
    private void addGroupItem(ViewGroup parentView, final GroupInfoContent.GroupInfo group, int col, int row, boolean isEdit) {
        View view = getLayoutInflater().inflate(R.layout.temp_chat_person_item, null);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ImageView image = (ImageView)view.findViewById(R.id.temp_chat_person_image);
        ImageView deleteButton = (ImageView)view.findViewById(R.id.temp_chat_person_delete);
        TextView text = (TextView)view.findViewById(R.id.temp_chat_person_name);

        if (isEdit) {
            // no department don't support del member
            if (!group.getGroup_special().equals("no_group")) {
                deleteButton.setVisibility(View.VISIBLE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete confirmation is shared with the disband button, but here it
                        // receives the subgroup's id. DisbandTask therefore rebuilds the grid
                        // instead of finishing.
                        setLabel(group.getGroup_id());
                    }
                });
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                view.setOnClickListener(new CommonUtils.NoOpClickListener());
            }
        } else {
            deleteButton.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startGroupSetting(SettingGroupDetailActivity.this, group.getGroup_id());
                }
            });
        }

        ImageLoader.getInstance().displayImage(group.getGroup_pic(), image, DefaultBitmaps.getTransparent(), resourceHolder);
        text.setText(group.getGroup_name());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        lp.leftMargin = CommonUtils.dpToPx(70) * col + itemSpacing * (col+1);
        lp.topMargin = CommonUtils.dpToPx(90) * row;
        parentView.addView(view, lp);
    }

    /**
     * Asks for confirmation before removing a user. The dialog title includes the user's nickname,
     * and confirming starts a RemoveMemberTask without a guard against repeated starts.
     */
    private void confirmRemoveUser(final GroupInfoContent.GroupUser user) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SettingGroupDetailActivity.this, "" + user.getNickname() + "\"?");
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RemoveMemberTask removeTask = new RemoveMemberTask(user);
                removeTask.executeOnExecutor(BaseRequest.executor);
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers the two add actions. The tapped option is matched by its label text, so each label
     * must match its branch in the listener below.
     */
    public void showAddDialog() {
        final ArrayList<String> options = new ArrayList<String>();

        options.add("");
        options.add("新建下级部门");

        ChoiceDialog2 dialog = new ChoiceDialog2(SettingGroupDetailActivity.this, "", options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String opt = options.get(which);
                if (opt.equals("")) {
                    Router.getInstance().open("mate/create/" + currentGroupId);
                } else if (opt.equals("新建下级部门")) {
                    ActivityNavigator.startCreateDepartment(SettingGroupDetailActivity.this, currentGroupId);
                }
            }
        });

        // show3 is the display method used for this ChoiceDialog2.
        dialog.show3();
    }

    /**
     * Joins admin nicknames with commas and no trailing separator: admins A, B and C give "A,B,C".
     * A null group or an empty admin list gives an empty string.
     */
    private String joinAdminNames(GroupInfoContent.GroupInfo info) {
        String result = "";
        if (info != null) {
            ArrayList<GroupInfoContent.GroupUser> admins = info.getAdminUsers();
            for (int i = 0 ; i < admins.size() ; ++i) {
                result += admins.get(i).getNickname();
                if (i != admins.size() - 1) {
                    result += ",";
                }
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The group is re-read on every resume, so renames, moves or member changes made on other
        // screens appear when the user returns.
        groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(currentGroupId);
        // Order matters: refreshGroupInfo sets ownerRoot's enabled state, which suspendConnection
        // reads. The grid always starts outside edit mode.
        refreshGroupInfo();
        suspendConnection(false);
    }

    /**
     * Renames the current group on the server. The response is kept in a field because the task's
     * Void result carries nothing. On success the new name is written into groupInfo and the
     * shared root group is re-published.
     */
    private class RenameTask extends AsyncTask<Void, Void, Void>
    {
        private String newName;
        private BaseContent result;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestRename(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onRenameResult(result);
        }


        public RenameTask(String name)
        {
            newName = name;
        }

        protected Void requestRename(Void... params)
        {
            // Runs on the executor thread. Only the response is stored; no views are touched here.
            result = ServerApi.changeGroupName(currentUser.getId(), currentUser.getToken(), currentGroupId, newName);
            return null;
        }

        protected void onRenameResult(Void result)
        {
            // The progress dialog is always dismissed before the response is checked.
            if (null != progressDialog) {
                progressDialog.dismiss();
            }

            if (CommonUtils.checkResponseSuccess(this.result, SettingGroupDetailActivity.this, false)) {
                nameText.setText(newName);
                groupInfo.setGroup_name(newName);
                // The current root group is set again so other holders of ChatDataManager data see
                // the new name.
                ChatDataManager.getInstance().setRootGroup(ChatDataManager.getInstance().getCurrentGroupInfo());
            } else {
                CommonUtils.showToast("", 10);
            }

            // Clearing the guard allows another rename after this one, whether it succeeded or
            // failed.
            renameTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            // A non-cancelable progress dialog blocks further input until the result arrives.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(SettingGroupDetailActivity.this, "");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Confirms deletion of the group given by deleteId, which is this screen's group or one of its
     * subgroups. Confirming starts a DisbandTask unless one is already running.
     */
    public void setLabel(final String deleteId) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(SettingGroupDetailActivity.this, "");
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (disbandTask == null) {
                    disbandTask = new DisbandTask(deleteId);
                    disbandTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Deletes a group on the server. On success it updates chat data and either closes this screen
     * or redraws the grid.
     */
    private class DisbandTask extends AsyncTask<Void, Void, Void>
    {
        private String groupId;
        private BaseContent result;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestDisband(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onDisbandResult(result);
        }


        DisbandTask(String gid)
        {
            groupId = gid;
        }

        protected Void requestDisband(Void... params)
        {
            result = ServerApi.deleteGroup(currentUser.getId(), currentUser.getToken(), groupId);
            return null;
        }

        protected void onDisbandResult(Void result)
        {
            // The guard is cleared before anything else, so a later delete can start even if this
            // one failed.
            disbandTask = null;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (CommonUtils.checkResponseSuccess(this.result, SettingGroupDetailActivity.this, false)) {
                // Customer data is refreshed only when the deleted group is the current group or
                // one of its children. This is checked before deleteGroup removes it locally.
                boolean isCurrent = ChatDataManager.getInstance().isCurrentOrChildGroup(groupId);
                if (isCurrent) {
                    ChatDataManager.getInstance().refreshCustomerData();
                }
                ChatDataManager.getInstance().disconnectSocket();
                ChatDataManager.getInstance().deleteGroup(groupId, true);

                // Deleting this screen's own group ends the screen with a delay. Deleting a
                // subgroup only rebuilds the grid from groupInfo.
                if (groupId.equals(currentGroupId)) {
                    IKanApplication.finishActivityDelayed(SettingGroupDetailActivity.this);
                } else {
                    suspendConnection(false);
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(SettingGroupDetailActivity.this, "");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

    }

    /**
     * Lists the avatar sources in a titled item dialog. Taps are matched against the item's label
     * text: the first matching branch takes a photo and the second opens the gallery.
     */
    public void showAvatarOptions() {
        ArrayList<CharSequence> options = new ArrayList<CharSequence>();

        options.add("");
        options.add("");
        options.add("");

        final CharSequence[] itemArray = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builderSingle = DialogUtils2.createTitledDialog(this, "").setItems(itemArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog is dismissed before the camera or gallery activity starts.
                dialog.dismiss();
                CharSequence item = itemArray[whichButton];

                if (item.equals("")) {
                    SettingGroupDetailActivity.this.takePhoto();
                } else if (item.equals("")) {
                    SettingGroupDetailActivity.this.openGallery();
                }
            }
        });
        builderSingle.setTitle("");

        builderSingle.create().show();
    }

    /**
     * Asks for a new name in a text field and shows the keyboard after a delay.
     */
    private void showRenameDialog() {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        View dialogContent = DialogUtils2.createTextEntryView(this);
        builder.setView(dialogContent);

        final EditText editText = (EditText)dialogContent.findViewById(R.id.dialog_edit);
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed before it is measured. An empty result is ignored without a
                // message.
                String name = editText.getText().toString().trim();
                // The limit uses display width from getStringDisplayWidth, not character count, so
                // wide and narrow characters count differently against the limit of 8.
                int groupNameLength = CommonUtils.getStringDisplayWidth(name);

                if (groupNameLength > 8) {
                    CommonUtils.showToast("部门名称过长,请不要超过8个汉字或16个英文字符", 10);
                } else if (name != null && !name.equals("")) {
                    CommonUtils.hideKeyboard(SettingGroupDetailActivity.this, editText);

                    if (renameTask == null) {
                        renameTask = new RenameTask(name);
                        renameTask.executeOnExecutor(BaseRequest.executor);
                    }
                }
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
        CommonUtils.showKeyboardDelayed(this, editText);
    }

    /**
     * Handles the three steps of the avatar flow. Result 11 carries a "key_photos" list, and its
     * first photo goes to crop. Result 8 is the camera shot, which is rotated if needed and then
     * cropped. Result 12 is the crop, which starts the upload. Only RESULT_OK results take any of
     * these branches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Only the first selected photo is used.
            List<String> photos = (List<String>) extras.getSerializable("key_photos");
            ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(photos.get(0))), 12);
        } else if (requestCode == 12 && resultCode == RESULT_OK) {
            // The crop intent's data is only checked for null. The upload reads the fixed cache
            // file tmpUpload.jpg, not anything taken from the intent.
            if (data != null) {
                photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
                if (uploadTask == null)
                {
                    uploadTask = new UploadAvatarTask(photoPath);
                    uploadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");

            // fix rotation issue
            Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(photoPath);
            int rotation = CommonUtils.getExifRotation(photoPath);
            if (rotation != 0)
            {
                Bitmap rotated = CommonUtils.rotateBitmap(rotation, bitmap);
                CommonUtils.saveBitmapAsJpeg(photoPath, rotated);
            }

            // scan the photo file so it shows in the system gallery
            CommonUtils.scanMediaFile(this, photoPath);

            ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(photoPath)), 12);
        }
    }

    private void openGallery()
    {
       ActivityNavigator.startPhotoSelector(this, true);
    }

    public void takePhoto()
    {
        // The camera writes its output to the same cache file that the request 8 branch later
        // reads. That branch depends on this path being set here first.
        photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
        Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        takePhotoIntent.putExtra("output", Uri.fromFile(new File(photoPath)));
        startActivityForResult(takePhotoIntent, 8);
    }

    /**
     * Uploads the cropped image and then sets it as the group picture, as two server calls in the
     * background. The second call runs only if the upload succeeds, so result stays unset when the
     * upload fails.
     */
    private class UploadAvatarTask extends AsyncTask<Void, Void, Void>
    {
        private String filePath;
        private BaseContent result;
        private ProgressDialog progressDialog;
        private UploadFileResultContent uploadResult;

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestUpload(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onUploadResult(result);
        }


        public UploadAvatarTask(String filePath)
        {
            this.filePath = filePath;
        }

        protected Void requestUpload(Void... params)
        {
            uploadResult = ServerApi.uploadFile("", this.filePath, (Handler) null);

            if (CommonUtils.checkResponseSuccess(uploadResult, SettingGroupDetailActivity.this, false)) {
                // The URL returned by the upload is the value stored as the group picture.
                result = ServerApi.changeGroupPic(currentUser.getId(), currentUser.getToken(), currentGroupId, uploadResult.getData().getUrl());
            }

            return null;
        }

        protected void onUploadResult(Void result)
        {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }

            if (CommonUtils.checkResponseSuccess(this.result, SettingGroupDetailActivity.this, false)) {
                // On success the local group takes the new URL.
                groupInfo.setGroup_pic(uploadResult.getData().getUrl());

                String savePath = CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl());
                // The local file is moved to the path derived from the URL, so the uploaded image
                // sits at the location that the URL maps to.
                CommonUtils.renameFile(this.filePath, savePath);

                ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), picImage, DefaultBitmaps.getTransparent(), resourceHolder);
                ChatDataManager.getInstance().setRootGroup(ChatDataManager.getInstance().getCurrentGroupInfo());
            } else {
                CommonUtils.showToast("修改部门头像失败", 10);
            }
            // The guard is cleared on both outcomes, so the user can try again.
            uploadTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            if (null == progressDialog) {
                progressDialog = DialogUtils.createTitledDialog(SettingGroupDetailActivity.this, "");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Removes one user from this group on the server, then updates local data. This differs
     * between the no-department group, where removal takes the user out of the organization, and a
     * regular department, where the user is only moved out of it.
     */
    public class RemoveMemberTask extends AsyncTask<Void, Void, Void>
    {
        private BaseContent result = null;
        private GroupInfoContent.GroupUser user = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... params)
        {
            return requestRemove(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onRemoveResult(result);
        }


        RemoveMemberTask(GroupInfoContent.GroupUser user)
        {
            this.user = user;
        }

        protected Void requestRemove(Void... params)
        {
            result = ServerApi.delGroupMember(currentUser.getId(), currentUser.getToken(), currentGroupId, user.getUser_id());
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Unlike the other tasks, a new progress dialog is created on every run.
            progressDialog = DialogUtils.createTitledDialog(SettingGroupDetailActivity.this, "");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void onRemoveResult(Void result)
        {
            super.onPostExecute(result);
            progressDialog.cancel();

            if (CommonUtils.checkResponseSuccess(this.result, SettingGroupDetailActivity.this, false)) {
                boolean isCurrent = ChatDataManager.getInstance().isCurrentOrChildGroup(currentGroupId);
                if (isCurrent) {
                    ChatDataManager.getInstance().refreshCustomerData();
                }

                // When this is the no-department group, removing the current user signs them out
                // of the organization: the login company is cleared, cached files for that company
                // are deleted, and organization switching opens. The method returns early, before
                // the grid is updated.
                if (currentGroupId.equals(ChatDataManager.getInstance().getCurrentGroupInfo().getNoDepartment().getGroup_id())) {
                    if (user.getUser_id().equals(currentUser.getId())) {
                        String comId = currentUser.getCom_info().getId();
                        currentUser.setLoginCom_info(null);
                        UserSession.refreshSavedUser(IKanApplication.appContext);

                        ChatDataManager.getInstance().clearUserFiles(comId);
                        ActivityNavigator.startSwitchOrganization(IKanApplication.appContext, null, true, false);
                        return;
                    } else {
                        // Removing another user from the organization clears both of their chat
                        // keys, their root-group entry, their group-user entry, their favorite and
                        // any organization-manager status, then saves the user session.
                        ChatDataManager.getInstance().removeGroupChat("" + user.getUser_id());
                        ChatDataManager.getInstance().removeGroupChat("ssl_" + user.getUser_id());
                        ChatDataManager.getInstance().removeUserFromRootGroup(user.getUser_id());
                        ChatDataManager.getInstance().removeGroupUser2(user.getUser_id());
                        ChatDataManager.getInstance().removeContactFav("", user.getUser_id());
                        currentUser.deleteOrganizationManager(user.getUser_id());
                        UserSession.refreshSavedUser(IKanApplication.appContext);
                    }
                } else {
                    // In a regular department the user is only moved out of it. If that user is
                    // the current one, the department's chat and projects are removed as well.
                    ChatDataManager.getInstance().moveUserOutOfDepartment(user.getUser_id(), groupInfo.getGroup_id());
                    if (user.getUser_id().equals(currentUser.getId())) {
                        ChatDataManager.getInstance().removeGroupChat(groupInfo.getGroup_id());
                        ChatDataManager.getInstance().removeProjectsOfGroup(groupInfo.getGroup_id());
                    }
                }
                // The removed user leaves groupInfo's list before the grid is rebuilt outside edit
                // mode, so the redraw no longer shows them.
                groupInfo.getGroup_users().remove(user);
                suspendConnection(false);
                ChatDataManager.getInstance().setRootGroup(ChatDataManager.getInstance().getCurrentGroupInfo());
            }
        }
    }

}
