package com.smart.custom;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Asks how far a change to a recurring task reaches. The index picked (0 this task only, 1 this
 * and the later ones, 2 all of them) is what the server takes as the choice.
 */
public class TaskEditChoiceDialog extends ChoiceDialog2 {

	private TaskEditChoiceDialog(Context context, String title, ArrayList<String> items,
			DialogInterface.OnClickListener listener) {
		super(context, title, items, listener);
	}

	/**
	 * join: the user joins the task as an owner; delete: the task is deleted; neither: it is
	 * edited.
	 */
	public static TaskEditChoiceDialog create2(Context context, boolean join, boolean delete,
			DialogInterface.OnClickListener listener) {
		String action = join ? "加入" : (delete ? "删除" : "修改");
		ArrayList<String> items = new ArrayList<String>();
		items.add("仅" + action + "此任务");
		items.add(action + "此任务及以后的任务");
		items.add(action + "所有重复任务");
		return new TaskEditChoiceDialog(context, "这是一个重复任务", items, listener);
	}
}
