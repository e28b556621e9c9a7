/*
 * Draws a group's score history as an achartengine time chart with one line series, and shows a
 * text hint plus two background bands sized from level thresholds. The dataset, renderer, series
 * and chartView are built in the first onCreateView and kept on the fragment. Later views
 * re-attach chartView, and onDestroyView detaches it each time. setEditMode starts one
 * AnalyseDetailTask whose callback caches the score strings and level data, then rebuilds the
 * series, hint and bands, and later calls reuse that cache. A Handler-driven runnable can also
 * grow the line point by point from pathPoints.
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
import com.smart.activity.GroupAppraiseActivity;
import com.smart.base.AnalyseDetailTask;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.AnalyseDetailContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserAnalysisContent;
import com.smart.custom.LoadingView;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AppraiseScoreFragment extends BaseFragment {
	private GroupInfoContent.GroupInfo group = null;

	private LayoutInflater inflater = null;
	private TextView scoreHint;
	/**
	 * Held on the fragment rather than the view, so plotted points persist when the view is
	 * destroyed and recreated.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	private XYMultipleSeriesRenderer renderer = null;
	private RelativeLayout chartRoot;
	
	private GraphicalView chartView;
	private boolean initialized = true;
	private LoadingView loadingView;
	/**
	 * Non-null while a request is running, which keeps setEditMode from starting a second one.
	 */
	private AnalyseDetailTask scoreTask = null;
	/**
	 * Score strings from the last successful request; index 0 is plotted at x = 0 and is the value
	 * written into the hint.
	 */
	private ArrayList<String> items;
	private UserAnalysisContent.UserAnalysis analysis;
	private RelativeLayout perfectBg, goodBg;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object obj,
			int position, TabFragmentAdapter adapter) {
		super.bindFragment(activity, position, adapter);
		group = (GroupInfoContent.GroupInfo) obj;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		View baseView = this.inflater.inflate(R.layout.page_group_appraise_score, container, false);
		bindViews(baseView);
		
		// A null renderer marks the first view creation; afterwards the kept chartView, with its
		// data, goes into the freshly inflated chartRoot.
		if (renderer == null){
			renderer = new XYMultipleSeriesRenderer();
			initChart();
		} else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return baseView;
	}
	
	private void initChart(){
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
		renderer.setPointSize(8f);
		// The visible window covers x from -6.9 to 0.1, which fits the seven points at x = -6
		// through 0 with the seven x labels set below; y covers 0.1 to 100.1.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.9f);
		renderer.setYAxisMax(100.1);
		renderer.setYAxisMin(0.1);
		renderer.setZoomEnabled(false);
		// Only horizontal panning is enabled, bounded to x in -30..0.1 with y held to 0.1..100.1,
		// so points as far back as x = -30 can be scrolled into view.
		renderer.setPanEnabled(true, false);
		renderer.setPanLimits(new double[] { -30, 0.1, 0.1, 100.1 });
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setGridColor(0xffd4d1ca);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		chartView = ChartFactory.getTimeChartView(hostActivity, dataset, renderer, "");
		chartView.setBackgroundColor(Color.TRANSPARENT);
		renderer.setClickEnabled(false);
	    renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// On press, asks the view that restoreConnection() returns on the host
		// GroupAppraiseActivity to stop intercepting touches, so horizontal drags pan the chart;
		// up or cancel hands control back. Returning false still lets the chart handle the event,
		// and a host of another type throws ClassCastException.
		chartView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)  
					((GroupAppraiseActivity)hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(true);
	            else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)  
	            	((GroupAppraiseActivity)hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			
		});
		// Must come after chartView is created, because addSeries calls into it.
		addSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//View子类在销魂时应该调用removeView方法，否则在OnCreate是如果调用addView会出错;
		chartRoot.removeView(chartView);
	}
	
	@Override
	public void setEditMode(boolean onlySetData) {
		if (!onlySetData) {
			// Only the first visible call fetches; once items is set, later calls redraw the hint
			// and bands from the cache, and onlySetData true skips everything.
			if (items == null && scoreTask == null) {
				scoreTask = new AnalyseDetailTask(hostActivity, group.getGroup_id(), "score", "", "", 1, new AnalyseDetailTask.AnalyseDetailCallback(){

					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						scoreTask = null;
						// A null result leaves items null, so the next setEditMode tries again.
						if (result != null) {
							items = result.getItems();
							analysis = result.getLevel();
							updateSeries(items);
							scoreHint.setText(buildScoreText(items));
						}
					}});
				scoreTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
			} else {
				scoreHint.setText(buildScoreText(items));
				updateBackgrounds(items);
			}
			chartView.e();
		}
	}
	
	/**
	 * Walks the list from its end so points are added in rising x order. Example: items [70, 65,
	 * 80] adds (-2, 80), (-1, 65), (0, 70); an entry that does not parse is plotted as 0.
	 */
	private void updateSeries(ArrayList<String> items) {
		series.clear();
		if (items != null) {
			for (int i = items.size() - 1; i >= 0; --i) {
				float score = CommonUtils.parseFloatOrDefault(items.get(i), 0);
				series.add(-i, score);
			}
		}
		updateBackgrounds(items);
		chartView.e();
	}
	
	private String buildScoreText(ArrayList<String> items) {
		String hint = "团队本周执行力指数";
		// Appends the first score, then picks one of three endings by comparing it with
		// perfect_min and then good_min using strict greater-than, so a score equal to perfect_min
		// falls through to the next test.
		if (this.items != null && this.items.size() != 0) {
			hint += this.items.get(0);
			if (analysis != null) {
				float currentScore = CommonUtils.parseFloatOrDefault(this.items.get(0), 0);
				float perfectScore = CommonUtils.parseFloatOrDefault(analysis.getPerfect_min(), 0);
				float goodScore = CommonUtils.parseFloatOrDefault(analysis.getGood_min(), 0);
				if (currentScore > perfectScore)
					hint += "";
				else if (currentScore > goodScore)
					hint += "";
				else
					hint += "";
			}
		}
		return hint;
	}
	
	private void updateBackgrounds(ArrayList<String> items) {
		// Nothing changes until a request has supplied level data. Each band's height is its
		// threshold range as a fraction of 100, times 140 dp. Example: perfect_min 80 and
		// perfect_max 100 give 0.2, a 28 dp band; values that don't parse count as 0.
		if (analysis != null) {
			float perfectScale = CommonUtils.parseIntOrDefault(analysis.getPerfect_max(), 0) - CommonUtils.parseIntOrDefault(analysis.getPerfect_min(), 0);
			perfectScale *= 0.01f;
			float goodScale = CommonUtils.parseIntOrDefault(analysis.getGood_max(), 0) - CommonUtils.parseIntOrDefault(analysis.getGood_min(), 0);
			goodScale *= 0.01f;
			setLayoutHeight(perfectBg, perfectScale);
			setLayoutHeight(goodBg, goodScale);
		}
	}
	
	/**
	 * currentPoint is the moving head of the line, targetPoint the next path point, velocity the
	 * step per tick, and pointAdvanced marks that the last step added a real path point, which
	 * must not be removed.
	 */
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF velocity = new PointF();
	boolean pointAdvanced = false;
	Handler handler = new Handler();
	/**
	 * Reposts itself every 30 ms until targetPoint is null and pathPoints is empty. Between path
	 * points each tick removes the previous temporary head and adds one at the new position, so
	 * the line appears to grow; on reaching the target's x it lets advanceAnimation add the real
	 * point.
	 */
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (!(targetPoint == null && pathPoints.size() == 0)) {
				if (targetPoint == null) {
					advanceAnimation();
					handler.postDelayed(animator, 30);
				} else {
					currentPoint.x += velocity.x;
					currentPoint.y += velocity.y;
					if (pointAdvanced) {
						pointAdvanced = false;
					} else {
						series.remove(series.getItemCount() - 1);
					}
					if (currentPoint.x >= targetPoint.x) {
						advanceAnimation();
					} else {
						addPoint(currentPoint.x, currentPoint.y);
					}
					handler.postDelayed(animator, 30);
				}
			}
		}
	};
	
	private ArrayList<PointF> pathPoints = new ArrayList<PointF>();
	
	/**
	 * Requires pathPoints to be non-empty. The span is |Δy| / 100 with a floor of 0.5, scaled by
	 * 0.033 per tick. Example: y from 20 to 80 gives 0.6, so velocity.y is 60 / 0.6 × 0.033 = 3.3
	 * per tick, about 18 ticks; 20 to 30 is clamped to 0.5.
	 */
	private void advanceAnimation() {
		currentPoint = pathPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pathPoints.remove(0);
		pointAdvanced = true;
		if (pathPoints.size() != 0) {
			targetPoint = pathPoints.get(0);
			float timeSpan = Math.abs(targetPoint.y - currentPoint.y) / 100f;
			if (timeSpan < 0.5f) timeSpan = 0.5f;
			velocity.x = (targetPoint.x - currentPoint.x) / timeSpan * 0.033f;
			velocity.y = (targetPoint.y - currentPoint.y) / timeSpan * 0.033f;
		} else {
			targetPoint = null;
		}
	}
	
	private void setLayoutHeight(RelativeLayout layout, float scale) {
		// 140 dp scaled by scale and truncated to int; the params cast means the band must sit in
		// a LinearLayout.
		int height = (int) (CommonUtils.dpToPx(140) * scale);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		layout.setLayoutParams(params);
	}
	
	private void bindViews(View parentView) {
		loadingView = (LoadingView) parentView.findViewById(R.id.wait_loading);
		scoreHint = (TextView) parentView.findViewById(R.id.group_score_hint);
		perfectBg = (RelativeLayout) parentView.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout) parentView.findViewById(R.id.good_bg);
		chartRoot = (RelativeLayout) parentView.findViewById(R.id.chart_root);
	}
	
    private void addPoint(double x, double y) {
        series.add(x, y);
        chartView.e(); 
    }
    
    /**
     * Adds one renderer per series, in the same order as the dataset, because achartengine pairs
     * series with renderers by index; the first call names the series Series 1.
     */
    private void addSeries() {
        String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
        XYSeries s = new XYSeries(seriesTitle);
        XYMultipleSeriesDataset dataset = this.dataset;
        dataset.addSeries(s);
        this.series = s;

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        this.renderer.addSeriesRenderer(renderer);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(false);
        
        renderer.setPointStrokeWidth(3f);
        renderer.setColor(0xff35b5e6);
        renderer.setLineWidth(3f);
        chartView.e(); 
    }
    
}
