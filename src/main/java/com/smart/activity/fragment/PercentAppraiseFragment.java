/*
 * Shows one group member's percent history as a line chart inside a tab of
 * GroupOneUserAppraiseActivity, and offers a dialog to switch between three report periods. The
 * host passes the member in through bindData. onCreateView builds the chart once (setupChart, then
 * initSeries) and re-attaches that same chart view whenever the fragment's view is recreated;
 * onDestroyView detaches it. Loading starts from onResume when this tab is the host's selected
 * index, which calls setEditMode and then selectChartType. selectChartType runs one
 * AnalyseDetailTask per period, keeps each period's items in its own list, and redraws through
 * updateSeries and updateYAxis.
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
import com.smart.content.AnalyseDetailContent;
import com.smart.content.GroupInfoContent;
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

public class PercentAppraiseFragment extends BaseFragment {
	
	private LayoutInflater inflater = null;
	
	private LoadingView loadingView;
	
	private RelativeLayout chartRoot;
	
	private org.achartengine.GraphicalView chartView;
	/**
	 * The dataset and renderer live in fields so they outlast view recreation; a null renderer
	 * means the chart has not been built yet.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	private XYMultipleSeriesRenderer renderer = null;
	
	/**
	 * Set by bindData; every load sends its user id, so bindData must run before any period is
	 * selected.
	 */
	private GroupInfoContent.GroupUser groupUser = null;
	
	private UserProfile userProfile;
	
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	
	/**
	 * One list per period, newest value first. Null means that period has not loaded yet, or its
	 * last load returned null, so selecting it again fetches it again.
	 */
	private ArrayList<String> dayItems;
	private ArrayList<String> defaultItems;
	private ArrayList<String> monthItems;
	
	/**
	 * Starts as "" and is reset to "" by onDestroyView. "" is also the period picked by the
	 * dialog's middle option.
	 */
	private String chartType = "";
	
	/**
	 * Holds the one load in flight. It is cleared in onResult and when the period changes.
	 */
	private AnalyseDetailTask loadTask = null;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int pos, TabFragmentAdapter adapter) {
		super.bindFragment(activity, pos, adapter);
		
		groupUser = (GroupInfoContent.GroupUser) data;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		userProfile = UserSession.getCurrentUser();
		
		// Only the tab at the host's selected index loads on resume. Resetting the index makes
		// this happen once and not on every resume.
		if (hostActivity.getSelectedIndex() == position)
		{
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View root = this.inflater.inflate(R.layout.page_group_user_appraise_percent, container, false);

		bindViews(root);
		// On the first view the chart is built from scratch. On later views the kept chartView is
		// re-added to the new chartRoot, and the dataset and cached lists carry over.
		if (renderer == null)
		{
			renderer = new XYMultipleSeriesRenderer();
			setupChart();
		}
		else
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		return root;
	}
	
	private void setupChart() {
		renderer.setAxisTitleTextSize(CommonUtils.dpToPx(12));
		renderer.setChartTitleTextSize(CommonUtils.dpToPx(14));
		renderer.setLabelsTextSize(CommonUtils.dpToPx(10));
		renderer.setLegendTextSize(CommonUtils.dpToPx(14));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setShowTickMarks(false);
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[]{CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(10)});
		renderer.setZoomButtonsVisible(false);
		float pointSize = 8;
		renderer.setPointSize(pointSize);
		
		// A window from -6.9 to 0.1 with 7 x labels shows the 7 newest points at x = -6 … 0.
		// Panning is on the x axis only and can reach back to -30.
		float max = 0.1f;
		float min = -6.9f;
		renderer.setXAxisMax(max);
		renderer.setXAxisMin(min);
		
		
		// This y range is the start state only; updateYAxis replaces the maximum once data
		// arrives.
		renderer.setYAxisMax(1.0);
		renderer.setYAxisMin(0.001);
		
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[]{-30.0, 0.1, 0.01, 1.0});
		
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setGridColor(0xFFD4D1CA);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		
		renderer.setFitLegend(false);
		
		renderer.setInScroll(true);
		
		// The time chart is drawn over the shared dataset and renderer with an empty title.
		chartView = org.achartengine.ChartFactory.getTimeChartView(hostActivity, dataset, renderer, "");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// On ACTION_DOWN, the view returned by restoreConnection() is told not to intercept
		// touches, so a horizontal pan stays with the chart. UP or CANCEL gives interception back.
		chartView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((GroupOneUserAppraiseActivity) hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(true);
				else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP)
					((GroupOneUserAppraiseActivity) hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(false);
				
				// Returning false lets the chart still receive the touch and handle its own
				// panning.
				return false;
			};
		});
		
		// Runs last because initSeries uses chartView, which is assigned above.
		initSeries();
	}
	
	private void selectChartType(String type) {
		// Picking the current period again does nothing. For example, before the first setEditMode
		// chartType is "", so choosing the middle option in the dialog has no effect.
		if (type.equals(chartType))
			return;
		chartType = type;
		chartView.setDayChartType(type);
		
		// Cancels the load still running for the previous period and drops it, so at most one task
		// is kept.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Each branch does the same steps. It clears the time label, draws the cached list (a null
		// list empties the chart), and fetches from the server only when the cache is null.
		if (chartType.equals("DAY"))
		{
			selectTimeText.setText("");
			updateSeries(dayItems);
			if (dayItems == null)
			{
				// The task asks for the "percent" data of this group and member for the "day"
				// period, and runs on BaseRequest.executor.
				loadTask = new AnalyseDetailTask(hostActivity, ((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "percent", "day", groupUser.getUser_id(), 1,
						new AnalyseDetailTask.AnalyseDetailCallback() {

							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								loadTask = null;
								// A null result leaves dayItems null, so the next time DAY is
								// selected it is requested again.
								if (result != null)
								{
									dayItems = result.getItems();
									updateSeries(dayItems);
								}
							}
				});
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		}
		else if (chartType.equals(""))
		{
			selectTimeText.setText("");
			updateSeries(defaultItems);
			if (defaultItems == null)
			{
				loadTask = new AnalyseDetailTask(hostActivity, ((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "percent", "", groupUser.getUser_id(), 1,
						new AnalyseDetailTask.AnalyseDetailCallback() {

							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);

								loadTask = null;
								if (result != null)
								{
									defaultItems = result.getItems();
									updateSeries(defaultItems);
								}
							}
				});
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		}
		else if (chartType.equals("TYPE_MONTH"))
		{
			selectTimeText.setText("");
			updateSeries(monthItems);
			if (monthItems == null)
			{
				loadTask = new AnalyseDetailTask(hostActivity, ((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "percent", "month", groupUser.getUser_id(), 1,
						new AnalyseDetailTask.AnalyseDetailCallback() {

							@Override
							public void onStart() {
								loadingView.setVisibility(View.VISIBLE);
								chartRoot.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
								loadingView.setVisibility(View.INVISIBLE);
								chartRoot.setVisibility(View.VISIBLE);
								
								loadTask = null;
								if (result != null)
								{
									monthItems = result.getItems();
									updateSeries(monthItems);
								}
							}
				});
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		}

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaches the kept chart view so onCreateView can add it to the next chartRoot; Android
		// rejects adding a view that still has a parent. Resetting chartType makes the next
		// setEditMode select DAY again, which draws from cache.
		chartRoot.removeView(chartView);
		chartType = "";
	}
	
	@Override
	public void setEditMode(boolean editEnabled) {
		// The flag is ignored. The first call selects DAY; later calls only redraw.
		if (chartType.equals(""))
			selectChartType("DAY");
		else
			chartView.e();
	}
	
	private void setLayoutHeightPercent(RelativeLayout layout, int value) {
		// Scales a 0–100 value onto a 140 dp bar. For example, value 50 gives 0.5 × 140 dp; value
		// 100 gives the full 140 dp.
		int height = (int) ((float) value / 100.0f * CommonUtils.dpToPx(140));
		// The cast requires the layout's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		layout.setLayoutParams(params);
	}
	
	private void bindViews(View root) {
		loadingView = (LoadingView) root.findViewById(R.id.wait_loading);
		perfectBg = (RelativeLayout) root.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) root.findViewById(R.id.good_bg);
		
		setLayoutHeightPercent(perfectBg, 100);
		
		chartRoot = (RelativeLayout) root.findViewById(R.id.chart_root);
		
		selectTimeText = (TextView) root.findViewById(R.id.select_time_text);
		selectTimeRoot = (RelativeLayout) root.findViewById(R.id.select_time_root);
		
		selectTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReportPeriodDialog.createDialog(hostActivity, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog rows map to periods: 0 is "DAY", 1 is "", 2 is "TYPE_MONTH".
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
	
	/**
	 * Rebuilds the series with item i at x = -i, so the newest value sits at x = 0. For example,
	 * ["0.3","0.5","0.2"] is added as (-2,0.2), (-1,0.5), (0,0.3), in ascending x order. A value
	 * that does not parse becomes 0.
	 */
	private void updateSeries(ArrayList<String> items) {
		series.clear();
		if (items != null)
		{
			for (int i = items.size() - 1; i >= 0; i--)
			{
				float value = CommonUtils.parseFloatOrDefault(items.get(i), 0.0f);
				series.add(-i, value);
			}
		}
		updateYAxis(items);
		chartView.e();
	}
	
	/**
	 * Rounds the largest value up to the next 0.1 step and adds 0.001. For example, max 0.43 gives
	 * 0.43 + 0.1 − 0.03 = 0.5, so the top is 0.501. A null or empty list, or all values ≤ 0, gives
	 * 0.101.
	 */
	private void updateYAxis(ArrayList<String> items) {
		float max = 0.0f;
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				float value = CommonUtils.parseFloatOrDefault(items.get(i), 0.0f);
				if (value > max)
					max = value;
			}
		}
		float interval = 0.1f;
		float yMax = max + interval - (max % interval);
		renderer.setYAxisMax(yMax + 0.001f);
	}
	
	Handler handler = new Handler();
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	boolean skipRemove = false;
	private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();
	// Moves the current point toward the next pending point every 30 ms.
	private Runnable animRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (targetPoint != null || pendingPoints.size() != 0)
			{
				if (targetPoint == null)
				{
					advanceAnimation();
					handler.postDelayed(animRunnable, 30);
				}
				else
				{
					currentPoint.x += step.x;
					currentPoint.y += step.y;
					if (skipRemove)
					{
						skipRemove = false;
					}
					else
					{
						series.remove(series.getItemCount() - 1);
					}
					if (currentPoint.x >= targetPoint.x)
					{
						advanceAnimation();
					}
					else
					{
						addPoint(currentPoint.x, currentPoint.y);
					}
					
					handler.postDelayed(animRunnable, 30);
				}
			}
		}
	};
	
	private void advanceAnimation() {
		currentPoint = pendingPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pendingPoints.remove(0);
		skipRemove = true;
		if (pendingPoints.size() != 0)
		{
			targetPoint = pendingPoints.get(0);
			
			float count = 100;
			float timeStep = Math.abs(targetPoint.y - currentPoint.y) / count;
			if (timeStep < 0.5f)
				timeStep = 0.5f;
			step.x = (targetPoint.x - currentPoint.x) / timeStep * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / timeStep * 0.033f;
		}
		else
			targetPoint = null;
	}
	
	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}
	
	private void initSeries() {
		// The title is "Series N", where N is the series count plus one; the legend is hidden.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;
		
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		// The series renderer is added at the same index as its series in the dataset, which is
		// how the chart pairs them.
		this.renderer.addSeriesRenderer(renderer);

		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(false);
		renderer.setPointStrokeWidth(3.0f);
		renderer.setColor(0xFF35B5E6);
		renderer.setLineWidth(3.0f);
		
		chartView.e();
	}
}
