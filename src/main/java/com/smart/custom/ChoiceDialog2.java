/*
 * Wraps an AlertDialog that shows either a list of strings or an adapter under a title. Picking an
 * entry dismisses the dialog and then passes the clicked index to the caller's listener.
 */
package com.smart.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.smart.base.DialogUtils2;

import java.util.ArrayList;

public class ChoiceDialog2 {
	public AlertDialog dialog;

	/**
	 * Builds a list dialog from the given items; a cancel item is appended
	 * to the list, and picking it cancels the dialog without calling the
	 * listener.
	 */
	public ChoiceDialog2(Context context, String title,
			final ArrayList<String> list,
			final DialogInterface.OnClickListener listener) {
		// The caller's own list gains this entry, and the click handler below reads from that same
		// list.
		list.add("取消");
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		dialog = DialogUtils2
				.createTitledDialog(context, "")
				.setItems(items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Items are compared by text, so any real item equal to the
								// appended label also cancels the dialog instead of reaching the
								// listener. Real items keep their original indexes because the
								// label is added last.
								if (!list.get(which).equals("取消")) {
									dismiss();
									if (listener != null)
										listener.onClick(dialog, which);
								} else
									ChoiceDialog2.this.dialog.cancel();
							}
						}).setTitle(title).create();
	}

	public ChoiceDialog2(Context context, String title, ListAdapter adapter,
			final DialogInterface.OnClickListener listener) {
		dialog = DialogUtils2
				.createTitledDialog(context, "")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every row reaches the listener, since the adapter form adds no cancel
						// entry.
						dismiss();
						if (listener != null)
							listener.onClick(dialog, which);
					}
				}).setTitle(title).create();
	}

	public void show3() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

}
