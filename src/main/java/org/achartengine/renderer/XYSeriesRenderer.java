package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn: its colour, line width and point marks.
 */
public class XYSeriesRenderer {

	private int color = 0xFF4385F5;
	private float lineWidth = 1;
	private PointStyle pointStyle = null;
	private boolean fillPoints = false;
	private float pointStrokeWidth = 1;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public float getPointStrokeWidth() {
		return pointStrokeWidth;
	}

	public void setPointStrokeWidth(float pointStrokeWidth) {
		this.pointStrokeWidth = pointStrokeWidth;
	}
}
