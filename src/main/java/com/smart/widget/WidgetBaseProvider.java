package com.smart.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.smart.activity.WidgetConfigActivity;
import com.smart.base.AppSettings;
import com.smart.base.UserSession;
import com.smart.content.JobListContent;
import com.smart.service.ChatDataManager;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.InitActivity;
import com.tornero.ai.R;

import java.util.ArrayList;

/**
 * The base of the app's home-screen widgets. When the tasks or counts they show change, the app
 * asks every widget of the app to redraw: through a broadcast, or at once from the app's own
 * process. Each widget lists the tasks of the list that WidgetConfigActivity stored for it, and a
 * tap opens the app's home screen through InitActivity.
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

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent open = new Intent(context, InitActivity.class);
		open.putExtra("INTENT_WIDGET_JUMP_CHAT", true);
		PendingIntent tap = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big);
			// a host may apply these views over the ones it shows, so the old rows go first
			views.removeAllViews(R.id.widget_task_list);
			for (JobListContent.JobItemContent task : getTasks(AppSettings.getWidgetConfig(appWidgetId))) {
				RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
				row.setTextViewText(R.id.widget_task_content, task.getContent());
				views.addView(R.id.widget_task_list, row);
			}
			views.setOnClickPendingIntent(R.id.widget_task_list, tap);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * The signed-in user's doing tasks, as the task screen's today and later tabs hold them; with
	 * ACTION_DOING_AND_DISTRIBUTE_TASK also the tasks the user gave to others. None when no one is
	 * signed in.
	 */
	private static ArrayList<JobListContent.JobItemContent> getTasks(String config) {
		ArrayList<JobListContent.JobItemContent> tasks = new ArrayList<JobListContent.JobItemContent>();
		if (UserSession.getCurrentUser() == null) {
			return tasks;
		}
		tasks.addAll(ChatDataManager.getInstance().getOpenJobs());
		tasks.addAll(ChatDataManager.getInstance().getDoneJobs());
		if (config.equals(WidgetConfigActivity.ACTION_DOING_AND_DISTRIBUTE_TASK)) {
			for (JobListContent.JobItemContent task : ChatDataManager.getInstance().getProcessingJobs()) {
				if (!tasks.contains(task)) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
}
