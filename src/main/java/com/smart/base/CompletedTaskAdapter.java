/*
 * Groups completed jobs into list sections by the day offset of their completion date, draws a
 * title header per section and a grey struck-through row per job, and opens the job detail screen
 * when a row is tapped. setJobs copies the given list into the adapter and calls rebuildSections,
 * which walks that copy in order and starts a new section each time the offset changes. Jobs
 * without a completion date are gathered into one section placed after all dated ones. openTask
 * reads the same copy to find the tapped job's index among all job ids.
 */
package com.smart.base;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.custom.UITableView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 已完成任务列表适配器
 * 按完成日期分组显示
 */
public class CompletedTaskAdapter extends SectionedListAdapter {

	private GroupsBaseActivity activity;
	private UITableView tableView;
	/**
	 * The adapter's own copy of the jobs, in input order; both the section grouping and the index
	 * passed to the detail screen come from this order.
	 */
	private ArrayList<JobListContent.JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();

	private static final int TYPE_SECTION = 1;
	private static final int TYPE_ITEM = 2;

	private OnTaskClickListener listener;
	private UserProfile currentUser;
	/**
	 * Read only when a header view is created, so a new colour shows on headers drawn after the
	 * call.
	 */
	private int headerColor = Color.WHITE;
	
	public CompletedTaskAdapter(GroupsBaseActivity activity, OnTaskClickListener listener) {
		super();
		this.activity = activity;
		this.currentUser = UserSession.getCurrentUser();
		this.listener = listener;
	}

	public void setHeaderColor(int headerColor) {
		this.headerColor = headerColor;
	}

	/**
	 * A null list is ignored and the previous jobs and sections stay; any other list fully
	 * replaces the contents, even an empty one, which leaves no sections.
	 */
	public void setJobs(ArrayList<JobListContent.JobItemContent> jobs) {
		if (jobs != null) {
			this.jobs.clear();
			this.jobs.addAll(jobs);
			rebuildSections();
		}
	}

	/**
	 * 重新构建分组
	 * 按完成日期分组
	 */
	private void rebuildSections() {
		// Existing sections are dropped first so repeated setJobs calls rebuild from scratch
		// instead of appending.
		clearSections();
		
		// 按完成日期分组
		int lastSection = Integer.MIN_VALUE;
		// lastSection starts at Integer.MIN_VALUE so the first dated job always opens a section;
		// temp is the list of the section currently being filled.
		ArrayList<JobListContent.JobItemContent> temp = null;
		ArrayList<JobListContent.JobItemContent> noDateJobs = new ArrayList<JobListContent.JobItemContent>();
		
		for (JobListContent.JobItemContent job : this.jobs) {
			String completeDate = job.getComplete_date();
			if (completeDate != null && !completeDate.equals("")) {
				int section = CommonUtils.daysSinceDate(completeDate);
				// Only neighbouring jobs with equal offsets share a section: offsets 0, 0, 1, 0
				// give three sections (today with two jobs, yesterday with one, today again with
				// one), so the input should already be ordered by completion date.
				if (section != lastSection) {
					lastSection = section;
					temp = new ArrayList<JobListContent.JobItemContent>();
					temp.add(job);
					// A section is added as soon as its first job is seen; later jobs with the
					// same offset are appended to temp.
					addSection(getSectionTitle(section), temp, null);
				} else {
					temp.add(job);
				}
			} else {
				// 没有完成日期的任务放到"无完成日期"分组
				noDateJobs.add(job);
			}
		}
		
		// 如果有无完成日期的任务，添加到最后
		if (!noDateJobs.isEmpty()) {
			// Undated jobs are collected across the whole list, so they end up in this one
			// trailing section wherever they appeared in the input.
			addSection("无完成日期", noDateJobs, null);
		}
		
		notifyDataSetChanged();
	}

	/**
	 * 获取分组标题（带星期）
	 */
	public String getSectionTitle(int section) {
		// Offsets 0 and 1 get the "今天"/"昨天" prefix before the formatted date; other values show
		// only the date.
		if (section == 0) {
			return "今天 " + CommonUtils.formatDateWithWeekday(0);
		} else if (section == 1) {
			return "昨天 " + CommonUtils.formatDateWithWeekday(1);
		} else {
			return CommonUtils.formatDateWithWeekday(section);
		}
	}

	@Override
	public int resolveItemViewType(Object item) {
		return TYPE_SECTION;
	}

