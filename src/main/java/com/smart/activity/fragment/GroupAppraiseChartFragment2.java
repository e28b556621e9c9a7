/*
 * Shows one group member's "complete_count" figures as a line chart that pans sideways, for one of
 * three period keys ("DAY", "TYPE_MONTH" and the empty key), chosen from a dialog. Each key's list
 * is fetched once through AnalyseDetailTask and cached in its own field. showData then redraws the
 * single XYSeries and rescales the Y axis. The renderer, dataset and chart view outlive the
 * fragment's view: onCreateView builds them once and afterwards only re-attaches the chart view
 * that onDestroyView detached. Loading begins when onResume finds this page selected and
 * setEditMode picks DAY while chartType is empty.
 */
package com.smart.activity.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.GroupOneUserAppraiseActivity;
import com.smart.base.AnalyseDetailTask;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.AnalyseDetailContent.AnalyseDetailContentWrapper;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.custom.LoadingView;
import com.smart.custom.ReportPeriodDialog;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GroupAppraiseChartFragment2 extends BaseFragment {

	private LayoutInflater inflater = null;

	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;

	private org.achartengine.GraphicalView chartView = null;
	private RelativeLayout chartRoot;
	/**
	 * Holds the one series that createSeries adds; renderer and series stay null until the first
	 * onCreateView.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = null;
	private XYSeries series = null;

	private GroupUser user = null;

	private boolean firstLoad = true;
	/**
	 * Cached point lists, one per period key, kept as strings; null means not loaded yet or the
	 * last load returned no content, and selectChartType then requests the list.
	 */
	private ArrayList<String> allItems;
	private ArrayList<String> dayItems;
	private ArrayList<String> monthItems;
	/**
	 * Current period key. onDestroyView also resets it to empty, so setEditMode treats empty as
	 * unset and switches to DAY.
	 */
	private String chartType = "";
	private UserProfile profile;
	/**
	 * At most one load is tracked: selectChartType cancels it before starting another, and each
	 * callback clears it once a result arrives.
	 */
	private AnalyseDetailTask loadTask = null;
	private LoadingView loadingView;

	@Override
	public void bindData(GroupsBaseActivity activity, Object argument, int index,
			TabFragmentAdapter adapter) {
		super.bindFragment(activity, index, adapter);
		// The argument must be a GroupUser; its user id is sent with every period request.
		this.user = (GroupUser) argument;
	}

	@Override
	public void onResume() {
		super.onResume();

		profile = UserSession.getCurrentUser();

		// Only the page the host activity marks as selected starts loading here; resetting the
		// mark keeps it from firing again on the next resume.
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(
				R.layout.page_group_user_appraise_complete, container, false);

		bindViews(view);

		// The renderer survives view destruction, so only the first view creation builds the
		// chart. Later views re-add the chart view that onDestroyView removed, because a view
		// cannot be added while it still has a parent.
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
			setupChart();
		} else {
			this.chartRoot.addView(this.chartView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return view;
	}

	private void setupChart() {
		renderer.setAxisTitleTextSize(CommonUtils.dpToPx(12F));
		renderer.setChartTitleTextSize(CommonUtils.dpToPx(14F));
		renderer.setLabelsTextSize(CommonUtils.dpToPx(12F));
		renderer.setLegendTextSize(CommonUtils.dpToPx(14F));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[] { CommonUtils.dpToPx(20F),
				CommonUtils.dpToPx(20F), CommonUtils.dpToPx(20F),
				CommonUtils.dpToPx(10F) });
		renderer.setZoomButtonsVisible(false);

		renderer.setPointSize(8);
		// The visible X window -6.9..0.1 holds seven points at x = 0, -1 … -6 (showData puts the
		// first item at 0). Panning is horizontal only, left down to x = -30.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1d);
		renderer.setYAxisMin(0.1d);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { -30, 0.1d, 0.1d, 100.1d });
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setGridColor(0xffD4D1CA);
		renderer.setShowGrid(true);

		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);

		chartView = org.achartengine.ChartFactory.getTimeChartView(hostActivity, dataset,
				renderer, "");
		chartView.setBackgroundColor(Color.TRANSPARENT);

		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);

		chartRoot.addView(this.chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.chartView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down, the view returned by the host's restoreConnection() is
				// told not to intercept touches, so horizontal drags pan the chart instead of
				// being taken by the parent. Release or cancel hands them back. Returning false
				// lets the chart handle the event itself.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((GroupOneUserAppraiseActivity) hostActivity)
							.restoreConnection().requestDisallowInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					((GroupOneUserAppraiseActivity) hostActivity)
							.restoreConnection().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});

		// Must run after chartView exists, because createSeries calls it.
		createSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaching here is what lets onCreateView add the same chart view to the next layout.
		this.chartRoot.removeView(this.chartView);

		// Without this reset, selectChartType would return early on an unchanged key after the
		// view is rebuilt.
		this.chartType = "";
	}

	@Override
	public void setEditMode(boolean active) {
		// An empty key selects DAY, which also replaces the empty-key period if that was the last
		// one chosen; otherwise only chartView.e() is called.
		if (chartType.equals("")) {
			selectChartType("DAY");
		} else {
			this.chartView.e();
		}
	}

	/**
	 * Animation state: currentPoint moves by step every 30 ms toward targetPoint. justStarted
	 * marks that the last series point is a fixed path point that must not be removed.
	 */
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	boolean justStarted = false;

	Handler handler = new Handler();
	private Runnable animationRunnable = new Runnable() {
		public void run() {

			// With no segment in progress and no path point left, no further tick is posted.
			if (targetPoint == null && pathPoints.size() == 0) {
				return;
			}

			// No segment yet: take the first path point as the start and schedule the next tick.
			if (targetPoint == null) {
				advancePoint();

				handler.postDelayed(animationRunnable, 30L);
				return;
			}

			currentPoint.x += step.x;
			currentPoint.y += step.y;

			if (justStarted) {
				justStarted = false;
			} else {
				// Removes the moving point added on the previous tick so only one moving point
				// trails the fixed ones. This is skipped right after advancePoint, whose added
				// point is a real path point.
				series.remove(series.getItemCount() - 1);
			}

			// Reaching or passing the target's x ends the segment; advancePoint then adds the
			// target itself and starts the next segment.
			if (currentPoint.x >= targetPoint.x) {
				advancePoint();
			} else {
				addPoint(currentPoint.x, currentPoint.y);
			}

			handler.postDelayed(animationRunnable, 30L);
		}
	};

	private ArrayList<PointF> pathPoints = new ArrayList<PointF>();

	/**
	 * Requires pathPoints to be non-empty. It adds the head point to the series and removes it
	 * from the list. If another point follows, it sets step so the segment takes longer the larger
	 * the Y change, using factor = max(|dy| / 100, 0.5). From (0, 20) to (1, 70): dy = 50 gives
	 * factor 0.5, so step = (1 / 0.5 × 0.033, 50 / 0.5 × 0.033) = (0.066, 3.3), which takes 16
	 * ticks of 30 ms.
	 */
	private void advancePoint() {
		currentPoint = pathPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);

		pathPoints.remove(0);

		justStarted = true;
		if (pathPoints.size() != 0) {
			targetPoint = pathPoints.get(0);
			float length = Math.abs(targetPoint.y - currentPoint.y) / 100f;
			if (length < 0.5f)
				length = 0.5f;

			float distance = targetPoint.x - currentPoint.x;
			step.x = distance / length * 0.033f;

			distance = targetPoint.y - currentPoint.y;
			step.y = distance / length * 0.033f;
		} else
			targetPoint = null;
	}

	/**
	 * Sets the bar height to value percent of 140 dp, so 50 gives 70 dp; the bar's parent must be
	 * a LinearLayout for the layout-params cast.
	 */
	private void setBarHeight(RelativeLayout bg, int value) {
		int maxHeight = CommonUtils.dpToPx(140f);
		float p = value / 100f;
		int height = (int) (maxHeight * p);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bg.getLayoutParams();
		lp.height = height;
		bg.setLayoutParams(lp);
	}

	/*
	 * bind the views of the page
	 */
	private void bindViews(View view) {
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);

		perfectBg = (RelativeLayout) view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) view.findViewById(R.id.good_bg);

		setBarHeight(perfectBg, 100);

		chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);

		selectTimeText = (TextView) view.findViewById(R.id.select_time_text);

		selectTimeRoot = (RelativeLayout) view
				.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportPeriodDialog.createDialog(
						hostActivity, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Dialog choices 0, 1 and 2 map to "DAY", the empty key and
								// "TYPE_MONTH"; any other index does nothing.
								if (which == 0)
									selectChartType("DAY");
								else if (which == 1)
									selectChartType("");
								else if (which == 2)
									selectChartType("TYPE_MONTH");
							}
						}).show3();
			}
		});
	}

	private void selectChartType(String type) {
		// Reselecting the current key does nothing, so repeated choices neither clear the chart
		// nor start a load.
		if (type.equals(this.chartType))
			return;

		this.chartType = type;
		this.chartView.setDayChartType(type);

		// Cancels the pending load of the previously chosen period before switching.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (this.chartType.equals("DAY")) {
			this.selectTimeText.setText("");

			// Draws the cached list at once; while it is still null this clears the chart and sets
			// the Y axis to 0.1..10.1 until the result arrives.
			showData(dayItems);

			if (this.dayItems == null) {
				loadTask = new AnalyseDetailTask(hostActivity,
						((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "complete_count",
						"day", this.user.getUser_id(), 1,
						new AnalyseDetailTask.AnalyseDetailCallback() {
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContentWrapper content) {
								// The list is stored only when content is non-null, so a failed
								// load leaves dayItems null and the next switch to DAY requests it
								// again.
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;

								if (content != null) {
									dayItems = content.getItems();
									showData(dayItems);
								}
							}
						});

				// Runs on the shared BaseRequest executor rather than the default serial one.
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		} else if (this.chartType.equals("")) {
			this.selectTimeText.setText("");

			showData(allItems);

			if (this.allItems == null) {
				loadTask = new AnalyseDetailTask(hostActivity,
						((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "complete_count",
						"", this.user.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContentWrapper content) {
								// Same flow as DAY, caching into allItems for the empty key with
								// an empty period argument.
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;

								if (content != null) {
									allItems = content.getItems();
									showData(allItems);
								}
							}
						});

				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		} else if (this.chartType.equals("TYPE_MONTH")) {
			this.selectTimeText.setText("");

			showData(monthItems);

			if (this.monthItems == null) {
				loadTask = new AnalyseDetailTask(hostActivity,
						((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "complete_count",
						"month", this.user.getUser_id(), 1,
						new AnalyseDetailTask.AnalyseDetailCallback() {
							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContentWrapper content) {
								// Same flow as DAY, caching into monthItems with the "month"
								// period argument.
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;

								if (content != null) {
									monthItems = content.getItems();
									showData(monthItems);
								}
							}
						});

				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		}
	}

	private void showData(ArrayList<String> data) {
		// Replaces all points: item i goes to x = -i, so the first item sits at x = 0 on the right
		// and later items extend left. For example, ["5", "8"] gives (0, 5) and (-1, 8). Values
		// that cannot be parsed are drawn as 0.
		series.clear();

		if (data != null) {
			for (int i = data.size() - 1; i >= 0; i--) {
				int index = -i;
				float item = CommonUtils.parseFloatOrDefault(data.get(i), 0f);
				series.add(index, item);
			}
		}

		updateYRange(data);

		this.chartView.e();
	}

	private void updateYRange(ArrayList<String> data) {
		// Starts at 0, so negative values never lower the range.
		float maxValue = 0f;

		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				float d = CommonUtils.parseFloatOrDefault(data.get(i), 0f);
				if (d > maxValue)
					maxValue = d;
			}
		}

		// Rounds the largest value down to a multiple of 10 and adds 10: max 47.3 gives 10 + 47.3
		// - 7 = 50.3, max 50 gives 60, and no data gives 10. The axis then runs from 0.1 to 0.1
		// plus that value.
		float maxYRangeValue = 10f + maxValue - (int) maxValue % 10;

		renderer.setYAxisMin(0.1f);
		renderer.setYAxisMax(0.1f + maxYRangeValue);
	}

	private void addPoint(double x, double y) {
		series.add(x, y);
		this.chartView.e();
	}

	/*
	 * create the series and its renderer
	 */
	private void createSeries() {
		// The title counts the existing series, so the first one is "Series 1"; the legend is
		// hidden.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;

		XYSeriesRenderer renderer = new XYSeriesRenderer();
		// achartengine pairs series renderers with dataset series by order, so this renderer
		// styles the series added just above; the local variable shadows the field of the same
		// name.
		this.renderer.addSeriesRenderer(renderer);

		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(false);
		renderer.setPointStrokeWidth(3);
		renderer.setColor(0xff35B5E6);
		renderer.setLineWidth(3);

		this.chartView.e();
	}
}
