/*
 * Immutable holder of a RectF and two doubles, returned through the getters a(), b() and c().
 */
package org.achartengine.chart;

import android.graphics.RectF;

public class b_2 {
	private RectF a;
	private double b;
	private double c;

	public b_2(RectF a, double b, double c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	public RectF a() {
		return a;
	}

	public double b() {
		return b;
	}

	public double c() {
		return c;
	}
}
