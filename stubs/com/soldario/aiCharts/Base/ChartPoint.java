/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts.Base;

/**
 * One value of a series, with the border it is drawn with (colour 0: no border).
 */
public class ChartPoint {

	private final double x;
	private final double y;
	private int borderColor;
	private int lineWidth;
	ChartSeries series;

	public ChartPoint(final double x, final double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public ChartSeries getSeries() {
		return series;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(final int borderColor) {
		this.borderColor = borderColor;
		changed();
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(final int lineWidth) {
		this.lineWidth = lineWidth;
		changed();
	}

	private void changed() {
		if (series != null) {
			series.changed();
		}
	}
}
