/*
 * Shows one group member's "complete_count" history as an AChartEngine time chart, with three
 * ranges chosen in ReportPeriodDialog. bindData supplies the host activity and the GroupUser
 * before any view exists. onCreateView builds the chart or re-attaches it, and onResume or
 * refreshData then call loadRange. loadRange keeps each range's string list in its own field and
 * fills the single XYSeries from that cache, fetching through AnalyseDetailTask only while the
 * cache is null. The renderer, dataset, series and chart view outlive the fragment's view and are
 * reused when it is recreated. A Handler-driven animator can also grow the series point by point
 * from pendingPoints.
 */
package com.smart.activity.fragment;

import android.app.Activity;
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

import com.tornero.ai.R;
import com.smart.activity.UserCompanyAppraiseActivity;
import com.smart.base.AnalyseDetailTask;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.AnalyseDetailContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.custom.LoadingView;
import com.smart.custom.ReportPeriodDialog;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/***
 * 类描述:建立图表，以及整个Fragment的处理逻辑
 */
public class AppraiseChartFragment extends BaseAppraiseFragment {
    /**
     * Set in bindData. It supplies the selected page index, the chart's context and the view asked
     * not to intercept chart touches, so bindData must run before onCreateView.
     */
    private UserCompanyAppraiseActivity activity = null;
    private LayoutInflater inflater = null;
    private int pageId = 0;
    private RelativeLayout perfectBg;
    private RelativeLayout goodBg;
    private RelativeLayout chartRoot;
    /**
     * Holds the one series made in setupSeries. It lives as long as the fragment, not its view.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    /**
     * Stays null until the first onCreateView. A non-null value there means the chart already
     * exists and only has to be re-attached.
     */
    private XYMultipleSeriesRenderer renderer = null;
    private XYSeries series;
    private GraphicalView chartView;
    private UserProfile userProfile;
    private RelativeLayout selectTimeRoot;
    private TextView selectTimeText;
    private GroupInfoContent.GroupUser groupUser = null;
    /**
     * Cached values per range, one string per point; index 0 is drawn at x = 0. Null means not
     * loaded yet, or the last load returned null, and loadRange then fetches again.
     */
    private ArrayList<String> defaultItems;
    private ArrayList<String> dayItems;
    private ArrayList<String> monthItems;
    private boolean firstLoad = true;
    /**
     * Shown range: "DAY", "" or "TYPE_MONTH". Null means nothing is loaded for the current view,
     * so the next refreshData loads "DAY".
     */
    private String rangeType = null;
    private LoadingView loadingView;
    /**
     * The fetch in flight, if any, so switching range can cancel it before its result lands.
     */
    private AnalyseDetailTask loadTask = null;

    /**
     * Animation state. currentPoint moves toward targetPoint by step on each 30 ms tick.
     */
    PointF currentPoint = null;
    PointF targetPoint = null;
    PointF step = new PointF();
    /**
     * True right after advanceAnimation adds a reached point, so the next tick keeps that point
     * instead of removing it as an interim one.
     */
    boolean justStepped = false;
    Handler handler = new Handler();

