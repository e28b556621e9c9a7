/*
 * Shows a toast that offers to mark a group's task complete, and records each offer in a static
 * map keyed by group id until the offer is cancelled or a result comes back. showToast builds the
 * toast, which registers itself as pending in its constructor, and shows it for a duration of
 * 3000. Tapping the toast body submits with no description. The description button first opens a
 * text-entry dialog, and the cancel button reports failure. A submission goes to the server
 * through AsyncSubmitTask, or is recorded locally through TaskSyncTask, and each outcome passes
 * through onResult, which clears the pending entry and forwards the result to the caller's
 * listener.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskSyncTask;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CompleteTaskToast extends SuperToast implements AsyncSubmitTask.SubmitCallback {
	
	/**
	 * This is the caller's callback. It may be null, in which case a result only clears the
	 * pending entry.
	 */
	private AsyncSubmitTask.SubmitCallback listener;
	
	private TextView messageView;
	
	private LinearLayout cancelButton;
	
	private LinearLayout descButton;
	
	@Override
	protected View createView(LayoutInflater layoutInflator) {
		View theView = layoutInflator.inflate(R.layout.completetoast, null);
		
		messageView = (TextView) theView.findViewById(R.id.message_textview);
		
		cancelButton = (LinearLayout) theView.findViewById(R.id.complete_toast_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The entry is removed here before reporting, and onResult removes it again. A
				// second remove of the same key does nothing.
				pendingTasks.remove(pending.groupId);
				hide();
				onResult(pending.user, false);
			}
		});
		descButton = (LinearLayout) theView.findViewById(R.id.complete_toast_desc_btn);
		// already finished tasks, plus the ones still waiting, plus this one
		final int finishedTaskCount = ChatDataManager.getInstance().getJobCompleteCount() + pendingTasks.size() + 1;
		// For example, a completed count of 4 with one entry already in the map shows task number
		// 6.
		messageView.setText("太棒了!你将完成第" + finishedTaskCount + "个任务");
		descButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
				View dialogView = DialogUtils2.createTextEntryView((Activity)context);
				final EditText text = (EditText) dialogView.findViewById(R.id.dialog_edit);
				text.setHint("简要描述任务的完成情况");
				Spanned title;
				// On Honeycomb or later the surrounding text is coloured black explicitly. The
				// older branch colours only the number and leaves the rest at the dialog's default
				// colour.
				if(DialogUtils2.isHoneycombOrLater()) {
					title = Html.fromHtml("<font color=#000000>太棒了!你将完成第</font><font color=#33B5E4>"+finishedTaskCount+"</font><font color=#000000>个任务</font>");
					
				}else{
					title = Html.fromHtml("太棒了!你将完成第<font color=#33B5E4>"+finishedTaskCount+"</font>个任务");
				}
				DialogUtils2.createTitledDialog(context, title).setView(dialogView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.hideKeyboard((Activity)context, text);
						// Surrounding whitespace is trimmed, so a blank entry submits an empty
						// description, the same as tapping the toast body.
						String desc = text.getText().toString().trim();
						submitDescription(desc);
						CompleteTaskToast.this.hide();
					}
				})
				.setNegativeButton("取消" , new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.hideKeyboard((Activity)context, text);
						// Dismissing the description dialog does not cancel the task. The pending
						// entry stays in the map and refresh() is called on the toast.
						refresh();
					}
				})
				.create().show();
				CommonUtils.showKeyboardDelayed((Activity)context, text);
			}
		});
		
		return theView;
	}
	
	private void submitDescription(String desc){
		// Group ids starting with "offline" are never sent to the server, even when a network is
		// available. These ids, and every submission made without a connection, take the local
		// branch.
		if (CommonUtils.isNetworkConnected(context) && !pending.groupId.startsWith("offline")) {
			// This toast is the callback, so the server result arrives at onResult below. onResult
			// clears the pending entry before it notifies the listener.
			new AsyncSubmitTask(null, "5-complete", pending.user, desc, pending.groupId, "", this).executeOnExecutor(BaseRequest.executor);
		} else {
			// The offline path sets the user's status locally and queues the completion, with its
			// description, through TaskSyncTask. It then reports success at once without waiting
			// for any sync.
			pending.user.setStatu("5-complete");
			TaskSyncTask.completeTask(context, pending.groupId, desc, "");
			onResult(pending.user, true);
		}
	}
	
	public CompleteTaskToast(Context context, String groupId, GroupUser user, AsyncSubmitTask.SubmitCallback listener) {
		super(context, 1);
		pending = new PendingTask(groupId, user);
		// Registering under the group id makes isPending return true for that group. A second
		// toast for the same group replaces the earlier entry, and whichever of the two finishes
		// first removes the key for both.
		pendingTasks.put(groupId, pending);
		this.listener = listener;
		setMainClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitDescription("");
			}
		});
	}
	
	/**
	 * This map is shared by all instances. The synchronized wrapper makes each single put, remove
	 * and containsKey call atomic across threads.
	 */
	private static Map<String, PendingTask> pendingTasks = Collections.synchronizedMap(new HashMap<String, PendingTask>());
	
	private PendingTask pending;
	
	public static void showToast(Context context, String groupId, GroupUser user, AsyncSubmitTask.SubmitCallback callback) {
		CompleteTaskToast toast = new CompleteTaskToast(context, groupId, user, callback);
		toast.setDuration(3000);
		toast.show4();
	}

	public static boolean isPending(String groupId) {
		return pendingTasks.containsKey(groupId);
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResult(GroupUser user, boolean success) {
		// Clears the pending mark for this toast's group on success and on failure alike, then
		// forwards the result.
		pendingTasks.remove(pending.groupId);
		if(listener != null){
			listener.onResult(user, success);
		}
	}
	
	public static class PendingTask{
		
		PendingTask(String id, GroupUser user){
			this.groupId = id;
			this.user = user;
		}
		
		String groupId;
		GroupUser user;
	}
	
	
	
}
