package org.achartengine;

import android.content.Context;

import org.achartengine.chart.DayChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {

	/**
	 * A line chart over time, whose x values count days back from today (0); setDayChartType
	 * switches its labels to weeks or months. The format is not used: the labels name the period.
	 */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, new DayChart(dataset, renderer, DayChart.TYPE_DAY));
	}
}
