/*
 * Maps a response's error code to a message and shows it as a modal dialog or a toast, depending
 * on the first ErrorEntry in a shared static list whose code equals content.getErrorcode(). A null
 * response, or a toast, schedules the activity to finish through
 * IKanApplication.finishActivityDelayed; a dialog leaves it open. When no entry matches, nothing
 * is shown.
 */
package com.smart.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tornero.ai.IKanApplication;
import com.smart.content.BaseContent;

import java.util.ArrayList;
import java.util.Iterator;

public class ResultDialogs {
	private static final String DIALOG_TYPE = "DIALOG";
	private static final String TOAST_TYPE = "TOAST";
	/**
	 * Searched in insertion order, and the first matching code wins; ErrorEntry's constructor is
	 * package-private, so only classes in this package can create entries.
	 */
	private static ArrayList<ErrorEntry> _pendingEntries = new ArrayList<ErrorEntry>();
	
	public static class ErrorEntry {
		private String code = "";
		private String type = "";
		private String message = "";
		
		ErrorEntry(String code, String type, String message) {
			this.code = code;
			this.type = type;
			this.message = message;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
	}
	
	/**
	 * 根据resultcode的类型来进行显示
	 * */
	public static void showResultMessage(Activity activity, BaseContent content) {
		if(content == null) {
			IKanApplication.finishActivityDelayed(activity);
			return;
		}
		
		Iterator<ErrorEntry> iterator = _pendingEntries.iterator();
		
		while(iterator.hasNext()) {
			ErrorEntry entry = iterator.next();
			// entry.getCode() defaults to "", so equals never runs on null; a null error code from
			// content simply fails to match.
			if(entry.getCode().equals(content.getErrorcode())) {
				if(entry.getType().equals(DIALOG_TYPE)) {
					showDialog(activity, entry.getMessage());
				} else if(entry.getType().equals(TOAST_TYPE)) {
					showToast(activity, entry.getMessage());
				}
				break;
			}
		}
	}
	
	/**
	 * 显示dialog
	 * */
	public static void showDialog(Activity activity, String msg) {
		// The title is empty, and the button's empty listener just dismisses the dialog; with
		// setCancelable(false), the back key cannot close it.
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
		builder.setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
					});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	/**
	 * 显示toast
	 * */
	public static void showToast(Activity activity, String msg) {
		CommonUtils.showToast(msg, 10);
		IKanApplication.finishActivityDelayed(activity);
	}
}
