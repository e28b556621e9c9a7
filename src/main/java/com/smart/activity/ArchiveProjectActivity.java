/*
 * Lists the current user's archived projects in a pull-to-refresh table, grouped into one section
 * per source group. onCreate binds the views in restoreConnection and starts an initial LoadTask.
 * Pull-to-refresh, the load-more footer, and a RESULT_OK return for request 34 trigger further
 * loads. Each LoadTask fetches a page, then updates the shared projects list: it clears it for
 * initial and refresh loads and appends for load-more. showProjects then rebuilds the adapter's
 * sections, and updateEmptyHint toggles the empty-state view. The loadTask field guards against
 * overlap: a new load starts only while it is null, and onLoaded resets it.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.Router;
import com.smart.base.SectionedListAdapter;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.custom.PullToRefreshUITableView;
import com.smart.custom.RoundAvatar;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArchiveProjectActivity extends GroupsBaseActivity {

	private static final int MODE_UNUSED_A = 1;
	private static final int MODE_UNUSED_B = 2;
	
	private RelativeLayout completeProjectRoot;
	private LinearLayout noProjectHintRoot;
	private LinearLayout leftButton;
	private TextView titleText;
	private PullToRefreshUITableView projectList;
	private ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
	private ProjectAdapter projectAdapter = null;
	private LoadingView loadingView = null;
	private LoadMoreFooter sectionHelper = null;
	private LoadTask loadTask = null; 
	/**
	 * The page requested by the load-more footer. It starts at 1.
	 */
	private int page = 1;
	
	/**
	 * Chooses the UI feedback in LoadTask. INITIAL swaps the content for the full-screen loading
	 * view, REFRESH drives the pull-to-refresh header, and LOAD_MORE drives the footer.
	 */
	private static final int MODE_INITIAL = 0;
	private static final int MODE_REFRESH = 1;
	private static final int MODE_LOAD_MORE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_archive_project);

		restoreConnection();	
		
		// The first argument is the page number, so passing MODE_REFRESH (value 1) requests page
		// 1. MODE_INITIAL selects the full-screen loading behaviour.
		this.loadTask = new LoadTask(MODE_REFRESH, MODE_INITIAL);
		this.loadTask.executeOnExecutor(BaseRequest.executor);
	}

	@Override
	public void onUserChanged(boolean isCurrentUserChanged) 
	{
	}
	
	public void restoreConnection()
	{
		this.completeProjectRoot = (RelativeLayout) findViewById(R.id.complete_project_root);
		
		this.noProjectHintRoot = (LinearLayout) findViewById(R.id.no_project_hint_root);
		// Stays hidden until the first successful load lets updateEmptyHint decide.
		this.noProjectHintRoot.setVisibility(View.INVISIBLE);
		
		this.leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		this.leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArchiveProjectActivity.this.finish();
			}
		});
		
		this.titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		this.titleText.setText("归档项目");
		
		this.projectList = (PullToRefreshUITableView) findViewById(R.id.project_list);
		
		this.projectList.setOnRefreshListener(new PullToRefreshUITableView.RefreshListener() {
			@Override
			public void onRefresh() {
				// A pull during a running load is ignored rather than queued.
				if (loadTask == null) {
					loadTask = new LoadTask(MODE_REFRESH, MODE_REFRESH);
					loadTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		
		this.sectionHelper = new LoadMoreFooter(this, this.projectList, new OnClickListener() {
			@Override
            public void onClick(View v) {
				// Load-more is ignored while any load is running, including a refresh.
				if (loadTask == null) {
					loadTask = new LoadTask(page, MODE_LOAD_MORE);
					loadTask.executeOnExecutor(BaseRequest.executor);
				}
            }
        });
		
		this.loadingView = (LoadingView) findViewById(R.id.wait_loading);
		
		this.projectAdapter = new ProjectAdapter();
		this.projectList.setAdapter(projectAdapter);
		
		this.projectList.setSectionClass(SectionedListAdapter.Section.class);
	}
	
	/**
	 * Buckets projects by from_group_id. It seeds an empty list for each group the user belongs
	 * to, plus the key "" for personal projects, and creates new lists for unseen group ids. Only
	 * non-empty buckets become sections. For example, with groups g1 and g2 and projects p1(g1),
	 * p2(""), p3(g9), the sections are g1, "" and g9, and g2 is left out. Section order follows
	 * HashMap iteration, not group order.
	 */
	public void showProjects(ArrayList<ProjectItemContent> projects)
	{
		HashMap<String, ArrayList<ProjectItemContent>> projectGroup = 
				new HashMap<String, ArrayList<ProjectItemContent>>();
		ArrayList<GroupInfo> groups = ChatDataManager.getInstance().getCurrentGroupInfo().getBelongGroups(currentUser.getId());
		for (GroupInfo group : groups)
		{
			ArrayList<ProjectItemContent> groupProjects = new ArrayList<ProjectItemContent>();
			projectGroup.put(group.getGroup_id(), groupProjects);
		}
		
		// The "" bucket holds projects with an empty source group. getHeaderView renders that
		// title as the personal section with the user's own avatar.
		projectGroup.put("", new ArrayList<ProjectItemContent>());
		for (ProjectItemContent project : projects)
		{
			String gid = project.getFrom_group_id();
			if (projectGroup.containsKey(gid))
			{
				projectGroup.get(gid).add(project);
			}
			else
			{
				ArrayList<ProjectItemContent> gprojects = new ArrayList<ProjectItemContent>();
				gprojects.add(project);
				projectGroup.put(gid, gprojects);
			}
		}
		
		// The old sections and the table cache are cleared before sections are re-added. Without
		// this, every reload would stack duplicate sections.
		this.projectAdapter.clearSections();
		this.projectList.clearCache();
		for (Map.Entry<String, ArrayList<ProjectItemContent>> entry : projectGroup.entrySet())
		{
			if (!entry.getValue().isEmpty())
			{
				this.projectAdapter.addSection(entry.getKey(), entry.getValue(), null);
			}
		}
		
		projectGroup.clear();
    	this.projectAdapter.notifyDataSetChanged();
	}
	
	private void updateEmptyHint()
	{
		if (this.projects.size() == 0)
		{
			this.noProjectHintRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			this.noProjectHintRoot.setVisibility(View.INVISIBLE);
		}
	}
	
	public class ProjectAdapter extends SectionedListAdapter
	{
		@Override
		public int resolveItemViewType(Object item) {
			// Every item reports type 1, one of the two types declared by getViewTypeCount.
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getHeaderView(final int position, View convertView) 
		{
			// Header positions hold the Section object itself, whose title is the group id.
			Section section = (Section) this.getItem(position);
			ViewHolder holder;
			
			// Inflates and looks up the child views only for a fresh row and caches them in the
			// tag. Recycled rows reuse the holder.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.home_project_section_header, null);
				holder = new ViewHolder();

				holder.groupAvatar = (RoundAvatar) convertView.findViewById(R.id.group_img);
				holder.collectImg = (ImageView) convertView.findViewById(R.id.collect_img);
				holder.arrowImg = (ImageView) convertView.findViewById(R.id.arrow_img);
				holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
				
				LinearLayout progressRoot = (LinearLayout) convertView.findViewById(R.id.project_progress_root);
				// Hidden once, at inflation; recycled headers keep it hidden because nothing shows
				// it again.
				progressRoot.setVisibility(View.GONE);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Visibility and clickability are reset on every bind, because convertView may come
			// from another section.
			holder.groupAvatar.setVisibility(View.VISIBLE);
			holder.arrowImg.setVisibility(View.VISIBLE);
			holder.collectImg.setVisibility(View.INVISIBLE);			
			convertView.setClickable(true);
			
			if (section.getTitle().equals(""))
			{
				holder.groupName.setText("个人");
				ImageLoader.getInstance().displayImage(currentUser.getAvatar(), holder.groupAvatar, 
		        		DefaultBitmaps.getTransparent(), resourceHolder);
			}
			else
			{
				GroupInfo gInfo = ChatDataManager.getInstance().findGroupInfo(section.getTitle());
				// A group id missing from the local cache gets a blank name and the default group
				// image. This keeps a recycled header from showing a previous group.
				if (gInfo != null)
				{
					holder.groupName.setText(gInfo.getGroup_name());
					ImageLoader.getInstance().displayImage(gInfo.getGroup_pic(), holder.groupAvatar, 
			        		DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
				}
				else
				{
					holder.groupName.setText("");
					ImageLoader.getInstance().displayImage("", holder.groupAvatar, 
			        		DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
				}
			}
			
			return convertView;
		}

		@Override
		public View getChildView(int position, View convertView) 
		{
			return getProjectView(position, convertView);
		}
		
		public View getProjectView(final int position, View convertView)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.home_project_listarray, null);
				holder = new ViewHolder();

				holder.projectRoot = (RelativeLayout) convertView.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout) convertView.findViewById(R.id.project_collect_root);
				holder.collectIcon = (ImageView) convertView.findViewById(R.id.project_collect_icon);
				holder.progressText = (TextView) convertView.findViewById(R.id.project_progress_text);
				holder.projectName = (TextView) convertView.findViewById(R.id.project_name);
				holder.bottomFade = (LinearLayout) convertView.findViewById(R.id.project_bottom_fade);
				holder.bottomDivider = (LinearLayout) convertView.findViewById(R.id.project_bottom_divider);
				
				// Archived rows hide the collect control, so the name and divider are indented at
				// inflation to line up without it.
				holder.collectRoot.setVisibility(View.GONE);
				holder.projectName.setPadding(CommonUtils.dpToPx(36.0f), 0, 0, 0);
				holder.bottomDivider.setPadding(CommonUtils.dpToPx(26.0f), 0, 0, 0);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ProjectItemContent project = (ProjectItemContent) this.getItem(position);
			
			holder.projectName.setText(project.getTitle());
			// The listener is set again on every bind so it captures this row's project, not the
			// project of the recycled view. It registers the project with ChatDataManager, then
			// routes to its detail path; for example, id 42 opens project/detail/42.
			holder.projectRoot.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					ChatDataManager.getInstance().addTempProject(project);
					Router.getInstance().open("project/detail/" + project.getId());
				}
			});
			
			// The last row of a section shows the bottom fade instead of a divider.
			if (isLastInSection(position, project))
			{
				holder.bottomFade.setVisibility(View.VISIBLE);
				holder.bottomDivider.setVisibility(View.GONE);
			}
			else
			{
				holder.bottomFade.setVisibility(View.GONE);
				holder.bottomDivider.setVisibility(View.VISIBLE);				
			}
			
			holder.progressText.setText("已归档");
			
			return convertView;
		}
		
		/**
		 * Finds the item's position within its own section via indexOf, which matches by equals.
		 * It returns false when the section or its items are null. Example: in a section of 3
		 * items, the item at index 2 satisfies 2 == 3 - 1, so the result is true.
		 */
		public boolean isLastInSection(int position, Object item)
		{
			boolean isLast = false;
			Section section = this.getSectionForPosition(position);
			if (section != null && section.getItems() != null)
			{
				int count = section.getItems().size();
				if (section.getItems().indexOf(item) == count - 1)
				{
					isLast = true;
				}
			}
			
			return isLast;
		}
		
		public class ViewHolder {
			RoundAvatar groupAvatar;
			TextView groupName;
			TextView sectionHintText;
			ImageView collectImg;
			ImageView arrowImg;
			RelativeLayout projectRoot;
			LinearLayout collectRoot;
			ImageView collectIcon;
			TextView progressText;
			TextView projectName;
			LinearLayout bottomFade;
			LinearLayout bottomDivider;
			LinearLayout sectionProgressRoot;
		}
	}
	
	
	public class LoadTask extends AsyncTask<Void, Void, Void> 
	{
		private ProjectListContent result = null;
		private int page = 1;
		private int mode = MODE_INITIAL;
		
		LoadTask(int page, int mode) 
		{
			super();
			this.page = page;
			this.mode = mode;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{			
			// Runs on the executor's background thread. The result is read only in onLoaded, on
			// the UI thread.
			this.result = ServerApi.getArchivedProjectListPaged(currentUser.getId(), currentUser.getToken(), 
					page, "", 1000, false);	
			return null;
		}

		@Override
		protected void onPreExecute() {
			// REFRESH adds no extra indicator here, because the pull-to-refresh header is already
			// visible.
			if (this.mode == MODE_INITIAL)
			{
	        	loadingView.setVisibility(View.VISIBLE);
	        	completeProjectRoot.setVisibility(View.INVISIBLE);
			}
			else if (mode == MODE_LOAD_MORE)
			{
	        	sectionHelper.showLoading();
			}
        	super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) 
		{
			onLoaded(aVoid);
		}
		
		protected void onLoaded(Void aVoid) 
		{				
			// Cleared first, on both success and failure, so that refresh and load-more work again
			// after any outcome.
			loadTask = null;
			
			if (this.mode == MODE_INITIAL)
			{
	        	// After an initial load, the loading view is swapped back for the content even
	        	// when the request failed.
	        	loadingView.setVisibility(View.INVISIBLE);
	        	completeProjectRoot.setVisibility(View.VISIBLE);
			} 

			// The list is changed only when the response is successful and carries data. Otherwise
			// projects and the sections keep their previous contents.
			if (CommonUtils.checkResponseSuccess(result, ArchiveProjectActivity.this, false) && result.getData() != null) 
			{
				// Initial and refresh loads replace the list; load-more appends the new page to
				// it.
				if (this.mode == MODE_REFRESH || this.mode == MODE_INITIAL)
				{
					projects.clear();	
				}
            	
				// finishRefresh runs for both initial and refresh loads.
				if (mode != MODE_LOAD_MORE)
				{
					projectList.finishRefresh();
				}
				
				projects.addAll(result.getData());
            	
	    		sectionHelper.hideFooter();
				
				// Every load regroups the whole accumulated list, not just the new page.
				showProjects(projects);
				
				updateEmptyHint();
			} 
			else 
			{
				// On failure, a refresh cancels its header and a load-more returns the footer to
				// tap-to-load. An initial failure changes neither, and the empty hint stays
				// hidden.
				if (this.mode == MODE_REFRESH)
				{
					projectList.cancelRefresh();
				}
				else if (mode == MODE_LOAD_MORE)
				{
					sectionHelper.showClickToLoad();
				}
			}
			
			super.onPostExecute(aVoid);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 34)
		{
			if (resultCode == RESULT_OK)
			{
				// Reloads the list through the pull-to-refresh control when the screen opened with
				// request 34 reports RESULT_OK.
				this.projectList.startRefresh();
			}
		}
	}
}
