/*
 * Changes an owner's progress on an item and can attach a remark. Callers use submit, which either
 * runs the request at once or first shows a dialog that asks for an optional remark. buildContent
 * then sends the item, project, progress, owner and remark to
 * ServerApi.changeOwnerProgressOrDuration.
 */
package com.smart.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ProgressCommentRequest extends BaseRequest
{
	private String progress = "";
	private String ownerId = "";
	private String  projectId = "";
	private String  itemId = "";
	/**
	 * Stays "" unless the dialog's confirm button sets it, so the direct path sends an empty
	 * remark.
	 */
	private String  remark = "";
	
	public ProgressCommentRequest(String itemId,String progress,String ownerId,String projectId)
	{
		this.itemId = itemId;
		this.progress = progress;
		this.ownerId = ownerId;
		this.projectId = projectId;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.changeOwnerProgressOrDuration("", "", itemId,projectId, progress,ownerId,remark);
	}

	// asks for a comment first when the company config requires one
	public void  submit()
	{
		// The dialog appears only when every link in the profile chain is non-null and
		// tprogress_comment is "1"; any other case executes straight away.
		if(profile != null && profile.getCom_info() != null && profile.getCom_info().getExt_config() != null && profile.getCom_info().getExt_config().getTprogress_comment().equals("1"))
			showCommentDialog();
		else
			super.execute2();
	}

	private void showCommentDialog()
	{
		// The title shows the progress value followed by a percent sign, and
		// GroupsBaseActivity.topActivity serves as the dialog's context.
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity, "调整任务进度为 "+progress+"%");
		View view = DialogUtils2.createTextEntryView(GroupsBaseActivity.topActivity);
		builder.setView(view);

		final EditText commentInput = (EditText)view.findViewById(R.id.dialog_edit);
		commentInput.setHint("备注(选填)");
		builder.setPositiveButton("确定",new  DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {

				// remark is set before execute2 because buildContent reads it on the background
				// thread. The cancel button only hides the keyboard, so the request never runs and
				// the listener gets no onStart.
				remark = commentInput.getText().toString().trim();
				ProgressCommentRequest.super.execute2();
				CommonUtils.hideKeyboard(GroupsBaseActivity.topActivity, commentInput);
			}
		});

		builder.setNegativeButton("取消", new  DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.hideKeyboard(GroupsBaseActivity.topActivity, commentInput);
			}});

		builder.show();
		CommonUtils.showKeyboardDelayed(GroupsBaseActivity.topActivity, commentInput);
	}

}
