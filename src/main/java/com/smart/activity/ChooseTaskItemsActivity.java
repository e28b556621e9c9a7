package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.content.JobListContent.JobItemContent;
import com.smart.service.ChatDataManager;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

import java.util.ArrayList;

/**
 * Picks tasks from the user's task list to add to a work plan. "完成" returns the ids of the
 * tasks checked (INTENT_WORK_PLAN_TASKS).
 */
public class ChooseTaskItemsActivity extends GroupsBaseActivity {

	private final ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>();
	private ListView taskList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_task_items);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择任务");
		TextView doneText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		doneText.setText("完成");
		LinearLayout doneButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> taskIds = new ArrayList<String>();
				for (int i = 0; i < jobs.size(); i++) {
					if (taskList.isItemChecked(i)) {
						taskIds.add(jobs.get(i).getId());
					}
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("INTENT_WORK_PLAN_TASKS", taskIds);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		ArrayList<JobItemContent> allJobs = ChatDataManager.getInstance().getJobList();
		ArrayList<String> labels = new ArrayList<String>();
		if (allJobs != null) {
			for (JobItemContent job : allJobs) {
				jobs.add(job);
				labels.add(job.getContent());
			}
		}
		TextView emptyHint = (TextView) findViewById(R.id.empty_hint);
		emptyHint.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
		taskList = (ListView) findViewById(R.id.task_list);
		taskList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		taskList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}
}
