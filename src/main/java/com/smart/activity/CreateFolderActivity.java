/*
 * Creates a file folder, or edits one when a folder record comes in the launch extras, from a
 * name, a set of departments and a set of viewer users. Both pickers report through
 * onActivityResult, which rebuilds groupIds or viewerIds and the comma-joined label from the
 * picked objects. In edit mode the same lists are first taken from the folder record, with names
 * looked up in ChatDataManager. Save checks the name, then sends a JoinedListRequest2 update keyed
 * by the folder id or a JoinedListTask create keyed by the session's company id. On success it
 * finishes with RESULT_OK.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.request.JoinedListRequest2;
import com.smart.request.JoinedListTask;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CreateFolderActivity extends GroupsBaseActivity {
    private LinearLayout leftButton;
    private TextView titleText;
    private LinearLayout rightButton;
    private TextView rightText;
    private EditText folderNameEdit;
    private RelativeLayout chooseGroupLayout;
    private TextView groupNameText;
    private RelativeLayout chooseUserLayout;
    private TextView userNameText;
    /**
     * Non-null only in edit mode. Its id identifies the folder in the update request.
     */
    private VisitFileGroupListContent.VisitFileGroupContent folderInfo;
    /**
     * Department ids sent to the server. Replaced by the folder record's list in edit mode and
     * rebuilt by the department picker. The null checks below cover a null list from the record.
     */
    private ArrayList<String> groupIds = new ArrayList<String>();
    /**
     * Viewer user ids sent to the server and preselected in the user picker. Filled the same way
     * as groupIds.
     */
    private ArrayList<String> viewerIds = new ArrayList<String>();
    /**
     * Users returned by the viewer picker, kept until applyPickedUsers turns them into viewerIds.
     */
    private ArrayList<GroupInfoContent.GroupUser> pendingUsers;
    /**
     * Departments currently chosen. Null until edit-mode loading or a picker result fills it.
     */
    private ArrayList<GroupInfoContent.GroupInfo> selectedGroups = null;
    /**
     * Set only after a folder record is loaded. It switches save from create to update.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder);

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(R.string.creat_folder);
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText(R.string.save);
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked as typed, without trimming: first for empty, then for a
                // display width above 20.
                String folderName = folderNameEdit.getText().toString();
                if (folderName.equals("")) {
                    CommonUtils.showToast("文件夹名称不能为空", 10);
                } else if (CommonUtils.getStringDisplayWidth(folderName) > 20) {
                    CommonUtils.showToast("文件夹名称过长,请不要超过20个汉字或40个英文字符", 10);
                } else {
                    CommonUtils.hideKeyboard(CreateFolderActivity.this, folderNameEdit);
                    if (editMode) {
                        setLabel(folderName);
                    } else {
                        createFolder(folderName);
                    }
                }
            }
        });
        folderNameEdit = (EditText) findViewById(R.id.folder_name_edit);
        chooseGroupLayout = (RelativeLayout) findViewById(R.id.chose_group);
        chooseGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser gets a copy of the current selection, empty when none.
                // selectedGroups changes only when a result comes back.
                ArrayList<GroupInfoContent.GroupInfo> currentList = new ArrayList<GroupInfoContent.GroupInfo>();
                if (selectedGroups != null) {
                    currentList.addAll(selectedGroups);
                }

                ActivityNavigator.startChooseOrganization(CreateFolderActivity.this,
                        31,
                        currentList);
            }
        });
        groupNameText = (TextView) findViewById(R.id.group_name);
        chooseUserLayout = (RelativeLayout) findViewById(R.id.chose_user);
        chooseUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user picker with the current viewerIds.
                ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
                        CreateFolderActivity.this,
                        6,
                        null,
                        viewerIds, -1
                );
            }
        });
        userNameText = (TextView) findViewById(R.id.user_name);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            folderInfo = extras.getParcelable(AppConstants.FOLDER_INFO_KEY);
            // Edit mode fills both labels from the record's lists, fills in the name and changes
            // the title. editMode is set after the views are filled.
            if (folderInfo != null) {
                viewerIds = folderInfo.getViewers();
                groupIds = folderInfo.getGroup_ids();
                restoreConnection();
                refreshGroupNames();
                folderNameEdit.setText(folderInfo.getFolder_name());
                titleText.setText("编辑文件夹");
                editMode = true;
            }
        }
    }

    /**
     * Sends the update for an existing folder. It needs folderInfo, which is non-null whenever
     * editMode is true. Nothing is sent when the session has no company id.
     */
    private void setLabel(String folderName) {
        if (UserSession.getCompanyId() != null) {

            JoinedListRequest2 task = new JoinedListRequest2(
                    folderInfo.getId(),
                    folderName,
                    groupIds,
                    viewerIds
            );
            task.setListener(new RequestCallback() {
                @Override
                public void onStart() {
                    showSubmitProgress();
                }

                @Override
                public void onComplete(BaseContent result) {
                    dismissProgress();
                    if (CommonUtils.checkResponseSuccess(result, CreateFolderActivity.this, false)) {
                        CommonUtils.showToast("修改成功", 10);
                        setResult(RESULT_OK);
                        finish();
                    } else if (result != null && result.getErrorcode().equals(AppConstants.NOT_CREATOR_ERROR_CODE)) {
                        CommonUtils.showToast("只能由创建者编辑" , 10);
                    } else {
                        CommonUtils.showToast("修改失败", 10);
                    }
                }
            });
            // execute2 starts the request. onStart shows progress, and onComplete dismisses it
            // before reporting.
            task.execute2();
        }
    }

    private void createFolder(String folderName) {
        if (UserSession.getCompanyId() != null) {

            // Creation is keyed by the session company id rather than a folder id. There is no
            // not-creator branch here.
            JoinedListTask task = new JoinedListTask(
                    UserSession.getCompanyId(),
                    folderName,
                    groupIds,
                    viewerIds
            );
            task.setListener(new RequestCallback() {
                @Override
                public void onStart() {
                    showSubmitProgress();
                }

                @Override
                public void onComplete(BaseContent result) {
                    dismissProgress();
                    if (CommonUtils.checkResponseSuccess(result, CreateFolderActivity.this, false)) {
                        CommonUtils.showToast("创建成功", 10);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        CommonUtils.showToast("创建失败", 10);
                    }
                }
            });
            task.execute2();

        }
    }

    /**
     * Builds the viewer label by looking up each id in ChatDataManager. An id with no user adds a
     * deleted-user placeholder, so the label keeps one entry per id. For example, ids [u1, u2]
     * with only u1 known give "nick1," plus the placeholder. The last comma is then removed.
     */
    private void restoreConnection() {
        if (viewerIds != null) {
            StringBuilder builder = new StringBuilder();
            for (String id : viewerIds) {
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(id);
                if (groupUser != null) {
                    builder.append(groupUser.getNickname() + ",");
                } else {
                    builder.append("已删除用户,");
                }
            }
            int len = builder.length();
            if (len > 0) {
                // Removes the comma added after the last entry. Skipped when nothing was added, so
                // an empty list gives an empty label.
                builder.replace(len - 1, len, "");
            }
            userNameText.setText(builder);
        }
    }

    /**
     * Joins names like the viewer label does, and also rebuilds selectedGroups from only the ids
     * that still resolve. A dissolved department shows in the label and stays in groupIds, but it
     * is not handed to the chooser.
     */
    private void refreshGroupNames() {
        if (groupIds != null) {
            selectedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
            StringBuilder builder = new StringBuilder();
            for (String id : groupIds) {
                GroupInfoContent.GroupInfo info = ChatDataManager.getInstance().findGroupInfo(id);
                if (info != null) {
                    selectedGroups.add(info);
                    builder.append(info.getGroup_name() + ",");
                } else {
                    builder.append("已解散部门,");
                }
            }
            int len = builder.length();
            if (len > 0) {
                builder.replace(len - 1, len, "");
            }
            groupNameText.setText(builder);
        }
    }

    /**
     * Replaces viewerIds in place from pendingUsers, so a pick with no users clears all viewers.
     * Names come straight from the picked objects, with no lookup.
     */
    private void applyPickedUsers() {
        if (viewerIds == null) {
            viewerIds = new ArrayList<String>();
        }
        viewerIds.clear();
        StringBuilder nickNameBuilder = new StringBuilder();
        if (pendingUsers != null) {
            for (GroupInfoContent.GroupUser groupUser : pendingUsers) {
                nickNameBuilder.append(groupUser.getNickname() + ",");
                viewerIds.add(groupUser.getUser_id());
            }
        }
        int len = nickNameBuilder.length();
        if (len > 0) {
            nickNameBuilder.replace(len - 1, len, "");
        }
        userNameText.setText(nickNameBuilder);
    }

    /**
     * Rebuilds groupIds and the label from selectedGroups in pick order. An empty or null
     * selection clears both.
     */
    private void applyPickedGroups() {
        if (groupIds == null) {
            groupIds = new ArrayList<String>();
        }
        groupIds.clear();
        StringBuilder nameBuilder = new StringBuilder();
        if (selectedGroups != null) {
            for (GroupInfoContent.GroupInfo info : selectedGroups) {
                nameBuilder.append(info.getGroup_name() + ",");
                groupIds.add(info.getGroup_id());
            }
        }
        int len = nameBuilder.length();
        if (len > 0) {
            nameBuilder.replace(len - 1, len, "");
        }
        groupNameText.setText(nameBuilder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both pickers return request code 36. A result code of 3 carries users under
        // INTENT_JOB_OWNERS_KEY, and RESULT_OK carries departments under INTENT_GROUP_LIST_KEY. A
        // null data intent changes nothing.
        if (requestCode == 36 && resultCode == 3) {
            if (data != null) {
                pendingUsers = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
                applyPickedUsers();
            }
        } else if (requestCode == 36 && resultCode == RESULT_OK) {
            if (data != null) {
                selectedGroups = data.getParcelableArrayListExtra("INTENT_GROUP_LIST_KEY");
                applyPickedGroups();
            }
        }
    }

    @Override
    public void onUserChanged(boolean isSwitchCompany) {

    }
}
