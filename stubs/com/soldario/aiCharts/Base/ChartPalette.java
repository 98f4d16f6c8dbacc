/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts.Base;

/**
 * The colours given to the series of a chart in turn.
 */
public class ChartPalette {

	private final int[] colors;

	public ChartPalette(final int... colors) {
		this.colors = colors;
	}

	/** @return the colour of the series at the index */
	public int getColor(final int index) {
		return colors.length == 0 ? 0xff000000 : colors[index % colors.length];
	}
}
