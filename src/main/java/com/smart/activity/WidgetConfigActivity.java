/*
 * Lets the user choose what a newly placed home-screen widget should show, either the doing-task
 * list or doing plus distributed tasks, and reports the choice back to the widget host. onCreate
 * reads the widget id and presets a cancelled result. Each choice button stores its action string
 * for that id through AppSettings, then returns RESULT_OK with the id and action before finishing.
 */
package com.smart.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.base.AppSettings;

public class WidgetConfigActivity extends Activity {

	private int appWidgetId;

	/**
	 * These strings are both stored per widget id and sent back under the extra
	 * INTENT_WIDGET_DATA_KEY, so code reading either place must match these exact values.
	 */
	public final static String ACTION_DOING_TASK = "CONFIG_DOING_TASK";
	public final static String ACTION_DOING_AND_DISTRIBUTE_TASK = "CONFIG_DOING_AND_DISTRIBUTE_TASK";

	private RelativeLayout myTaskBtn, allTaskBtn, cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_widget_config);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		// With no valid id the activity closes, leaving the cancelled result set just above in
		// place.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		bindButtons();
	}

	public void bindButtons() {
		/* 我的任务 */
		myTaskBtn = (RelativeLayout)findViewById(R.id.my_task_btn);
		myTaskBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The config is written before the result is set and the activity finishes, so it
				// is stored whatever the host then does with the result.
				AppSettings.setWidgetConfig(appWidgetId, ACTION_DOING_TASK);

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				resultValue.putExtra("INTENT_WIDGET_DATA_KEY", ACTION_DOING_TASK);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

		/* 所有任务 */
		allTaskBtn = (RelativeLayout)findViewById(R.id.all_task_btn);
		allTaskBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setWidgetConfig(appWidgetId, ACTION_DOING_AND_DISTRIBUTE_TASK);

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				resultValue.putExtra("INTENT_WIDGET_DATA_KEY", ACTION_DOING_AND_DISTRIBUTE_TASK);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

		/* 取消 */
		cancelBtn = (RelativeLayout)findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel keeps the RESULT_CANCELED set in onCreate, so the host drops the
				// placement just as it does on back.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
