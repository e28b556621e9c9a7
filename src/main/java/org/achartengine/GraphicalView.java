package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.DayChart;
import org.achartengine.chart.LineChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The view that shows a chart. Where the renderer allows it, dragging sideways pans the x range,
 * within the renderer's pan limits.
 */
public class GraphicalView extends View {

	private final LineChart chart;
	private final Paint paint = new Paint();
	private float lastX;

	public GraphicalView(Context context, LineChart chart) {
		super(context);
		this.chart = chart;
	}

	/** Draws the chart again, after its data or settings changed. */
	public void e() {
		invalidate();
	}

	/** Labels the x axis by days, weeks or months back (DayChart.TYPE_DAY, TYPE_WEEK, TYPE_MONTH). */
	public void setDayChartType(String type) {
		if (chart instanceof DayChart) {
			((DayChart) chart).setType(type);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		XYMultipleSeriesRenderer renderer = chart.getRenderer();
		if (!renderer.isPanXEnabled() || Double.isNaN(renderer.getXAxisMin())
				|| Double.isNaN(renderer.getXAxisMax())) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			double minX = renderer.getXAxisMin();
			double maxX = renderer.getXAxisMax();
			int[] margins = renderer.getMargins();
			int plotWidth = Math.max(1, getWidth() - margins[1] - margins[3]);
			double shift = (lastX - event.getX()) * (maxX - minX) / plotWidth;
			double[] limits = renderer.getPanLimits();
			if (limits != null) {
				shift = Math.max(shift, limits[0] - minX);
				shift = Math.min(shift, limits[1] - maxX);
			}
			renderer.setXAxisMin(minX + shift);
			renderer.setXAxisMax(maxX + shift);
			lastX = event.getX();
			invalidate();
			return true;
		}
		return true;
	}
}
