/*
 * Edits one sub job passed in through the intent and, on either title-bar save, uploads it under a
 * saved parent or hands it back to the caller as an activity result. The shared state is the job
 * object subJob. onCreate fills in its null lists and picks default owners and visibility. Click
 * handlers and onActivityResult change it as dialogs and pickers return, and the refresh methods
 * redraw the screen from it. Text typed or dictated is run through ChineseTimeParser, which can
 * set a one-hour start/end window. Back navigation goes through confirmDiscard, so unsaved edits
 * prompt before the screen closes.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.TaskSyncTask;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.AttachmentListController;
import com.smart.base.TaskUploadTask;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.FlagSelectDialog;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.custom.VoiceRecordDialog;
import com.smart.service.ChatDataManager;
import com.eltefen.ChineseTimeParser;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for composing a sub job passed in by intent. On save it either uploads the sub job under
 * a saved parent through TaskUploadTask, or returns it to the caller unsaved.
 */
public class CreateSubTaskActvity extends GroupsBaseActivity
{
    /**
     * Reports keyboard shown or hidden states; refreshOwners also reads its current state to
     * decide whether the owner avatars may be shown.
     */
    private KeyboardLayout rootKeyboardLayout = null;

    private LinearLayout titleLeftBtn;
    private LinearLayout titleCenterBtn;

    private LinearLayout titleRightBtn;
    private LinearLayout bottomLayout;
    private ImageView addOwnerHintImg;
    private EditText contentEdit;
    private EditText richContentEdit;
    private View visibleRoot;
    private TextView ownerNumText;

    private
    HorizontalScrollView hScrollView;
    private LinearLayout attachmentLayout;
    private LinearLayout filesRoot;

    private LinearLayout subRoot;
    private LinearLayout addOwnerBtn;
    private LinearLayout endDateBtn;
    private TextView endDateText;
    private LinearLayout peopleRoot;
    private HorizontalScrollView peopleScroll;
    private ImageView endDateIcon;
    /**
     * Voice helper shared with the attachment list; onPause stops its playback and onResume
     * reloads its user profile.
     */
    private VoiceRecordHelper jobPresenter;

    /**
     * The job being edited. It is changed in place by every handler and is the object returned in
     * the result intent, so its lists must stay non-null after onCreate.
     */
    private JobDetailContent subJob = null;
    /**
     * Optional parent job. When it is present with a non-empty id, saving uploads under it;
     * otherwise the sub job is returned unsaved. restoreConnection also reads it before subJob.
     */
    private JobDetailContent parentJob = null;

    /**
     * Draws the resource and file lists; refreshAttachments rebuilds it from subJob each time.
     */
    private AttachmentListController attachmentAdapter = null;
    private ScrollView scrollView;

