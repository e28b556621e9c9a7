package com.smart.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tornero.ai.IKanApplication;

/**
 * The base of the app's home-screen widgets. When the tasks or counts they show change, the app
 * asks every widget of the app to redraw: through a broadcast, or at once from the app's own
 * process.
 */
public class WidgetBaseProvider extends AppWidgetProvider {

	public static final String ACTION_REFRESH = "com.tornero.ai.action.WIDGET_REFRESH";

	/** Asks the widgets to redraw through a broadcast to the app's providers. */
	public static void sendRefreshBroadcast() {
		Context context = IKanApplication.application;
		if (context != null) {
			Intent intent = new Intent(ACTION_REFRESH);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/** Redraws the app's widgets at once, from the calling thread. */
	public static void refreshWidgets() {
		Context context = IKanApplication.application;
		if (context != null) {
			new WidgetBaseProvider().onReceive(context, new Intent(ACTION_REFRESH));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_REFRESH.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
			if (ids != null && ids.length > 0) {
				onUpdate(context, manager, ids);
			}
		} else {
			super.onReceive(context, intent);
		}
	}
}
