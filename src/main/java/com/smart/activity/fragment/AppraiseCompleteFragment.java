/*
 * Shows the user's seven-day task completion breakdown as three coloured arcs (on time, delayed,
 * not completed), or a single full grey arc when the user has no tasks of their own. bindData must
 * run before onCreateView, because bindViews reads the analysis counts to pick which of the two
 * roots stays visible. When this fragment's tab is the selected one, onResume calls
 * setEditMode(false), which turns the counts into percentages and starts the first arc. Each arc's
 * finish callback reveals its labels and starts the next arc, so the three arcs always fill in a
 * fixed order.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.UserAnalysisContent;
import com.smart.content.UserProfile;
import com.smart.custom.ArcView;

import java.text.DecimalFormat;

public class AppraiseCompleteFragment extends BaseFragment {

	private LinearLayout notJobRoot;
	private LinearLayout completeRoot;
	private ArcView notJobArc;
	private ArcView completeArc;
	private TextView completeNum;
	private TextView completePercent;
	private ArcView delayCompleteArc;
	private TextView delayCompleteNum;
	private TextView delayCompletePercent;
	private ArcView notCompleteArc;
	private TextView notCompleteNum;
	private TextView notCompletePercent;
	private TextView completeHint;
	private LayoutInflater inflater = null;

	private UserProfile profile = null;
	private UserAnalysisContent.UserAnalysis analysis = null;

	/**
	 * Starts true so the first drawing animates. setEditMode clears it afterwards, and bindViews
	 * clears it when there are no tasks, so any later redraw sets the arcs without animation.
	 */
	private boolean firstLoad = true;

	private float completeRate = 0;
	private float delayRate = 0;
	private float notCompleteRate = 0;

	@Override
	public void bindData(GroupsBaseActivity activity, Object data,
			int groupPosition, TabFragmentAdapter adapter) {
		super.bindFragment(activity, groupPosition, adapter);
		analysis = (UserAnalysisContent.UserAnalysis) data;
	}

	@Override
	public void onResume() {
		super.onResume();
		profile = UserSession.getCurrentUser();

		// The chart is filled only when the host's selected index matches this fragment's
		// position, and the index is reset so the same selection does not trigger it twice.
		if (this.hostActivity.getSelectedIndex() == this.position) {
			this.hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup container,
			Bundle savedInstanceState) {
		inflater = i;

		View content = inflater.inflate(R.layout.page_appraise_complete,
				container, false);

		bindViews(content);

		return content;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * First link of the chain. It shows the on-time labels, then starts the delayed arc: after a
	 * 300 ms pause with animation when onFinished reports true, otherwise at once without
	 * animation.
	 */
	private ArcView.AnimationListener completeCallback = new ArcView.AnimationListener() {
		@Override
		public void onFinished(boolean adapter) {
			completeNum.setVisibility(View.VISIBLE);
			completePercent.setVisibility(View.VISIBLE);

			if (adapter == true) {
				// completePercent is used only as a handler to post the delayed start. Any
				// attached view would serve.
				completePercent.postDelayed(new Runnable() {
					@Override
					public void run() {
						delayCompleteArc.setProgress(delayRate, true,
								delayCallback);
					}
				}, 300);
			} else {
				delayCompleteArc.setProgress(delayRate, false, delayCallback);
			}
		}
	};

	/**
	 * Second link. It reveals the delayed labels and starts the not-completed arc, with the same
	 * 300 ms gap or immediate start.
	 */
	private ArcView.AnimationListener delayCallback = new ArcView.AnimationListener() {
		@Override
		public void onFinished(boolean adapter) {
			delayCompleteNum.setVisibility(View.VISIBLE);
			delayCompletePercent.setVisibility(View.VISIBLE);

			if (adapter == true) {
				completePercent.postDelayed(new Runnable() {
					@Override
					public void run() {
						notCompleteArc.setProgress(notCompleteRate, true,
								notCompleteCallback);
					}
				}, 300);
			} else {
				notCompleteArc.setProgress(notCompleteRate, false,
						notCompleteCallback);
			}
		}
	};

	/**
	 * Last link. It only reveals the not-completed labels and starts nothing further.
	 */
	private ArcView.AnimationListener notCompleteCallback = new ArcView.AnimationListener() {
		@Override
		public void onFinished(boolean adapter) {
			notCompleteNum.setVisibility(View.VISIBLE);
			notCompletePercent.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Rounds half up by truncating and checking the fraction. For example, 42.5 gives whole 42 and
	 * fraction 0.5, so it returns 43, while 42.4 returns 42.
	 */
	private int roundPercent(float f) {
		int whole = (int) f;
		if (f - whole >= 0.5f) {
			return whole + 1;
		} else {
			return whole;
		}
	}

	@Override
	public void setEditMode(boolean isDelay) {
		if (isDelay) {
			return;
		}

		// Counts that are missing or not numeric parse as 0.
		int totalCount = CommonUtils.parseIntOrDefault(analysis.getTotal_count(), 0);
		int onTimeCount = CommonUtils.parseIntOrDefault(analysis.getOn_time_count(), 0);
		int afterTimeCount = CommonUtils.parseIntOrDefault(analysis.getAfter_time_count(), 0);
		int notCompleteCount = CommonUtils.parseIntOrDefault(analysis.getNot_complete_count(), 0);

		// With no tasks, the chart shows 100% not completed, and the division below is skipped so
		// it cannot divide by zero.
		if (totalCount == 0) {
			this.completeRate = 0;
			this.delayRate = 0;
			this.notCompleteRate = 100;
		} else {
			// Each rate is computed on its own, so the three rates need not add up to 100. For
			// example, total 8, on time 5, delayed 2 and not completed 1 give 62.5, 25 and 12.5.
			this.completeRate = (100f * onTimeCount / totalCount);
			this.delayRate = (100f * afterTimeCount / totalCount);
			this.notCompleteRate = (100f * notCompleteCount / totalCount);
		}

		DecimalFormat format = new DecimalFormat();
		// Keeps at most one decimal place, so 62.5 prints as "62.5%", 25.0 as "25%" and 33.333 as
		// "33.3%".
		format.applyPattern("#.#");

		completePercent.setText(format.format(this.completeRate) + "%");
		completeNum.setText("按时完成");

		delayCompletePercent.setText(format.format(this.delayRate) + "%");
		delayCompleteNum.setText("延迟完成");

		notCompletePercent.setText(format.format(this.notCompleteRate) + "%");
		notCompleteNum.setText("未完成");

		// Only the first arc is started here. The callbacks above drive the other two.
		completeArc.setProgress(this.completeRate, firstLoad, completeCallback);
		firstLoad = false;
	}

	private void bindViews(View v) {
		notJobRoot = (LinearLayout) v.findViewById(R.id.not_job_root);
		completeRoot = (LinearLayout) v.findViewById(R.id.complete_root);

		// The grey arc is drawn full and without animation straight away. It is the only content
		// left visible when the user has no tasks.
		notJobArc = (ArcView) v.findViewById(R.id.not_job_arc);
		notJobArc.setColor(0xffc5c5c5);
		notJobArc.setProgress(100, false, null);

		completeArc = (ArcView) v.findViewById(R.id.complete_arc);
		completeArc.setColor(0xff34b4e5);

		completeNum = (TextView) v.findViewById(R.id.complete_num);
		// All percentage and caption labels start invisible, and each one appears only when its
		// arc's callback fires.
		completeNum.setVisibility(View.INVISIBLE);

		completePercent = (TextView) v.findViewById(R.id.complete_percent);
		completePercent.setVisibility(View.INVISIBLE);

		delayCompleteArc = (ArcView) v.findViewById(R.id.dealy_complete_arc);
		delayCompleteArc.setColor(0xffffbb34);

		delayCompleteNum = (TextView) v.findViewById(R.id.dealy_complete_num);
		delayCompleteNum.setVisibility(View.INVISIBLE);

		delayCompletePercent = (TextView) v
				.findViewById(R.id.dealy_complete_percent);
		delayCompletePercent.setVisibility(View.INVISIBLE);

		notCompleteArc = (ArcView) v.findViewById(R.id.not_complete_arc);
		notCompleteArc.setColor(0xffff4342);

		notCompleteNum = (TextView) v.findViewById(R.id.not_complete_num);
		notCompleteNum.setVisibility(View.INVISIBLE);

		notCompletePercent = (TextView) v.findViewById(R.id.not_complete_percent);
		notCompletePercent.setVisibility(View.INVISIBLE);

		completeHint = (TextView) v.findViewById(R.id.complete_hint);
		// A self-task count that is missing or not numeric counts as zero. In that case the
		// completion root is hidden and only the grey arc shows. Otherwise the grey root is hidden
		// and the hint reports the self, assignee and assigned-task counts.
		if (CommonUtils.parseIntOrDefault(this.analysis.getSelf_task_count(), 0) == 0) {
			completeHint.setText("你最近七天累计需要完成0个任务");
			firstLoad = false;
			completeRoot.setVisibility(View.INVISIBLE);
		} else {
			String hint = "你最近七天累计需要完成"
					+ this.analysis.getSelf_task_count()
					+ "个任务,为"
					+ this.analysis.getAssign_user_count()
					+ "个人分配了"
					+ this.analysis.getAssign_task_count() + "个任务。";
			completeHint.setText(hint);
			notJobRoot.setVisibility(View.INVISIBLE);
		}
	}

}