    /**
     * Anchor view; the more-settings popup drops down from it with a negative offset so it appears
     * above the bottom bar.
     */
    private View bottomFlag;
    private TextView moreSettingView;
    /**
     * Created lazily on first use and reused afterwards; the keyboard-shown handler dismisses it.
     */
    private PopupWindow moreSettingPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_sub_job);

        // Both extras are read as Serializable, so the activity edits its own deserialised copies,
        // and the caller sees changes only through the result intent.
        subJob       = (JobDetailContent) getIntent().getSerializableExtra("INTENT_JOB_SUB_JSON_KEY");
        parentJob    = (JobDetailContent) getIntent().getSerializableExtra("INTENT_JOB_JSON_KEY");

        // With no sub job the screen closes at once. Calling finish inside onCreate makes Android
        // skip onResume, so refreshAll never runs against the views that initViews would have set.
        if (subJob == null)
        {
            finish();
        }
        else
        {
            // Every list the screen later iterates or appends to is replaced with an empty one
            // here. This lets the rest of the class call size, add and indexOf without null
            // checks.
            if (subJob.getOwners() == null)
            {
                subJob.setOwners(new ArrayList<GroupUser>());
            }
            if (subJob.getFollowers() == null)
            {
                subJob.setFollowers(new ArrayList<String>());
            }
            if (subJob.getResource() == null)
            {
                subJob.setResource(new ArrayList<String>());
            }
            if (subJob.getResource_length() == null)
            {
                subJob.setResource_length(new ArrayList<String>());
            }
            if (subJob.getFiles() == null)
            {
                subJob.setFiles(new ArrayList<GroupFileContent>());
            }

            // An empty owner list gets defaults. A non-empty list on a job with no id yet, meaning
            // one not created on the server, has each owner marked with the not-accepted status.
            if (subJob.getOwners().size() == 0)
            {
                fillDefaultOwners();
            }
            else
            {
                if (subJob.getId().equals(""))
                {
                    for (GroupUser user : subJob.getOwners())
                    {
                        user.setStatu("4-not_accept");
                    }
                }
            }

            // With no source group, visibility is forced to owner_only unless the job belongs to a
            // cross-department project. Example: no group and no project gives owner_only; no
            // group plus a cross-department project leaves the value as passed in.
            if (subJob.getFrom_group_id().equals(""))
            {
                if (subJob.getProject_id().equals(""))
                {
                    subJob.setVisible("owner_only");
                }
                else if (!isCrossDepProject())
                {
                    subJob.setVisible("owner_only");
                }
            }

            // Any visibility still empty after the rules above falls back to group_all.
            if (subJob.getVisible().equals(""))
            {
                subJob.setVisible("group_all");
            }

            initViews();

            // The helper is bound with null arguments before it is handed to the attachment
            // controller below.
            jobPresenter = new VoiceRecordHelper(this);
            jobPresenter.bindViews((Bundle) null, (View) null);
            // The controller calls onDelete with either a resource string or a GroupFileContent;
            // the handler removes the matching entry from subJob and redraws.
            attachmentAdapter = new AttachmentListController(this, true, hScrollView, attachmentLayout, filesRoot, jobPresenter, new AttachmentListController.ActionListener()
            {
                @Override
                public void onDelete(Object obj)
                {
                    // Resource URLs and their lengths are parallel lists, so the same index is
                    // removed from both to keep them aligned. A value not found (index -1) is
                    // ignored.
                    if (obj instanceof String)
                    {
                        // resource image
                        int index = subJob.getResource().indexOf(obj);
                        if (index != -1)
                        {
                            subJob.getResource().remove(index);
                            subJob.getResource_length().remove(index);
                            refreshAttachments();
                        }
                    }
                    else if (obj instanceof GroupFileContent)
                    {
                        // files
                        int index = subJob.getFiles().indexOf(obj);
                        if (index != -1)
                        {
                            subJob.getFiles().remove(index);
                            refreshAttachments();
                        }
                    }
                }

                // Upload results are not used here; uploads happen in TaskUploadTask at save time.
                @Override
                public void onUploadResult(Object obj, UploadFileResultContent uploadResult, String voiceText)
                {
                }

            });
        }

    }

    /**
     * Replaces subJob's owners with defaults chosen by the job's connection type, project and
     * group. Exactly one branch fills the list; the cross-department branch returns early so the
     * group rules below it do not also add users.
     */
    private void fillDefaultOwners()
    {
        // Cleared first so calling this again never duplicates owners.
        subJob.getOwners().clear();
        UserProfile me = UserSession.getCurrentUser();

        // For person-to-person and customer jobs the current user becomes the only owner.
        if (restoreConnection().equals("another_user_id")
                || restoreConnection().equals("customer_id"))
        {
            GroupUser owner = new GroupUser();
            owner.setUser_id(me.getId());
            owner.setNickname(me.getNickname());
            owner.setAvatar(me.getAvatar());
            subJob.getOwners().add(owner);
        }
        else
        {
            // In a cross-department project the current user owns the job if they are a project
            // owner or member. Otherwise the project's owner ids are resolved through
            // ChatDataManager, and any id it cannot resolve is skipped, which may leave the list
            // empty.
            if (isCrossDepProject())
            {
                ProjectItemContent project = ChatDataManager.getInstance().findProjectById(subJob.getProject_id());
                if (project != null && project.getIs_crossdep().equals("true"))
                {
                    if (project.isOwner(me.getId()) || project.isMember(me.getId()))
                    {
                        GroupUser owner = new GroupUser();
                        owner.setUser_id(me.getId());
                        owner.setNickname(me.getNickname());
                        owner.setAvatar(me.getAvatar());
                        subJob.getOwners().add(owner);
                    }
                    else
                    {
                        if (project.getOwner_uids() != null)
                        {
                            for (String owner_uid : project.getOwner_uids())
                            {
                                GroupUser user = ChatDataManager.getInstance().getGroupUser(owner_uid);
                                if (user != null)
                                {
                                    subJob.getOwners().add(user);
                                }
                            }
                        }
                    }
                    // Returning here keeps the group-based rules below from running for
                    // cross-department projects.
                    return;
                }
            }

            // A missing group record counts like membership: the current user becomes owner.
            GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(subJob.getFrom_group_id());
            // When the user is not in the group, every group user with role 2 is added instead; if
            // none has that role the owner list stays empty.
            if (groupInfo == null || groupInfo.getUser(me.getId()) != null)
            {
                GroupUser owner = new GroupUser();
                owner.setUser_id(me.getId());
                owner.setNickname(me.getNickname());
                owner.setAvatar(me.getAvatar());
                subJob.getOwners().add(owner);
            }
            else
            {
                // not a member of the group: the users with role 2 become the owners
                for (GroupUser gUser : groupInfo.getGroup_users())
                {
                    if (gUser.getUser_role() == 2)
                    {
                        subJob.getOwners().add(gUser);
                    }
                }
            }
        }

    }

    /**
     * Returns true when the screen may close at once. When there is typed text, resources, files
     * or subtasks, it shows a confirm dialog and returns false; that dialog's positive button
     * finishes the activity itself, so callers must not also finish on false.
     */
    private boolean confirmDiscard()
    {
        // Only contentEdit is checked for text; text only in richContentEdit does not trigger the
        // prompt.
        if (!contentEdit.getText().toString().trim().equals("") ||
                (subJob.getResource() != null && !subJob.getResource().isEmpty()) ||
                (subJob.getFiles() != null && !subJob.getFiles().isEmpty()) ||
                (subJob.getSubtasks() != null && !subJob.getSubtasks().isEmpty())
        )
        {
            AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定放弃已编辑的内容?");

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            AlertDialog localAlertDialog = builder.create();
            localAlertDialog.show();
            // False tells the back key and title-left handlers to leave closing to the dialog.
            return false;
        }

        return true;
    }

    @Override
    public void onResume()
    {
        // Redraws text, attachments, owners and dates from subJob, including after returning from
        // any picker.
        super.onResume();
        refreshAll();
        jobPresenter.loadUserProfile();
    }

    @Override
    public void onPause()
    {
        // Stops any voice clip that is playing when the screen leaves the foreground.
        super.onPause();
        jobPresenter.cancelPlayback();
    }

    /**
     * Looks up the views and wires every handler. It must run before the attachment controller is
     * built in onCreate, because that controller takes hScrollView, attachmentLayout and
     * filesRoot, which are assigned here.
     */
    private void initViews()
    {
        bottomFlag = findViewById(R.id.create_job_bottom_flag);
        scrollView = (ScrollView) findViewById(R.id.create_job_scrollview);
        bottomLayout = (LinearLayout) findViewById(R.id.create_job_bottom);
        rootKeyboardLayout = (KeyboardLayout) findViewById(R.id.create_job_root);

        // Shows the owner hint and, when there are owners, the avatar strip. It is posted with a
        // delay so it can be cancelled if the keyboard hides again first.
        final Runnable showPeopleRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                addOwnerHintImg.setVisibility(View.VISIBLE);
                if (subJob.getOwners() == null || subJob.getOwners().size() == 0)
                {
                    peopleScroll.setVisibility(View.GONE);
                }
                else
                {
                    peopleScroll.setVisibility(View.VISIBLE);
                }
            }
        };

        // The avatar strip is only shown while the keyboard is up.
        rootKeyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener()
        {
            @Override
            public void onKeyboardStateChanged(int state)
            {
                // -2: keyboard shown, -3: keyboard hidden
                if (state == -2)
                {
                    // On keyboard show the strip appears after 100 ms, and an open more-settings
                    // popup is closed so it does not sit over the keyboard.
                    peopleScroll.postDelayed(showPeopleRunnable, 100);
                    if (moreSettingPopup != null && moreSettingPopup.isShowing())
                    {
                        moreSettingPopup.dismiss();
                    }
                }
                else if (state == -3)
                {
                    // On hide the strip is hidden at once and again 100 ms later. The pending show
                    // runnable is removed so a quick show-then-hide does not leave the strip
                    // visible.
                    rootKeyboardLayout.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            peopleScroll.setVisibility(View.GONE);
                            onKeyboardHidden();
                        }
                    }, 100);
                    peopleScroll.removeCallbacks(showPeopleRunnable);
                    peopleScroll.setVisibility(View.GONE);
                    addOwnerHintImg.setVisibility(View.INVISIBLE);
                }
            }
        });


        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Finishes only when nothing would be lost; otherwise confirmDiscard's dialog
                // decides.
                if (confirmDiscard())
                {
                    finish();
                }
            }
        });

        TextView btnText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        btnText.setText("返回");

        ((TextView) findViewById(R.id.groups_titlebar_title)).setText("保存并继续创建子任务");
        // Saves, then asks the caller to open a new sub job editor: every success path adds
        // INTENT_CONTINUE_CREATE_SUBTASK_KEY=true to the result. The right button repeats this
        // logic without that flag.
        titleCenterBtn = (LinearLayout) findViewById(R.id.groups_titlebar_center_btn);
        titleCenterBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A sub job needs text or at least one resource; files alone are rejected with a
                // toast.
                if (contentEdit.getText().toString().trim().equals("") &&
                        subJob.getResource().size() == 0)
                {
                    CommonUtils.showToast("子任务内容不能为空", 10);
                }
                else
                {
                    // Both text fields are copied into subJob before any upload or return, since
                    // the result carries subJob, not the views.
                    subJob.setContent(contentEdit.getText().toString());
                    subJob.setContent_rich(richContentEdit.getText().toString());
                    CommonUtils.hideKeyboard(CreateSubTaskActvity.this, contentEdit);

                    // Not cancelable, so the user cannot dismiss it while the upload runs.
                    // TaskUploadTask shows it from onStart and cancels it from onFinish.
                    final ProgressDialog dialog = DialogUtils.createTitledDialog(CreateSubTaskActvity.this, "提交中...");
                    dialog.setCancelable(false);

                    // An upload happens only when the parent already has a server id; a new parent
                    // leaves the sub job to be returned and saved with it.
                    if (parentJob != null && !parentJob.getId().equals(""))
                    {
                        // For a cyclic parent the user first picks an option. TaskUploadTask
                        // takes the parent in both its group and parent slots.
                        if (parentJob.getIs_cycle().equals("1"))
                        {
                            TaskEditChoiceDialog.create2(CreateSubTaskActvity.this, false, false, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface choiceDialog, int which)
                                {
                                    // The choice dialog's selection is not passed on; any choice
                                    // starts the same upload.
                                    new TaskUploadTask(subJob, parentJob.getId(), parentJob.getId(), restoreConnection(), new TaskUploadTask.SyncListener()
                                    {
                                        @Override
                                        public void onStart()
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.show();
                                            }
                                        }

                                        @Override
                                        public void onFinish()
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.cancel();
                                            }
                                        }

                                        @Override
                                        public void onJobSaved(JobItemContent job)
                                        {
                                            // On success the server id and the parent are stored
                                            // on subJob and the job is cached through TaskSyncTask
                                            // before the result is sent.
                                            subJob.setId(job.getId());
                                            subJob.setParent_task(parentJob);
                                            TaskSyncTask.cacheTask(subJob);

                                            Intent intent = new Intent();
                                            intent.putExtra("INTENT_JOB_JSON_KEY", subJob);
                                            // This extra is what separates this button from the
                                            // plain save button.
                                            intent.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", true);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure()
                                        {
                                            CommonUtils.showToast("创建任务失败", 10);
                                        }
                                    }).execute();
                                }
                            }).show3();
                        }
                        else
                        {
                            new TaskUploadTask(subJob, parentJob.getId(), parentJob.getId(), restoreConnection(), new TaskUploadTask.SyncListener()
                            {
                                @Override
                                public void onStart()
                                {
                                    if (dialog != null)
                                    {
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void onFinish()
                                {
                                    if (dialog != null)
                                    {
                                        dialog.cancel();
                                    }
                                }

                                @Override
                                public void onJobSaved(JobItemContent job)
                                {
                                    subJob.setId(job.getId());
                                    subJob.setParent_task(parentJob);
                                    TaskSyncTask.cacheTask(subJob);

                                    Intent intent = new Intent();
                                    intent.putExtra("INTENT_JOB_JSON_KEY", subJob);
                                    intent.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void onFailure()
                                {
                                    CommonUtils.showToast("创建任务失败", 10);
                                    refreshAttachments();
                                }
                            }).execute();

                        }
                    }
                    else
                    {
                        // Parent not yet saved: subJob is returned with its edits but no id, for
                        // the caller to upload later.
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_JOB_JSON_KEY", subJob);
                        intent.putExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                }
            }
        });

        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // Plain save: same checks and upload paths as the centre button, but the result carries no
        // continue flag, so the caller just receives the job.
        titleRightBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (contentEdit.getText().toString().trim().equals("") &&
                        subJob.getResource().size() == 0)
                {
                    CommonUtils.showToast("子任务内容不能为空", 10);
                }
                else
                {
                    subJob.setContent(contentEdit.getText().toString());
                    subJob.setContent_rich(richContentEdit.getText().toString());
                    CommonUtils.hideKeyboard(CreateSubTaskActvity.this, contentEdit);
                    final ProgressDialog dialog = DialogUtils.createTitledDialog(CreateSubTaskActvity.this, "提交中...");
                    dialog.setCancelable(false);

                    if (parentJob != null && !parentJob.getId().equals(""))
                    {
                        if (parentJob.getIs_cycle().equals("1"))
                        {
                            TaskEditChoiceDialog.create2(CreateSubTaskActvity.this, false, false, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface choiceDialog, int which)
                                {
                                    new TaskUploadTask(subJob, parentJob.getId(), parentJob.getId(), restoreConnection(), new TaskUploadTask.SyncListener()
                                    {
                                        @Override
                                        public void onStart()
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.show();
                                            }
                                        }

                                        @Override
                                        public void onFinish()
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.cancel();
                                            }
                                        }

                                        @Override
                                        public void onJobSaved(JobItemContent job)
                                        {
                                            subJob.setId(job.getId());
                                            subJob.setParent_task(parentJob);
                                            TaskSyncTask.cacheTask(subJob);

                                            Intent intent = new Intent();
                                            intent.putExtra("INTENT_JOB_JSON_KEY", subJob);
                                            // No continue flag here, unlike the centre button.
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure()
                                        {
                                            CommonUtils.showToast("创建任务失败", 10);
                                        }
                                    }).execute();
                                }
                            }).show3();
                        }
                        else
                        {
                            new TaskUploadTask(subJob, parentJob.getId(), parentJob.getId(), restoreConnection(), new TaskUploadTask.SyncListener()
                            {
                                @Override
                                public void onStart()
                                {
                                    if (dialog != null)
                                    {
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void onFinish()
                                {
                                    if (dialog != null)
                                    {
                                        dialog.cancel();
                                    }
                                }

                                @Override
                                public void onJobSaved(JobItemContent job)
                                {
                                    subJob.setId(job.getId());
                                    subJob.setParent_task(parentJob);
                                    TaskSyncTask.cacheTask(subJob);

                                    Intent intent = new Intent();
                                    intent.putExtra("INTENT_JOB_JSON_KEY", subJob);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void onFailure()
                                {
                                    CommonUtils.showToast("创建任务失败", 10);
                                    refreshAttachments();
                                }
                            }).execute();

                        }
                    }
                    else
                    {
                        // Unsaved parent: the sub job goes back to the caller without an id.
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_JOB_JSON_KEY", subJob);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        addOwnerHintImg = (ImageView) findViewById(R.id.create_job_add_owner_hint_img);
        addOwnerHintImg.setVisibility(View.INVISIBLE);

        ownerNumText = (TextView) findViewById(R.id.create_job_add_owner_num);
        filesRoot = (LinearLayout) findViewById(R.id.create_job_files_root);
        peopleRoot = (LinearLayout) findViewById(R.id.create_job_people_root);
        peopleScroll = (HorizontalScrollView) findViewById(R.id.create_job_people_scroll);

        ((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("保存");

        contentEdit = (EditText) findViewById(R.id.create_job_content);
        richContentEdit = (EditText) findViewById(R.id.create_job_content_rich);

        // Pressing delete in an empty rich field moves the caret to the end of the main content
        // field. Returning true consumes that key press; any other key, or delete on non-empty
        // text, is left to the default handling.
        richContentEdit.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL))
                {
                    if (richContentEdit.getText().toString().equals(""))
                    {
                        CommonUtils.showKeyboardDelayed(CreateSubTaskActvity.this, contentEdit);
                        contentEdit.setSelection(contentEdit.getText().toString().length());
                        return true;
                    }
                }

                return false;
            }
        });

        // After each change the whole text is parsed for a date, and a trailing newline moves
        // input to the rich field.
        contentEdit.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
                String inputStr = s.toString();
                // The full text is parsed on every keystroke, so the start date follows the latest
                // recognisable time in the text. An empty result leaves the existing dates alone.
                String dateStr = ChineseTimeParser.parseDateTime(CreateSubTaskActvity.this, s.toString());
                if (!dateStr.equals(""))
                {
                    subJob.setStart_date(dateStr);
                    DateTime startDate = new DateTime(dateStr);
                    // The end is the start plus one hour. Spillover lets the hour carry into the
                    // next day, so a 23:30 start gives a 00:30 end. The format pattern is 24-hour
                    // in date4j.
                    DateTime newDate = startDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
                    subJob.setEnd_date(newDate.format("YYYY-MM-DD hh:mm:ss"));
                    refreshDateText();
                }

                // Enter is used to jump to the rich field instead of adding a line: the newline is
                // removed and focus moves on.
                if (inputStr.endsWith("\n"))
                {
                    // setText calls this watcher again with the shortened text; that pass has no
                    // trailing newline, so it does not recurse further.
                    contentEdit.setText(inputStr.substring(0, inputStr.length() - 1));
                    CommonUtils.showKeyboardDelayed(CreateSubTaskActvity.this, richContentEdit);
                }
            }
        });

        hScrollView = (HorizontalScrollView) findViewById(R.id.create_job_h_scrollview);
        hScrollView.setVisibility(View.GONE);
        attachmentLayout = (LinearLayout) findViewById(R.id.create_job_attachment);

        subRoot = (LinearLayout) findViewById(R.id.create_job_sub_root);


        endDateBtn = (LinearLayout) this.findViewById(R.id.create_job_end_date_btn);
        endDateBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens the time settings with the job's current end, start, duration and
                // reminders; the answer comes back in onActivityResult as result code 2.
                ActivityNavigator.startSettingJobTime(CreateSubTaskActvity.this, "", subJob.getEnd_date(), subJob.getStart_date(), subJob.getSchedule_duration(), subJob.getNotice_set(), "", true, true, false);

            }
        });

        addOwnerBtn = (LinearLayout) this.findViewById(R.id.create_job_add_owner_btn);
        // The owner picker depends on the job's context: customer jobs use the CRM picker with the
        // customer id, cross-department projects use it with the project's job owners, and all
        // others use the group user picker. The current owners are passed so the picker can mark
        // them.
        addOwnerBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Ids of the current owners are collected as strings for the CRM picker.
                if (restoreConnection().equals("customer_id"))
                {
                    ArrayList<String> exists = new ArrayList<>();
                    for (GroupUser user : subJob.getOwners())
                    {
                        exists.add(user.getUser_id());
                    }

                    ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CreateSubTaskActvity.this, 2, subJob.getCustomer_id(), exists);
                }
                else if (isCrossDepProject())
                {
                    // Checked again here; if the project is no longer found or not
                    // cross-department, nothing opens.
                    ProjectItemContent project = ChatDataManager.getInstance().findProjectById(subJob.getProject_id());
                    if (project != null && project.getIs_crossdep().equals("true"))
                    {
                        ArrayList<String> exists = new ArrayList<>();
                        for (GroupUser user : subJob.getOwners())
                        {
                            exists.add(user.getUser_id());
                        }

                        ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CreateSubTaskActvity.this, 5, project.getJobOwners(), exists);
                    }

                }
                else if (subJob.getFrom_group_id().equals("") && !subJob.getProject_id().equals(""))
                {
                    // No group but a project: a cross-department project uses the CRM picker, any
                    // other opens the group user picker with an empty group id.
                    ProjectItemContent project = ChatDataManager.getInstance().findProjectById(subJob.getProject_id());
                    if (project != null && project.getIs_crossdep().equals("true"))
                    {
                        ArrayList<String> exists = new ArrayList<>();
                        for (GroupUser user : subJob.getOwners())
                        {
                            exists.add(user.getUser_id());
                        }
                        ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CreateSubTaskActvity.this, 5, project.getJobOwners(), exists);
                    }
                    else
                    {
                        ActivityNavigator.startSelectGroupUser(CreateSubTaskActvity.this,
                                5, "", "", "",
                                subJob.getVisible(), "", "", "", "", "", "", "", "",
                                subJob.getOwners());
                    }
                }
                else
                {
                    // Person-to-person jobs pass an empty group id; every other job passes its
                    // source group.
                    String groupId = subJob.getFrom_group_id();
                    if (restoreConnection().equals("another_user_id"))
                    {
                        groupId = "";
                    }
                    ActivityNavigator.startSelectGroupUser(CreateSubTaskActvity.this,
                            5, groupId, "", "",
                            subJob.getVisible(), "", "", "", "", "", "", "", "",
                            subJob.getOwners());
                }
            }
        });

        endDateIcon = (ImageView) this.findViewById(R.id.create_job_end_date_icon);
        endDateText = (TextView) this.findViewById(R.id.create_job_end_date);
        ((LinearLayout) this.findViewById(R.id.create_job_end_date_root)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                ActivityNavigator.startSettingJobTime(CreateSubTaskActvity.this, "", subJob.getEnd_date(), subJob.getStart_date(), subJob.getSchedule_duration(), subJob.getNotice_set(), "", true, true, false);
            }
        });


        // The keyboard is raised 300 ms after setup so the layout is in place before focus is
        // requested.
        contentEdit.postDelayed(new Runnable()
        {
            public void run()
            {
                CommonUtils.showKeyboardDelayed(CreateSubTaskActvity.this, contentEdit);
            }
        }, 300);

        moreSettingView = (TextView) findViewById(R.id.create_job_more_setting);
        moreSettingView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMoreSettings();
            }
        });
    }

    /**
     * True only when the job has no source group, has a project id, and ChatDataManager knows that
     * project and marks it cross-department. An unknown project id gives false.
     */
    private boolean isCrossDepProject()
    {
        if (subJob.getFrom_group_id().equals("") && !subJob.getProject_id().equals(""))
        {
            ProjectItemContent project = ChatDataManager.getInstance().findProjectById(subJob.getProject_id());
            if (project != null && project.getIs_crossdep().equals("true"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the popup the first time and reuses it. Its sizes are computed once, from the first
     * call's state, and later calls only reposition it and toggle the visibility row.
     */
    private void showMoreSettings()
    {
        moreSettingView.setSelected(true);
        // visibleRoot is assigned inside this block, and getPopupOffset below depends on it, so
        // the popup must be built before the offset is read.
        if (moreSettingPopup == null)
        {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_more_setting_popup, null, false);
            moreSettingPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            moreSettingPopup.setFocusable(true);
            moreSettingPopup.setOutsideTouchable(true);
            // A background drawable is set so that outside touches dismiss the popup along with
            // setOutsideTouchable.
            moreSettingPopup.setBackgroundDrawable(new BitmapDrawable());

            final ImageView levelImage = (ImageView) view.findViewById(R.id.create_job_level_image);
            final ImageView visibleImage = (ImageView) view.findViewById(R.id.task_visible_img);
            visibleRoot = view.findViewById(R.id.task_visible_root);
            updateLevelIcon(levelImage);

            View levelButton = view.findViewById(R.id.create_job_level_btn);
            levelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showLevelDialog(levelImage);
                }
            });

            view.findViewById(R.id.create_job_file_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showAttachmentChooser();
                }
            });

            view.findViewById(R.id.create_job_voice_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showVoiceInput();
                }
            });

            // The repeat option is always hidden for sub jobs.
            view.findViewById(R.id.create_job_repeat_btn).setVisibility(View.GONE);
            view.findViewById(R.id.create_job_follows_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Customer jobs pick followers in the CRM picker from a copy of the follower
                    // ids. Other jobs turn ids into GroupUser objects and skip any ChatDataManager
                    // cannot resolve, so unknown followers are not preselected.
                    if (restoreConnection().equals("customer_id"))
                    {
                        ArrayList<String> temp = new ArrayList<>();
                        temp.addAll(subJob.getFollowers());
                        ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(CreateSubTaskActvity.this, 3, subJob.getCustomer_id(), temp);
                    }
                    else
                    {
                        String groupId = subJob.getFrom_group_id();
                        if (restoreConnection().equals("another_user_id"))
                        {
                            groupId = "";
                        }

                        // Person-to-person jobs again pass an empty group id to the user picker.
                        ArrayList<GroupUser> userList = new ArrayList<>();
                        for (String user_id : subJob.getFollowers())
                        {
                            GroupUser user = ChatDataManager.getInstance().getGroupUser(user_id);
                            if (user != null)
                            {
                                userList.add(user);
                            }
                        }
                        ActivityNavigator.startSelectGroupUser(CreateSubTaskActvity.this,
                                11, groupId, "", "",
                                subJob.getVisible(), "", "", "", "", "", "", "", "", userList);
                    }
                }
            });

            visibleImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles between the two visibility values: group_all becomes owner_only and
                    // anything else becomes group_all.
                    String visible = "owner_only";
                    if (subJob.getVisible().equals("group_all"))
                    {
                        visible = "owner_only";
                    }
                    else
                    {
                        visible = "group_all";
                    }
                    subJob.setVisible(visible);
                    updateVisibleIcon(visibleImage, visible);
                }
            });

            moreSettingPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
            {

                @Override
                public void onDismiss()
                {
                    moreSettingView.setSelected(false);
                }
            });
            // Places the popup's pointer under the more-settings view. Example: a width of 1080 px
            // from getScreenWidthMinusDp and a 200 px view give offset 980, and the left margin is
            // 980 minus 8 dp.
            View dialogFlag = view.findViewById(R.id.dialog_more_setting_flag);
            int deviceWidth = CommonUtils.getScreenWidthMinusDp((Context) this, 0);

            int offset = deviceWidth - moreSettingView.getWidth() / 2;
            LinearLayout.LayoutParams flagParam = (LinearLayout.LayoutParams) dialogFlag.getLayoutParams();
            flagParam.leftMargin = offset - CommonUtils.dpToPx(8.0F);
            dialogFlag.setLayoutParams(flagParam);

            updateVisibleIcon(visibleImage, subJob.getVisible());
        }

        // The negative y offset lifts the popup above bottomFlag by the height chosen in
        // getPopupOffset.
        moreSettingPopup.showAsDropDown(bottomFlag, 0, -CommonUtils.dpToPx((float) getPopupOffset()));
    }

    /**
     * Returns the popup height in dp: 49 when the visibility row is hidden (no source group), 90
     * when it is shown. Its side effect on visibleRoot must happen before the popup is displayed.
     */
    private int getPopupOffset()
    {
        int offset = 49;
        if (subJob.getFrom_group_id().equals(""))
        {
            visibleRoot.setVisibility(View.GONE);
        }
        else
        {
            visibleRoot.setVisibility(View.VISIBLE);
            offset = 90;
        }
        return offset;
    }

    /**
     * group_all shows the disabled-button drawable and any other value shows the enabled one.
     */
    private void updateVisibleIcon(ImageView visibleImage, String visible)
    {
        if (visible.equals("group_all"))
        {
            visibleImage.setImageResource(R.drawable.android_button_disable);
        }
        else
        {
            visibleImage.setImageResource(R.drawable.android_button_enable);
        }
    }

    /**
     * Classifies the job's context as customer, group or person-to-person, checking customer id,
     * then group id, then the other user's id. The parent is used when present; in that case
     * subJob is not consulted at all.
     */
    public String restoreConnection()
    {
        // A non-null parent with all three fields empty falls through to the default below rather
        // than trying subJob.
        if (parentJob != null)
        {

            if (!parentJob.getCustomer_id().equals(""))
            {
                return "customer_id";
            }
            else if (!parentJob.getFrom_group_id().equals(""))
            {
                return "from_group_id";
            }
            else if (!parentJob.getP2p_another_uid().equals(""))
            {
                return "another_user_id";
            }
        }
        else if (subJob != null)
        {
            if (!subJob.getCustomer_id().equals(""))
            {
                return "customer_id";
            }
            else if (!subJob.getFrom_group_id().equals(""))
            {
                return "from_group_id";
            }
            else if (!subJob.getP2p_another_uid().equals(""))
            {
                return "another_user_id";
            }
        }

        // When nothing matches, the job is treated as person-to-person.
        return "another_user_id";
    }

    /**
     * Removes the first p2p_ prefix occurrence, e.g. p2p_abc gives abc. A null group id gives an
     * empty string.
     */
    public String getGroupIdWithoutPrefix()
    {
        return subJob.getFrom_group_id() == null ? "" : subJob.getFrom_group_id().replaceFirst("p2p_", "");
    }

    private void onKeyboardHidden()
    {
        if (contentEdit.isFocused())
        {

        }
    }

    /**
     * Maps the level string to one of three icons; any value other than the two named levels,
     * including 1-normal, shows the lowest icon.
     */
    private void updateLevelIcon(ImageView levelImage)
    {
        if (subJob.getLevel().equals("3-very_important"))
        {
            levelImage.setImageResource(R.drawable.icon_newtask_veryveryimportant);
        }
        else if (subJob.getLevel().equals("2-important"))
        {
            levelImage.setImageResource(R.drawable.icon_newtask_veryimportant);
        }
        else
        {
            levelImage.setImageResource(R.drawable.icon_newtask_important);
        }
    }

    /**
     * Shows the date row in four cases. Neither date hides it. End only shows a placeholder before
     * the end. Start only shows the start then a placeholder. Both show start - end.
     */
    private void refreshDateText()
    {
        endDateText.setVisibility(View.VISIBLE);
        endDateIcon.setVisibility(View.VISIBLE);
        // Both views are made visible first, so only the empty case needs to hide them again.
        if (subJob.getEnd_date().equals("") && subJob.getStart_date().equals(""))
        {
            endDateText.setVisibility(View.GONE);
            endDateIcon.setVisibility(View.GONE);
        }
        else if (!subJob.getEnd_date().equals("") && subJob.getStart_date().equals(""))
        {
            endDateText.setText("未设定 - " + CommonUtils.toShortDateTimeFromMinute(subJob.getEnd_date()));
        }
        else if (subJob.getEnd_date().equals("") && !subJob.getStart_date().equals(""))
        {
            endDateText.setText(CommonUtils.toShortDateTimeFromMinute(subJob.getStart_date()) + " - " + "未设定");
        }
        else
        {
            endDateText.setText(CommonUtils.toShortDateTimeFromMinute(subJob.getStart_date()) + " - " + CommonUtils.toShortDateTimeFromMinute(subJob.getEnd_date()));
        }

    }


    /**
     * Opens the level picker on the current level and stores the choice. Dialog positions map as 0
     * to 3-very_important, 1 to 2-important and 2 to 1-normal.
     */
    public void showLevelDialog(final ImageView levelImage)
    {
        // Defaults to position 2, so any unrecognised level preselects the normal entry.
        int selectId = 2;
        if (subJob.getLevel().equals("3-very_important"))
        {
            selectId = 0;
        }
        else if (subJob.getLevel().equals("2-important"))
        {
            selectId = 1;
        }
        new FlagSelectDialog(this, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Position 3 leaves the level unchanged. Others reset to 1-normal first and then
                // raise it, so position 2 ends as normal.
                if (which != 3)
                {
                    subJob.setLevel("1-normal");
                    if (which == 0)
                    {
                        subJob.setLevel("3-very_important");
                    }
                    else if (which == 1)
                    {
                        subJob.setLevel("2-important");
                    }

                    updateLevelIcon(levelImage);
                }
            }
        }).showWithLevel(selectId);
    }

    /**
     * Rebuilds the attachment list from subJob and rewrites the text fields from subJob.
     */
    private void refreshAttachments()
    {
        CommonUtils.bindLinkifyClick(contentEdit, null);
        // When subJob holds content the fields are reset to it, so callers that want to keep newly
        // typed text copy it into subJob first, as the voice handler does. An empty content leaves
        // the fields untouched.
        if (subJob.getContent() != null && !subJob.getContent().equals(""))
        {
            contentEdit.setText(subJob.getContent());
            contentEdit.setSelection(subJob.getContent().length());

            if (!subJob.getContent_rich().equals(""))
            {
                richContentEdit.setText(subJob.getContent_rich());
            }
        }
        // Resources come before files in the combined list given to the controller.
        attachmentAdapter.clear();
        ArrayList<Object> items = new ArrayList<>();
        if (subJob.getResource() != null)
        {
            items.addAll(subJob.getResource());
        }
        if (subJob.getFiles() != null)
        {
            items.addAll(subJob.getFiles());
        }
        attachmentAdapter.setItems(items);
    }

    /**
     * Redraws everything and refocuses the content field when the base activity reports a user
     * change.
     */
    @Override
    public void onUserChanged(boolean recreate)
    {
        refreshAll();
        CommonUtils.showKeyboardDelayed(this, contentEdit);
    }

    /**
     * Target path of the last camera capture; it must survive from launchCamera until the result
     * for request 8 arrives.
     */
    private String photoPath = "";

    /**
     * Asks a camera app to write the photo to a file under IMAGE_DIR named by the current time in
     * milliseconds; the result comes back with request code 8.
     */
    public void launchCamera()
    {
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(photoIntent, 8);
    }

    public void pickFromAlbum()
    {
        ActivityNavigator.startPhotoSelector(this, false);
    }

    /**
     * After confirmation removes the resource equal to label, along with the length at the same
     * index. Only the first equal entry is removed.
     */
    public void setLabel(final String label)
    {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确认移除?");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int index = subJob.getResource().indexOf(label);
                if (index != -1)
                {
                    subJob.getResource().remove(index);
                    subJob.getResource_length().remove(index);
                    refreshAttachments();
                }
            }
        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        AlertDialog localAlertDialog = builder.create();
        localAlertDialog.show();
    }


    /**
     * After confirmation removes the first file entry equal to the given one and redraws; a file
     * no longer in the list is ignored.
     */
    public void confirmRemoveFile(final GroupFileContent file)
    {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确认移除?");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int index = subJob.getFiles().indexOf(file);
                if (index != -1)
                {
                    subJob.getFiles().remove(index);
                    refreshAttachments();
                }
            }
        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        AlertDialog localAlertDialog = builder.create();
        localAlertDialog.show();
    }


    /**
     * The chosen option is matched by its text, so labels and comparisons must change together.
     * The last entry only dismisses.
     */
    public void showAttachmentChooser()
    {
        CommonUtils.hideKeyboard(this, contentEdit);

        ArrayList<CharSequence> optionList = new ArrayList<CharSequence>();
        optionList.add("相机");
        optionList.add("从相册选择");
        optionList.add("附件");
        optionList.add("取消");

        final CharSequence[] items = optionList.toArray(new CharSequence[optionList.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.dismiss();
                CharSequence option = items[item];
                // Camera and album results return through onActivityResult (requests 8 and 11);
                // the file chooser returns as request 31.
                if (option.equals("相机"))
                {
                    launchCamera();
                }
                else if (option.equals("从相册选择"))
                {
                    pickFromAlbum();
                }
                else if (option.equals("附件"))
                {
                    ActivityNavigator.startFileChooser(CreateSubTaskActvity.this);
                }
            }
        })
                .setTitle("请选择").create().show();
    }

    /**
     * The keyboard is hidden first so the voice dialog is not covered.
     */
    public void showVoiceInput()
    {
        CommonUtils.hideKeyboard(this, contentEdit);
        VoiceRecordDialog voiceDialog = new VoiceRecordDialog(this, false, new VoiceRecordDialog.VoiceResultListener()
        {

            @Override
            public void onResult(final String text, final ArrayList<String> resUrls, final ArrayList<String> resLengths)
            {
                // A result with empty text is dropped entirely, including any recorded clips
                // passed with it.
                if (!text.equals(""))
                {
                    final String newContent = contentEdit.getText().toString() + text;
                    subJob.setContent(newContent);
                    subJob.setContent_rich(richContentEdit.getText().toString());

                    // Clip URLs and lengths are appended together to keep the parallel lists
                    // aligned; refreshAttachments then shows the appended text because subJob's
                    // content was just set.
                    subJob.getResource().addAll(resUrls);
                    subJob.getResource_length().addAll(resLengths);
                    refreshAttachments();

                    // Only the dictated text is parsed here, not the whole field, and the end is
                    // again set one hour after the start.
                    String dateStr = ChineseTimeParser.parseDateTime(CreateSubTaskActvity.this, text);
                    if (!dateStr.equals(""))
                    {
                        subJob.setStart_date(dateStr);

                        DateTime startDate = new DateTime(dateStr);
                        DateTime newDate = startDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
                        subJob.setEnd_date(newDate.format("YYYY-MM-DD hh:mm:ss"));
                        refreshDateText();
                    }
                }
            }

        });
        voiceDialog.show();
    }

    /**
     * Redraws the owner count and avatars. The count shown is capped at 99, e.g. 120 owners show
     * 99.
     */
    private void refreshOwners()
    {
        peopleRoot.removeAllViews();

        int num = subJob.getOwners().size();
        if (num > 99)
        {
            ownerNumText.setText("99");
        }
        else
        {
            ownerNumText.setText("" + num);
        }

        for (int i = 0; i < num; i++)
        {
            addOwnerAvatar(peopleRoot, subJob.getOwners().get(i), i, 0);
        }

        // 有人员而且不是隐藏状态
        if (num != 0 && rootKeyboardLayout.getKeyboardState() != -3)
        {
            // The strip is made visible only while the keyboard is shown (state -2). Any other
            // non-hidden state leaves its visibility as it was.
            if (rootKeyboardLayout.getKeyboardState() == -2)
            {
                peopleScroll.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            peopleScroll.setVisibility(View.GONE);
        }

    }


    /**
     * Each avatar is placed by left margin, 50 dp per index, so the third avatar (index 2) sits at
     * 100 dp. Tapping an avatar offers to remove that owner. The row argument is not used in the
     * placement.
     */
    private void addOwnerAvatar(ViewGroup root, final GroupUser owner, int index, final int row)
    {
        CircleAvatar avatar = new CircleAvatar(this);
        int temp = CommonUtils.dpToPx(2.0F);
        avatar.setPadding(temp, temp, temp, temp);

        avatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmRemoveOwner(owner);
            }
        });
        ImageLoader.getInstance().displayImage(owner.getAvatar(), avatar, DefaultBitmaps.getTransparent(), resourceHolder);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(50.0F), CommonUtils.dpToPx(50.0F));
        param.leftMargin = CommonUtils.dpToPx(50.0F) * index;
        param.topMargin = 0;
        root.addView(avatar, param);
    }

    /**
     * Offers a remove-or-cancel list; removal drops the owner object from subJob and redraws the
     * strip.
     */
    public void confirmRemoveOwner(final GroupUser owner)
    {
        ArrayList<CharSequence> optionList = new ArrayList<CharSequence>();
        optionList.add("从责任人中移除");
        optionList.add("取消");

        final CharSequence[] items = optionList.toArray(new CharSequence[optionList.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.dismiss();
                CharSequence option = items[item];

                if (option.equals("从责任人中移除"))
                {
                    subJob.getOwners().remove(owner);
                    refreshOwners();
                }
            }
        })
                .create().show();
    }

    /**
     * Attachments, owners and dates are redrawn from subJob in one call.
     */
    private void refreshAll()
    {
        refreshAttachments();
        refreshOwners();
        refreshDateText();
    }

    /**
     * Each added resource gets a length of 0 so the resource and length lists stay the same size.
     */
    public void addResources(List<String> items)
    {
        for (String resource : items)
        {
            subJob.getResource().add(resource);
            subJob.getResource_length().add("0");
        }
        refreshAttachments();
    }

    /**
     * Dispatches first on result codes 2, 3 and 48 whatever the request was, then on request codes
     * 8, 11 and 31 with RESULT_OK. RESULT_OK is -1, so the two groups never collide.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Time settings: end, start, reminders and duration replace subJob's values as returned,
        // then the date row is redrawn.
        if (resultCode == 2)
        {
            String endDate = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
            ArrayList<String> remindList = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
            String startDate = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
            String schedule_duration = data.getStringExtra("INTENT_JOB_LAST_TIME_KEY");

            subJob.setEnd_date(endDate);
            subJob.setStart_date(startDate);
            subJob.setNotice_set(remindList);
            subJob.setSchedule_duration(schedule_duration);
            refreshDateText();
        }
        else if (resultCode == 3)
        {
            ArrayList<GroupUser> owners = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");

            // The owner list is cleared even when the picker returns none, but the strip is
            // redrawn only when a list came back.
            subJob.getOwners().clear();
            if (owners != null)
            {
                subJob.getOwners().addAll(owners);
                refreshOwners();
            }
        }
        else if (resultCode == 48)
        {
            ArrayList<GroupUser> owners = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

            // Followers are stored as user ids taken from the returned users; a missing list
            // leaves them empty.
            subJob.getFollowers().clear();
            if (owners != null)
            {
                for (GroupUser user : owners)
                {
                    subJob.getFollowers().add(user.getUser_id());
                }
            }
        }
        else if (requestCode == 8 && resultCode == RESULT_OK)
        {
            // The camera file at photoPath is converted for upload; a null or empty result adds
            // nothing.
            String newPhotoPath = CommonUtils.createTempUploadImage(photoPath);
            if (newPhotoPath != null && !newPhotoPath.equals(""))
            {
                List<String> photoList = new ArrayList<String>();
                photoList.add(newPhotoPath);
                addResources(photoList);
            }
        }
        else if (requestCode == 11 && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            // Selected photos arrive as a serialized list under key_photos and are added as
            // resources with length 0.
            List<String> photoList = (List<String>) bundle.getSerializable("key_photos");
            addResources(photoList);
        }
        else if (requestCode == 31 && resultCode == RESULT_OK)
        {
            String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String title = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (path != null && !path.equals(""))
            {
                // A chosen file that is an image is stored as a resource; any other file is stored
                // as a file entry with its path and name.
                if (CommonUtils.isImageFile(path))
                {
                    List<String> imagePath = new ArrayList<String>();
                    imagePath.add(path);
                    addResources(imagePath);
                }
                else
                {
                    GroupFileContent fileItem = new GroupFileContent();
                    fileItem.setFile_url(path);
                    fileItem.setTitle(title);
                    subJob.getFiles().add(fileItem);
                    refreshAttachments();
                }
            }

        }
    }

    /**
     * The back key goes through confirmDiscard. When it shows the prompt, the key is consumed so
     * the activity stays open until the user answers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Other keys, and back with nothing to lose, fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && !confirmDiscard())
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
