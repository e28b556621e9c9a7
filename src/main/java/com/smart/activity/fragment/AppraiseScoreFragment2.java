/*
 * Shows a user's daily score history as an animated line chart over two score bands, with a text
 * hint comparing today's score to the thresholds and to yesterday, and a button to share the
 * score. bindData stores the analysis before the view is built. onCreateView then binds the views,
 * sizes the bands and builds the chart. When this page is the selected one, onResume calls
 * setEditMode(false), which the first time queues the history points and starts animRunnable on
 * the main-thread handler. animRunnable and advancePoint share currentPoint, targetPoint, step and
 * stepPending to draw each segment gradually, and a successful share is reported to the server in
 * a background task.
 */
package com.smart.activity.fragment;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.ai.wxapi.WXEntryActivity;
import com.smart.activity.AppraiseActivity;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.base.WeChatShare;
import com.smart.content.BaseContent;
import com.smart.content.UserAnalysisContent.Score;
import com.smart.content.UserAnalysisContent.UserAnalysis;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AppraiseScoreFragment2 extends BaseFragment{
	private LayoutInflater inflater = null;

	private LinearLayout shareWeixinBtn;
	private TextView shareWeixinBtnText;
	
	private GraphicalView chartView;
	private RelativeLayout chartRoot;

	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	/**
	 * Created once in onCreateView and kept if the view is built again, so later setups configure
	 * the same renderer object.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	private RelativeLayout perfectBg;
	private RelativeLayout goodBg;
	private XYSeries series; 

	private UserAnalysis analysis = null;
	private TextView scoreHint;
	
	/**
	 * True until the first setEditMode(false), so the history points are queued and the animation
	 * started at most once per fragment instance.
	 */
	private boolean firstLoad = true;
	private UserProfile userProfile;

	@Override
	public void bindData(GroupsBaseActivity activity, Object data,int position,TabFragmentAdapter adapter) {
		super.bindFragment(activity, position,adapter);
		// Must run before onCreateView, because bindViews and setupChart both read analysis.
		analysis = (UserAnalysis) data;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		userProfile  =  UserSession.getCurrentUser();
		
		// Only the page the host marks as selected runs this, and resetting the index keeps it
		// from firing again on a later resume.
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
			this.setEditMode(false);
		}
		//处理微信分享成功的回调
		if(WXEntryActivity.shareSucceeded){
			// The static flag is cleared before the task starts, so each success is reported once.
			WXEntryActivity.shareSucceeded = false;
			LoadContentTask fetchTask = new LoadContentTask();
			fetchTask.executeOnExecutor(BaseRequest.executor);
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
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_appraise_score, container, false);
		// Views are bound first because setupChart adds the chart to chartRoot and resizes the
		// band layouts.
		this.bindViews(view);	
		
		if (renderer == null) {
			renderer = new XYMultipleSeriesRenderer();
		}
		this.setupChart();
		return view;
	}
	
	private void setupChart() {
	    // 有关对XYMultipleSeriesRenderer的使用，请参见api文档
	    renderer.setAxisTitleTextSize(CommonUtils.dpToPx(12));
	    renderer.setChartTitleTextSize(CommonUtils.dpToPx(14));
	    renderer.setLabelsTextSize(CommonUtils.dpToPx(12));
	    renderer.setLegendTextSize(CommonUtils.dpToPx(14));
	    renderer.setLabelsColor(Color.BLACK);
	    
	    renderer.setShowLabels(true); //xy轴上数字
	    renderer.setShowLegend(false); //图例配置
	    renderer.setShowTickMarks(false); //轴上十字
	    
	    renderer.setLegendHeight(0); //图例的高度
	    renderer.setMargins(new int[]{CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(10)}); //图的四边距
	    renderer.setZoomButtonsVisible(false); //屏幕下方放大模式图标配置
	    
	    renderer.setPointSize(8);    // 折线上圆点

	    // The x range -6.9 to 0.1 fits seven points at x = -6..0, one per score with the newest at
	    // 0, and y covers the 0–100 scale.
	    renderer.setXAxisMax(0.1f);
	    renderer.setXAxisMin(-6.9f);
	    renderer.setYAxisMax(100.1);
	    renderer.setYAxisMin(0.1);
	    this.updateBarHeights();
	    
	    renderer.setZoomEnabled(false);
	    renderer.setPanEnabled(false);
	    renderer.setApplyBackgroundColor(true);
	    renderer.setBackgroundColor(Color.TRANSPARENT);
	    renderer.setMarginsColor(Color.TRANSPARENT);
	    renderer.setGridColor(0xFFD4D1CA);
	    renderer.setShowGrid(true);
	    renderer.setXLabels(7);
	    renderer.setXLabelsAlign(Align.CENTER);
	    renderer.setYLabels(5);
	    renderer.setYLabelsAlign(Align.RIGHT);
	    renderer.setFitLegend(false);

        renderer.setInScroll(true);


	    chartView = ChartFactory.getTimeChartView(hostActivity, dataset, renderer,"");
	    chartView.setBackgroundColor(Color.TRANSPARENT);
	    renderer.setClickEnabled(false);
   		renderer.setSelectableBuffer(10);
	    chartRoot.addView(chartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    // While a finger is down on the chart, the ViewPager is told not to intercept, so drags on
	    // the chart don't switch pages; UP or CANCEL hands control back.
	    chartView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((AppraiseActivity)hostActivity).getViewPager().requestDisallowInterceptTouchEvent(true);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					((AppraiseActivity)hostActivity).getViewPager().requestDisallowInterceptTouchEvent(false);
				}
				// Returning false lets the chart still handle the event itself.
				return false ;
			}
		});
	    // Runs after chartView exists, because it calls chartView.e().
	    initSeriesRenderer();
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void setEditMode(boolean editMode) {
		if (!editMode){
			if(firstLoad) {
				firstLoad = false;
				// Scores are read from the end so that index i lands at x = -i. With three scores,
				// get(2) is queued first at x = -2 and get(0) last at x = 0. Scores that don't
				// parse plot as 0.
				if(analysis.getScores().size() != 0) {
					for(int i = analysis.getScores().size() - 1 ; i >= 0 ; i--){
						Score score = analysis.getScores().get(i);
						PointF point = new PointF(-i ,CommonUtils.parseIntOrDefault(score.getToday_score(),0));
						points.add(point);
					}
					
				}
				// Starts after one second; with no scores the queue is empty and the runnable
				// stops at once.
				handler.postDelayed(animRunnable,1000);
			}else{
				chartView.e();
			}
		}
	}
	
	/**
	 * Reposts itself every 30 ms until the queue is empty and no segment is in progress. Without a
	 * target it takes the next queued point. Otherwise it moves currentPoint one step, swaps the
	 * series' temporary last point for the new position, and on reaching the target's x lets
	 * advancePoint plot the target itself and start the next segment.
	 */
	private Runnable animRunnable = new Runnable(){
		public void run() {
			if (targetPoint != null || points.size() != 0) {
				if (targetPoint == null) { 
					advancePoint();
					handler.postDelayed(animRunnable, 30);
				} else { 
					currentPoint.x += step.x;
					currentPoint.y += step.y;
					// Just after advancePoint the last series item is a real data point, so the
					// first step keeps it; later steps drop the previous in-between point first.
					if (stepPending) {
						stepPending = false;
					} else {
						series.remove(series.getItemCount() - 1);
					}
					// Only x is checked; y moves in proportion because both steps share the same
					// divisor.
					if (currentPoint.x >= targetPoint.x) {
						advancePoint();
					} else {
						addPoint(currentPoint.x, currentPoint.y);
					}
					handler.postDelayed(animRunnable, 30);
				}
			} 
		}
	};
	
	PointF currentPoint = null;
	PointF targetPoint = null;
	PointF step = new PointF();
	boolean stepPending = false;
	
	Handler handler = new Handler();
	
	private ArrayList<PointF> points = new ArrayList<PointF>();
	
	/**
	 * Plots the head of the queue, then makes the next point the target, or clears the target when
	 * none is left. xDiff is the y gap divided by 100, at least 0.5, so large jumps are split into
	 * more steps. Example: (-1,50) to (0,80) gives 30/100 = 0.3, raised to 0.5; step = (2*0.033,
	 * 60*0.033) = (0.066, 1.98), about 16 ticks of 30 ms.
	 */
	private void advancePoint() {
		currentPoint = points.get(0);
		addPoint(currentPoint.x, currentPoint.y);
		points.remove(0);
		stepPending = true;
		if (points.size() != 0) {
			targetPoint = points.get(0);
			
			final int num = 100;
			float xDiff = Math.abs(targetPoint.y - currentPoint.y)/num;
			if(xDiff < 0.5f){
				xDiff  = 0.5f;
			}
			step.x = ((targetPoint.x - currentPoint.x) / xDiff) * 0.033f;
			step.y = ((targetPoint.y - currentPoint.y) / xDiff) * 0.033f;
		} else {
			targetPoint = null;
		}
	}
	

	/**
	 * Sets the band height to ratio times 140 dp, so ratio 0.2 gives 28 dp. The band's layout
	 * params must be LinearLayout params for the cast to succeed.
	 */
	private void setLayoutHeightRatio(RelativeLayout rl, float ratio) { 
		int y = (int) (CommonUtils.dpToPx(140) * ratio); 
		android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams)rl.getLayoutParams(); 
		layoutParams.height = y; 
		rl.setLayoutParams(layoutParams); 
	}
	
	/**
	 * 绑定页面控件
	 * @param view
	 */
	private void bindViews(View view){
		perfectBg = (RelativeLayout)view.findViewById(R.id.perfect_bg);
		goodBg = (RelativeLayout)view.findViewById(R.id.good_bg);
		
		scoreHint = (TextView) view.findViewById(R.id.score_hint);
		// Reads analysis, so bindData must already have run.
		scoreHint.setText(this.buildScoreHint());
		
		chartRoot = (RelativeLayout) view.findViewById(R.id.chart_root);

		shareWeixinBtn = (LinearLayout) view.findViewById(R.id.share_weixin_btn);
		shareWeixinBtnText = (TextView) view.findViewById(R.id.share_weixin_btn_text);
		shareWeixinBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				WeChatShare weChatShare = new WeChatShare(hostActivity);
				// The hint serves as both the title and the description of the shared page. The
				// bitmap is null if building it ran out of memory.
				weChatShare.shareWebpageWithBitmap(buildShareBitmap(),scoreHint.getText().toString(), scoreHint.getText().toString(), buildShareUrl(), true);
			}
		});
	}
	
	private String buildShareUrl(){
		// Appends the user id and the company id to a fixed base. userProfile is set in onResume,
		// so a click before that would find it unset.
		return "http://app.example/show/" + userProfile.getId() + "/" + UserSession.getCompanyId();
	}
	
	/**
	 * perfect_min and good_min split today's score into three cases, and values that don't parse
	 * count as 0. Score index 1 is taken as yesterday, matching index 0 being today at x = 0 on
	 * the chart. Equal scores add no comparison text.
	 */
	private String buildScoreHint() {
		float currentScore = CommonUtils.parseFloatOrDefault(analysis.getToday_score(),0);
		float goodScore = CommonUtils.parseFloatOrDefault(analysis.getPerfect_min(),0);
		float averageScore = CommonUtils.parseFloatOrDefault(analysis.getGood_min(),0);
		
		String hint = "你的执行力指数" + analysis.getToday_score();
		if (currentScore > goodScore) {
			hint = hint + "";
		} else if (currentScore > averageScore) {
			hint = hint + "";
		} else {
			hint = hint + "";
		}
		
		if(analysis.getScores().size() >= 2){
			Score yesterdayHint = analysis.getScores().get(1);
			float yesterdayScore = CommonUtils.parseFloatOrDefault(yesterdayHint.getToday_score(),0);
			if(currentScore > yesterdayScore){
				hint = hint + ",比昨天进步了";
			}else if(currentScore == yesterdayScore){
				hint = hint + "";
			}else{
				hint = hint + ",比昨天退步了";
			}
		}
		return hint;
	}

	private void addPoint(double x, double y) {
		series.add(x, y);
	    chartView.e();
	}
	
	private void initSeriesRenderer() {
		// The series is created once and then reused, but each call adds it to the dataset again,
		// along with a new series renderer.
		String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
	    if(series == null){
	    	series = new XYSeries(seriesTitle);
	    }
	    dataset.addSeries(series);
	    XYSeriesRenderer xyseriesrenderer = new XYSeriesRenderer();
	    renderer.addSeriesRenderer(xyseriesrenderer);
	    xyseriesrenderer.setPointStyle(PointStyle.CIRCLE);
	    xyseriesrenderer.setFillPoints(false);
	    xyseriesrenderer.setPointStrokeWidth(3.0F);
	    xyseriesrenderer.setColor(0xFF35B5E6);
	    xyseriesrenderer.setLineWidth(3.0f);
	    chartView.e();
	}
	
	private void updateBarHeights() {
		// Each band's height is its score span as a fraction of 100, so perfect 80 to 100 gives
		// 0.2.
		int perfectMax = CommonUtils.parseIntOrDefault(analysis.getPerfect_max(),0);
		int perfectMin = CommonUtils.parseIntOrDefault(analysis.getPerfect_min(),0);
		int goodMax = CommonUtils.parseIntOrDefault(analysis.getGood_max(),0);
		int goodMin = CommonUtils.parseIntOrDefault(analysis.getGood_min(),0);
		float perfectRatio = 0.01f * (perfectMax - perfectMin);
		float goodRatio = 0.01f * (goodMax - goodMin);
		this.setLayoutHeightRatio(perfectBg, perfectRatio);
		this.setLayoutHeightRatio(goodBg, goodRatio);
	}
	
	
	/**
	 * Draws today's score in white on a 100×100 px square. The background is one of three colors,
	 * chosen by the same thresholds as the hint.
	 */
	private Bitmap buildShareBitmap() {
		float currentScore = CommonUtils.parseFloatOrDefault(analysis.getToday_score(),0);
		float goodScore = CommonUtils.parseFloatOrDefault(analysis.getPerfect_min(),0);
		float averageScore = CommonUtils.parseFloatOrDefault(analysis.getGood_min(),0);
		
		int backgroundColor = 0;
		if (currentScore > goodScore) {
			backgroundColor = 0xFF5BC3EA;
		} else if (currentScore > averageScore) {
			backgroundColor = 0xFFFDC75B;
		} else {
			backgroundColor = 0xFFFE6869;
		}
		
		
		int size = 100;
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(size, size, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(backgroundColor);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Align.CENTER);
			paint.setColor(0xFFFFFFFF);
			paint.setTextSize(CommonUtils.dpToPx(18));
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			float fontTotalHeight = (fontMetrics.bottom - fontMetrics.top);
			// Centers the text vertically. If the font height is 30 with top -24 and bottom 6,
			// then top = 35 and baseline = 100 - 35 - 6 = 59, so the glyphs span 35 to 65.
			float top = (size - fontTotalHeight) / 2;
			float baseline = size - top - fontMetrics.bottom;
			canvas.drawText(analysis.getToday_score(), (size/2), baseline, paint);
		} catch (OutOfMemoryError e) {
			// The method then returns null, or an incompletely drawn bitmap if the failure came
			// after createBitmap.
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * Reports a successful share to the server. doInBackground and onPostExecute only forward to
	 * fetchContent and onContentLoaded. Nothing is sent when no user was loaded, and content then
	 * stays null for the response check.
	 */
	private class LoadContentTask extends AsyncTask<Void, Integer, Void> {
		private BaseContent content = null;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		protected Void fetchContent(Void... params) {
			if(userProfile != null){
				content = ServerApi.shareWeixinSuccess(userProfile.getId(), userProfile.getToken());
			}
			return null;
		}

		protected void onContentLoaded(Void result) {
			super.onPostExecute(result);
			if(!CommonUtils.checkResponseSuccess(content, hostActivity, false)){
				return ;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return this.fetchContent(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			this.onContentLoaded(result);
		}
	}
}
