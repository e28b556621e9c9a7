/*
 * Shows one group member's score history as a line chart with two background bands and a headline.
 * onResume refreshes only when the host's selected index equals this page's position, then resets
 * that index so the refresh runs once per selection. The first refresh starts an AnalyseDetailTask
 * for the "score" data; its result fills the chart series, stores the level ranges in analysis and
 * sets the headline, and later refreshes reuse the stored items. The renderer, dataset and chart
 * view live as long as the fragment: onCreateView builds them once and re-attaches the existing
 * chart to each new chartRoot, and onDestroyView detaches it so it can be added again.
 */
package com.smart.activity.fragment;

import android.app.Activity;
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

import com.tornero.ai.R;
import com.smart.activity.UserCompanyAppraiseActivity;
import com.smart.base.AnalyseDetailTask;
import com.smart.base.CommonUtils;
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

public class GroupUserScoreFragment extends BaseAppraiseFragment {
	private UserCompanyAppraiseActivity host = null;
	private LayoutInflater inflater = null;
	private int position = 0;
	/**
	 * Holds the single series created in addSeries; it is kept across view recreation together
	 * with renderer and chartView.
	 */
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = null;
	private XYSeries series ;
	private LoadingView loadingView ;
	private TextView hintView;
	private RelativeLayout chartRoot ;
	private GraphicalView chartView;
	private GroupInfoContent.GroupUser groupUser = null;
	private UserAnalysisContent.UserAnalysis analysis ;
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private boolean needsRefresh = true;
	/**
	 * Raw score strings from the last result, newest first; items.get(0) is the value shown in the
	 * headline.
	 */
	private ArrayList<String> items ;
	/**
	 * Non-null while a load is in flight, which stops refreshData from starting a second task.
	 */
	private AnalyseDetailTask loadTask = null;
	
