/*
 * Creates dialogs and dialog views whose look depends on the API level. On Honeycomb or later it
 * uses a Holo Light progress dialog and the dialog_text_entry layout; on older releases it uses
 * the default ProgressDialog and the alert_dialog_text_entry layout.
 */
package com.smart.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.tornero.ai.R;

public class DialogUtils {

	public static ProgressDialog createTitledDialog(Context context, String title) {
		ProgressDialog dialog = createProgressDialog(context);

		dialog.setTitle(title);

		return dialog;
	}



	/**
	 * Inflated with no parent, so attributes that need a parent layout take effect only once the
	 * caller adds the view somewhere.
	 */
	public static View createTextEntryView(Activity activity) {
		return isHoneycombOrLater()
				? activity.getLayoutInflater().inflate(R.layout.dialog_text_entry, null)
						: activity.getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static ProgressDialog createProgressDialog(Context context) {
		return isHoneycombOrLater()
				? new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT)
				: new ProgressDialog(context);
	}

	private static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
