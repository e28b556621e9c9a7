/*
 * Draws a line chart whose x values are period offsets from the present, where 0 is the current
 * period and negative values are past periods. Axis labels become relative period text in days,
 * weeks or months instead of numbers. The drawXLabels override rounds each label, draws its tick,
 * text and dashed grid line, and then passes the custom text labels to drawXTextLabels.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class DayChart extends LineChart {
	public static final String TYPE_DAY = "DAY";
	public static final String TYPE_WEEK = "TYPE_WEEK";
	public static final String TYPE_MONTH = "TYPE_MONTH";

	/**
	 * Default unit, replaced by the constructor or setType; any value other than the three
	 * constants gives empty labels.
	 */
	private String mShowType = TYPE_DAY;

	public DayChart(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String showType) {
		super(dataset, renderer);
		mShowType = showType;
	}

	@Override
	protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels,
			Canvas canvas, Paint paint, int left, int top, int bottom,
			double xPixelsPerUnit, double minX, double maxX) {
		int length = xLabels.size();
		if (length > 0) {
			boolean showLabels = mRenderer.isShowLabels();
			boolean showGrid = mRenderer.isShowGridY();
			boolean showTickMarks = mRenderer.isShowTickMarks();
			for (int j = 0; j < length; j++) {
				// Rounding keeps text and position on a whole offset, e.g. -1.8 becomes -2.
				long label = Math.round(xLabels.get(j));
				// With left 10, xPixelsPerUnit 20 and minX -5, label -2 lands at 10 + 20 * 3 = 70.
				float xLabel = (float) (left + xPixelsPerUnit
						* (label - minX));
				if (showLabels) {
					paint.setColor(mRenderer.getXLabelsColor());
					if (showTickMarks) {
						canvas.drawLine(xLabel, bottom, xLabel, bottom
								+ mRenderer.getLabelsTextSize() / 3, paint);
					}
					drawText(canvas, format(label), xLabel, bottom
							+ mRenderer.getLabelsTextSize() * 4 / 3
							+ mRenderer.getXLabelsPadding(), paint,
							mRenderer.getXLabelsAngle());
				}
				if (showGrid) {
					// The previous path effect is saved and restored so the dash pattern does not
					// reach later drawing with this paint.
					PathEffect pe = paint.getPathEffect();
					paint.setPathEffect(new DashPathEffect(new float[] { 5, 5,
							5, 5 }, 1));
					paint.setColor(mRenderer.getGridColor(0));
					canvas.drawLine(xLabel, bottom, xLabel, top, paint);
					paint.setPathEffect(pe);
				}
			}
		}
		drawXTextLabels(xTextLabels, canvas, paint, true, left, top, bottom,
				xPixelsPerUnit, minX, maxX);

	}

	public void setType(String type) {
		mShowType = type;
	}

	/**
	 * Future offsets get no text; for weeks and months -1 has its own word, while days show a
	 * count for it.
	 */
	private String format(long day) {
		if (day > 0) {
			return "";
		}
		if (mShowType.equals(TYPE_DAY)) {
			return day == 0 ? "今天" : (Math.abs(day) + "天前");
		} else if (mShowType.equals(TYPE_WEEK)) {
			return day == 0 ? "本周" : day == -1 ? "上周"
					: (Math.abs(day) + "周前");
		} else if (mShowType.equals(TYPE_MONTH)) {
			return day == 0 ? "本月" : day == -1 ? "上月"
					: (Math.abs(day) + "月前");
		}
		return "";
	}

	@Override
	public String getChartType() {
		return "Line";
	}

}
