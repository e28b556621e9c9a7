package com.smart.base;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.custom.RoundProgressBar;
import com.tornero.ai.R;

import java.util.ArrayList;

/**
 * Rows of projects: name, progress (pie, percent and done/total tasks) and, for a
 * cross-department, late or not yet started project, a second line saying so. An archived
 * project shows "已归档" instead of its progress. Outside the archive list a favourite is marked.
 * A tap opens the project.
 */
public class ProjectListAdapter extends BaseAdapter {

	private final Activity activity;
	private final boolean archiveList;
	private ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();

	public ProjectListAdapter(Activity activity, boolean archiveList) {
		this.activity = activity;
		this.archiveList = archiveList;
	}

	public void setProjects(ArrayList<ProjectItemContent> projects) {
		this.projects = projects != null ? projects : new ArrayList<ProjectItemContent>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return projects.size();
	}

	@Override
	public Object getItem(int position) {
		return projects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
			holder = new ViewHolder();
			holder.projectRoot = (RelativeLayout) convertView.findViewById(R.id.project_root);
			holder.collectRoot = (LinearLayout) convertView.findViewById(R.id.project_collect_root);
			holder.progressText = (TextView) convertView.findViewById(R.id.project_progress_text);
			holder.nameText = (TextView) convertView.findViewById(R.id.project_name);
			holder.percentText = (TextView) convertView.findViewById(R.id.project_progress_percent);
			holder.numText = (TextView) convertView.findViewById(R.id.project_num_text);
			holder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
			holder.sectorProgress = (RoundProgressBar) convertView.findViewById(R.id.project_sector_root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ProjectItemContent project = projects.get(position);
		holder.nameText.setText(project.getTitle());
		holder.projectRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Router.getInstance().open("project/detail/" + project.getId());
			}
		});
		holder.collectRoot.setVisibility(!archiveList && "1".equals(project.getIs_fav()) ? View.VISIBLE : View.GONE);

		if ("1".equals(project.getIs_archive())) {
			holder.percentText.setVisibility(View.GONE);
			holder.numText.setVisibility(View.GONE);
			holder.sectorProgress.setVisibility(View.GONE);
			holder.progressText.setText("已归档");
		} else {
			int progress = CommonUtils.parseIntOrDefault(project.getProgress(), 0);
			holder.percentText.setVisibility(View.VISIBLE);
			holder.numText.setVisibility(View.VISIBLE);
			holder.sectorProgress.setVisibility(View.VISIBLE);
			holder.progressText.setText(progress + "");
			holder.sectorProgress.setProgress(progress);
			holder.numText.setText(project.getComplete_count() + "/" + project.getTotal_count());
		}

		String subString = "";
		if ("true".equals(project.getIs_crossdep())) {
			subString += "<font color=#AAAAAA>" + project.getOwnerString() + "&nbsp&nbsp</font>";
		}
		if (project.getProjectStatusText().equals("延期")) {
			subString += "<font color=#FE6363>延期</font>";
		} else if (project.getProjectStatusText().equals("未开始")) {
			subString += "<font color=#AAAAAA>未开始</font>";
		}
		if (subString.equals("")) {
			holder.groupNameText.setVisibility(View.GONE);
		} else {
			holder.groupNameText.setVisibility(View.VISIBLE);
			holder.groupNameText.setText(Html.fromHtml(subString));
		}
		return convertView;
	}

	private static class ViewHolder {
		RelativeLayout projectRoot;
		LinearLayout collectRoot;
		TextView nameText;
		TextView progressText;
		TextView percentText;
		TextView numText;
		TextView groupNameText;
		RoundProgressBar sectorProgress;
	}
}
