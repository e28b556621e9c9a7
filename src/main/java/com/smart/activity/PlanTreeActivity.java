package com.smart.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.WorkPlanTreeAdapter;
import com.smart.content.WorkPlanContent;
import com.smart.content.WorkPlanDataContent;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;

/**
 * 工作计划树
 */
public class PlanTreeActivity extends GroupsBaseActivity {

	private LinearLayout leftButton;
	private TextView titleText;

	private LoadingView loadingView;
	private ListView treeList;

	private WorkPlanTreeAdapter adapter;
	private String planId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_tree);

		planId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
		// Runs after setContentView, because restoreConnection looks up the views and starts the
		// load.
		restoreConnection();
	}

	private void restoreConnection() {

		loadingView = (LoadingView) findViewById(R.id.loading_view);
		loadingView.setVisibility(View.VISIBLE);

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("工作计划树");

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});

		treeList = (ListView) findViewById(R.id.tree_list);
		// Starts with an empty WorkPlanContent, so the list has an adapter before the server data
		// arrives.
		adapter = new WorkPlanTreeAdapter(topActivity, new WorkPlanContent());
		treeList.setAdapter(adapter);

		LoadPlanTask task = new LoadPlanTask(planId);
		task.execute();
	}

	@Override
	public void onUserChanged(boolean succeed) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 76 with result 9 carries a whole new plan, which replaces the tree without
		// another server call.
		if ((requestCode == 76) && (resultCode == 9)) {

			WorkPlanContent newContent = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
			adapter.setRootContent(newContent);
			adapter.notifyDataSetChanged();
		} else if ((requestCode == 76) && (resultCode == 77)) {

			if (data != null) {

				boolean isDelete = data.getBooleanExtra("INTENT_WORK_PLAN_DELETE", false);

				if (isDelete) {

					// Pass the deletion on to the caller
					Intent intent = new Intent();
					intent.putExtra("INTENT_WORK_PLAN_DELETE", true);
					// Finishes with result code 76 and the delete flag, so the caller learns that
					// this plan was removed.
					setResult(76, intent);
					finish();
				}
			}
		} else if (resultCode == 79) {

			LoadPlanTask task = new LoadPlanTask(planId);
			task.execute();
		}
	}

	private class LoadPlanTask extends AsyncTask {

		private WorkPlanDataContent result;
		private String workPlanId;

		public LoadPlanTask(String workPlanId) {

			this.workPlanId = workPlanId;
		}

		@Override
		protected Object doInBackground(Object... params) {

			// Stores the response in a field, because doInBackground returns null.
			result = ServerApi.getWorkPlanDetail(workPlanId, "1");
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {

			super.onPostExecute(o);
			// The loading view is hidden on both success and failure.
			loadingView.setVisibility(View.GONE);

			// When the response fails the check, the tree keeps its earlier content and only a
			// toast is shown.
			if (CommonUtils.checkResponseSuccess(result, topActivity, false)) {

				adapter.setRootContent(result.getData());
				adapter.notifyDataSetChanged();
			} else {

				CommonUtils.showToast("获取信息失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {

			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}
}
