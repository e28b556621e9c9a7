/*
 * Shows one group member's score history as a line chart inside a tab of
 * GroupOneUserAppraiseActivity, with a hint line and two shaded bands sized from level thresholds.
 * bindData supplies the member. onCreateView builds the chart once and re-adds the same chart view
 * when the view is recreated; onDestroyView detaches it. When onResume finds this tab selected, it
 * calls setEditMode(false), which loads scores once through AnalyseDetailTask. It then fills the
 * series, sizes the bands through updateBarHeights and sets the hint through buildHintText. Later
 * calls reuse the cached scoreItems and analysis.
 */
package com.smart.activity.fragment;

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
import com.smart.content.AnalyseDetailContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserAnalysisContent;
import com.smart.custom.LoadingView;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ScoreAppraiseFragment extends BaseFragment {
	
	private LayoutInflater inflater = null;
	
	private LoadingView loadingView;
	
	private RelativeLayout chartRoot;
	
	private org.achartengine.GraphicalView chartView;
	/**
	 * The dataset and renderer outlast view recreation; a null renderer means the chart is not yet
	 * built.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	private XYMultipleSeriesRenderer renderer = null;
	
	private GroupInfoContent.GroupUser groupUser = null;
	
	private boolean firstLoad = true;
	
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	
	private TextView hintText;
	
	/**
	 * Holds the level thresholds from result.getLevel(). It stays null until a load succeeds, and
	 * until then the bands keep their layout height.
	 */
	private UserAnalysisContent.UserAnalysis analysis;
	
	/**
	 * Scores with the newest first. Index 0 is the value shown in the hint and plotted at x = 0.
	 * Null until a load returns a result.
	 */
	private ArrayList<String> scoreItems;
	
	private AnalyseDetailTask loadTask = null;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int pos, TabFragmentAdapter adapter) {
		super.bindFragment(activity, pos, adapter);
		
		groupUser = (GroupInfoContent.GroupUser) data;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		
		// Only the tab at the host's selected index loads, and resetting the index limits this to
		// once per selection.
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
		View root = this.inflater.inflate(R.layout.page_group_user_appraise_score, container, false);

		bindViews(root);
		// The first view builds the chart. Later views re-attach the kept chartView, which
		// onDestroyView detached from the old root.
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
		renderer.setLabelsTextSize(CommonUtils.dpToPx(12));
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
		
		// The x window from -6.9 to 0.1 shows the 7 newest scores at x = -6 … 0. Horizontal
		// panning reaches back to -30.
		float max = 0.1f;
		float min = -6.9f;
		renderer.setXAxisMax(max);
		renderer.setXAxisMin(min);
		
		
		// The y axis is fixed at 0.1–100.1 and nothing in this class rescales it.
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[]{-30.0, 0.1, 0.1, 100.1});
		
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
		
		chartView = org.achartengine.ChartFactory.getTimeChartView(hostActivity, dataset, renderer, "");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// While a finger is down on the chart, the view returned by restoreConnection() is asked
		// not to intercept touches. Returning false keeps the chart's own panning working.
		chartView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((GroupOneUserAppraiseActivity) hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(true);
				else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP)
					((GroupOneUserAppraiseActivity) hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(false);
				
				return false;
			};
		});
		
		initSeries();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Removes the chart view from its parent so the next onCreateView can add it to a new
		// chartRoot.
		chartRoot.removeView(chartView);
	}
	
	@Override
	public void setEditMode(boolean editEnabled) {
		// Only a false flag does anything; setEditMode(true) has no effect.
		if (!editEnabled)
		{
			// Fetches only when nothing is cached and no task is running, so repeated resumes do
			// not start duplicate loads. A null result leaves scoreItems null, so the next call
			// tries again.
			if (scoreItems == null && loadTask == null)
			{
				loadTask = new AnalyseDetailTask(hostActivity, ((GroupOneUserAppraiseActivity) hostActivity).getGroupId(), "score", "", groupUser.getUser_id(), 1,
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
									scoreItems = result.getItems();
									// analysis is set before updateSeries because updateSeries
									// calls updateBarHeights, which reads it.
									analysis = result.getLevel();
									updateSeries(scoreItems);
									hintText.setText(buildHintText(scoreItems));
								}
							}
				});
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
			else
			{
				// With a cache, this refreshes the hint and bands without a request. If a load is
				// still running, scoreItems is null and the hint shows only its prefix.
				hintText.setText(buildHintText(scoreItems));
				updateBarHeights(scoreItems);
			}
				
			// Runs on both the fetch and the cached path, right after the request is started or
			// the cache is applied.
			chartView.e();
		}
	}
	
	private String buildHintText(ArrayList<String> items) {
		String hintString = "";
		// Reads the scoreItems field. A null or empty list yields the prefix alone; otherwise the
		// first score is appended.
		if (scoreItems != null && scoreItems.size() != 0)
		{
			hintString = "本周执行力指数" + scoreItems.get(0);
			if (analysis != null)
			{
				float value = CommonUtils.parseFloatOrDefault(scoreItems.get(0), 0.0f);
				float perfectMin = CommonUtils.parseFloatOrDefault(analysis.getPerfect_min(), 0.0f);
				float goodMin = CommonUtils.parseFloatOrDefault(analysis.getGood_min(), 0.0f);
				if (value > perfectMin)
					hintString += "";
				else if (value > goodMin)
					hintString += "";
				else
					hintString += "";
			};
		}
		else
			hintString = "本周执行力指数";
		return hintString;
	}
	
	/**
	 * Item i is added at x = -i from the oldest to the newest. For example, ["70","65"] gives
	 * (-1,65) then (0,70). Unparsable scores plot as 0.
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
		// The bands are resized on every redraw, but only once analysis is known.
		updateBarHeights(items);
		chartView.e();
	}
	
	private void updateBarHeights(ArrayList<String> items) {
		if (analysis != null)
		{
			// Each band is its threshold span as a fraction of 100. For example, perfect_min 80
			// and perfect_max 100 give 20 × 0.01 = 0.2. Non-numeric thresholds count as 0.
			float perfectHeight = (CommonUtils.parseIntOrDefault(analysis.getPerfect_max(), 0) - CommonUtils.parseIntOrDefault(analysis.getPerfect_min(), 0)) * 0.01f;
			float goodHeight = (CommonUtils.parseIntOrDefault(analysis.getGood_max(), 0) - CommonUtils.parseIntOrDefault(analysis.getGood_min(), 0)) * 0.01f;
			
			setLayoutHeightRatio(perfectBg, perfectHeight);
			setLayoutHeightRatio(goodBg, goodHeight);
		}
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
	
	private void setLayoutHeightRatio(RelativeLayout layout, float ratio) {
		// The ratio is applied to a 140 dp bar and truncated to whole pixels, so 0.2 gives 28 dp
		// in pixels. The cast below needs a LinearLayout parent.
		int height = (int) (CommonUtils.dpToPx(140) * ratio);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		layout.setLayoutParams(params);
	}
	
	private void bindViews(View root) {
		loadingView = (LoadingView) root.findViewById(R.id.wait_loading);
		hintText = (TextView) root.findViewById(R.id.group_user_score_hint);
		perfectBg = (RelativeLayout) root.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) root.findViewById(R.id.good_bg);
		
		chartRoot = (RelativeLayout) root.findViewById(R.id.chart_root);
	}
	
	private void addPoint(double x, double y) {
		series.add(x, y);
		chartView.e();
	}
	
	private void initSeries() {
		// Builds the single line series ("Series N", where N is the count plus one). Its renderer
		// is added at the matching index, and chartView must already exist.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;
		
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		this.renderer.addSeriesRenderer(renderer);

		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(false);
		renderer.setPointStrokeWidth(3.0f);
		renderer.setColor(0xFF35B5E6);
		renderer.setLineWidth(3.0f);
		
		chartView.e();
	}
}
