package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the series of a dataset as lines with marked points over a grid, inside the renderer's
 * margins, for the renderer's x and y ranges (or the data's own when a range is not set). The x
 * labels are whole numbers; subclasses choose their text.
 */
public class LineChart {

	protected XYMultipleSeriesDataset mDataset;
	protected XYMultipleSeriesRenderer mRenderer;

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		paint.setAntiAlias(true);
		paint.setTextSize(mRenderer.getLabelsTextSize());
		int[] margins = mRenderer.getMargins();
		int left = x + margins[1];
		int top = y + margins[0];
		int right = x + width - margins[3];
		int bottom = y + height - margins[2];
		if (mRenderer.isApplyBackgroundColor()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(mRenderer.getMarginsColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
			paint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		if (right <= left || bottom <= top) {
			return;
		}

		double[] range = dataRange();
		double minX = isSet(mRenderer.getXAxisMin()) ? mRenderer.getXAxisMin() : range[0];
		double maxX = isSet(mRenderer.getXAxisMax()) ? mRenderer.getXAxisMax() : range[1];
		double minY = isSet(mRenderer.getYAxisMin()) ? mRenderer.getYAxisMin() : range[2];
		double maxY = isSet(mRenderer.getYAxisMax()) ? mRenderer.getYAxisMax() : range[3];
		if (maxX <= minX) {
			maxX = minX + 1;
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		double xPixelsPerUnit = (right - left) / (maxX - minX);
		double yPixelsPerUnit = (bottom - top) / (maxY - minY);

		drawYLabels(canvas, paint, left, right, top, bottom, minY, maxY, yPixelsPerUnit);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		drawXLabels(xLabelValues(minX, maxX), new Double[0], canvas, paint, left, top, bottom,
				xPixelsPerUnit, minX, maxX);

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < mDataset.getSeriesCount() && s < mRenderer.getSeriesRendererCount(); s++) {
			drawSeries(canvas, paint, mDataset.getSeriesAt(s), mRenderer.getSeriesRendererAt(s), left,
					bottom, xPixelsPerUnit, yPixelsPerUnit, minX, minY);
		}
		canvas.restore();
	}

	private static boolean isSet(double value) {
		return !Double.isNaN(value);
	}

	/** Lowest x, highest x, lowest y and highest y of all points (0 to 1 when there are none). */
	private double[] dataRange() {
		double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				range[0] = Math.min(range[0], series.getX(i));
				range[1] = Math.max(range[1], series.getX(i));
				range[2] = Math.min(range[2], series.getY(i));
				range[3] = Math.max(range[3], series.getY(i));
			}
		}
		if (range[0] > range[1]) {
			return new double[] {0, 1, 0, 1};
		}
		return range;
	}

	/** Whole numbers across the x range, about as many as the renderer asks for. */
	private List<Double> xLabelValues(double minX, double maxX) {
		List<Double> labels = new ArrayList<Double>();
		int count = Math.max(1, mRenderer.getXLabels());
		long step = Math.max(1, (long) Math.ceil((maxX - minX) / count));
		for (long value = (long) Math.ceil(minX); value <= maxX; value += step) {
			labels.add((double) value);
		}
		return labels;
	}

	private void drawYLabels(Canvas canvas, Paint paint, int left, int right, int top, int bottom,
			double minY, double maxY, double yPixelsPerUnit) {
		int count = Math.max(1, mRenderer.getYLabels());
		for (int i = 0; i <= count; i++) {
			double value = minY + (maxY - minY) * i / count;
			float yLabel = (float) (bottom - yPixelsPerUnit * (value - minY));
			if (mRenderer.isShowGridX()) {
				paint.setColor(mRenderer.getGridColor(0));
				canvas.drawLine(left, yLabel, right, yLabel, paint);
			}
			if (mRenderer.isShowLabels()) {
				paint.setColor(mRenderer.getLabelsColor());
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(String.valueOf(Math.round(value)), left - 4, yLabel + paint.getTextSize() / 3, paint);
			}
		}
	}

	private void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer seriesRenderer,
			int left, int bottom, double xPixelsPerUnit, double yPixelsPerUnit, double minX, double minY) {
		paint.setColor(seriesRenderer.getColor());
		paint.setStrokeWidth(seriesRenderer.getLineWidth());
		paint.setStyle(Paint.Style.STROKE);
		float lastX = 0, lastY = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			float px = (float) (left + xPixelsPerUnit * (series.getX(i) - minX));
			float py = (float) (bottom - yPixelsPerUnit * (series.getY(i) - minY));
			if (i > 0) {
				canvas.drawLine(lastX, lastY, px, py, paint);
			}
			lastX = px;
			lastY = py;
		}
		if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
			paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
			paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int i = 0; i < series.getItemCount(); i++) {
				float px = (float) (left + xPixelsPerUnit * (series.getX(i) - minX));
				float py = (float) (bottom - yPixelsPerUnit * (series.getY(i) - minY));
				canvas.drawCircle(px, py, mRenderer.getPointSize(), paint);
			}
		}
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
	}

	/** Draws the x labels under the plot: the numbers themselves, with ticks and grid lines. */
	protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint,
			int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
		for (Double label : xLabels) {
			float xLabel = (float) (left + xPixelsPerUnit * (label - minX));
			if (mRenderer.isShowLabels()) {
				paint.setColor(mRenderer.getXLabelsColor());
				if (mRenderer.isShowTickMarks()) {
					canvas.drawLine(xLabel, bottom, xLabel, bottom + mRenderer.getLabelsTextSize() / 3, paint);
				}
				drawText(canvas, String.valueOf(Math.round(label)), xLabel,
						bottom + mRenderer.getLabelsTextSize() * 4 / 3, paint, mRenderer.getXLabelsAngle());
			}
			if (mRenderer.isShowGridY()) {
				paint.setColor(mRenderer.getGridColor(0));
				canvas.drawLine(xLabel, bottom, xLabel, top, paint);
			}
		}
		drawXTextLabels(xTextLabels, canvas, paint, mRenderer.isShowLabels(), left, top, bottom,
				xPixelsPerUnit, minX, maxX);
	}

	/** Draws text labels placed at given x values; this chart places none. */
	protected void drawXTextLabels(Double[] xTextLabels, Canvas canvas, Paint paint, boolean showLabels,
			int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
	}

	protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float extraAngle) {
		if (extraAngle != 0) {
			canvas.save();
			canvas.rotate(-extraAngle, x, y);
			canvas.drawText(text, x, y, paint);
			canvas.restore();
		} else {
			canvas.drawText(text, x, y, paint);
		}
	}

	public String getChartType() {
		return "Line";
	}
}