    /**
     * Runs every 30 ms while a segment or pending points remain. The series holds the reached
     * points plus at most one moving interim point, which is removed and re-added one step further
     * on each tick.
     */
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            if (targetPoint == null && pendingPoints.size() == 0)
                return;
            // No segment is running, so the next pending point becomes the start, plotted at once.
            if (targetPoint == null) {
                advanceAnimation();
                handler.postDelayed(animator, 30);
            } else {
                currentPoint.x += step.x;
                currentPoint.y += step.y;

                // Removes the previous tick's interim point before plotting the new position,
                // unless the last point is one that was just reached.
                if (justStepped)
                    justStepped = false;
                else
                    series.remove(series.getItemCount() - 1);

                // Only x ends a segment, so pending points must have rising x values; the target
                // itself is added by advanceAnimation.
                if (currentPoint.x >= targetPoint.x) {
                    advanceAnimation();
                } else {
                    addPoint(currentPoint.x, currentPoint.y);
                }
                handler.postDelayed(animator, 30);
            }
        }
    };
    /**
     * Queue of points to animate in order, consumed from index 0 by advanceAnimation.
     */
    private ArrayList<PointF> pendingPoints = new ArrayList<PointF>();

    @Override
    public void bindData(Activity activity,Object obj, int index) {
        // The casts fix which host and data types this fragment accepts; any other type throws
        // ClassCastException.
        this.activity = (UserCompanyAppraiseActivity)activity;
        this.pageId = index;
        groupUser = (GroupInfoContent.GroupUser) obj;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.userProfile = UserSession.getCurrentUser();
        // Loads only when the host says this page is the selected one, and resets that index so
        // the load is not repeated.
        if(activity.getSelectedIndex() == pageId){
            activity.resetSelectedIndex();
            this.refreshData(false);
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
        View view = this.inflater.inflate(R.layout.page_group_user_appraise_complete, container, false);
        this.initViews(view);

        // First creation builds renderer, chart and series. Later view creations only re-attach
        // the kept chartView, which onDestroyView detached from the old root, since a view may
        // have only one parent.
        if (renderer == null) {
            this.renderer = new XYMultipleSeriesRenderer();
            this.setupChart();
        } else
            chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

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
        renderer.setMargins(new int[]{CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(10)});
        renderer.setZoomButtonsVisible(false);
        renderer.setPointSize(8);

        // Shows x from -6.9 to 0.1, that is the seven points at x = -6 through 0.
        renderer.setXAxisMax(0.1f);
        renderer.setXAxisMin(-6.9f);

        // Default y range until updateYAxis sets one from the data.
        renderer.setYAxisMax(100.1);
        renderer.setYAxisMin(0.1);
        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(true, false);
        // Limits are x from -30 to 0.1 and y from 0.1 to 100.1. With only horizontal panning, up
        // to 31 points (x = -30 through 0) can be reached.
        renderer.setPanLimits(new double[]{-30, 0.1,0.1, 100.1});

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
        chartView = ChartFactory.getTimeChartView(this.activity, dataset, renderer, "");
        chartView.setBackgroundColor(Color.TRANSPARENT);
        renderer.setClickEnabled(false);
        renderer.setSelectableBuffer(10);
        chartRoot.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On touch down, asks the view returned by restoreConnection() not to intercept, so a
        // horizontal pan stays with the chart, and releases that on up or cancel. Returning false
        // lets the chart still handle the event.
        chartView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    activity.restoreConnection().requestDisallowInterceptTouchEvent(true);
                }else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP){
                    activity.restoreConnection().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        // Must come after chartView exists, because setupSeries repaints it.
        this.setupSeries();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the chart so the next onCreateView can add it to the new chartRoot.
        chartRoot.removeView(chartView);
        // Clears the range so the next refreshData reloads, filling the series from the cached
        // lists.
        this.rangeType = null;
    }

    @Override
    public void refreshData(boolean edit) {
        // With no range loaded, starts with "DAY". Otherwise it only repaints through
        // chartView.e().
        if (this.rangeType == null) {
            this.loadRange("DAY");
        } else {
            chartView.e();
        }
    }

    /**
     * Plots the head of pendingPoints, makes the next one the target and sets the per-tick step.
     * For a segment from (0, 20) to (1, 80): offs = 60 / 100 = 0.6, step.x = 1 / 0.6 * 0.033 =
     * 0.055 and step.y = 3.3, so the segment takes about 19 ticks (about 0.55 s).
     */
    private void advanceAnimation() {
        currentPoint = pendingPoints.get(0);
        addPoint(currentPoint.x, currentPoint.y);
        pendingPoints.remove(0);
        justStepped = true;
        if (pendingPoints.size() != 0) {
            targetPoint = pendingPoints.get(0);
            float offs = Math.abs(targetPoint.y - currentPoint.y) / 100.f;
            // The floor of 0.5 caps small rises. A y change of 10 would give offs 0.1, but 0.5 is
            // used, so one unit of x still takes about 16 ticks instead of 4.
            if (offs < 0.5f) offs = 0.5f;
            step.x = (targetPoint.x - currentPoint.x) / offs * 0.033f;
            step.y = (targetPoint.y - currentPoint.y) / offs * 0.033f;
        } else
            targetPoint = null;
    }

    /**
     * Sizes a bar as a share of 140 dp: 100 gives the full 140 dp and 50 gives 70 dp. The bar must
     * sit in a LinearLayout, or the cast fails.
     */
    private void setBarHeight(RelativeLayout bar, int percentage) {
        // set bar height
        int barHeight = (int) (percentage / 100.f * CommonUtils.dpToPx(140));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
        params.height = barHeight;
        bar.setLayoutParams(params);
    }

    private void initViews(View root) {
        this.loadingView = (LoadingView) root.findViewById(R.id.wait_loading);
        this.perfectBg = (RelativeLayout) root.findViewById(R.id.perfect_bg);
        this.goodBg = (RelativeLayout) root.findViewById(R.id.good_bg);

        this.setBarHeight(perfectBg, 100);

        this.chartRoot = (RelativeLayout) root.findViewById(R.id.chart_root);
        this.selectTimeText = (TextView) root.findViewById(R.id.select_time_text);
        this.selectTimeRoot = (RelativeLayout) root.findViewById(R.id.select_time_root);
        this.selectTimeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportPeriodDialog.createDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // Position 0 loads "DAY", position 1 loads the range keyed "", and
                        // position 2 loads "TYPE_MONTH". Other positions do nothing.
                        if (position == 0) {
                            loadRange("DAY");
                        } else if (position == 1) {
                            loadRange("");
                        } else if (position == 2) {
                            loadRange("TYPE_MONTH");
                        }
                    }
                }).show3();
            }
        });
    }

    private void loadRange(String rangeType) {
        // Picking the range already shown does nothing, so there is no refetch or repaint.
        if (!rangeType.equals(this.rangeType)) {
            this.rangeType = rangeType;
            chartView.setDayChartType(rangeType);

            // Cancels a fetch for the previous range so it cannot hide the loader or fill the
            // series after the switch.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            if (this.rangeType.equals("DAY")) {
                selectTimeText.setText("");
                // Shows the cache at once; a null cache empties the series until the fetch
                // returns.
                this.fillSeries(dayItems);
                if (dayItems == null) {
                    // Fetches daily "complete_count" for this group and user. onStart hides the
                    // chart behind the loader, and onResult stores and plots the items.
                    loadTask = new AnalyseDetailTask(activity, groupUser.getGroup_id(), "complete_count", "day", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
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
                            // A null result leaves the cache null, so choosing this range again
                            // retries the fetch.
                            if (result != null) {
                                dayItems = result.getItems();
                                fillSeries(dayItems);
                            }
                        }
                    });
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            } else if (this.rangeType.equals("")) {
                selectTimeText.setText("");
                this.fillSeries(defaultItems);
                if (defaultItems == null) {
                    loadTask = new AnalyseDetailTask(activity, groupUser.getGroup_id(), "complete_count", "", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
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
                            if (result != null) {
                                defaultItems = result.getItems();
                                fillSeries(defaultItems);
                            }
                        }
                    });
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            } else if (this.rangeType.equals("TYPE_MONTH")) {
                selectTimeText.setText("");
                this.fillSeries(monthItems);
                if (monthItems == null) {
                    loadTask = new AnalyseDetailTask(activity, groupUser.getGroup_id(), "complete_count", "month", groupUser.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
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
                            if (result != null) {
                                monthItems = result.getItems();
                                fillSeries(monthItems);
                            }
                        }
                    });
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        }
    }

    /**
     * Rebuilds the series from scratch. Item i goes to x = -i, added from the highest index down
     * so x rises: three items give x = -2, -1 and 0, with item 0 at the right edge. Each string is
     * parsed with parseFloatOrDefault, using 0 as the default.
     */
    private void fillSeries(ArrayList<String> seriesItemList) {
        series.clear();

        if (seriesItemList != null) {
            for (int i = seriesItemList.size() - 1; i >= 0; i--) {
                String item = seriesItemList.get(i);
                float sc = CommonUtils.parseFloatOrDefault(item, 0);
                series.add(-i, sc);
            }
        }
        updateYAxis(seriesItemList);
        chartView.e();
    }

    private void updateYAxis(ArrayList<String> seriesItemList) {
        float maxScore = 0;
        if (seriesItemList != null) {
            for (int i = 0; i < seriesItemList.size(); i++) {
                String item = seriesItemList.get(i);
                float sc = CommonUtils.parseFloatOrDefault(item, 0);
                if (sc > maxScore) {
                    maxScore = sc;
                }
            }
        }
        float trunk = 10;
        // Moves the top to the next multiple of 10 above the largest value. A max of 37 gives 10 +
        // 37 - 7 = 40, and an exact 40 gives 50. A null or empty list gives 10, and the axis then
        // runs from 0.1 to 10.1.
        maxScore = trunk + maxScore - ((int) maxScore) % trunk;
        renderer.setYAxisMin(0.1f);
        renderer.setYAxisMax(maxScore + 0.1f);
    }

    /**
     * Appends one point and repaints, for the animator.
     */
    private void addPoint(double x, double y) {
        series.add(x, y);
        chartView.e();
    }

    /**
     * Creates the only series and its renderer together, since AChartEngine pairs renderers with
     * series by index. The title is "Series 1" for an empty dataset.
     */
    private void setupSeries() {
        String seriesTitle = "Series " + (dataset.getSeriesCount() + 1);
        XYSeries series = new XYSeries(seriesTitle);
        dataset.addSeries(series);
        this.series = series;
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        renderer.addSeriesRenderer(seriesRenderer);
        // customize the series renderer
        seriesRenderer.setPointStyle(PointStyle.CIRCLE);
        seriesRenderer.setFillPoints(false);
        seriesRenderer.setPointStrokeWidth(3);
        seriesRenderer.setColor(0xFF35B5E6);
        seriesRenderer.setLineWidth(3);
        chartView.e();
    }
}
