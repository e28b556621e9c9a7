/*
 * Shows a group's "complete_count" history as a line chart, with a picker that switches between
 * daily, default and monthly periods. `changeTimeType` starts an `AnalyseDetailTask` for each
 * period and keeps the returned strings in one list per period, so switching back to a period
 * reuses its list. `updateSeries` replots a list and then rescales the Y axis. The renderer,
 * dataset and chart view live as long as the fragment: `onDestroyView` detaches the chart and
 * `onCreateView` reattaches it. `onResume` starts the first load through `setEditMode` once this
 * tab is the host's selected index.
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
import com.smart.activity.GroupAppraiseActivity;
import com.smart.base.AnalyseDetailTask;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.AnalyseDetailContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.LoadingView;
import com.smart.custom.ReportPeriodDialog;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GroupAppraiseChartFragment extends BaseFragment {
	private GroupInfoContent.GroupInfo groupInfo;
	private RelativeLayout chartRoot;
	private org.achartengine.GraphicalView chartView;
	
	private LayoutInflater mInflater = null;
	// This is our multiple dataset
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYSeries series;
	// our multiple renderer
	private XYMultipleSeriesRenderer renderer = null;
	
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	
	private TextView selectTimeText;
	private RelativeLayout selectTimeRoot;
	private LoadingView loadingView;
	private boolean firstLoad = true;
	
	private RelativeLayout tipRoot;
	/**
	 * The value "" is both the default period and the state where nothing has been loaded since
	 * the view was created, which `setEditMode` checks.
	 */
	private String selectedType = "";
	
	/**
	 * Per-period caches of raw values, where item 0 is plotted at x = 0. A null list means that
	 * period has not been fetched yet.
	 */
	private ArrayList<String> dayItems, defaultItems, monthItems;
	
	/**
	 * Holds the running fetch so that a later period change can cancel it. Each callback clears it
	 * when a result arrives.
	 */
	private AnalyseDetailTask loadTask = null;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object object,
			int position, TabFragmentAdapter adapter) {
		super.bindFragment(activity, position, adapter);
		groupInfo = (GroupInfoContent.GroupInfo)object;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the tab that the host marked as selected starts loading here. Resetting the index
		// first stops another resume from triggering the load again.
		if (hostActivity.getSelectedIndex() == position)
		{
			hostActivity.resetSelectedIndex();
			this.setEditMode(false);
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
		mInflater = inflater;
		View view = mInflater.inflate(R.layout.page_group_appraise_complete, container, false);
		
		initViews(view);
		
		// The renderer is null only on the first view creation. Later creations reuse the existing
		// chart, and `onDestroyView` detached it first, because a view can have only one parent.
		if (renderer == null)
		{
			renderer = new XYMultipleSeriesRenderer();
			initChart();
		}
		else {
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return view;
	}
	

	// Initializing chart
		private void initChart()
		{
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
			renderer.setPointSize((float) 8);
	   
			// Shows the last seven x positions, -6 to 0, since `updateSeries` places the newest
			// value at x = 0. The 0.1 offsets keep the edge points from sitting on the axis
			// bounds.
			renderer.setXAxisMax((float) 0.1);
			renderer.setXAxisMin((float) -6.9);
	   
			renderer.setYAxisMax(100.1);
			renderer.setYAxisMin(0.1);
	   
			renderer.setZoomEnabled(false);
	   		renderer.setPanEnabled(true, false);
	   		// Panning is horizontal only and can reach x = -30, so older points scroll into view.
	   		// Y stays fixed and zooming is off.
	   		renderer.setPanLimits(new double[]{-30, 0.1, 0.1, 100.1});
	   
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
			
			// Adding the chart view to its container
			chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// On touch-down, the view returned by `restoreConnection()` is told not to intercept
			// the gesture, so horizontal chart panning is not taken by the parent. Interception is
			// allowed again on up or cancel. Returning false lets the chart still handle every
			// event. This cast requires the host to be a `GroupAppraiseActivity`.
			chartView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {	
						((GroupAppraiseActivity)hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(true);
					}
					else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
						((GroupAppraiseActivity)hostActivity).restoreConnection().requestDisallowInterceptTouchEvent(false);						
					}
					return false;
				}
			});
			// Must come after `chartView` is assigned, because `createSeries` calls
			// `chartView.e()`.
			this.createSeries();
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Detaching lets the next `onCreateView` add the same chart to its new container.
			chartRoot.removeView(chartView);
			
			// Resetting this makes the next `setEditMode` reload the DAY period, because
			// `changeTimeType` ignores a type equal to the current one.
			selectedType = "";
		}
		
		@Override
		public void setEditMode(boolean b) {
			// No period is selected yet, or the default "" period is active; either case switches
			// to DAY. Otherwise the chart is refreshed and the tip state is re-read from settings.
			if (selectedType.equals("")) {
				changeTimeType("DAY");
			}
			else
			{
				chartView.e();
				updateTipVisibility();
			}
		}
		
		private void setBarHeight(RelativeLayout bar, int value) {
			int maxHeight = CommonUtils.dpToPx(140);
			
			// Scales a 0–100 value against 140 dp; for example, 50 gives 70 dp worth of pixels.
			// The cast below requires the bar's parent to be a `LinearLayout`.
			int height = (int)((value / 100.0f) * maxHeight);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
			
			params.height = height;
			bar.setLayoutParams(params);
		}

		

		private void initViews(View root) {
			loadingView = (LoadingView)root.findViewById(R.id.wait_loading);
			loadingView.setVisibility(View.INVISIBLE);
			
			perfectBg = (RelativeLayout)root.findViewById(R.id.perfect_bg);
			goodBg = (RelativeLayout)root.findViewById(R.id.good_bg);
			
			setBarHeight(perfectBg, 100);
			
			chartRoot = (RelativeLayout)root.findViewById(R.id.chart_root);
			selectTimeText = (TextView)root.findViewById(R.id.select_time_text);
			selectTimeRoot = (RelativeLayout)root.findViewById(R.id.select_time_root);
			selectTimeRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportPeriodDialog.createDialog(hostActivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dialog positions 0, 1 and 2 map to DAY, the default "" period and
							// TYPE_MONTH.
							if (which == 0) {
								changeTimeType("DAY");
							}
							else if (which == 1) {
								changeTimeType("");
							}
							else if (which == 2) {
								changeTimeType("TYPE_MONTH");
							}
						}
					}).show3();
				}
			});
			
			tipRoot = (RelativeLayout)root.findViewById(R.id.tip_root);
			tipRoot.setVisibility(View.INVISIBLE);
			tipRoot.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// The first touch turns the guide off in the saved settings, so
						// `updateTipVisibility` keeps it hidden from then on. Returning false lets
						// the touch continue to the views beneath.
						AppSettings.setShowGroupAppraiseSortDateGuide(hostActivity, false);
						tipRoot.setVisibility(View.INVISIBLE);
					}
					
					return false;
				}
			});
		}
		
		private void updateTipVisibility() {
			if (AppSettings.isShowGroupAppraiseSortDateGuide(hostActivity)) {
				tipRoot.setVisibility(View.VISIBLE);
			}
			else
			{
				tipRoot.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Animation state: `currentPoint` moves by `stepDelta` each frame toward `targetPoint`,
		 * and `pendingPoints` is consumed from its head.
		 */
		private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();
		PointF currentPoint = null;
		PointF targetPoint = null;
		PointF stepDelta = new PointF();
		boolean pointJustAdded = false;
		private void addPoint(double x, double y) {
			series.add(x, y);
			chartView.e();
			 
		}
		
		Handler handler = new Handler();
		// Moves the last point of the series step by step towards the next pending point
		private Runnable animationTask = new Runnable()
		{

			@Override
			public void run() {
				// Stops when there is no target and nothing queued, because `advancePoint` reads
				// `pendingPoints.get(0)` and needs at least one entry.
				if (targetPoint == null && pendingPoints.size() == 0)
					return;
				
				if (targetPoint == null)
				{
					advancePoint();
					handler.postDelayed(animationTask, 30);
				}
				else
				{
					currentPoint.x += stepDelta.x;
					currentPoint.y += stepDelta.y;
					
					if (pointJustAdded) { // don't remove the point added in the last frame
						pointJustAdded = false;
					}
					else
					{
						// Drops the moving point drawn in the previous frame, so only one
						// in-between point exists at a time. The anchor added by `advancePoint` is
						// kept because of the flag above.
						series.remove(series.getItemCount() - 1);
					}
					// Once x reaches the target, the target itself is added as an exact point and
					// becomes the next anchor.
					if (currentPoint.x >= targetPoint.x) {
						advancePoint();
					}
					else
					{
						addPoint(currentPoint.x, currentPoint.y);
					}
					handler.postDelayed(animationTask, 30);
				}
			}
			
		};
		/**
		 * Adds the queued head as a fixed point and aims at the next queued point. With nothing
		 * left, `targetPoint` becomes null and the next `run` stops.
		 */
		private void advancePoint() {
			currentPoint = pendingPoints.get(0);
			addPoint(currentPoint.x, currentPoint.y);
			pendingPoints.remove(0);
			pointJustAdded = true;
			if (pendingPoints.size() != 0) {
				targetPoint = pendingPoints.get(0);
				float diff = Math.abs(targetPoint.y - currentPoint.y);
				// Sets the segment duration in seconds from the vertical distance, with a floor of
				// 0.5. Each 30 ms frame moves 0.033 of the segment per second of duration. For
				// example, going from (0,0) to (1,100) gives step 1, so the delta is (0.033, 3.3)
				// and the move takes about 31 frames. A rise of 20 gives step 0.5, so the delta is
				// (0.066, 1.32) and the move takes about 16 frames.
				float step = diff/100.0f;
				if (step < 0.5f) step = 0.5f;
				stepDelta.x = ((targetPoint.x - currentPoint.x) / step) * 0.033f;
				stepDelta.y = ((targetPoint.y - currentPoint.y) / step) * 0.033f;
			}
			else
			{
				targetPoint = null;
			}
		}
		
		// Creating an XYSeries for the chart
		private void createSeries() {
			// The title number follows the dataset's series count, for example "Series 1" for the
			// first series.
			String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
			// create a new series of data
			XYSeries series = new XYSeries(seriesTitle);
			dataset.addSeries(series);
			this.series = series;
			
			// create a new renderer for the new series
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			
			this.renderer.addSeriesRenderer(renderer);
			
			// set some renderer properties
			renderer.setPointStyle(PointStyle.CIRCLE);
			renderer.setFillPoints(false);
			renderer.setPointStrokeWidth(3);
			int color = 0xFF35B5E6;
			
			renderer.setColor(color);
			renderer.setLineWidth(3);
			
			chartView.e();
		}
		
				private void changeTimeType(String type) {
			
			// Choosing the current type again does nothing. A different type cancels any fetch
			// that is still running, so a stale result cannot overwrite the new period's cache and
			// chart.
			if (!type.equals(selectedType)) {
				selectedType = type;
				chartView.setDayChartType(type);
				if (loadTask != null) { // cancel previous task
					loadTask.cancel(true);
					loadTask = null;
				}
			}
			else
			{
				return;
			}
			
			if (selectedType.equals("DAY"))
			{
				selectTimeText.setText("");
				// Draws the cached list right away. A null cache clears the chart until the fetch
				// below completes.
				this.updateSeries(dayItems);
				if (this.dayItems == null)
				{
					loadTask = new AnalyseDetailTask(hostActivity, groupInfo.getGroup_id(), "complete_count", "day",
							"", 1, new AnalyseDetailTask.AnalyseDetailCallback() {

								@Override
								public void onStart() {
									tipRoot.setVisibility(View.INVISIBLE);
									chartRoot.setVisibility(View.INVISIBLE);
									loadingView.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper content) {
									loadingView.setVisibility(View.INVISIBLE);
									chartRoot.setVisibility(View.VISIBLE);
									
									// The task is finished, so a later period change has nothing
									// to cancel. A null result leaves the cache null, and the
									// period is fetched again next time it is chosen.
									loadTask = null;
									if (content != null) {
										dayItems = content.getItems();
										updateSeries(dayItems);
									}
								}
								
							});
					loadTask.executeOnExecutor(BaseRequest.executor, new Void[]{});
				}
				
			}
			else if (selectedType.equals(""))
			{
				selectTimeText.setText("");
				this.updateSeries(defaultItems);
				if (this.defaultItems == null)
				{
					loadTask = new AnalyseDetailTask(hostActivity, groupInfo.getGroup_id(), "complete_count", "",
							"", 1, new AnalyseDetailTask.AnalyseDetailCallback() {

						@Override
						public void onStart() {
							tipRoot.setVisibility(View.INVISIBLE);
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper content) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							
							loadTask = null;
							if (content != null) {
								defaultItems = content.getItems();
								updateSeries(defaultItems);
							}
						}
					});
					loadTask.executeOnExecutor(BaseRequest.executor, new Void[]{});
				}
			}
			else if (selectedType.equals("TYPE_MONTH"))
			{
				selectTimeText.setText("");
				this.updateSeries(monthItems);
				if (this.monthItems == null)
				{
					loadTask = new AnalyseDetailTask(hostActivity, groupInfo.getGroup_id(), "complete_count", "month",
							"", 1, new AnalyseDetailTask.AnalyseDetailCallback() {

						@Override
						public void onStart() {
							tipRoot.setVisibility(View.INVISIBLE);
							loadingView.setVisibility(View.VISIBLE);
							chartRoot.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper content) {
							loadingView.setVisibility(View.INVISIBLE);
							chartRoot.setVisibility(View.VISIBLE);
							
							loadTask = null;
							if (content != null) {
								monthItems = content.getItems();
								updateSeries(monthItems);
								
							}
						}
						
					});
					loadTask.executeOnExecutor(BaseRequest.executor, new Void[]{});
				}
			}
		}
					
		private void updateYAxis(ArrayList<String> items) {
			float maxY = 0.0f;
			
			if (items != null)
			{
				for (int i = 0; i < items.size(); i ++) {
					String y = items.get(i);
					float valueY = CommonUtils.parseFloatOrDefault(y, 0.0f);
					if (valueY > maxY)
						maxY = valueY;
				}
			}
			
			renderer.setYAxisMin((float) 0.1);
			// Rounds the axis top up to the next multiple of 10 above the integer part. For
			// example, 47 gives 50, 50 gives 60, and 0 (an empty or null list) gives 10. A
			// fractional value such as 47.3 gives 50.3.
			maxY = 10 + maxY - (int)maxY % 10;
			renderer.setYAxisMax(maxY + 0.1f);
		}
		
		private void updateSeries(ArrayList<String> items) {
			series.clear();
			if (items != null)
			{
				// Walks backward so x rises from -(n-1) to 0 and the series receives points in x
				// order. Text that does not parse is plotted as 0.
				for (int i = items.size() - 1; i >= 0; i--) {
					String y = items.get(i);
					float valueY = CommonUtils.parseFloatOrDefault(y, 0.0f);
					series.add(-i, valueY);
				}
			}
			// Rescales Y before the redraw so the new points fit the axis.
			this.updateYAxis(items);
			chartView.e();
			this.updateTipVisibility();
		}
}
