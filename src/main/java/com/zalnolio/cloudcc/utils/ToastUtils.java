/*
 * Shows one long, centred toast at a time from a string resource, cancelling the previous toast
 * kept in a shared static field.
 */
package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast工具类
 */
public class ToastUtils {

	private static Toast currentToast = null;

	/**
	 * 显示Toast
	 * 
	 * @param context
	 *            上下文
	 * @param stringId
	 *            资源id
	 */
	public static void showToast(Context context, int stringId) {

		if (context == null) {
			return;
		}
		if (currentToast != null) {
			currentToast.cancel();
		}
		// The application context is used so the static field does not hold on to a shorter-lived
		// context such as an Activity.
		currentToast = Toast.makeText(context.getApplicationContext(), stringId, Toast.LENGTH_LONG);
		currentToast.setGravity(Gravity.CENTER, 0, 0);
		currentToast.show();

	}

}
