/*
 * Marks a user's progress as complete, either locally or through the server. When there is no
 * network or the group id starts with "offline", the user object is set to "5-complete" at
 * progress "100", TaskSyncTask.completeTask records it, and the callback is told it succeeded.
 * Otherwise an AsyncSubmitTask sends the "5-complete" status.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.TaskSyncTask;
import com.smart.content.GroupInfoContent;
import com.smart.request.BaseRequest;

/**
 * 进度状态更新器，用于将状态设为完成
 */
public class StatusUpdater {
    private Activity activity;
    private DialogInterface.OnDismissListener dismissListener;
    private AlertDialog dialog;
    private AsyncSubmitTask.SubmitCallback callback;
    private EditText editText;

    private String groupId;
    private GroupInfoContent.GroupUser user;
    private String accountId;

    public StatusUpdater(Activity activity, String groupId, GroupInfoContent.GroupUser user, String accountId,
                         AsyncSubmitTask.SubmitCallback mCallback) {
        this.activity = activity;
        this.callback = mCallback;
        this.groupId = groupId;
        this.user = user;
        this.accountId = accountId;
    }

    /**
     * groupId must not be null. In the online path a null user means nothing is sent and the
     * callback is never called; the offline path still records the completion and calls back.
     */
    public void completeStatus() {
        if (!CommonUtils.isNetworkConnected((Context) activity) || groupId.startsWith("offline")) {
            if (user != null) {
                user.setStatu("5-complete");
                user.setProgress("100");
            }
            TaskSyncTask.completeTask(activity, groupId, "", this.accountId);
            if (callback != null) {
                callback.onResult(user, true);
            }
        } else {
            if (user != null)
                new AsyncSubmitTask(null, "5-complete", user, "", groupId, this.accountId, callback)
                        .executeOnExecutor(BaseRequest.executor);
        }
    }

}
