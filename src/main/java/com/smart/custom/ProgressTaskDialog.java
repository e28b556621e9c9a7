/*
 * Shows a centered dialog over a chat message that turns the message into a task. The task is
 * either assigned to the current user straight away, or the message is handed to a member-picker
 * screen for dispatch. The message type decides the preview text. Whether the source type marks
 * the message as coming from a group decides if the group id and source type are passed on. Taking
 * responsibility runs CreateAndModifyTask with the current user as the only assignee, shows a
 * progress dialog when the task reports start, and shows an undo toast once a job comes back.
 * Dispatching opens ActivityNavigator.startSelectGroupUser with a text summary, the file url, the
 * length and the file id. Each action first has to pass CommonUtils.checkProfessionalAccess, and
 * it closes this dialog right after starting.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.GroupChatContent;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;

import java.util.ArrayList;

public class ProgressTaskDialog extends Dialog{
    private Activity activity;

    private String groupId;

    private String chatId;

    private String sourceType;

    /**
     * Both responsibility handlers share this dialog. It is made non-cancelable in setupWindow, so
     * the back key cannot dismiss it while a submission runs.
     */
    private ProgressDialog progressDialog;

    private LinearLayout operateRoot;

    private LinearLayout responsibleBtn;
    private LinearLayout dispatchBtn;

    private TextView responsibleText;
    private TextView dispatchText;

    private TextView contentText;

    private GroupChatContent chatContent;

    private Window window = null ;

    public ProgressTaskDialog(Activity context, GroupChatContent content, String groupId, String chatId, String sourType) {
        super(context, R.style.dialog);
        chatContent = content;
        this.groupId = groupId;
        this.chatId = chatId;
        this.sourceType = sourType;
        // The window and views are set up before the file id is cleared, so the preview is built
        // from the unmodified params. The click handlers read the params at click time, so they
        // see the cleared id.
        init();
        setupWindow(context);

        // Picture and voice messages have their file id blanked. Tasks and dispatches made from
        // them therefore carry an empty file id, while the file url and length are still passed.
        if(chatContent.getParams().getMsg_type().equals("pic")){
            chatContent.getParams().setFile_id( "");
        }
        if(chatContent.getParams().getMsg_type().equals("voice")){
            chatContent.getParams().setFile_id( "");
        }
    }

    private void init(){
    }

    private void setupWindow(Activity context){
        activity = context;

        setContentView(R.layout.dialog_discuss_operate);
        window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The dialog width is 90% of the screen width; for a 1080 px wide screen that is 972 px.
        params.width = (int) (CommonUtils.getScreenWidthMinusDp(activity, 0)*0.9F);
        window.setAttributes(params);

        bindViews();

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Created once here and reused by whichever responsibility task the user starts.
        progressDialog = DialogUtils.createTitledDialog(activity, "提交中...");
        progressDialog.setCancelable(false);
    }


    /**
     * Builds a new ArrayList holding str as its only entry, which is used as the assignee list.
     */
    private ArrayList<String> singletonList(String str){
        ArrayList<String> result = new ArrayList<String>();
        result.add(str);
        return result;
    }
    private void bindViews(){
        operateRoot = (LinearLayout) findViewById(R.id.chat_operate_root);
        responsibleBtn = (LinearLayout) findViewById(R.id.chat_responsible_btn);
        responsibleText = (TextView) findViewById(R.id.chat_responsible_text);
        dispatchBtn = (LinearLayout) findViewById(R.id.chat_dispatch_btn);
        dispatchText = (TextView) findViewById(R.id.chat_dispatch_text);
        contentText = (TextView) findViewById(R.id.chat_content_text);

        responsibleText.setText("我来负责");
        dispatchText.setText("指定责任人");

        // Only voice, pic and task_comment set the preview. Any other type keeps whatever text the
        // layout gives the view.
        if(chatContent.getParams().getMsg_type().equals("voice")) {
            contentText.setText("[语音]");
        }else if(chatContent.getParams().getMsg_type().equals("pic")){
            contentText.setText("[图片]");
        }else if(chatContent.getParams().getMsg_type().equals("task_comment")){
            contentText.setText(chatContent.getContent());
        }


        // For group messages, groupId and sourceType are passed through. Otherwise both are sent
        // as empty strings, while chatId is passed in either case.
        if(isFromGroup()) {
            responsibleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When checkProfessionalAccess returns false, nothing is started and this
                    // dialog stays open.
                    if(CommonUtils.checkProfessionalAccess(activity, null)) {
                        UserProfile mCurrentUser = UserSession.getCurrentUser();
                        CreateAndModifyTask.FileContent file = new CreateAndModifyTask.FileContent(chatContent.getParams().getFile_url(), chatContent.getParams().getLength());
                        // The current user is the sole assignee. The message text, the file url
                        // and length, and the file id go into the new task.
                        new CreateAndModifyTask(groupId, chatId, sourceType, chatContent.getContent(), file, chatContent.getParams().getFile_id(), singletonList(mCurrentUser.getId()), null, new CreateAndModifyTask.TaskCallback() {
                            @Override
                            public void onFileUploaded(String code, String message) {

                            }

                            @Override
                            public void onFileUploadFailed(CreateAndModifyTask.FileContent fileContent) {

                            }

                            @Override
                            public void start() {
                                // start and onFinish bracket the submission with the progress
                                // dialog. The upload and failure callbacks are empty, so this
                                // dialog gives no feedback of its own for those events.
                                if (progressDialog != null) progressDialog.show();
                            }

                            @Override
                            public void onFinish() {
                                if (progressDialog != null) progressDialog.cancel();
                            }

                            @Override
                            public void onJobResult(JobListContent.JobItemContent jobItemContent) {
                                // A created job leads to an undo toast keyed by the job's id.
                                CommonUtils.showUndoToast(jobItemContent.getId());
                            }

                            @Override
                            public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> resultFiles) {

                            }
                        }).start();
                        // This dialog closes right after the task starts rather than waiting for
                        // it. The progress dialog is a separate window and stays tied to the task
                        // callbacks.
                        dismiss();
                    }
                }
            });

            dispatchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CommonUtils.checkProfessionalAccess(activity, null)) {
                        String str = chatContent.getContent();
                        // An empty message text is replaced with a type label for pictures, for
                        // voice, or as an attachment for anything else, so the picker always
                        // receives a non-empty summary.
                        if(str.equals("")){
                            if(chatContent.getParams().getMsg_type().equals("pic")){
                                str = "[图片]";
                            }else if(chatContent.getParams().getMsg_type().equals("voice")){
                                str = "[语音]";
                            }else {str = "[附件]";}
                        }
                        // The picker receives the group id, the summary, the file url, length and
                        // id, and the chat id. The remaining string arguments are left empty.
                        ActivityNavigator.startSelectGroupUser(activity, 5, groupId, "", "", "", "TASK_FROM_DISCUSS", str, chatContent.getParams().getFile_url(), chatContent.getParams().getLength(), chatContent.getParams().getFile_id(), "", "", chatId, null);
                        dismiss();
                    }
                }
            });
        }else {
            responsibleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CommonUtils.checkProfessionalAccess(activity, null)) {
                        CreateAndModifyTask.FileContent file = new CreateAndModifyTask.FileContent(chatContent.getParams().getFile_url(), chatContent.getParams().getLength());
                        UserProfile mCurrentUser = UserSession.getCurrentUser();
                        // Same flow as the group branch, except that the group id and source type
                        // are passed as empty strings.
                        new CreateAndModifyTask("", chatId, "", chatContent.getContent(), file, chatContent.getParams().getFile_id(), singletonList(mCurrentUser.getId()), null, new CreateAndModifyTask.TaskCallback() {
                            @Override
                            public void onFileUploaded(String code, String message) {

                            }

                            @Override
                            public void onFileUploadFailed(CreateAndModifyTask.FileContent fileContent) {

                            }

                            @Override
                            public void start() {
                                if (progressDialog != null) progressDialog.show();
                            }

                            @Override
                            public void onFinish() {
                                if (progressDialog != null) progressDialog.cancel();
                            }

                            @Override
                            public void onJobResult(JobListContent.JobItemContent jobItemContent) {
                                CommonUtils.showUndoToast(jobItemContent.getId());
                            }

                            @Override
                            public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> resultFiles) {

                            }
                        }).start();
                        dismiss();
                    }
                }
            });

            dispatchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CommonUtils.checkProfessionalAccess(activity, null)) {
                        String str = chatContent.getContent();
                        if(str.equals("")){
                            if(chatContent.getParams().getMsg_type().equals("pic")){
                                str = "[图片]";
                            }else if(chatContent.getParams().getMsg_type().equals("voice")){
                                str = "[语音]";
                            }else {str = "[附件]";}
                        }
                        // Same as the group dispatch, but with an empty group id.
                        ActivityNavigator.startSelectGroupUser(activity, 5, "", "", "", "", "TASK_FROM_DISCUSS", str, chatContent.getParams().getFile_url(), chatContent.getParams().getLength(), chatContent.getParams().getFile_id(), "", "", chatId, null);
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Only the exact value "from_group_id" counts as a group source. Any other value takes the
     * non-group branch.
     */
    private boolean isFromGroup(){
        return sourceType.equals("from_group_id");
    }
}
