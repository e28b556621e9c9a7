/*
 * Offers a titled choice among the three labels in options, reusing ChoiceDialog2's cancel entry.
 * The listener receives the picked option's index, from 0 to 2.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class ReportPeriodDialog extends ChoiceDialog2 {
	public static final String options[] = { "按天", "按周", "按月" };

	private ReportPeriodDialog(Context context, String title,
			ArrayList<String> data, DialogInterface.OnClickListener listener) {
		super(context, title, data, listener);
	}
	
	public static ReportPeriodDialog createDialog(Activity context, DialogInterface.OnClickListener listener){
		// A fresh list is built on each call because the parent constructor appends its cancel
		// entry to the list it is given.
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0;i<options.length;i++)
			list.add(options[i]);
		return new ReportPeriodDialog(context, "请选择", list, listener);
	}
}