	@Override
	public View getHeaderView(int section, View _convertView) {
		// The header is inflated fresh on every call and _convertView is ignored, so the title and
		// headerColor always reflect the current state.
		View convertView = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
		// getItem is cast to Section, so this must only be called with a header position.
		Section sect = (Section) this.getItem(section);
		TextView textLabel = (TextView) convertView.findViewById(R.id.task_section_text);
		textLabel.setText(sect.getTitle());
		convertView.setBackgroundColor(headerColor);
		return convertView;
	}

	@Override
	public View getChildView(int position, View _convertView) {
		return getItemView(position, _convertView);
	}

	@Override
	public int getViewTypeCount() {
		// Two kinds of rows are reported to the list: section headers and job rows.
		return 2;
	}

	/**
	 * 获取任务项视图
	 */
	public View getItemView(int position, View _convertView) {
		View convertView;
		ViewHolder holder;

		// A new row is inflated and its ViewHolder stored as the tag; a recycled row reads the
		// holder back and skips the findViewById lookups.
		if (_convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.home_task_my_complete_listarray, null);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.task_root);
			holder.memberText = (TextView) convertView.findViewById(R.id.task_member);
			holder.contentText = (TextView) convertView.findViewById(R.id.task_content);
			convertView.setBackgroundColor(Color.WHITE);
			convertView.setTag(holder);
		} else {
			convertView = _convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		JobListContent.JobItemContent item = (JobListContent.JobItemContent) this.getItem(position);
		bindHolder(holder, item);
		// The strike-through flag is OR'd into the current paint flags, which keeps the others,
		// and it is set on every bind because rows are reused.
		holder.contentText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | holder.contentText.getPaintFlags());
		holder.contentText.setTextColor(0XffAAAAAA);
		holder.contentText.setText(CommonUtils.buildJobTextWithIcons(item, this.activity));

		return convertView;
	}

	/**
	 * The click listener is replaced on every bind, so a recycled row opens the job it now shows
	 * rather than the one it showed before.
	 */
	private void bindHolder(ViewHolder holder, final JobListContent.JobItemContent item) {
		holder.root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTask(item.getId());
			}
		});

		// The group id is passed along, but only the owners list decides the text.
		holder.memberText.setText(buildOwnerNames(item.getFrom_group_id(), item.getOwners()));
	}

	/**
	 * 构建负责人名称列表
	 * @param groupId 群组ID
	 * @param owners 负责人列表
	 * @return 负责人名称字符串
	 */
	public static String buildOwnerNames(String groupId, ArrayList<GroupInfoContent.GroupUser> owners) {
		// Null or empty owners give an empty string, so the member label is blank.
		if (owners == null || owners.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		// Names are joined with commas and end with "负责": owners A, B, C give "A,B,C负责"; with four
		// owners the loop stops after the third and gives "A,B,C等4人负责".
		for (int j = 0; j < owners.size(); j++) {
			// An owner whose user id is not found by ChatDataManager still appears, with "(已离职)"
			// added after the nickname.
			if (ChatDataManager.getInstance().getGroupUser(owners.get(j).getUser_id()) != null) {
				sb.append(owners.get(j).getNickname());
			} else {
				sb.append(owners.get(j).getNickname() + "(已离职)");
			}
			// Cuts the list at the third name (j == 2) only when there are more than three owners;
			// with exactly three, the third name ends with "负责" instead.
			if (j == 2 && owners.size() > 3) {
				sb.append("等" + owners.size() + "人负责");
				break;
			} else {
				if (j < owners.size() - 1) {
					sb.append(",");
				} else {
					sb.append("负责");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 打开任务详情
	 */
	public void openTask(String jobId) {
		// Builds the ids of all jobs in adapter order and records the index of jobId; if an id
		// occurs twice the later index wins, and if it is absent nothing is opened.
		int position = -1;
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < jobs.size(); i++) {
			ids.add(jobs.get(i).getId());
			if (jobs.get(i).getId().equals(jobId)) {
				position = i;
			}
		}

		if (position != -1) {
			// The detail screen gets an empty string, the tapped index and the full id list in
			// adapter order.
			ActivityNavigator.startJobDetail(activity, "", position, ids);
		}
	}

	/**
	 * 任务点击监听器
	 */
	public interface OnTaskClickListener {
		/**
		 * Callback type for a tapped task, holding the tapped job.
		 */
		void onTaskClick(JobListContent.JobItemContent task);
	}

	/**
	 * 列表项视图持有者
	 */
	public class ViewHolder {
		RelativeLayout root;
		TextView memberText;
		TextView contentText;
	}
}
