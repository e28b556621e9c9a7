/*
 * Shows a pull-to-refresh list of projects to hand over, loaded from the server for the project id
 * passed in the intent, and lets the user open a project's detail page or toggle its favourite
 * flag. Each refresh runs restoreConnection, which fires a ProjectLoader request and on completion
 * rebuilds the projects list and a new ProjectAdapter. The adapter and ProjectFavTask share the
 * activity's projects and adapter fields. The fav task updates the item and its ChatDataManager
 * copy, then redraws. onActivityResult swaps an updated item into the slot a row tap recorded in
 * clickedPosition.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.ProjectFavOrUnFavContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkHandOverContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 交接项目列表
 */
public class WorkHandProjectActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftBtn;
	private LinearLayout titleRightBtn;

	private TextView titleLeftText;
	private TextView titleRightText;
	private PullToRefreshListView listView;

	/**
	 * Stays null until a load succeeds with data; the adapter treats null as an empty list.
	 */
	private ArrayList<ProjectListContent.ProjectItemContent> projects = null;
	private ProjectAdapter adapter;
	private ProjectLoader projectLoader;
	/**
	 * Set on each row tap and read by onActivityResult to know which list slot to replace.
	 */
	private int clickedPosition;

	private String projectId;
	private String projectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_work_hand_over);

		projectType = getIntent().getStringExtra("INTENT_PROJECT_TYPE");
		// projectId is the id ProjectLoader sends to the server.
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ITEM_ID");

		initViews();
	}
	
	/**
	 * Builds a fresh ProjectLoader on every call and starts it with execute2. Its callback ends
	 * the pull-to-refresh animation before handling the response.
	 */
	private void restoreConnection() {
		projectLoader = new ProjectLoader();
		projectLoader.setListener(new RequestCallback() {
			public void onStart() {
			}
			public void onComplete(BaseContent content) {
				listView.finishRefresh();
				WorkHandOverContent result = (WorkHandOverContent)content;
				// If the check fails or data is null, projects keeps its previous contents, and
				// the new adapter below shows the old list again.
				if (CommonUtils.checkResponseSuccess(result, WorkHandProjectActivity.this, false)) {
					if (result.getData() != null) {
						ArrayList<ProjectItemContent> projectsCopy = result.getData().getProjects();
						// A new list is built on each success, so rows from an earlier load are
						// dropped; a null projects array leaves it empty.
						projects = new ArrayList<ProjectItemContent>();

						if (result.getData().getProjects() != null) {
							projects.addAll(result.getData().getProjects());
						}
					}
				}

				// The adapter is replaced after every response, successful or not, so the list
				// shows whatever projects holds at that moment.
				adapter = new ProjectAdapter();
				listView.setAdapter(adapter);
			}
		});
		projectLoader.execute2();		
	}

	private void initViews() {
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);

		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("交接项目");

		titleRightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("");

		/* 列表 */	
		listView = (PullToRefreshListView)findViewById(R.id.work_hand_over_listview);
		// In this activity a pull-to-refresh is the only caller of restoreConnection, so loading
		// starts from there.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				restoreConnection();
			}
		});		

		listView.addEmptyHintView();		
	}

	/* 项目的适配器 */
	private class ProjectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list means nothing has loaded yet, so zero rows are shown.
			return projects == null ? 0 : projects.size();
		}
		@Override
		public Object getItem(int position) {
			return projects.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		private int TYPE_NORMAL = 0;
		private int TYPE_ARCHIVE = 1;

		public int getProjectType(int position) {
			ProjectItemContent project = (ProjectItemContent)this.getItem(position);
			// An empty is_archive string counts as normal, and any other value as archived.
			return project.getIs_archive().equals("") ? TYPE_NORMAL : TYPE_ARCHIVE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectViewHolder viewHolder;
			final int pos = position;

			// Rows are recycled. A row is inflated and its views cached in a ProjectViewHolder tag
			// only when convertView is null; otherwise the cached holder is reused.
			if(convertView == null) {
				convertView = topActivity.getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
				viewHolder = new ProjectViewHolder();
				viewHolder.rootView = (RelativeLayout)convertView.findViewById(R.id.project_root);
				viewHolder.collectRoot = (LinearLayout)convertView.findViewById(R.id.project_collect_root);
				viewHolder.collectIcon = (ImageView)convertView.findViewById(R.id.project_collect_icon);
				viewHolder.progressText = (TextView)convertView.findViewById(R.id.project_progress_text);
				viewHolder.nameText = (TextView)convertView.findViewById(R.id.project_name);
				viewHolder.percentText = (TextView)convertView.findViewById(R.id.project_progress_percent);
				viewHolder.numText = (TextView)convertView.findViewById(R.id.project_num_text);
				viewHolder.groupNameText = (TextView)convertView.findViewById(R.id.group_name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ProjectViewHolder)convertView.getTag();
			}

			final ProjectItemContent project = (ProjectItemContent)this.getItem(pos);
			viewHolder.nameText.setText(project.getTitle());

			// Listeners are set again on every bind because a recycled row may have shown another
			// item; pos and project are captured for this bind.
			viewHolder.rootView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickedPosition = pos;
					// Opens the detail page through Router. The tapped position is kept for
					// onActivityResult.
					Router.getInstance().open("project/detail/" + project.getId());		 				
				}
			});

			viewHolder.collectRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Sends the opposite of the current flag: a project whose is_fav is '1' gets
					// unfavourited, and any other value gets favourited.
					boolean isFav = project.getIs_fav().equals("1");
					new ProjectFavTask(project, !isFav).executeOnExecutor(BaseRequest.executor);
				} 
			});

			if (project.getIs_fav().equals("1")) {
				viewHolder.collectIcon.setImageResource(R.drawable.icon_has_collect);
			} else {
				viewHolder.collectIcon.setImageResource(R.drawable.icon_not_collect);
			}
			
			// Only is_archive '0' shows the favourite control, the progress number, the percent
			// view and the completed/total count (e.g. '3/10'). Any other value hides those and
			// shows '已归档' in the progress text instead.
			if (project.getIs_archive().equals("0")) {
				viewHolder.collectRoot.setVisibility(View.VISIBLE);
				int progress = CommonUtils.parseIntOrDefault(project.getProgress(), 0);
				viewHolder.progressText.setText(progress + "");
				viewHolder.percentText.setVisibility(View.VISIBLE);
				viewHolder.numText.setVisibility(View.VISIBLE);
				viewHolder.numText.setText(project.getComplete_count() + "/" + project.getTotal_count());
			} else {
				viewHolder.collectRoot.setVisibility(View.GONE);
				viewHolder.percentText.setVisibility(View.GONE);
				viewHolder.numText.setVisibility(View.GONE);
				viewHolder.progressText.setText("已归档");
			}

			// Builds an HTML subtitle from the grey owner string when is_crossdep is 'true', then
			// a red or grey status tag. When neither applies, the subtitle view is hidden.
			String strSub = "";
			if (project.getIs_crossdep().equals("true")) {
				strSub += "<font color=#AAAAAA>" + project.getOwnerString() + "&nbsp&nbsp</font>";
			}
			if (project.getProjectStatusText().equals("延期")) {
				strSub += "<font color=#FE6363>延期</font>";
			} else if (project.getProjectStatusText().equals("未开始")) {
				strSub += "<font color=#AAAAAA>未开始</font>";
			}
			if (strSub.equals("") == true) {
				viewHolder.groupNameText.setVisibility(View.GONE);
			} else {
				viewHolder.groupNameText.setVisibility(View.VISIBLE);
				viewHolder.groupNameText.setText(Html.fromHtml(strSub));
			}

			return convertView;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Replaces the item at clickedPosition with the one returned under
		// INTENT_PROJECT_WORKHAND_KEY, keeping the list order, then redraws.
		if (requestCode == 34 && resultCode == 72) {
			ProjectItemContent project = (ProjectItemContent)data.getSerializableExtra("INTENT_PROJECT_WORKHAND_KEY");
			projects.remove(clickedPosition);
			projects.add(clickedPosition, project);

			adapter.notifyDataSetChanged();
		} 
	}

	public class ProjectViewHolder {
		RelativeLayout rootView;
		LinearLayout collectRoot;
		ImageView collectIcon;
		TextView progressText;
		TextView nameText;
		TextView percentText;
		TextView numText;
		TextView groupNameText;
	}

	/* 收藏项目的异步操作 */
	public class ProjectFavTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * isFav holds the state to set on the server, not the current one.
		 */
		private boolean isFav = false;
		private ProgressDialog progressDialog = null;
		private ProjectFavOrUnFavContent favResult = null;
		private ProjectItemContent project = null;

		ProjectFavTask(ProjectItemContent mProject, boolean mIsFav) {
			project = mProject;
			isFav = mIsFav;
		}

		protected Void doInBackground(Void ... params) {  //异步请求
			// Runs on BaseRequest.executor, off the UI thread. The response is kept in favResult
			// for onPostExecute.
			UserProfile userProfile = UserSession.getCurrentUser();
			favResult = com.smart.net.ServerApi.favOrUnFavProject(userProfile.getId(), userProfile.getToken(), project.getId(), isFav);
			return null;
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A non-cancelable dialog blocks further taps until the request returns.
			progressDialog = DialogUtils.createTitledDialog(topActivity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The dialog is closed before the success check, so it goes away on failure too.
			progressDialog.cancel();

			if (CommonUtils.checkResponseSuccess(favResult, topActivity, false)) {
				ProjectItemContent cachedProject = ChatDataManager.getInstance().getProjectById(project.getId());
				// Sets the flag on both the list item and the ChatDataManager copy, if that copy
				// exists.
				if (isFav == true) {
					project.setIs_fav("1");
					if (cachedProject != null) {
						cachedProject.setIs_fav("1");
					}
				} else {
					project.setIs_fav("0");
					if (cachedProject != null) {
						cachedProject.setIs_fav("0");
					}
				}

				// fav_created is copied only to the cached copy, never to the list item.
				if (favResult.getData() != null && cachedProject != null) {
					cachedProject.setFav_created(favResult.getData().getFav_created());					
				}
				
				// After the cached copy changes, ChatDataManager's whole project list is saved
				// again.
				if (cachedProject != null) {
					cachedProject.setIs_fav(project.getIs_fav());
					ArrayList<ProjectItemContent> favProjects = ChatDataManager.getInstance().getProjectList();
					ChatDataManager.getInstance().saveProjects(favProjects);
				}

				// The redraw picks up the new is_fav on the list item, switching the collect icon.
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class ProjectLoader extends BaseRequest {
		@Override
		protected BaseContent buildContent() {
			// Requests the hand-over list for the intent's project id with the type 'project'.
			return com.smart.net.ServerApi.getWorkHandOverList(projectId, "project");
		}
	}	

	@Override
	public void onUserChanged(boolean isFirstTimeLogin) {
	}
}