	@Override
	public void bindData(Activity host, Object data, int position) {
		this.host = (UserCompanyAppraiseActivity)host;
		this.position = position;
		this.groupUser = (GroupInfoContent.GroupUser)data;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A page that is not the selected one skips loading until it is selected.
		if(this.host.getSelectedIndex()==position){
			this.host.resetSelectedIndex();
			refreshData(false);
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
		View view = this.inflater.inflate(R.layout.page_group_user_appraise_score, container, false);
		bindViews(view);
		
		// A null renderer means this is the first view for this fragment instance; otherwise the
		// chart built earlier is attached to the new layout.
		if(renderer==null){
			renderer = new XYMultipleSeriesRenderer();
			setupChart();
		}else{
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return view;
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
		renderer.setMargins(new int[] { CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(10) });
		renderer.setZoomButtonsVisible(false);
		renderer.setPointSize(8);
		// The X window from -6.9 to 0.1 fits seven points, x = -6 up to 0. Panning is horizontal
		// only, within -30 to 0.1, so older points can be scrolled into view, while Y stays fixed
		// at 0.1 to 100.1.
		renderer.setXAxisMax(0.1f);
		renderer.setXAxisMin(-6.90f);
		renderer.setYAxisMax(100.1d);
		renderer.setYAxisMin(0.1d);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(true,false);
		renderer.setPanLimits(new double[]{-30,0.1,0.1,100.1});
		renderer.setApplyBackgroundColor(true);
		// Fully transparent background and margins let the band views in the layout show through
		// the chart.
		renderer.setBackgroundColor(0x00000000);
		renderer.setMarginsColor(0x00000000);
		renderer.setGridColor(0xffd4d1ca);
		renderer.setShowGrid(true);
		renderer.setXLabels(7);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabels(5);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setFitLegend(false);
		renderer.setInScroll(true);
		
		chartView = ChartFactory.getTimeChartView(host, dataset, renderer, "");
		chartView.setBackgroundColor(0x00000000);
		
		renderer.setClickEnabled(false);
		renderer.setSelectableBuffer(10);
		chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		chartView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the chart, the view returned by
				// host.restoreConnection() is told not to intercept touches, so the parent does
				// not take over horizontal panning; up or cancel hands control back. Returning
				// false leaves the event to the chart itself.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					host.restoreConnection().requestDisallowInterceptTouchEvent(true);    
	            } else if (event.getAction() == MotionEvent.ACTION_CANCEL||event.getAction() == MotionEvent.ACTION_UP) {
	            	host.restoreConnection().requestDisallowInterceptTouchEvent(false);    
	            }

				return false;
			}
		});
		// bindViews must have run first, because the chart is added to chartRoot.
		addSeries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the chart so the next onCreateView can add it to a fresh chartRoot without it
		// still having a parent.
		chartRoot.removeView(chartView);
	}
	
	@Override
	public void refreshData(boolean useCache) {
		if(!useCache){
			// A loaded result or an in-flight task means no new load; while a task is still
			// running items can be null, and buildTitle then falls back to the plain label.
			if(items!=null || loadTask!=null){
				hintView.setText(buildTitle(items));
				updateBarHeights(items);
			}else{
				loadTask = new AnalyseDetailTask(host, groupUser.getGroup_id(),"score","",groupUser.getUser_id(),1,new AnalyseDetailTask.AnalyseDetailCallback() {
					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper content) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						// The task reference is cleared even for a null result, so a later refresh
						// can try again.
						loadTask = null;
						if(content!=null){
							items = content.getItems();
							analysis = content.getLevel(); 
							fillSeries(items);
							hintView.setText(buildTitle(items));
						}
					}
				});
				loadTask.executeOnExecutor(BaseRequest.executor, new Void[]{});
			}
			
			chartView.e();
		}
	}
	
	private String buildTitle(ArrayList<String> items){
		String levelStr = "";
		// Without data the headline is the label alone. Otherwise the newest value is appended
		// and, when ranges are known, a level suffix is chosen by strict comparisons: above
		// perfect_min, else above good_min, else the lowest level. With perfect_min 90 and
		// good_min 70, a value of exactly 90 falls into the middle level.
		if(items==null || items.size()==0){
			levelStr = "本周执行力指数";
		}else{
			levelStr = "本周执行力指数"+items.get(0);
			if(analysis!=null){
				// Strings that do not parse count as 0 here.
				float now = CommonUtils.parseFloatOrDefault(items.get(0), 0);
				float bestMin = CommonUtils.parseFloatOrDefault(analysis.getPerfect_min(), 0);
				float goodMin = CommonUtils.parseFloatOrDefault(analysis.getGood_min(),0);
				
				if(now>bestMin){
					levelStr += "";
				}
				else if(now>goodMin){
					levelStr += "";
				}else{
					levelStr += "";
				}
			}
		}
		return levelStr;
	}
	
	private void fillSeries(ArrayList<String> items){
		// The series is cleared first, so a reload replaces the points instead of appending to
		// them.
		series.clear();
		if(items!=null){
			// Items are walked from last to first and placed at x = -i, so the newest sits at 0;
			// for ["80","75","60"] the points are (-2,60), (-1,75), (0,80).
			for(int i=items.size()-1;i>=0;i--){
				String item = items.get(i);
				float value = CommonUtils.parseFloatOrDefault(item, 0);
				series.add(-i, value);
			}
		}
		updateBarHeights(items);
		chartView.e();
		
	}

	private void updateBarHeights(ArrayList<String> items) {
		if(analysis!=null){
			int bestMax = CommonUtils.parseIntOrDefault(analysis.getPerfect_max(),0);
			int bestMin = CommonUtils.parseIntOrDefault(analysis.getPerfect_min(),0);
			int goodMin = CommonUtils.parseIntOrDefault(analysis.getGood_min(),0);
			int goodMax = CommonUtils.parseIntOrDefault(analysis.getGood_max(),0);
			// Each band's height is its range width as a fraction of 100: perfect 90 to 100 gives
			// 0.1, which is 14dp of the 140dp full height. Ranges are parsed as ints, and nothing
			// changes until analysis is set.
			float perfectPersent = (bestMax-bestMin)*0.01f;
			float goodPersent = (goodMax-goodMin)*0.01f;
			
			setLayoutHeightRatio(perfectBg,perfectPersent);
			setLayoutHeightRatio(goodBg,goodPersent);
		}
	}
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	boolean justStarted = false;
	Handler handler = new Handler();

	private Runnable animator = new Runnable() {
		public void run() {
			if (targetPoint != null || pathPoints.size() != 0) {
				if (targetPoint == null) { // 当前没有运行中的子线段
					advancePoint();

					handler.postDelayed(this, 30);
				} else {
					currentPoint.x += step.x;
					currentPoint.y += step.y;

					if (justStarted) { 
						justStarted = false;
					} else {// 第一次未被删除，以后皆删除，最终留下一个
						series.remove(series.getItemCount() - 1);
					}

					if (currentPoint.x >= targetPoint.x) {
						advancePoint();
					} else {
						addPoint(currentPoint.x, currentPoint.y);
					}

					handler.postDelayed(this, 30);
				}
			}
		}
	};

	// 取一个点并计算下一线段
	private void advancePoint() {
		currentPoint = pathPoints.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		pathPoints.remove(0);
		justStarted = true;
		if (pathPoints.size() != 0) {
			targetPoint = pathPoints.get(0);

			float span = Math.abs(targetPoint.y - currentPoint.y) / 100;

			if (span < 0.5f) {
				span = 0.5f;
			}

			step.x = (targetPoint.x - currentPoint.x) / span * 0.033f;
			step.y = (targetPoint.y - currentPoint.y) / span * 0.033f;
		} else {
			targetPoint = null;
		}
	}

	private ArrayList<PointF> pathPoints = new ArrayList<PointF>();

	private void setLayoutHeightRatio(RelativeLayout target,
			float ratio) {
		int fullHeight = CommonUtils.dpToPx(140);
		int layoutHeight = (int) (fullHeight*ratio);
		
		// The target's parent must be a LinearLayout, because the params are cast to
		// LinearLayout.LayoutParams.
		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) target.getLayoutParams();
		params.height = layoutHeight;
		target.setLayoutParams(params);
	}
	private void bindViews(View view) {
		loadingView = (LoadingView)view.findViewById(R.id.wait_loading);
		hintView = (TextView)view.findViewById(R.id.group_user_score_hint);
		perfectBg = (RelativeLayout)view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout)view.findViewById(R.id.good_bg);
		chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);
	}

	private void addPoint(double x, double y ) { // 定时添加点
		series.add(x, y);
		chartView.e();
	}

	private void addSeries() {
		// The title counts the existing series, so the first becomes "Series 1"; the new series is
		// also kept in the series field, which fillSeries and addPoint use.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		dataset.addSeries(series);
		this.series = series;
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setFillPoints(false);
		seriesRenderer.setPointStrokeWidth(3);
		seriesRenderer.setColor(0xff35b5e6);
		seriesRenderer.setLineWidth(3);
		chartView.e();
	}
}
